/*
 * Runs a looping timed cycle for a fixed sprite: hidden wait, visible idle, firing toward the
 * hero, then a hidden cooldown, all driven by mode in advance. When the hero is level and close,
 * it fires to that side, moves the hero 48 px away and marks its own map tile, which the cooldown
 * counts down and clears. paint draws the current frameRects cell, mirrored through DirectGraphics
 * for leftward fire, plus a flash cell on the last firing frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Turret extends Sprite {
	public static Image sprite;
	// Source rectangles as {x, y, width, height} per frame.
	private static final short[] frameRects = new short[] {
		0, 5, 5, 9, 0, 5, 14, 9, 14, 5, 19, 9, 8, 5, 14, 9, 31, 0, 26, 19, 57, 0, 23, 19, 80, 4, 14, 14
	};
	private int frame;
	private int frameTimer;
	private int totalTime;
	/**
	 * 0 hidden wait, 1 idle, 2 firing right, 3 firing left, 4 hidden cooldown; paint draws only
	 * modes 1 to 3.
	 */
	private int mode = 0;
	public Turret(int x, int y) {
		this.x = (x + 12) << 16;
		this.y = (y + 12) << 16;
	}

	public final void update() {

	}

	public final void paint(Graphics g) {
		if (mode == 0 || mode == 4) {
			return;
		}
		// Four shorts per frame, so frame n starts at index 4n.
		int index = frame << 2;
		short srcX = frameRects[index];
		short srcY = frameRects[index + 1];
		short width = frameRects[index + 2];
		short height = frameRects[index + 3];
		int drawX = 0 - IntroScreen.cameraX + (this.x >> 16) - (width >> 1);
		int drawY = 0 - IntroScreen.cameraY + (this.y >> 16) - (height >> 1);
		g.setClip(0, 0, 128, 128);
		g.clipRect(drawX, drawY, width, height);
		g.clipRect(0, 0, 128, 128);
		if (this.mode == 3) {
			// The flip mirrors the whole sheet, so the cell is located from the right edge: sheet
			// width minus srcX minus width.
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			directGraphics.drawImage(sprite, drawX - (sprite.getWidth() - srcX - width), drawY - srcY, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
		} else {
			g.drawImage(sprite, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
		}

		// The last firing frame also draws the muzzle flash.
		if (this.frame == 5) {
			if (this.mode != 3) {
				drawX += width;
			}

			// Addition binds before the shift, giving (5 + 1) * 4 = 24, the flash cell at 80, 4,
			// sized 14 by 14.
			int flashIndex = this.frame + 1 << 2;
			srcX = frameRects[flashIndex];
			srcY = frameRects[flashIndex + 1];
			width = frameRects[flashIndex + 2];
			height = frameRects[flashIndex + 3];
			if (this.mode == 3) {
				// Unflipped, the flash starts 3 px inside the frame's right edge; flipped, it ends
				// 3 px inside the left edge; its bottom sits 2 px below the frame top.
				drawX += 3 - width;
			} else {
				drawX -= 3;
			}

			drawY += 2 - height;
			g.setClip(0, 0, 128, 128);
			g.clipRect(drawX, drawY, width, height);
			g.clipRect(0, 0, 128, 128);
			if (this.mode == 3) {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.drawImage(sprite, drawX - (sprite.getWidth() - srcX - width), drawY - srcY, Graphics.TOP | Graphics.LEFT,
						DirectGraphics.FLIP_HORIZONTAL);
			} else {
				g.drawImage(sprite, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Leaves the full screen clip for whatever paints next.
		g.setClip(0, 0, 128, 128);
	}

	public final void advance(int ms) {
		this.frameTimer += ms;
		this.totalTime += ms;
		switch (this.mode) {
			case 0: {
				if (this.frameTimer > 2500) {
					this.mode = 1;
					this.totalTime = 0;
					this.frameTimer = 0;
					return;
				}

				break;
			}
			case 1: {
				if (this.totalTime > 5000) {
					this.mode = 0;
					this.totalTime = 0;
					this.frameTimer = 0;
				}

				// Fires only after 1600 ms visible, with the hero within 12 px vertically and 36
				// px horizontally; the hero's side picks mode 2 or mirrored mode 3.
				if (this.totalTime > 1600 && !Hero.isDead() && Math.abs(this.y - Hero.player.y)
						< 786432 && Math.abs(this.x - Hero.player.x) < 2359296) {
					if (this.x < Hero.player.x) {
						this.mode = 2;
						this.frame = 4;
						this.frameTimer = 0;
						return;
					}

					this.mode = 3;
					this.frame = 4;
					this.frameTimer = 0;
					return;
				}

				if (this.frameTimer > 800) {
					++this.frame;
					// An odd frameTimer adds a second step, e.g. 803 ms moves two frames and keeps
					// 3; reaching 4 wraps to frame 0.
					this.frame += this.frameTimer & 1;
					this.frameTimer %= 800;
					if (this.frame >= 4) {
						this.frame = 0;
						return;
					}
				}

				break;
			}
			case 2:
			case 3: {
				if (this.frameTimer > 200) {
					this.frameTimer %= 200;
					++this.frame;
					if (this.frame >= 6) {
						if (this.mode == 2) {
							// After frames 4 and 5 at 200 ms each, the hero is placed 48 px
							// (3145728) to the firing side at this sprite's height.
							Hero.player.warpTo(this.x + 3145728, this.y);
						} else {
							Hero.player.warpTo(this.x - 3145728, this.y);
						}

						this.mode = 4;
						this.totalTime = 0;
						this.frameTimer = 0;
						this.frame = 0;
						IntroScreen.tileMap.setTile(this.x >> 16, this.y >> 16, (byte) -1);
						return;
					}

					break;
				}

				break;
			}
			case 4: {
				if (this.frameTimer > 200) {
					this.frameTimer %= 200;
					byte b = IntroScreen.tileMap.tileAt(this.x >> 16, this.y >> 16);
					// Only a negative tile counts down, -1 to -2 to -3, then back to 0, one step
					// per 200 ms.
					if (b < 0) {
						b = (byte) (b - 1);
						if (b >= -3) {
							IntroScreen.tileMap.setTile(this.x >> 16, this.y >> 16, b);
						} else {
							IntroScreen.tileMap.setTile(this.x >> 16, this.y >> 16, (byte) 0);
						}
					}
				}

				// After 5000 ms the cycle restarts and the tile is cleared even if the countdown
				// is unfinished.
				if (this.totalTime > 5000) {
					this.mode = 0;
					this.totalTime = 0;
					this.frameTimer = 0;
					this.frame = 0;
					IntroScreen.tileMap.setTile(this.x >> 16, this.y >> 16, (byte) 0);
				}
				break;
			}
		}
	}
}
