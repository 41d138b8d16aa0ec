/*
 * Shows a rectangle of a SpatialWorld as an Actor inside the scene. On each update it advances the
 * world, scrolls its view bounds toward a set target and after a follow target, clamps them to the
 * world, and rebuilds two linked lists from the world's query: every returned item, and the
 * intersecting items ordered by priority for drawing. drawFrame then clips to the viewport's
 * screen area, publishes that clip in GameCanvas.clipBounds for the children, draws the list and
 * restores the previous clip. attach must have run before update, tick or drawing, since each uses
 * the world and bounds.
 */
import javax.microedition.lcdui.Graphics;

public class Viewport extends Actor {
    public int[] backgroundColor = null;
    /**
     * Per-refresh stamp compared against item stamps, so links from a previous refresh are ignored.
     * It is a byte and wraps, skipping 0; each refresh clears the stamps of the one before.
     */
    private byte generation = 100;
    private SpatialWorld world;
    /**
     * View rectangle {x, y, width, height} in world coordinates; it is the array passed to attach,
     * so scrolling also changes the caller's array.
     */
    private int[] bounds;
    private int[] origin = new int[]{0, 0};
    private int[] savedClip = new int[4];
    /**
     * Head of the draw list, chained through next and ordered from lowest to highest priority.
     */
    public Actor visibleChildren;
    /**
     * Every item from the last query, chained forward through links[1] and back through links[2],
     * ending at tailChild.
     */
    public Actor allChildren;
    public Actor tailChild;
    private Actor focusTarget;
    private int[] scrollOffset = {0, 0};
    private Actor followTarget;
    private int[] followMargin = new int[4];
    private int followSpeed = 0;
    private int targetX;
    private int targetY;
    private int speedX = 0;
    private int speedY = 0;
    /**
     * 0 keeps the view inside the world on this axis; any other value, such as the default 2,
     * leaves it unclamped.
     */
    public int horizontalClamp = 2;
    public int verticalClamp = 2;
    private int[] center;
    private int[] cachedBounds;

    /**
     * Leaves world and bounds unset; attach must be called before the viewport is used.
     */
    public Viewport() {
        this.center = new int[]{0, 0};
        this.cachedBounds = new int[4];
    }

    /**
     * attach runs first because it installs the Animation whose frame bounds are then set.
     */
    public Viewport(SpatialWorld world, int[] bounds) {
        this.center = new int[]{0, 0};
        this.cachedBounds = new int[4];
        this.attach(world, bounds);
        this.getAnimation().setFrameBounds(bounds);
    }

    /**
     * Registers this viewport as the world's container and replaces any animation with a new one.
     */
    public void attach(SpatialWorld world, int[] bounds) {
        this.world = world;
        this.bounds = bounds;
        this.world.setContainer(this);
        this.setAnimation(new Animation(false));
    }

    /**
     * Returns false without drawing when flag bit 64 is clear; a null graphics returns true
     * without drawing.
     */
    public boolean drawFrame(int x, int y, Graphics graphics) {
        if ((this.flags & 64) == 0) {
            return false;
        } else {
            if (graphics != null) {
                // The outer clip is saved so it can be restored after the children draw.
                int clipX = GameCanvas.clipBounds[0];
                int clipY = GameCanvas.clipBounds[1];
                int clipWidth = GameCanvas.clipBounds[2];
                int clipHeight = GameCanvas.clipBounds[3];
                // Intersects the current clip with the viewport's screen rectangle and copies the
                // result into clipBounds, so children drawn inside see the narrowed area.
                graphics.clipRect(this.position[0] + x, this.position[1] + y, this.bounds[2], this.bounds[3]);
                GameCanvas.clipBounds[0] = graphics.getClipX();
                GameCanvas.clipBounds[1] = graphics.getClipY();
                GameCanvas.clipBounds[2] = graphics.getClipWidth();
                GameCanvas.clipBounds[3] = graphics.getClipHeight();
                if (this.backgroundColor != null) {
                    graphics.setColor(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
                    graphics.fillRect(this.position[0] + x, this.position[1] + y, this.bounds[2], this.bounds[3]);
                }

                this.drawVisibleChildren(graphics, x, y);
                // Restores both the graphics clip and clipBounds, so whatever is drawn after the
                // viewport gets the outer clip back.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                GameCanvas.clipBounds[0] = clipX;
                GameCanvas.clipBounds[1] = clipY;
                GameCanvas.clipBounds[2] = clipWidth;
                GameCanvas.clipBounds[3] = clipHeight;
            }

            return true;
        }
    }

    /**
     * Each child is drawn offset by the viewport's screen position and receives the view bounds.
     */
    private final boolean drawVisibleChildren(Graphics graphics, int x, int y) {
        for(Actor child = this.visibleChildren; child != null; child = child.next) {
            child.drawAt(this.position[0] + x, this.position[1] + y, this.bounds, graphics);
        }

        return true;
    }

    /**
     * Must run after update has advanced generation and emptied allChildren, since an item already
     * stamped with the current generation is skipped.
     */
    public final void updateVisibleChildren() {
        // The query may return items outside the view, so each is tested against bounds and only
        // intersecting ones become draw candidates.
        Actor item = this.world.queryItems(this.bounds);
        Actor visibleHead = null;
        Actor visibleTail = null;

        for(; item != null; item = Actor.nextInList(item)) {
            boolean counted = false;
            boolean intersects = false;
            if (GameCanvas.rectsIntersect(item.getBounds(), this.bounds)) {
                intersects = true;
            }

            // The stamp check keeps an item that the query returns twice from being linked twice.
            if (item.stamps[1] != this.generation) {
                item.stamps[1] = this.generation;
                item.links[1] = null;
                item.links[2] = null;
                item.links[6] = null;
                item.links[5] = null;
                if (this.allChildren == null) {
                    this.allChildren = item;
                    this.tailChild = item;
                } else {
                    item.links[2] = this.tailChild;
                    this.tailChild.links[1] = item;
                    this.tailChild = item;
                }

                if (intersects) {
                    if (visibleHead == null) {
                        visibleHead = item;
                        visibleTail = item;
                    } else {
                        item.links[6] = visibleTail;
                        visibleTail.links[5] = item;
                        visibleTail = item;
                    }
                }
            }
        }

        // move visible items into the draw list, one layer per pass from the highest down
        int layer = this.world.maxExtent;
        int nextLayer = 0;
        Actor last = null;

        // Each pass takes the items of the current layer and records the highest remaining
        // priority as the next layer. Priorities must be 0 or more, as a negative one never equals
        // a layer and the loop would not end. Example: priorities 2, 0, 2 with maxExtent 2 take
        // both 2s in the first pass, then the 0.
        while(visibleHead != null) {
            for(Actor node = visibleHead; node != null; node = node.links[5]) {
                int nodeLayer = node.priority;
                if (nodeLayer == layer) {
                    if (node.stamps[0] != this.generation) {
                        node.stamps[0] = this.generation;
                        node.next = null;
                        node.prev = null;
                    }

                    // Each taken node is put in front of the list, so the highest layer, taken
                    // first, ends up at the tail and is drawn last, over the others.
                    if (last != null) {
                        last.prev = node;
                        node.next = last;
                    }

                    last = node;
                    // Unlinks the node from the candidate list; removing the head moves
                    // visibleHead on.
                    if (node.links[5] != null) {
                        node.links[5].links[6] = node.links[6];
                    }

                    if (node.links[6] != null) {
                        node.links[6].links[5] = node.links[5];
                    } else {
                        visibleHead = node.links[5];
                    }
                } else if (nodeLayer > nextLayer) {
                    nextLayer = nodeLayer;
                }
            }

            layer = nextLayer;
            nextLayer = 0;
        }

        this.visibleChildren = last;
    }

    public Actor getVisibleChildren() {
        return this.visibleChildren;
    }

    public Actor getAllChildren() {
        return this.allChildren;
    }

    public void setPositionKeepSize(int x, int y) {
        this.setBounds(x, y, this.bounds[2], this.bounds[3]);
    }

    /**
     * Writes into the shared bounds array and recomputes center, e.g. 10, 20, 128, 96 gives center
     * {74, 68}.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = width;
        this.bounds[3] = height;
        this.origin[1] = y;
        this.origin[0] = x;
        this.center[0] = this.bounds[0] + this.bounds[2] / 2;
        this.center[1] = this.bounds[1] + this.bounds[3] / 2;
    }

    public int[] getViewBounds() {
        return this.bounds;
    }

    /**
     * Returns false without changes when Actor.update does.
     */
    public boolean update(byte tick) {
        if (!super.update(tick)) {
            return false;
        } else {
            this.world.update(tick);
            // 0 is skipped because cleared stamps are 0, so a generation of 0 would mark every
            // cleared item as already seen.
            if (++this.generation == 0) ++this.generation;
            // Clearing matters once the byte wraps: an old stamp could otherwise equal a later
            // generation and make its item look already linked.
            for (Actor item = this.allChildren; item != null; item = item.links[1]) {
                item.stamps[0] = item.stamps[1] = 0;
            }
            this.visibleChildren = null;
            this.allChildren = null;
            // The target move and follow run first and clampToScene last, so the final bounds stay
            // inside the world; the lists are then rebuilt from those final bounds.
            this.moveTowardTarget();
            this.followTargetPosition();
            this.clampToScene();
            this.updateVisibleChildren();
            return true;
        }
    }

    /**
     * Ticks the world only when Actor.tick succeeds.
     */
    public boolean tick(byte tick) {
        if (!super.tick(tick)) {
            return false;
        } else {
            this.world.tick(tick);
            return true;
        }
    }

    /**
     * Shifts the view by the full distance needed to keep the target's position inside margins
     * read as {top, left, bottom, right}. Example: view x 100, width 128, left margin 32 and
     * target x 120 move x to 88.
     */
    public final void followTargetPosition() {
        if (this.followTarget == null) {
            return;
        }

        if (this.followTarget != null) {
            Actor target = this.followTarget;
            int targetPosX = target.position[0];
            if (targetPosX < this.bounds[0] + this.followMargin[1]) {
                this.bounds[0] -= this.bounds[0] + this.followMargin[1] - targetPosX;
            } else if (targetPosX > this.bounds[0] + this.bounds[2] - this.followMargin[3]) {
                this.bounds[0] += targetPosX - (this.bounds[0] + this.bounds[2] - this.followMargin[3]);
            }

            int targetPosY = target.position[1];
            if (targetPosY < this.bounds[1] + this.followMargin[0]) {
                this.bounds[1] -= this.bounds[1] + this.followMargin[0] - targetPosY;
            } else if (targetPosY > this.bounds[1] + this.bounds[3] - this.followMargin[2]) {
                this.bounds[1] += targetPosY - (this.bounds[1] + this.bounds[3] - this.followMargin[2]);
            }
        }

    }

    /**
     * Treats the world bounds as {minX, minY, maxX, maxY}; when the left or top edge is past the
     * minimum, the right or bottom check is skipped. Example: maxX 500, width 128 and x 400 give
     * overshoot 28 and x 372. Clamping also zeroes that axis's speed, ending a moveTowardTarget
     * scroll.
     */
    public final void clampToScene() {
        int[] worldBounds = this.world.getWorldBounds();
        switch(this.horizontalClamp) {
            case 0:
                if (this.bounds[0] < worldBounds[0]) {
                    int overshoot = Math.abs(worldBounds[0] - this.bounds[0]);
                    this.bounds[0] += overshoot;
                    this.speedX = 0;
                    break;
                }

                if (this.bounds[0] > worldBounds[2] - this.bounds[2]) {
                    int overshoot = Math.abs(this.bounds[0] + this.bounds[2] - worldBounds[2]);
                    this.bounds[0] -= overshoot;
                    this.speedX = 0;
                }
                break;
            default:
                break;
        }

        switch(this.verticalClamp) {
            case 0:
                if (this.bounds[1] < worldBounds[1]) {
                    int overshoot = Math.abs(worldBounds[1] - this.bounds[1]);
                    this.bounds[1] += overshoot;
                    this.speedY = 0;
                    break;
                }

                if (this.bounds[1] > worldBounds[3] - this.bounds[3]) {
                    int overshoot = Math.abs(this.bounds[1] + this.bounds[3] - worldBounds[3]);
                    this.bounds[1] -= overshoot;
                    this.speedY = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Detaches the world from this viewport after the Actor deactivation.
     */
    public void deactivate() {
        super.deactivate();
        this.world.setContainer(null);
    }

    /**
     * Drops the viewport's references to its lists and targets; the links stored in the actors
     * themselves are left as they are.
     */
    public void clearReferences() {
        this.visibleChildren = null;
        this.allChildren = null;
        this.tailChild = null;
        this.focusTarget = null;
        this.followTarget = null;
    }

    /**
     * A null target stops following and also cancels any target scroll on both axes. Otherwise the
     * margin array is kept by reference and the target is inserted into the world.
     */
    public void setFollowTarget(Actor target, int[] margin, int speed) {
        if (target == null) {
            this.followTarget = null;
            this.speedX = 0;
            this.speedY = 0;
        } else {
            this.followSpeed = speed;
            this.followMargin = margin;
            this.followTarget = target;
            this.world.insertItem(target);
        }
    }

    /**
     * Steps each axis with a nonzero speed toward its target and lands on it instead of passing
     * it; example: x 0, target 10, speed 4 goes 4, 8, 10. Speed stays set afterwards, so the view
     * keeps returning to the target until a clamp, setFollowTarget(null) or a zero speed clears
     * it.
     */
    private final void moveTowardTarget() {
        if (this.speedX == 0 && this.speedY == 0) {
            return;
        }

        int target = this.targetX;
        int current = this.bounds[0];
        if (this.speedX != 0) {
            if (target < current) {
                this.bounds[0] = this.bounds[0] - this.speedX <= target ? target : this.bounds[0] - this.speedX;
            } else {
                this.bounds[0] = this.bounds[0] + this.speedX >= target ? target : this.bounds[0] + this.speedX;
            }
        }

        target = this.targetY;
        current = this.bounds[1];
        if (this.speedY != 0) {
            if (target < current) {
                this.bounds[1] = this.bounds[1] - this.speedY <= target ? target : this.bounds[1] - this.speedY;
            } else {
                this.bounds[1] = this.bounds[1] + this.speedY >= target ? target : this.bounds[1] + this.speedY;
            }
        }

    }

    /**
     * Speed is stored as a magnitude; 0 leaves that axis where it is.
     */
    public final void setHorizontalTarget(int x, int speed) {
        this.targetX = x;
        this.speedX = Math.abs(speed);
    }

    public final void setVerticalTarget(int y, int speed) {
        this.targetY = y;
        this.speedY = Math.abs(speed);
    }
}
