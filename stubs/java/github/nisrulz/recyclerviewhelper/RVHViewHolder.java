// Stand-in for recyclerviewhelper's RVHViewHolder, not the real library.
package github.nisrulz.recyclerviewhelper;

/** A view holder told when its row is picked up for a drag or swipe, and when it is let go. */
public interface RVHViewHolder {
    /** The row was picked up; actionstate is ItemTouchHelper.ACTION_STATE_DRAG or _SWIPE. */
    void onItemSelected(int actionstate);

    /** The row was let go. */
    void onItemClear();
}
