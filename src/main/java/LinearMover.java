/**
 * The <code>LinearMover</code> constraint moves an actor with constant
 * speed along the X axis or the Y axis between a lower and an upper limit,
 * and notifies the owner when a limit is reached.&nbsp; The actor either
 * turns back at the limit or, once the step limit has been passed, reacts
 * according to the constraint's limitAction setting.
 */
public class LinearMover extends Constraint {

  public int maxSteps = 13;
  public int stepCount = 0;
  public int position;
  public int lastPosition;
  public int minLimit;
  public int maxLimit;

  /**
   * The speed, in fixed point, added to the position on each update;
   * 0 stops the mover.
   */
  public int speed;

  /**
   * Constructs a new <code>LinearMover</code> object, passing the
   * <code>owner</code> to the Constraint super constructor, and
   * starting at rest with an unbounded range of movement.
   *
   * @param owner the Actor object this constraint should be attached to.
   * @param orientation the axis of motion (15 moves the first coordinate).
   */
  public LinearMover(Actor owner, int orientation) {
    super(owner, orientation);
    this.velocity = 0;

    /*
     * Start with "unending" range of motion, so we don't go crazy without
     * specific instructions.
     */
    this.speed = 0;
    // minValue starts at the smallest int and maxValue at the largest until the limits are set
    // through attributes 1 and 0.
    minValue = Integer.MIN_VALUE;
    maxValue = Integer.MAX_VALUE;
    minLimit = GameCanvas.FIXED_MIN;
    maxLimit = GameCanvas.FIXED_MAX;
    // Delay 10 selects the default overrun branch, which reopens the passed limit instead of
    // stopping or wrapping.
    limitAction = 10;
    // maxSteps 13 disables the overrun branch, so limits always bounce until another count is set
    // through attribute 10220222.
    maxSteps = 13;

    if (orientation == 15) {
      position = GameCanvas.toFixed(super.owner.position[0]);
    }
    else {
      position = GameCanvas.toFixed(super.owner.position[1]);
    }
  }

  /**
   * Repositions the referenced Actor object along the X or Y axis, and sends
   * a notification to the owner when a limit is reached.
   */
  public void update() {

    // A speed of zero leaves the owner untouched, so other code can move it freely.
    if (speed == 0) return;

    if (kind == 15) {
      // If other code moved the owner since the last update, restart from its pixel position,
      // dropping the sub-pixel remainder.
      if (lastPosition != super.owner.position[0]) {
        position = GameCanvas.toFixed(super.owner.position[0]);
      }
    }
    else {
      if (lastPosition != super.owner.position[1]) {
        position = GameCanvas.toFixed(super.owner.position[1]);
      }
    }

    position += speed;

    if (position < minLimit) {
      stepCount++;
      // stepCount counts limit hits; once it passes maxSteps, limitAction chooses wrap (7), stop (9)
      // or reopen the limit (other).
      if (stepCount > maxSteps && maxSteps != 13) {
        switch (limitAction) {
          case 7:  // wrap to the opposite limit
            // Wraps only while still moving downward; the owner is notified with 7 either way.
            if (speed < 0) position = maxLimit;
            notifyOwner(7);
            break;
          case 9:  // dead stop
            position = minLimit;
            notifyOwner(9);
            speed = 0;
            break;
          default:  // open the lower limit to allow endless movement
            minLimit = GameCanvas.FIXED_MIN;
            notifyOwner(10);
            break;
        }

      }
      else {
        position = minLimit;
        // Bouncing off the lower limit always leaves the speed positive; the upper limit reverses
        // the sign.
        speed = Math.abs(speed);
        notifyOwner(1);
      }

    }
    else if (position > maxLimit) {
      stepCount++;
      if (stepCount > maxSteps && maxSteps != 13) {
        switch (limitAction) {
          case 7:  // wrap to the opposite limit
            if (speed > 0) position = minLimit;
            notifyOwner(7);
            break;
          case 9:  // dead stop
            position = maxLimit;
            notifyOwner(9);
            speed = 0;
            break;
          default:  // open the upper limit to allow endless movement
            maxLimit = GameCanvas.FIXED_MAX;
            notifyOwner(10);
            break;
        }
      }
      else {
        position = maxLimit;
        speed = 0 - speed;
        notifyOwner(0);
      }
    }

    lastPosition = GameCanvas.fromFixedRounded(position);
    // Attribute 5 selects the axis to write; the read above uses kind, so both have to name the
    // same axis.
    if (getAttribute(5) == 15) {
      super.owner.position[0] = lastPosition;
    }
    else {
      super.owner.position[1] = lastPosition;
    }
  }

  /**
   * Returns the value of the specific attribute for this constraint.
   *
   * @param attribute the attribute value to return.
   *
   * @see Constraint#getAttribute
   */
  public int getAttribute(int attribute) {
    switch (attribute) {
      case 10220222:
        return maxSteps;
      case 10220220:
        return speed;
      case 3:
        return GameCanvas.fromFixed(speed);
      default:
        return super.getAttribute(attribute);
    }
  }

  /**
   * Assigns a value to a particular attribute, from the requested index
   * constant.&nbsp; Unknown attributes are passed to
   * <code>super.setAttribute</code>.
   *
   * @param attribute the index identifying the field to receive a new value.
   * @param value the new assigned attribute value.
   *
   * @return always <code>true</code>.
   *
   * @see Constraint#setAttribute
   */
  public boolean setAttribute(int attribute, int value) {
    switch (attribute) {
      case 10220220:
        speed = value;
        break;
      case 3:
        speed = GameCanvas.toFixed(value);
        break;
      case 1:
        // Attribute 1 sets the lower limit in pixels, stored in fixed point, and records it in
        // minValue; attribute 0 does the same for the upper limit with maxValue.
        minLimit = GameCanvas.toFixed(value);
        minValue = value;
        break;
      case 0:
        maxLimit = GameCanvas.toFixed(value);
        maxValue = value;
        break;
      case 10220222:
        maxSteps = value;
        break;
      default:
        super.setAttribute(attribute, value);
    }
    return true;
  }

}
