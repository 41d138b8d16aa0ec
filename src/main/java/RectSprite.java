/*
 * Draws a rectangle, filled or outlined, in an RGB colour held as a three-element array. The
 * rectangle is offset from the point passed to draw by the first two bounds values. getHitBounds
 * returns the same array as getBounds.
 */
import javax.microedition.lcdui.Graphics;

public class RectSprite implements Drawable {

	public RectSprite(int x, int y, int len, int thick) {

		bounds = GameCanvas.makeRect(x, y, len, thick);
	}

	public RectSprite() {
		this(0, 0, 0, 0);
	}

	public boolean draw(Graphics g, int x, int y) {
		g.setColor(color[0], color[1], color[2]);
		if (this.isFilled()) {
			g.fillRect((bounds[0] + x), (bounds[1] + y), bounds[2], bounds[3]);
		} else {
			g.drawRect((bounds[0] + x), (bounds[1] + y), bounds[2], bounds[3]);
		}
		return true;
	}

	public void setBounds(int x, int y, int width, int height) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	public int[] getHitBounds() {
		return getBounds();
	}

	/**
	 * Falls back to ChildContainer.ZERO_BOUNDS when bounds is null. setBounds writes into the
	 * existing array and has no such fallback.
	 */
	public int[] getBounds() {
		if (bounds != null) {
			return bounds;
		}
		return ChildContainer.ZERO_BOUNDS;
	}

	public void setColor(int[] c) {
		color = c;
	}

	public int[] getColor() {
		return color;
	}

	public void setFilled(boolean f) {
		filled = f;
	}

	public boolean isFilled() {
		return filled;
	}

	public int[] bounds;
	public int[] color = GameCanvas.colorBlack;

	public boolean filled = true;
	public boolean drawPending = true;

}
