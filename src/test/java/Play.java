import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

/**
 * What a player does: keys on the device, waiting for the game, and a look at its private state.
 * Loaded by the MIDlet's class loader, like the program.
 */
class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Presses and releases a key, then lets the game run three frames. */
    static void tap(int code) throws Exception {
        MidletRunner.key(code, true);
        MidletRunner.key(code, false);
        Thread.sleep(250);
    }

    static void await(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int uiState() throws Exception {
        return (Integer) get(Ui.class, "state");
    }

    static void awaitState(final int state) throws Exception {
        await("Ui state " + state, 8000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return uiState() == state;
            }
        });
    }

    /** Ends the running MIDlet through the program's exit path, which saves the settings. */
    static void exit() throws Exception {
        if (GMidlet.instance != null) {
            set(Ui.class, "state", -2);
        }
        await("game loop ended", 5000, new Callable<Boolean>() {
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals("Ui") && frame.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /** A new start, through splash and title, to the main menu. */
    static void menu() throws Exception {
        exit();
        start();
    }

    static void start() throws Exception {
        MidletRunner.launch();
        awaitState(1);
        Thread.sleep(3200);
        tap(FIRE);
        awaitState(2);
    }

    /** From a new start, picks level n (0 based) in the level list and waits until it is loaded. */
    static LoadScreen level(int n) throws Exception {
        menu();
        LoadScreen.highestLevel = 9;
        tap(FIRE);
        awaitState(3);
        for (int i = 0; i < n; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        awaitState(11);
        awaitLoaded();
        return LoadScreen.instance;
    }

    /** Waits until the game screen has loaded its level. */
    static void awaitLoaded() throws Exception {
        Thread.sleep(100);
        await("level loaded", 8000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) get(LoadScreen.instance, "loading");
            }
        });
        Thread.sleep(200);
    }

    /** Puts the hero on the centre of a cell, as if it had walked there. */
    static void place(int col, int row) throws Exception {
        Stage.player.x = (col << 5) + 16 << 16;
        Stage.player.y = (row << 5) + 16 << 16;
        Thread.sleep(200);
    }

    static int col() {
        return Stage.player.x >> 21;
    }

    static int row() {
        return Stage.player.y >> 21;
    }

    /** Waits until the hero stands still again after a step. */
    static void awaitIdle() throws Exception {
        Thread.sleep(100);
        await("hero idle", 4000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(Stage.class, "state") <= 1;
            }
        });
    }

    /** The settings record that Ui.saveParams wrote. */
    static DataInputStream saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("antrs1", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The first live sprite of that class. */
    static Sprite find(Class<?> c) throws Exception {
        for (Sprite s : (Sprite[]) get(Sprite.class, "sprites")) {
            if (c.isInstance(s)) {
                return s;
            }
        }
        return null;
    }

    /** Holds the key until a frame has taken it and the next frame has begun, then awaits idle. */
    static void step(int code) throws Exception {
        MidletRunner.key(code, true);
        await("key taken", 2000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(Ui.class, "prevKeyState") != 0;
            }
        });
        MidletRunner.key(code, false);
        final long taken = LoadScreen.elapsed;
        await("next frame", 2000, new Callable<Boolean>() {
            public Boolean call() {
                return LoadScreen.elapsed != taken;
            }
        });
        awaitIdle();
    }
}
