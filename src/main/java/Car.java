import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A car that drives back and forth along open tiles.
public final class Car extends Sprite {
    public static Image image;

    /**
     * Four shorts per frame: x, y, width and height in the sheet.
     */
    private static final short[]   frameBounds = {        0,  0, 33, 15, 33,  0, 38, 15,        0, 15, 17, 29, 17, 15, 17, 29, 34, 15, 18, 27, 52, 15, 17, 27};
    /**
     * Frame sequences per direction: left and right share frames 0-1, up uses 2-3 and down uses
     * 4-5.
     */
    private static final short[][] paths       = {new short[]{ 0, 1}, new short[]{0, 1}, new short[]{ 2, 3}, new short[]{ 4, 5}};
    /**
     * Indexed by frame; only frame 1 shifts horizontally, by 3 px, mirrored when facing left.
     */
    private static final byte[] turnOffsets = {0, -3, 0, 0, 0, 0};

    private int direction = 2;                          // 0 = left, 1 = right, 2 = up, 3 = down
    private int pathIndex = 0;                          // index into paths[direction]
    /**
     * Initialised from the default direction; the constructor may change direction without
     * updating step until the first move().
     */
    private int step = paths[direction][pathIndex];
    private int moveTick = 0;                           // path timing counter (200ms steps)
    int pauseTimer = 0;                                 // remaining pause while negative
    boolean scared = false;                             // set by scare(); the hero is drawn during that pause

    Car(int x, int y) {
        // Positions are 16.16 fixed point; the +12 places the car at the centre of a 24 px tile.
        fixedX = x + 12 << 16;
        fixedY = y + 12 << 16;
        // Checks the neighbouring tiles in the order right, left, up, down, and drives toward the
        // first open one; with none open it keeps direction 2.
        if (IntroScreen.world.isOpenAt((fixedX >> 16) + 24, fixedY >> 16)) {
            direction = 1;
        } else if (IntroScreen.world.isOpenAt((fixedX >> 16) - 24, fixedY >> 16)) {
            direction = 0;
        } else if (IntroScreen.world.isOpenAt(fixedX >> 16, (fixedY >> 16) - 24)) {
            direction = 2;
        } else if (IntroScreen.world.isOpenAt(fixedX >> 16, (fixedY >> 16) + 24)) {
            direction = 3;
        }
    }

    public final void reset() {
    }

    // Draws the current frame, mirrored when moving left, then the hero when attached or while scared.
    public final void paint(Graphics g) {
        int screenX = 0 + (fixedX >> 16) - IntroScreen.cameraX;
        int screenY = 0 + (fixedY >> 16) - IntroScreen.cameraY;

        // The offset is added in screen space, so it is mirrored for the left-facing frames.
        int cx = direction == 0 ? screenX - turnOffsets[step] : screenX + turnOffsets[step];
        if (step < 0) {
            return;
        }

        g.setClip(0, 0, 128, 128);
        short frameX = frameBounds[(step << 2)];
        short frameY = frameBounds[(step << 2) + 1];
        short frameWidth = frameBounds[(step << 2) + 2];
        short frameHeight = frameBounds[(step << 2) + 3];
        int clipX = cx - (frameWidth >> 1);
        int clipY = screenY - (frameHeight >> 1);
        if (direction == 2) {
            clipY += 3;
            // anchorY holds half the frame height in 16.16 fixed point, for vertical travel only.
            anchorY = frameHeight >> 1 << 16;
        } else if (direction == 3) {
            clipY -= 4;
            anchorY = frameHeight >> 1 << 16;
        }

        g.clipRect(clipX, clipY, frameWidth, frameHeight);
        g.clipRect(0, 0, 128, 128);
        DirectGraphics dg;

        if (direction == 0) {
            dg = DirectUtils.getDirectGraphics(g);
            int width = image.getWidth();
            // Under the horizontal flip the frame x is measured from the right edge of the
            // mirrored image.
            dg.drawImage(image, clipX - (width - frameX - frameWidth), clipY - frameY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, clipX - frameX, clipY - frameY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 128, 128);
        if (Hero.attached == this) {
            // the hero is attached to this car
            Hero.instance.paint(g);
        }
        // While scared, the car draws the hero over itself until the pause ends.
        if (scared && pauseTimer < 0) {
            // the hero while the scare pause lasts
            Hero.instance.paint(g);
        }
    }

    // Counts down a pause; otherwise animates every 200 ms and moves, turning around and pausing at a blocked tile or the map edge.
    public final void move(int delta) {
        if (pauseTimer < 0) {
            pauseTimer += delta;
            return;
        }
        // scared is cleared only once the pause has run out, so it lasts exactly the scare pause.
        scared = false;
        moveTick += delta;
        if (moveTick >= 200) {
            moveTick %= 200;
            if (++pathIndex >= paths[direction].length) {
                pathIndex = 0;
            }
        }
        switch (direction) {
            case 0:
                // 1209 per ms in 16.16 is about 0.018 px/ms, roughly 18 px per second.
                fixedX -= 1209 * delta;
                // The probe sits 18 px ahead; when the tile there is blocked, the move is undone
                // before turning, so the car never enters it.
                if (fixedX < 0 || !IntroScreen.world.isOpenAt((fixedX >> 16) - 18, fixedY >> 16)) {
                    fixedX += 1209 * delta;
                    direction = 1;
                    pause();
                }
                break;
            case 1:
                fixedX += 1209 * delta;
                // 49152 << 10 is 768 px in fixed point, the far map limit.
                if (fixedX > 49152 << 10 || !IntroScreen.world.isOpenAt((fixedX >> 16) + 18, fixedY >> 16)) {
                    fixedX -= 1209 * delta;
                    direction = 0;
                    pause();
                }
                break;
            case 2:
                fixedY -= 1209 * delta;
                // Probing up and down uses an 8 px lead above and 16 px below, unlike the 18 px
                // used horizontally.
                if (fixedY < 0 || !IntroScreen.world.isOpenAt(fixedX >> 16, (fixedY >> 16) - 8)) {
                    fixedY += 1209 * delta;
                    direction = 3;
                    pause();
                }
                break;
            case 3:
                fixedY += 1209 * delta;
                if (fixedY > 49152 << 10 || !IntroScreen.world.isOpenAt(fixedX >> 16, (fixedY >> 16) + 16)) {
                    fixedY -= 1209 * delta;
                    direction = 2;
                    pause();
                }
        }
        // pathIndex may be past the new direction's length only if paths differ in length; all
        // have two entries.
        step = paths[direction][pathIndex];
    }

    // Pauses for 1.2 s.
    public final void pause() {
        pauseTimer = -1200;
    }

    // Pauses for 4.8 s and marks the car as scared.
    public final void scare() {
        pauseTimer = -4800;
        scared = true;
    }

    // Horizontal offset for the current frame.
    public final int getStepOffset() {
        // Unlike turnOffsets, frame 0 also has an offset here.
        int[] offsets = {-3, -2, 0, 0, 0, 0};
        return offsets[step];
    }
}
