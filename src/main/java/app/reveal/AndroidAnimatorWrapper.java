/*
 * Adapts a platform Animator, such as the circular reveal RevealCompat builds on API 21 and later,
 * to the RevealAnimator interface. The animator is held only weakly, so each method first fetches
 * it and does nothing once it is gone. The revealable goes to the superclass.
 */
package app.reveal;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

/**
 * Wraps a platform {@link Animator} that runs a reveal on a {@link Revealable}'s child.
 */
@TargetApi(11)
public final class AndroidAnimatorWrapper extends RevealAnimator {
    public WeakReference<Animator> animatorRef;

    public AndroidAnimatorWrapper(Animator animator, Revealable revealable) {
        super(revealable);
        animatorRef = new WeakReference<Animator>(animator);
    }

    @Override public void start() {
        Animator animator = animatorRef.get();
        if (animator != null) animator.start();
    }

    /**
     * addListener appends, so calling this twice leaves both listeners attached. Each of the four
     * events, including cancel, is forwarded one to one.
     */
    @Override public void setListener(final RevealAnimatorListener listener) {
        Animator animator = animatorRef.get();
        if (animator == null) return;

        if (listener == null) {
            // the animator would call a null listener, so none is registered
            return;
        }

        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                listener.onStart();
            }

            @Override public void onAnimationRepeat(Animator animation) {
                listener.onRepeat();
            }

            @Override public void onAnimationEnd(Animator animation) {
                listener.onEnd();
            }

            @Override public void onAnimationCancel(Animator animation) {
                listener.onCancel();
            }
        });
    }

    /**
     * The int duration widens to the long the platform setter takes.
     */
    @Override public void setDuration(int durationMs) {
        Animator animator = animatorRef.get();
        if (animator != null) animator.setDuration(durationMs);
    }

    @Override public void setInterpolator(Interpolator interpolator) {
        Animator animator = animatorRef.get();
        if (animator != null) animator.setInterpolator(interpolator);
    }
}
