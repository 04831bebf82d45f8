import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Gameplay screen — runs the level, handles input, draws HUD and menus.
public final class GameScreen implements Runnable {
    static IntroScreen world = null;
    static Hero hero = null;

    static boolean inGame = false;          // true while a dialog is showing
    static String[] menuItems = null;       // wrapped string rows for the current dialog
    static int accumulated = 0;             // ms the current dialog has been showing
    static int scrollIndex = 0;             // first visible row of the dialog menu
    static int unlockedLevel = 0;           // highest level the player has reached/completed
    static int level = 0;                   // current level, zero-based

    private boolean levelWon = false;       // result panel shown; action restarts the level
    private boolean levelComplete = false;  // level finished; result panel and time shown
    private boolean menuOpen = false;       // top-level menu showing
    private boolean helpShown = false;      // help page showing
    private String[] helpLines;             // wrapped help strings
    private boolean loading = false;

    static Image digitImage;                // hud digit strip
    static Image panelImage;                // result panel
    static Image menuImage;                 // in-game menu panel

    // X offsets of the hud characters: digits 0-9, the colon and the life icon
    static final byte[] digitOffsets = {0, 5, 11, 17, 24, 30, 36, 42, 48, 54, 60, 63, 72};

    static long elapsedMillis;              // total play time this level, in ms
    static String statusText;               // text shown on the result panel
    static GameScreen instance;
    static int loadPercent;

    public GameScreen(int startLevel) {
        // A fresh screen replaces the static instance; the static level state is shared by every
        // instance.
        instance = this;
        world = IntroScreen.world;
        level = startLevel;
        restart();
    }

    @Override
    public final void run() {
        // free the previous level's data before loading
        loadPercent = 0;
        // Dropping these references and calling gc before loading lets the old level's images be
        // reclaimed first, so the old and new data are not held at the same time.
        panelImage = null;
        hero = null;
        Sprite.resetAll();
        System.gc();
        // Yielding gives the painting thread time to show the loading screen before the heavy
        // loads start.
        for (int i = 0; i < 10; i++) {
            Thread.yield();
        }
        loadPercent = 1;
        // Each image is loaded only when still null, so a restart or a later level reuses what is
        // already in memory; only panelImage is cleared above and reloaded.
        if (Backdrop.image == null) Backdrop.image = MainCanvas.loadImage(6966, 226, 1);
        if (digitImage == null) digitImage = MainCanvas.loadImage(6729, 237, 1);
        loadPercent = 10;

        // animation sheets
        if (Hero.walkSheet == null) Hero.walkSheet = MainCanvas.loadImage(0, 4249, 2);
        if (Hero.liftSheet == null) Hero.liftSheet = MainCanvas.loadImage(4249, 1652, 2);
        loadPercent = 20;
        if (Monster.spriteSheet == null) Monster.spriteSheet = MainCanvas.loadImage(5901, 642, 2);
        loadPercent = 30;
        if (Turret.sprite == null) Turret.sprite = MainCanvas.loadImage(6543, 673, 2);
        loadPercent = 40;
        if (Car.image == null) Car.image = MainCanvas.loadImage(7216, 959, 2);
        loadPercent = 50;
        if (Hunter.sprite == null) Hunter.sprite = MainCanvas.loadImage(8175, 974, 2);
        loadPercent = 60;
        if (Walker.sprite == null) Walker.sprite = MainCanvas.loadImage(9149, 1276, 2);
        loadPercent = 70;
        if (Rabbit.image == null) Rabbit.image = MainCanvas.loadImage(10425, 331, 2);
        loadPercent = 80;
        if (Dog.image == null) Dog.image = MainCanvas.loadImage(10756, 401, 2);
        if (Dog.shadowImage == null) Dog.shadowImage = MainCanvas.loadImage(11157, 231, 2);
        if (menuImage == null) menuImage = MainCanvas.loadImage(0, 300, 3);
        loadPercent = 90;

        // The level is loaded last, after every sheet its sprites draw from has been loaded.
        world.load(level);
        // The hero is taken from Hero.instance only after world.load, so it refers to the hero of
        // the new level.
        hero = Hero.instance;
        loadPercent = 100;
        // When the menu is open, its status text is kept instead of being overwritten with the
        // play text.
        if (!menuOpen) {
            MainCanvas.setStatusText((String) null, StringTable.strings[17]);
        }
        // Cleared last, so paint and handleInput keep to the loading screen until every field
        // above is set.
        loading = false;
    }

    /**
     * Runs on the caller's thread: it resets the flags, then loads on a new thread; loading stays
     * true until run() ends.
     */
    public final void restart() {
        loading = true;
        inGame = false;
        levelWon = false;
        levelComplete = false;
        menuOpen = false;
        elapsedMillis = 0L;
        helpShown = false;
        helpLines = null;
        MainCanvas.setStatusText((String) null, (String) null);
        // The level loads asynchronously, and input is ignored while it does.
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        if (!loading) {
            world.draw(g);
            if (digitImage != null) {
                paintHud(g);
            }

            // Drawing the world and the hud may leave a narrow clip, so the full 128x128 screen is
            // restored before the dialog.
            g.setClip(0, 0, 128, 128);
            if (inGame && !helpShown) {
                paintMenu(g);
            }

            // The result panel has priority over help and the menu; help is checked before the
            // menu because help is shown with the menu still open.
            if (!levelWon && !levelComplete) {
                if (helpShown) {
                    paintHelp(g);
                    return;
                }
                if (menuOpen) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(menuImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            } else {
                g.setClip(0, 0, 128, 128);
                if (panelImage != null) {
                    g.drawImage(panelImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (levelComplete) {
                    g.setFont(MainCanvas.font);
                    // panelImage is dereferenced here without a null check, so levelComplete may
                    // only be set after onLevelComplete has loaded the panel.
                    MainCanvas.drawColoredText(g, statusText, 64, 64 + panelImage.getHeight() / 2 + 2, Graphics.TOP | Graphics.HCENTER, 16569093);
                }
            }
        } else {
            paintLoading(g);
        }
    }

    /**
     * keys is a bit mask: 0x10 is action, 0x20 is the menu key; delta is the frame time in ms.
     */
    public final void handleInput(int keys, int ax, int ay, int delta) {
        if (loading) return;

        if (levelWon) {
            // restart on action, else go back
            if ((keys & 0x10) != 0) {
                restart();
            } else {
                MainCanvas.handleBack();
            }
        } else if (levelComplete) {
            // advance on action (except on the last level), else go back
            if (level >= 9 || (keys & 0x10) == 0) {
                MainCanvas.handleBack();
            } else {
                level++;
                restart();
            }
        } else if (menuOpen) {
            if (helpShown) {
                // action closes help and the menu; other keys go back
                if ((keys & 0x10) != 0) {
                    menuOpen = false;
                    helpShown = false;
                    if (inGame) {
                        MainCanvas.setStatusText(StringTable.strings[21], StringTable.strings[17]);
                    } else {
                        MainCanvas.setStatusText((String) null, StringTable.strings[17]);
                    }
                } else {
                    MainCanvas.handleBack();
                }
            } else if ((keys & 0x20) != 0) {
                // close
                menuOpen = false;
                if (inGame) {
                    MainCanvas.setStatusText(StringTable.strings[21], StringTable.strings[17]);
                } else {
                    MainCanvas.setStatusText((String) null, StringTable.strings[17]);
                }
            } else if ((keys & 0x10) != 0) {
                // help
                MainCanvas.setStatusText(StringTable.strings[19], StringTable.strings[13]);
                helpShown = true;
                helpLines = MainCanvas.wrapText(StringTable.strings[81], 124, MainCanvas.font);
            }
        } else {
            // Time counts only during active play, not while a panel, the menu or help is showing.
            elapsedMillis += delta;
            world.tick(delta);
            Sprite.advanceAll(delta);
            // While a dialog is open the hero gets no input, and the keys scroll the dialog
            // instead.
            if (inGame) {
                handleScroll(keys, delta);
            } else {
                hero.update(keys, ax, ay, delta);
            }
            world.flush();
            Sprite.finishAll();
            // The menu key is checked after the update, so the frame that opens the menu still
            // advances the world.
            if ((keys & 0x20) != 0) {
                showMenu();
            }
        }
    }

    // Opens the in-game menu.
    public final void showMenu() {
        if (!menuOpen) {
            MainCanvas.setStatusText(StringTable.strings[13], StringTable.strings[19]);
            menuOpen = true;
            helpShown = false;
        }
    }

    // Wrap the level's dialog text and reset the reading position.
    static final void startLevel(int eventIndex) {
        int firstLevelString = 31 + level * 4;
        menuItems = MainCanvas.wrapText(StringTable.strings[firstLevelString + eventIndex], 116, MainCanvas.font);
        accumulated = 0;
        inGame = true;
        // A new dialog always starts from its first row.
        scrollIndex = 0;
        MainCanvas.setStatusText(StringTable.strings[21], StringTable.strings[17]);
    }

    // Scrolls the dialog with up/down; the closing keys dismiss it.
    public final void handleScroll(int keys, int delta) {
        accumulated += delta;
        // 0x1090 covers action and the other closing keys; 0x201 and 0x8002 are the up and down
        // bits.
        if ((keys & 0x1090) != 0) {
            // closes the dialog
            inGame = false;
            MainCanvas.setStatusText((String) null, StringTable.strings[17]);
        } else if ((keys & 0x201) != 0) {
            // up
            if (scrollIndex > 0) {
                scrollIndex--;
            }
        } else if ((keys & 0x8002) != 0 && scrollIndex < menuItems.length - 3) {
            // down
            scrollIndex++;
        }
    }

    // Draws the dialog box: three rows plus vertical scroll arrows if the text is longer.
    public final void paintMenu(Graphics g) {
        // Three text rows plus 4 px of padding above and below, placed just above the status row.
        int boxHeight = MainCanvas.fontHeight * 3 + 8;
        int boxTop = 128 - MainCanvas.rowHeight - boxHeight;
        g.setColor(16777215);
        g.fillRoundRect(4, boxTop, 120, boxHeight, 8, 8);
        g.setColor(8066);
        g.drawRoundRect(4, boxTop, 120, boxHeight, 8, 8);

        g.setColor(8066);
        g.setFont(MainCanvas.font);
        int rowY = boxTop + 4;
        int i = scrollIndex;
        for (int row = 0; row < 3 && i < menuItems.length; row++, i++) {
            g.drawString(menuItems[i], 64, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += MainCanvas.fontHeight;
        }

        // When all rows fit, no arrows are drawn.
        if (scrollIndex == 0 && scrollIndex + 3 >= menuItems.length) {
            return;
        }
        int indicatorH = MainCanvas.scrollIndicator.getHeight();
        int indicatorTop = 128 - indicatorH;
        if (scrollIndex == 0) {
            // Only the lower half of the indicator, the down arrow, is drawn by moving the clip
            // top down by half.
            indicatorH >>= 1;        // only can scroll down
            indicatorTop += indicatorH;
        } else if (scrollIndex + 3 >= menuItems.length) {
            // Keeping the top half with an unmoved clip shows only the up arrow.
            indicatorH >>= 1;        // only can scroll up
        }
        g.setClip(0, indicatorTop, 128, indicatorH);
        // Anchor 33 is bottom and horizontal centre, so the image sits on the screen's bottom edge
        // under the clip.
        g.drawImage(MainCanvas.scrollIndicator, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(0, 0, 128, 128);
    }

    // Draws the lives, the elapsed time and the three item slots.
    public final void paintHud(Graphics g) {
        int x = 2;
        int lives;
        for (lives = 0; lives < Hero.lives; lives++) {
            // Index 11 in digitOffsets is the life icon, drawn once per life.
            x += drawDigit(g, x, 2, 11);
        }

        // center the MM:SS time
        x = 64 - ((digitOffsets[1] - digitOffsets[0]) << 1);
        int totalSeconds = (int) (Math.min(elapsedMillis, 5999999L) / 1000L);
        int seconds = totalSeconds % 60;
        // Minutes are capped at 99, so minutes / 10 stays a digit.
        int minutes = totalSeconds / 60;
        int tens = drawDigit(g, x, 2, minutes / 10);
        int ones = drawDigit(g, x + tens, 2, minutes % 10);
        int colon = drawDigit(g, x + tens + ones, 2, 10);
        int secondTens = drawDigit(g, x + tens + ones + colon, 2, seconds / 10);
        drawDigit(g, x + tens + ones + colon + secondTens, 2, seconds % 10);

        // item slots at the right
        x = 84;
        g.setColor(15724527);
        for (lives = 0; lives < 3; lives++) {
            g.setClip(0, 0, 128, 128);
            g.fillRoundRect(x, 2, 12, 12, 4, 4);
            // A slot is filled only when it is below pendingCount and holds a chest.
            if (lives < Hero.pendingCount && Hero.pendingChests[lives] != null) {
                Hero.pendingChests[lives].draw(g, x + 2, 4);
            }
            x += 14;
        }
    }

    // Draws one hud character and returns its width.
    private final int drawDigit(Graphics g, int x, int y, int digit) {
        g.setClip(x, y, digitOffsets[digit + 1] - digitOffsets[digit], digitImage.getHeight());
        // Shifting the strip left by the offset and clipping to the width shows a single
        // character.
        g.drawImage(digitImage, x - digitOffsets[digit], y, Graphics.TOP | Graphics.LEFT);
        return digitOffsets[digit + 1] - digitOffsets[digit];
    }

    // Shows the result panel that offers a restart and plays sound 5.
    final void onLevelWon() {
        if (panelImage == null) {
            panelImage = MainCanvas.loadImage(838, 489, 3);
        }
        levelWon = true;
        MainCanvas.setStatusText(StringTable.strings[20], StringTable.strings[13]);
        Sound.play(5);
    }

    // Level complete: show the panel, play sound 4, unlock the next level and record the best time.
    final void onLevelComplete() {
        if (panelImage == null) {
            // Level 9 gets its own final panel with no next-level text.
            if (level == 9) {
                panelImage = MainCanvas.loadImage(1327, 450, 3);
                MainCanvas.setStatusText((String) null, StringTable.strings[13]);
            } else {
                panelImage = MainCanvas.loadImage(300, 538, 3);
                MainCanvas.setStatusText(StringTable.strings[21], StringTable.strings[13]);
            }
        }
        Sound.play(4);
        // The level after the last is never unlocked, and a lower unlockedLevel is never reduced.
        if (level < 9 && unlockedLevel <= level) {
            unlockedLevel = level + 1;
        }
        // A stored 0 means no record yet; any time below the stored one replaces it, in whole
        // seconds.
        if (MainCanvas.times[level] == 0 || MainCanvas.times[level] > elapsedMillis / 1000L) {
            MainCanvas.times[level] = (int) (elapsedMillis / 1000L);
            statusText = StringTable.strings[22] + " " + MainCanvas.formatTime(MainCanvas.times[level], false);
        } else {
            statusText = StringTable.strings[23] + " " + MainCanvas.formatTime(MainCanvas.times[level], false);
        }
        levelComplete = true;
        // The unlocked level and the times are saved on every completion, whether or not there is
        // a new record.
        MainCanvas.saveParams();
    }

    // Draws the backdrop, the level title and the loading percentage.
    public final void paintLoading(Graphics g) {
        IntroScreen.paint(g);
        g.setFont(MainCanvas.font);
        MainCanvas.drawShadowText(g, StringTable.strings[26] + " " + (level + 1) + " ...", 64, 64,
                Graphics.TOP | Graphics.HCENTER);
        MainCanvas.drawShadowText(g, "" + loadPercent + '%', 64, 64 + MainCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    // Draws the wrapped help text centered on screen.
    public final void paintHelp(Graphics g) {
        if (helpLines != null) {
            // The box is centred vertically on row 64 with 4 px padding; a very long help text can
            // extend past the screen.
            int boxHeight = MainCanvas.fontHeight * helpLines.length;
            int rowY = 64 - boxHeight / 2;
            int boxTop = rowY - 4;
            boxHeight = boxHeight + 8;
            g.setColor(16777215);

            g.fillRoundRect(4, boxTop, 120, boxHeight, 8, 8);
            g.setColor(8066);
            g.drawRoundRect(4, boxTop, 120, boxHeight, 8, 8);

            g.setColor(8066);
            g.setFont(MainCanvas.font);
            g.setFont(MainCanvas.font);
            for (int i = 0; i < helpLines.length; i++) {
                g.drawString(helpLines[i], 64, rowY, Graphics.TOP | Graphics.HCENTER);
                rowY += MainCanvas.fontHeight;
            }
        }
    }
}
