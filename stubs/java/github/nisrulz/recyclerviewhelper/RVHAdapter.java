// Stand-in for recyclerviewhelper's RVHAdapter, not the real library.
package github.nisrulz.recyclerviewhelper;

/** An adapter whose rows can be dragged to a new place or swiped away. */
public interface RVHAdapter {
    /** A row was dragged from fromPosition onto toPosition. Returns whether it moved. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The row at position was swiped away in direction (an ItemTouchHelper direction). */
    void onItemDismiss(int position, int direction);
}
