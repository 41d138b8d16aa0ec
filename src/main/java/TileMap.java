import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TileMap implements Drawable 
{
	private Vector regions = new Vector();
	private Vector palettes = new Vector();
	private byte[][] cells; //signed bytes from -127 to 127, for look-up table
	private RectSprite[] regionArray;
	private int rows;
	private int cols;
	private int cellWidth;
	private int cellHeight;
	private int[] bounds;
	
	/**
	 * The file starts with a short, then a table of shorts holding the absolute byte offset of
	 * each map; index 3 reads the offset at bytes 8 and 9.
	 */
	public static TileMap load(String fileName, int index, int width, int height) throws IOException 
	{
		// read in a short from 2*index + 2 relative to the beginning of the file
		DataInputStream inputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(fileName));
		// skip the first short and the index * short
		inputStream.skipBytes(2*index+ 2);
		final short index2 = inputStream.readShort();
		inputStream.close();
		
		// re-track the index2 short relative to the beginning of the file
		inputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(fileName));
		inputStream.skipBytes(index2);
		return new TileMap(inputStream, width, height);
	}

	public TileMap(final InputStream inputStream, final int width, final int height) throws IOException 
	{
		// number of columns and rows, stored as signed bytes
		final DataInputStream input = new DataInputStream(inputStream);
		// Stored as a signed byte plus 127, giving 0 to 254; zero columns or rows makes the
		// division below throw.
		cols = input.readByte() + 127;
		rows = input.readByte() + 127;		
		// Integer division can shrink the map: width 240 with 7 columns gives 34 pixel cells and a
		// 238 pixel map.
		cellWidth = (width / cols);
		cellHeight = (height / rows);
		cells = new byte[cols][rows];
		
		// set every cell to a value outside the region index range (empty)
		for(int i = 0; i < cols; i++)
		{
			for(int j = 0; j < rows; j++)
			{
				// 127 marks an empty cell. Draw skips any index of 127 or more, so only the first
				// 127 regions can show.
				cells[i][j] = Byte.MAX_VALUE;
			}
		}
		
		int tableIndexTemp = 0;
		bounds = new int[]{0 - cols * cellWidth / 2, 0 - rows * cellHeight / 2, cols * cellWidth, rows * cellHeight};
				
		// Create a vector of palettes from inputStream
		final int paletteLength = input.readInt();
		for (int i = 0; i < paletteLength; i++)
		{
			final int[] palette = new int[] {input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte()};
			palettes.addElement(palette);
		}
		
		// Create a vector of regions
		final int regionLength = input.readInt();
		for (int i = 0; i < regionLength; i++)
		{	
			// palette indexes have to be converted from signed to unsigned bytes
			int paletteIndex = input.readByte() + 127;
			
			int x = input.readByte() + 127;
			int y = input.readByte() + 127;
			final int width1 = input.readByte() + 127;
			final int height1 = input.readByte() + 127;
												
			// Region rectangles are given in cells and turned into pixels relative to the centred
			// bounds.
			final RectSprite region = new RectSprite(bounds[0] + x * cellWidth, bounds[1] + y * cellHeight, width1 * cellWidth, height1 * cellHeight);
			region.setColor((int[])palettes.elementAt(paletteIndex));
			// Add to vector of regions
			regions.addElement(region);
			
			// Set the look-up table based on the set regions
			final int startX = x;
			final int startY = y;
			while(x < startX + width1)
			{
				while(y < startY + height1)
				{
					// (signed byte table to unsigned byte index)
					cells[x][y] = (byte) (tableIndexTemp - 128);
					y++;
				}
				y = startY;
				x++;
			}
			tableIndexTemp++;
		}
		inputStream.close();

		// Initialize the regionArray to be drawn
		regionArray = new RectSprite[regions.size()];
		for(int i = 0; i < regions.size(); i++)
		{
			regionArray[i] = (RectSprite) regions.elementAt(i);
		}
	}

	public boolean draw(Graphics g, int x, int y)
	{
		final int[] bounds = getBounds();
		final int minCol = 0;
		final int minRow = 0;
		final int rows = this.rows;
		final int cols = this.cols;
		int col = minCol;
		int row = minRow;
		// cell range covered by the screen
		final int firstCol = (0 - bounds[0] - x) / cellWidth;
		final int firstRow = (0 - bounds[1] - y) / cellHeight;
		final int lastCol = firstCol + GameCanvas.screenWidth / cellWidth + cellWidth / 2;
		final int lastRow = firstRow + GameCanvas.screenHeight / cellHeight + cellHeight / 2;
		if(minCol < firstCol)
		{
			col = firstCol;
		}
		if(minRow < firstRow)
		{
			row = firstRow;
		}
		final int startCol = col;
		final int startRow = row;
		// draw each visible region only once
		while((row < rows) && (row < lastRow))
		{
			for(; (col < cols) && (col < lastCol); col++)
			{
				final int index = cells[col][row] + 128;
				if(index < Byte.MAX_VALUE)
				{
					final RectSprite region = regionArray[index];
					if(region.drawPending)
					{
						region.draw(g, x, y);
						region.drawPending = false;
					}
				}
			}
			row++;
			// Later rows restart at column 0, not at firstCol.
			col = minCol;
		}
		// mark the regions in view as drawable again
		int resetCol = startCol;
		int resetRow = startRow;
		// The reset pass uses <= so it covers every cell the draw pass visited; a region left
		// false would vanish next frame.
		while((resetRow < rows) && (resetRow <= lastRow))
		{
			for(; (resetCol < cols) && (resetCol <= lastCol); resetCol++)
			{
				final int index = cells[resetCol][resetRow] + 128;
				if(index < Byte.MAX_VALUE)
				{
					regionArray[index].drawPending = true;
				}
			}
			resetRow++;
			resetCol = minCol;
		}
		return(true);
	}

	public int[] getBounds() 
	{
		return(bounds);
	}

	public int[] getHitBounds() 
	{
		return(bounds);
	}



}
