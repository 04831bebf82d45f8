/*
 * A sprite that rests centred on its tile until launch sends it in one of four directions; while
 * flying, update moves it, looks up the tile it occupies through Sprite.findAt, and on landing on
 * a Hunter or Walker acts on it and deactivates. Inactive instances are skipped by render and
 * update. Frames are slices of the shared sprite image, which must be set before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop extends Sprite {
    public static Image sprite;
    private int elapsed = 0;
    private int frame = 0;
    private int state = 0;
    boolean active = true;

    /**
     * Frame k spans frameOffsets[k] to frameOffsets[k + 1], so frames 0..5 exist: 0..2 resting,
     * 3..5 flying.
     */
    private static final short[] frameOffsets = { 0, 7, 12, 17, 24, 29, 34 };
    private int velocityX = 0;
    private int velocityY = 0;

    Backdrop(int x, int y) {
        posX = x + 12 << 16;
        posY = y + 12 << 16;
        // Resting frame 0..2 chosen from time and column.
        frame = (int)((x + System.currentTimeMillis()) % 3L);
    }

    public final void prepare() {
    }

    public final void render(Graphics g) {
        if (!active) {
            return;
        }

        int width = frameOffsets[frame + 1] - frameOffsets[frame];
        int height = sprite.getHeight();
        int drawX = 0 - IntroScreen.cameraX + (posX >> 16) - (width >> 1);
        int drawY = 0 - IntroScreen.cameraY + (posY >> 16) - (height >> 1);

        // A flying backdrop is drawn 17 pixels above its position.
        if (state == 1) {
            drawY -= 17;
        }

        g.setClip(0, 0, 128, 128);
        g.clipRect(drawX, drawY, width, height);
        g.clipRect(0, 0, 128, 128);
        g.drawImage(sprite, drawX - frameOffsets[frame], drawY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    public final void update(int delta) {
        if (active && state != 0) {
            if (state == 1) {
                elapsed += delta;
                posX += velocityX * delta;
                posY += velocityY * delta;

                // Flight ends after 2000 ms or on leaving the map, 32 * 24 pixels shifted into
                // 16.16.
                if (elapsed > 2000 || posY < 0 || posY >= 32 * 24 * 65536 || posX < 0 || posX >= 32 * 24 * 65536) {
                    state = 2;
                    active = false;
                    return;
                }

                Sprite hit;
                // Any other sprite type in the tile is ignored and flight continues.
                if ((hit = Sprite.findAt((posX >> 16) / 24, (posY >> 16) / 24, this)) != null) {
                    if (hit instanceof Hunter) {
                        ((Hunter) hit).reset();
                        state = 2;
                        active = false;
                        posY = 0;
                        posX = 0;
                        return;
                    }

                    if (hit instanceof Walker) {
                        ((Walker) hit).turnAtWall();
                        state = 2;
                        active = false;
                        posY = 0;
                        posX = 0;
                    }
                }
            }
            return;
        }
    }

    public final void die() {
        active = false;
        posY = 0;
        posX = 0;
        Sound.play(1);
    }

    /**
     * x and y are already 16.16. Speed 5242 is about 0.08 pixels per ms, and the start moves 6
     * pixels (393216) vertically or 11 (720896) horizontally; directions 0..3 go toward lower y,
     * higher y, lower x, higher x, and other values keep the old velocity.
     */
    public final void launch(int x, int y, int direction) {
        posX = x;
        posY = y;
        active = true;
        state = 1;

        switch (direction) {
            case 0:
                velocityX = 0;
                velocityY = -5242;
                posY -= 393216;
                break;
            case 1:
                velocityX = 0;
                velocityY = 5242;
                posY += 393216;
                break;
            case 2:
                velocityX = -5242;
                velocityY = 0;
                posX -= 720896;
                break;
            case 3:
                velocityX = 5242;
                velocityY = 0;
                posX += 720896;
        }

        // Switches to the flying frames; frame must be below 3 beforehand so frameOffsets[frame +
        // 1] stays in range.
        frame += 3;
    }

    /**
     * Screen coordinates without the camera; the clip stays set to the frame, so callers reset it.
     */
    public final void drawAt(Graphics g, int x, int y) {
        g.setClip(x, y, frameOffsets[frame + 1] - frameOffsets[frame], sprite.getHeight());
        g.drawImage(sprite, x - frameOffsets[frame], y, Graphics.TOP | Graphics.LEFT);
    }
}
