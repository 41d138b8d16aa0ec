/**
 * The <code>QuadNode</code> class implements a node of the quad-tree used
 * to store actors that are positioned within the current world.&nbsp; Each
 * node represents an area of the total game world, subdivided while its
 * cells are larger than the configured cell size.
 */
public final class QuadNode {

  /** Counts the items added to leaf nodes. */
  public static int insertCount = 0;
  /** Contains child (deeper) tree nodes, if this node is subdivided. */
  private QuadNode[][] children;
  /** The world to which child nodes belong. */
  private SpatialWorld owner;
  /** The rectangular bounds represented by this QuadNode. */
  private int[] bounds = new int[4];
  /** Items belonging to this node. */
  private Actor[] items = new Actor[1];
  /** The number of non-null pointers in the <code>items</code> array. */
  private int itemCount = 0;
  /** Indicates that this node has been split into children. */
  private boolean subdivided;
  /** Split counter; reset when a world builds its root node. */
  public static int splitCount;

  /**
   * Creates a node covering the given rectangle, subdividing it while the
   * resulting cells are larger than <code>cellSize</code>.
   *
   * @param bounds the rectangle (x, y, width, height) covered by this node.
   * @param cellSize the maximum dimension allowed for any quad-tree node.
   * @param splitsPerSide the number of sub-divisions of the parent.
   * @param owner the world to which this node belongs.
   */
  public QuadNode(final int[] bounds, final int cellSize,
                  final int splitsPerSide, final SpatialWorld owner) {
    // The node keeps its own copy of the rectangle made by makeRect.
    this.bounds = GameCanvas.makeRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    this.owner = owner;
    // Integer division drops any remainder, which the last column and row take up.
    int newWidth = bounds[2] / splitsPerSide;
    int newHeight = bounds[3] / splitsPerSide;
    // Split only while a child cell would still be larger than cellSize on at least one side; an
    // axis already small enough keeps its full extent with a single row or column.
    if (bounds[2] / splitsPerSide > cellSize ||
        bounds[3] / splitsPerSide > cellSize) {
      subdivided = true;
      int childX, childY, columns = splitsPerSide, rows = splitsPerSide;
      if (newWidth <= cellSize) {
        newWidth = bounds[2];
        columns = 1;
      }
      if (newHeight <= cellSize) {
        newHeight = bounds[3];
        rows = 1;
      }
      children = new QuadNode[columns][rows];
      int curX = 0,
              curY = 0;
      int[] newBounds;
      // Children are laid out in columns from the parent's left edge and in rows from its top
      // edge, each newWidth by newHeight.
      for (childX = bounds[0]; curX < columns; childX += newWidth,
              curX++) {
        for (curY = 0, childY = this.bounds[1]; curY < rows; curY++, childY += newHeight) {
          newBounds = GameCanvas.makeRect(childX, childY,
                  curX == columns - 1 ? bounds[0] + bounds[2] - childX : newWidth,
                  curY == rows - 1 ? bounds[1] + bounds[3] - childY : newHeight);
          children[curX][curY] = new QuadNode(newBounds, cellSize,
                  splitsPerSide, owner);
        }
      }
    }
    else subdivided = false;
  }

  /**
   * Attempts to register a new actor in this node.
   *
   * @param item the actor to add.
   *
   * @return <code>true</code> if the actor was added to this node
   * or any number of children below it;
   * <code>false</code> if there is no overlap.
   */
  public final boolean insert(Actor item) {
    if (GameCanvas.rectsIntersect(item.getBounds(), bounds)) {
      boolean out = false;
      if (!subdivided) {
        addItem(item);
        return true;
      }
      // An actor is offered to every child, so one actor overlapping several leaves is stored in
      // each of them.
      for (int curX = children.length - 1; curX >= 0; curX--) {
        for (int curY = children[0].length - 1; curY >= 0; curY--) {
          if (children[curX][curY].insert(item)) out = true;
        }
      }
      return out;
    }
    return false;
  }

  /**
   * Private helper method: Adds a new item to this object's item queue.
   *
   * @param item the new item to append.
   */
  private final void addItem(Actor item) {
    // The node is recorded on the actor so dispose() can remove the actor from every node later.
    Actor.registerIn(item, this);
    // Items fill from the end of the array towards index 0, so the live items always occupy the
    // last itemCount slots.
    int capacity = items.length, pos = 0;
    if (itemCount < capacity) {
      pos = capacity - itemCount - 1;
    }
    else {  // resize the queue
      // When the array is full it grows by one, the old items shift up one slot, and the new item
      // goes in the freed slot 0.
      Actor[] temp = new Actor[capacity + 1];
      System.arraycopy(items, 0, temp, 1, capacity);
      items = temp;
    }
    items[pos] = item;
    itemCount++;
    insertCount++;
  }

  /**
   * Removes an Actor from this node.
   *
   * @param item the Actor to remove.
   */
  public final void removeItem(Actor item) {
    // Removal shifts every lower slot up by one over the removed slot, keeping the items packed at
    // the end of the array.
    for (int pos, x = items.length - 1; x >= 0; x--) {
      if (items[x] == item) {
        pos = x;
        while (pos > 0) {
          items[pos] = items[pos - 1];
          pos--;
        }
        items[0] = null;
        itemCount--;
        return;
      }
    }
    return;
  }

  /**
   * This method traverses all child nodes overlapping <code>bounds</code> and
   * appends their items to the collection.
   * The <code>nodeMarker</code> value is stored in each appended Actor's stamps
   * array, so that an Actor found in several nodes is appended only once.
   *
   * @param bounds the area to evaluate for overlapping actors.
   * @param cursor the last Actor in the current collection.
   * @param nodeMarker only mark Actors for insertion once, using this mark.
   *
   * @return the new end node reference (if any Actors have been appended),
   * or is otherwise unchanged from the node passed in.
   */
  public final Actor collect(int[] bounds, Actor cursor, byte nodeMarker) {
    if (GameCanvas.rectsIntersect(bounds, this.bounds)) {
      if (subdivided) {
        for (int x = children.length - 1; x >= 0; x--) {
          for (int y = children[0].length - 1; y >= 0; y--) {
            cursor = children[x][y].collect(bounds, cursor, nodeMarker);
          }
        }
      }
      else {
        // Only the last itemCount slots hold actors, matching the fill order in addItem.
        int startIndex = items.length - itemCount;
        for (int x = items.length - 1; x >= startIndex; x--) {
          Actor item = items[x];
          // Skip actors already collected under this marker, and those flagged 0x2000, since
          // queryItems links those from the world list.
          if (item.stamps[2] != nodeMarker && (item.flags & 0x2000) == 0) {
            // Appends by linking through links[0] from the current tail; the caller keeps the
            // head.
            cursor.links[0] = item;
            item.stamps[2] = nodeMarker;
            cursor = item;
          }
        }
      }
    }
    return cursor;
  }
}
