/*
 * Connects ItemTouchHelper gestures on a RecyclerView to an ItemActionListener. Vertical drags
 * report the source and target adapter positions to onItemMove, and swipes report the position to
 * onItemDismiss. getMovementFlags allows START and END swipes, but isItemViewSwipeEnabled returns
 * false, so ItemTouchHelper never starts a swipe from touch by itself. Long-press dragging can be
 * switched off through setLongPressEnabled only on instances built with fixedDrag set to true.
 */
package app.core;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ItemActionListener;

/**
 * Forwards moves and swipes to the listener, passing the holder values returned by getAdapterPosition().
 */
public class ItemSwipeCallback extends ItemTouchHelper.Callback {
    public final ItemActionListener listener;
    public final RecyclerView recyclerView;
    public boolean dragEnabled;
    /**
     * This is fixed at construction. The two-argument constructor sets it to false, so long-press
     * drag then stays on whatever dragEnabled holds.
     */
    public final boolean fixedDrag;

    public ItemSwipeCallback(ItemActionListener listener, RecyclerView recyclerView) {
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.fixedDrag = false;
        this.dragEnabled = true;
    }

    public ItemSwipeCallback(ItemActionListener listener, RecyclerView recyclerView, boolean fixedDrag) {
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.fixedDrag = fixedDrag;
        this.dragEnabled = true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // False only when fixedDrag is set and dragging is disabled.
        return !this.fixedDrag || this.dragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder gets the same flags: drag UP and DOWN, and swipe START and END, which
        // follow the layout direction.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Positions are read at callback time. Returning true tells ItemTouchHelper the move
        // happened, so the listener is expected to reorder its adapter to match.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * Has an effect on isLongPressDragEnabled() only when fixedDrag is true.
     */
    public void setLongPressEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

}
