/**
 * A TargetFollower constraint moves its owner Actor in a straight line toward
 * a target point at a set speed, and notifies the owner once the point has
 * been reached.
 */
public class TargetFollower extends Constraint {

  /**
   * The <code>step</code> vector is the fixed-point step added to the
   * owner's position on each update, pointing towards the anchor.
   */
  private int[] step = new int[2];

  /**
   * The <code>position</code> point holds the owner's current position in
   * fixed point; it is moved by <code>step</code> on each update.
   */
  private int[] position = new int[2];

  /**
   * This field is meant for internal use.  It records the owner's position in
   * pixels after the previous update, so that a move made by other code can be
   * detected.
   */
  private int[] last = new int[2];

  /**
   * Private field, reserved for internal use.  The <code>anchor</code> location
   * is the fixed-point point the owner moves towards.
   *
   * @see #setAttribute
   */
  private int[] anchor = new int[2];

  /**
   * The anchor location rounded to pixels.
   */
  private int[] snapped = new int[2];

  /**
   * Private field, reserved for internal use.  The <code>speed</code>
   * attribute is the fixed-point speed; it is also the distance within which
   * the anchor counts as reached.
   *
   * @see #setAttribute
   */
  private int speed;

  /**
   * Creates a new constraint object bound to the specified
   * <code>Actor</code>.
   *
   * @param owner the Actor to which this constraint will apply.
   */
  public TargetFollower(Actor owner) {
    // Attribute 4 is set to 9 here; update() returns at once while state is 9, and arrival
    // handling runs only while limitAction is 9.
    super(owner, 17);
    setAttribute(4, 9);
    setAttribute(3, 5);

    // The first constraint records the X coordinate as its range, any other records Y; minValue
    // and maxValue both start at that coordinate.
    if (super.owner.getHorizontalBound() == this) {
      super.minValue = super.owner.position[0];
      maxValue = super.owner.position[0];
    }
    else {
      super.minValue = super.owner.position[1];
      maxValue = super.owner.position[1];
    }

    // position is seeded from the owner's pixel location so the first update steps from where the
    // owner actually is.
    position[0] = GameCanvas.toFixed(super.owner.position[0]);
    position[1] = GameCanvas.toFixed(super.owner.position[1]);
    last[0] = super.owner.position[0];
    last[1] = super.owner.position[1];
  }

  /**
   * Satisfy the constraint by moving the owner one step towards the anchor.
   */
  public final void update() {
    if (state == 9) return;
    // If other code moved the owner since the last update, restart from the new pixel location and
    // re-aim the step at the anchor.
    if (super.owner.position[0] != last[0] || super.owner.position[1] != last[1]) {
      position[0] = GameCanvas.toFixed(super.owner.position[0]);
      position[1] = GameCanvas.toFixed(super.owner.position[1]);
      recalc();
    }
    
    boolean notify = false;
    if (limitAction == 9) {
      // Arrival test: once the remaining distance is under one step (speed), snap to the anchor
      // and stop, so the owner never overshoots and oscillates.
      if (GameCanvas.vectorLength(GameCanvas.subtractVectors(position, anchor)) < speed) {
        position[0] = anchor[0];
        position[1] = anchor[1];
        step[0] = 0;
        step[1] = 0;
        notify = true;
      }
    }
    // After a snap the step is zero, so this addition leaves position on the anchor.
    position[0] += step[0];
    position[1] += step[1];
    last[0] = GameCanvas.fromFixedRounded(position[0]);
    last[1] = GameCanvas.fromFixedRounded(position[1]);

    // Second arrival test in pixels: rounding can land on the snapped anchor pixel while the
    // fixed-point distance is still one step or more.
    if (!notify && limitAction == 9 && last[0] == snapped[0] && last[1] == snapped[1]) {
      notify = true;
    }
    super.owner.position[0] = last[0];
    super.owner.position[1] = last[1];
    if (notify) {
      // Reaching the anchor sets attribute 2 to 9 before the owner is notified.
      setAttribute(2, 9);  // target reached, actor can stop
      notifyOwner(9);
    }
  }

  /**
   * Assign a new value to one of the attributes of this constraint.
   *
   * @param attribute the attribute to assign to.
   * @param value the value to assign to the attribute.
   *
   * @return whether the attribute was successfully assigned.
   */
  public boolean setAttribute(int attribute, int value) {
    switch (attribute) {
      case 3:
        // Attribute 3 takes a whole-pixel speed and converts it to fixed point; attribute 10220220
        // takes it already in fixed point.
        speed = GameCanvas.toFixed(value);
        recalc();
        return true;
      case 10220212:
        // Changing either anchor coordinate resyncs position from the owner's pixel location before
        // re-aiming, dropping any sub-pixel remainder.
        position[0] = GameCanvas.toFixed(super.owner.position[0]);
        // The anchor coordinate is given in fixed point; snapped keeps its rounded pixel value for
        // the pixel arrival test.
        anchor[0] = value;
        snapped[0] = GameCanvas.fromFixedRounded(anchor[0]);
        recalc();
        return true;
      case 10220213:
        position[1] = GameCanvas.toFixed(super.owner.position[1]);
        anchor[1] = value;
        snapped[1] = GameCanvas.fromFixedRounded(anchor[1]);
        recalc();
        return true;
      case 10220220:
        speed = value;
        recalc();
        return true;
      default:
        return super.setAttribute(attribute, value);
    }
  }

  /**
   * Retrieve the value of an attribute of this constraint.
   *
   * @param attribute the attribute to return.
   * @return the value of the attribute specified.
   */
  public int getAttribute(int attribute) {
    switch (attribute) {
      case 2011021:
        return step[0];
      case 2011022:
        return step[1];
      case 10220212:
        return anchor[0];
      case 10220213:
        return anchor[1];
      case 3:
        return GameCanvas.fromFixed(speed);
      case 10220220:
        return speed;
      default:
        return super.getAttribute(attribute);
    }
  }

  /*
   * Recomputes the step: the direction from the current position to the
   * anchor, scaled by the speed.
   */
  private void recalc() {
    // The direction vector is scaled by speed on both axes, so speed sets the length of each
    // step.
    step = GameCanvas.normalizeVector(position, anchor);
    int[] mag = new int[] { speed, speed };
    step = GameCanvas.multiplyVectors(step, mag);
  }
}
