package app.reveal;

import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

import app.animation.AnimatorHandle;

/**
 * Wraps the fallback animator that drives <b>{@link Revealable#setRevealRadius(float)}</b>
 * where the platform reveal is not available.
 */
public final class CompatAnimatorWrapper extends RevealAnimator {
    /**
     * Weak, as in AndroidAnimatorWrapper: once the handle is collected, every method here does
     * nothing.
     */
    public WeakReference<AnimatorHandle> compatRef;

    public CompatAnimatorWrapper(AnimatorHandle compatHandle, Revealable revealable) {
        super(revealable);
        compatRef = new WeakReference<AnimatorHandle>(compatHandle);
    }

    @Override public void start() {
        AnimatorHandle compatHandle = compatRef.get();
        if (compatHandle != null) compatHandle.start();
    }

    @Override public void setDuration(int durationMs) {
        AnimatorHandle compatHandle = compatRef.get();
        if (compatHandle != null) compatHandle.setDuration(durationMs);
    }

    @Override public void setInterpolator(Interpolator interpolator) {
        AnimatorHandle compatHandle = compatRef.get();
        if (compatHandle != null) compatHandle.setInterpolator(interpolator);
    }

    @Override public void setListener(final RevealAnimatorListener listener) {
        AnimatorHandle compatHandle = compatRef.get();
        if (compatHandle == null) return;

        // A null listener is handed to addListener rather than skipped, which differs from
        // AndroidAnimatorWrapper.
        if (listener == null) {
            compatHandle.addListener(null);
            return;
        }

        // Only end, start and repeat are forwarded, so listener.onCancel is never called through
        // this wrapper.
        compatHandle.addListener(new AnimatorHandle.CircularRevealListener() {
            @Override public void onAnimationEnd(AnimatorHandle animator) {
                listener.onEnd();
            }

            @Override public void onAnimationStart(AnimatorHandle animator) {
                listener.onStart();
            }

            @Override public void onAnimationRepeat(AnimatorHandle animator) {
                listener.onRepeat();
            }
        });
    }
}
