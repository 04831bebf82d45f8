/*
 * Drives whole levels through the Play helper, which loads a level, puts the hero on a cell and
 * feeds keys, then checks the static state shared in Stage, LoadScreen and Ui. Changes that play
 * out over frames are waited for with Play.await and a timeout, while the effect of a single key
 * is asserted at once. Private fields are read by name as strings through Play.get, so a renamed
 * field is not caught by the compiler.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The jobs inside a level, on the real /lvl, driven by keys. */
@RunWith(MidletRunner.class)
public class PlayTest {

    @Test
    public void keyTurnsThenStepsAndWaterKills() throws Exception {
        // Level 0 puts the hero at column 2, row 2, which the respawn check at the end relies on.
        Play.level(0);
        assertEquals(2, Play.col());
        Play.step(Play.DOWN);
        assertEquals("water below: no step", 2, Play.row());
        // The hero does not face right yet, so this press only turns it and the next one moves it.
        Play.step(Play.RIGHT);
        assertEquals("the first press only turns", 2, Play.col());
        Play.step(Play.RIGHT);
        assertEquals(3, Play.col());
        // Stage.playerX is in pixels and centred in the 32-pixel cell: column 3 gives 3 * 32 + 16
        // = 112.
        assertEquals(3 * 32 + 16, Stage.playerX);
        // Cell (3, 3) is water, so game over is flagged first, then the hero respawns with one
        // life fewer.
        Play.place(3, 3);
        assertTrue(Stage.isGameOver());
        awaitLives(2);
        assertEquals("back at the start", 2, Play.col());
        assertEquals(2, Play.row());
    }

    @Test
    public void gliderCarriesTheHeroAcross() throws Exception {
        // On level 1 the raft waits one step right of column 4, and stepping onto it sets
        // Stage.attached.
        Play.level(1);
        while (Play.col() < 4) {
            Play.step(Play.RIGHT);
        }
        Play.step(Play.RIGHT);
        final Sprite glider = Stage.attached;
        assertTrue(glider instanceof Glider);
        // Sprite x is 16.16 fixed point, so the far bank is the centre of column 8, (8 * 32 + 16)
        // << 16.
        Play.await("raft at the far bank", 12000, new Callable<Boolean>() {
            public Boolean call() {
                return glider.x == (8 * 32 + 16) << 16;
            }
        });
        // While carried, the hero shares the raft's exact fixed-point x.
        assertEquals(glider.x, Stage.player.x);
        // Stepping off into column 9 must also clear Stage.attached.
        Play.step(Play.RIGHT);
        assertEquals(9, Play.col());
        assertNull(Stage.attached);
    }

    @Test
    public void walkerCarriesTheHeroAcross() throws Exception {
        Play.level(2);
        while (Play.col() < 4) {
            Play.step(Play.RIGHT);
        }
        final Walker walker = (Walker) Play.find(Walker.class);
        // Shifting x right by 21 is 16 fraction bits plus 5 for the 32-pixel cell, so this waits
        // for the walker to stand in column 5 with its pauseTimer below -300.
        Play.await("walker waiting beside the hero", 12000, new Callable<Boolean>() {
            public Boolean call() {
                return walker.x >> 21 == 5 && walker.pauseTimer < -300;
            }
        });
        Play.step(Play.RIGHT);
        assertSame(walker, Stage.attached);
        // The walker must get more than half a cell (16 << 16) past this x, which shows it moves
        // with the hero on it.
        final int from = walker.x;
        Play.await("walker moving", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return walker.x > from + (16 << 16);
            }
        });
        assertEquals(walker.x, Stage.player.x);
    }

    @Test
    public void chaserFacedFromInFrontTalks() throws Exception {
        // From the start of level 0 a left press faces the chaser from in front, which opens its
        // text.
        Play.level(0);
        Play.step(Play.LEFT);
        Play.await("text shown", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return LoadScreen.textShown;
            }
        });
        // The text is wrapped, so only its first shown line is checked as a prefix of text 31.
        assertTrue(Strings.texts[31].startsWith(LoadScreen.textLines[0]));
        Play.tap(Play.FIRE);
        assertFalse(LoadScreen.textShown);
    }

    @Test
    public void enemiesEachCostALifeUntilGameOver() throws Exception {
        // Each place() puts the hero on an enemy's cell, and each hit must be waited out before
        // the next.
        LoadScreen screen = Play.level(0);
        Play.place(9, 10);
        awaitLives(2);
        Play.place(15, 15);
        awaitLives(1);
        Play.place(22, 7);
        awaitLives(0);
        // At zero lives the game is still running; only the next hit ends it.
        assertFalse((Boolean) Play.get(screen, "gameOver"));
        Play.place(9, 10);
        awaitGameOver(screen);
    }

    @Test
    public void itemsArePickedUpAndThrown() throws Exception {
        Play.level(0);
        while (Play.col() < 4) {
            Play.step(Play.RIGHT);
        }
        // Walking to column 4 picks up one chest item and makes that chest inactive.
        assertEquals(1, Stage.pendingCount);
        assertFalse(Stage.pendingChests[0].active);
        final EnemyImages guard = (EnemyImages) Play.find(EnemyImages.class);
        // The hero faces left before firing, and the throw empties pendingCount at once while the
        // guard sinks over later frames.
        Play.place(10, 10);
        Play.step(Play.LEFT);
        Play.step(Play.FIRE);
        assertEquals(0, Stage.pendingCount);
        Play.await("guard sunk", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) Play.get(guard, "active");
            }
        });
        // Two steps down from (8, 12) collect a second item.
        Play.place(8, 12);
        Play.step(Play.DOWN);
        Play.step(Play.DOWN);
        assertEquals(1, Stage.pendingCount);
        // Thrown upward from (14, 16), the item must bring the swooper to state 6 with all three
        // lives kept.
        final SpriteImages swooper = (SpriteImages) Play.find(SpriteImages.class);
        Play.place(14, 16);
        Play.step(Play.UP);
        Play.step(Play.FIRE);
        Play.await("swooper stopped", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Play.get(swooper, "state") == 6;
            }
        });
        assertEquals(3, Stage.lives);
    }

    @Test
    public void exitRecordsTimeUnlocksAndLeadsOn() throws Exception {
        LoadScreen screen = Play.level(0);
        // Records and progress are zeroed first so the unlock and the new time are known to come
        // from this run.
        Ui.records[0] = 0;
        LoadScreen.highestLevel = 0;
        // From (20, 13), one step down and two right reach the exit.
        Play.place(20, 13);
        Play.step(Play.DOWN);
        Play.step(Play.RIGHT);
        Play.step(Play.RIGHT);
        assertTrue((Boolean) Play.get(screen, "levelComplete"));
        assertEquals(1, LoadScreen.highestLevel);
        // The record is the level's elapsed milliseconds in whole seconds.
        assertEquals(LoadScreen.elapsed / 1000, Ui.records[0]);
        assertTrue(Ui.records[0] > 0);
        // The save holds a boolean, then the highest level, then level 0's record.
        java.io.DataInputStream saved = Play.saved();
        saved.readBoolean();
        assertEquals(1, saved.readInt());
        assertEquals(Ui.records[0], saved.readInt());
        // The first soft key loads the next level, where the hero starts again at column 2.
        Play.tap(Play.SOFT1);
        Play.awaitLoaded();
        assertEquals(1, LoadScreen.level);
        assertEquals(2, Play.col());
    }

    @Test
    public void gameOverSelectRestartsTheLevel() throws Exception {
        LoadScreen screen = Play.level(3);
        // With no lives left, one hit at (4, 3) ends the game at once.
        Stage.lives = 0;
        Play.place(4, 3);
        awaitGameOver(screen);
        assertEquals(Strings.texts[20], Play.get(Ui.class, "hintLeft"));
        // On the game-over screen the first soft key restarts the same level with three lives
        // again.
        Play.tap(Play.SOFT1);
        Play.awaitLoaded();
        assertEquals(3, LoadScreen.level);
        assertEquals(3, Stage.lives);
        assertFalse((Boolean) Play.get(screen, "gameOver"));
    }

    @Test
    public void pauseHelpAndResume() throws Exception {
        LoadScreen screen = Play.level(0);
        // The second soft key pauses, and while paused the elapsed clock must not advance.
        Play.tap(Play.SOFT2);
        assertTrue(paused(screen));
        long clock = LoadScreen.elapsed;
        Thread.sleep(300);
        assertEquals("the clock stops", clock, LoadScreen.elapsed);
        // While paused, the first soft key opens the menu and, pressed again, resumes.
        Play.tap(Play.SOFT1);
        assertTrue((Boolean) Play.get(screen, "menuShown"));
        assertEquals(Strings.texts[19], Play.get(Ui.class, "hintLeft"));
        Play.tap(Play.SOFT1);
        assertFalse(paused(screen));
        // Two presses of the second soft key pause and then resume, and the clock runs on after
        // that.
        Play.tap(Play.SOFT2);
        Play.tap(Play.SOFT2);
        assertFalse(paused(screen));
        assertTrue(LoadScreen.elapsed > clock);

        // A pause from the host must set both the canvas flag and the level's own pause, stopping
        // the clock too.
        MidletRunner.hostPause();
        assertTrue(GMidlet.gameScreen.paused);
        assertTrue(paused(screen));
        clock = LoadScreen.elapsed;
        Thread.sleep(300);
        assertEquals(clock, LoadScreen.elapsed);
    }

    private static boolean paused(LoadScreen screen) throws Exception {
        return (Boolean) Play.get(screen, "paused");
    }

    /**
     * Waits for the given count with the game still running, so a death that is still playing out
     * does not pass early.
     */
    private static void awaitLives(final int lives) throws Exception {
        Play.await("lives " + lives, 12000, new Callable<Boolean>() {
            public Boolean call() {
                return Stage.lives == lives && !Stage.isGameOver();
            }
        });
    }

    private static void awaitGameOver(final LoadScreen screen) throws Exception {
        Play.await("game over", 12000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) Play.get(screen, "gameOver");
            }
        });
    }
}
