/**
 * A <code>SpatialWorld</code> holds a collection of <code>Actor</code> objects
 * and is responsible for managing the registration and organization of world
 * actors in such a way that the engine can quickly determine which actors occupy
 * the current display region, using a quad-tree.
 */
public class SpatialWorld {

  public int maxExtent = 0;
  /** The top-most quad-tree node.&nbsp; */
  private QuadNode root;
  /**
   * Rectangular boundary values defining the borders of the world,
   * given as an origin in the upper-left corner, with a width and height
   * indicated.
   */
  private int[] worldBounds;
  /** Default number of splits per side. */
  private int depthLimit = 2;
  /** The viewport whose children are part of this world. */
  private Viewport container;
  /** The first item in the world's list of items. */
  private Actor head;
  /** The first item in this world's list of items. */
  private Actor firstItem;
  /** X-Y origin of this world. */
  public int[] origin = new int[] { 0, 0 };
  /** The name of this SpatialWorld, for indexing purposes. */
  public String name = "";
  /** Used to remember last world iteration. */
  private long lastTick;
  private long lastTickB;
  /** Max size for QuadNode nodes. */
  public int cellSize;
  /** Marker used to tag Actors collected by queryItems. */
  private byte counter = 0;

  /**
   * Creates a new SpatialWorld, with the specified width and height.
   *
   * @param width width of this world.
   * @param height height of this world.
   * @param cellSize max dimension for QuadNode nodes.
   * @param splits number of times each QuadNode should be subdivided.
   */
  public SpatialWorld(int width, int height, int cellSize, int splits) {
    worldBounds = GameCanvas.makeRect(0, 0, width, height);
    this.cellSize = cellSize;
    int[] totalBounds = new int[] { 0, 0, width, height };
    // The split counter restarts for every world built.
    QuadNode.splitCount = 0;
    root = new QuadNode(totalBounds, cellSize, splits, this);
  }

  public void setContainer(Viewport viewport) {
    this.container = viewport;
  }

  public boolean tick(byte marker) {
    // Returns at once when called again with the same marker, so each child ticks at most once per
    // marker.
    if (lastTick == marker) return true;
    lastTick = marker;
    for (Actor curChild = container.getAllChildren(); curChild != null; curChild = curChild.links[1]) {
      // Only children flagged 0x400 are ticked; a false result from tick disposes the child.
      if ((curChild.flags & 0x400) > 0) {
        if (!curChild.tick(marker)) {
          dispose(curChild);
        }
      }
    }
    return true;
  }

  // remove item from the semi-random list and manage the queue correctly
  private final void unlinkItem(Actor item) {
    // Only actors flagged 0x2000 are in the doubly linked world list, forward through links[3] and
    // back through links[4].
    if ((item.flags & 0x2000) > 0) {  // item is part of the "world"
      if (item.links[4] != null) {
        item.links[4].links[3] = item.links[3];
      }
      else {
        // With no predecessor the item was the head, so the head moves to the successor, whose
        // back link is cleared.
        firstItem = item.links[3];
        if (firstItem != null) {
          firstItem.links[4] = null;
        }
      }
      if (item.links[3] != null) {
        item.links[3].links[4] = item.links[4];
      }
    }
  }

  /**
   * Updates the registered actors flagged 0x400 in the current world.&nbsp; This should be
   * called once per game cycle.&nbsp; Objects set for removal (by
   * returning <code>false</code> from their update() method) will be removed
   * during this process.
   *
   * @param marker updates are paired with a marker, so that a repeated call
   * with the same marker does nothing.
   *
   * @return whether the operation was successful.
   *
   * @see Actor#update
   */
  public boolean update(byte marker) {

    // Uses its own last-marker field, separate from tick(), so tick and update can share a marker
    // in one cycle.
    if (lastTickB == marker) return true;
    lastTickB = marker;
    for (Actor curItem = container.getAllChildren(); curItem != null; curItem = curItem.links[1]) {
      if ((curItem.flags & 0x400) > 0 && !curItem.update(marker)) {
        dispose(curItem);
        // dispose() already clears the 0x2000 flag, so this second call finds the flag clear and
        // leaves the list unchanged.
        unlinkItem(curItem);
      }
    }
    return true;
  }

  /**
   * Adds the specified Actor to the world quad-tree for detection purposes.
   * 
   * @param item the actor to be added.
   */
  public void addItemToWorld(Actor item) {
    // maxExtent only grows, and keeps the largest extent of any actor added.
    if (item.priority > maxExtent) maxExtent = item.priority;
    if (item.listener != null) {
      item.listener.store(item, this);
    }
    root.insert(item);
  }

  /**
   * Fetches a linked list of all potentially visible Actors.
   * @param bounds the area to query.
   * @return the first Actor of the list.
   */
  public final Actor queryItems(int[] bounds) {
    // A new marker per query stops actors held in several quad-tree nodes from being appended
    // twice. Markers are cleared after each query and 0 is skipped, so when the byte wraps an old
    // marker can't match.
    if (++counter == 0) counter++;
    Actor me, persist = null, cursor = null;
    
    // iterate through full world list of Actors -- could be a lengthy process....
    for (me = firstItem; me != null; me = me.links[3]) {
      if (cursor != null) {
        cursor.links[0] = me;
        me.stamps[2] = counter;
      }

      cursor = me;
      if (persist == null) persist = cursor;
    }
    // With an empty world list, a fresh Actor heads the result so collect() has a tail to link
    // onto.
    if (persist == null) { // an empty world -- create a dummy object to work with
      persist = new Actor();
      persist.ensureLinks();
      cursor = persist;
    }

    // collect visible items
    root.collect(bounds, cursor, counter);
    for (me = persist; me != null; me = me.links[0]) me.stamps[2] = 0;

    return persist;
  }

  public int[] getWorldBounds() {
    return worldBounds;
  }

  /**
   * Inserts a new object into the world's semi-random list of Actors.
   * @param item the new Actor to add.
   */
  public void insertItem(Actor item) {
    // The 0x2000 flag marks list membership, so inserting the same actor twice has no effect.
    if ((item.flags & 0x2000) > 0) return;  // this object was already inserted
    if (item.listener != null) {
      item.listener.store(item, this);
    }
    attach(item, this, true);
    // New items go on the front of the list.
    item.links[3] = firstItem;  // link to the previous first item
    item.links[4] = null;
    if (firstItem != null) {
      firstItem.links[4] = item;
    }
    firstItem = item;
  }

  public void release() {
    root = null;
    firstItem = null;
    head = null;
  }

  /**
   * Dissociates an Actor from this world, removing the Actor from the quad-tree,
   * as well as the semi-random linked list.
   * @param item the Actor to remove.
   * @see Actor#registerIn
   */
  public static final void dispose(Actor item) {
    int x;
    QuadNode xNode;
    // Walks every node slot the actor recorded and clears it, so the actor is left in no quad-tree
    // node.
    for (x = item.nodes.length - 1; x >= 0; x--) {
      xNode = (QuadNode) item.nodes[x];
      if (xNode != null) {
        xNode.removeItem(item);
        item.nodes[x] = null;
        item.nodeCount--;
      }
    }
    // Passing false unlinks the actor from its world's list and clears flags 0x2000 and 0x4000.
    attach(item, (SpatialWorld) item.world, false);
  }

  /**
   * Marks an Actor as belonging to a world, or removes it from the
   * semi-random list of Actors and clears its world flags.
   * @see Actor#world
   */
  public static final void attach(Actor item, SpatialWorld world, boolean attach) {
    if (attach) {  // new actor added to world
      item.flags |= 0x2000;
      if (item.priority > world.maxExtent) world.maxExtent = item.priority;
      // An attached actor starts with its node records cleared.
      item.ensureLinks();
      item.world = world;
    }
    else {
      if (world != null) {
        world.unlinkItem(item);
      }
      item.flags &= ~(0x4000 | 0x2000);
    }
  }
}
