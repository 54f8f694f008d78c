// Stand-in for recyclerviewhelper's RVHItemTouchHelperCallback, not the real library.
package github.nisrulz.recyclerviewhelper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An ItemTouchHelper callback that forwards drags to RVHAdapter.onItemMove, swipes to
 * RVHAdapter.onItemDismiss, and pick-up / let-go to RVHViewHolder rows. Rows drag up and down;
 * swiping left and right can be enabled separately.
 */
public class RVHItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final RVHAdapter adapter;
    private final boolean longPressDragEnabled;
    private final boolean swipeLeftEnabled;
    private final boolean swipeRightEnabled;

    public RVHItemTouchHelperCallback(RVHAdapter adapter, boolean isLongPressDragEnabled,
                                      boolean isItemViewSwipeLeftEnabled,
                                      boolean isItemViewSwipeRightEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = isLongPressDragEnabled;
        this.swipeLeftEnabled = isItemViewSwipeLeftEnabled;
        this.swipeRightEnabled = isItemViewSwipeRightEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeLeftEnabled || swipeRightEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // This stub always allows dragging up and down only, whatever the layout manager. The
        // library, like the common ItemTouchHelper pattern, also allows dragging left and right
        // and turns off swiping when the list uses a GridLayoutManager.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = (swipeLeftEnabled ? ItemTouchHelper.START : 0)
                | (swipeRightEnabled ? ItemTouchHelper.END : 0);
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        if (source.getItemViewType() != target.getItemViewType()) return false;
        return adapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getBindingAdapterPosition(), direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof RVHViewHolder) {
            ((RVHViewHolder) viewHolder).onItemSelected(actionState);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof RVHViewHolder) {
            ((RVHViewHolder) viewHolder).onItemClear();
        }
    }
}
