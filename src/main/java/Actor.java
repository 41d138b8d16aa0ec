import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base game object. flags bits: 1 visible, 64 alive, 1024 set by deactivate, 2048 set after a full
 * update, 4096 set by show, 8192 makes getDrawBounds skip the limits. stateBytes holds the
 * horizontal and vertical modes, blink counter and period, type, last delta and timer code.
 * shortCounters holds the kill delay, the timer and the kind.
 */
public class Actor {

    private byte[] stateBytes = new byte[7];
    private short[] shortCounters = new short[3];
    public Actor parent;

    public int boundsBuffer[] = new int[]{0, 0, 0, 0};
    public int worldRect[] = new int[4];
    public byte[] stamps;
    public Actor[] links;
    public Object world;
    public Object[] nodes;
    public int nodeCount;
    public Actor target;
    public Actor next;
    public Actor prev;
    public int color[] = GameCanvas.colorBlack;
    public Animation animation;
    private Constraint horizontalBound;
    private Constraint verticalBound;
    private int[] offsets = new int[]{0, 0, 0, 0};
    private int[] region;
    public final int[] position = new int[]{0, 0};
    public int[] lastPosition = new int[]{0, 0};
    public int priority;
    public short flags;
    public Object userData;
    public Listener listener;
    private int cachedPosition[] = new int[2];

    public Actor() {
        this(0, 0, Animation.DEFAULT);
    }

    public Actor(Animation animation) {
        this(0, 0, animation);
    }

    public Actor(int x, int y) {
        this(x, y, Animation.DEFAULT);
    }

    public Actor(int x, int y, Animation animation) {
        this.priority = Integer.MAX_VALUE;
        // 5185 is 4096 | 1024 | 64 | 1, so the actor starts visible and alive.
        this.flags = 5185;
        this.position[0] = x;
        this.position[1] = y;
        this.lastPosition[0] = x;
        this.lastPosition[1] = y;
        this.animation = animation;
        this.horizontalBound = null;
        this.verticalBound = null;
        this.animation.initBounds();
        // updateBounds calls the overridable getBounds, so a subclass override runs before that
        // subclass's field initializers.
        updateBounds();
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        if (listener != null) {
            listener.handle(this, animation);
        }
        updateBounds();
    }

    /**
     * Change actor flags. AND in a disabled flag, OR in an enabled flag.
     *
     */
    public void setFlag(int value, boolean turnon) {
        if (turnon) {
            flags |= value;
        } else {
            flags &= ~value;
        }
    }

    /**
     * Draw this Actor's animation at a specific position, with a given offset.
     *
     */
    public boolean drawAt(int posX, int posY, int[] offset, Graphics g) {
        return drawFrame(0 - offset[0] + posX, 0 - offset[1] + posY, g);
    }

    /**
     * Draw Actor
     */
    public boolean drawFrame(int x, int y, Graphics g) {
        boolean retval = true;
        if ((flags & 64) == 0) {
            return false;
        }
        if (stateBytes[3] > 0) {
            stateBytes[2]++;
            // stateBytes[2] is a byte and wraps from 127 to -128, so one interval per wrap can
            // differ from the period.
            if (stateBytes[2] % stateBytes[3] == 0) {
                if ((flags & 1) > 0) {
                    flags &= ~1;
                } else {
                    flags |= 1;
                }
            }
        }
        if ((flags & 1) > 0) {
            retval = drawSelf(position[0] + x, position[1] + y, g) && retval;
        }
        return retval;
    }

    /**
     * Draw Actor.
     */
    public boolean drawSelf(int posX, int posY, Graphics g) {
        return animation.draw(g, posX, posY);
    }

    /**
     * Updates actor's state and movement.
     *
     */
    public boolean update(byte delta) {
        // Stored even when the actor is dead.
        stateBytes[5] = delta;
        if ((flags & 64) == 0) {
            return kill();
        }
        getCollisionBox();
        // Saved before constraints and wrapping move the actor, so the getPrevious methods read the
        // previous frame's box.
        lastPosition[0] = position[0];
        lastPosition[1] = position[1];
        // setDelay never stores 0, so a delay that has been set always ends in kill.
        if (shortCounters[0] > 0) {
            shortCounters[0]--;
            if (shortCounters[0] <= 0) {
                return kill();
            }
        }
        // Fires select once, when the timer reaches zero. A timer of 0 never fires.
        if (listener != null && shortCounters[1] > 0) {
            shortCounters[1]--;
            if (shortCounters[1] <= 0) {
                listener.select(this, stateBytes[6]);
            }
        }
        if (horizontalBound != null) {
            horizontalBound.update();
        }
        if (verticalBound != null) {
            verticalBound.update();
        }
        if (listener != null && !listener.isReady(this)) {
            return kill();
        }
        if (!isActive()) {
            return kill();
        }
        // When an animation ends, the actor falls back to its parent animation. One with no parent
        // ends the actor.
        if (!animation.finished && !animation.advance(delta)) {
            Animation parentAnimation = animation.parent;
            if (parentAnimation == null) {
                return kill();
            }
            // setAnimation tells the listener.
            setAnimation(parentAnimation);
        }
        // Masked so the mode byte reads as unsigned: 7 wraps, 9 clamps and 19 kills outside
        // region. setMode only allocates region, so setRegion must supply the limits.
        switch (stateBytes[0] & 255) {
            case 7:
                if (position[0] < region[0]) {
                    // lastPosition shifts by the same span, so the collision sweep sees no jump.
                    // Example: with region 0 to 240, x -5 becomes 235.
                    position[0] = position[0] + (region[2] - region[0]);
                    int[] tmp = lastPosition;
                    tmp[0] += region[2] - region[0];
                } else if (position[0] > region[2]) {
                    position[0] = position[0] - (region[2] - region[0]);
                    int[] tmp = lastPosition;
                    tmp[0] -= region[2] - region[0];
                }
                break;
            case 9:
                if (position[0] < region[0]) {
                    position[0] = region[0];
                } else if (position[0] > region[2]) {
                    position[0] = region[2];
                }
                break;
            case 19:
                if (position[0] < region[0] || position[0] > region[2]) {
                    return kill();
                }
                break;
        }
        switch (stateBytes[1] & 255) {
            case 7:
                if (position[1] < region[1]) {
                    position[1] = position[1] + (region[3] - region[1]);
                    int[] tmp = lastPosition;
                    tmp[1] += region[3] - region[1];
                } else if (position[1] > region[3]) {
                    position[1] = position[1] - (region[3] - region[1]);
                    int[] tmp = lastPosition;
                    tmp[1] -= region[3] - region[1];
                }
                break;
            case 9:
                if (position[1] < region[1]) {
                    position[1] = region[1];
                } else if (position[1] > region[3]) {
                    position[1] = region[3];
                }
                break;
            case 19:
                if (position[1] < region[1] || position[1] > region[3]) {
                    return kill();
                }
                break;
        }
        flags = (short) (flags | 2048);
        return true;
    }

    /**
     * Clears alive and 2048 and drops the listener. Returns false so update reports the actor as
     * gone.
     */
    private final boolean kill() {
        // -65 is ~64 and -2049 is ~2048.
        flags = (short) (flags & -65);
        flags = (short) (flags & -2049);
        detach(listener);
        return false;
    }

    public boolean isActive() {
        return true;
    }

    /**
     * Return reference to horizontal boundary
     */
    public final Constraint getHorizontalBound() {
        return horizontalBound;
    }

    /**
     * Return reference to vertical boundary
     */
    public Constraint getVerticalBound() {
        return verticalBound;
    }

    /**
     * Set horizontal limit
     *
     */
    public void setHorizontalBound(Constraint boundary) {
        this.horizontalBound = boundary;
        if (this.horizontalBound != null) {
            this.horizontalBound.update();
        }
        updateBounds();
    }

    /**
     * Set vertical limit
     *
     */
    public void setVerticalBound(Constraint boundary) {
        this.verticalBound = boundary;
        if (this.verticalBound != null) {
            this.verticalBound.update();
        }
        updateBounds();
    }

    /**
     * Align left edge
     *
     */
    public void alignLeft(int posX) {
        // offs is the distance from position to the frame edge. Example: a left edge of 12 at
        // position 10 gives offs 2, so alignLeft(50) puts position at 48.
        int offs = getBounds()[0] - position[0];
        this.position[0] = posX - offs;
    }

    /**
     * Align right edge
     *
     */
    public void alignRight(int posX) {
        int offs = (getBounds()[0] + getBounds()[2]) - position[0];
        this.position[0] = posX - offs;
    }

    /**
     * Align top edge
     *
     */
    public void alignTop(int posY) {
        int offs = getBounds()[1] - position[1];
        this.position[1] = posY - offs;
    }

    /**
     * Align bottom edge
     *
     */
    public void alignBottom(int posY) {
        int offs = (getBounds()[1] + getBounds()[3]) - position[1];
        this.position[1] = posY - offs;
    }

    /**
     * Set the bounding area for the actor
     *
     */
    public void setRegion(int minX, int minY, int maxX, int maxY) {
        if (region == null) {
            region = new int[4];
        }
        this.region[0] = minX;
        this.region[1] = minY;
        this.region[2] = maxX;
        this.region[3] = maxY;
    }

    /**
     * Update actor bounds based on limits and animation
     *
     */
    public final void updateBounds() {
        // offsets becomes x, y, width and height covering every place the constraints can move the
        // frame. Attribute 1 is the minimum and 0 the maximum. Example: x 100, frame 92 to 108 and
        // limits 50 to 200 give offsets[0] 42 and offsets[2] 166.
        int minX = position[0];
        int maxX = position[0];
        if (horizontalBound != null) {
            minX = horizontalBound.getAttribute(1);
            maxX = horizontalBound.getAttribute(0);
        }
        int minY = position[1];
        int maxY = position[1];
        if (verticalBound != null) {
            minY = verticalBound.getAttribute(1);
            maxY = verticalBound.getAttribute(0);
        }
        int minXOffs = position[0] - getLeft();
        int minYOffs = position[1] - getTop();
        int maxXOffs = getRight() - position[0];
        int maxYOffs = getBottom() - position[1];
        offsets[0] = minX - minXOffs;
        offsets[1] = minY - minYOffs;
        offsets[2] = (maxX + maxXOffs) - offsets[0];
        offsets[3] = (maxY + maxYOffs) - offsets[1];
        if (horizontalBound == null) {
            offsets[0] = getLeft();
            offsets[2] = getBounds()[2];
        }
        if (verticalBound == null) {
            offsets[1] = getTop();
            offsets[3] = getBounds()[3];
        }
        // getDrawBounds recomputes only when position differs from this cache.
        cachedPosition[0] = this.position[0];
        cachedPosition[1] = this.position[1];
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * Clock Tick
     */
    public boolean tick(byte delta) {
        if ((flags & 64) == 0) {
            return false;
        }
        // Both checks must pass; otherwise alive is cleared and the listener is detached.
        boolean flag = canContinue();
        if (flag && listener != null) {
            flag = listener.keepTicking(this);
        }
        if (flag) {
            return true;
        }
        flags = (short) (flags & -65);
        if (listener != null) {
            detach(listener);
        }
        return false;
    }

    /**
     * Returns true if actor can continue
     */
    public boolean canContinue() {
        return true;
    }

    private final void detach(Listener listener) {
        // The field is cleared before reset, so reset sees the actor without a listener.
        this.listener = null;
        flags = (short) (flags & -65);
        if (listener != null) {
            listener.reset(this);
        }
    }

    public int[] getBounds() {
        // Returns the shared boundsBuffer, which the next call overwrites, so read the values
        // before calling again. Falls back to the collision box when the frame has no bounds.
        int[] rect = this.animation.getFrameBounds();
        if (rect == null) {
            return getCollisionBox();
        }
        boundsBuffer[0] = rect[0] + position[0];
        boundsBuffer[1] = rect[1] + position[1];
        boundsBuffer[2] = rect[2];
        boundsBuffer[3] = rect[3];
        return boundsBuffer;
    }

    public final int getLeft() {
        return getBounds()[0];
    }

    public final int getRight() {
        return getBounds()[0] + getBounds()[2];
    }

    public final int getTop() {
        return getBounds()[1];
    }

    public final int getBottom() {
        return getBounds()[1] + getBounds()[3];
    }

    /**
     * Leftmost pixel offset in world coordinate
     */
    public final int getWorldLeft() {
        return getCollisionBox()[0];
    }

    /**
     * Right-most pixel offset in world coordinate
     */
    public final int getWorldRight() {
        return getCollisionBox()[0] + getCollisionBox()[2];
    }

    /**
     * Top-most pixel offset in world coordinate
     */
    public final int getWorldTop() {
        return getCollisionBox()[1];
    }

    /**
     * Bottom-most pixel offset in world coordinate
     */
    public final int getWorldBottom() {
        return getCollisionBox()[1] + getCollisionBox()[3];
    }

    /**
     * Returns left-most offset of actor's collision area at its previous position
     */
    public final int getPreviousLeft() {
        // Shifts the box back by this frame's movement.
        return getCollisionBox()[0] + (lastPosition[0] - position[0]);
    }

    /**
     * Returns right-most offset of actor's collision area at its previous position
     */
    public final int getPreviousRight() {
        int box[] = getCollisionBox();
        return box[0] + box[2] + (lastPosition[0] - position[0]);
    }

    /**
     * Returns top-most offset of actor's collision area at its previous position
     */
    public final int getPreviousTop() {
        return getCollisionBox()[1] + (lastPosition[1] - position[1]);
    }

    /**
     * Returns bottom-most offset of actor's collision area at its previous position
     */
    public final int getPreviousBottom() {
        int box[] = getCollisionBox();
        return box[1] + box[3] + (lastPosition[1] - position[1]);
    }

    public final int getType() {
        return stateBytes[4];
    }

    public final void setType(byte newType) {
        stateBytes[4] = newType;
    }

    public final void setMode(byte newMode) {
        if (region == null) {
            region = new int[4];
        }
        stateBytes[0] = newMode;
    }

    public final void setSubMode(byte mode) {
        if (region == null) {
            region = new int[4];
        }
        stateBytes[1] = mode;
    }

    public int[] getCollisionBox() {
        // Returns the shared worldRect, which each call overwrites.
        int box[] = this.animation.bounds;
        worldRect[0] = box[0] + position[0];
        worldRect[1] = box[1] + position[1];
        worldRect[2] = box[2];
        worldRect[3] = box[3];
        return worldRect;
    }

    /**
     * Check if another Actor is overlapping the calling Actor using collision areas.
     */
    public boolean overlaps(Actor a) {
        // Dead actors never overlap anything.
        if ((flags & 64) != 0 && (a.flags & 64) != 0) {
            if (GameCanvas.rectsIntersect(getCollisionBox(), a.getCollisionBox())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Make the actor visible and stop blinking
     *
     */
    public final void show() {
        flags = (short) (flags | 1);
        stateBytes[3] = 0;
        flags = (short) (flags | 4096);
    }

    public final void startBlink(byte frames) {
        // frames is the blink period: drawFrame toggles visibility every frames draws, and 0 stops
        // blinking.
        stateBytes[3] = frames;
        flags = (short) (flags | 1);
    }

    /**
     * Hide the actor and stop blinking
     *
     */
    public final void hide() {
        flags = (short) (flags & -2);
        stateBytes[3] = 0;
        flags = (short) (flags & -4097);
    }

    public void onTick(int state) {
    }

    public void onResize(int state) {
    }

    /**
     * Upon entering next loop this Actor will be terminated
     */
    public void deactivate() {
        detach(listener);
        flags = (short) (flags & -65);
        flags = (short) (flags | 1024);
    }

    /**
     * Returns the kind the game gives this actor
     */
    public short getKind() {
        return shortCounters[2];
    }

    /**
     * Sets the kind the game gives this actor
     */
    public void setKind(short val) {
        shortCounters[2] = val;
    }

    /**
     * Called when Actor is touching another Actor
     */
    public int collide(Actor a) {
        return 0;
    }

    /**
     * Set delay to terminate Actor
     */
    public void setDelay(short delay) {
        // 0 is stored as 1, so the actor dies on the next update.
        if (delay == 0) {
            shortCounters[0] = 1;
        } else {
            shortCounters[0] = delay;
        }
    }

    public Image snapshot() {
        int[] rect = getAnimation().getFrameBounds();
        // The frame-sized image is filled with color, then the frame is drawn shifted so its
        // top-left lands on 0,0.
        Image image = GameCanvas.createImageAligned(rect[2], rect[3], 0);
        Graphics gbuf = image.getGraphics();
        gbuf.setColor(color[0], color[1], color[2]);
        gbuf.fillRect(0, 0, image.getWidth(), image.getHeight());
        getAnimation().draw(image.getGraphics(), 0 - rect[0], 0 - rect[1]);
        return image;
    }

    /**
     * Set an invocation to be matched against this Actor after a certain timer setting. When timer == 0 it will never reach the trigger!
     *
     */
    public void setTimer(short timer, byte invoke) {
        shortCounters[1] = timer;
        stateBytes[6] = invoke;
    }

    /**
     * Returns the bounds widened by the attached horizontal and vertical limits
     */
    public int[] getDrawBounds() {
        if ((flags & 8192) > 0) {
            return getBounds();
        }
        if (cachedPosition[0] != position[0] || cachedPosition[1] != position[1]) {
            updateBounds();
        }
        return offsets;
    }

    public void ensureLinks() {
        // All three arrays are created together, keyed on stamps.
        if (stamps == null) {
            stamps = new byte[5];
            links = new Actor[7];
            nodes = new Object[1];
        }
    }

    public static final Actor nextInList(Actor item) {
        // Requires ensureLinks to have run.
        Actor tmp = item.links[0];
        item.links[0] = null;
        return tmp;
    }

    public static final void registerIn(Actor item, Object node) {
        // Adds node to nodes once, by identity. Entries fill from the end toward index 0. When
        // the array is full it grows by one, existing entries shift up and the new one goes at
        // index 0, so the newest is always lowest. Example: length 1 with nodeCount 1 becomes
        // length 2, with the old entry at 1 and the new at 0.
        item.ensureLinks();
        Object[] mb = item.nodes;
        int ptr = item.nodeCount;
        boolean flag = false;
        for (int i = mb.length - 1; i >= 0; i--) {
            if (mb[i] == node) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            Object[] tmp;
            if (ptr == mb.length) {
                tmp = new Object[ptr + 1];
                System.arraycopy(mb, 0, tmp, 1, mb.length);
                mb = tmp;
            }
            mb[mb.length - ptr - 1] = node;
            ptr++;
            item.nodes = mb;
            item.nodeCount = ptr;
        }
    }
}
