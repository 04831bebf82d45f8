/*
 * Runs a timed state machine for a sprite that idles in place, watches for the hero below it,
 * jumps diagonally down beside the hero, shifts the hero by the same step, then drifts back home.
 * advance drives the states and, at the end of each call, picks the frame to draw from animations
 * by state and step. paint cuts that frame out of a horizontal strip using frameOffsets and
 * positions it against the shared IntroScreen camera. reset starts a one-way sequence that ends in
 * a hidden state, and the range checks read Hero.player directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hunter extends Sprite {
	public static Image sprite;
	// Horizontal start of each frame in the sprite strip; frame n spans [n, n + 1).
	private static final short[] frameOffsets = new short[] { 0, 17, 30, 43, 66, 89, 109, 129, 141, 159, 180, 202 };
	/**
	 * Rows are indexed by state and hold frame numbers into frameOffsets; states 1 and 2 share one
	 * cycle, and state 6 has a single entry so step 0 stays valid while hidden.
	 */
	private static final byte[][] animations = new byte[][] { { 0, 1, 2, 2, 2, 2, 1 }, { 3, 4, 3, 4, 3, 4 },
			{ 3, 4, 3, 4, 3, 4 }, { 3, 3, 3, 3 }, { 5, 5, 5, 5 }, { 7, 7, 8, 9, 10 }, { 0 } };
	/**
	 * 0 idle, 1 waiting to jump, 2 returning home, 3 and 4 jumping right and left, 5 the reset
	 * sequence, 6 hidden.
	 */
	private int state;
	private int totalTime;
	private int frameTimer;
	private int step;
	private int frame;
	/**
	 * Spawn position in 16.16 units, used as the jump target anchor and as the snap point when
	 * returning to idle.
	 */
	private int homeX;
	private int homeY;

	public Hunter(int col, int row) {
		this.state = 0;
		this.totalTime = 0;
		this.frameTimer = 0;
		this.step = 0;
		this.frame = animations[this.state][this.step];
		// Positions are 16.16 fixed point, centred in the 24 pixel tile.
		super.x = (col + 12) << 16;
		super.y = (row + 12) << 16;
		this.homeX = super.x;
		this.homeY = super.y;
		// Staggers the idle cycle by tile column, e.g. col 48 gives step 2; frame still holds step
		// 0 until the first advance.
		this.step = (col / 24) % animations[this.state].length;
	}

	public final void update() {

	}

	public final void paint(Graphics g) {
		if (this.state == 6) {
			return;
		}
		// Screen point of the sprite's feet; the frame is drawn above it and centred, e.g. frame 0
		// is 17 px wide so it starts 8 px left.
		int screenX = 0 + (super.x >> 16) - IntroScreen.cameraX;
		int baseY = (0 + (super.y >> 16) - IntroScreen.cameraY);
		int drawY = baseY - Hunter.sprite.getHeight();
		screenX -= (frameOffsets[this.frame + 1] - frameOffsets[this.frame]) >> 1;
		// Clip to the screen, then to this frame's cell, and shift the strip left by the cell's
		// offset so only that cell shows.
		g.setClip(0, 0, 128, 128);
		g.clipRect(screenX, drawY, frameOffsets[this.frame + 1] - frameOffsets[this.frame], sprite.getHeight());
		g.clipRect(0, 0, 128, 128);
		g.drawImage(Hunter.sprite, screenX - frameOffsets[this.frame], drawY, Graphics.TOP | Graphics.LEFT);
	}

	private boolean heroInRange() {
		if (Hero.isDead()) {
			return false;
		}
		// True when the hero is within 36 px (2359296) to either side and level with or up to 60
		// px lower than this sprite.
		int dx = super.x - Hero.player.x;
		int dy = super.y - Hero.player.y;
		if (dx > -2359296 && dx < 2359296 && dy <= 0 &&
				dy > -3932160) {
			return true;
		}

		return false;
	}
	// Returns 1 or -1 when the hero is in jumping range to the right or left, else 0.
	private int jumpDirection() {
		int distance;
		if (Hero.isDead()) {
			return 0;
		}

		// Both gaps must lie strictly between 12 and 36 px with the hero lower, e.g. 20 px right
		// and 20 px lower returns 1.
		distance = Math.abs(super.x - Hero.player.x);
		if (distance > 786432 && distance < 2359296) {
			distance = -(super.y - Hero.player.y);
			if (distance > 786432 && distance < 2359296) {
				if (super.x < Hero.player.x) {
					return 1;
				}

				return -1;
			}
		}

		return 0;
	}

	public final void reset() {
		this.totalTime = 0;
		this.frameTimer = 0;
		this.step = 0;
		// Begins state 5, which ends in state 6, and advance never leaves state 6.
		this.state = 5;
		this.frame = animations[this.state][this.step];
		Sound.play(3);
	}

	public final void advance(int ms) {
		int direction;
		this.frameTimer += ms;
		this.totalTime += ms;
		switch (this.state) {
			case 0: {
				if (this.frameTimer > 120) {
					// Keeps the excess, e.g. 130 ms becomes 10, so at most one frame step happens
					// per call.
					this.frameTimer %= 120;
					++this.step;
					if (this.step >= Hunter.animations[0].length) {
						this.step = 0;
					}

					// After 600 ms the range check runs on each frame step, and totalTime restarts
					// whether or not the hero is found.
					if (this.totalTime <= 600) {
						break;
					}

					this.totalTime = 0;
					if (!this.heroInRange()) {
						break;
					}

					this.state = 1;
					this.step = 0;
					this.frameTimer = 0;
				}

				break;
			}
			case 1:
			case 2: {
				if (this.frameTimer > 120) {
					this.frameTimer %= 120;
					++this.step;
					if (this.step >= Hunter.animations[1].length) {
						this.step = 0;
						if (this.heroInRange()) {
							direction = this.jumpDirection();
							if (direction < 0) {
								this.state = 4;
								this.totalTime = 0;
							}

							if (direction > 0) {
								this.state = 3;
								this.totalTime = 0;
							}
						}
					}

					// Checked only at step 1, just after a cycle wraps: state 2 snaps home and
					// idles, state 1 idles only once the hero leaves range.
					if (this.totalTime > 8000 && this.step == 1) {
						this.totalTime = 0;
						this.frameTimer = 0;
						this.step = 0;
						if (this.state == 2) {
							super.x = this.homeX;
							super.y = this.homeY;
							this.state = 0;
						} else if (!this.heroInRange()) {
							this.state = 0;
						}
					}
				}

				// While returning, drift about 0.012 px per ms upward and toward homeX until the
				// timeout above snaps it home.
				if (this.state == 2) {
					if (super.x < this.homeX) {
						super.x += 786 * ms;
					} else {
						super.x -= 786 * ms;

					}

					super.y -= 786 * ms;
				}

				break;
			}
			case 3: {
				// 3145 per ms is about 0.048 px, so 500 ms covers close to 24 px per axis before
				// the exact 24 px snap (1572864).
				super.x += 3145 * ms;
				super.y += 3145 * ms;
				if (this.totalTime > 500) {
					// Starting at 6000 makes the 8000 ms timeout in state 2 fire about 2000 ms
					// later.
					this.totalTime = 6000;
					this.frameTimer = 0;
					super.x = this.homeX + 1572864;
					super.y = this.homeY + 1572864;
					this.state = 2;
					Hero.player.jumpBy(24, 24);
				}

				break;
			}
			case 4: {
				super.x -= 3145 * ms;
				super.y += 3145 * ms;
				if (this.totalTime > 500) {
					this.totalTime = 6000;
					this.frameTimer = 0;
					super.x = this.homeX - 1572864;
					super.y = this.homeY + 1572864;
					this.state = 2;
					Hero.player.jumpBy(-24, 24);
				}

				break;
			}
			case 5: {
				// Plays frames 7 to 10 once at 120 ms each, then hides with step 0, the only valid
				// step for state 6.
				if (this.frameTimer > 120) {
					this.frameTimer %= 120;
					++this.step;
					if (this.step >= Hunter.animations[5].length) {
						this.totalTime = 0;
						this.frameTimer = 0;
						this.step = 0;
						this.state = 6;
					}
				}

				break;
			}
			case 6: {
				this.totalTime = 0;
				this.frameTimer = 0;
				super.y = 0;
				super.x = 0;
			}
		}

		// Each transition above leaves step inside the new state's row, keeping this lookup in
		// bounds.
		this.frame = Hunter.animations[this.state][this.step];
	}
}
