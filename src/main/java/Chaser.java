import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Chaser extends Sprite
{

	public static Image image;

	public static Image baseImage;

	// x offsets of the frames in image
	private static final short[] frameOffsets = {
		0, 28, 58, 91, 124
	};

	// frame sequences for each state
	private static final byte[][] animations = {
		{
			0
		}, {
			0, 1, 2
		}, {
			2, 3, 2, 2, 3, 3, 3, 2, 3, 2, 
			2, 3, 2, 3, 2
		}, {
			2, 1, 0
		}
	};

	private int state;

	private int step;

	private int frame;

	private int timer;

	int textIndex;

	boolean mirrored;

	Chaser(int i, int j, int k)
	{
		state = 0;
		step = 0;
		frame = 0;
		timer = 0;
		textIndex = 0;
		mirrored = false;
		frame = animations[state][step];
		x = (i + 16) << 16;
		y = (j + 16) << 16;
		textIndex = k;
		// Faces left when the tile to its right is open; tile coordinates are the corner, 16 px
		// away from the centre.
		if (GameWorld.instance.isOpen(i + 32, j))
		{
			mirrored = true;
		} 
	}

	public final void reset()
	{
	}

	public final void paint(Graphics g)
	{
		int k = 0 + (x >> 16) - GameWorld.cameraX - (baseImage.getWidth() >> 1);
		int l = 0 + (y >> 16) - GameWorld.cameraY + 16;
		g.setClip(0, 0, 176, 220);
		if (mirrored)
		{
			g.drawRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), 2, k, l, 36);
		} else {
			g.drawImage(baseImage, k, l, 36);
		} 
		// When mirrored, the frame is shifted by its width beyond the first frame's width so every
		// frame stays lined up with the base.
		k = (k + 1) - (mirrored ? (frameOffsets[frame + 1] - frameOffsets[frame]) - frameOffsets[1] : 0);
		l = l - 58;
		g.clipRect(k, l, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight());
		g.clipRect(0, 0, 176, 220);
		if (mirrored)
		{
			g.drawRegion(image, frameOffsets[frame], 0, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight(), 2, k, l, 20);
		} else {
			g.drawImage(image, k - frameOffsets[frame], l, 20);
		} 
	}

	public final void update(int i)
	{
		timer += i;
		if (state == 0)
		{
			if (timer > 1000)
			{
				timer = 0;
				int j = Math.abs(Stage.playerY - (y >> 16));
				int k = mirrored ? (x >> 16) - Stage.playerX : Stage.playerX - (x >> 16);
				// Fires when the player is within 16 px vertically, 16 to 48 px in front, and
				// facing the chaser; checked once a second.
				if (j <= 16 && k >= 16 && k <= 48 && Stage.isFacing(mirrored))
				{
					state = 1;
					LoadScreen.showText(textIndex);
				} 
			} 
			return;
		} 
		if (timer >= 200)
		{
			timer %= 200;
			switch (state)
			{
			case 1: 
				step++;
				if (step >= animations[state].length)
				{
					step = 0;
					timer = 0;
					state = 2;
				} 
				break;
			case 2: 
				step++;
				if (step >= animations[state].length)
				{
					step = 0;
				} 
				// The talk loop lasts until the text panel closes, then the close animation plays.
				if (!LoadScreen.textShown)
				{
					step = 0;
					timer = 0;
					state = 3;
				} 
				break;
			case 3: 
				step++;
				if (step >= animations[state].length)
				{
					step = 0;
					// A -4000 timer means a 5 s wait before the next check after returning to
					// idle.
					timer = -4000;
					state = 0;
				} 
				break;
			} 
			frame = animations[state][step];
		} 
	}

}
