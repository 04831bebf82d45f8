import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The rabbit: once started, moves right along open tiles.
public final class Rabbit extends Sprite {
    public static Image image;

    // Left edges of the animation frames in the image.
    private static final short[] frameOffsets = {0, 21, 40, 58};

    private int state = 0;                 // see move()
    int waitTimer = 0;
    private int frameTimer;
    private int frame;                     // current animation frame

    public Rabbit(int x, int y) {
        // Position is 16.16 fixed point, centred on the 24 px tile.
        fixedX = x + 12 << 16;
        fixedY = y + 12 << 16;
    }

    public final void reset() {
    }

    // Draws the current frame, centered.
    public final void paint(Graphics g) {
        // frame must stay within 0-2 so that frame + 1 indexes a valid edge.
        int width = frameOffsets[frame + 1] - frameOffsets[frame];
        int height = image.getHeight();
        int screenX = 0 + (fixedX >> 16) - IntroScreen.cameraX - (width >> 1);
        int screenY = 0 + (fixedY >> 16) - IntroScreen.cameraY - (height >> 1);
        g.setClip(0, 0, 128, 128);
        g.clipRect(screenX, screenY, width, height);
        g.clipRect(0, 0, 128, 128);
        g.drawImage(image, screenX - frameOffsets[frame], screenY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    public final void startWalking() {
        frame = 0;
        frameTimer = 0;
        state = 1;
    }

    public final void startFleeing() {
        frame = 2;
        // The negative timer delays the first frame step by 300 ms more than normal.
        frameTimer = -300;
        state = 3;
        waitTimer = 300;
    }

    // The frame index times three.
    public final int getFrameIndex() {
        return frame * 3;
    }

    // State 1 plays the start-up frames, state 2 walks and alternates frames,
    // state 3 walks on until the wait timer runs out and a tile blocks it, then stops.
    public final void move(int delta) {
        if (state == 0) {
            return;
        } else {
            // State 0 is idle: neither the timer nor the position changes.
            frameTimer += delta;
        }
        switch (state) {
            case 1:
                if (frameTimer > 120) {
                    frameTimer %= 120;
                    frame++;
                    // After the start-up frames 1 and 2, walking starts on frame 1, and frameTimer
                    // keeps its remainder.
                    if (frame >= frameOffsets.length - 1) {
                        frame = 1;
                        state = 2;
                        return;
                    }
                }
                break;
            case 2:
                // The rabbit stops only when blocked on frame 0; on frame 1 the frames still
                // alternate against the wall.
                if (!tryMove(delta * 786) && frame == 0) {
                    return;
                }
                if (frameTimer > 500) {
                    frameTimer %= 500;
                    frame = 1 - frame;
                    return;
                }
                return;
            case 3:
                waitTimer -= delta;
                // The rabbit keeps running while waitTimer is positive and stops for good when
                // blocked on frame 0.
                if (!tryMove(786 * delta) && waitTimer < 0 && frame == 0) {
                    state = 0;
                }
                if (frameTimer > 500) {
                    frameTimer %= 500;
                    frame--;
                    if (frame <= 0) {
                        frame = 0;
                    }
                }
                break;
        }

    }

    // Moves by stepSize if the tile ahead is open, else snaps to the tile centre.
    final boolean tryMove(int stepSize) {
        // The sum is shifted as a whole, because + binds tighter than >>.
        int newX = fixedX + stepSize >> 16;
        int y = fixedY >> 16;
        if (IntroScreen.world.isOpenAt(newX + 12, y)) {
            fixedX += stepSize;
            return true;
        } else {
            // When blocked, snaps to the centre of the current 24 px tile; 50 px gives 24 + 12 =
            // 36.
            fixedX = (newX - newX % 24) + 12 << 16;
            return false;
        }
    }
}
