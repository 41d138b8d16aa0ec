/**
 * Fixed-point vertical bounce. stiffness is added to velocity each update as gravity, and crossing
 * target while moving down bounces. Attribute 2 of 90800 means landed and stops updates.
 */
public class Ball extends Constraint {
	
	private int velocity3;
	private int bounceCount;
	private int position;
	private int stiffness = GameCanvas.FIXED_HALF;
	private int damping = 409;
	private int threshold = GameCanvas.toFixed(10);
	private int target = Integer.MAX_VALUE;
	private int maxBounces = 13;
	private int lastPos = Integer.MAX_VALUE;
	
	public Ball( Actor owner ) {
		super(owner, 16);
		setAttribute(3, 0);
		setAttribute(2, 90801);
		// Attribute 0 mirrors target in whole pixels.
		super.setAttribute(0, GameCanvas.fromFixed(target));
		this.position = GameCanvas.toFixed(super.owner.position[1]);
	}

	public final void update() {
		if ( (int)getAttribute(2) == 90800 )
			return;
		// Resyncs when something else has moved the owner.
		if ( super.owner.position[1] != lastPos ) {
			position = GameCanvas.toFixed(super.owner.position[1]);
		}
		lastPos = position;
		int oldVel = velocity3;
		position = position + velocity3;
		if ( position >= target && ((int)velocity3) > 0 ) {
			// 13 means no bounce limit
			if  ( (int)bounceCount >= maxBounces && (int)maxBounces != 13 ) {
				if ( getAttribute(4) == 9 ) {
					landAt(target);
				} else {
					notifyOwner(10);
				}
			} else {
				// tmp is the overshoot past target. drag is the fraction of the last step taken
				// before reaching it.
				int tmp = position - target;
				int lastDis = target - lastPos;
				int drag;
				if ( oldVel != 0 ) {
					drag = GameCanvas.fixedDiv(lastDis, oldVel);
				} else {
					drag = GameCanvas.FIXED_UNIT;
				}
				velocity3 += Math.abs(GameCanvas.fixedMul(stiffness, drag));
				velocity3 -= damping;
				if ( (int)velocity3 <= 0 ) {
					landAt(target);
				} else {
					velocity3 = 0 - velocity3;
					velocity3 += stiffness;
					// Adds gravity for the part of the step after the bounce.
					if ( drag != GameCanvas.FIXED_UNIT ) {
						velocity3 += Math.abs(GameCanvas.fixedMul(stiffness, (GameCanvas.FIXED_UNIT - drag)));
					}
					// Reflects the overshoot back above target.
					position = target - tmp;
					notifyOwner( 8 );
					bounceCount++;
				}
			}
		} else {
			velocity3 += stiffness;
		}
		super.owner.position[1] = GameCanvas.fromFixedRounded(position);
		lastPos = super.owner.position[1];
	}
	
	private final void landAt(int yPos) {
		velocity3 = 0;
		position = yPos;
		setAttribute(2, 90800);
		notifyOwner(9);
	}
	
	public final int getAttribute( int code ) {
		switch( code ) {
			case 3: {
				return GameCanvas.fromFixed(velocity3);
			}
			case 10220220: {
				return velocity3;
			}
			case 21100210: {
				return stiffness;
			}
			case 21100211: {
				return damping;
			}
			case 21100212: {
				return threshold;
			}
			case 21100213: {
				return target;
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
				// 90803 restarts bouncing by clearing the count. Other values go to Constraint.
				if ( value == 90803 ) {
					bounceCount = 0;
					tolerance = 90801;
					return true;
				}
				break;
			}
			case 3: {
			    velocity3 = GameCanvas.toFixed(value);
			    return true;
			}
			case 10220220: {
			    velocity3 = value;
			    return true;
			}
			case 21100210: {
				stiffness = value;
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
				target = value;
				super.setAttribute(0, GameCanvas.fromFixed(target));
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
