package app.reveal;

import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

/**
 * Allows you to listen to your reveal animations and configure them without
 * getting tangled up in backwards-compatibility; this references your
 * {@link Revealable} target inside a {@link WeakReference}.
 */
public abstract class RevealAnimator {
    /**
     * Weak so holding a RevealAnimator does not keep the target view alive.
     */
    public WeakReference<Revealable> targetRef;

    public RevealAnimator(Revealable revealable) {
        targetRef = new WeakReference<Revealable>(revealable);
    }

    public abstract void setListener(RevealAnimatorListener listener);
    public abstract void setDuration(int durationMs);
    public abstract void setInterpolator(Interpolator interpolator);

    public abstract void start();

    /**
     * Much like {@link android.animation.Animator.AnimatorListener Animator.AnimatorListener}:
     * {@link #onStart()}, {@link #onRepeat()}, {@link #onCancel()} and {@link #onEnd()}.
     */
    public interface RevealAnimatorListener {
        public void onStart();
        public void onRepeat();
        public void onCancel();
        public void onEnd();
    }

    /**
     * Repeat and cancel are ignored, leaving only onStart and onEnd for subclasses to implement.
     */
    public static abstract class EmptyAnimatorListener implements RevealAnimatorListener {
        @Override public void onRepeat() { }
        @Override public void onCancel() { }
    }
}
