/**
 * <code>AngularMover</code> represents a Constraint that moves an object along
 * the X or Y dimension as the cosine of a rotating angle around a center
 * coordinate, reporting turning points and center crossings to the owner's
 * listener.&nbsp;
 */
public class AngularMover extends Constraint {

  /**
   * Private field, reserved for internal use.  The <code>angle</code> field
   * is advanced by <code>angularSpeed</code> on each update.
   *
   * @see #setAttribute
   */
  private int angle = 0;

  /**
   * The <code>angularSpeed</code> field is the amount added to the
   * <code>angle</code> field on each update.&nbsp; If 0, then no motion will
   * be applied.&nbsp;
   *
   * @see #setAttribute
   */
  private int angularSpeed = 0;

  /**
   * The <code>center</code> field is the fixed-point coordinate of the middle of
   * the motion.&nbsp;
   *
   * @see #setAttribute
   */
  private int center;

  /**
   * The <code>range</code> field is the fixed-point distance from the
   * center to either end of the motion.&nbsp;
   *
   * @see #setAttribute
   */
  private int range;

  /** The last computed fixed-point position. */
  private int cachedValue;
  /**
   * Starts at the largest int, so the first update cannot equal the owner's location and skips the
   * listener checks.
   */
  private int lastValue = Integer.MAX_VALUE;
  private int lastDelta = 0;
  private int centerPixel;

  static {
    // The cosine table has to be filled before any instance calls fixedCos.
    GameCanvas.initCosineTable();
  }

  /**
   * Creates a new <code>AngularMover</code> object, passing the
   * <code>owner</code> to the Constraint super constructor, centered on the
   * owner's current position along the specified axis.&nbsp;
   *
   * @param owner the Actor object this constraint should be attached to.
   * @param orientation the axis of motion (15 moves the first coordinate).
   */
  public AngularMover(Actor owner, int orientation) {
    super(owner, orientation);
    if (orientation == 15) {
      angle = 0;
      center = GameCanvas.toFixed(super.owner.position[0]);
      centerPixel = super.owner.position[0];
    }
    else {
      // The second axis starts at 90 degrees, so its cosine starts at zero and the owner starts at
      // the center.
      angle = GameCanvas.toFixed(90);
      center = GameCanvas.toFixed(super.owner.position[1]);
      centerPixel = super.owner.position[1];
    }
    range = 0;
    recalc();
  }

  /**
   * Assigns a value to a particular attribute, from the requested index
   * constant.&nbsp; Unknown attributes are passed to
   * <code>super.setAttribute</code>.
   *
   * @param attribute the index identifying the field to receive a new value.
   * @param value the new assigned attribute value.
   *
   * @return whether the specified attribute was found and successfully set.
   *
   * @see Constraint#setAttribute
   */
  public final boolean setAttribute(int attribute, int value) {
    switch (attribute) {
      case 10220220:
        angularSpeed = value;
        break;
      case 3:
        angularSpeed = GameCanvas.toFixed(value);
        break;
      case 1022021:
        // Degrees are reduced modulo 360 before conversion; negative input stays negative.
        angle = GameCanvas.toFixed(value % 360);
        recalc();
        break;
      case 1022023:
        center = value;
        centerPixel = GameCanvas.fromFixed(center);
        // minValue holds the low end and maxValue the high end of the motion in pixels, kept in
        // step with every change to center or range.
        minValue = GameCanvas.fromFixed(center - range);
        maxValue = GameCanvas.fromFixed(center + range);
        recalc();
        break;
      case 703031:
        center = GameCanvas.toFixed(value);
        centerPixel = value;
        minValue = GameCanvas.fromFixed(center - range);
        maxValue = GameCanvas.fromFixed(center + range);
        recalc();
        break;
      case 1022022:
        range = value;
        minValue = GameCanvas.fromFixed(center - range);
        maxValue = GameCanvas.fromFixed(center + range);
        recalc();
        break;
      default:
        return super.setAttribute(attribute, value);
    }
    return true;
  }

  /**
   * Returns the value of the specific attribute for this AngularMover.
   *
   * @param attribute the attribute value to return.
   *
   * @see Constraint#getAttribute
   */
  public final int getAttribute(int attribute) {
    switch (attribute) {
      case 1411021:
        return cachedValue;
      case 3:
        return GameCanvas.fromFixed(angularSpeed);
      case 1022021:
        return GameCanvas.fromFixed(angle);
      case 1022023:
        return center;
      case 1022022:
        return range;
      default:
        return super.getAttribute(attribute);
    }
  }

  /**
   * Moves the owner to the position for the current angle and advances the
   * angle; the listener may cancel the move at turning points and center
   * crossings.
   */
  public final void update() {

    int valY;

    // first determine the offset to add to <code>center</code>
    valY = GameCanvas.fixedCos(GameCanvas.toRadians(angle));
    valY = GameCanvas.fixedMul(range, valY);
    // The position for the current angle is computed before the angle advances, so the update
    // shows the previous step's angle.
    cachedValue = center + valY;
    valY = GameCanvas.fromFixedRounded(cachedValue);

    // advance the angle by angularSpeed
    angle += angularSpeed;

    if (super.owner.listener != null) {

      // Listener checks run only if the owner is still where the last update left it; if other
      // code moved it, this update is not checked.
      if ((kind == 15 && lastValue == super.owner.position[0]) || (kind == 16 && lastValue == super.owner.position[1])) {
        // A change of direction from falling to rising is a lower turning point (1); rising to
        // falling is an upper one (0); crossing centerPixel is a center crossing (703031). A false
        // answer from the listener cancels the move, but the angle has already advanced.
        if (lastDelta < 0 && valY - lastValue >= 0) {
          if (!super.owner.listener.contains(super.owner, kind, 1)) return;
        }
        else if (lastDelta > 0 && valY - lastValue <= 0) {
          if (!super.owner.listener.contains(super.owner, kind, 0)) return;
        }

        else if ((lastValue < centerPixel && valY >= centerPixel) || (lastValue > centerPixel && valY <= centerPixel)) {
          if (!super.owner.listener.contains(super.owner, kind, 703031)) return;
        }
      }
    }

    lastDelta = valY - lastValue;
    if (kind == 15) super.owner.position[0] = valY;
    else {
      super.owner.position[1] = valY;
    }
    lastValue = valY;
  }

  /**
   * Moves the owner to the position for the current angle without advancing
   * it, and resets the movement tracking.
   */
  private final void recalc() {

    int valY;
    valY = GameCanvas.fixedCos(GameCanvas.toRadians(angle));
    valY = GameCanvas.fixedMul(range, valY);
    cachedValue = center + valY;
    valY = GameCanvas.fromFixedRounded(cachedValue);

    if (kind == 15) {
      super.owner.position[0] = valY;
    }
    else {
      super.owner.position[1] = valY;
    }

    lastValue = valY;
    // After a jump the previous direction is unknown, so no turning point is reported on the next
    // update.
    lastDelta = 0;
  }

}
