/*
 * Draws a non-negative integer as a row of digit frames from one Animation, selecting each digit
 * with setFrameIndex and stepping right by digitAdvance. setValue wraps or caps the number below
 * 10^digits. setZeroMode and setHighlight decide how leading zeros appear. getBounds reports a
 * width of maxDigits digit steps.
 */
import javax.microedition.lcdui.Graphics;

public class NumberDisplay extends Actor {

	public NumberDisplay(int x, int y, int digits, Animation a) {
		super(x, y);
		setAnimation(a);
		this.getAnimation().finish();
		maxValue = GameCanvas.intPow(10, digits);
		maxDigits = digits;
		position[0] = x;
		position[1] = y;

		value = 0;

		this.getAnimation().initBounds();
		digitAdvance = this.getAnimation().getBounds()[2];
		bounds[2] = digitAdvance * digits;
		bounds[3] = this.getAnimation().getBounds()[3];
		this.setFlag(1024, false);
	}

	/**
	 * Example with 3 digits: in the default MODE_FIT, 1234 shows as 234, any other mode caps it at
	 * 999, and negatives show as 0.
	 */
	public void setValue(int i) {
		rawValue = i;
		if (displayMode == MODE_FIT) {

			value = i % maxValue;
		} else {

			value = i;
			if (value >= maxValue) {
				value = maxValue - 1;
			}
		}
		if (value < 0) {
			value = 0;
		}
	}

	/**
	 * digitAdvance is reset to the frame width before dx is added, so repeated calls do not add
	 * up.
	 */
	public void addSpacing(int dx) {
		digitAdvance = this.getAnimation().getBounds()[2];
		digitAdvance += dx;
	}

	public boolean drawSelf(int x, int y, Graphics g) {
		int curValue = value;
		int curX = x;
		int curDigit;
		int digitLeft = maxValue / 10;

		curX += xOffset;
		while (digitLeft >= 1) {
			curDigit = curValue / digitLeft;
			curValue -= curDigit * digitLeft;
			// Example for 42 with 3 digits: MODE_HIDDEN, the default, draws 042. MODE_SHOWN with
			// highlight 1 leaves the first slot blank and then draws 42. Any other setting draws
			// 42 from the first slot.
			if (zeroMode != MODE_HIDDEN && digitLeft != 1
					&& value < digitLeft * 10 && curDigit <= 0) {
				if (zeroMode == MODE_SHOWN && highlight == 1) {
					curX += digitAdvance;
				}
			} else {
				this.getAnimation().setFrameIndex(curDigit);
				this.getAnimation().draw(g, curX, y);
				curX += digitAdvance;

			}
			digitLeft /= 10;

		}
		return true;

	}

	public void setZeroMode(int flag) {
		zeroMode = flag;

	}

	public int[] getBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}
		bounds[0] = super.position[0] + this.getAnimation().getBounds()[0];
		bounds[1] = super.position[1] + this.getAnimation().getBounds()[1];
		bounds[2] = maxDigits * digitAdvance;
		bounds[3] = this.getAnimation().getBounds()[3];
		return bounds;
	}

	public void setHighlight(int hl) {
		highlight = hl;
	}

	public int xOffset;
	public int position[] = {
			0, 0
	};

	public int[] bounds = new int[4];
	public int value;

	private int rawValue = 0;
	private int highlight = 0;
	private int zeroPadded = 0;
	public int digitAdvance;
	public static int MODE_HIDDEN = 0;
	public static int MODE_SHOWN = MODE_HIDDEN + 1;
	public static int MODE_FIT = MODE_SHOWN + 1;
	public static int MODE_PAD = MODE_FIT + 1;
	private int zeroMode = MODE_HIDDEN;
	private int displayMode = MODE_FIT;
	public int maxValue;
	public int maxDigits;

	private int scale = 1;
}
