/*
 * Adapts a nineoldandroids Animator to the RevealAnimator interface. This is the fallback animator
 * RevealCompat builds before API 21, and it animates the parent's reveal radius. Each method
 * forwards to the animator, and the revealable goes to the superclass.
 */
package app.reveal;

import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Wraps the fallback animator that drives <b>{@link Revealable#setRevealRadius(float)}</b>
 * where the platform reveal is not available.
 */
public final class CompatAnimatorWrapper extends RevealAnimator {
    /**
     * Weak, as in AndroidAnimatorWrapper: once the animator is collected, every method here does
     * nothing.
     */
    public WeakReference<Animator> compatRef;

    public CompatAnimatorWrapper(Animator compatAnimator, Revealable revealable) {
        super(revealable);
        compatRef = new WeakReference<Animator>(compatAnimator);
    }

    @Override public void start() {
        Animator compatAnimator = compatRef.get();
        if (compatAnimator != null) compatAnimator.start();
    }

    @Override public void setDuration(int durationMs) {
        Animator compatAnimator = compatRef.get();
        if (compatAnimator != null) compatAnimator.setDuration(durationMs);
    }

    @Override public void setInterpolator(Interpolator interpolator) {
        Animator compatAnimator = compatRef.get();
        if (compatAnimator != null) compatAnimator.setInterpolator(interpolator);
    }

    /**
     * Listeners are added, not swapped, so the fallback listener RevealCompat attached beforehand
     * keeps running alongside this one.
     */
    @Override public void setListener(final RevealAnimatorListener listener) {
        Animator compatAnimator = compatRef.get();
        if (compatAnimator == null) return;

        if (listener == null) {
            compatAnimator.addListener(null);
            return;
        }

        // Only end, start and repeat are overridden; cancel falls to the adapter's empty default,
        // so listener.onCancel is not called from here.
        compatAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animator) {
                listener.onEnd();
            }

            @Override public void onAnimationStart(Animator animator) {
                listener.onStart();
            }

            @Override public void onAnimationRepeat(Animator animator) {
                listener.onRepeat();
            }
        });
    }
}
