/*
 * Checks that CoroutineUtils.intercepted hands back the very continuation it was given when that
 * continuation's context, here the empty one, holds no interceptor.
 */
package coroutines;

import static org.junit.Assert.assertSame;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class CoroutineUtilsTest {

    @Test
    public void aPlainContinuationIsItsOwnInterceptedContinuation() {
        Continuation<String> plain = new Continuation<String>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            // Resuming does nothing; only the object's identity is checked.
            @Override public void resumeWith(Object result) { }
        };
        assertSame(plain, CoroutineUtils.intercepted(plain));
    }
}
