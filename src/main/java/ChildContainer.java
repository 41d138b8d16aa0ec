import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// container for hierarchical Actor system
// bounds are created from own assigned Animation bounds and from any attached children
public class ChildContainer extends Actor {
    // utilities
    public boolean fullClip = false;	// defines whether to use full canvas clip for children or this object's clip bounds
    private Actor lastChild;	// used for fast sequential child traversal
    private Actor firstChild;	// start of child actor list
    public boolean frozen = false;	// stops update and tick from reaching this object and its children
    public int stateCode = 804001;	// indicates whether this object is active 804001, in deactivation wind-down 804003, or invalid 804002
    private int[] backColor = null;	// background color to fill in behind child objects
    // dimensions
    private int[] fixedOrigin;	// coordinate values indicating whether this object has a preset origin, null for dynamic extent
    private int[] groupBounds;	// container for the simulation bounds encompased by this and all it's children
    private int[] clipRect = null;	// preset paint clip for this object and all its children, null for all object drawn to canvas boundaries
    // performance
    private int[] tempBounds = new int[4];	// temp bounds for fast child calculations
    private int[] clipTemp = new int[4];	// for default clip on null clipRect
    private int[] boundsCache = null;  // export object for calling functions to read 
	public static final int[] ZERO_BOUNDS = {0 ,0 ,0 ,0};
	private boolean needsLayout = false;
	private int localX, localY;	// relative coordinates of this object in parent container
	// events
	private int lastEvent;	// last tick passed to this object
	private int pendingEvent;
	
	// creates containers with no animation bounds and no clip constraint or background fill
	public ChildContainer() {
		super();
	}	// end function
	
	// creates a container with the specified preset bounds, clip and animation bounds, and no background fill
	public ChildContainer(int x, int y, int width, int height) {
		super(new Animation());
		this.fixedOrigin = GameCanvas.makeRect(x ,y ,width ,height);
		this.boundsCache = GameCanvas.makeRect(x ,y ,width ,height);
		this.clipRect = GameCanvas.makeRect(x ,y ,width ,height);
		this.getAnimation().copyBounds(GameCanvas.makeRect(x ,y ,width ,height));
	}
	
	public void setAnimation(Animation attaching) {
		super.setAnimation(attaching);
	}	// end function
	
	/**
		Determines the area in world coordinates that this object is occupying
		@return		an area identifying the space that the object covers in the world
					if the object does not have a preset bounds then this function will
					return the union bounds of this object's animation and all bounds in its child list
	*/
	public int[] getBounds() {
		// apply this container's position to the cached bounds
		this.updateOrigin(position[0], position[1]);
		// get simulation bounds from cache
		// if no preset dimensions have been set, the cache is set via recompute
		if((boundsCache != null)) {
			return this.boundsCache;
		}else {
			return this.ZERO_BOUNDS;
		}
	}	// end function
	
	// manages parent-child nodes
	public final void insertChild(Actor node, int depth) {
		// Clears the traversal shortcut, since the list order is about to change.
		lastChild = null;
		node.priority = depth;
		if (firstChild != null) {
			for (Actor traverse = firstChild; traverse != null; traverse = traverse.next) {
				// Children stay sorted by ascending depth; a node goes before the first child
				// deeper than it, after any of equal depth.
				if (traverse.priority > depth) {
					node.next = traverse;
					node.prev = traverse.prev;
					if (node.prev != null) node.prev.next = node;
					traverse.prev = node;
					if (firstChild == traverse) firstChild = node;
					traverse = null;
					break;
				}
				else if (traverse.next == null) {
					traverse.next = node;
					node.prev = traverse;
					node.next = null;
					traverse = null;
					break;
				}
			}	// end for
		}	// end if
		else {
			firstChild = node;
			node.next = null;
			node.prev = null;
		}	// end else
		// Only dynamic containers rebuild bounds; a preset origin keeps its fixed rectangle.
		if (fixedOrigin == null) {	// never need to update if a preset origin has been defined
			// composite bounds need to be updated to manage hit detection
			node.updateBounds();
			recomputeBounds();
		}	// end if
	}	// end function
	public final void addChild(Actor node) {
		this.insertChild(node, node.priority);
	}	// end function
	public final void removeChild(Actor node) {
		// Unlinks without clearing the node's own prev and next, so they still point into the
		// list.
		if (node.prev != null) node.prev.next = node.next;
		if (node.next != null) node.next.prev = node.prev;
		if (this.firstChild == node) firstChild = node.next;
		this.lastChild = null;
	}	// end function
	
	// manages coloring for this object's image
	public void setBackColor(int[] colorTriplet) {
		backColor = colorTriplet;
	}	// end function
	
	// passes the frame's update to children flagged 0x400, then to itself
	// dispatch has no effect if the object's frozen value is true
	public final boolean update(byte id) {
		// A frozen container reports the update as handled without passing it on to children or
		// itself.
		if (frozen) return true;
		pendingEvent = id;
		for (Actor node = firstChild; node != null; node = node.next) {
			// Only children with flag 0x400 set receive the update.
			if ((node.flags & 0x400) > 0) node.update(id);
		}
		return super.update(id);
	}	// end function
	// passes the frame's tick to children flagged 0x400, then to itself
	// dispatch has no effect if the object's frozen value is true
	public final boolean tick(byte id) {
		if (frozen) return true;
		lastEvent = id;
		for (Actor node = firstChild; node != null; node = node.next) {
			if ((node.flags & 0x400) > 0) node.tick(id);
		}
		return super.tick(id);
	}	// end function
	public void clearChildren() {
		Actor traverse = firstChild;
		Actor link;
		while (traverse != null) {
			link = traverse;
			traverse = traverse.next;
			link.prev = null;
			link.next = null;
		}
		firstChild = null;
	}	// end function
	
	/**
		This object's locally calculated clip area is set as this area's true simulated clip, on top of any preset window clip, to minimize draw calls
	*/
	public boolean drawSelf(int x, int y, Graphics g) {
		Actor child;
		int[] clip;
		int[] savedClip;
		// State 804002 paints nothing; 804003 paints one final frame and then moves to 804002.
		if (stateCode == 804002){
			return true;}
		else if (stateCode == 804003) stateCode = 804002;
		localX = x - position[0];
		localY = y - position[1];
		savedClip = GameCanvas.clipBounds;
		if (this.fullClip) {
			// fullClip resets to the canvas clip, so children may draw beyond this container.
			g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
		} else if (this.clipRect != null) {
			clip = offsetClip(x, y);
			g.clipRect(clip[0], clip[1], clip[2], clip[3]);
			// Reads back the clip after intersection, so GameCanvas.clipBounds holds the real
			// visible area for nested containers.
			clip[0] = g.getClipX();
			clip[1] = g.getClipY();
			clip[2] = g.getClipWidth();
			clip[3] = g.getClipHeight();
			// clip is clipTemp, which is reused, so the shared clip bounds change on every later
			// offsetClip call.
			GameCanvas.clipBounds = clip;
		}
		if((this.backColor != null && this.boundsCache != null)) {
			clip = this.getBounds();
			g.setColor(backColor[0],backColor[1],backColor[2]);
			g.fillRect(clip[0]+this.localX, clip[1]+this.localY, clip[2], clip[3]);
		}
		//paint this object's animation
        if (this.animation != Animation.DEFAULT)
            super.drawSelf(x, y, g);
        // paint children
        for (child = this.firstChild; child != null; child = child.next) {
            // A child whose paint returns false is unlinked; the loop then reads its next, which
            // removeChild leaves intact.
            if (! child.drawFrame(x, y, g))
                removeChild(child);
        } //end for
		if (! this.fullClip && this.clipRect != null) {
			// Restores the parent's clip so siblings painted later are not limited by this
			// container.
			GameCanvas.clipBounds = savedClip;
			g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        }
		return true;
	}	// end function


	// recomputes the group bounds as the union of all children's extents
	public void recomputeBounds() {
		if (groupBounds == null) {
			groupBounds = new int[4];
			boundsCache = new int[4];
		}	// end if
		Actor node;
		node = firstChild;
		// Assumes at least one child; with an empty list, firstChild is null and this throws.
		System.arraycopy(node.getDrawBounds(), 0, groupBounds, 0, 4);
		node = node.next;
		while (node != null) {
			// Union is built in local coordinates; position is applied afterwards by updateOrigin.
			groupBounds = GameCanvas.unionRect(groupBounds, node.getDrawBounds());
			node = node.next;
		}	// end while
		System.arraycopy(groupBounds, 0, boundsCache, 0, 4);
		this.getAnimation().copyBounds(GameCanvas.makeRect(groupBounds[0],groupBounds[1],groupBounds[2],groupBounds[3]));
		this.getAnimation().setFrameBounds(groupBounds);
		// Position is applied only to the origin; width and height come from the union.
		this.updateOrigin(position[0], position[1]);
		this.updateBounds();
	}	// end function
	
	private int[] offsetClip(int xOffset, int yOffset) {
		if (clipRect == null) return null;
		else {
			clipTemp[0] = clipRect[0] + xOffset;
			clipTemp[1] = clipRect[1] + yOffset;
			clipTemp[2] = clipRect[2];
			clipTemp[3] = clipRect[3];
			return clipTemp;
		}	// end else
	}	// end function
	
	// updates the bounds reported to parents using the following hierarchy:
	// fixedOrigin, groupBounds; applying this container's position
	private void updateOrigin(int xTrans, int yTrans) {
		if (fixedOrigin != null) {
			// Only the x and y offsets are updated; width and height stay as set earlier.
			boundsCache[0] = fixedOrigin[0] + xTrans;
			boundsCache[1] = fixedOrigin[1] + yTrans;
		}	// end if
		else if (groupBounds != null) {
			boundsCache[0] = groupBounds[0] + xTrans;
			boundsCache[1] = groupBounds[1] + yTrans;
		}	// end else
	}	// end function
	
	// bakes the whole container onto a single image as it's animation
	public void bakeToImage(int[] onScreenBounds) {
		// The image size comes from the current bounds, so children must already be laid out.
		Image bakedImage = GameCanvas.createImageAligned(this.getBounds()[2], this.getBounds()[3], 0);
		Graphics pons = bakedImage.getGraphics();
		
		// paint this object and its children onto the image
		this.drawSelf(0 - this.getBounds()[0], 0 - this.getBounds()[1], pons);
		this.setAnimation(new Animation(bakedImage));
		
		Actor traverse = this.firstChild;
		// refresh every child except the last one
		while(traverse != null && traverse.next != null) {
			traverse.updateBounds();
			traverse = traverse.next;
		}
	}
}	// end class
