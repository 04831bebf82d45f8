/*
 * Draws and animates a standing figure on a base. When the player comes close in front of it, it
 * plays a short sequence and shows a level text through LoadScreen.showText. It then loops a frame
 * until LoadScreen.textShown turns false, and plays the sequence backwards. Position is kept in
 * 16.16 fixed point. Each update advances a four-state machine whose step picks an entry in
 * animations. Each paint uses the resulting frame to cut a slice from image and draw it above
 * baseImage.
 */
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

	Chaser(int pixelX, int pixelY, int text)
	{
		state = 0;
		step = 0;
		frame = 0;
		timer = 0;
		textIndex = 0;
		mirrored = false;
		frame = animations[state][step];
		x = (pixelX + 16) << 16;
		y = (pixelY + 16) << 16;
		textIndex = text;
		// Faces the other way when the tile 32 pixels to the right is open; mirrored also decides
		// which side of x counts as ahead in update.
		if (GameWorld.instance.isOpen(pixelX + 32, pixelY))
		{
			mirrored = true;
		} 
	}

	public final void reset()
	{
	}

	public final void paint(Graphics g)
	{
		int drawX = 0 + (x >> 16) - GameWorld.cameraX - (baseImage.getWidth() >> 1);
		int drawY = 0 + (y >> 16) - GameWorld.cameraY + 16;
		g.setClip(0, 0, 176, 220);
		if (mirrored)
		{
			g.drawRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawImage(baseImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
		} 
		// Mirroring moves the slice left by its width minus the first frame's width, so frame 2,
		// which is 33 wide, shifts 5 pixels.
		drawX = (drawX + 1) - (mirrored ? (frameOffsets[frame + 1] - frameOffsets[frame]) - frameOffsets[1] : 0);
		drawY = drawY - 58;
		// clipRect intersects with the full-screen clip just set, so only this frame's slice of
		// the strip shows through.
		g.clipRect(drawX, drawY, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight());
		g.clipRect(0, 0, 176, 220);
		if (mirrored)
		{
			g.drawRegion(image, frameOffsets[frame], 0, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, drawX - frameOffsets[frame], drawY, Graphics.TOP | Graphics.LEFT);
		} 
	}

	public final void update(int dt)
	{
		timer += dt;
		if (state == 0)
		{
			if (timer > 1000)
			{
				timer = 0;
				int distY = Math.abs(Stage.playerY - (y >> 16));
				int ahead = mirrored ? (x >> 16) - Stage.playerX : Stage.playerX - (x >> 16);
				// In state 0 the player is tested only once per second: within 16 pixels
				// vertically and 16 to 48 pixels on the facing side.
				if (distY <= 16 && ahead >= 16 && ahead <= 48 && Stage.isFacing(mirrored))
				{
					state = 1;
					LoadScreen.showText(textIndex);
				} 
			} 
			return;
		} 
		// States 1 to 3 step their sequence every 200 ms, and frame only changes on those steps,
		// so a new state keeps the old frame for up to 200 ms.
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
					// The idle timer restarts at -4000, so the next proximity test comes 5 seconds
					// after the sequence ends rather than 1.
					timer = -4000;
					state = 0;
				} 
				break;
			} 
			frame = animations[state][step];
		} 
	}

}
