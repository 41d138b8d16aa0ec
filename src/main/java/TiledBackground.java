import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 *Used to Tile objects accross a spacific area.
 */
public class TiledBackground extends Actor {

	private static int[] tempBounds = new int[4];	//temp storage for frame bounds
	private static int[] tempBounds2 = new int[2];	//temp storage for this sprite's origin relative to its position
	public static int mode = 0;
	public static int cellWidth = 4;
	public static int cellDepth = 4;
	public static int cellHeight = 4;
	private short[] scale = new short[2];
	private int[] scratch = new int[4];
	private static java.util.Hashtable cacheTable;
	
	static {
		TiledBackground.initCache();
	}
	
	public static void initCache() {
		TiledBackground.cacheTable = new Hashtable();
	}
	
	public static void resetCache() {
		TiledBackground.initCache();
	}
    
	/**
	 * Basic constructor; pass to super, clear the cached bounds
	 */ 
	public TiledBackground() {
		super();
		this.boundsBuffer = null;
		// tiles across and down, from the cell counts set before it is built
		this.scale[0] = (short) cellWidth;
		this.scale[1] = (short) cellHeight;
	}

	/**
	 * recomputes the bounds when an animation is attached
	 */
	public void setAnimation(Animation previous) {
		super.setAnimation(previous);
		this.boundsBuffer = null;
		this.boundsBuffer = this.getBounds();
		this.updateBounds();
	}

	// tiles the current frame over this object's bounds, skipping tiles outside the visible canvas area
	public boolean drawSelf(int x, int y, Graphics g) {
		Drawable f = getAnimation().getCurrentFrame();
		this.getBounds();
		TiledBackground.tempBounds2[0] = this.boundsBuffer[0] - this.position[0];
		TiledBackground.tempBounds2[1] = this.boundsBuffer[1] - this.position[1];
		TiledBackground.tempBounds = f.getHitBounds();

		//GET THE BOUNDRIES and initial x,y positions for tiling
		int minx = (TiledBackground.tempBounds2[0] - TiledBackground.tempBounds[0]);
		int miny = (TiledBackground.tempBounds2[1] - TiledBackground.tempBounds[1]);
		int maxx = TiledBackground.tempBounds2[0] + this.boundsBuffer[2];
		int maxy = TiledBackground.tempBounds2[1] + this.boundsBuffer[3];
		int xi = minx;
		int yi = miny;
		int minCellX = (0 - TiledBackground.tempBounds[0]) - x;
		int minCellY = (0 - TiledBackground.tempBounds[1]) - y;
		int maxCellX = minCellX + GameCanvas.canvasWidth;
		int maxCellY = minCellY + GameCanvas.canvasHeight;
		
		// Skip whole tiles left of the visible area; integer division keeps xi on the tile grid,
		// e.g. minx -10, minCellX 25, width 8 gives xi = -10 + 32 = 22.
		if(xi < minCellX) {
			// A zero tile width from getHitBounds throws ArithmeticException here.
			xi += ((minCellX - minx) / TiledBackground.tempBounds[2]) * TiledBackground.tempBounds[2];
		}if(yi < minCellY) {
			yi += ((minCellY - miny) / TiledBackground.tempBounds[3]) * TiledBackground.tempBounds[3];
		}
		
		
		
		g.clipRect(TiledBackground.tempBounds2[0]+x, TiledBackground.tempBounds2[1]+y, this.boundsBuffer[2], this.boundsBuffer[3]);
		// Rows stop at whichever comes first, the object's bottom edge or the canvas bottom.
		while((yi+TiledBackground.tempBounds[1]) < maxy  && yi < maxCellY) {
			
			while(((xi+TiledBackground.tempBounds[0]) < maxx ) && (xi < maxCellX)){
				f.draw(g, xi+x, yi+y);
				xi += TiledBackground.tempBounds[2];
		    }yi += TiledBackground.tempBounds[3];
			// Each new row restarts at minx, not the skipped start, so columns left of the canvas
			// are drawn again on later rows.
			xi = minx;
		}g.setClip(GameCanvas.clipBounds[0],GameCanvas.clipBounds[1],GameCanvas.clipBounds[2],GameCanvas.clipBounds[3]);
		return true;
	}

	public int[] getBounds() {
    	if(this.boundsBuffer == null) {
			this.boundsBuffer = new int[4];
			// Size is the frame size times scale, the cell counts taken when it was built.
			this.boundsBuffer[2] = this.getAnimation().getFrameBounds()[2] * this.scale[0];
			this.boundsBuffer[3] = this.getAnimation().getFrameBounds()[3] * this.scale[1];
			this.boundsBuffer[0] = (0 - (this.boundsBuffer[2] / 2)) + this.position[0];
			this.boundsBuffer[1] = (0 - (this.boundsBuffer[3] / 2)) + this.position[1];
		}
    	else {
			// Width and height stay cached; only the origin follows position, centred on it, e.g.
			// width 20 at x 100 gives 90.
			this.boundsBuffer[0] = (0 - (this.boundsBuffer[2] / 2)) + this.position[0];
			this.boundsBuffer[1] = (0 - (this.boundsBuffer[3] / 2)) + this.position[1];
		}
		return this.boundsBuffer;
	}
	
	public int[] getCachedBounds() {
		int[] bounds = this.getBounds();
		// Copies into scratch so callers cannot alter the live bounds array.
		System.arraycopy(bounds, 0, this.scratch, 0, 4);
		return this.scratch;
	}
}
