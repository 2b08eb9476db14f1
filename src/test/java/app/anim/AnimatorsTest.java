/*
 * Drives three view animators on Robolectric's paused main looper, moving its clock forward rather
 * than waiting in real time. setUp lays out a 200x100 view inside a FrameLayout as the activity's
 * content. Each test starts an animation, runs the looper well past the animation's length, then
 * checks the view's final visibility, alpha, scale or background and how often the shared callback
 * fired. JUnit builds a new instance for each test method, so the counters start at zero in every
 * test.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import io.codetail.animation.arcanimator.Side;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatorsTest {

    private View view;
    /**
     * Slot 0 counts onStart calls and slot 1 counts onEnd calls, across every animation a test
     * starts with this callback.
     */
    private final int[] calls = new int[2];
    private final AnimationCallback callback = new AnimationCallback() {
        @Override public void onStart() { calls[0]++; }
        @Override public void onEnd() { calls[1]++; }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        view = new View(activity);
        root.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        // Runs the main-thread work queued while the activity was set up, so the tests start from
        // a laid-out view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(long ms) {
        // Advances the looper clock by ms and runs every frame and message due by then; tests pass
        // two to five times the animation length so the end callbacks are sure to have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void fadeOutHidesTheViewAndFadeInShowsItAgain() {
        FadeAnimator fade = new FadeAnimator(view, new LinearInterpolator());
        fade.fadeOut(100, callback);
        // 300 ms is three times the 100 ms fade-out.
        run(300);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0f, view.getAlpha(), 0.001f);
        assertEquals(1, calls[1]);
        fade.fadeIn(100, callback);
        run(300);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0.001f);
        // Both counters reach 2 because the same callback served the fade-out and then the
        // fade-in.
        assertEquals(2, calls[0]);
        assertEquals(2, calls[1]);
    }

    @Test
    public void scaleHelperShowsScalesAndEndsOnce() {
        view.setVisibility(View.INVISIBLE);
        new ScaleHelper(view, new LinearInterpolator()).showAndAnimate(150, 80, Side.LEFT, 10, 0.5f, 100, callback);
        run(400);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1.5f, view.getScaleX(), 0.001f);
        assertEquals(1, calls[1]);
    }

    @Test
    public void showRevealEndsOnTheStartColour() {
        RevealAnimator reveal = new RevealAnimator(view, Color.RED, Color.BLUE, new LinearInterpolator());
        view.setVisibility(View.INVISIBLE);
        reveal.showReveal(view, 100, 200, callback);
        run(500);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The background ends on RED, the first colour given to the constructor, not on BLUE, the
        // second.
        assertEquals(Color.RED, ((ColorDrawable) view.getBackground()).getColor());
        // onStart from runReveal and from the longer (colour) animation; onEnd once
        assertEquals(2, calls[0]);
        assertEquals(1, calls[1]);
    }
}
