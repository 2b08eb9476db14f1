/*
 * Starts a circular reveal on a view whose parent implements Revealable. createReveal first hands
 * the reveal's center and radii to the parent. On API 21 and later it then builds the platform
 * circular reveal; on earlier versions it builds a nineoldandroids animator on the parent's
 * revealRadius property. Either animator is returned unstarted behind a RevealAnimator wrapper,
 * and callers set duration, interpolator and listener before calling start.
 */
package app.reveal;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import java.lang.ref.WeakReference;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class RevealCompat {
    @TargetApi(21)
    public static RevealAnimator createReveal(View revealedView, int centerX, int centerY,
                                              float startRadius, float endRadius) {
        // Throws IllegalArgumentException before anything changes if the direct parent is not
        // Revealable.
        if (!(revealedView.getParent() instanceof Revealable)) {
            throw new IllegalArgumentException("View must be inside RevealFrameLayout or RevealLinearLayout.");
        }

        Revealable revealable = (Revealable) revealedView.getParent();

        Revealable.RevealInfo revealInfo = new Revealable.RevealInfo(centerX, centerY, startRadius, endRadius,
                                               new WeakReference<View>(revealedView));
        // Registered on both paths, before any animator exists.
        revealable.addRevealInfo(revealInfo);

        if(ANDROID_L) {
                Animator animator = ViewAnimationUtils.createCircularReveal(
                        revealedView, centerX, centerY, startRadius, endRadius);
                return new AndroidAnimatorWrapper(animator, revealable);

        } else {
            // On each frame, sets the parent's reveal radius through RADIUS_PROPERTY, moving from
            // startRadius to endRadius.
            com.nineoldandroids.animation.Animator compatAnimator = ObjectAnimator.ofFloat(
                    revealable, Revealable.RADIUS_PROPERTY, startRadius, endRadius);
            compatAnimator.addListener(createFallbackListener(revealable));

            return new CompatAnimatorWrapper(compatAnimator, revealable);
        }
    }

    /**
     * Will swap the parent {@link android.view.View}'s layer type to
     * {@link android.view.View#LAYER_TYPE_HARDWARE LAYER_TYPE_HARDWARE} while the fallback
     * reveal runs and restore it afterwards.
     */
    public static com.nineoldandroids.animation.Animator.AnimatorListener createFallbackListener(Revealable revealable) {
        // The layer type to restore is read from the parent here, when createReveal runs, not when
        // the animation starts.
        return new Revealable.HardwareLayerReveal(revealable);
    }

    /** Listener that ignores repeats. */
    public static class EmptyRevealListener extends AnimatorListenerAdapter {
        @Override public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) { }
    }

    /**
     * Evaluated once, when the class loads.
     */
    public static final boolean ANDROID_L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
}
