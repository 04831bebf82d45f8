/*
 * Keeps every live sprite in one static array sorted by y plus offset, with an index of where
 * each 32-pixel map row's sprites begin. Positions are pixels shifted left by 16, so shifting
 * right by 21 gives a cell index. sortAndIndex rebuilds the index after sprites move; renderRow
 * and spriteAt both read that index. clearAll empties the list and the index.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
	private static Sprite [] sprites = new Sprite[100];
	private static int spriteCount = 0;

	// First sprite index and sprite count of every map row
	private static short [] rowIndex = new short [32*2];

	protected int x, y;
	protected int offset = 0;

	Sprite()
	{
		// Registration happens in the constructor, so every subclass instance joins the list.
		sprites[spriteCount++] = this;
	}

	public abstract void reset();
	public abstract void update( int dt );
	protected abstract void paint( Graphics g );

	public final static void clearAll()
	{
		spriteCount = 0;
		for( int i = 0; i < sprites.length; i++ )
		{
			if( sprites[i] != null )
				sprites[i].reset();
			sprites[i] = null;
		}

		// Reset rowIndex info
		for( int i = 0; i < 32; i++ )
		{
			rowIndex[i] = -1;
			rowIndex[i+32] = 0;
		}
	}
	
	public final static void sortAndIndex()
	{
		// Insertion sort
		for( int i = 1; i < spriteCount ; i++ )
		{
			Sprite v = sprites[i];
			int j = i - 1;
			// Ascending order keeps each row's sprites next to each other, which the row index
			// relies on.
			while( j >= 0 && (sprites[j].y + sprites[j].offset) > (v.y + v.offset) )
			{
				sprites[j+1] = sprites[j];
				j--;
			}
			sprites[j+1] = v;
		}

		// Reset rowIndex info
		for( int i = 0; i < 32; i++ )
		{
			rowIndex[i] = -1;
			rowIndex[i+32] = 0;
		}

		// Set rowIndex
		for( short idx = 0; idx < spriteCount; idx++ )
		{
			// Rows outside 0 to 31 stay out of the index, so renderRow and spriteAt never see
			// them.
			int idy = ( sprites[idx].y+sprites[idx].offset ) >> 21;
			if( idy >= 0 && idy < 32 )
			{
				if( rowIndex[idy] < 0 )
					rowIndex[idy] = idx;
				rowIndex[32+idy]++;
			}
		}
	}

	public final static void renderRow( Graphics g, int row )
	{
		final short idx = rowIndex[row];
		final short cnt = rowIndex[32+row];
		// Only sprites within 32 pixels of the view horizontally are painted.
		final int from = ( GameWorld.cameraX - 32 ) << 16;
		final int to = ( GameWorld.cameraX + 32 + 176 ) << 16;
		for( int i = 0; i < cnt; i++ )
			if( sprites[idx+i].x >= from &&
					sprites[idx+i].x <= to  )
				sprites[idx+i].paint( g );
	}

	public final static void updateAll( int dt )
	{
		for( int i = 0; i < spriteCount; i++ )
			sprites[i].update( dt );
	}

	public final static Sprite spriteAt( int col, int row, Sprite except )
	{
		final short first = rowIndex[row];
		final short cnt = rowIndex[32+row];
		// An empty row has count 0, so its start index of -1 is never read.
		for( int i = 0; i < cnt; i++ )
			if( sprites[first+i] != except && (sprites[first+i].x>>21) == col )
				return sprites[first+i];
		return null;
	}
}
