// Stand-in part of com.daimajia.swipe (AndroidSwipeLayout, not served by Maven Central): the item
// manager that RecyclerSwipeAdapter exposes as mItemManger. It keeps which positions are open, so a
// recycled row view comes back in the state of the position it now shows.
package com.daimajia.swipe;

import android.view.View;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeItemManager {

    private final RecyclerSwipeAdapter<?> adapter;
    /** Open positions and the edge each shows. */
    private final Map<Integer, SwipeLayout.DragEdge> openPositions = new HashMap<>();
    /** Row layouts bound so far and the position each shows now. */
    private final Map<SwipeLayout, Integer> shown = new HashMap<>();
    private final Set<SwipeLayout> hooked = new HashSet<>();

    public SwipeItemManager(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void bindView(View itemView, int position) {
        int id = adapter.getSwipeLayoutResourceId(position);
        final SwipeLayout layout = (SwipeLayout) itemView.findViewById(id);
        if (layout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        shown.put(layout, position);
        if (hooked.add(layout)) {
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override public void onStartOpen(SwipeLayout l) { }
                @Override public void onOpen(SwipeLayout l) {
                    Integer p = shown.get(l);
                    if (p != null) openPositions.put(p, l.openEdge());
                }
                @Override public void onStartClose(SwipeLayout l) { }
                @Override public void onClose(SwipeLayout l) {
                    Integer p = shown.get(l);
                    if (p != null) openPositions.remove(p);
                }
                @Override public void onUpdate(SwipeLayout l, int leftOffset, int topOffset) { }
                @Override public void onHandRelease(SwipeLayout l, float xvel, float yvel) { }
            });
        }
        SwipeLayout.DragEdge edge = openPositions.get(position);
        if (edge == null) {
            layout.close();
        } else if (edge != layout.openEdge()) {
            layout.close();
            layout.open(edge);
        }
    }

    /** Forgets a row layout, e.g. before its item leaves the list. */
    public void removeShownLayouts(SwipeLayout layout) {
        shown.remove(layout);
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : shown.keySet()) {
            layout.close();
        }
    }
}
