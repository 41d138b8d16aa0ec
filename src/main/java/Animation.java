import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An Animation holds a sequence of <code>Drawable</code> frames.&nbsp; The
 * <code>draw</code> method draws the current frame, and <code>advance</code>
 * moves through the frames according to the frame delay, the play mode and the
 * repeat limit.
 */
public class Animation {
  /**
   * Unused all-zero rectangle.
   */
  private static final int[] EMPTY_RECT = new int[] { 0, 0, 0, 0 };

  /** Shared default animation object. */
  public static Animation DEFAULT;

  /** Frame currently at the top of the list, set to draw. */
  private int frameIndex = 0;
  /** Set when this Animation holds exactly one frame, or by finish(). */
  public boolean finished = false;
  /** Counter for completed passes through the frames. */
  private transient int repeatCount = 0;
  /** The amount of loop delay between each frame change, 1 is every cycle. */
  private int frameDelay = 1;
  /** Defines the way this animation will behave, once last frame is reached. */
  private int playMode = 0;
  /** Defines the maximum cycles to run, upon which animation will halt. */
  private transient int repeatLimit = 0xffff;
  /** Direction of the current animation pointer: 3 forward, 4 backward. */
  private transient int direction = 3;
  /** Counter used for frame draw delays. */
  private transient int tickCounter = 0;
  /** Whether animation is currently paused. */
  private transient boolean paused = false;
  /** Whether the current frame is drawn. */
  private transient boolean drawEnabled = true;
  /** Overall render bounds, crop. */
  public int[] bounds = new int[4];
  /** Should this Animation actually be visible, or just a place holder? */
  public boolean visible = true;
  /** For anchored motion, points to the parent animation of this chain. */
  public Animation parent = null;
  /** Default frame used by the no-argument constructor. */
  public static Drawable DEFAULT_FRAME = new RectSprite(Integer.MIN_VALUE, 1, Integer.MIN_VALUE, 1);
  /** Actual store of Drawable objects. */
  private Drawable[] frames = new Drawable[0];
  /** Remember the last tick to prevent redundant updates. */
  private transient int lastTick;
  /** Becomes false once the repeat limit has been reached. */
  private boolean running = true;
  /** Bounds of the leftmost, top-most edge, and the widest, lowest, for this animation's frames. */
  private int[] frameRect;

  static {
    // DEFAULT is built in a static block after DEFAULT_FRAME is initialized; the instance shares
    // that same Drawable.
    DEFAULT = new Animation();
  }

  /** Creates an animation holding the default frame. */
  public Animation() {
    this(DEFAULT_FRAME);
  }

  /** Creates a new Animation object showing the given image. */
  public Animation(Image i) {
    this(new ImageSprite(i));
  }

  /** Creates a new Animation object with the given frame. */
  public Animation(Drawable obj) {
    addFrame(obj);
    computeBounds();
    initBounds();
  }

  /**
   * With false the Animation holds no frames and its bounds are all zero; initBounds() is not
   * called, so bounds stay zero.
   */
  public Animation(boolean defaultFrame) {
    if (defaultFrame) addFrame(new RectSprite());
    computeBounds();
  }

  /**
   * Draws the current frame at the given position.
   *
   * @param g the Graphics object supplied by the MIDP.
   * @param xPos, yPos screen coordinates to draw at.
   *
   * @return <code>false</code> once the repeat limit has been reached.
   */
  public boolean draw(Graphics g, int xPos, int yPos) {
    // 0xffff marks the repeat limit as reached; draw then returns false and stops drawing.
    if (frameIndex == 0xffff) return false;
    // A frameIndex at or beyond the frame count draws nothing but still reports the animation as
    // live.
    if (drawEnabled && frameIndex < frames.length) {
      frames[frameIndex].draw(g, xPos, yPos);
      return true;
    }
    return true;
  }

  /** Returns the number of Drawable's acknowledged by this Animation. */
  public int getFrameCount() {
    return frames.length;
  }

  /** Sets the finished flag. */
  public void finish() {
    finished = true;
  }

  /** Returns the Drawable associated with the specified frame index. */
  public Drawable getFrame(int indexParam) {
    return frames[indexParam];
  }

  /** Sets how this Animation should respond to advances beyond the last
   *frame: 0 loops, 1 plays back and forth. */
  public void setPlayMode(int mode) {
    playMode = mode;
  }

  /** Returns the Drawable indicated at the current animation index location. */
  public final Drawable getCurrentFrame() {
    if (frames == null || frameIndex >= frames.length || frameIndex < 0
        ) return null;
    return frames[frameIndex];
  }

  /** Retrieves the Drawable at the specified frame index, or null if out of range. */
  public final Drawable getFrameAt(int frameIdx) {
    if (frames == null || frameIdx >= frames.length || frameIdx < 0) return null;
    return frames[frameIdx];
  }

  /** Set the frame indicated. */
  public void setFrameIndex(int index) {
    // Out-of-range indices are ignored and the current frame is kept.
    if (index >= 0 && index <= frames.length - 1) {
      frameIndex = index;
    }
  }

  public void setParent(Animation parentObj) {
    this.parent = parentObj;
  }

  public Animation getParent() {
    return parent;
  }

  /** Advances to the next frame immediately. */
  public boolean advanceNow() {
    // advance() does nothing while framesUntilTick is non-zero, so it is cleared for this call and
    // then restored.
    int elapsed = GameCanvas.framesUntilTick;
    GameCanvas.framesUntilTick = 0;

    // A random tick value is unlikely to equal lastTick, so the duplicate-tick guard does not
    // block this forced step.
    boolean result = advance(GameCanvas.randomInt(Integer.MAX_VALUE));

    GameCanvas.framesUntilTick = elapsed;

    return result;
  }

  /**
   * This method advances the pointer index through the animation queue, to the
   * next frame.
   *
   * @param tickCount a reasonably unique value, to prevent the same frame from
   * being processed twice.
   *
   * @return returns <code>true</code> if the animation is still running.  If
   * the animation has reached its repeat limit, <code>false</code>
   * is returned.
   */
  public final boolean advance(int tickCount) {
    // While framesUntilTick is non-zero the animation does not advance and keeps its running
    // state.
    if (GameCanvas.framesUntilTick != 0) return running;
    if (lastTick == tickCount) return running;
    lastTick = tickCount;

    // wait for draw delay, if there is one
    tickCounter++;
    // frameDelay counts calls per frame change: with frameDelay 3 the frame changes on every third
    // accepted call; 0 or 1 changes it on every call.
    if (tickCounter < frameDelay) return true;
    tickCounter = 0;

    // pointer already at end of animation, loop back to beginning
    if (playMode == 0 || (playMode == 1 && direction == 3)) {  // play over and over
      if (++frameIndex > frames.length - 1) {
        // The repeat limit 0xffff means no limit; otherwise each completed pass counts, and
        // reaching the limit parks frameIndex at 0xffff.
        if (++repeatCount >= repeatLimit && repeatLimit != 0xffff) {
          frameIndex = 0xffff;
          running = false;
          return false;
        }

        if (playMode == 0) frameIndex = 0;
        else if (playMode == 1) {
          direction = 4;
          // In back-and-forth mode frameIndex has run one past the end; minus 2 lands on the
          // second-to-last frame so the last frame is not shown twice, for example 5 frames go 4
          // then 3.
          if (frameIndex >= 2) frameIndex -= 2;
          else frameIndex = 0;
        }
      }
    }

    else if (playMode == 1 && direction == 4) {
      if (--frameIndex < 0) {
        if (++repeatCount >= repeatLimit && repeatLimit != 0xffff) {
          frameIndex = 0xffff;
          running = false;
          return false;
        }
        direction = 3;
        // Mirror of the forward case: from -1, plus 2 gives frame 1, so frame 0 is not shown
        // twice; a single frame stays at 0.
        if (frameIndex <= frames.length - 3) frameIndex += 2;
        else frameIndex = 0;
      }

    }

    return true;
  }

  /**
   * Sets the number of advance calls between frame changes.
   */
  public void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  /** Sets the left-top-width-height of the frame bounds. */
  public void setFrameBounds(int[] cropRect) {
    // frameRect is never null after construction, because computeBounds always allocates it.
    frameRect[0] = cropRect[0];
    frameRect[1] = cropRect[1];
    frameRect[2] = cropRect[2];
    frameRect[3] = cropRect[3];
  }

  /** Specifies the entire area defining the maximum size of this Animation. */
  public void copyBounds(int[] newBounds) {
    System.arraycopy(newBounds, 0, bounds, 0, 4);
  }

  /** Copies the frame bounds into the bounds if no size has been set. */
  public final void initBounds() {
    // An explicitly set size is kept; only zero width and height are replaced by the frame bounds.
    if (bounds[2] != 0 || bounds[3] != 0)
        return;
    // Copies the values, so later changes to frameRect do not move bounds.
    System.arraycopy(getFrameBounds(), 0, bounds, 0,
                     4);
  }

  /** Returns the acknowledged bounds of this Animation, unaltered. */
  public int[] getBounds() {
    return bounds;
  }

  /** Returns the combined bounds of all frames. */
  public final int[] getFrameBounds() {
    if (frameRect == null) return null;
    return frameRect;
  }

  public void setFrames(Drawable[] obj) {
    frames = obj;
    refreshBounds();
  }

  private final void refreshBounds() {
    computeBounds();
    initBounds();

    // A single-frame animation counts as finished as soon as its frames are set.
    if (frames.length == 1) finished = true;
    else finished = false;
  }

  /** Adds a new frame to this Animation. */
  public void addFrame(Drawable newFrame) {
    // The array grows by one for each frame added, and bounds are recomputed every time.
    Drawable[] temp = new Drawable[frames.length + 1];
    System.arraycopy(frames, 0, temp, 0, frames.length);
    temp[frames.length] = newFrame;
    frames = temp;
    refreshBounds();
  }

  /** Returns the animation sequence associated with this Animation. */
  public Drawable[] getFrames() {
    return frames;
  }

  /** Recomputes the frame bounds. */
  public void reset() {
    computeBounds();
  }

  /** Clears out all set drawables. */
  public void clearFrames() {
    frames = new Drawable[0];
    computeBounds();
    // refreshBounds recomputes the bounds again and sets finished to false for zero frames.
    refreshBounds();
  }

  /**
   * Defines a maximum number of cycles to repeat the animation.
   */
  public void setRepeatLimit(int max) {
    repeatLimit = max;
    // A new limit also restarts the pass count.
    repeatCount = 0;
  }

  private final void computeBounds() {
    if (frameRect == null) frameRect = new int[4];

    if (frames.length == 0) {
      frameRect[0] = 0;
      frameRect[1] = 0;
      frameRect[2] = 0;
      frameRect[3] = 0;
      return;
    }

    int[] sub = frames[0].getBounds();
    // If the first frame has no bounds, frameRect keeps its previous values.
    if (sub == null) return;
    frameRect[0] = sub[0];
    frameRect[1] = sub[1];
    frameRect[2] = sub[2];
    frameRect[3] = sub[3];

    for (int x = 1; x < frames.length; x++) {
      sub = frames[x].getBounds();

      // Grows the union rectangle left and up, widening it so its right and bottom edges stay put;
      // for example left 10 width 5 merged with left 4 gives left 4 width 11.
      if (sub[0] < frameRect[0]) {
        frameRect[2] += (frameRect[0] - sub[0]);
        frameRect[0] = sub[0];
      }
      if (sub[1] < frameRect[1]) {
        frameRect[3] += (frameRect[1] - sub[1]);
        frameRect[1] = sub[1];
      }
      // Then widens it to reach the frame's right and bottom edges.
      if ((sub[0] + sub[2] - frameRect[0]) > frameRect[
          2]) frameRect[2] = sub[0] +
          sub[2] - frameRect[0];
      if ((sub[1] + sub[3] - frameRect[1]) > frameRect[
          3]) frameRect[3] = sub[1] +
          sub[3] - frameRect[1];
    }
  }

}
