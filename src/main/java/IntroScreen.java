/*
 * Holds one level's 32x32 tile map and its object layer in a single 2048-byte buffer, spawns the
 * level's sprites from the object layer, answers tile and collision queries in pixel coordinates,
 * and draws the map. Each frame, advanceAnimation steps the animated tiles, updateCamera follows
 * the hero, and drawMap paints tiles row by row, handing each row to Sprite.drawRow so that
 * sprites and scenery overlap by depth. drawBackground instead fills the 128x128 screen from a
 * fixed pattern of tile frames. Map bytes store tile + 1, so every reader subtracts 1 and setTile
 * adds it back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
    /**
     * X start of each label inside labelImage; label k spans labelOffsets[k] to labelOffsets[k +
     * 1], so ten entries describe nine labels.
     */
    static final int[] labelOffsets = {
        0, 8, 17, 28, 42, 60, 80, 103, 117, 134
    };
    /**
     * Top-left of the 128x128 view in map pixels, kept within 0..640 by updateCamera and read by
     * Sprite.drawRow and by sprites for placement.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static Image tileImage;

    private static Image overlayImage;
    private static Image labelImage;
    /**
     * Bytes 0..1023 are the tile layer, row-major with 32 tiles per row (index = row * 32 + col);
     * bytes 1024..2047 are the object layer, read by spawnObjects and getOverlayTile.
     */
    private static byte[] mapData = new byte[2048];

    /**
     * Overlay frame drawn above tile ids 19 to 23 in drawMap; the value 5 also adds a second piece
     * two rows up.
     */
    static final int[] overlayFrames = { 2, 3, 4, 5, 0 };

    /**
     * Kind sequence that animated tiles cycle through; animFrames entries index its 37 steps.
     */
    private static final int[] tileKinds = {
        0, 0, 0, 1, 1,
        2, 2, 3, 3, 4,
        4, 4, 5, 5, 5,
        6, 6, 6, 7, 7,
        7, 6, 6, 7, 7,
        6, 6, 7, 7, 6,
        7, 6, 7, 10, 11,
             12, 12
    };
    /**
     * animFrames[t] is tile id t's current position in tileKinds; it starts at t, and
     * advanceAnimation moves even and odd ids at different rates.
     */
    private static int[] animFrames = {
        0, 1, 2, 3, 4,
        5, 6, 7, 8, 9,
        10, 11, 12
    };
    private static int timerA = 0;
    private static int timerB = 0;
    private static int periodA = 220;
    private static int periodB = 290;

    public static IntroScreen instance;
    static int frameDelta;

    /**
     * Images live in static fields, so only the first construction loads them; later ones only
     * replace instance.
     */
    IntroScreen() {
        instance = this;
        if (tileImage == null) {
            tileImage = MainCanvas.loadImage(2185, 3259, 1);
        }
        if (overlayImage == null) {
            overlayImage = MainCanvas.loadImage(5444, 735, 1);
        }
        if (labelImage == null) {
            labelImage = MainCanvas.loadImage(6179, 550, 1);
        }
    }

    final void spawnObjects(int level) {
        // Each level occupies 2048 bytes of the resource, so level n starts at offset 2048 * n;
        // both layers are overwritten.
        MainCanvas.readResource(mapData, "lvl", mapData.length * level);
        // The object layer follows the 32x32 tile layer
        int index = 1024;

        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                if (mapData[index] != 0) {
                    int kind = mapData[index] - 1;
                    int x = col * 24;
                    int y = row * 24;

                    // Object byte minus one selects the sprite class: most get the cell's top-left
                    // pixel, the hero gets column and row instead, kind 9 spawns nothing, and
                    // kinds 10 to 12 become Dog variants 1 to 3.
                    switch (kind) {
                        case 0:
                            new Dog(x, y, 0);
                            break;
                        case 1:
                            new Hunter(x, y);
                            break;
                        case 2:
                            new Walker(x, y);
                            break;
                        case 3:
                            new Turret(x, y);
                            break;
                        case 4:
                            new Monster(x, y);
                            break;
                        case 5:
                            new Car(x, y);
                            break;
                        case 6:
                            new Rabbit(x, y);
                            break;
                        case 7:
                            new Backdrop(x, y);
                            break;
                        case 8:
                            new Hero(col, row);
                            break;
                        case 10:
                        case 11:
                        case 12:
                            new Dog(x, y, kind - 9);
                    }
                }
                index++;
            }
        }
    }

    /**
     * True outside the 768x768-pixel map and on tile ids 0, 22 and 23; every other in-map tile
     * gives false.
     */
    public final boolean isBlocked(int x, int y) {
        int tileX = x / 24;
        int tileY = y / 24;

        if (x >= 0 && tileX < 32 && y >= 0 && tileY < 32) {
            byte tile = (byte) (mapData[(tileY << 5) + tileX] - 1);
            if (tile != 0 && tile != 22 && tile != 23) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Also true outside the map; inside it, ids 0 and below, 22 and 23 give false, ids above 12
     * give true, and ids 1 to 12 depend on their current animated kind, so the answer changes as
     * advanceAnimation runs.
     */
    public final boolean isWalkable(int x, int y) {
        int tileX = x / 24;
        int tileY = y / 24;

        if (x >= 0 && tileX < 32 && y >= 0 && tileY < 32) {
            byte tile = (byte) (mapData[(tileY << 5) + tileX] - 1);

            if (tile <= 0 || tile == 22 || tile == 23) {
                return false;
            } else if (tile <= 12) {
                int kind;
                // Example: at start id 3 reads animFrames[3] = 3 and tileKinds[3] = 1, so it is
                // walkable until its step reaches a kind of 0 or above 7.
                if ((kind = tileKinds[animFrames[tile]]) > 0 && kind <= 7) {
                    return true;
                }
            } else {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * No bounds check, so callers must pass coordinates inside the map; (50, 30) is tile (2, 1),
     * byte 34.
     */
    public final byte getTile(int x, int y) {
        int tileX = x / 24;
        int tileY = y / 24;
        return (byte) (mapData[(tileY << 5) + tileX] - 1);
    }

    public final byte getOverlayTile(int x, int y) {
        int tileX = x / 24;
        int tileY = y / 24;
        // Same cell in the object layer, which begins 1024 bytes in.
        return (byte) (mapData[1024 + (tileY << 5) + tileX] - 1);
    }

    public final void setTile(int x, int y, byte tile) {
        int tileX = x / 24;
        int tileY = y / 24;
        mapData[(tileY << 5) + tileX] = (byte) (tile + 1);
    }

    /**
     * Centres the hero in the 128-pixel view, 13 pixels higher vertically, then clamps to 0..640,
     * the scroll range left by 32 tiles of 24 pixels minus 128.
     */
    public final void updateCamera() {
        cameraX = Hero.heroX - 64;
        cameraY = Hero.heroY - 64 - 13;

        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > 640) {
            cameraX = 640;
        }
        if (cameraY > 640) {
            cameraY = 640;
        }
    }

    public static final void drawBackground(Graphics g) {
        byte[] pattern = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0,
            17, 18, 17, 18, 17, 18
        };
        int cx = 0;
        int cy = 0;
        int cz = 0;
        // Starting entry so the pattern's last rows fill the screen: 60 / 6 * 24 = 240, (240 -
        // 136) / 24 = 4, times 6 gives 24; the 6x6 grid of cells then reads entries 24..59.
        int index = (pattern.length / 6 * 24 - 128 - 8) / 24 * 6;

        for (int y = -8; y < 128; y += 24) {
            for (int x = -4; x < 128; x += 24) {
                // Clip to this cell, then intersect with the screen, so only one frame of the tile
                // strip shows.
                g.setClip(x, y, 24, 24);
                g.clipRect(0, 0, 128, 128);
                byte pat = pattern[index];
                if (++index >= pattern.length) {
                    index = 0;
                }

                // (pat << 4) + (pat << 3) is pat * 24, shifting the horizontal strip so frame pat
                // lands in the cell.
                g.drawImage(tileImage, x - ((pat << 4) + (pat << 3)), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    public final void drawMap(Graphics g) {
        int startCol = cameraX / 24;
        int startRow = cameraY / 24;
        // Sub-tile scroll; starting each row at minus this offset lets a partly visible first
        // column show.
        int offsetX = cameraX % 24;
        int drawY = 0 - (cameraY % 24);
        int row = startRow;

        while (drawY < 128) {
            int drawX = 0 - offsetX;
            int col = startCol;

            while (drawX < 128) {
                g.setClip(0, 0, 128, 128);
                g.clipRect(drawX, drawY, 24, 24);
                int tile;
                // A negative id draws strip frame -id directly; a stored 0 becomes frame 1.
                if ((tile = mapData[(row << 5) + col] - 1) < 0) {
                    tile = -tile;
                    g.drawImage(tileImage, drawX - ((tile << 4) + (tile << 3)), drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Ids 0..12 are animated and nonzero ones are replaced by their current kind.
                    // Kinds up to 9 draw frame 0 plus a centred label, e.g. kind 3 uses label 2,
                    // width 28 - 17 = 11, placed (24 - 11) >> 1 = 6 pixels in; kinds 10..12 draw
                    // strip frames 1..3.
                    if (tile <= 12) {
                        if (tile != 0) {
                            tile = tileKinds[animFrames[tile]];
                        }

                        if (tile <= 9) {
                            g.drawImage(tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            if (tile > 0) {
                                tile--;
                                int labelW = labelOffsets[tile + 1] - labelOffsets[tile];
                                int labelX = drawX + (24 - labelW >> 1);
                                int labelY = drawY + 4;
                                g.clipRect(labelX, labelY, labelW, 16);
                                g.drawImage(labelImage, labelX - labelOffsets[tile], labelY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            tile -= 9;
                            g.drawImage(tileImage, drawX - ((tile << 4) + (tile << 3)), drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // Ids above 12 draw frame id - 9; ids 19..23 (10..14 after subtracting)
                        // also draw an overlayImage piece in the cell above, so the clip is reset
                        // from this cell first.
                        tile -= 9;
                        g.drawImage(tileImage, drawX - ((tile << 4) + (tile << 3)), drawY, Graphics.TOP | Graphics.LEFT);
                        int frame;
                        if (tile >= 10 && tile <= 14) {
                            frame = overlayFrames[tile - 10];
                            int overlayY = drawY - 24;

                            g.setClip(0, 0, 128, 128);
                            g.clipRect(drawX, overlayY, 24, 24);
                            g.drawImage(overlayImage, drawX - ((frame << 4) + (frame << 3)), overlayY, Graphics.TOP | Graphics.LEFT);

                            // Frame 5 pieces are two tiles tall, so overlay frame 1 goes one more
                            // row up.
                            if (frame == 5) {
                                overlayY -= 24;

                                g.setClip(0, 0, 128, 128);
                                g.clipRect(drawX, overlayY, 24, 24);
                                g.drawImage(overlayImage, drawX - 24, overlayY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                drawX += 24;
                col++;
            }
            // Sprites based in this row are drawn after its tiles and before the next row's, so
            // scenery lower down covers them.
            Sprite.drawRow(g, row);
            drawY += 24;
            row++;
        }

        // Sprites in the first row below the view can still reach up into it, so that row's
        // sprites are drawn as well.
        if (row < 32) {
            Sprite.drawRow(g, row);
        }

        // Up to two rows past the bottom edge only overlays are drawn, since a piece reaching 48
        // pixels upward from there can still be visible.
        while (drawY < 744 && drawY < 176) {
            int drawX = 0 - offsetX;
            int col = startCol;

            while (drawX < 128) {
                g.setClip(0, 0, 128, 128);
                g.clipRect(drawX, drawY, 24, 24);
                int tile;
                if ((tile = mapData[(row << 5) + col] - 1) > 12) {
                    tile -= 9;
                    int frame;
                    if (tile >= 10 && tile <= 14) {
                        frame = overlayFrames[tile - 10];
                        int overlayY = drawY - 24;

                        g.setClip(0, 0, 128, 128);
                        g.clipRect(drawX, overlayY, 24, 24);
                        g.drawImage(overlayImage, drawX - ((frame << 4) + (frame << 3)), overlayY, Graphics.TOP | Graphics.LEFT);

                        if (frame == 5) {
                            overlayY -= 24;

                            g.setClip(0, 0, 128, 128);
                            g.clipRect(drawX, overlayY, 24, 24);
                            g.drawImage(overlayImage, drawX - 24, overlayY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                drawX += 24;
                col++;
            }
            drawY += 24;
            row++;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Stores delta in frameDelta for other readers. Each timer steps its half of animFrames once
     * when it passes its period and keeps the remainder: timerA 200 + 50 = 250 steps even ids once
     * and leaves 30. A delta spanning several periods still steps only once.
     */
    final void advanceAnimation(int delta) {
        frameDelta = delta;
        timerA += frameDelta;
        timerB += frameDelta;

        int i;
        if (timerA > periodA) {
            timerA %= periodA;
            for (i = 0; i < animFrames.length; i += 2) {
                if (++animFrames[i] >= tileKinds.length) {
                    animFrames[i] = 0;
                }
            }
        }

        if (timerB > periodB) {
            timerB %= periodB;
            for (i = 1; i < animFrames.length; i += 2) {
                if (++animFrames[i] >= tileKinds.length) {
                    animFrames[i] = 0;
                }
            }
        }
    }
}
