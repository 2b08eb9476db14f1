// Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (AndroidSwipeLayout, not served by
// Maven Central), on androidx RecyclerView: an adapter whose rows hold a SwipeLayout, with the item
// manager mItemManger (name as the app spells it) that restores each position's open state.
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeItemManager;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final SwipeItemManager mItemManger = new SwipeItemManager(this);

    /** The id of the SwipeLayout inside the row view of this position. */
    public abstract int getSwipeLayoutResourceId(int position);
}
