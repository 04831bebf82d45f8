/*
 * A sprite that waits in place until launch sends it flying in a straight line. It stops when it
 * expires, leaves the level, or lands in the cell of a SpriteImages or EnemyImages, which it
 * restarts or pushes away. state is 0 while waiting, 1 while flying and 2 once finished, and
 * clearing active hides it from paint and update. The frame is chosen from 0 to 2 at spawn, and
 * launch moves it to 3 to 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite that can be launched in one of four directions
public final class StageImages extends Sprite {

	public static Image image;

	private int travelled = 0;
	private int frame = 0;
	private int state = 0;
	boolean active = true;
	
	private final static short [] frameOffsets = {
		 0,  9, 18, 27, 36, 45, 54
	};

	private int dx = 0, dy = 0;

	StageImages( int posX, int posY )
	{
		// Positions are stored as pixels shifted left by 16, centred in the 32-pixel cell.
		this.x = (posX + 16) << 16;
		this.y = (posY + 16) << 16;

		frame = (int) ( ( posX + System.currentTimeMillis() )%3 );
	}

	public final void reset(){}

	public final void paint( Graphics g )
	{
		if(active == false)
			return;
		// Frame width is the gap between neighbouring offsets, and the sprite is drawn centred on
		// its position.
		final int w = frameOffsets[frame+1]-frameOffsets[frame],
				  h = image.getHeight();

		int x = ( 0 - GameWorld.cameraX  ) + (this.x>>16) - (w>>1);
		int y = ( 0 - GameWorld.cameraY  ) + (this.y>>16) - (h>>1);

		// drawn higher while flying
		if(state == 1){
			y -= 25;
		}

		g.setClip( 0, 0, 176, 220 );
		g.clipRect( x, y, w, h );
		g.clipRect( 0, 0, 176, 220 );
		g.drawImage( image, x-frameOffsets[frame], y,
					 Graphics.TOP|Graphics.LEFT );
		
		g.setClip( 0, 0, 176, 220 );
	}

	public final void update( int dt )
	{
		if(active == false || state == 0){
			return;
		}
		
		if(state == 1){
			travelled += dt;
			x += dx * dt;
			y += dy * dt;
			
			// expired or left the level
			if(travelled > 2000 || y < 0 || y >= 1<<26 || x < 0 || x >= 1<<26){
				state = 2;
				active = false;
				
			}else
			{
				// test if I hit something
				Sprite hit = Sprite.spriteAt( x>>21, y>>21, this );
				
				if( hit != null ) 
				{
					if(hit instanceof SpriteImages){
						((SpriteImages) hit).restart();	
						state = 2;
						y = x = 0;
						active = false;
						
					}else if( hit instanceof EnemyImages ){
						
						((EnemyImages) hit).moveAwayFromWalls();	
						state = 2;
						y = x = 0;
						active = false;
						
					}
				}
			}
		}
	}
	
	public final void deactivate(){
		active = false;
		y = x = 0;
		SoundPlayer.play(1);
	}
	
	public final void launch( int startX, int startY, int direction )
	{
		// startX and startY must already be in the shifted format; the start then moves 8 pixels
		// vertically or 14 horizontally from that point.
		this.x = startX;
		this.y = startY;
		active = true;
		state = 1;
		
		switch( direction )
		{	
			case 0: //up
			    dx = 0; dy = -6990;
			    y -= 8 << 16;
			    break;

			case 1: //down
			    dx = 0; dy = 6990;
			    y += 8 << 16;
			    break;

			case 2: // left
				dx = -6990; dy = 0;
				x -= ( 14 << 16 );
				break;

			case 3: // right
				dx = 6990; dy = 0;
				x += ( 14 << 16 );
				break;			

		}
		frame += 3;
	}
	
	public final void paintAt( Graphics g, int x, int y )
	{
		// Draws at screen coordinates with no centring or camera offset, and leaves the clip set
		// to the frame.
		g.setClip( x, y, frameOffsets[frame+1]-frameOffsets[frame],
				 image.getHeight()
				);
		g.drawImage( image, x-frameOffsets[frame], y, 
					 Graphics.TOP|Graphics.LEFT );		
	}


}
