import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ImageSprite class is a <code>Drawable</code> used to display an Image
 * object.  The image is centered at the given X-Y coordinates, and may be
 * restricted to a cropped part of the image.
 */
public class ImageSprite extends RectSprite {

  /*
   * The crop rectangle (left, top, width, height) passed to the constructor,
   * or null when the whole image is drawn.
   */
  private int[] offsets;
  private boolean clipped;

  /*
   * <code>fixedPoints</code> and <code>drawOffset*</code> variables are made
   * public for convenience of low-level methods.
   */
  public int[] fixedPoints;
  public int drawOffsetX, drawOffsetY, anchorX, anchorY;

  private Image image;

  /**
   * Creates a new <code>ImageSprite</code> by passing an existing image,
   * centered at screen coordinates 0-0.&nbsp;
   *
   * @param i the <code>Image</code> object to be associated with this ImageSprite.
   */
  public ImageSprite(Image i) {
    this(0, 0, i);
  }

  /**
   * Creates a new <code>ImageSprite</code> by passing an existing image,
   * centered at the passed screen coordinates.&nbsp;
   *
   * @param x the X coordinate of the center of the associated image.
   * @param y the Y coordinate of the center of the associated image.
   * @param i the <code>Image</code> object to be associated with this ImageSprite.
   */
  public ImageSprite(int x, int y, Image i) {
    this(x, y, i, null, null);
  }

  /**
   * Creates a new <code>ImageSprite</code> by passing an existing image,
   * centered at the passed screen coordinates.&nbsp; If <code>physicalBounds</code>
   * is not <code>null</code>, only the indicated part of the image is drawn;
   * if <code>physicalPoints</code> is also given, the image is drawn at that
   * offset instead.&nbsp;
   *
   * @param x the X coordinate of the center of the associated image.
   * @param y the Y coordinate of the center of the associated image.
   * @param i the <code>Image</code> object to be associated with this ImageSprite.
   * @param physicalBounds array indicating the left, top, width, and height of the
   * part of the image to draw.
   * @param physicalPoints array returned as hit bounds and used as draw offset.
   */
  public ImageSprite(int x, int y, Image i, int[] physicalBounds, int[] physicalPoints) {
    // Bounds start at the full image size; a crop then replaces them with the crop rectangle.
    super(x, y, i.getWidth(), i.getHeight());
    image = i;

    if (physicalBounds != null) {
      clipped = true;
      setBounds(physicalBounds[0], physicalBounds[1],
                physicalBounds[2], physicalBounds[3]);

      /*
       * For images that require the use of crop, calculate the offset that
       * centers the cropped area at x,y when handed to the image rendering primitive.
       */
      drawOffsetX = x - physicalBounds[0] - physicalBounds[
          2] / 2;
      drawOffsetY = y - physicalBounds[1] - physicalBounds[
          3] / 2;

      if (physicalPoints != null) {
        // The points array is kept by reference and serves both as hit bounds and as the draw
        // offset.
        fixedPoints = physicalPoints;
      }
    }

    else {
      clipped = false;
    }

    offsets = physicalBounds;

    // set drawing bounds in such a way that object "centered" at x,y
    bounds[0] = x - bounds[2] / 2;
    bounds[1] = y - bounds[3] / 2;
  }

  /**
   * Returns a points array designed for hit detection purposes.
   *
   * @return <code>fixedPoints</code> if set, otherwise the bounds.
   *
   * @see Drawable#getHitBounds()
   */
  public int[] getHitBounds() {
    // When fixedPoints is set, it is returned instead of the drawing bounds.
    if (fixedPoints != null) return fixedPoints;
    return getBounds();
  }

  /**
   * Renders the ImageSprite.  When cropped, the clip is narrowed to the
   * cropped area and restored afterwards.
   */
  public final boolean draw(Graphics g, int xPos, int yPos) {
    if (!clipped) {
      g.drawImage(image, xPos + bounds[0],
                  yPos + bounds[1],
                  Graphics.TOP | Graphics.LEFT);
    }
    else {
      if (fixedPoints == null) {
        // clipRect intersects with the current clip, so the clip is reset afterwards to
        // GameCanvas.clipBounds rather than to whatever it was before.
        g.clipRect(xPos + anchorX + bounds[0],
                   yPos + anchorY + bounds[1],
                   bounds[2], bounds[3]);
        g.drawImage(image, xPos + anchorX + drawOffsetX,
                    yPos + anchorY + drawOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(GameCanvas.clipBounds[0], GameCanvas.clipBounds[1],
                  GameCanvas.clipBounds[2],
                  GameCanvas.clipBounds[3]);
      }
      else {
        // With fixed points the cropped image is drawn without a clip, so the whole image is drawn
        // at the fixed offset.
        g.drawImage(image, xPos + fixedPoints[0], yPos + fixedPoints[1],
                    Graphics.TOP | Graphics.LEFT);
      }
    }
    return true;
  }

}
