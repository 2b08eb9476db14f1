/*
 * Moves one view along an arc and rescales it over the same duration. Only the arc animator
 * carries the callback, so its end reports when the arc finishes. The scale runs on the view's
 * property animator with no listener. showAndAnimate makes the view visible first, and animateOnly
 * starts from whatever visibility the view already has.
 */
package app.anim;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import io.codetail.animation.arcanimator.ArcAnimator;
import io.codetail.animation.arcanimator.Side;

/**
 * Scales one view while running an ArcAnimator animation on it, both with the same
 * interpolator.
 */
public class ScaleHelper {

    public View view;
    public Interpolator interpolator;

    public ScaleHelper(View view, Interpolator interpolator) {
        this.view = view;
        this.interpolator = interpolator;
    }

    public void animateScale(float x, float y, Side viewHelper, float radius, float destScale,
                             long duration, AnimationCallback callback) {
        startAnimator(view, x, y, radius, viewHelper, duration, interpolator, callback);
        // scaleXBy and scaleYBy add rather than set: a current scale of 1 with destScale 0.5 ends
        // at 1.5, and a negative destScale shrinks the view.
        view.animate()
                .scaleXBy(destScale)
                .scaleYBy(destScale)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .start();
    }

    public void showAndAnimate(int x, int y, Side viewHelper, int radius, float destScale,
                               long duration, AnimationCallback callback) {
        // The view is made visible before any animator starts, so the arc and the scale are both
        // seen from their first frame.
        view.setVisibility(View.VISIBLE);
        animateScale(x, y, viewHelper, radius, destScale, duration, callback);
    }

    public void animateOnly(int x, int y, Side viewHelper, int radius, float destScale,
                            long duration, AnimationCallback callback) {
        animateScale(x, y, viewHelper, radius, destScale, duration, callback);
    }

    /*
     * AnimatorListener related functions
     */

    public void startAnimator(View view, float x, float y, float radius, Side viewHelper,
                              long duration, Interpolator interpolator, AnimationCallback callback) {
        // x and y are truncated to int here. int callers lose nothing, but a float passed straight
        // to animateScale loses its fraction, so 10.7 becomes 10.
        ArcAnimator animatorBuilder = ArcAnimator.createArcAnimator(view, (int) x, (int) y, radius, viewHelper);
        animatorBuilder.setDuration(duration);
        animatorBuilder.setInterpolator(interpolator);
        // Start and end are forwarded as they arrive, and a null callback makes both hooks do
        // nothing.
        animatorBuilder.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator handle) {
                if (callback != null) {
                    callback.onStart();
                }
            }
            @Override
            public void onAnimationEnd(Animator handle) {
                if (callback != null) {
                    callback.onEnd();
                }
            }
        });
        animatorBuilder.start();
    }

}
