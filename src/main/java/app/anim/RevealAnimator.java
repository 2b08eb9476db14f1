/*
 * Runs a circular reveal or hide of one view together with a blend of its background color. The
 * circle is centered horizontally on the view and near its lower or upper part, depending on the
 * vertical direction. computeStartSide can first snap the view to a translucent container's edges
 * and record the reveal directions, and getCenterY then reads the vertical one. runReveal starts
 * the radius and color animators together and gives the callback's end only to the one that lasts
 * longer. The constructor's CardView check decides whether colors go through
 * setCardBackgroundColor by reflection or through setBackgroundColor.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.lang.reflect.Method;

import app.reveal.RevealCompat;
import com.gordonwong.materialsheetfab.MaterialSheetFab;

public class RevealAnimator {

    public View view;
    public Interpolator interpolator;
    /**
     * These are the two ends of the color blend. showReveal animates from endColor to startColor,
     * and hideReveal does the reverse.
     */
    public int startColor;
    public int endColor;
    /**
     * The directions default to LEFT and UP and change only when computeStartSide moves the view.
     */
    public MaterialSheetFab.RevealXDirection startSide;
    public MaterialSheetFab.RevealYDirection startVertical;

    /**
     * The match is on the exact class name, so a subclass of CardView is treated as a plain view
     * and gets setBackgroundColor.
     */
    public boolean isCardView;
    public Method cardBackgroundMethod;

    public RevealAnimator(View view, int startColor, int endColor, Interpolator interpolator) {
        this.view = view;
        this.startColor = startColor;
        this.endColor = endColor;
        this.interpolator = interpolator;
        this.startSide = MaterialSheetFab.RevealXDirection.LEFT;
        this.startVertical = MaterialSheetFab.RevealYDirection.UP;

        // If the associated view is a CardView, find the method to change its background color.
        isCardView = view.getClass().getName().equals("androidx.cardview.widget.CardView");

        if (isCardView) {
            try {
                // If the lookup fails for any reason, the method stays null, and color updates for
                // the card are then skipped.
                cardBackgroundMethod = view.getClass().getDeclaredMethod("setCardBackgroundColor", Integer.TYPE);
            } catch (Exception e) {
                cardBackgroundMethod = null;
            }
        }
    }

    /*
     * Functions
     */

    public void computeStartSide(View translucentView) {
        int[] loc = new int[2];
        translucentView.getLocationOnScreen(loc);
        int[] loc2 = new int[2];
        view.getLocationOnScreen(loc2);

        // Check hidden pixels
        int leftDiff = loc2[0] - loc[0];
        // Each diff is how far the view's edge on screen lies past the matching edge of the
        // translucent view. A positive right or bottom diff means the view sticks out on that
        // side.
        int rightDiff = (loc2[0] + view.getWidth()) - (loc[0] + translucentView.getWidth());
        int upDiff = loc2[1] - loc[1];
        int bottomDiff = (loc2[1] + view.getHeight()) - (loc[1] + translucentView.getHeight());

        // This cast requires the view's layout params to be MarginLayoutParams, or it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // For example, rightDiff 20, x 300 and rightMargin 16 give a new x of 264, and the reveal
        // then starts LEFT. If a diff is 0, nothing moves and the earlier direction is kept.
        if (rightDiff != 0) {
            if (rightDiff <= view.getX()) {
                view.setX(view.getX() - rightDiff - params.rightMargin); // Move to translucent view edge.
                startSide = MaterialSheetFab.RevealXDirection.LEFT;
            } else if (leftDiff != 0 && leftDiff <= view.getX()) {
                view.setX(view.getX() - leftDiff + params.leftMargin); // Move to translucent view edge.
                startSide = MaterialSheetFab.RevealXDirection.RIGHT;
            }
        }
        // The vertical axis follows the same rules with the bottom and top margins, choosing UP or
        // DOWN.
        if (bottomDiff != 0) {
            if (bottomDiff <= view.getY()) {
                view.setY(view.getY() - bottomDiff - params.bottomMargin); // Move to translucent view edge.
                startVertical = MaterialSheetFab.RevealYDirection.UP;
            } else if (upDiff != 0 && upDiff <= view.getY()) {
                view.setY(view.getY() - upDiff + params.topMargin); // Move to translucent view edge.
                startVertical = MaterialSheetFab.RevealYDirection.DOWN;
            }
        }
    }

    public float computeRadius(View view) {
        // The integer division happens before widening to float. A 57x40 view gives 28, not 28.5.
        // The result is half the reveal view's larger side and serves as the small radius.
        return Math.max(view.getWidth(), view.getHeight()) / 2;
    }

    public MaterialSheetFab.RevealXDirection getStartSide() {
        return startSide;
    }

    public int getCenterX() {
        // This is the horizontal middle in parent coordinates: x 100 and width 300 give 250.
        return (int) (view.getX() + view.getWidth() / 2);
    }

    /**
     * For UP, with y 100, height 500 and a reveal view height of 56: 100 + 400 - 28 = 472. For
     * DOWN: 100 + 100 + 28 = 228. This places the center at four fifths or one fifth of the
     * height.
     */
    public int getCenterY(View view) {
        if (startVertical == MaterialSheetFab.RevealYDirection.UP)
            return (int) (this.view.getY() + this.view.getHeight() * 4/5 - view.getHeight() / 2);
        else
            return (int) (this.view.getY() + this.view.getHeight()/5 + view.getHeight() / 2);
    }

    public float getMaxRadius() {
        // The full larger side is the big radius: 300x500 gives 500.
        return Math.max(view.getWidth(), view.getHeight());
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    /*
     * Animation functions
     */

    public void showReveal(View revealView, long showRadiusDuration, long showColorDuration, AnimationCallback callback) {
        // The view is made visible before the circle grows so the reveal can be seen. hideReveal
        // does not change visibility.
        view.setVisibility(View.VISIBLE);
        runReveal(revealView, computeRadius(revealView), getMaxRadius(), showRadiusDuration, endColor,
                startColor, showColorDuration, callback);
    }

    public void hideReveal(View revealView, long hideRadiusDuration, long hideColorDuration, AnimationCallback callback) {
        // This is the reverse of showReveal: the radius shrinks from the full size to half the
        // reveal view, and the color goes from startColor to endColor.
        runReveal(revealView, getMaxRadius(), computeRadius(revealView), hideRadiusDuration, startColor,
                endColor, hideColorDuration, callback);
    }

    public void runReveal(View revealView, float startRadius, float endRadius, long duration,
                          int startColor, int endColor, long colorDuration, AnimationCallback callback) {
        // Run callback onStart event here.
        if (callback != null) callback.onStart();

        // Run callback onEnd event when the bigger duration is ended.
        AnimationCallback callback1 = duration >= colorDuration ? callback : null;
        // Exactly one animator gets the callback, so onEnd fires once. For example, reveal 300 ms
        // against color 200 ms, or 300 against 300, goes to the reveal, while 200 against 300 goes
        // to the color animator.
        AnimationCallback callback2 = colorDuration > duration ? callback : null;

        // Run reveal animation and color animation.
        startCircularReveal(view, getCenterX(), getCenterY(revealView), startRadius, endRadius,
                duration, interpolator, callback1);
        // Both animators start together with the same interpolator, so they ease alike.
        startColorAnimation(view, startColor, endColor, colorDuration, interpolator, callback2);
    }

    /*
     * Wrapper for frameworks methods
     */

    public void setVisibility(int visibility) {
        this.view.setVisibility(visibility);
    }

    public void startCircularReveal(View reveal, int centerX, int centerY, float start, float end,
                                    long duration, Interpolator interpolator, final AnimationCallback callback) {
        // The framework reveal wants its center relative to the view, so the view's position is
        // subtracted: a center x of 250 with x 100 becomes 150. The older path passes the center
        // unchanged to RevealCompat.
        if (Build.VERSION.SDK_INT >= 21) {
            Animator animator = ViewAnimationUtils.createCircularReveal(reveal,
                    (int) (centerX - reveal.getX()), (int) (centerY - reveal.getY()), start, end);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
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
            });
            animator.start();
        } else {
            app.reveal.RevealAnimator animator = RevealCompat.createReveal(reveal, centerX, centerY, start, end);
            // The duration is narrowed to int for the compat animator.
            animator.setDuration((int) duration);
            animator.setInterpolator(interpolator);
            animator.setListener(new app.reveal.RevealAnimator.EmptyAnimatorListener() {
                @Override
                public void onStart() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }
                @Override
                public void onEnd() {
                    if (callback != null) {
                        callback.onEnd();
                    }
                }
            });
            animator.start();
        }
    }

    public void startColorAnimation(final View view, int startColor, int endColor, long duration,
                                    Interpolator interpolator, final AnimationCallback callback) {
        // ArgbEvaluator blends each color channel separately and delivers each frame's color as an
        // Integer.
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimator.setDuration(duration);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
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
        });
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // A card is colored through the field's view by reflection. Any other view uses
                // setBackgroundColor on the view passed in, which runReveal sets to the same
                // field.
                if (isCardView) {
                    if (cardBackgroundMethod != null) {
                        try {
                            // An exception here drops only this frame's color, and the animation
                            // keeps running.
                            cardBackgroundMethod.invoke(RevealAnimator.this.view, value);
                        } catch (Exception e) {
                            // Forget set its color.
                        }
                    }
                } else {
                    view.setBackgroundColor(value);
                }
            }
        });
        colorAnimator.start();
    }

}
