/*
 * A solid rectangle sized in 16-pixel cells and centred on its position, drawn as shaded bands
 * from a shared static palette. collide tests overlap, then finds which edge a moving actor
 * crossed this frame by comparing its previous and current collision edges. It pushes that actor
 * back flush with the edge and returns a code naming the side. buildPalette must run before any
 * Blocker is drawn.
 */
import javax.microedition.lcdui.Graphics;

public class Blocker extends Actor {
	
	private int rows;
	private int columns;
	
	public static int[] startColor = {255, 192, 0};
	public static int[] colorStep = {0, 40, 0};
	public static int[][] palette;
	
	private int limit = 240;
	private byte[] results = new byte[4];
	private int[] bounds;
	private short[] edges = new short[4];
	
	/**
	 * palette[0] is startColor itself, not a copy, so later changes to startColor show in entry 0;
	 * each next entry is the previous one passed through subtractClamped with colorStep.
	 */
	public static void buildPalette() {
		palette = new int[6][3];
		int[] tmp = startColor;
		for ( int i = 0; i < 6; i++ ) {
			palette[i] = tmp;
			tmp = GameCanvas.subtractClamped(tmp, colorStep);
		}
	}
	
	public Blocker() {
		
	}
	
	public Blocker(int x, int y, Animation scene, short width, short height) {
		// The Actor constructor calls updateBounds, which reaches the getBounds override below and
		// allocates bounds; bounds has no initializer, so that array survives and can be filled
		// here.
		super(x, y);
		// Example: x 100 and width 3 give left 76 and width 48, so the edges run from 76 to 124.
		bounds[0] = (short)(x - (width * 16)/2);
		bounds[2] = (short)(width * 16);
		bounds[1] = (short)(y - (height * 16)/2);
		bounds[3] = (short)(height * 16);
		edges[0] = (short)bounds[0];
		edges[1] = (short)bounds[1];
		edges[2] = (short)(bounds[2] + bounds[0]);
		edges[3] = (short)(bounds[3] + bounds[1]);
		this.rows = height;
		this.columns = width;
		updateBounds();
	}
	
	public int collide(Actor a) {
		// Cleared so a call with no crossing returns 0.
		results[3] = (byte)0;
		if ( overlaps(a) ) {
			if ( a.getType() == 16 ) {
				// The calls are chained only for short-circuiting: sides are tried in order and
				// the first match wins. Actors of type 16 try top and bottom first, others left
				// and right first.
				if (hitTop(a) || hitBottom(a) || hitLeft(a) || hitRight(a))
					;
			} else if ( !hitLeft(a) )
				if ( hitRight(a) || hitTop(a) || hitBottom(a) )
					;
		}
		return results[3];
	}
	
	public boolean drawSelf(int x, int y, Graphics g) {
		// drawFrame passes position plus its offset, so w and h recover that offset and are added
		// to the world-space bounds.
		int w = x - position[0];
		int h = y - position[1];
		// Wider than tall gives four 4-pixel stripes, palette 1 to 4 from the top; otherwise four
		// nested full-height fills, each 2 pixels narrower per side.
		if ( columns > rows ) {
			g.setColor(palette[1][0], palette[1][1], palette[1][2]);
			g.fillRect(bounds[0] + w, bounds[1] + h, bounds[2], 4);
			g.setColor(palette[2][0], palette[2][1], palette[2][2]);
			g.fillRect(bounds[0] + w, bounds[1] + h + 4, bounds[2], 4);
			g.setColor(palette[3][0], palette[3][1], palette[3][2]);
			g.fillRect(bounds[0] + w, bounds[1] + h + 8, bounds[2], 4);
			g.setColor(palette[4][0], palette[4][1], palette[4][2]);
			g.fillRect(bounds[0] + w, bounds[1] + h + 12, bounds[2], 4);
		} else {
			g.setColor(palette[1][0], palette[1][1], palette[1][2]);
			g.fillRect(bounds[0] + w, bounds[1] + h, bounds[2], bounds[3]);
			g.setColor(palette[2][0], palette[2][1], palette[2][2]);
			g.fillRect(bounds[0] + w + 2, bounds[1] + h, bounds[2] - 4, bounds[3]);
			g.setColor(palette[3][0], palette[3][1], palette[3][2]);
			g.fillRect(bounds[0] + w + 4, bounds[1] + h, bounds[2] - 8, bounds[3]);
			g.setColor(palette[4][0], palette[4][1], palette[4][2]);
			g.fillRect(bounds[0] + w + 6, bounds[1] + h, bounds[2] - 12, bounds[3]);
		}
		// Palette 5 lines the bottom and right edges, palette 0 the top and left, each line
		// stopping one pixel short of the corners.
		g.setColor(palette[5][0], palette[5][1], palette[5][2]);
		g.drawLine(edges[0] + w + 1, edges[3] + h, edges[2] + w - 1, edges[3] + h);
		g.drawLine(edges[2] + w, edges[1] + h + 1, edges[2] + w, edges[3] + h - 1);
		g.setColor(palette[0][0], palette[0][1], palette[0][2]);
		g.drawLine(edges[0] + w + 1, edges[1] + h, edges[2] + w - 1, edges[1] + h);
		g.drawLine(edges[0] + w, edges[1] + h + 1, edges[0] + w, edges[3] + h - 1);
		return true;
	}
	
	public boolean hitTop( Actor a ) {
		int tBox = a.getPreviousBottom();
		int wy = a.getWorldBottom();
		int py = getWorldTop();
		// True only when the actor's collision bottom was at or above this top last frame and is
		// at or below it now.
		if ( tBox <= py && wy >= py ) {
			// The gap between drawn and collision bottoms keeps the collision bottom flush: drawn
			// bottom 50, collision bottom 48 and top 40 give alignBottom(42).
			a.alignBottom(py + (a.getBottom() - wy));
			// Vertical hits set type 16, so the next collide with this actor tries top and bottom
			// first.
			a.setType((byte)16);
			results[3] = 4;
			return true;
		}
		return false;
	}
	
	public boolean hitLeft(Actor a) {
		int tBox = a.getPreviousRight();
		int wx = a.getWorldRight();
		int px = getWorldLeft();
		if ( tBox <= px && wx >= px ) {
			a.alignRight(px + (a.getRight() - wx));
			a.setType((byte)15);
			results[3] = 6;
			return true;
		}
		return false;
	}
	
	public boolean hitBottom(Actor a) {
		int tBox = a.getPreviousTop();
		int wy = a.getWorldTop();
		int py = getWorldBottom();
		if ( tBox >= py && wy <= py ) {
			a.alignTop(py + (a.getTop() - wy));
			a.setType((byte)16);
			results[3] = 5;
			return true;
		}
		return false;
	}
	
	public boolean hitRight(Actor a) {
		int tBox = a.getPreviousLeft();
		int wx = a.getWorldLeft();
		int px = getWorldRight();
		if ( tBox >= px && wx <= px ) {
			a.alignLeft(px + (a.getLeft() - wx));
			a.setType((byte)15);
			results[3] = 7;
			return true;
		}
		return false;
	}

	/**
	 * Allocates on first call, which happens during Actor construction; getCollisionBox returns
	 * the same array, so drawn and collision bounds are one rectangle.
	 */
	public int[] getBounds() {
		if ( bounds == null ) {
			bounds = new int[4];
		}
		return bounds;
	}
	
	public int[] getCollisionBox() {
		return bounds;
	}
	
	
}
