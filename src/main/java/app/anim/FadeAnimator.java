/*
 * Fades one view out or in with its property animator and switches its visibility so the layout
 * matches, telling an optional callback when the fade starts and ends. fadeOut leaves the view
 * gone. fadeIn makes it visible before the alpha rises, so a view hidden by fadeOut can be brought
 * back with fadeIn.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

public class FadeAnimator {

    public View view;
    public Interpolator interpolator;

    public FadeAnimator(View view, Interpolator interpolator) {
        this.view = view;
        this.interpolator = interpolator;
    }

    /**
     * Animates alpha from its current value down to 0. setListener replaces the listener on the
     * view's shared property animator, so each call installs its own listener.
     */
    public void fadeOut(long duration, final AnimationCallback callback) {
        view.animate()
                .alpha(0f)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is hidden only after the fade. It stays on screen while fading
                        // and then gives up its layout space.
                        view.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onEnd();
                        }
                    }
                })
                .start();
    }

    public void fadeIn(long duration, final AnimationCallback callback) {
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view is made visible at the start. Otherwise a view left gone by
                        // fadeOut would animate its alpha without being seen.
                        view.setVisibility(View.VISIBLE);
                        if (callback != null) {
                            callback.onStart();
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (callback != null) {
                            callback.onEnd();
                        }
                    }
                })
                .start();

    }

}
