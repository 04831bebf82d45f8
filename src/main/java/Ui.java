/*
 * Runs the menus of a MIDP game on a fixed 176x220 full-screen canvas. A thread loop in run calls
 * update about every 75 ms and repaints when the repaintNeeded flag is set; paint then hands off
 * to one drawing method per screen. An integer state picks the screen: 0 logo, 1 title, 2 main
 * menu, 3 level list, 5 times, 7 help, 8 about, 9 sound, 10 exit, 11 game handled by LoadScreen,
 * 12 name form. setState fills the shared items arrays and soft-key hints that the draw methods
 * read. Key events become bit masks that are folded into pressed and released sets once per frame.
 * Images are cut from packed resource files d0..d3, and settings and level times are kept as one
 * record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class Ui extends GameCanvas
        implements Runnable, CommandListener {

    /**
     * The one font used by every text routine here; lineHeight and rowHeight add two pixels of
     * spacing to its height.
     */
    static Font font =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static int fontHeight = font.getHeight();
    /**
     * Bits that are down now but were not down last frame. Computed as keyState without
     * prevKeyState, either in paint or in run's key block, and tested by update against masks
     * built from keyToBitMask.
     */
    private static int pressedKeys = 0;
    /**
     * Bits that were down last frame and are up now; only passed on to the game screen in state
     * 11.
     */
    private static int releasedKeys = 0;
    /**
     * Mask of the key last reported by keyPressed or keyRepeated; each event replaces it rather
     * than adding to it, so one key counts as held at a time.
     */
    private static int keyState = 0;
    /**
     * Snapshot of keyState from the previous frame, used for the edge detection that yields
     * pressedKeys and releasedKeys.
     */
    private static int prevKeyState = 0;
    /**
     * Keys released before any frame saw them pressed. keyState is cleared after the next frame,
     * so a quick tap still counts as one press.
     */
    private static int releasedBits = 0;
    /**
     * While positive, keyPressed and keyRepeated ignore input; run lowers it by one each frame.
     */
    private static int keyLockTimer = 0;

    /**
     * Current screen id; setting it to -2 ends the loop in run, which then saves and exits.
     */
    private static int state = 0;
    /**
     * Index of the highlighted tab or level; setState and checkBack reset or set it.
     */
    private static int selection = 0;
    boolean paused = false;
    /**
     * Set by update steps and setSoftKeys; run repaints and clears it, and update clears it at the
     * start of each frame.
     */
    static boolean repaintNeeded = false;

    /**
     * Game screen used in state 11; built on the first level start and restarted on later ones.
     */
    static LoadScreen subScreen;
    /**
     * Lines of the current page, rebuilt by setState; on the times page itemLabels holds the
     * matching left column.
     */
    static String[] items;
    static String[] itemLabels;
    public static final int lineHeight = fontHeight + 2;
    static int scrollOffset = 0;
    /**
     * Rows that fit in 172 pixels; for example a font height of 13 gives lineHeight 15 and 172 /
     * 15 = 11 rows.
     */
    static int visibleRows = 172 / lineHeight;

    // resources
    static Image splashImage;
    static Image tabBar;
    static Image titleImage;
    static Image cursorImage;
    static Image hintFrame;
    static Image borderImage;
    static Image scrollbarImage;
    /**
     * Milliseconds added up for the title delay and the 120 ms animation steps; setState does not
     * reset it.
     */
    int stateTimer = 0;

    public static final int rowHeight = fontHeight + 2;

    private static String hintLeft = null;
    private static String hintRight = null;

    // horizontal offsets of the single tabs inside the tab bar image
    private static final int[] tabOffsets = {0, 35, 95, 153, 206, 250, 294};

    // animation index
    static int animFrame = 0;

    /**
     * Time in seconds for each level, with 0 meaning not played; its ten slots set the level
     * count, the list lengths and the saved record layout.
     */
    static int[] records;

    /**
     * Read from and written back to the record store unchanged.
     */
    static String savedText = "";
    // player name
    static String playerName = "name";
    /**
     * Counts down the 1000 ms during which the logo is shown.
     */
    private static int splashTimer = 0;
    /**
     * Counts logo frames, then keeps counting on the title screen to drive the blinking start
     * text.
     */
    private static int frameCount = 0;
    /**
     * Bytes of the resource file now in memory; loadedImageIndex names which d file it is, and -1
     * means none yet.
     */
    private static byte[] imageData;
    private static int loadedImageIndex = -1;
    // byte sizes of the resource files d0..d3
    private static final int[] imageSizes = {
            16660,
            14883,
            14939,
            2334
    };

    private TextField nameField;
    /**
     * Commands attached to the name form built by showNameForm.
     */
    private Command backCommand = new Command(Strings.texts[13], Command.BACK, 0);
    private Command okCommand =
            new Command(Strings.texts[7], Command.OK, 0);
    private Form nameForm;

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The ten slots of
     * records fix the number of levels listed and saved.
     */
    Ui() {
        super(false);
        this.setFullScreenMode(true);
        paused = false;
        records = new int[10];
    }

    /**
     * The platform calls this when the canvas is hidden, for example when showNameForm puts the
     * form on screen.
     */
    protected final void hideNotify() {
        this.pause();
    }

    protected final void showNotify() {
        this.resume();
    }

    /**
     * Clears paused and asks for a redraw, then resumes sound only when it is enabled and the
     * screen is a menu state from 1 to 10; it does not do so for the logo or the game state 11.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            // force a repaint after resuming
            repaintNeeded = true;
        }

        // resume sounds
        if (SoundPlayer.isEnabled() && state >= 1 &&
                state <= 10) {
            SoundPlayer.resume();
        }
    }

    /**
     * Calling it twice has no extra effect, because the paused flag guards it. In the game state
     * the game screen is paused as well.
     */
    public final void pause() {
        if (!paused) {
            SoundPlayer.pause();
            paused = true;

            // Pausing during the game also pauses the game screen.
            if (state == 11 && subScreen != null) {
                subScreen.pause();
            }
        }
    }

    public final void clearRedraw() {
        repaintNeeded = false;
    }

    /**
     * Maps a platform key code to a single bit, and returns 0 for unknown codes. Codes -1 to -5
     * give bits 1 to 128; -6 gives 16; -7 and -11 share 32; -10 gives 64. The digit keys 1 to 9
     * give 256 up to 65536, 0 gives 131072, star 262144 and pound 524288. update's masks combine
     * these: for example 0x201 is the bit of code -1 plus the bit of KEY_NUM2.
     */
    private int keyToBitMask(int key) {
        System.out.println("getBitKey:" + key);

        switch (key) {
            // soft and navigation keys
            case -11:
                return 32;
            case -10:
                return 64;
            case -7:
                return 32;
            case -6:
                return 16;
            case -5:
                return 128;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;

            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;

            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
        }

        return 0;
    }

    /**
     * Runs on the event thread and is synchronized with paint and the frame loop's key block; it
     * only records the key, and pressedKeys is worked out in the next frame.
     */
    protected final synchronized void keyPressed(int key) {
        if (keyLockTimer > 0) {
            return;
        }
        keyState = keyToBitMask(key);

        // a soft key pressed again while still held resets the key states
        if ((keyState & (prevKeyState & 0x30)) != 0) {
            pressedKeys = 0;
            prevKeyState = 0;
        }

    }

    /**
     * A repeat sets the same bit again, but pressedKeys needs the bit to be absent from
     * prevKeyState, so a held key does not make repeated presses through this method.
     */
    protected final synchronized void keyRepeated(int key) {
        if (keyLockTimer > 0) {
            return;
        }
        keyState = keyToBitMask(key);
    }

    /**
     * Unlike the press handlers, this is not blocked by keyLockTimer. If the previous frame
     * already saw the key, its bit is cleared at once.
     */
    protected final synchronized void keyReleased(int key) {
        if ((prevKeyState & keyToBitMask(key)) != 0) {
            keyState &= ~keyToBitMask(key);
            return;
        }
        // key released before its press was processed;
        // the key state is cleared after the next frame
        releasedBits |= keyToBitMask(key);
    }

    /**
     * Frame loop. It ends only when update sets state to -2, then saves settings and destroys the
     * MIDlet.
     */
    public final void run() {
        long t0;
        long t1 = 0;

        state = 0;
        selection = 0;

        t0 = System.currentTimeMillis();
        t1 = 0;

        while (state != -2) {
            if (keyLockTimer > 0) {
                keyLockTimer--;
            }

            // measure delta time for this frame update
            t1 = System.currentTimeMillis() - t0;
            t0 = System.currentTimeMillis();

            if (!paused) {
                update((int) t1);
                // When a repaint is due, paint does the key edge detection; otherwise this block
                // does it, so each frame advances the key sets in one place or the other.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    repaint();
                    serviceRepaints();
                } else synchronized (this) {
                    pressedKeys = ((~prevKeyState) & keyState);
                    releasedKeys = prevKeyState & (~keyState);
                    prevKeyState = keyState;

                    // The tapped key has had its one frame as pressed; clearing keyState stops it
                    // from staying held.
                    if (releasedBits != 0) {
                        keyState = 0;
                    }
                    releasedBits = 0;
                }

                Thread.yield();

                try {
                    // Now t1 measures only this frame's work. For example, 30 ms of work leads to
                    // a 45 ms sleep, and a frame over 75 ms gets no sleep.
                    t1 = (System.currentTimeMillis() - t0);

                    // wait for the rest of the 75 ms frame
                    if (t1 < 75) {
                        Thread.sleep(75 - t1);
                    }
                } catch (Exception e) {
                }
            } else {
                // While paused, nothing is updated or drawn; the loop only yields until resume
                // clears the flag.
                Thread.yield();
            }
        }

        // save current game settings
        saveParams();
        GMidlet.instance.destroyApp(true);
    }

    /**
     * Splits the given string into substrings according to the given
     * word wrap width and returns the resulting substrings in an array.
     * A newline character in the original string forces a new line.
     * Be aware that the resulting substring might have some leading and/or
     * trailing whitespace.
     *
     * @param text  the text to split
     * @param width the line width in pixels
     * @param font  the font used to measure the text
     * @return the array containing the split substrings
     */
    public static final String[] wrapText(String text, int width,
                                          Font font) {
        if (text == null) {
            return null;
        }
        // Starting capacity is the estimated number of lines: the text length divided by how many
        // 'W' widths fit in a line. For example, 200 chars, width 136 and a 10 px 'W' give 13 per
        // line and 15 slots.
        Vector textVector = new Vector(text.length() /
                (width / font.charWidth('W')), 10);
        String substring = null;
        // line is the pixel width of the current line; lastIndex is where the line starts;
        // lastSpace is the last space in it, or equals lastIndex when there is none.
        int line = 0;
        int lastIndex = 0;
        int lastSpace = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                // forced new line
                substring = text.substring(lastIndex, i);
                textVector.addElement(substring);
                lastIndex = i + 1;
                lastSpace = lastIndex;
                line = 0;
                continue;
            }
            if (ch == ' ') {
                // save last SPACE position
                lastSpace = i;
            }
            // The width includes the current character, so the break test fires on the character
            // that overflows.
            line += font.charWidth(ch);
            // does the current line reach the given width?
            if (line >= width) {
                // A space was seen since the line began, so the line ends there and the space
                // itself is dropped by starting after it.
                if (lastSpace != lastIndex) {
                    // add substring upto the SPACE
                    substring = text.substring(lastIndex, lastSpace);
                    textVector.addElement(substring);
                    lastIndex = lastSpace + 1;
                    lastSpace = lastIndex;
                } else {
                    // this word is longer than one line
                    if (i + 1 < text.length()) {
                        // punctuation stays on the current line
                        if (text.charAt(i) == '.') continue;
                        else if (text.charAt(i) == ',') continue;
                        else if (text.charAt(i) == '!') continue;
                        else if (text.charAt(i) == '?') continue;
                        else if (text.charAt(i) == ')') continue;
                        else if (text.charAt(i) == ';') continue;
                        else if (text.charAt(i) == ':') continue;
                        else {
                            substring = text.substring(lastIndex, i);
                            textVector.addElement(substring);
                            lastIndex = i;
                            lastSpace = i;
                        }
                    } else {
                        // The overflowing character is the last in the text; the line is cut
                        // before it, and it becomes the final line below.
                        substring = text.substring(lastIndex, i);
                        textVector.addElement(substring);
                        lastIndex = i;
                        lastSpace = i;
                    }
                }
                // start a new line
                line = font.stringWidth(
                        text.substring(lastIndex, i + 1));
            }
        }
        // Whatever follows the last break, including text that never reached the width, becomes
        // the last line.
        if (lastIndex < text.length()) {
            // the final line
            substring = text.substring(lastIndex, text.length());
            textVector.addElement(substring);
        }
        String[] substrings = new String[textVector.size()];
        for (int i = 0; i < substrings.length; i++) {
            substrings[i] = (String) textVector.elementAt(i);
        }
        textVector.removeAllElements();
        textVector = null;
        return substrings;
    }

    /**
     * Does the same key edge detection as run's key block, because the frame loop skips that block
     * on frames that repaint. The clip is reset to the whole 176x220 screen first.
     */
    public final synchronized void paint(Graphics g) {
        pressedKeys = ((~prevKeyState) & keyState);
        releasedKeys = prevKeyState & (~keyState);
        prevKeyState = keyState;
        g.setClip(0, 0, 176, 220);
        g.clipRect(0, 0, 176, 220);

        if (!paused) {
            drawState(g);
        }

        // Clearing keyState after a draw that used a quick tap keeps that tap from counting as
        // held in the next frame.
        if (releasedBits != 0) {
            keyState = 0;
        }
        releasedBits = 0;
    }

    // load all needed images from d1
    static final void loadImages() {
        // The images sit back to back in d1: each start is the previous start plus its size, for
        // example 0 + 1813 = 1813 and 1813 + 870 = 2683. Because all use index 1, the file is read
        // once.
        tabBar = loadImage(0, 1813, 1);
        titleImage = loadImage(1813, 870, 1);
        cursorImage = loadImage(2683, 679, 1);
        hintFrame = loadImage(3362, 344, 1);
        borderImage = loadImage(3706, 219, 1);

        if (scrollbarImage == null) {
            scrollbarImage = loadImage(3925, 150, 1);
        }
    }

    /**
     * Clearing the flag first means only steps taken in this frame ask for a redraw.
     */
    private final void update(int t) {
        repaintNeeded = false;

        // the game screen handles its own controls
        if (state == 11) {
            subScreen.update(pressedKeys, keyState, releasedKeys, t);
            repaintNeeded = true;
            return;
        }

        switch (state) {
            case 0: // logo
                // load splash image
                if (splashImage == null) {
                    // The first logo frame loads the logo and starts the timer, then returns so
                    // the logo is drawn before any time is counted.
                    splashImage = loadImage(0, 603, 0);
                    splashTimer = 1000;
                    repaintNeeded = true;
                    return;
                } else {
                    splashTimer -= t;
                }
                // wait at least three frames and until the timer ran out
                if (++frameCount > 3) {
                    if (splashTimer <= 0) {
                        splashImage = null;
                        // load title picture
                        splashImage = loadImage(603, 16057, 0);
                        state = 1;

                        repaintNeeded = true;
                        new GameWorld();

                        // the settings are needed from here on
                        loadParams();

                        // Start sound player singleton
                        SoundPlayer.ensureInstance();
                        SoundPlayer.play(0);
                        return;
                    }
                }

                break;

            case 1: // title screen
                // Without a title image the delay advances a fixed 75 per frame, so 3000 is passed
                // after 41 frames (41 * 75 = 3075).
                if (splashImage != null) {
                    stateTimer += t;
                } else {
                    stateTimer += 75;
                }

                // After three seconds the screen redraws every frame so the start text can blink.
                if (stateTimer > 3000) {
                    repaintNeeded = true;
                    // blinking of the start text
                    frameCount++;
                    // any key leaves the title screen
                    if (pressedKeys != 0) {
                        // remove splash
                        splashImage = null;
                        // The title image is dropped and garbage collection is asked for before
                        // loadImages replaces the d0 buffer with d1.
                        System.gc();
                        // load rest
                        loadImages();
                        state = 2;
                        selection = 0;
                        setSoftKeys(Strings.texts[4], Strings.texts[92]);

                        repaintNeeded = true;

                        return;
                    }
                }

                break;


            case 2: // main menu
                if (pressedKeys != 0) {
                    repaintNeeded = true;
                }
                // animation
                stateTimer += t;
                // The cursor animation advances every 120 ms; the remainder carries over, and & 3
                // cycles animFrame through 0 to 3 (3 + 1 = 4 becomes 0).
                if (stateTimer > 120) {
                    // loop through frames 0..3
                    stateTimer %= 120;
                    animFrame = (animFrame + 1) & 3;
                    repaintNeeded = true;
                }

                // 0x201 is the bits of code -1 and KEY_NUM2. Moving up from tab 0 wraps to
                // tabOffsets.length - 2 = 5, because seven offsets bound six tabs.
                if ((pressedKeys & 0x201) != 0) {
                    if (--selection < 0) {
                        selection = tabOffsets.length - 2;
                    }
                    repaintNeeded = true;
                }
                // 0x8002 is the bits of code -2 and KEY_NUM8; moving past tab 5 wraps to 0.
                if ((pressedKeys & 0x8002) != 0) {
                    if (++selection > tabOffsets.length - 2) {
                        selection = 0;
                    }
                    repaintNeeded = true;
                }
                // 0x20 is the bit shared by codes -7 and -11. Settings are saved before
                // openMoreGame is called.
                if ((pressedKeys & 0x20) != 0) {
                    saveParams();
                    GMidlet.instance.openMoreGame(1);
                }

                // next screen based on the selected tab
                if ((pressedKeys & 0x1090) != 0) {
                    switch (selection) {
                        case 0:
                            setState(3);
                            break;
                        case 1:
                            setState(5);
                            break;
                        case 2:
                            setState(7);
                            break;
                        case 3:
                            setState(8);
                            break;
                        case 4:
                            setState(9);
                            break;
                        case 5:
                            setState(10);
                            break;
                    }

                    repaintNeeded = true;
                    return;
                }

                break;

            case 3: // level selection
                stateTimer += t;
                if (stateTimer > 120) {
                    stateTimer %= 120;
                    animFrame = (animFrame + 1) & 3;
                    repaintNeeded = true;
                }
                // Only levels up to LoadScreen.highestLevel can be selected, and the selection
                // wraps at both ends of that range.
                if ((pressedKeys & 0x201) != 0) {
                    if (--selection < 0) {
                        selection = LoadScreen.highestLevel;
                    }
                    repaintNeeded = true;
                }
                if ((pressedKeys & 0x8002) != 0) {
                    if (++selection > LoadScreen.highestLevel) {
                        selection = 0;
                    }
                    repaintNeeded = true;
                }
                // keep the selection in the middle of the visible rows
                if (selection < visibleRows >> 1) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = selection - (visibleRows >> 1);
                }
                if (visibleRows < items.length && scrollOffset + visibleRows >= items.length) {
                    scrollOffset = items.length - visibleRows;
                }
                // Menu sound pauses and the game starts. An existing game screen is reused by
                // setting the static level and restarting it. The state is set directly, not
                // through setState, so the soft-key hints stay as they were.
                if ((pressedKeys & 0x1090) != 0) {
                    repaintNeeded = true;
                    SoundPlayer.pause();
                    if (subScreen != null) {
                        LoadScreen.level = selection;
                        subScreen.restart();
                    } else {
                        subScreen = new LoadScreen(selection);
                    }
                    state = 11;
                    selection = 0;
                    return;
                }
                if (checkBack()) {
                    return;
                }
                break;

            // items can be null here, so the scroll step is skipped in that case.
            case 5: // times
                if (items != null) {
                    scrollList(items);
                }
                if (checkBack()) {
                    return;
                }
                break;

            case 7: // help
                scrollList(items);
                if (checkBack()) {
                    return;
                }
                break;

            case 8: // about
                // Confirming on the about page saves settings before calling openMoreGame(2),
                // matching the left hint set for this page.
                if ((pressedKeys & 0x1090) != 0) {
                    saveParams();
                    GMidlet.instance.openMoreGame(2);
                }
                scrollList(items);
                if (checkBack()) {
                    return;
                }
                break;

            case 9: // sound
                // animation
                stateTimer += t;
                if (stateTimer > 120) {
                    stateTimer %= 120;
                    animFrame = (animFrame + 1) & 3;
                    repaintNeeded = true;
                }
                // Confirming toggles sound; enabling it also starts track 0, and the new setting
                // is saved at once.
                if ((pressedKeys & 0x1090) != 0) {
                    if (SoundPlayer.isEnabled()) {
                        SoundPlayer.disable();
                    } else {
                        SoundPlayer.enable();
                        SoundPlayer.play(0);
                    }
                    saveParams();
                    repaintNeeded = true;
                }
                if (checkBack()) {
                    return;
                }
                break;


            case 10: // credits / exit
                // checkBack runs first, so the 0x20 key returns to the menu. Only bit 0x10, code
                // -6, exits, by setting state -2 for the frame loop.
                if (checkBack()) {
                    return;
                }
                // exit
                if ((pressedKeys & 0x10) != 0) {
                    SoundPlayer.pause();
                    state = -2;
                }
                break;

        } // root switch

    } // update()


    /**
     * Builds the data for the target page, then switches state, resets selection and asks for a
     * redraw. Targets without a case here, such as 2 or 11, only switch.
     */
    final void setState(int tostate) {
        switch (tostate) {
            case 3:
                scrollOffset = 0;
                items = null;

                // prepare level list
                items = new String[records.length];
                // One label per records slot, numbered from 1, so the level list always shows ten
                // rows, reachable or not.
                for (int i = 0; i < records.length; i++) {
                    items[i] = Strings.texts[6] + " " + (i + 1);
                }
                setSoftKeys(Strings.texts[4], Strings.texts[5]);
                break;


            case 5:
                setSoftKeys(null, Strings.texts[5]);
                scrollOffset = 0;
                items = null;
                itemLabels = null;
                // One row per level plus a total row at the end. Unplayed levels add 0 to the
                // total. For example, 75 seconds shows as "01:15".
                items = new String[records.length + 1];
                itemLabels = new String[records.length + 1];

                int totalTime = 0;
                for (int k = 0; k < records.length; ++k) {
                    totalTime += records[k];
                    // not yet played?
                    if (records[k] != 0) {
                        items[k] = formatTime(records[k], false);
                    } else {
                        items[k] = "--:--";
                    }
                    itemLabels[k] = Strings.texts[6] + " " + (k + 1);
                }
                // The total includes hours, for example 3725 seconds gives "01:02:05".
                items[records.length] = formatTime(totalTime, true);
                itemLabels[records.length] = Strings.texts[8];
                break;

            case 7:
                scrollOffset = 0;
                items = null;
                items = wrapText(Strings.texts[27],
                        136,
                        font);
                setSoftKeys(null, Strings.texts[5]);

                break;

            case 8:
                scrollOffset = 0;
                items = null;

                // The about text puts the version on its own line, using newlines that wrapText
                // treats as forced breaks.
                items = wrapText(Strings.texts[71] + "\n" +
                        Strings.texts[29] + " " + GMidlet.version + "\n" +
                        Strings.texts[1],
                        140, font);
                setSoftKeys(Strings.texts[92], Strings.texts[5]);

                break;

            case 9:
                setSoftKeys(Strings.texts[9], Strings.texts[5]);
                break;

            case 10:
                scrollOffset = 0;
                items = null;

                items = wrapText(Strings.texts[30],
                        142,
                        font);
                setSoftKeys(Strings.texts[2], Strings.texts[3]);
                break;

            case 12:
                items = null;
                // Sound pauses and the form replaces the canvas on the display; update has no case
                // for state 12.
                SoundPlayer.pause();
                showNameForm();
                break;
        }

        state = tostate;
        selection = 0;
        repaintNeeded = true;
    }


    // pages the list up or down by the number of visible rows
    static final void scrollList(String[] items) {
        // Nothing to do when the whole list fits on one page and the top is shown.
        if (scrollOffset == 0 && scrollOffset + visibleRows >= items.length) {
            return;
        }
        // scroll up
        if ((pressedKeys & 0x201) != 0) {
            scrollOffset -= visibleRows;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            repaintNeeded = true;
        }
        // scroll down
        if ((pressedKeys & 0x8002) != 0) {
            // Paging only goes down while rows remain below. For example, 25 items with 11 rows
            // stop at offsets 0, 11 and 22, since 22 + 11 reaches 25.
            if (scrollOffset + visibleRows < items.length) {
                scrollOffset += visibleRows;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Returns true when the 0x20 key was pressed this frame. It then sets state 2 directly,
     * restores the menu hints and plays track 0. Otherwise it returns false and changes nothing.
     */
    static final boolean checkBack() {
        // return to the main menu
        if ((pressedKeys & 0x20) != 0) {
            // select the tab of the page that is left
            switch (state) {
                // Each page picks its own tab index, so the menu reopens with that tab
                // highlighted; leaving the game keeps the current selection.
                case 3:
                    selection = 0;
                    break;
                case 5:
                    selection = 1;
                    break;
                case 7:
                    selection = 2;
                    break;
                case 8:
                    selection = 3;
                    break;
                case 9:
                    selection = 4;
                    break;
                case 10:
                    selection = 5;
                    break;
                case 11:
                    break;
                default:
                    selection = 0;
                    break;
            }

            state = 2;
            setSoftKeys(Strings.texts[4], Strings.texts[92]);

            repaintNeeded = true;

            SoundPlayer.play(0);
            return true;
        }
        return false;
    }

    private final void drawState(Graphics g) {
        if (g == null) {
            return;
        }
        if (state == 11) {
            // The game screen draws itself and the soft-key hints are drawn on top.
            subScreen.paint(g);
            drawHints(g);
            return;
        }

        switch (state) {
            case 0:
                // show logo on white
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 176, 220);
                if (splashImage != null) {
                    g.drawImage(splashImage,
                            88,
                            110,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;


            case 1:
                if (splashImage != null) {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                // after some time display the blinking start text
                if (stateTimer > 3000) {
                    drawColoredText(g, Strings.texts[0],
                            88, 220 - 2 * fontHeight,
                            Graphics.TOP | Graphics.HCENTER,
                            (frameCount % 10) < 5 ? 0x00FFFFFF : 0x00FCD305);
                }
                break;

            case 2: {
                drawHeader(g, -1);
                int y = 4;
                if (titleImage != null) {
                    // draw title image first
                    g.drawImage(titleImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
                    y = 4 + titleImage.getHeight();
                }
                if (tabBar != null) {
                    int h = tabBar.getHeight();
                    // The height below the title, less 22 pixels, is shared among the six tabs.
                    // For example, a 40 px title gives y 44 and a step of (220 - 44 - 22) / 6 =
                    // 25.
                    int step = (220 - y - 22) / (tabOffsets.length - 1);
                    for (int i = 0; i < tabOffsets.length - 1; i++) {
                        // tab size
                        int pw = (tabOffsets[i + 1] - tabOffsets[i]);
                        // center the tab
                        int x = 88 - (pw >> 1);
                        // show only this tab's part of the tab bar
                        g.setClip(x, y, pw, h);
                        g.drawImage(tabBar, x - tabOffsets[i], y, Graphics.LEFT | Graphics.TOP);
                        // animated cursor left of the selected tab
                        if (i == selection && cursorImage != null) {
                            x -= 20;
                            // The cursor image holds 15 px wide frames side by side. It is drawn
                            // 20 px left of the tab, centred in the step, and shifted by animFrame
                            // * 15 so the clip shows one frame.
                            int ty = ((step - 15) >> 1);
                            g.setClip(x, y + ty, 15, cursorImage.getHeight());
                            g.drawImage(cursorImage, x - animFrame * 15, y + ty, Graphics.LEFT | Graphics.TOP);
                        }
                        y += step;
                    }
                    drawHints(g);
                    g.setClip(0, 0, 176, 220);
                }
                break;
            }

            case 3:
                drawLevelList(g);
                break;

            case 5:
                drawRecordsPage(g);
                break;

            case 7:
                drawTextPage(g);
                break;

            case 8:
                drawInfoPage(g);
                break;

            case 9:
                drawSoundMenu(g);
                break;

            case 10:
                drawExitPage(g);
                break;

        } // root switch

    } // drawState()

    public static final void setSoftKeys(String left, String right) {
        hintLeft = left;
        hintRight = right;
        repaintNeeded = true;
    }


    /**
     * Takes a state id and turns it into a tab index. The times page passes 4 rather than its
     * state 5, and ids not listed, such as -1 from the main menu, draw no tab.
     */
    private void drawHeader(Graphics g, int tab) {
        GameWorld.drawBackground(g);
        drawBorder(g);
        int x = 0;
        int y = 0;
        int pw = 0;
        switch (tab) {
            case 3:
                tab = 0;
                break;
            case 4:
                tab = 1;
                break;
            case 7:
                tab = 2;
                break;
            case 8:
                tab = 3;
                break;
            case 9:
                tab = 4;
                break;
            case 10:
                tab = 5;
                break;
        } // switch to tab screen id

        if (tabBar != null && tab >= 0) {
            int h = tabBar.getHeight();
            y = 2 + y;
            // tab size
            pw = (tabOffsets[tab + 1] - tabOffsets[tab]);
            // center the tab
            x = 88 - (pw >> 1);
            // show only this tab's part of the tab bar
            g.setClip(x, y, pw, h);
            g.drawImage(tabBar, x - tabOffsets[tab], y, Graphics.LEFT | Graphics.TOP);
        }

        drawHints(g);
        g.setClip(0, 0, 176, 220);
    }

    private void drawBorder(Graphics g) {
        // Tiles the border image every 32 px down both sides, and, turned, along the top and
        // bottom. Each clipRect keeps a tile from running past row 218 or column 174.
        for (int y = 2; y < 218; y += 32) {
            // left
            g.setClip(10, y, 12, 32);
            g.clipRect(0, 0, 176, 218);
            g.drawImage(borderImage, 10, y, Graphics.LEFT | Graphics.TOP);
            // right
            g.setClip(154, y, 12, 32);
            g.clipRect(0, 0, 176, 218);
            g.drawImage(borderImage, 154, y, Graphics.LEFT | Graphics.TOP);
        }

        for (int x = 2; x < 174; x += 32) {
            // top
            g.setClip(x, 10, 32, 12);
            g.clipRect(0, 0, 174, 220);
            g.drawRegion(borderImage, 0, 0, 12, 32, Sprite.TRANS_MIRROR_ROT270, x, 10, Graphics.LEFT | Graphics.TOP);
            // bottom
            g.setClip(x, 198, 32, 12);
            g.clipRect(0, 0, 174, 220);
            g.drawRegion(borderImage, 0, 0, 12, 32, Sprite.TRANS_MIRROR_ROT270, x, 198, Graphics.LEFT | Graphics.TOP);
        }

        // corners
        g.setClip(10, 11, 12, 11);
        g.drawImage(borderImage, 10, -21, Graphics.LEFT | Graphics.TOP);
        g.setClip(154, 11, 12, 11);
        g.drawImage(borderImage, 154, -21, Graphics.LEFT | Graphics.TOP);
        g.setClip(10, 199, 12, 11);
        g.drawImage(borderImage, 10, 167, Graphics.LEFT | Graphics.TOP);
        g.setClip(154, 199, 12, 11);
        g.drawImage(borderImage, 154, 167, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, 176, 220);
    }

    /**
     * Rows start at y 28 and follow scrollOffset from update. Levels above LoadScreen.highestLevel
     * are drawn in gray.
     */
    final void drawLevelList(Graphics g) {
        drawHeader(g, 3);
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        int y = 28;

        int it = 0;
        for (int i = scrollOffset;
             i < records.length && it < visibleRows;
             it++, i++) {
            // levels not yet reached are grayed out
            if (i <= LoadScreen.highestLevel) {
                drawShadowText(g, items[i],
                        88, y,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                drawColoredText(g, items[i],
                        88, y,
                        Graphics.TOP | Graphics.HCENTER,
                        0xCECECE);
            }
            if (i == selection) {
                if (cursorImage != null) {
                    // The cursor goes 20 px left of the centred label, with the same 15 px frame
                    // clipping as the main menu.
                    int cx = 88 - (font.stringWidth(items[i]) >> 1) -
                            20;
                    g.setClip(cx, y, 15, cursorImage.getHeight());
                    g.drawImage(cursorImage, cx - animFrame * 15, y, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, 176, 220);
                }
            }
            y += lineHeight;
        } // items

    }

    final void drawRecordsPage(Graphics g) {
        drawTimes(g);
    }

    /**
     * Two columns share one scrollOffset: labels left-aligned at x 20 and times right-aligned at x
     * 156, in the colour used for the blinking start text.
     */
    final void drawTimes(Graphics g) {
        drawHeader(g, 4);
        g.setFont(font);
        if (itemLabels != null) {
            // draw left
            drawItemList(g, itemLabels, 20, 28, Graphics.LEFT, 0xFFFFFF);
        } // labels paint
        // draw right
        if (items != null) {
            drawItemList(g, items, 156, 28, Graphics.RIGHT,
                    0xFCD305);
        }
    }

    final void drawTextPage(Graphics g) {
        // page with header and text
        drawHeader(g, 7);
        drawItemList(g, items, 88, 28, Graphics.HCENTER, 0xFFFFFF);
    }

    final void drawItemList(Graphics g, String[] items, int x, int y, int align, int textColor) {
        g.setClip(0, 0, 176, 220);
        // Draws at most visibleRows lines, starting at scrollOffset.
        for (int i = scrollOffset, it = 0;
             i < items.length && it < visibleRows;
             it++, i++) {
            drawColoredText(g, items[i], x, y, Graphics.TOP | align, textColor);

            y += lineHeight;
        }

        // no need for scroll bar
        if (scrollOffset == 0 && scrollOffset + visibleRows >= items.length) {
            return;
        }

        // show only the arrows of the directions that can be scrolled
        y = 220 - scrollbarImage.getHeight();
        int vh = scrollbarImage.getHeight();
        // top
        if (scrollOffset == 0) {
            vh >>= 1;
            y = y + vh;
        } else if (scrollOffset + visibleRows >= items.length) {
            vh >>= 1;
        }
        g.setClip(0, y, 176, vh);
        g.drawImage(scrollbarImage, 88,
                220, Graphics.BOTTOM | Graphics.HCENTER);

        // clear for other drawings
        g.setClip(0, 0, 176, 220);
    }

    /**
     * formats the time as hh:mm:ss, or as mm:ss without the hour part
     *
     * @param time     the number of seconds to format
     * @param withHour whether to include the hour part
     * @return the formatted time
     */
    static final String formatTime(int time, boolean withHour) {
        String str = "";
        // most significant first
        if (withHour) {
            // Each field is written as two digits with / 10 and % 10; for example, 3725 gives 1
            // hour, 2 minutes and 5 seconds, that is "01:02:05".
            int seconds = time % 60;
            int hours = time / (60 * 60);
            int minutes = (time % (60 * 60)) / 60;
            str += hours / 10;
            str += hours % 10;
            str += ':';
            str += minutes / 10;
            str += minutes % 10;
            str += ':';
            str += seconds / 10;
            str += seconds % 10;
        } else {
            // Minutes are not capped at 60 here, so 4000 seconds gives "66:40".
            int seconds = time % 60;
            int minutes = time / 60;

            str += minutes / 10;
            str += minutes % 10;
            str += ':';
            str += seconds / 10;
            str += seconds % 10;
        }
        return str;
    }

    final void drawInfoPage(Graphics g) {
        // page with header and text
        drawHeader(g, 8);
        drawItemList(g, items, 88, 28, Graphics.HCENTER, 0xFFFFFF);
    }

    final void drawSoundMenu(Graphics g) {
        drawHeader(g, 9);

        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        drawShadowText(g, SoundPlayer.isEnabled() ? Strings.texts[11] : Strings.texts[12],
                88, 110, Graphics.TOP | Graphics.HCENTER);
        if (cursorImage != null) {
            // Centres the cursor on the text line: cy = 110 + (fontHeight - cursorHeight) / 2.
            int cy = 110 + (fontHeight - cursorImage.getHeight()) / 2;
            int cx = 88 - (font.stringWidth(SoundPlayer.isEnabled() ? Strings.texts[11] : Strings.texts[12]) >> 1) -
                    20;
            g.setClip(cx, cy, 15, cursorImage.getHeight());
            g.drawImage(cursorImage, cx - animFrame * 15, cy, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 176, 220);
        }
    }

    final void drawExitPage(Graphics g) {
        drawHeader(g, 10);
        // For example, 4 lines at lineHeight 15 start at 110 - 2 * 15 = 80.
        drawItemList(g, items, 88,
                // center of listing to center of screen
                110 - (items.length / 2) * lineHeight,
                Graphics.HCENTER,
                0xFFFFFF);
    }

    // hints
    public final void drawHints(Graphics g) {
        // Before loadImages has run, hintFrame is null and no hints are drawn.
        if (hintFrame == null) {
            return;
        }

        g.setClip(0, 0, 176, 220);
        g.setFont(font);

        if (hintLeft != null) {
            // left hint
            g.drawImage(hintFrame, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
            // The left label is centred at x 34 over the frame; the right one at 142, which is 176
            // - 34, over the mirrored frame.
            drawShadowText(g, hintLeft, 34, 214,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (hintRight != null) {
            // right hint with mirrored frame
            g.drawRegion(hintFrame, 0, 0, hintFrame.getWidth(), hintFrame.getHeight(),
                    Sprite.TRANS_MIRROR,
                    176, 220, Graphics.RIGHT | Graphics.BOTTOM);
            drawShadowText(g, hintRight, 142, 214,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }

    }


    /**
     * Draws the dark colour 0x124309 at (x+1, y) and (x+1, y+1), then white at (x, y); this is
     * drawColoredText with colour 0xFFFFFF.
     */
    static final void drawShadowText(Graphics g, String string, int x, int y, int align) {
        g.setFont(font);
        g.setColor(0x124309);
        g.drawString(string, x + 1, y, align);
        g.drawString(string, x + 1, y + 1, align);
        g.setColor(0xFFFFFF);
        g.drawString(string, x, y, align);
    }

    static final void drawColoredText(Graphics g, String string, int x, int y, int align, int color) {
        g.setFont(font);
        g.setColor(0x124309);
        g.drawString(string, x + 1, y, align);
        g.drawString(string, x + 1, y + 1, align);
        g.setColor(color);
        g.drawString(string, x, y, align);
    }

    /**
     * loads the saved parameters from persistent storage
     */
    private static final void loadParams() {
        RecordStore rstore;
        try {
            rstore = RecordStore.openRecordStore("antrs1", true);
            // Record 1 holds, in order: the sound flag, highestLevel, one int per records slot,
            // savedText and playerName, the same order saveParams writes.
            if (rstore.getNumRecords() > 0) {
                DataInputStream dataStream =
                        new DataInputStream(
                                new ByteArrayInputStream(rstore.getRecord(1)));

                // The record bytes are already in an in-memory stream, so the store can close
                // before parsing.
                rstore.closeRecordStore();

                // load sounds enabled state
                // and update state accordingly
                if (dataStream.readBoolean()) {
                    SoundPlayer.enable();
                } else {
                    SoundPlayer.disable();
                }

                LoadScreen.highestLevel = dataStream.readInt();
                // A record that is too short throws EOFException partway; fields read before that
                // keep their new values, the rest keep their defaults, and the catch below only
                // prints.
                for (int i = 0; i < records.length; i++) {
                    records[i] = dataStream.readInt();
                }
                savedText = dataStream.readUTF();
                playerName = dataStream.readUTF();
                dataStream.close();

            } // rms
            else // no records, create and save
            {
                rstore.closeRecordStore();
                // An empty store is filled with the current default values.
                saveParams();
            }
        } catch (Exception e) {
            System.out.println("E:loadParams" + e.getMessage());
        }//catch all
    } // loadParams()

    /* saves the parameters to persistent storage */
    public static final void saveParams() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(SoundPlayer.isEnabled());

            dos.writeInt(LoadScreen.highestLevel);
            for (int i = 0; i < records.length; i++) {
                dos.writeInt(records[i]);
            }
            dos.writeUTF(savedText);
            dos.writeUTF(playerName);
            byte[] data = bos.toByteArray();
            dos.close();
            dos = null;
            bos = null;

            try {
                // The whole store is deleted first (a missing store is ignored), so the new store
                // holds just this one record, added as record 1.
                RecordStore.deleteRecordStore("antrs1");
            } catch (Exception e) {
            }

            RecordStore file = RecordStore.openRecordStore("antrs1", true);
            if (file != null) {
                if (file.getNumRecords() > 0) {
                    file.setRecord(1, data, 0, data.length);
                } else {
                    file.addRecord(data, 0, data.length);
                }
                file.closeRecordStore();
            }

        } catch (Exception e) {
            System.out.println("E:saveParams" + e.getMessage());
        }

    } // saveParams()

    public static final boolean loadResource(byte[] buffer, String filename) {
        // Reads the named resource from the start into the buffer.
        return loadResourceAt(buffer, filename, 0);
    }

    public static final boolean loadResourceAt(byte[] buffer,
                                               String filename, int offset) {
        try {
            int read = 0;
            // The resource is looked up from the classpath root. A missing file gives a null
            // stream, whose use throws, and the method returns false.
            InputStream is =
                    filename.getClass().getResourceAsStream("/" + filename);
            // skip to
            while (offset > 0) {
                // skip may advance less than asked, so the loop repeats until the offset is used
                // up.
                offset -= is.skip(offset);
            }

            // read until the buffer is full or the stream ends
            int readsum = 0;
            // Fills the buffer until it is full or read returns -1; it returns true even if fewer
            // bytes came.
            while (readsum < buffer.length
                    && (read = is.read(buffer, readsum, buffer.length - readsum)) >= 0) {
                readsum += read;
            }

            is.close();
            is = null;
        } catch (Exception ex) {
            return false;
        }
        return true;
    } // loadResource


    /**
     * Keeps one resource file in memory. Asking for another index reads that whole file, sized by
     * imageSizes, and discards the previous one. The image is decoded from size bytes at start; a
     * decode failure is printed and gives null.
     */
    public static final Image loadImage(int start, int size, int index) {
        // reload the resource file only when another one is needed
        if (loadedImageIndex != index) {
            imageData = null;
            imageData = new byte[imageSizes[index]];
            loadResource(imageData, "d" + index);
            loadedImageIndex = index;
        }
        // get the image
        Image image = null;
        try {
            image = Image.createImage(imageData, start, size);
        } catch (Exception e) {
            System.out.println("E loadImage2: " + start + "|" + size);
            image = null;
        }
        return image;
    } // loadImage(index);

    final void showNameForm() {
        // The field takes up to 12 characters of any kind and is prefilled with the stored player
        // name when there is one.
        nameField = new TextField(
                Strings.texts[15] + ":", Strings.texts[15], 12, TextField.ANY);
        nameForm = new Form(Strings.texts[14]);

        if (playerName != null) {
            nameField.setString(playerName);
        }

        nameForm.append(nameField);
        nameForm.addCommand(backCommand);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);

        // Showing the form hides the canvas, which calls hideNotify and so pauses the frame loop.
        Display.getDisplay(GMidlet.instance).setCurrent(nameForm);
    }

    public void commandAction(Command c, Displayable d) {
    } // commandAction

}
