/*
 * Holds the level as a static grid of 32x32-pixel cells, spawns its sprites, answers walking and
 * standing queries, and draws the background, tiles, labels and item overlays for the 176x220
 * view. The constructor loads the shared images, and spawnObjects fills the grid. updateCamera
 * sets the camera that drawMap and Sprite.renderRow read, and updateAnimations advances the
 * per-type frames that both drawMap and canStandAt look up. drawMap calls Sprite.renderRow after
 * each tile row, so the sprite row index must already be built.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the game background and handles things like
// redering the base terrain, drawing things onto screen etc...
public final class GameWorld {

	// Horizontal offsets of the labels inside labelImage
	static final int [] labelOffsets = {
		  0 ,  9 , 20 , 33 , 50 , 73 , 98 ,127 ,145 ,168
	};

	public static Image tiles;
	private static Image itemTiles, labelImage;

	// Level cells
	// Every level object is bounded to be 32x32 px in size.
	// The level is 32x32 of these thus making the level size 1024x1024 pixels.
	// cells is indexed using bitwise: (idy<<5)+idx.
	// Since the level is 32 cells tall and wide, the idx goes from 0 to 31 as
	// well with idy; to convert position to cell (which is used),
	// shift the position number right by 5, which will make it fit in the range of [0,31].
	// Every byte stores the cell type plus one. The first half holds the map,
	// the second half the objects that are created when the level is spawned.
	private static byte [] cells = new byte[32*32*2];

	// Column in itemTiles of the overlay drawn above the items 10 to 14
	static final int [] overlayColumns = new int []
	{
		2,3,4,5,0
	};

	// Top left corner of the visible part of the level, in pixels
	public static int cameraX = 0, cameraY = 0;

	// What an animation frame shows: 0 a plain tile, 1 to 9 a tile with
	// a label, above 9 the tile at that value minus 9
	private static final int [] cellTypeGroup = new int []
	{
		0
		,0,0,1,1,2,2,3,3
		,4,4,4,5,5,5,6,6
		,6,7,7,7,6,6,7,7,6,6,7,7,6
		,7,6,7,10,11,12, 12
	};

	// Current animation frame of every cell type; the even and the odd
	// entries advance on two separate timers.
	private static int [] animFrames = { 0,1,2,3,4,5,6,7,8,9,10,11,12 };
	private static int animTimerA = 0, animTimerB = 0,
						animPeriodA = 220, animPeriodB = 290;

	public static GameWorld instance;

	GameWorld()
	{
		instance = this;

		if( tiles == null )
			tiles = Ui.loadImage( 4075, 7654, 1);
		if( itemTiles == null )
			itemTiles = Ui.loadImage( 11729, 1265, 1);

		if( labelImage == null )
			labelImage = Ui.loadImage( 12994, 995, 1);
	}

	final void spawnObjects( int level )
	{
		// The offset passed is cells.length times level, so level 2 starts at byte 4096; the map
		// and object halves load together.
		Ui.loadResourceAt( cells, "lvl", cells.length*level );
		// Construct level
		int at = cells.length>>1;
		for( int y = 0; y < 32; y++ ) {
		for( int x = 0; x < 32; x++ ) {
			if( cells[at] != 0 )
			{
				int type = cells[at], xx = x << 5, yy = y << 5;
				// The stored byte is the type plus one, so the pre-decrement yields the type; zero
				// bytes were skipped above.
				switch( --type )
				{
				case 0:
				case 10:
				case 11:
				case 12:
					// Type 0 passes 0 as the last argument, and types 10 to 12 pass 1 to 3.
					new Chaser( xx, yy, type==0?0:type-9 );
				break;

				case 1: new SpriteImages( xx, yy ); break;
				case 2: new EnemyImages( xx, yy ); break;
				case 3: new PropImages( xx, yy ); break;
				case 4: new ArenaImages( xx, yy ); break;
				case 5: new Walker( xx,yy ); break;
				case 6: new Glider( xx, yy ); break;
				case 7: new StageImages( xx, yy ); break;

				// Stage receives cell indices; every other object receives pixel coordinates, the
				// cell index times 32.
				case 8: new Stage( x, y ); break;
				}
			}
			at++;
		}
		}
	}

	public final boolean isOpen( int x, int y )
	{
		x >>= 5; y >>= 5;
		// Positions outside the level count as walkable.
		if( x < 0 || x >= 32 || y < 0 || y >= 32 )
			return true;

		final byte cell = (byte) ( cells[ (y<<5)+x ] - 1 );
		
		// empty
		if( cell == 0 || cell == 22 || cell == 23 )
			return true;

		return false;
	}

	public final boolean canStandAt( int x, int y )
	{
		x >>= 5; y >>= 5;
		if( x < 0 || x >= 32 || y < 0 || y >= 32 )
			return true;
		final byte cell = (byte) ( cells[ (y<<5)+x ] - 1 );
		// Empty types 0, 22 and 23 and the trap's marks below 0 give no footing, and items above
		// 12 always do.
		if( cell <= 0 || cell == 22 || cell == 23 )
			return false;
		if( cell > 12 )
			return true;
		final int group;
		// Labelled types depend on their current frame. Type 3 at frame 3 maps to group 1 and can
		// be stood on, but at frame 33 it maps to group 10 and cannot.
		return ( group = cellTypeGroup[ animFrames[cell] ] ) <= 7 && group > 0;
	}

	public final byte getCell( int x, int y )
	{
		// The position must lie inside the 1024x1024 level, since the index is not range-checked.
		return (byte) ( cells[ ((y>>5)<<5)+(x>>5) ] - 1 );
	}

	public final byte getOverlay( int x, int y )
	{
		// Same lookup, but in the object half of cells.
		return (byte) ( cells[ (1<<10)  + ((y>>5)<<5)+(x>>5) ] - 1 );
	}

	public final void setCell( int x, int y, byte value )
	{
		// Stores the value plus one, the encoding getCell undoes.
		cells[ ((y>>5)<<5)+(x>>5) ] = (byte) ( value + 1 );
	}




	// Centres the camera on the Stage position, kept inside the level
	public final void updateCamera()
	{
		// 88 is half the 176-pixel width, so the player is centred horizontally; vertically it
		// sits 127 pixels below the top.
		cameraX = (Stage.playerX - 88);
		cameraY = (Stage.playerY - 110 - 17);

		if( cameraX < 0 )
			cameraX = 0;
		if( cameraY < 0 )
			cameraY = 0;

		// 848 = 1024 - 176 and 804 = 1024 - 220 keep the view inside the level, so at cameraX 848
		// drawMap reads only columns 26 to 31.
		if( cameraX > 848 )
			cameraX = 848;
		if( cameraY > 804 )
			cameraY = 804;
	}

	// Draws the background from a fixed tile pattern
	public final static void drawBackground(Graphics g)
	{
		byte pattern[] = new byte [] {
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 5, 0,
			0, 0, 0, 0, 0, 0,
			0, 7, 0, 0, 0, 0,
			17, 18, 17, 18, 17, 18,
		};
		int xx, yy, patternIndex = 0;
		byte tile;

		// Picks the start so the last pattern row lands at the bottom. (10*32 - 248)/32*6 = 12,
		// and the 8 rows of 6 tiles drawn use entries 12 to 59.
		patternIndex = ( pattern.length/6*32 - 220 - 28 )/32*6;
		for( yy = -32+4; yy < 220; yy += 32 )
		{
			for( xx = -32+24; xx < 176; xx += 32 )
			{
				g.setClip( xx, yy, 32, 32 );
				g.clipRect( 0, 0, 176, 220 );
				tile = pattern[ patternIndex++ ];
				if( patternIndex >= pattern.length )
					patternIndex = 0;
				// Shifting the strip image left by tile*32 places that tile inside the 32x32 clip.
				g.drawImage( tiles, xx-(tile<<5), yy, Graphics.TOP|Graphics.LEFT );
			}
		}
		g.setClip( 0, 0, 176, 220 );
	}

	// Draws the visible part of the map row by row, with the sprites
	// of every row painted after its tiles
	public final void drawMap( Graphics g )
	{
		// cameraX & 31 and cameraY & 31 are the parts of the first cell scrolled off screen, so
		// drawing starts that many pixels left of and above zero.
		int posX, posY,
			x, y, offsetX= cameraX & 31,
				  startIdx=cameraX>>5,
				  idx, idy=cameraY>>5, cell;

		for( posY=-(cameraY & 31); posY < 220; posY+=32, idy++ )
		{
			for( posX=-offsetX, idx=startIdx; posX < 176; posX+=32, idx++ )
			{
				g.setClip( 0, 0, 176, 220 );
				g.clipRect( posX, posY, 32, 32 );

				// Stored values at or below zero draw tile -cell directly, without animation.
				if( ( cell = cells[ (idy<<5)+idx ] - 1 ) < 0 )
					g.drawImage( tiles, posX-(-cell<<5), posY, Graphics.TOP|Graphics.LEFT );
				else if( cell <= 12 )
				{
					// Types 1 to 12 animate through cellTypeGroup, while type 0 stays a plain
					// tile.
					if( cell != 0 )
						cell = cellTypeGroup[ animFrames[cell] ];

					if( cell > 9 )
					{
						cell -= 9;
						g.drawImage( tiles, posX-(cell<<5), posY, Graphics.TOP|Graphics.LEFT );
					}
					else
					{
						g.drawImage( tiles, posX, posY, Graphics.TOP|Graphics.LEFT );

						// label
						if( cell > 0 )
						{
							--cell;
							// Label width is the gap between neighbouring offsets. Group 1 gives w
							// = 9 - 0 = 9, centred at posX + 11.
							final int w = labelOffsets[cell+1] - labelOffsets[cell];
							x = posX + ( 32 - w )/2;
							y = posY + 5;
							// Narrowing the clip to one label shows only that slice of labelImage.
							g.clipRect( x, y, w, 21);
							g.drawImage( labelImage, x-labelOffsets[cell], y,
										 Graphics.TOP|Graphics.LEFT );
						}
					}
				}
				else
				{
					// draw item
					cell -= 9;
					// Items above 12 use tile cell - 9. Type 19 draws tile 10 and then gets the
					// overlay from overlayColumns[0].
					g.drawImage( tiles, posX-(cell<<5), posY, Graphics.TOP|Graphics.LEFT );

					///// Draw overlays
					if(cell >= 10 && cell <= 14)
					{
						cell=overlayColumns[cell-10];
						{
							// The overlay goes into the cell above, which needs its own clip.
							int overlayY = posY-32;
							g.setClip( 0, 0, 176, 220 );
							g.clipRect( posX, overlayY, 32, 32 );
							g.drawImage( itemTiles, posX-(cell<<5), overlayY, Graphics.TOP|Graphics.LEFT );
							
							if(cell == 5){ // this overlay reaches two rows up
								overlayY = posY-64;
								g.setClip( 0, 0, 176, 220 );
								g.clipRect( posX, overlayY, 32, 32 );
								g.drawImage( itemTiles, posX-32, overlayY, Graphics.TOP|Graphics.LEFT );
							}
						}
					}
				}
			}

			// A row's sprites are painted after its tiles, so they cover that row while the tiles
			// of later rows paint over them.
			Sprite.renderRow( g, idy );
		}
		// Sprites whose row lies just below the view can still reach up into it; the check keeps
		// idy inside rowIndex.
		if( idy < 32 )
		Sprite.renderRow( g, idy );
		// overlays of the rows below the screen that reach up into it
		for( ; posY < 992 && posY < 284; posY+=32, idy++ )
		{
			// Running while posY is below 284, two rows past the 220-pixel bottom, catches
			// overlays that reach up by two rows.
			for( posX=-offsetX, idx=startIdx; posX < 176; posX+=32, idx++ )
			{
				g.setClip( 0, 0, 176, 220 );
				g.clipRect( posX, posY, 32, 32 );

				if( ( cell = cells[ (idy<<5)+idx ] - 1 ) > 12 )
				{
					cell -= 9;
					
						if(cell >= 10 && cell <= 14)
						{
							cell=overlayColumns[cell-10];
							{
								int overlayY = posY-32;
								g.setClip( 0, 0, 176, 220 );
								g.clipRect( posX, overlayY, 32, 32 );
								g.drawImage( itemTiles, posX-(cell<<5), overlayY, Graphics.TOP|Graphics.LEFT );
								
								if(cell == 5){ // this overlay reaches two rows up
									overlayY = posY-64;
									g.setClip( 0, 0, 176, 220 );
									g.clipRect( posX, overlayY, 32, 32 );
									g.drawImage( itemTiles, posX-32, overlayY, Graphics.TOP|Graphics.LEFT );
								}
							}
						}
				}
			}
		}
		g.setClip( 0, 0, 176, 220 );
	}


	static int lastDelta;

	final void updateAnimations( int deltaTime )
	{
		lastDelta = deltaTime;
		animTimerA += lastDelta;
		animTimerB += lastDelta;

		if( animTimerA > animPeriodA )
		{
			// The modulo drops any extra whole periods, so there is at most one step per call; a
			// delta of 500 from zero leaves animTimerA at 60 after one step.
			animTimerA %= animPeriodA;
			// Even cell types step on timer A and odd ones on timer B, so neighbouring types drift
			// apart; frames wrap to 0 after the 37 entries of cellTypeGroup.
			for( int i = 0; i < animFrames.length; i+=2 )
			{
				// Cycle an animation frame:
				// cycle animations frames incrementally
				if( ++animFrames[i] >= cellTypeGroup.length )
					animFrames[i] = 0;
			}
		}
		if( animTimerB > animPeriodB )
		{
			animTimerB %= animPeriodB;
			for( int i = 1; i < animFrames.length; i+=2 )
			{
				// Cycle an animation frame:
				// cycle animations frames incrementally
				if( ++animFrames[i] >= cellTypeGroup.length )
					animFrames[i] = 0;
			}
		}
	}

}
