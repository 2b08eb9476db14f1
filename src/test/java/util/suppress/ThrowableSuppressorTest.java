/*
 * Checks that addSuppressed records the second exception as the only suppressed exception of the
 * first, as Throwable.getSuppressed reports it.
 */
package util.suppress;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ThrowableSuppressorTest {

    @Test
    public void addSuppressedAttachesTheExceptionToTheCause() {
        Exception cause = new IllegalStateException("first");
        Exception later = new RuntimeException("second");
        new ThrowableSuppressor().addSuppressed(cause, later);
        assertArrayEquals(new Throwable[] {later}, cause.getSuppressed());
    }
}
