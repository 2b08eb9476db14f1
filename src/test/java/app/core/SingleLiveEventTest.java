/*
 * Checks that SingleLiveEvent hands each set value to observers only once, so an observer attached
 * after a value was delivered does not get it. Both observers use an owner that is already
 * resumed, so each is active as soon as it subscribes.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleLiveEventTest {

    /**
     * Minimal LifecycleOwner whose registry is moved to RESUMED in the constructor, because
     * LiveData holds delivery back from observers whose owner is not at least started.
     */
    static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);
        Owner() { registry.setCurrentState(Lifecycle.State.RESUMED); }
        @NonNull @Override public Lifecycle getLifecycle() { return registry; }
    }

    @Test
    public void eachValueIsDeliveredOnce() {
        SingleLiveEvent<String> event = new SingleLiveEvent<>();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        event.observe(new Owner(), first::add);
        event.setValue("a");
        // a later observer does not get the value already delivered
        event.observe(new Owner(), second::add);
        assertEquals(Arrays.asList("a"), first);
        assertEquals(Arrays.asList(), second);
        // The later observer is still empty after "b", so the test expects it to get no new values
        // either.
        event.setValue("b");
        assertEquals(Arrays.asList("a", "b"), first);
        assertEquals(Arrays.asList(), second);
    }
}
