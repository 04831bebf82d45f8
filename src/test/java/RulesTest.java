/*
 * Checks the smaller rules the play code rests on, each on its own: string-table load errors, text
 * wrapping, time formatting, footing on cells, the timing of two sprites, the row index for
 * finding sprites and how key presses turn into menu moves. Most tests start from the menu and
 * clear all sprites so that none left over can sit on the cells being checked.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Array;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on. */
@RunWith(MidletRunner.class)
public class RulesTest {

    @Test
    public void stringTableRejectsMissingAndShortTables() throws Exception {
        try {
            Strings.load("/none");
            fail();
        } catch (IOException e) {
            // A missing file and a table with too few strings must both raise IOException with
            // these messages.
            assertEquals("/none: File not found", e.getMessage());
        }
        try {
            Strings.load("/short.lng");
            fail();
        } catch (IOException e) {
            assertEquals("Wrong string count: 2", e.getMessage());
        }
    }

    @Test
    public void wrapTextBreaksAtNewlinesSpacesAndLongWords() {
        int w = Ui.font.charWidth('W');
        // Each newline ends a line, so two in a row give an empty line.
        assertArrayEquals(new String[] {"ab", "", "cd"}, Ui.wrapText("ab\n\ncd", 100, Ui.font));
        String words = "WW WW";
        assertArrayEquals(new String[] {"WW", "WW"},
                Ui.wrapText(words, Ui.font.stringWidth("WW W"), Ui.font));
        // A word wider than the line is cut, here into three two-character pieces even though
        // three W measure exactly the width.
        assertArrayEquals(new String[] {"WW", "WW", "WW"}, Ui.wrapText("WWWWWW", 3 * w, Ui.font));
        assertArrayEquals("punctuation stays on its line", new String[] {"WW.", "W"},
                Ui.wrapText("WW.W", 2 * w + Ui.font.charWidth('.'), Ui.font));
        assertNull(Ui.wrapText(null, 100, Ui.font));
    }

    @Test
    public void formatTimeWithAndWithoutHours() {
        // 3725 seconds is 1 h 2 min 5 s, and without hours the minutes run on past 59, to 62 here
        // and 100 for 6000 seconds.
        assertEquals("01:02:05", Ui.formatTime(3725, true));
        assertEquals("62:05", Ui.formatTime(3725, false));
        assertEquals("100:00", Ui.formatTime(6000, false));
        assertEquals("00:00", Ui.formatTime(0, false));
    }

    @Test
    public void footingOverWaterGroundTimedPlatformsAndTheEdge() throws Exception {
        Play.menu();
        GameWorld world = GameWorld.instance;
        Sprite.clearAll();
        // Spawning and then clearing sprites leaves the cells of level 3 with no sprite standing
        // on them.
        world.spawnObjects(3);
        Sprite.clearAll();
        assertTrue(world.canStandAt(3 * 32, 2 * 32));
        assertFalse(world.isOpen(3 * 32, 2 * 32));
        assertFalse(world.canStandAt(0, 0));
        assertTrue(world.isOpen(0, 0));
        world.setCell(0, 0, (byte) 22);
        assertFalse(world.canStandAt(0, 0));
        assertTrue(world.isOpen(0, 0));
        // Outside the map on the left, right and below, cells give footing and are open.
        assertTrue(world.canStandAt(-1, 64) && world.isOpen(-1, 64));
        assertTrue(world.canStandAt(1024, 64) && world.isOpen(64, 1024));
        world.setCell(0, 0, (byte) -1);
        assertFalse("the trap's mark", world.canStandAt(0, 0));

        Object frames = Play.get(GameWorld.class, "animFrames");
        // Pairs of frame and expected footing: frames 0 and 33 give none, 3 and 32 do; the cell
        // stays closed for each.
        int[] footing = {0, 0, 3, 1, 32, 1, 33, 0};
        for (int i = 0; i < footing.length; i += 2) {
            Array.setInt(frames, 2, footing[i]);
            assertEquals("frame " + footing[i], footing[i + 1] == 1, world.canStandAt(4 * 32 + 5, 2 * 32 + 5));
            assertFalse(world.isOpen(4 * 32, 2 * 32));
        }
    }

    @Test
    public void gliderOpensAndSwooperDashesOnTheirOwnClocks() throws Exception {
        Play.menu();
        Sprite.clearAll();
        Glider glider = new Glider(0, 0);
        glider.startMoving();
        // 130 ms makes one opening frame and leaves 10 ms; 50 ms more reaches only 60, so the
        // offset stays 3. With 80 more the carried time reaches 140, and a second frame brings it
        // to 6.
        glider.update(130);
        glider.update(50);
        assertEquals("one opening frame per 120 ms", 3, glider.getMountOffset());
        glider.update(80);
        assertEquals(6, glider.getMountOffset());

        new Stage(15, 15);
        SpriteImages swooper = new SpriteImages(14 * 32, 14 * 32);
        while ((Integer) Play.get(swooper, "state") < 3) {
            swooper.update(130);
        }
        // The swooper's start x in 16.16 fixed point, the centre of column 14.
        int home = (14 * 32 + 16) << 16;
        swooper.update(50);
        assertEquals("still dashing", 3, Play.get(swooper, "state"));
        // During the dash x grows by 4194 per millisecond, so 50 ms moves it 4194 * 50 from home.
        assertEquals(home + 4194 * 50, swooper.x);
        Sprite.clearAll();
    }

    @Test
    public void spritesAreFoundByTheirRow() throws Exception {
        Play.menu();
        Sprite.clearAll();
        StageImages a = new StageImages(3 * 32, 5 * 32);
        StageImages b = new StageImages(7 * 32, 5 * 32);
        StageImages c = new StageImages(4 * 32, 2 * 32);
        // A sprite above the map must not upset the index.
        new StageImages(3 * 32, -64);
        Sprite.sortAndIndex();
        assertSame(a, Sprite.spriteAt(3, 5, null));
        assertSame(b, Sprite.spriteAt(7, 5, null));
        assertSame(c, Sprite.spriteAt(4, 2, null));
        // Leaving out the only sprite in a cell finds nothing.
        assertNull(Sprite.spriteAt(3, 5, a));
        assertNull(Sprite.spriteAt(5, 5, null));
        // After moving a sprite the index must be rebuilt, and then it is found in row 9 and no
        // longer in row 5.
        b.y = (9 * 32 + 16) << 16;
        Sprite.sortAndIndex();
        assertNull(Sprite.spriteAt(7, 5, null));
        assertSame(b, Sprite.spriteAt(7, 9, null));
        assertSame(a, Sprite.spriteAt(3, 5, null));
        Sprite.clearAll();
        assertNull(Sprite.spriteAt(3, 5, null));
    }

    @Test
    public void aKeyCountsOnceWhetherTappedBetweenFramesOrHeld() throws Exception {
        Play.menu();
        // A press and release before the next frame still moves the selection once.
        GMidlet.gameScreen.keyPressed(Play.DOWN);
        GMidlet.gameScreen.keyReleased(Play.DOWN);
        Thread.sleep(300);
        assertEquals(1, Play.get(Ui.class, "selection"));
        // Held for 400 ms the key moves it once more, and releasing adds nothing.
        GMidlet.gameScreen.keyPressed(Play.DOWN);
        Thread.sleep(400);
        assertEquals(2, Play.get(Ui.class, "selection"));
        GMidlet.gameScreen.keyReleased(Play.DOWN);
        Thread.sleep(200);
        assertEquals(2, Play.get(Ui.class, "selection"));
    }
}
