// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, not served by Maven Central).
// Written from the app's adapters: a row whose last child is the surface and whose other children
// are bottom views; dragging the surface sideways reveals the bottom view of that edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Moves the surface at once on open, close and drag, with no sliding animation, unlike the
 * library, whose open and close animate by default. Only the Left and Right edges can open here,
 * while the library also drags open Top and Bottom views.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    public interface SwipeDenier {
        /** True refuses the swipe that starts with this event. */
        boolean shouldDenySwipe(MotionEvent ev);
    }

    private final EnumMap<DragEdge, View> bottoms = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final List<SwipeDenier> deniers = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;
    /** Horizontal position of the surface: below 0 the right bottom view shows, above 0 the left one. */
    private int offset;
    private final int touchSlop;
    private float downX, downY;
    private int downOffset;
    private boolean denied, dragging;
    private VelocityTracker velocity;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        placeChildren();
    }

    /** Binds a bottom view to an edge; a later call for the same edge replaces it. */
    public void addDrag(DragEdge edge, View bottomView) {
        if (bottomView == null) {
            bottoms.remove(edge);
        } else {
            bottoms.put(edge, bottomView);
        }
        placeChildren();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void addSwipeDenier(SwipeDenier denier) {
        deniers.add(denier);
    }

    /** The surface is the last child, drawn above the bottom views. */
    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightEnabled = enabled;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftEnabled = enabled;
    }

    boolean isOpen() {
        return offset != 0;
    }

    /** Moves the surface back over the bottom views at once. */
    void close() {
        if (offset == 0) {
            return;
        }
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
        setOffset(0);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
    }

    /** Shows the bottom view of an edge (Left or Right) fully. */
    void open(DragEdge edge) {
        int target = limit(edge);
        if (target == 0 || target == offset) {
            return;
        }
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
        setOffset(target);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
    }

    DragEdge openEdge() {
        return offset < 0 ? DragEdge.Right : offset > 0 ? DragEdge.Left : null;
    }

    private int limit(DragEdge edge) {
        View v = bottoms.get(edge);
        if (v == null) {
            return 0;
        }
        if (edge == DragEdge.Right) {
            return rightEnabled ? -v.getWidth() : 0;
        }
        if (edge == DragEdge.Left) {
            return leftEnabled ? v.getWidth() : 0;
        }
        // Top and Bottom give no room, so a bottom view bound to them never shows in this stub,
        // unlike the library, which moves the surface vertically for those edges.
        return 0;
    }

    private void setOffset(int value) {
        offset = Math.max(limit(DragEdge.Right), Math.min(limit(DragEdge.Left), value));
        placeChildren();
        invalidate();
        View surface = getSurfaceView();
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onUpdate(this, surface == null ? 0 : surface.getLeft(), surface == null ? 0 : surface.getTop());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChildren();
    }

    private void placeChildren() {
        View surface = getSurfaceView();
        int w = getWidth();
        int h = getHeight();
        if (surface == null || w == 0) {
            return;
        }
        surface.layout(offset, 0, offset + w, h);
        View right = bottoms.get(DragEdge.Right);
        if (right != null && right != surface) {
            int bw = right.getMeasuredWidth();
            int l = showMode == ShowMode.PullOut ? w + offset : w - bw;
            right.layout(l, 0, l + bw, h);
            right.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
        View left = bottoms.get(DragEdge.Left);
        if (left != null && left != surface) {
            int bw = left.getMeasuredWidth();
            int l = showMode == ShowMode.PullOut ? offset - bw : 0;
            left.layout(l, 0, l + bw, h);
            left.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    private boolean canSwipe() {
        return limit(DragEdge.Left) != 0 || limit(DragEdge.Right) != 0;
    }

    private void start(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
        denied = !canSwipe();
        for (SwipeDenier d : deniers) {
            if (d.shouldDenySwipe(ev)) {
                denied = true;
            }
        }
        if (velocity != null) velocity.recycle();
        velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
    }

    private boolean beginsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!denied && !dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            downX = ev.getX();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            if (offset == 0) {
                for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
            } else {
                for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocity != null) velocity.addMovement(ev);
                return beginsDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(ev);
                return !denied;
            case MotionEvent.ACTION_MOVE:
                if (velocity != null) velocity.addMovement(ev);
                if (beginsDrag(ev) || dragging) {
                    setOffset(downOffset + (int) (ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocity != null) velocity.addMovement(ev);
                if (dragging) {
                    release();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** The finger lifts: the row settles open on the side shown past half its width, else closed. */
    private void release() {
        float xvel = 0, yvel = 0;
        if (velocity != null) {
            velocity.computeCurrentVelocity(1000);
            xvel = velocity.getXVelocity();
            yvel = velocity.getYVelocity();
        }
        for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(this, xvel, yvel);
        int right = limit(DragEdge.Right);
        int left = limit(DragEdge.Left);
        // This settles by position alone, where the library also settles by fling speed. For
        // example, with a Right view 200 wide, a drag to -100 opens it and a drag to -99 closes
        // it; the velocity only reaches onHandRelease.
        int target = (right != 0 && offset < 0 && offset <= right / 2) ? right
                : (left != 0 && offset > 0 && offset >= left / 2) ? left : 0;
        setOffset(target);
        if (target != 0) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
        } else if (downOffset != 0) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
        }
    }
}
