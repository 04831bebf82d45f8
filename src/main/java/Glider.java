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

	public Glider(int i, int j)
	{
		x = (i + 16) << 16;
		y = (j + 16) << 16;
	}

	public final void reset()
	{
	}

	public final void paint(Graphics g)
	{
		// Frame width is the gap between neighbouring offsets, so frame must stay below
		// frameOffsets.length - 1.
		int i = frameOffsets[frame + 1] - frameOffsets[frame];
		int j = image.getHeight();
		int k = (0 + (x >> 16) - GameWorld.cameraX) - (i >> 1);
		int l = (0 + (y >> 16) - GameWorld.cameraY) - (j >> 1);
		g.setClip(0, 0, 176, 220);
		g.clipRect(k, l, i, j);
		g.clipRect(0, 0, 176, 220);
		g.drawImage(image, k - frameOffsets[frame], l, 20);
		g.setClip(0, 0, 176, 220);
	}

	public final void startPause()
	{
		frame = 0;
		timer = 0;
		state = 1;
	}

	public final void startAlert()
	{
		frame = 2;
		timer = -300;
		state = 3;
		returnTimer = 300;
	}

	public final int getFrame() {
		return frame * 3;
	}

	public final void update(int i)
	{
		if (state == 0) return;
		timer += i;
		switch (state)
		{
		case 1: 
			if (timer > 120)
			{
				timer %= 120;
				frame++;
				// After the opening frames it keeps toggling between frames 0 and 1 while moving.
				if (frame >= frameOffsets.length - 1)
				{
					frame = 1;
					state = 2;
				} 
			} 
			break;
		case 2: 
			// Toggling continues while it moves, or until it has come to rest on frame 0.
			if (tryMove(i * 1048) || frame != 0)
			{
				if (timer > 500)
				{
					timer %= 500;
					frame = 1 - frame;
				} 
			} 
			break;
		case 3: 
			returnTimer -= i;
			// It only goes idle once returnTimer has run out, it is blocked, and it has stepped
			// back to frame 0.
			if (!tryMove(i * 1048) && returnTimer < 0 && frame == 0)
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
	final boolean tryMove(int i)
	{
		// The probe sits 16 px ahead of the centre, at the edge of the tile.
		int j = x + i >> 16;
		int k = y >> 16;
		if (GameWorld.instance.isOpen(j + 16, k))
		{
			x += i;
			return true;
		} 
		// Clearing the low 5 bits and adding 16 places it at the centre of its 32-pixel tile.
		x = (j & 0xffffffe0) + 16 << 16;
		return false;
	}

}
