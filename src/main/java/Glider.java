/*
 * Moves a platform sprite to the right in 16.16 fixed point. startMoving plays an opening
 * animation, then update moves the sprite each tick until tryMove meets a closed tile.
 * startReturning winds the frame back down to 0 before the sprite goes idle. getMountOffset turns
 * the current frame into an offset of 0, 3 or 6.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glider extends Sprite
{

	public static Image image;

	// x offsets of the frames in image
	private static final short[] frameOffsets = {
		0, 27, 53, 78
	};

	private int frame;

	private int timer;

	// 0 idle, 1 opening, 2 moving, 3 returning
	private int state = 0;

	int returnTimer = 0;

	public Glider(int pixelX, int pixelY)
	{
		x = (pixelX + 16) << 16;
		y = (pixelY + 16) << 16;
	}

	public final void reset()
	{
	}

	public final void paint(Graphics g)
	{
		int width = frameOffsets[frame + 1] - frameOffsets[frame];
		int height = image.getHeight();
		int drawX = (0 + (x >> 16) - GameWorld.cameraX) - (width >> 1);
		int drawY = (0 + (y >> 16) - GameWorld.cameraY) - (height >> 1);
		g.setClip(0, 0, 176, 220);
		g.clipRect(drawX, drawY, width, height);
		g.clipRect(0, 0, 176, 220);
		g.drawImage(image, drawX - frameOffsets[frame], drawY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 220);
	}

	public final void startMoving()
	{
		frame = 0;
		timer = 0;
		state = 1;
	}

	public final void startReturning()
	{
		frame = 2;
		timer = -300;
		state = 3;
		returnTimer = 300;
	}

	public final int getMountOffset() {
		return frame * 3;
	}

	public final void update(int dt)
	{
		if (state == 0) return;
		timer += dt;
		switch (state)
		{
		case 1: 
			if (timer > 120)
			{
				timer %= 120;
				frame++;
				// Opening runs frames 0, 1 and 2 at 120 ms each; reaching 3 switches to the moving
				// state on frame 1.
				if (frame >= frameOffsets.length - 1)
				{
					frame = 1;
					state = 2;
				} 
			} 
			break;
		case 2: 
			// tryMove runs first on every tick, so the sprite keeps moving while the 500 ms frame
			// toggle waits; once blocked, the toggling stops as soon as frame lands on 0.
			if (tryMove(dt * 1048) || frame != 0)
			{
				if (timer > 500)
				{
					timer %= 500;
					frame = 1 - frame;
				} 
			} 
			break;
		case 3: 
			returnTimer -= dt;
			// Going idle needs all three: the path blocked, the 300 ms returnTimer run out and the
			// frame wound down to 0.
			if (!tryMove(dt * 1048) && returnTimer < 0 && frame == 0)
			{
				state = 0;
			}
			if (timer > 500)
			{
				timer %= 500;
				frame--;
				if (frame <= 0)
				{
					frame = 0;
				} 
			} 
			break;
		default: 
			break;

		} 
	}

	// moves horizontally while the tile ahead is open, otherwise snaps to the tile centre
	final boolean tryMove(int delta)
	{
		int nextX = x + delta >> 16;
		int pixelY = y >> 16;
		if (GameWorld.instance.isOpen(nextX + 16, pixelY))
		{
			x += delta;
			return true;
		} 
		// Snaps to the centre of the 32-pixel tile holding nextX: 75 becomes 64 + 16 = 80.
		x = (nextX & 0xffffffe0) + 16 << 16;
		return false;
	}

}
