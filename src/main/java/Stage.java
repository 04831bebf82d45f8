/*
 * Controls the player character: update(pressed, held, released, dt) turns keys into tile-by-tile
 * moves, rides Glider and Walker sprites, carries up to three chests and plays the dying and
 * respawn sequences. A static state value selects both the behaviour in the update switch and the
 * animation, and each tick that reaches the end looks up the frame from animFrames. paint then
 * clips that frame out of walkSheet or liftSheet. State, direction, lives, the mount and the chest
 * stack are static and shared; the constructor restarts state and lives, and reset clears the
 * mount, player and chest links.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage extends Sprite {
    public static Image walkSheet;
    public static Image liftSheet;

    /**
     * Left edges of the frames in each direction's walkSheet row; a frame's width is the next edge
     * minus its own, e.g. direction 0 frame 1 is 24 - 15 = 9 pixels wide.
     */
    private static final short[][] frameEdges = {
        {0, 15, 24, 33, 43, 52, 62, 71, 86, 101, 115, 128, 145, 160, 175, 186, 196, 206},
        {0, 15, 25, 35, 45, 55, 65, 75, 91, 106, 119, 132, 149, 164, 179, 190, 200, 210},
        {0, 12, 25, 37, 50, 64, 74, 85, 99, 111, 123, 135, 147, 159, 170, 183},
        {0, 12, 25, 37, 50, 64, 74, 85, 99, 111, 123, 135, 147, 160, 171, 184}
    };
    /**
     * Per direction and frame, pixels subtracted from the screen x when drawing, so frames of
     * different widths line up on the position.
     */
    private static final short[][] footOffsets = {
        {6, 4, 4, 4, 4, 4, 4, 8, 9, 4, 5, 8, 6, 6, 6, 6, 6},
        {9, 6, 6, 6, 6, 6, 6, 8, 7, 9, 9, 9, 9, 9, 5, 5, 5},
        {5, 7, 6, 8, 9, 4, 5, 8, 6, 5, 5, 5, 8, 4, 6},
        {7, 7, 6, 8, 10, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7}
    };
    /**
     * Frame sequences indexed by [direction >> 1][state][animStep]: the first block serves up and
     * down (0, 1), the second left and right (2, 3). Values index frameEdges in the current
     * direction's row; in state 7 they are lift frames 0 and 1.
     */
    private static final byte[][][] animFrames = {
        {{0}, {11, 12, 13, 12, 13, 12, 13}, {0, 1, 2}, {3}, {6, 2, 1}, {14, 15, 16, 15}, {7, 7, 8, 9, 9, 10, 0, 0, 0}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0}},
        {{0}, {9, 10, 11, 10, 11, 10, 11}, {0, 1, 2}, {3}, {4, 2, 1}, {12, 13, 14, 13}, {5, 5, 6, 7, 7, 8, 0, 0, 0}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0}}
    };
    /**
     * Top of each direction's 27-pixel-high row in walkSheet.
     */
    private static final int[] rowOffsets = {0, 27, 54, 81};

    private int targetX;
    private int targetY;
    private int animStep = 0;
    private int frame = 0;
    // Per-direction tile offsets: 0 up, 1 down, 2 left, 3 right
    private static final int[] dirOffsetX = {0, 0, -32, 32};
    private static final int[] dirOffsetY = {-32, 32, 0, 0};
    int timer;
    int holdTime;
    int spinTime;
    /**
     * Fixed-point increments per millisecond toward the target, sized so that stepping covers the
     * distance in 300 ms.
     */
    private int stepX;
    private int stepY;
    /**
     * Height of a mount being stepped off, added to the drawn y until the step-start animation
     * ends.
     */
    private int mountOffset = 0;
    /**
     * Glider or Walker being ridden, or null; update(dt) copies its position.
     */
    public static Sprite attached;
    public static Stage player;

    /**
     * Chests picked up and not yet dropped, used as a stack with pendingCount as the next free
     * slot.
     */
    static StageImages[] pendingChests = {null, null, null};
    static int pendingCount = 0;
    static int spawnX;
    static int spawnY;
    /**
     * Player pixel position published each tick, except while state is 7.
     */
    public static int playerX;
    public static int playerY;

    // 0 idle, 1 fidget, 2 step start, 3 stepping, 4 step end, 5 sliding, 6 dropping, 7 dying, 8 dead
    private static int state = 0;
    private static int direction = 3;
    static int lives = 3;

    public static final boolean isGameOver() {
        return state >= 7;
    }

    /**
     * True if the player is idle or fidgeting and facing right while the chaser is mirrored, or
     * faces left while it is not; && binds before ||, so the left case holds in any state.
     */
    static final boolean isFacing(boolean chaserMirrored) {
        return (state <= 1 && chaserMirrored && (direction == 3))
               || (!chaserMirrored && (direction == 2));
    }

    /**
     * Registers itself as the static player and records the start tile as the first spawn point.
     */
    public Stage(int col, int row) {
        player = this;
        // Converts a tile index to the 16.16 fixed-point centre of that 32-pixel tile, so col 2
        // gives (64+16) << 16.
        x = (col << 5) + 16 << 16;
        y = (row << 5) + 16 << 16;
        spawnX = x;
        spawnY = y;
        state = 0;
        lives = 3;
    }

    public final void reset() {
        attached = null;
        player = null;
        for (int i = 0; i < pendingChests.length; i++) {
            pendingChests[i] = null;
        }
        pendingCount = 0;
    }

    public final void paint(Graphics g) {
        // The dead state draws nothing.
        if (state == 8) return;
        if (state == 7) {
            int drawX, drawY;
            // launch and jumpBy start timer at -200, so for the first 200 ms of dying a tile cell
            // is drawn instead of the lift frames.
            if (timer < 0) {
                // Snaps to the top-left of the current tile so the 32x32 cell is drawn from the
                // tiles image shifted by one tile.
                drawX = 0 - GameWorld.cameraX + ((x >> 16) - (x >> 16) % 32);
                drawY = 0 - GameWorld.cameraY + ((y >> 16) - (y >> 16) % 32);
                g.setClip(0, 0, 176, 220);
                g.clipRect(drawX, drawY, 32, 32);
                g.clipRect(0, 0, 176, 220);
                g.drawImage(GameWorld.tiles, drawX - 32, drawY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
            } else {
                drawX = 0 - GameWorld.cameraX + ((x >> 16) - (x >> 16) % 32);
                // Lift frames are taller than a tile, so the top is raised by the extra height to
                // keep the bottom on the tile's lower edge.
                drawY = 0 - GameWorld.cameraY + ((y >> 16) - (y >> 16) % 32) - (liftSheet.getHeight() - 32);
                g.setClip(0, 0, 176, 220);
                g.clipRect(drawX, drawY, 32, liftSheet.getHeight());
                g.clipRect(0, 0, 176, 220);
                // Two lift frames per direction, laid out side by side in 32-pixel cells.
                int frameIndex = frame + direction * 2;
                g.drawImage(liftSheet, drawX - frameIndex * 32, drawY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
            }
        } else {
            int drawX = 0 + (x >> 16) - GameWorld.cameraX - footOffsets[direction][frame];
            int drawY = 0 + (y >> 16) - GameWorld.cameraY - 27 + mountOffset;
            // Parsed as (attached != null && state <= 1) || state == 4; in state 4 attached may be
            // null, and then neither instanceof test matches.
            if (attached != null && state <= 1 || state == 4) {
                if (attached instanceof Glider) {
                    drawY += ((Glider)attached).getMountOffset();
                }
                if (attached instanceof Walker) {
                    drawY += ((Walker)attached).getMountOffset();
                }
            }
            short[] edges = frameEdges[direction];
            g.setClip(0, 0, 176, 220);
            // Clip to one frame of the sheet, then to the 176x220 screen, so only that frame
            // shows.
            g.clipRect(drawX, drawY, edges[frame + 1] - edges[frame], 27);
            g.clipRect(0, 0, 176, 220);
            g.drawImage(walkSheet, drawX - edges[frame], drawY - rowOffsets[direction], Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
        }
    }

    public final void update(int dt) {
        if (state == 8) return;
        // While idle, fidgeting or dropping on a mount, the player's position follows the mount's
        // exactly.
        if (attached != null && (state <= 1 || state == 6)) {
            x = attached.x;
            y = attached.y;
        }
    }

    // Maps key bits to a direction (0 up, 1 down, 2 left, 3 right), or -1 if none
    private int directionFromKeys(int keys) {
        // With no recognised key bit the result is -1; the bits for left and right are tested
        // first, so a set holding both a horizontal and a vertical key yields left or right.
        if ((keys & 0xAA0F) == 0) return -1;
        return (keys & 0x280C) != 0 ? ((keys & 0x2008) != 0 ? 3 : 2) : ((keys & 0x0201) != 0 ? 0 : 1);
    }

    public final void die() {
        // jumpBy snaps to the tile and plays the sound; the dying animation is then skipped
        // straight to the dead state.
        jumpBy(0, 0);
        state = 8;
    }

    /**
     * Unlike jumpBy, keeps the given position instead of snapping it to a tile centre.
     */
    public final void launch(int newX, int newY) {
        x = newX;
        y = newY;
        state = 7;
        animStep = 0;
        timer = -200;
        if (attached != null && attached instanceof Glider) {
            ((Glider)attached).startReturning();
        }
        attached = null;
        SoundPlayer.play(2);
    }

    public final void jumpBy(int dx, int dy) {
        // Snaps to the centre of the current 32-pixel tile before offsetting: pixel x 70 becomes
        // 70 - 6 + 16 = 80.
        x = (x >> 16) - (x >> 16) % 32 + 16 << 16;
        y = (y >> 16) - (y >> 16) % 32 + 16 << 16;
        // dx and dy are in pixels.
        x += dx << 16;
        y += dy << 16;
        state = 7;
        animStep = 0;
        timer = -200;
        if (attached != null && attached instanceof Glider) {
            ((Glider)attached).startReturning();
        }
        attached = null;
        SoundPlayer.play(2);
    }

    /**
     * Handles one tick of input; only an idle or fidgeting player (state 0 or 1) reads keys, and
     * other states only run their timers in the switch below.
     */
    public final void update(int pressed, int held, int released, int dt) {
        int newDir;
        if (held != 0) {
            // holdTime counts how long keys have been held; after 200 ms, held keys repeat a move.
            holdTime += dt;
        } else {
            holdTime = 0;
        }

        if (state <= 1) {
            // Standing unmounted on a cell that canStandAt rejects starts the dying sequence at
            // once.
            if (attached == null && !GameWorld.instance.canStandAt(x >> 16, y >> 16)) {
                jumpBy(0, 0);
                return;
            }
            // The drop key starts dropping only while a chest is carried; otherwise it just plays
            // the fidget animation.
            if ((pressed & 0x1080) != 0) {
                state = 6;
                animStep = 0;
                timer = 0;
                if (pendingCount <= 0) {
                    state = 1;
                }
            } else {
                // A fresh press wins; with none, a key held longer than 200 ms repeats the move
                // whenever the player is idle again.
                if ((newDir = directionFromKeys(pressed)) < 0 && holdTime > 200) {
                    newDir = directionFromKeys(held);
                }
                if (newDir >= 0) {
                    // A new direction only turns the player on the spot; the early return skips
                    // the switch and the frame lookup for this tick.
                    if (newDir != direction) {
                        direction = newDir;
                        timer = 0;
                        return;
                    } else {
                        mountOffset = 0;
                        targetX = x + (dirOffsetX[direction] << 16);
                        targetY = y + (dirOffsetY[direction] << 16);
                        animStep = 0;
                        timer = 0;
                        Sprite target = Sprite.spriteAt((targetX >> 16) / 32, (targetY >> 16) / 32, this);
                        // The step goes ahead when the target cell can be stood on and holds
                        // nothing, the current mount, or a chest.
                        if (GameWorld.instance.canStandAt(targetX >> 16, targetY >> 16) && (target == null || target == attached || target instanceof StageImages)) {
                            targetX = (targetX >> 16) - (targetX >> 16) % 32 + 16 << 16;
                            targetY = (targetY >> 16) - (targetY >> 16) % 32 + 16 << 16;
                            // One tile is 32 << 16 = 2097152 units, and 2097152 / 300 gives 6990
                            // per ms. After 300 ms that is 152 units short, which is made up by
                            // the snap to targetX when state 3 ends.
                            stepX = (targetX - x) / 300;
                            stepY = (targetY - y) / 300;
                            state = 2;
                            // Stepping off a mount sends a Glider back or pauses a Walker, and
                            // keeps the mount's height for the first frames.
                            if (attached != null) {
                                if (attached instanceof Glider) {
                                    ((Glider)attached).startReturning();
                                    mountOffset = ((Glider)attached).getMountOffset();
                                }
                                if (attached instanceof Walker) {
                                    ((Walker)attached).startPause();
                                    mountOffset = ((Walker)attached).getMountOffset();
                                    offset = 0x200000;
                                }
                            } else if (isSlide()) {
                                state = 5;
                            }
                            // Any step off the current tile ends the ride.
                            attached = null;
                        } else if (target == null || target == attached) {
                            state = 1;
                        } else if (target instanceof Glider || target instanceof Walker) {
                            if (attached != null && attached instanceof Walker) {
                                ((Walker)attached).startAlert();
                            }
                            attached = target;
                            targetX = target.x;
                            targetY = target.y + 1;
                            stepX = (targetX - x) / 300;
                            stepY = (targetY - y) / 300;
                            state = 2;
                            if (attached instanceof Walker) {
                                ((Walker)attached).startPause();
                            }
                        } else {
                            state = 1;
                        }
                    }
                }
            }
        }

        switch (state) {
            // Idle: after more than 3000 ms the fidget animation plays.
            case 0:
                timer += dt;
                if (timer > 3000) {
                    state = 1;
                    animStep = 0;
                    timer = 0;
                }
                break;
            // Fidget: one animation frame per 120 ms, then back to idle.
            case 1:
                timer += dt;
                if (timer > 120) {
                    timer %= 120;
                    animStep++;
                    if (animStep >= animFrames[direction >> 1][state].length) {
                        state = 0;
                        animStep = 0;
                        timer = 0;
                    }
                }
                break;
            // Step start: frames advance after more than 100 ms each; when the sequence ends,
            // movement begins and the mount height is dropped.
            case 2:
                timer += dt;
                if (timer > 100) {
                    timer %= 120;
                    animStep++;
                    if (animStep >= animFrames[direction >> 1][state].length) {
                        mountOffset = 0;
                        state = 3;
                        animStep = 0;
                        timer = 0;
                    }
                }
                break;
            // Stepping: moves by stepX and stepY per ms, then snaps exactly to the target once 300
            // ms have passed.
            case 3:
                timer += dt;
                x += stepX * dt;
                y += stepY * dt;
                if (timer >= 300) {
                    state = 4;
                    x = targetX;
                    y = targetY;
                    animStep = 0;
                    timer = 0;
                }
                break;
            // Step end: when the animation finishes, picks up a chest on the new tile and reacts
            // to the tile's overlay.
            case 4:
                timer += dt;
                if (timer > 120) {
                    timer %= 120;
                    // The glider starts moving on the first step-end frame only.
                    if (animStep == 0 && attached != null && attached instanceof Glider) {
                        ((Glider)attached).startMoving();
                    }
                    animStep++;
                    if (animStep >= animFrames[direction >> 1][state].length) {
                        offset = 0;
                        state = 0;
                        animStep = 0;
                        timer = 0;
                        collectChest();
                        checkTile();
                    }
                }
                break;
            // Sliding: (stepX * dt) >> 1 moves at half the stepping rate, so a tile takes 600 ms;
            // the animation advances every tick rather than by time, and loops.
            case 5:
                timer += dt;
                x += stepX * dt >> 1;
                y += stepY * dt >> 1;
                animStep++;
                if (animStep >= animFrames[direction >> 1][state].length) {
                    animStep = 0;
                }
                if (timer >= 600) {
                    state = 0;
                    x = targetX;
                    y = targetY;
                    animStep = 0;
                    timer = 0;
                    collectChest();
                    checkTile();
                }
                break;
            // Dropping: at animStep 3 the chest collected last is launched from the player's
            // position in the facing direction, and its slot is cleared.
            case 6:
                timer += dt;
                if (timer > 120) {
                    timer %= 120;
                    animStep++;
                    if (animStep >= animFrames[direction >> 1][state].length) {
                        state = 0;
                        animStep = 0;
                        timer = 0;
                        collectChest();
                    }
                    if (animStep == 3) {
                        pendingChests[--pendingCount].launch(x, y, direction);
                        pendingChests[pendingCount] = null;
                    }
                }
                break;
            // Dying: one lift frame per 180 ms; because timer starts at -200, the first frame
            // change comes after more than 380 ms. spinTime adds up the time until the respawn
            // clears it.
            case 7:
                spinTime += dt;
                timer += dt;
                if (timer > 180) {
                    timer %= 180;
                    animStep++;
                    if (animStep >= animFrames[direction >> 1][state].length) {
                        animStep = 0;
                        timer = 0;
                        state = 8;
                    }
                }
                break;
            // Dead: after 1200 ms a life is used; starting from 3 lives, the player respawns three
            // times and the fourth death leaves lives at -1.
            case 8:
                timer += dt;
                if (timer > 1200) {
                    // Losing the last life ends the level through showGameOver; otherwise respawn at
                    // the last checkpoint.
                    spinTime = 0;
                    lives--;
                    if (lives < 0) {
                        LoadScreen.instance.showGameOver();
                    } else {
                        x = spawnX;
                        y = spawnY;
                        state = 0;
                    }
                }
                break;
        }

        // The frame is looked up again each tick from direction, state and animStep, and paint
        // reads it.
        frame = animFrames[direction >> 1][state][animStep];
        if (state != 7) {
            playerX = x >> 16;
            playerY = y >> 16;
        }
    }

    /**
     * While fewer than three chests are carried, an active chest on the player's tile is
     * deactivated and pushed onto the stack.
     */
    private void collectChest() {
        if (pendingCount < pendingChests.length) {
            Sprite chest = Sprite.spriteAt((x >> 16) / 32, (y >> 16) / 32, this);
            if (chest != null && chest instanceof StageImages && ((StageImages)chest).active) {
                ((StageImages)chest).deactivate();
                pendingChests[pendingCount] = (StageImages)chest;
                pendingCount++;
            }
        }
    }

    /**
     * True only when both the current cell and the target cell hold a value from 17 to 25 other
     * than 22 and 23.
     */
    private boolean isSlide() {
        byte tile = GameWorld.instance.getCell(x >> 16, y >> 16);
        if (tile > 25 || tile < 17 || tile == 22 || tile == 23) return false;
        byte tileNext = GameWorld.instance.getCell(targetX >> 16, targetY >> 16);
        if (tileNext > 25 || tileNext < 17 || tileNext == 22 || tileNext == 23) return false;
        return true;
    }

    /**
     * Reads the overlay layer where a move ends: 9 completes the level, and 19 makes this tile the
     * respawn point.
     */
    private void checkTile() {
        byte tile = GameWorld.instance.getOverlay(x >> 16, y >> 16);
        if (tile == 9) {
            LoadScreen.instance.showLevelComplete();
        } else if (tile == 19) {
            spawnX = x;
            spawnY = y;
        }
    }
}
