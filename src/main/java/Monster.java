import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Sprite {
    private static final short[] frameStarts = {0, 24, 48, 71, 94, 117, 140};
    public static Image spriteSheet;

    int frame = 0;
    boolean facingLeft = false;
    int frameTimer = 0;

    public Monster(int col, int row) {
        // Unlike Hero, col and row are taken as pixels, offset by 12 to a tile centre.
        x = col + 12 << 16;
        y = row + 12 << 16;
    }

    public final void reset() {
    }

    public final void paint(Graphics g) {
        int frameW = frameStarts[frame + 1] - frameStarts[frame];
        int frameH = spriteSheet.getHeight();
        // Centred on x and y, as frames vary in width.
        int drawX = 0 - IntroScreen.scrollX + (x >> 16) - (frameW >> 1);
        int drawY = 0 - IntroScreen.scrollY + (y >> 16) - (frameH >> 1);

        g.setClip(0, 0, 128, 128);
        g.clipRect(drawX, drawY, frameW, frameH);
        g.clipRect(0, 0, 128, 128);

        if (facingLeft) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // When flipped, the sheet is mirrored, so the frame starts at width minus its right
            // edge.
            dg.drawImage(spriteSheet, drawX - (spriteSheet.getWidth() - frameStarts[frame + 1]), drawY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(spriteSheet, drawX - frameStarts[frame], drawY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, 128, 128);
    }

    public final void update(int dt) {
        frameTimer += dt;
        if (frameTimer >= 120) {
            frameTimer %= 120;
            frame++;
            // frameStarts holds one more entry than frames, so six frames loop.
            if (frame >= frameStarts.length - 1) {
                frame = 0;
            }
        }

        if (facingLeft) {
            if (x < 0) {
                facingLeft = false;
            }
        } else if (x > 32 * 24 << 16) {
            facingLeft = true;
        }

        // 1966 is about 0.03 pixel per millisecond in 16.16 fixed point.
        moveHorizontally(1966 * dt);
    }

    final void moveHorizontally(int delta) {
        if (facingLeft) {
            delta = -delta;
        }

        int nextX = x + delta;
        int tileX = nextX >> 16;
        int tileY = y >> 16;

        // Look 16 pixels ahead in the walking direction
        if (IntroScreen.map.canStep(tileX + (facingLeft ? -16 : 16), tileY)) {
            x = nextX;
        } else {
            facingLeft = !facingLeft;
        }
    }
}
