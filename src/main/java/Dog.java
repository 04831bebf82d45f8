import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The dog: a standing sprite that opens a dialog when the hero is close in front of it.
public final class Dog extends Sprite {
    public static Image image;
    public static Image shadowImage;

    // Left edges of the animation frames in the image.
    private static final short[] frameOffsets = {0, 21, 44, 68, 92};
    /**
     * Sequences per state: idle, wake, looping talk while the dialog is open, and back to rest.
     */
    private static final byte[][] animSequences = {{0}, {0, 1, 2}, {2, 3, 2, 2, 3, 3, 3, 2, 3, 2, 2, 3, 2, 3, 2}, {2, 1, 0}};

    private int state = 0;             // see move()
    private int frameIndex = 0;             // index into animSequences[state]
    private int frame;

    /**
     * Negative after a cycle, so the next wake check comes 5 s later.
     */
    private int timer = 0;             // timer: wake check spacing, then 200ms/step animation spacing

    private boolean flipped = false;             // faces right, drawn mirrored
    int pathId = 0;              // dialog index passed to GameScreen.startLevel

    Dog(int x, int y, int id) {
        fixedX = x + 12 << 16;
        fixedY = y + 12 << 16;
        pathId = id;
        // An open tile to the right makes the dog face right, mirrored.
        if (IntroScreen.world.isOpenAt(x + 24, y)) {
            flipped = true;
        }
    }

    public final void reset() {
    }

    // Draws the shadow and the current frame, both mirrored when flipped.
    public final void paint(Graphics g) {
        int screenX = 0 + (fixedX >> 16) - IntroScreen.cameraX - (shadowImage.getWidth() >> 1);
        int screenY = 0 + (fixedY >> 16) - IntroScreen.cameraY + 12;
        g.setClip(0, 0, 128, 128);
        if (!flipped) {
            // Anchored bottom-left, the shadow base sits 12 px below the centre.
            g.drawImage(shadowImage, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(shadowImage, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        int x = screenX + 1;
        if (flipped) {
            // When flipped, the difference in width from frame 0 is taken off so the mirrored
            // frame stays aligned at its right edge.
            x = x - (frameOffsets[frame + 1] - frameOffsets[frame] - frameOffsets[1]);
        }
        int y = screenY - 42;
        g.clipRect(x, y, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight());
        g.clipRect(0, 0, 128, 128);
        if (flipped) {
            DirectGraphics dg;
            dg = DirectUtils.getDirectGraphics(g);
            // With a horizontal flip, the frame's left edge in the mirrored image is width minus
            // its right offset.
            dg.drawImage(image, x - (image.getWidth() - frameOffsets[frame + 1]), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, x - frameOffsets[frame], y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void move(int delta) {
        timer += delta;
        if (state == 0) {
            if (timer > 1000) {                                      // check wakeups every second
                timer = 0;
                int dist = Math.abs(Hero.heroY - (fixedY >> 16));
                int offset = flipped ? (fixedX >> 16) - Hero.heroX : Hero.heroX - (fixedX >> 16);
                // The hero has to be within 12 px vertically and 12-36 px in front of the dog, on
                // the side it faces.
                if (dist <= 12 && offset >= 12 && offset <= 36 && Hero.canStep(flipped)) {
                    state = 1;                                        // wake up
                    GameScreen.startLevel(pathId);                    // open the dialog
                }
            }
            return;
        }
        if (timer >= 200) {
            timer %= 200;
            switch (state) {
                case 1:
                    if (++frameIndex >= animSequences[state].length) {
                        frameIndex = 0;
                        timer = 0;
                        state = 2;                                    // loop the second animation
                    }
                    break;
                case 2:
                    if (++frameIndex >= animSequences[state].length) {
                        frameIndex = 0;
                    }
                    // The talk loop continues until the dialog closes, then the sequence back to
                    // rest is played.
                    if (!GameScreen.inGame) {
                        frameIndex = 0;
                        timer = 0;
                        state = 3;                                    // play the closing animation once the dialog is closed
                    }
                    break;
                case 3:
                    if (++frameIndex >= animSequences[state].length) {
                        frameIndex = 0;
                        timer = -4000;                                // rest before waking again
                        state = 0;
                    }
                    break;
            }
            frame = animSequences[state][frameIndex];
        }
    }
}
