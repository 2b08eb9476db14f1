/*
 * Robolectric tests of RevealCompat. createReveal accepts a view only when its parent implements
 * Revealable, and it hands the parent a RevealInfo at once. Host is such a parent and records the
 * info, its radius and its reveal start and end events. The fallback test animates Host's radius
 * with a nineoldandroids ObjectAnimator through Revealable.RADIUS_PROPERTY. That animator carries
 * RevealCompat's fallback listener and is wrapped in a CompatAnimatorWrapper. Both the listener
 * and Host must hear start and then end.
 */
package app.reveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.ObjectAnimator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RevealCompatTest {

    /** A parent that records what a reveal tells it. */
    static class Host extends FrameLayout implements Revealable {
        /**
         * Receives "start" and then "end" from onRevealStart and onRevealEnd, which the fallback
         * test compares.
         */
        final List<String> events = new ArrayList<>();
        RevealInfo info;
        float radius;
        Host(Context c) { super(c); }
        @Override public void addRevealInfo(RevealInfo info) { this.info = info; }
        @Override public void onRevealStart() { events.add("start"); }
        @Override public void onRevealEnd() { events.add("end"); }
        /**
         * Radius get and set are the accessors that RADIUS_PROPERTY drives.
         */
        @Override public float getRevealRadius() { return radius; }
        @Override public void setRevealRadius(float r) { radius = r; }
    }

    /**
     * Collects what the test listener hears, in order.
     */
    private final List<String> heard = new ArrayList<>();
    private final RevealAnimator.EmptyAnimatorListener listener = new RevealAnimator.EmptyAnimatorListener() {
        @Override public void onStart() { heard.add("start"); }
        @Override public void onEnd() { heard.add("end"); }
    };

    @Test
    public void revealRunsOnAChildOfARevealable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Host host = new Host(activity);
        View child = new View(activity);
        host.addView(child);
        activity.setContentView(host);
        // The reveal is built from the child; its last argument becomes the end radius of the
        // RevealInfo passed to the parent.
        RevealAnimator reveal = RevealCompat.createReveal(child, 5, 6, 0, 50);
        assertSame(child, host.info.getView());
        assertEquals(50f, host.info.endRadius, 0f);
        reveal.setDuration(100);
        reveal.setListener(listener);
        reveal.start();
        // Idling 300 ms is more than the 100 ms duration, so both start and end have been
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("start", "end"), heard);
    }

    @Test
    public void otherParentsAreRefused() {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(c);
        View child = new View(c);
        parent.addView(child);
        try {
            // A plain FrameLayout parent is refused with IllegalArgumentException; if nothing is
            // thrown, fail() ends the test.
            RevealCompat.createReveal(child, 0, 0, 0, 10);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fallbackAnimatesTheRadiusAndRestoresTheLayerType() {
        Host host = new Host(RuntimeEnvironment.getApplication());
        // The layer type is set to NONE beforehand, and it is checked to be NONE again once the
        // animation has ended.
        host.setLayerType(View.LAYER_TYPE_NONE, null);
        // The animator moves the radius from 0 to 40 through setRevealRadius, which is why the
        // radius ends at 40.
        ObjectAnimator animator = ObjectAnimator.ofFloat(host, Revealable.RADIUS_PROPERTY, 0f, 40f);
        animator.addListener(RevealCompat.createFallbackListener(host));
        CompatAnimatorWrapper wrapper = new CompatAnimatorWrapper(animator, host);
        wrapper.setDuration(100);
        wrapper.setListener(listener);
        wrapper.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(40f, host.getRevealRadius(), 0.01f);
        // Host's events come from the fallback listener, and heard comes from the listener set on
        // the wrapper.
        assertEquals(List.of("start", "end"), host.events);
        assertEquals(List.of("start", "end"), heard);
        assertEquals(View.LAYER_TYPE_NONE, host.getLayerType());
    }
}
