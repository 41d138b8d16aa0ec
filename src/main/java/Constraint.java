/**
 * Holds a range, velocity, state and limit action for one Actor, read and written by small integer
 * keys through setAttribute and getAttribute, while subclasses supply update. Setting either end
 * of the range calls the owner's updateBounds, so the owner is assigned before any attribute.
 */
public abstract class Constraint {

	public int kind = 17;
	public int state = 18;
	public int minValue;
	public int maxValue;

	public int limitAction;
	public int velocity;
	public Actor owner;

	public Constraint(Actor o, int type) {

		this.owner = o;
		this.kind = type;
		// Type 15 or 16 pins both ends of the range to the owner's current x or y position. Any
		// other type leaves the range open, from Integer.MIN_VALUE / 2 up to Integer.MAX_VALUE.
		switch (type) {

		case 15:
			setAttribute(1, owner.position[0]);
			setAttribute(0, owner.position[0]);
			break;
		case 16:
			setAttribute(1, owner.position[1]);
			setAttribute(0, owner.position[1]);
			break;
		default:
			setAttribute(1, Integer.MIN_VALUE / 2);
			setAttribute(0, Integer.MAX_VALUE);
			break;
		}
	}

	public boolean setAttribute(int index, int value) {
		switch (index) {
		case 3:
			this.velocity = value;
			return true;
		case 4:
			this.limitAction = value;
			return true;
		case 1:
			this.minValue = value;
			owner.updateBounds();
			return true;
		case 0:
			this.maxValue = value;
			owner.updateBounds();
			return true;
		case 2:
			this.state = value;
			return true;
		default:
			break;

		}
		return false;
	}

	public int getAttribute(int index) {
		switch (index) {
		case 3:
			return this.velocity;
		case 4:
			return limitAction;
		case 1:
			return minValue;
		case 0:
			return maxValue;
		case 2:
			return state;
		case 5:
			return kind;
		}
		// Unknown keys give -1. Key 5 reads kind, but setAttribute has no key that writes it.
		return -1;
	}

	public final void notifyOwner(int rule) {
		if (owner.listener != null){
			owner.listener.contains(owner, kind, rule);
		}
	}

	public abstract void update();

}
