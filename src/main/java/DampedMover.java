/**
 * <code>DampedMover</code> is a <code>LinearMover</code> whose speed is
 * reduced towards zero on each update by the damping rate, plus the friction
 * amount when a limit was hit.&nbsp; When the speed reaches zero the owner
 * is notified.
 */
public class DampedMover extends LinearMover {

  private int dampingRate = 0;
  private int friction = 0;

  /**
   * Constructs a new <code>DampedMover</code> object moving along the first
   * coordinate.
   *
   * @param owner the Actor object this constraint should be attached to.
   */
  public DampedMover(Actor owner) {
    // With this constructor the mover runs along axis 15, which LinearMover treats as the first
    // coordinate.
    super(owner, 15);
  }

  /**
   * Constructs a new <code>DampedMover</code> object moving along the
   * specified axis.
   *
   * @param owner the Actor object this constraint should be attached to.
   * @param axis the axis of motion.
   */
  public DampedMover(Actor owner, int axis) {
    super(owner, axis);
  }

  /**
   * Answers the assigned attribute, if present.&nbsp;
   *
   * @return the value of the requested attribute.
   */
  public int getAttribute(int attribute) {
    switch (attribute) {
      case 10220221:
        return dampingRate;
      case 1105021:
        return friction;
      default:
        return super.getAttribute(attribute);
    }
  }

  /**
   * Sets a numeric value to the specified attribute.
   *
   * @param attribute the attribute value to assign.
   * @param value the value to change the specified attribute to.
   *
   * @return whether the specified attribute was set.
   */
  public boolean setAttribute(int attribute, int value) {
    switch (attribute) {
      case 10220221:
        dampingRate = value;
        return true;
      case 1105021:
        friction = value;
        return true;
      default:
        return super.setAttribute(attribute, value);
    }
  }

  /**
   * Updates this Constraint during a tick.
   */
  public void update() {

    boolean stepped = false;
    // An increase in the limit-hit count during super.update() means a limit was reached in this
    // update.
    int prevSteps = stepCount;

    super.update();

    if (stepCount > prevSteps) {
      stepped = true;
    }

    // Damping moves the speed towards zero and is clamped there, so the direction never reverses;
    // for example speed 5 with rate 2 and friction 4 at a limit becomes 0, not -1.
    if (speed > 0) {

      // extra friction if a limit was hit during this update
      if (stepped) {
        speed -= (dampingRate + friction);
      }
      else {
        speed -= dampingRate;
      }

      if (speed < 0) speed = 0;
    }

    else if (speed < 0) {
      if (stepped) {
        speed += (dampingRate + friction);
      }
      else {
        speed += dampingRate;
      }

      if (speed > 0) speed = 0;
    }

    // Notifies 9 on every update while the speed stays zero, including when it was zero on entry.
    if (speed == 0)
        notifyOwner(9);
  }

}
