/**
 * Fixed-point vertical bounce. gravity is added to the velocity each update, and crossing
 * floor while moving down bounces. Attribute 2 of 90800 means landed and stops updates.
 */
public class Ball extends Constraint {
	
	/**
	 * Fixed-point velocity added to position each update, so positive values move the owner down
	 * the screen.
	 */
	private int fixedVelocity;
	private int bounceCount;
	/**
	 * Fixed-point copy of the owner's y, so sub-pixel motion carries over between updates.
	 */
	private int position;
	private int gravity = GameCanvas.FIXED_HALF;
	private int damping = 409;
	private int threshold = GameCanvas.toFixed(10);
	private int floor = Integer.MAX_VALUE;
	private int maxBounces = 13;
	/**
	 * Holds the owner's whole-pixel y between updates and the fixed-point start position within an
	 * update.
	 */
	private int lastPos = Integer.MAX_VALUE;
	
	public Ball( Actor owner ) {
		super(owner, 16);
		setAttribute(3, 0);
		setAttribute(2, 90801);
		// Attribute 0 mirrors floor in whole pixels.
		super.setAttribute(0, GameCanvas.fromFixed(floor));
		this.position = GameCanvas.toFixed(super.owner.position[1]);
	}

	public final void update() {
		if ( getAttribute(2) == 90800 )
			return;
		// If something else moved the owner since the last update, restart from its new y instead
		// of the stored position.
		if ( super.owner.position[1] != lastPos ) {
			position = GameCanvas.toFixed(super.owner.position[1]);
		}
		lastPos = position;
		int oldVel = fixedVelocity;
		position = position + fixedVelocity;
		if ( position >= floor && fixedVelocity > 0 ) {
			// 13 means no bounce limit
			if  ( bounceCount >= maxBounces && maxBounces != 13 ) {
				// Attribute 4 equal to 9 lands on floor; otherwise the owner is only notified with
				// 10 and position is left past floor.
				if ( getAttribute(4) == 9 ) {
					landAt(floor);
				} else {
					notifyOwner(10);
				}
			} else {
				// overshoot is how far it passed floor. drag is the fraction of the last step taken
				// before reaching it.
				int overshoot = position - floor;
				int lastDis = floor - lastPos;
				int drag;
				if ( oldVel != 0 ) {
					// Example: 2 units above floor with a velocity of 8 units gives drag of a
					// quarter unit, so a quarter of gravity is added before the turn.
					drag = GameCanvas.fixedDiv(lastDis, oldVel);
				} else {
					drag = GameCanvas.FIXED_UNIT;
				}
				fixedVelocity += Math.abs(GameCanvas.fixedMul(gravity, drag));
				fixedVelocity -= damping;
				// Damping takes a fixed amount off at each bounce; once the rebound speed would be
				// zero or less, the ball settles at floor.
				if ( fixedVelocity <= 0 ) {
					landAt(floor);
				} else {
					// Flipping the sign sends it upward; then gravity is added again, plus the
					// share of it for the part of the step after contact.
					fixedVelocity = 0 - fixedVelocity;
					fixedVelocity += gravity;
					if ( drag != GameCanvas.FIXED_UNIT ) {
						fixedVelocity += Math.abs(GameCanvas.fixedMul(gravity, (GameCanvas.FIXED_UNIT - drag)));
					}
					// Reflects the overshoot back above floor.
					position = floor - overshoot;
					notifyOwner( 8 );
					bounceCount++;
				}
			}
		} else {
			fixedVelocity += gravity;
		}
		// Only the owner's pixel y is written; position keeps the fraction for the next update.
		super.owner.position[1] = GameCanvas.fromFixedRounded(position);
		lastPos = super.owner.position[1];
	}
	
	/**
	 * Stops motion and sets attribute 2 to 90800, so update returns at once from then on.
	 */
	private final void landAt(int yPos) {
		fixedVelocity = 0;
		position = yPos;
		setAttribute(2, 90800);
		notifyOwner(9);
	}
	
	/**
	 * Codes not handled here fall through to Constraint.
	 */
	public final int getAttribute( int code ) {
		switch( code ) {
			case 3: {
				return GameCanvas.fromFixed(fixedVelocity);
			}
			case 10220220: {
				return fixedVelocity;
			}
			case 21100210: {
				return gravity;
			}
			case 21100211: {
				return damping;
			}
			case 21100212: {
				return threshold;
			}
			case 21100213: {
				return floor;
			}
			case 21100214: {
				return maxBounces;
			}
			case 21100216: {
				return position;
			}
		}
		return super.getAttribute(code);
	}

	public final boolean setAttribute(int code, int value) {
		switch( code ) {
			case 2: {
				// Value 90803 restarts the bounce count and sets state to 90801.
				if ( value == 90803 ) {
					bounceCount = 0;
					state = 90801;
					return true;
				}
				break;
			}
			case 3: {
			    // Code 3 takes whole units and converts them; code 10220220 takes the raw
			    // fixed-point value.
			    fixedVelocity = GameCanvas.toFixed(value);
			    return true;
			}
			case 10220220: {
			    fixedVelocity = value;
			    return true;
			}
			case 21100210: {
				gravity = value;
				return true;
			}
			case 21100211: {
				damping = value;
				return true;
			}
			case 21100212: {
				threshold = value;
				return true;
			}
			case 21100213: {
				floor = value;
				super.setAttribute(0, GameCanvas.fromFixed(floor));
				return true;
			}
			case 21100214: {
				maxBounces = value;
				return true;
			}
			case 21100216: {
				position = value;
				return true;
			}
		}
		return super.setAttribute(code, value);
	}
}
