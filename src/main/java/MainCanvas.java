/*
 * Drives a 128 by 128 full-screen MIDP game shell. The run loop ticks about every 75 ms while not
 * paused: it turns raw key events into pressed, held and released bit masks, advances a state
 * machine of splash, menu and sub-screens, and repaints when a step sets the redraw flag. Key
 * callbacks, paint and the loop share the static key masks and synchronize on this canvas, and
 * state 11 hands input and drawing to the game screen. Screens reuse the shared items, values,
 * scrollOffset and cursor fields, so setScreen fills them before drawing reads them. Sound
 * setting, unlocked level, per-level times and two strings persist in one record store record, and
 * images are cut from cached resource banks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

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
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs its own frame loop on a thread and listens for commands from the
 * name entry form.
 */
public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {
   /**
    * Shared by all text drawing and by the wrapText calls; its height fixes the row layout in the
    * static block.
    */
   static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   static int fontHeight = font.getHeight();
   /**
    * Bits that went from up to down since the previous frame, rebuilt from keyBits and lastKeyBits
    * once per frame.
    */
   private static int pressedKeys = 0;
   /**
    * Bits that went from down to up since the previous frame.
    */
   private static int releasedKeys = 0;
   /**
    * Bit of the key last pressed or repeated; each press replaces it rather than adding to it, so
    * only one key counts as held at a time.
    */
   private static int keyBits = 0;
   /**
    * keyBits as of the previous edge computation.
    */
   private static int lastKeyBits = 0;
   /**
    * Keys released before an edge computation saw them pressed; a nonzero value makes the next
    * edge computation clear keyBits afterwards, so a quick tap still counts as pressed for exactly
    * one frame.
    */
   private static int pendingReleases = 0;
   /**
    * While positive, presses and repeats are ignored; the loop lowers it by one each frame.
    */
   private static int repeatDelay = 0;
   // 11 is the running game, -2 ends the main loop
   private static int state = 0;
   /**
    * Selected row on the current screen; setScreen resets it to 0 and handleBack sets it to the
    * menu row of the screen being left.
    */
   private static int cursor = 0;
   boolean paused = false;
   /**
    * Set by any step that changes what is shown; the loop repaints only when it is set.
    */
   static boolean redraw = false;
   static GameScreen gameScreen;
   /**
    * Rows of the current screen: level names, formatted times or wrapped text, depending on the
    * state.
    */
   static String[] items;
   /**
    * Left-column labels for the times screen, with one extra entry for the total row.
    */
   static String[] values;
   /**
    * Pixels per text row, fontHeight plus 2, set in the static block.
    */
   public static final int lineHeight;
   /**
    * Index of the first row drawn; kept between 0 and the last full page.
    */
   static int scrollOffset = 0;
   /**
    * Rows that fit in the 80-pixel list area, 80 divided by lineHeight.
    */
   static int visibleRows;
   /**
    * Splash picture for states 0 and 1; dropped to null before the menu images load.
    */
   static Image splashImage;
   static Image tabBar;
   static Image titleImage;
   static Image cursorIcon;
   static Image edgeIcon;
   static Image scrollIndicator;
   /**
    * Millisecond counter used for the intro wait and for the 120 ms animation step; it is never
    * reset on screen changes, only reduced modulo 120.
    */
   int elapsed = 0;
   /**
    * Same value as lineHeight.
    */
   public static final int rowHeight;
   /**
    * Status captions drawn by drawStatus in the bottom corners; null hides one.
    */
   private static String topText = null;
   private static String bottomText = null;
   // x offsets of the menu captions inside the tab bar image
   private static final int[] tabOffsets = new int[]{0, 27, 74, 118, 159, 193, 228};
   /**
    * Animation frame 0 to 3, choosing which 11-pixel-wide frame of cursorIcon is shown.
    */
   static int animFrame = 0;
   /**
    * Ten per-level values in seconds; the array is made in the constructor, so loadParams and
    * saveParams need an instance to exist first.
    */
   static int[] times;
   static String profileTag = "";
   static String playerName = "name";
   /**
    * Countdown in ms for the first splash; state 0 leaves only after it runs out and more than
    * three frames have passed.
    */
   private static int splashTimer = 0;
   private static int frameCount = 0;
   /**
    * Bytes of the one bank held in memory; loadImage replaces it when another bank is asked for.
    */
   private static byte[] imageData;
   /**
    * Number of the bank in imageData, -1 before any load.
    */
   private static int loadedImage = -1;
   /**
    * Byte length of each bank resource, indexed by bank number.
    */
   private static final int[] imageSizes;
   private TextField nameField;
   private Command backCommand;
   private Command okCommand;
   private Form nameForm;

   MainCanvas() {
      // Pause is cleared here so the first showNotify does not force a redraw.
      this.paused = false;
      times = new int[10];
      this.elapsed = 0;
      // Both commands are built once and reused each time the name form is shown.
      this.backCommand = new Command(StringTable.strings[13], Command.BACK, 0);
      this.okCommand = new Command(StringTable.strings[7], Command.OK, 0);
   }

   protected final void hideNotify() {
      // Stops sound and the running game whenever the canvas leaves the screen.
      this.pause();
   }

   protected final void showNotify() {
      this.resume();
   }

   public final void resume() {
      if (this.paused) {
         this.paused = false;
         // A redraw is forced because the screen may have been covered while paused.
         redraw = true;
      }

      // Menu music resumes only in states 1 to 10, not on the first splash or during play.
      if (Sound.isEnabled() && state >= 1 && state <= 10) {
         Sound.resume();
      }

   }

   public final void pause() {
      if (!this.paused) {
         Sound.stop();
         this.paused = true;
         // The game is paused only if it is the active state and has been created.
         if (state == 11 && gameScreen != null) {
            gameScreen.pause();
         }
      }

   }

   public final void clearRedraw() {
      redraw = false;
   }

   // Maps a key code to its bit in the key masks
   private int bitForKey(int keyCode) {
      System.out.println("getBitKey:" + keyCode);
      switch (keyCode) {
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
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 131072;
         case 49:
            return 256;
         case 50:
            return 512;
         case 51:
            return 1024;
         case 52:
            return 2048;
         case 53:
            return 4096;
         case 54:
            return 8192;
         case 55:
            return 16384;
         case 56:
            return 32768;
         case 57:
            return 65536;
         default:
            return 0;
      }
   }

   protected final synchronized void keyPressed(int keyCode) {
      if (repeatDelay > 0) {
         return;
      }

      // Bit 48 covers codes -6 and -7; pressing one of them while the same one is still counted as
      // held clears the edge state so the next edge computation sees a fresh press.
      keyBits = this.bitForKey(keyCode);
      if ((keyBits & lastKeyBits & 48) != 0) {
         pressedKeys = 0;
         lastKeyBits = 0;
      }

   }

   protected final synchronized void keyRepeated(int keyCode) {
      if (repeatDelay > 0) {
         return;
      }

      // A repeat only re-sets the held bit; the edge computation then reports no new press, so
      // repeats act as a held key rather than as extra presses.
      keyBits = this.bitForKey(keyCode);
   }

   protected final synchronized void keyReleased(int keyCode) {
      // If the press was already seen by an edge computation the bit is cleared now; otherwise the
      // release waits in pendingReleases so the press still shows for one frame.
      if ((lastKeyBits & this.bitForKey(keyCode)) != 0) {
         keyBits = keyBits & ~this.bitForKey(keyCode);
      } else {
         pendingReleases |= this.bitForKey(keyCode);
      }

   }

   public final void run() {
      state = 0;
      cursor = 0;
      // lastTime is taken twice per frame: once for the frame length fed to updateState and once
      // after the work to size the sleep.
      long lastTime = System.currentTimeMillis();
      long frameTime = 0L;

      while (state != -2) {
         if (repeatDelay > 0) {
            --repeatDelay;
         }

         frameTime = System.currentTimeMillis() - lastTime;
         lastTime = System.currentTimeMillis();
         // While paused the loop spins with yields and does no updates, so timers in updateState
         // do not advance.
         if (this.paused) {
            Thread.yield();
         } else {
            this.updateState((int)frameTime);
            // When a repaint is due, paint does the edge computation; otherwise it happens in the
            // synchronized block, so each loop pass performs it exactly once on one of the two
            // paths.
            if (redraw) {
               redraw = false;
               this.repaint();
               this.serviceRepaints();
            } else synchronized (this) {
               pressedKeys = ~lastKeyBits & keyBits;
               releasedKeys = lastKeyBits & ~keyBits;
               lastKeyBits = keyBits;
               if (pendingReleases != 0) {
                  // A release seen before its press was processed drops the key right after this
                  // frame's edges are taken.
                  keyBits = 0;
               }

               pendingReleases = 0;
            }

            Thread.yield();

            try {
               // keep a frame at about 75 ms
               if ((frameTime = System.currentTimeMillis() - lastTime) < 75L) {
                  // E.g. if the frame's work took 30 ms, it sleeps 45 ms.
                  Thread.sleep(75L - frameTime);
               }
            } catch (Exception e) {
            }
         }
      }

      // Reached only after state -2; settings are written before the MIDlet is destroyed.
      saveParams();
      GMidlet.instance.destroyApp(true);
   }

   /**
    * Splits text into lines no wider than maxWidth pixels, breaking at newlines, at the last
    * space, or hard at the width limit, and returns null for null text.
    */
   public static final String[] wrapText(String text, int maxWidth, Font textFont) {
      if (text == null) {
         return null;
      } else {
         // The initial capacity is a guess of the line count from the width of the letter W.
         Vector lines = new Vector(text.length() / (maxWidth / textFont.charWidth('W')), 10);
         int breakIndex = 0;
         int lineStart = 0;
         int lineWidth = 0;

         int pos;
         char ch;
         for(pos = 0; pos < text.length(); pos = pos + 1) {
            if ((ch = text.charAt(pos)) == '\n') {
               lines.addElement(text.substring(lineStart, pos));
               // breakIndex equal to lineStart means no space has been seen on the current line
               // yet.
               breakIndex = pos + 1;
               lineStart = pos + 1;
               lineWidth = 0;
            } else {
               if (ch == ' ') {
                  breakIndex = pos;
               }

               lineWidth += textFont.charWidth(ch);
               // Width has reached the limit at character pos; the line is cut before pos.
               if (lineWidth >= maxWidth) {
                  // No space on this line: a hard break at pos, unless pos holds closing
                  // punctuation that is not the last character, in which case that character stays
                  // on the line.
                  if (breakIndex == lineStart) {
                     // punctuation may overhang the line instead of starting a new one
                     if (pos + 1 >= text.length() || text.charAt(pos) != '.' && text.charAt(pos) != ',' && text.charAt(pos) != '!' && text.charAt(pos) != '?' && text.charAt(pos) != ')' && text.charAt(pos) != ';' && text.charAt(pos) != ':') {
                        lines.addElement(text.substring(lineStart, pos));
                        lineStart = pos;
                        breakIndex = pos;
                     } else {
                        // Skips the width reset, so the overhang keeps accumulating and the next
                        // non-punctuation character forces a break.
                        continue;
                     }
                  } else {
                     lines.addElement(text.substring(lineStart, breakIndex));
                     // The space at breakIndex is dropped; the new line starts right after it.
                     lineStart = ++breakIndex;
                  }

                  // The width is measured again for the characters already carried onto the new
                  // line, up to and including pos.
                  lineWidth = textFont.stringWidth(text.substring(lineStart, pos + 1));
               }
            }
         }

         if (lineStart < text.length()) {
            // Text left after the last break becomes the final line; a trailing newline adds no
            // empty line.
            lines.addElement(text.substring(lineStart, text.length()));
         }

         String[] result = new String[lines.size()];

         for(pos = 0; pos < result.length; ++pos) {
            result[pos] = (String)lines.elementAt(pos);
         }

         lines.removeAllElements();
         return result;
      }
   }

   protected final synchronized void paint(Graphics graphics) {
      // Edge computation for frames that repaint; it must match the one in run.
      pressedKeys = ~lastKeyBits & keyBits;
      releasedKeys = lastKeyBits & ~keyBits;
      lastKeyBits = keyBits;
      // All drawing is limited to the 128 by 128 screen area.
      graphics.setClip(0, 0, 128, 128);
      graphics.clipRect(0, 0, 128, 128);
      if (!this.paused) {
         this.paintState(graphics);
      }

      if (pendingReleases != 0) {
         keyBits = 0;
      }

      pendingReleases = 0;
   }

   static final void loadImages() {
      // Menu graphics sit back to back in bank 1: each offset is the previous offset plus length,
      // e.g. 1126 plus 470 is 1596.
      tabBar = loadImage(0, 1126, 1);
      titleImage = loadImage(1126, 470, 1);
      cursorIcon = loadImage(1596, 274, 1);
      edgeIcon = loadImage(1870, 165, 1);
      // The scroll indicator is loaded once and kept across calls.
      if (scrollIndicator == null) {
         scrollIndicator = loadImage(2035, 150, 1);
      }

   }

   private final void updateState(int delta) {
      redraw = false;
      // In play the game gets the masks and frame time each tick and the screen is always redrawn.
      if (state == 11) {
         gameScreen.handleInput(pressedKeys, keyBits, releasedKeys, delta);
         redraw = true;
      } else {
         int selection;
         switch (state) {
            case 0:
               if (splashImage == null) {
                  // First splash image from bank 0, bytes 0 to 603.
                  splashImage = loadImage(0, 603, 0);
                  splashTimer = 1000;
                  redraw = true;
               } else {
                  splashTimer -= delta;
                  ++frameCount;
                  // The splash stays for more than three frames and until 1000 ms have passed, so
                  // a slow first frame cannot skip it.
                  if (frameCount <= 3 || splashTimer > 0) {
                     return;
                  }

                  splashImage = null;
                  // Second picture fills the rest of bank 0: 603 plus 7376 is 7979, the bank size.
                  splashImage = loadImage(603, 7376, 0);
                  state = 1;
                  redraw = true;
                  // Intro setup, stored settings and sound start before the intro screen is first
                  // drawn.
                  new IntroScreen();
                  loadParams();
                  Sound.init();
                  Sound.play(0);
               }
               break;
            case 1:
               if (splashImage != null) {
                  // Without a picture the wait counts 75 ms per frame instead of real time.
                  this.elapsed += delta;
               } else {
                  this.elapsed += 75;
               }

               // After 3000 ms the prompt flashes and any newly pressed key opens the menu.
               if (this.elapsed > 3000) {
                  redraw = true;
                  ++frameCount;
                  // Masking with all bits set leaves pressedKeys as is, so any key with a mapped
                  // bit counts.
                  if ((pressedKeys & ~0) != 0) {
                     splashImage = null;
                     System.gc();
                     // The splash is released and collected before bank 1 is loaded, so both banks
                     // are not held together.
                     loadImages();
                     state = 2;
                     cursor = 0;
                     setStatusText(StringTable.strings[4], StringTable.strings[92]);
                     redraw = true;
                  }
               }
               break;
            case 2:
               if (pressedKeys != 0) {
                  redraw = true;
               }

               this.elapsed += delta;
               // Advances animFrame every 120 ms and keeps the remainder, so a 150 ms frame leaves
               // 30 ms toward the next step.
               if (this.elapsed > 120) {
                  this.elapsed %= 120;
                  animFrame = ++animFrame & 3;
                  redraw = true;
               }

               selection = 0;
               // Up (513) and down (32770) wrap among the six menu rows, 0 to tabOffsets.length
               // minus 2.
               if ((pressedKeys & 513) != 0) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = tabOffsets.length - 2;
                  }

                  redraw = true;
               }

               if ((pressedKeys & 32770) != 0) {
                  ++cursor;
                  if (cursor > tabOffsets.length - 2) {
                     cursor = 0;
                  }

                  redraw = true;
               }

               // Bit 32 is code -7; from the menu it saves and hands over to screen 1 of the
               // MIDlet.
               if ((pressedKeys & 32) != 0) {
                  saveParams();
                  GMidlet.instance.showScreen(1);
               }

               // 4240 is 4096 plus 128 plus 16: key 5 or codes -5 and -6 select the row; rows 0 to
               // 5 open states 3, 5, 7, 8, 9 and 10.
               if ((pressedKeys & 4240) != 0) {
                  switch (cursor) {
                     case 0:
                        this.setScreen(3);
                        break;
                     case 1:
                        this.setScreen(5);
                        break;
                     case 2:
                        this.setScreen(7);
                        break;
                     case 3:
                        this.setScreen(8);
                        break;
                     case 4:
                        this.setScreen(9);
                        break;
                     case 5:
                        this.setScreen(10);
                  }

                  redraw = true;
               }
               break;
            case 3:
               this.elapsed += delta;
               if (this.elapsed > 120) {
                  this.elapsed %= 120;
                  animFrame = ++animFrame & 3;
                  redraw = true;
               }

               if ((pressedKeys & 513) != 0) {
                  --cursor;
                  if (cursor < 0) {
                     // The cursor wraps only among levels up to unlockedLevel, so locked levels
                     // cannot be chosen.
                     cursor = GameScreen.unlockedLevel;
                  }

                  redraw = true;
               }

               if ((pressedKeys & 32770) != 0) {
                  ++cursor;
                  if (cursor > GameScreen.unlockedLevel) {
                     cursor = 0;
                  }

                  redraw = true;
               }

               // Keeps the cursor in the middle of the page; e.g. with 6 visible rows and cursor 5
               // the offset is 2.
               if (cursor < visibleRows >> 1) {
                  scrollOffset = 0;
               } else {
                  scrollOffset = cursor - (visibleRows >> 1);
               }

               // Clamps to the last full page; with 10 items, 6 rows and cursor 8 the offset 5
               // becomes 4.
               if (visibleRows < items.length && scrollOffset + visibleRows >= items.length) {
                  scrollOffset = items.length - visibleRows;
               }

               if ((pressedKeys & 4240) != 0) {
                  redraw = true;
                  Sound.stop();
                  // A single game screen is created once and then restarted with the chosen level.
                  if (gameScreen != null) {
                     GameScreen.level = cursor;
                     gameScreen.restart();
                  } else {
                     gameScreen = new GameScreen(cursor);
                  }

                  state = 11;
                  cursor = 0;
                  // Returns so the select press is not also read as back in this frame.
                  return;
               }

               if (handleBack()) {
                  return;
               }
               break;
            case 5:
               if (items != null) {
                  scrollList(items);
               }

               if (handleBack()) {
                  return;
               }
               break;
            case 7:
               scrollList(items);
               if (handleBack()) {
                  return;
               }
               break;
            case 8:
               // Select here saves settings and hands over to screen 2 of the MIDlet.
               if ((pressedKeys & 4240) != 0) {
                  saveParams();
                  GMidlet.instance.showScreen(2);
               }

               scrollList(items);
               if (handleBack()) {
                  return;
               }
               break;
            case 9:
               this.elapsed += delta;
               if (this.elapsed > 120) {
                  this.elapsed %= 120;
                  animFrame = ++animFrame & 3;
                  redraw = true;
               }

               // Select toggles sound; turning it on starts track 0 at once, and the choice is
               // saved right away.
               if ((pressedKeys & 4240) != 0) {
                  if (Sound.isEnabled()) {
                     Sound.disable();
                  } else {
                     Sound.enable();
                     Sound.play(0);
                  }

                  saveParams();
                  redraw = true;
               }

               if (handleBack()) {
                  return;
               }
               break;
            case 10:
               if (handleBack()) {
                  return;
               }

               // On this screen code -6 (bit 16) ends the loop, which then saves and destroys the
               // MIDlet.
               if ((pressedKeys & 16) != 0) {
                  Sound.stop();
                  state = -2;
               }
         }
      }

   }

   /**
    * Fills items, values and status text for the chosen screen, then makes it current with the
    * cursor at 0.
    */
   final void setScreen(int screen) {
      int index;
      switch (screen) {
         case 3:
            scrollOffset = 0;
            items = null;
            items = new String[times.length];

            for(index = 0; index < times.length; ++index) {
               // One label per entry of times, numbered from 1.
               items[index] = StringTable.strings[6] + " " + (index + 1);
            }

            setStatusText(StringTable.strings[4], StringTable.strings[5]);
            break;
         case 4:
         case 6:
         default:
            break;
         case 5:
            setStatusText((String)null, StringTable.strings[5]);
            scrollOffset = 0;
            items = null;
            values = null;
            items = new String[times.length + 1];
            values = new String[times.length + 1];
            index = 0;

            // index is reused here as the running total of all times.
            for(int level = 0; level < times.length; ++level) {
               index += times[level];
               if (times[level] != 0) {
                  // A time of 0 shows as dashes; e.g. times of 65 and 0 give "01:05" and "--:--",
                  // and a total of 65 gives "00:01:05".
                  items[level] = formatTime(times[level], false);
               } else {
                  items[level] = "--:--";
               }

               values[level] = StringTable.strings[6] + " " + (level + 1);
            }

            items[times.length] = formatTime(index, true);
            values[times.length] = StringTable.strings[8];
            break;
         case 7:
            scrollOffset = 0;
            items = null;
            // Each screen wraps its text to a different width to fit between the border edges.
            items = wrapText(StringTable.strings[27], 88, font);
            setStatusText((String)null, StringTable.strings[5]);
            break;
         case 8:
            scrollOffset = 0;
            items = null;
            items = wrapText(StringTable.strings[71] + "\n" + StringTable.strings[29] + " " + GMidlet.version + "\n" + StringTable.strings[1], 92, font);
            setStatusText(StringTable.strings[92], StringTable.strings[5]);
            break;
         case 9:
            setStatusText(StringTable.strings[9], StringTable.strings[5]);
            break;
         case 10:
            scrollOffset = 0;
            items = null;
            items = wrapText(StringTable.strings[30], 94, font);
            setStatusText(StringTable.strings[2], StringTable.strings[3]);
            break;
         case 12:
            items = null;
            Sound.stop();
            // The form replaces this canvas on the display; state 12 stays set while it is shown.
            this.showNameForm();
      }

      state = screen;
      cursor = 0;
      redraw = true;
   }

   /**
    * Pages a long list by a whole page per key press; lists that fit on one page at offset 0
    * ignore the keys.
    */
   static final void scrollList(String[] list) {
      if (scrollOffset != 0 || scrollOffset + visibleRows < list.length) {
         if ((pressedKeys & 513) != 0) {
            scrollOffset -= visibleRows;
            if (scrollOffset < 0) {
               scrollOffset = 0;
            }

            redraw = true;
         }

         if ((pressedKeys & 32770) != 0) {
            // Down only advances while rows remain below, so the offset never passes the last page
            // start.
            if (scrollOffset + visibleRows < list.length) {
               scrollOffset += visibleRows;
            }

            redraw = true;
         }

      }
   }

   // Returns to the main menu with the cursor on the screen that was left
   static final boolean handleBack() {
      // Bit 32 is code -7; the mapping below is the inverse of the menu selection in state 2.
      if ((pressedKeys & 32) != 0) {
         switch (state) {
            case 3:
               cursor = 0;
               break;
            case 4:
            case 6:
            default:
               cursor = 0;
               break;
            case 5:
               cursor = 1;
               break;
            case 7:
               cursor = 2;
               break;
            case 8:
               cursor = 3;
               break;
            case 9:
               cursor = 4;
               break;
            case 10:
               cursor = 5;
               break;
            case 11:
               break;
         }

         state = 2;
         setStatusText(StringTable.strings[4], StringTable.strings[92]);
         redraw = true;
         Sound.play(0);
         // True tells the caller to stop handling this frame.
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the screen for the current state; in play the game draws itself and the status captions
    * go on top.
    */
   private final void paintState(Graphics graphics) {
      if (graphics == null) {
         return;
      }

      if (state == 11) {
         gameScreen.paint(graphics);
         drawStatus(graphics);
      } else {
         switch (state) {
            case 0:
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 128, 128);
               if (splashImage != null) {
                  graphics.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                  return;
               }
               break;
            case 1:
               if (splashImage != null) {
                  graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               }

               if (this.elapsed > 3000) {
                  // The prompt flashes by switching color every five frames.
                  drawColoredText(graphics, StringTable.strings[0], 64, 64 + fontHeight, Graphics.TOP | Graphics.HCENTER, frameCount % 10 < 5 ? 16777215 : 16569093);
                  return;
               }
               break;
            case 2:
               drawHeader(graphics, -1);
               int y = 1;
               if (titleImage != null) {
                  graphics.drawImage(titleImage, 64, 2, Graphics.TOP | Graphics.HCENTER);
                  y += titleImage.getHeight();
               }

               if (tabBar != null) {
                  int tabHeight = tabBar.getHeight();
                  // The remaining height below the title, less 16 pixels for the status line, is
                  // shared evenly among the six captions.
                  int rowSpacing = (128 - y - 16) / (tabOffsets.length - 1 - 0);

                  for(int tab = 0; tab < tabOffsets.length - 1; ++tab) {
                     int tabWidth;
                     // Each caption is cut from the tab bar by clipping; e.g. caption 1 is 74
                     // minus 27, 47 pixels wide, clipped at x 41, and the bar is drawn at 14 so
                     // its pixels 27 to 74 land in the clip.
                     int tabX = 64 - ((tabWidth = tabOffsets[tab + 1] - tabOffsets[tab]) >> 1);
                     graphics.setClip(tabX, y, tabWidth, tabHeight);
                     graphics.drawImage(tabBar, tabX - tabOffsets[tab], y, Graphics.TOP | Graphics.LEFT);
                     if (tab == cursor && cursorIcon != null) {
                        tabX -= 20;
                        int iconOffset = rowSpacing - 11 >> 1;
                        graphics.setClip(tabX, y + iconOffset, 11, cursorIcon.getHeight());
                        // cursorIcon is a strip of 11-pixel frames; shifting it left by animFrame
                        // times 11 under an 11-pixel clip shows one frame.
                        graphics.drawImage(cursorIcon, tabX - animFrame * 11, y + iconOffset, Graphics.TOP | Graphics.LEFT);
                     }

                     y += rowSpacing;
                  }

                  drawStatus(graphics);
                  graphics.setClip(0, 0, 128, 128);
                  return;
               }
               break;
            case 3:
               this.drawMenu(graphics);
               return;
            case 5:
               this.drawRecords(graphics);
               return;
            case 7:
               this.drawSettings(graphics);
               return;
            case 8:
               this.drawInfo(graphics);
               return;
            case 9:
               this.drawPlayPrompt(graphics);
               return;
            case 10:
               this.drawCenteredList(graphics);
         }

      }
   }

   public static final void setStatusText(String top, String bottom) {
      topText = top;
      bottomText = bottom;
      redraw = true;
   }

   /**
    * Draws background, border, the caption of the given screen and the status line; -1 skips the
    * caption.
    */
   private void drawHeader(Graphics graphics, int screen) {
      IntroScreen.drawBackground(graphics);
      this.drawBorder(graphics);
      int tabIndex;
      switch (screen) {
         case 3:
            tabIndex = 0;
            break;
         case 4:
            tabIndex = 1;
            break;
         case 7:
            tabIndex = 2;
            break;
         case 8:
            tabIndex = 3;
            break;
         case 9:
            tabIndex = 4;
            break;
         case 10:
            tabIndex = 5;
            break;
         default:
            // Screens without a mapping use their own number as the caption index, so callers must
            // pass -1 or a mapped screen.
            tabIndex = screen;
      }

      int top = 2;
      if (tabBar != null && tabIndex >= 0) {
         int offset = 0;
         int tabHeight = tabBar.getHeight();
         int tabWidth = tabOffsets[tabIndex + 1] - tabOffsets[tabIndex];
         int tabX = 64 - (tabWidth >> 1);
         graphics.setClip(tabX, top, tabWidth, tabHeight);
         graphics.drawImage(tabBar, tabX - tabOffsets[tabIndex], top, Graphics.TOP | Graphics.LEFT);
      }

      drawStatus(graphics);
      graphics.setClip(0, 0, 128, 128);
   }

   private void drawBorder(Graphics graphics) {
      int pos;
      // Side edges tile the edge image every 13 pixels at x 10 and 112, each piece clipped to 6 by
      // 13 and kept above y 126.
      for(int y = 2; y < 126; y += 13) {
         int step = 0;
         graphics.setClip(10, y, 6, 13);
         graphics.clipRect(0, 0, 128, 126);
         graphics.drawImage(edgeIcon, 10, y, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(112, y, 6, 13);
         graphics.clipRect(0, 0, 128, 126);
         graphics.drawImage(edgeIcon, 112, y, Graphics.TOP | Graphics.LEFT);
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

      // horizontal edges use the same tile rotated
      for(pos = 2; pos < 126; pos += 13) {
         graphics.setClip(pos, 10, 13, 6);
         graphics.clipRect(0, 0, 126, 128);
         // The tile is drawn 6 pixels left so its rotated strip lines up with the 13-pixel clip.
         directGraphics.drawImage(edgeIcon, pos - 6, 10, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
         graphics.setClip(pos, 112, 13, 6);
         graphics.clipRect(0, 0, 126, 128);
         directGraphics.drawImage(edgeIcon, pos - 6, 112, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
      }

      pos = 11;
      // Corners show a 6 by 6 window of the tile drawn 13 pixels higher; at the top the tile
      // starts at y -2 and the clip at 11, so its rows 13 to 18 show, and the bottom corners use
      // the same rows.
      graphics.setClip(10, pos, 6, 6);
      graphics.drawImage(edgeIcon, 10, pos - 13, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(112, pos, 6, 6);
      graphics.drawImage(edgeIcon, 112, pos - 13, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(10, pos + 102, 6, 6);
      graphics.drawImage(edgeIcon, 10, pos + 89, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(112, pos + 102, 6, 6);
      graphics.drawImage(edgeIcon, 112, pos + 89, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 128, 128);
   }

   /**
    * Lists level labels from scrollOffset; levels above unlockedLevel use a different color, and
    * the animated cursor sits 20 pixels left of the selected label.
    */
   final void drawMenu(Graphics graphics) {
      this.drawHeader(graphics, 3);
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(font);
      int y = 28;
      int index = scrollOffset;

      for(int row = 0; index < times.length && row < visibleRows; ++index) {
         if (index <= GameScreen.unlockedLevel) {
            drawShadowText(graphics, items[index], 64, y, Graphics.TOP | Graphics.HCENTER);
         } else {
            drawColoredText(graphics, items[index], 64, y, Graphics.TOP | Graphics.HCENTER, 13553358);
         }

         if (index == cursor && cursorIcon != null) {
            int halfWidth = font.stringWidth(items[index]) >> 1;
            byte gap = 20;
            graphics.setClip(64 - gap - halfWidth, y, 11, cursorIcon.getHeight());
            graphics.drawImage(cursorIcon, 64 - gap - halfWidth - animFrame * 11, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128, 128);
         }

         y += lineHeight;
         ++row;
      }

   }

   final void drawRecords(Graphics graphics) {
      this.drawResults(graphics);
   }

   final void drawResults(Graphics graphics) {
      this.drawHeader(graphics, 4);
      graphics.setFont(font);
      if (values != null) {
         // Labels are left aligned at x 20 and times right aligned at x 108, both starting from
         // scrollOffset so rows stay paired.
         this.drawItems(graphics, values, 20, 28, Graphics.TOP | Graphics.LEFT, 16777215);
      }

      if (items != null) {
         this.drawItems(graphics, items, 108, 28, Graphics.TOP | Graphics.RIGHT, 16569093);
      }

   }

   final void drawSettings(Graphics graphics) {
      this.drawHeader(graphics, 7);
      this.drawItems(graphics, items, 64, 28, Graphics.TOP | Graphics.HCENTER, 16777215);
   }

   /**
    * Draws up to visibleRows entries from scrollOffset and, when the list does not fit on one
    * page, the scroll indicator at the bottom.
    */
   final void drawItems(Graphics graphics, String[] list, int x, int y, int anchor, int color) {
      graphics.setClip(0, 0, 128, 128);
      int index = scrollOffset;

      for(int row = 0; index < list.length && row < visibleRows; ++index) {
         drawColoredText(graphics, list[index], x, y, anchor, color);
         y += lineHeight;
         ++row;
      }

      if (scrollOffset != 0 || scrollOffset + visibleRows < list.length) {
         // show only the arrow halves that apply
         int indicatorHeight = scrollIndicator.getHeight(), indicatorY = 128 - indicatorHeight;
         if (scrollOffset == 0) {
            // At the top only the lower half shows; e.g. a 20-pixel image is clipped to y 118 with
            // height 10.
            indicatorHeight >>= 1;
            indicatorY += indicatorHeight;
         } else if (scrollOffset + visibleRows >= list.length) {
            indicatorHeight >>= 1;
         }

         graphics.setClip(0, indicatorY, 128, indicatorHeight);
         graphics.drawImage(scrollIndicator, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setClip(0, 0, 128, 128);
      }
   }

   /**
    * Formats seconds as MM:SS, or as HH:MM:SS when withHours is set; e.g. 125 gives "02:05" and
    * 3725 gives "01:02:05". The leading unit is written as tens then units, so 100 minutes without
    * hours gives "100:00".
    */
   static final String formatTime(int seconds, boolean withHours) {
      String prefix = "";
      String result;
      int secs;
      int bigUnit;
      if (withHours) {
         secs = seconds % 60;
         bigUnit = seconds / 3600;
         int minutes = seconds % 3600 / 60;
         result = prefix + bigUnit / 10;
         result = result + bigUnit % 10 + ":";
         result = result + minutes / 10;
         result = result + minutes % 10 + ":";
         result = result + secs / 10;
         result = result + secs % 10;
      } else {
         secs = seconds % 60;
         bigUnit = seconds / 60;
         result = prefix + bigUnit / 10;
         result = result + bigUnit % 10 + ":";
         result = result + secs / 10;
         result = result + secs % 10;
      }

      return result;
   }

   final void drawInfo(Graphics graphics) {
      this.drawHeader(graphics, 8);
      this.drawItems(graphics, items, 64, 28, Graphics.TOP | Graphics.HCENTER, 16777215);
   }

   /**
    * Draws the current sound state label centered with the animated cursor to its left, vertically
    * centered on the text line.
    */
   final void drawPlayPrompt(Graphics graphics) {
      this.drawHeader(graphics, 9);
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(font);
      drawShadowText(graphics, Sound.isEnabled() ? StringTable.strings[11] : StringTable.strings[12], 64, 64, Graphics.TOP | Graphics.HCENTER);
      if (cursorIcon != null) {
         int iconY = 64 + (fontHeight - cursorIcon.getHeight()) / 2;
         int gap = 20;
         int halfWidth = font.stringWidth(Sound.isEnabled() ? StringTable.strings[11] : StringTable.strings[12]) >> 1;
         graphics.setClip(64 - gap - halfWidth, iconY, 11, cursorIcon.getHeight());
         graphics.drawImage(cursorIcon, 64 - gap - halfWidth - animFrame * 11, iconY, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 128, 128);
      }

   }

   final void drawCenteredList(Graphics graphics) {
      this.drawHeader(graphics, 10);
      // Starts so the block is roughly centered on y 64; with 5 lines the first is 2 rows above
      // center, by integer division.
      this.drawItems(graphics, items, 64, 64 - items.length / 2 * lineHeight, Graphics.TOP | Graphics.HCENTER, 16777215);
   }

   /**
    * topText goes in the bottom-left corner and bottomText in the bottom-right one.
    */
   public final void drawStatus(Graphics graphics) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(font);
      if (topText != null) {
         drawShadowText(graphics, topText, 1, 127, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (bottomText != null) {
         drawShadowText(graphics, bottomText, 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * The text is drawn twice one pixel right and one pixel right and down in a dark color, then
    * once on top, giving a shadow.
    */
   static final void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setFont(font);
      graphics.setColor(1196809);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(16777215);
      graphics.drawString(text, x, y, anchor);
   }

   static final void drawColoredText(Graphics graphics, String text, int x, int y, int anchor, int color) {
      graphics.setFont(font);
      graphics.setColor(1196809);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Reads the one stored record in the order saveParams writes it: sound flag, unlocked level,
    * one int per times entry, then two UTF strings.
    */
   private static final void loadParams() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("antrs1", true)).getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record bytes are already in memory, so the store can close before parsing.
            store.closeRecordStore();
            if (in.readBoolean()) {
               Sound.enable();
            } else {
               Sound.disable();
            }

            GameScreen.unlockedLevel = in.readInt();

            for(int i = 0; i < times.length; ++i) {
               times[i] = in.readInt();
            }

            profileTag = in.readUTF();
            playerName = in.readUTF();
            in.close();
         } else {
            store.closeRecordStore();
            // An empty store is filled with the current defaults.
            saveParams();
         }
      } catch (Exception e) {
         // On any failure the fields read so far keep their new values and the rest keep their old
         // ones.
         System.out.println("E:loadParams" + e.getMessage());
      }

   }

   /**
    * Writes the settings record in the layout loadParams reads.
    */
   public static final void saveParams() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeBoolean(Sound.isEnabled());
         out.writeInt(GameScreen.unlockedLevel);

         for(int i = 0; i < times.length; ++i) {
            out.writeInt(times[i]);
         }

         out.writeUTF(profileTag);
         out.writeUTF(playerName);
         byte[] data = bytes.toByteArray();
         out.close();

         try {
            // The store is deleted and made again, so the new one holds only this record; a failed
            // delete is ignored.
            RecordStore.deleteRecordStore("antrs1");
         } catch (Exception e) {
         }

         RecordStore store;
         if ((store = RecordStore.openRecordStore("antrs1", true)) != null) {
            // After a successful delete the store is empty and addRecord creates record 1, which
            // loadParams reads.
            if (store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         System.out.println("E:saveParams" + e.getMessage());
      }

   }

   public static final boolean loadResource(byte[] buffer, String name) {
      return readResource(buffer, name, 0);
   }

   /**
    * Reads a resource from the jar root into buffer after skipping skip bytes, and returns false
    * if any exception occurs, such as when the resource is missing.
    */
   public static final boolean readResource(byte[] buffer, String name, int skip) {
      try {
         InputStream in = name.getClass().getResourceAsStream("/" + name);

         // skip may skip fewer bytes than asked, so it repeats until the count reaches zero.
         for(skip -= in.skip(skip); skip > 0; skip -= in.skip(skip)) {
         }

         int count;
         int offset;
         // Reads until the buffer is full or the stream ends; a short resource still returns true
         // with the rest of the buffer left unchanged.
         for(offset = 0; offset < buffer.length && (count = in.read(buffer, offset, buffer.length - offset)) >= 0; offset += count) {
         }

         in.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   // Cuts an image out of the data file "d<bank>", which stays cached
   public static final Image loadImage(int offset, int length, int bank) {
      // Only one bank is held at once; asking for another one reads the whole bank file again.
      if (loadedImage != bank) {
         imageData = null;
         imageData = new byte[imageSizes[bank]];
         loadResource(imageData, "d" + bank);
         loadedImage = bank;
      }

      try {
         // Decodes the image from its byte range in the bank; a failure prints the range and
         // returns null.
         return Image.createImage(imageData, offset, length);
      } catch (Exception e) {
         System.out.println("E loadImage2: " + offset + "|" + length);
         return null;
      }
   }

   final void showNameForm() {
      // The field starts with the label text and allows 12 characters; a stored player name
      // replaces that start text.
      this.nameField = new TextField(StringTable.strings[15] + ":", StringTable.strings[15], 12, TextField.ANY);
      this.nameForm = new Form(StringTable.strings[14]);
      if (playerName != null) {
         this.nameField.setString(playerName);
      }

      this.nameForm.append(this.nameField);
      this.nameForm.addCommand(this.backCommand);
      this.nameForm.addCommand(this.okCommand);
      this.nameForm.setCommandListener(this);
      Display.getDisplay(GMidlet.instance).setCurrent(this.nameForm);
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   static {
      // The assignment inside sets lineHeight first; e.g. a font height of 11 gives lineHeight 13
      // and 80 divided by 13, 6 visible rows.
      visibleRows = 80 / (lineHeight = fontHeight + 2);
      rowHeight = fontHeight + 2;
      imageSizes = new int[]{7979, 7192, 11388, 1777};
   }
}
