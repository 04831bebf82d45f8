/*
 * Moves a sprite back and forth along one axis in 16.16 fixed point, taking the axis from the open
 * neighbouring tiles when it is built. Each update either counts up a negative pauseTimer or steps
 * the walk animation and moves. The walker reverses and pauses when the tile ahead is closed or
 * the coordinate leaves 0 to 0x4000000. paint cuts the current frame out of frameImage using
 * frameRects. It draws the player on top while Stage.attached is this walker, or while flashing
 * during a pause.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker extends Sprite {

    public static Image frameImage;

    // x, y, width, height of each frame in frameImage
    private static final short[] frameRects = {
            0, 0, 46, 20,
            46, 0, 52, 20,
            0, 20, 22, 38,
            22, 20, 22, 38,
            44, 20, 23, 38,
            67, 20, 23, 38
    };

    private static final short[][] routes = {
            {0, 1}, // walk left
            {0, 1}, // walk right
            {2, 3}, // walk up
            {4, 5}, // walk down
    };

    /**
     * Horizontal nudge per frame: frame 1 is drawn 3 pixels left, or 3 pixels right when facing
     * left and mirrored.
     */
    private static final byte[] offsets = {0, -3, 0, 0, 0, 0};

    private int direction = 2;

    private int stepIndex = 0;

    private int frame = routes[direction][stepIndex];

    private int stepTimer = 0;
    int pauseTimer = 0;

    boolean flashing = false;


    public final void reset() {
    }

    Walker(int pixelX, int pixelY) {
        x = (pixelX + 16) << 16;
        y = (pixelY + 16) << 16;
        // Checks right, left, up and down, 32 pixels away, and takes the first open one; with none
        // open, the default direction 2 stays.
        if (GameWorld.instance.isOpen((x >> 16) + 32, y >> 16)) {
            direction = 1;
        } else if (GameWorld.instance.isOpen((x >> 16) - 32, y >> 16)) {
            direction = 0;
        } else if (GameWorld.instance.isOpen(x >> 16, (y >> 16) - 32)) {
            direction = 2;
        } else if (GameWorld.instance.isOpen(x >> 16, (y >> 16) + 32)) {
            direction = 3;
        }
    }

    public final int getMountOffset() {
        // Only the horizontal frames 0 and 1 give a non-zero offset, -3 and -2.
        int[] offsetValues = {-3, -2, 0, 0, 0, 0};
        return offsetValues[frame];
    }


    public final void paint(Graphics g) {
        int drawX = (0 + (x >> 16)) - GameWorld.cameraX;
        int drawY = (0 + (y >> 16)) - GameWorld.cameraY;
        int xp = 0;
        if (direction == 0) {
            xp = drawX - offsets[frame];
        } else {
            xp = drawX + offsets[frame];
        }
        if (frame < 0) {
            return;
        }

        g.setClip(0, 0, 176, 220);
        short rectLeft = frameRects[frame << 2];
        short rectTop = frameRects[(frame << 2) + 1];
        short rectWidth = frameRects[(frame << 2) + 2];
        short rectHeight = frameRects[(frame << 2) + 3];
        int yp = 0;


        xp -= rectWidth >> 1;
        yp = drawY - (rectHeight >> 1);
        // Vertical frames are nudged 3 pixels down when going up and 4 up when going down, and set
        // the inherited offset to half the frame height in 16.16, for example 19 << 16 for the
        // 38-pixel frames.
        if (direction == 2) {
            yp += 3;
            offset = (rectHeight >> 1) << 16;
        } else if (direction == 3) {
            yp -= 4;
            offset = (rectHeight >> 1) << 16;
        }


        g.clipRect(xp, yp, rectWidth, rectHeight);
        g.clipRect(0, 0, 176, 220);
        if (direction == 0) {
            // The mirror transform flips the left-right frame, since the left and right routes
            // share the same frames.
            g.drawRegion(frameImage, rectLeft, rectTop, rectWidth, rectHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, xp, yp, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(frameImage, xp - rectLeft, yp - rectTop, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 176, 220);
        if (Stage.attached == this) {
            Stage.player.paint(g);
        }
        if (flashing && pauseTimer < 0) {
            Stage.player.paint(g);
        }
    }

    public final void update(int dt) {
        // While pauseTimer is negative the walker neither animates nor moves; startPause makes
        // this last 1200 ms and startAlert 4800 ms.
        if (pauseTimer < 0) {
            pauseTimer += dt;
            return;
        }
        // flashing ends on the first update after the pause runs out.
        flashing = false;
        stepTimer += dt;
        if (stepTimer >= 200) {
            stepTimer %= 200;
            stepIndex++;
            if (stepIndex >= routes[direction].length) {
                stepIndex = 0;
            }
        }
        // 1613 per millisecond in 16.16 is about 24.6 pixels a second.
        int moveStep = 1613;
        switch (direction) {
            case 0:
                x -= moveStep * dt;
                // A blocked move is undone, the direction reversed and a pause started; the probe
                // lies 18 pixels out sideways, 8 above and 16 below.
                if (x < 0 || !GameWorld.instance.isOpen((x >> 16) - 18, y >> 16)) {
                    x += moveStep * dt;
                    direction = 1;
                    startPause();
                }
                break;
            case 1:
                x += moveStep * dt;
                if (x > 0x4000000 || !GameWorld.instance.isOpen((x >> 16) + 18, y >> 16)) {
                    x -= moveStep * dt;
                    direction = 0;
                    startPause();
                }
                break;
            case 2:
                y -= moveStep * dt;
                if (y < 0 || !GameWorld.instance.isOpen(x >> 16, (y >> 16) - 8)) {
                    y += moveStep * dt;
                    direction = 3;
                    startPause();
                }
                break;
            case 3:
                y = y + moveStep * dt;
                if (y > 0x4000000 || !GameWorld.instance.isOpen(x >> 16, (y >> 16) + 16)) {
                    y -= moveStep * dt;
                    direction = 2;
                    startPause();
                }
                break;
        }
        // The frame is read from the route every tick, so after a reversal the new direction's
        // frames are used at once.
        frame = routes[direction][stepIndex];
    }

    public final void startPause() {
        pauseTimer = -1200;
    }

    public final void startAlert() {
        pauseTimer = -4800;
        flashing = true;
    }
}
