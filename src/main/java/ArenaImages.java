/*
 * Draws and moves a walking sprite that patrols sideways, cycling six frames of different widths
 * from one shared sheet. update advances the frame every 120 ms and turns the sprite around at
 * pixel 0 and pixel 1024. It then calls moveHorizontally, which reverses the direction when the
 * cell 21 pixels ahead cannot be stood on. paint centres the current frame on the 16.16
 * fixed-point position and mirrors it while the sprite faces left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArenaImages extends Sprite {
    /**
     * Left edge of each frame in the sheet; frame n spans frameStarts[n] to frameStarts[n+1], so
     * seven entries give six frames, e.g. frame 2 is 71 - 48 = 23 pixels wide.
     */
    private static final short[] frameStarts = {0, 24, 48, 71, 94, 117, 140};
    public static Image spriteSheet;

    int frame = 0;
    boolean facingLeft = false;
    int frameTimer = 0;

    public ArenaImages(int col, int row) {
        // Unlike Stage, col and row are taken as pixels, offset by 16 to a tile centre.
        x = col + 16 << 16;
        y = row + 16 << 16;
    }

    public final void reset() {
    }

    public final void paint(Graphics g) {
        int frameW = frameStarts[frame + 1] - frameStarts[frame];
        int frameH = spriteSheet.getHeight();
        int drawX = 0 - GameWorld.cameraX + (x >> 16) - (frameW >> 1);
        int drawY = 0 - GameWorld.cameraY + (y >> 16) - (frameH >> 1);

        g.setClip(0, 0, 176, 220);
        g.clipRect(drawX, drawY, frameW, frameH);
        g.clipRect(0, 0, 176, 220);

        if (facingLeft) {
            g.drawRegion(spriteSheet, frameStarts[frame], 0, frameW, frameH, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        } else {
            // Unmirrored, the whole sheet is shifted left by the frame's start, so the clip set
            // above shows only that frame.
            g.drawImage(spriteSheet, drawX - frameStarts[frame], drawY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, 176, 220);
    }

    public final void update(int dt) {
        frameTimer += dt;
        if (frameTimer >= 120) {
            frameTimer %= 120;
            frame++;
            if (frame >= frameStarts.length - 1) {
                frame = 0;
            }
        }

        if (facingLeft) {
            if (x < 0) {
                facingLeft = false;
            }
        } else if (x > 32 * 32 << 16) {
            facingLeft = true;
        }

        // 2621 is about 0.04 pixel per millisecond in 16.16 fixed point.
        moveHorizontally(2621 * dt);
    }

    final void moveHorizontally(int delta) {
        if (facingLeft) {
            delta = -delta;
        }

        int nextX = x + delta;
        int tileX = nextX >> 16;
        int tileY = y >> 16;

        // Look 21 pixels ahead in the walking direction
        if (GameWorld.instance.canStandAt(tileX + (facingLeft ? -21 : 21), tileY)) {
            x = nextX;
        } else {
            facingLeft = !facingLeft;
        }
    }
}
