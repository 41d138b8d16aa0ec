import javax.microedition.lcdui.Graphics;

/**
 * The <code>Drawable</code> interface defines methods for drawing custom
 * images for game characters (<code>Actor</code> objects).&nbsp;
 *
 * @see ImageSprite
 */
public interface Drawable {

  /**
   * Returns the bounding rectangle of the Drawable object.&nbsp; The points in
   * the return array are defined as follows:<br/>
   * <ul><li>0 -- left</li>
   * <li>1 -- top</li>
   * <li>2 -- width</li>
   * <li>3 -- height</li>
   * </ul>
   *
   * @return the smallest rectangular area that contains the image.
   */
  public int[] getBounds();

  /**
   * Returns the points used for hit detection.
   *
   * @return the hit points or bounds of this Drawable.
   */
  public int[] getHitBounds();

  /**
   * Renders the <code>Drawable</code> object at the location indicated.
   *
   * @param g the <code>Graphics</code> object drawing will be rendered on.
   * @param x the X coordinate to draw at.
   * @param y the Y coordinate to draw at.
   */
  public boolean draw(Graphics g, int x, int y);

}
