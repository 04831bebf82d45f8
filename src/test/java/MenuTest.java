/*
 * Drives the running MIDlet the way a player does, through Play's key taps and waits and
 * MidletRunner's device hooks. Most tests first call Play.menu, which ends any running game and
 * starts a new one up to the main menu, so each test starts from selection 0 in Ui state 2. Checks
 * read Ui and LoadScreen statics, some private fields through reflection, and the settings record
 * in the record store.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The jobs outside the levels: start, the main menu and its six pages, and saved settings. */
@RunWith(MidletRunner.class)
public class MenuTest {

    @Test
    public void startShowsSplashThenTitleThenMenu() throws Exception {
        // Ends any running game loop first, so launch starts a single new MIDlet.
        Play.exit();
        MidletRunner.launch();
        assertSame(GMidlet.gameScreen, Display.getDisplay(GMidlet.instance).getCurrent());
        Play.awaitState(1);
        assertEquals(176, Ui.splashImage.getWidth());
        assertEquals(220, Ui.splashImage.getHeight());
        Play.tap(Play.FIRE);
        // A FIRE tap right after the title appears is ignored; after a three-second wait, any key,
        // here LEFT, opens the menu.
        assertEquals("no key before the start text shows", 1, Play.uiState());
        Thread.sleep(3000);
        Play.tap(Play.LEFT);
        Play.awaitState(2);
        assertEquals(Strings.texts[4], Play.get(Ui.class, "hintLeft"));
        assertEquals(Strings.texts[92], Play.get(Ui.class, "hintRight"));
    }

    @Test
    public void mainMenuWrapsOpensAndReturns() throws Exception {
        Play.menu();
        // From entry 0, UP wraps to the last entry, 5; then three DOWNs go 0, 1, 2.
        Play.tap(Play.UP);
        assertEquals(5, Play.get(Ui.class, "selection"));
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        assertEquals(2, Play.get(Ui.class, "selection"));
        Play.tap(Play.FIRE);
        Play.awaitState(7);
        // SOFT2 on the help page returns to the menu, and the selection stays at 2.
        Play.tap(Play.SOFT2);
        Play.awaitState(2);
        assertEquals(2, Play.get(Ui.class, "selection"));
    }

    @Test
    public void levelListOffersOnlyUnlockedLevels() throws Exception {
        Play.menu();
        // With highestLevel 1, only levels 0 and 1 can be chosen: UP from 0 wraps to 1, and DOWN
        // from 1 skips the locked levels back to 0.
        LoadScreen.highestLevel = 1;
        Play.tap(Play.FIRE);
        Play.awaitState(3);
        assertEquals(10, Ui.items.length);
        Play.tap(Play.UP);
        assertEquals(1, Play.get(Ui.class, "selection"));
        Play.tap(Play.DOWN);
        assertEquals("level 3 is locked", 0, Play.get(Ui.class, "selection"));
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.awaitState(11);
        Play.awaitLoaded();
        assertEquals(1, LoadScreen.level);
        assertEquals(2, Play.col());
        assertEquals(2, Play.row());
    }

    @Test
    public void timesPageShowsBestTimesAndTotal() throws Exception {
        Play.menu();
        // Times are in seconds: 65 shows as 01:05 and 3600 as 60:00, so minutes are not carried
        // into hours; the total, 3665, shows as 01:01:05 in item 10.
        Ui.records[0] = 65;
        Ui.records[2] = 3600;
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.awaitState(5);
        assertEquals("01:05", Ui.items[0]);
        assertEquals("--:--", Ui.items[1]);
        assertEquals("60:00", Ui.items[2]);
        assertEquals("01:01:05", Ui.items[10]);
        assertEquals(Strings.texts[6] + " 3", Ui.itemLabels[2]);
        assertEquals(Strings.texts[8], Ui.itemLabels[10]);
    }

    @Test
    public void helpPageShowsTheTextAndScrolls() throws Exception {
        Play.menu();
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.awaitState(7);
        assertTrue(Strings.texts[27].startsWith(Ui.items[0]));
        assertTrue("help is longer than a page", Ui.items.length > Ui.visibleRows);
        Play.tap(Play.DOWN);
        // One DOWN scrolls a whole page of visibleRows.
        assertEquals(Ui.visibleRows, Ui.scrollOffset);
        Play.tap(Play.UP);
        assertEquals(0, Ui.scrollOffset);
    }

    @Test
    public void aboutPageShowsVersionAndHandsOnMoreGames() throws Exception {
        Play.menu();
        // Three UPs from 0 go 5, 4, 3, which opens the about page.
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        Play.awaitState(8);
        assertEquals("1.0.0", GMidlet.version);
        assertTrue(java.util.Arrays.asList(Ui.items).contains(Strings.texts[29] + " 1.0.0"));
        Play.tap(Play.FIRE);
        assertEquals("http://localhost:8080/more/games", last());
        // Opening the request must not stop the MIDlet.
        assertNotNull("the host did not ask the MIDlet to exit", GMidlet.instance);
    }

    @Test
    public void menuRightSoftKeyHandsOnMoreGames() throws Exception {
        Play.menu();
        Play.tap(Play.SOFT2);
        assertEquals("http://localhost:8080/more/game", last());
    }

    @Test
    public void soundPageTogglesAndSaves() throws Exception {
        Play.menu();
        // Two UPs reach entry 4, the sound page; each FIRE toggles sound and saves it as the
        // record's first value.
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        Play.awaitState(9);
        boolean was = SoundPlayer.isEnabled();
        Play.tap(Play.FIRE);
        assertEquals(!was, SoundPlayer.isEnabled());
        assertEquals(!was, Play.saved().readBoolean());
        Play.tap(Play.FIRE);
        assertEquals(was, SoundPlayer.isEnabled());
        assertEquals(was, Play.saved().readBoolean());
    }

    @Test
    public void exitPageSavesAndDestroys() throws Exception {
        Play.menu();
        // One UP reaches entry 5, the exit page; SOFT1 confirms, saves, and then the MIDlet is
        // destroyed.
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        Play.awaitState(10);
        assertEquals(Strings.texts[2], Play.get(Ui.class, "hintLeft"));
        Ui.records[9] = 77;
        Play.tap(Play.SOFT1);
        Play.await("MIDlet destroyed", 3000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return GMidlet.instance == null;
            }
        });
        DataInputStream saved = Play.saved();
        // Skips a boolean, an int and records 0 to 8 to read records[9].
        saved.skip(1 + 4 + 9 * 4);
        assertEquals(77, saved.readInt());
    }

    @Test
    public void settingsOfOneStartAreReadByTheNext() throws Exception {
        Play.menu();
        SoundPlayer.disable();
        LoadScreen.highestLevel = 4;
        Ui.records[3] = 95;
        // The values are saved on exit, then changed in memory, so the checks pass only if the
        // next start reads them back.
        Play.exit();
        SoundPlayer.enable();
        LoadScreen.highestLevel = 0;
        Play.start();
        assertFalse(SoundPlayer.isEnabled());
        assertEquals(4, LoadScreen.highestLevel);
        assertEquals(95, Ui.records[3]);
        // Turns sound back on for later tests.
        SoundPlayer.enable();
    }

    private static String last() {
        // The most recent request the runner's proxy recorded.
        return MidletRunner.requests.get(MidletRunner.requests.size() - 1);
    }
}
