package app.reveal;

import android.annotation.TargetApi;
import android.view.View;

import java.lang.ref.WeakReference;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.util.FloatProperty;

/**
 * Methods and particulars necessary for using views as a target for {@link RevealCompat}.
 */
public interface Revealable {
    /** Property used by the fallback animators to drive the reveal radius. */
    RevealRadiusProperty RADIUS_PROPERTY = new RevealRadiusProperty();

    /**
     * Hands over the center and radii of a reveal that is about to run on a child of this view.
     *
     * @param info used to track what portion of the {@code View} is currently in view
     * @see #setRevealRadius(float)
     * @see #onRevealStart()
     */
    void addRevealInfo(RevealInfo info);

    /**
     * Notifies this {@code View} that a reveal has just begun on it.
     *
     * @see #onRevealEnd()
     * @see #setRevealRadius(float)
     */
    void onRevealStart();

    /**
     * Notifies the end of any reveal on this {@code View}.
     *
     * @see #onRevealStart()
     * @see #setRevealRadius(float)
     */
    void onRevealEnd();

    /**
     * @return The radius of the active reveal mask
     *
     * @see #setRevealRadius(float)
     * @see #onRevealStart()
     * @see #onRevealEnd()
     */
    float getRevealRadius();

    /**
     * Set the radius of this {@code View}'s active reveal mask.
     *
     * @param radius of an active reveal
     *
     * @see #getRevealRadius()
     * @see #onRevealStart()
     * @see #onRevealEnd()
     */
    void setRevealRadius(float radius);

    /**
     * Property object (<b>and wrapper</b>) for a View's circular reveal radius.
     */
    public static class RevealRadiusProperty extends FloatProperty<Revealable> {
        /**
         * The property reports the name "revealRadius"; reads and writes go through the Revealable
         * accessors, so an animator given RADIUS_PROPERTY changes the mask only through
         * setRevealRadius.
         */
        public RevealRadiusProperty() {
            super("revealRadius");
        }

        @Override public Float get(Revealable view) {
            return view.getRevealRadius();
        }

        @Override public void setValue(Revealable view, float revealRadius) {
            view.setRevealRadius(revealRadius);
        }
    }

    /** Forwards animator start and end to the target while compat-ing. */
    public static class WeakRevealListener extends RevealCompat.EmptyRevealListener {
        /**
         * Held weakly so a pending animator does not keep the target alive. The callbacks below
         * assume the target is still reachable when start and end are delivered.
         */
        public WeakReference<Revealable> targetRef;

        public WeakRevealListener(Revealable revealable) {
            targetRef = new WeakReference<Revealable>(revealable);
        }

        @Override public void onAnimationEnd(Animator animator) {
            targetRef.get().onRevealEnd();
        }

        @Override public void onAnimationStart(Animator animator) {
            targetRef.get().onRevealStart();
        }
    }

    /**
     * Will swap the {@code View}'s {@link android.view.View#getLayerType() layer type} while the
     * reveal is active and restore it once the reveal is finished.
     */
    @TargetApi(11)
    public static class LayerTypeReveal extends WeakRevealListener {
        /**
         * Captured in the constructor, not at animation start: whatever layer type the view has
         * when this listener is built is what onAnimationEnd restores.
         */
        public int savedLayerType;

        public int activeLayerType; // subclasses may pick another active type

        public LayerTypeReveal(Revealable revealable) {
            super(revealable);

            // The Revealable must also be a View, or this cast throws ClassCastException.
            savedLayerType = ((View) revealable).getLayerType();
            activeLayerType = android.view.View.LAYER_TYPE_SOFTWARE;
        }

        /**
         * The layer type is restored first, so onRevealEnd already runs with the saved type back
         * in place.
         */
        @Override public void onAnimationEnd(Animator animator) {
            ((View) targetRef.get()).setLayerType(savedLayerType, null);

            super.onAnimationEnd(animator);
        }

        /**
         * The active layer type is applied before the target hears onRevealStart.
         */
        @Override public void onAnimationStart(Animator animator) {
            ((View) targetRef.get()).setLayerType(activeLayerType, null);

            super.onAnimationStart(animator);
        }
    }

    /**
     * Prefer use of {@link android.view.View#LAYER_TYPE_HARDWARE HARDWARE} layer types with
     * reveals.
     */
    public static class HardwareLayerReveal extends LayerTypeReveal {
        @TargetApi(11)
        public HardwareLayerReveal(Revealable revealable) {
            super(revealable);

            // Must follow super(), which has just set activeLayerType to software; the saved type
            // is still whatever the view had.
            activeLayerType = android.view.View.LAYER_TYPE_HARDWARE;
        }
    }

    /** Tells all you need to draw an active reveal mask. */
    public static class RevealInfo {
        public final int centerX, centerY;
        public final float startRadius, endRadius;
        /**
         * Weak, so getView returns null once the revealed view is collected; callers must handle
         * that.
         */
        public final WeakReference<View> viewRef;

        public RevealInfo(int centerX, int centerY, float startRadius, float endRadius,
                          WeakReference<View> targetRef) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            viewRef = targetRef;
        }

        public View getView() {
            return viewRef.get();
        }
    }
}
