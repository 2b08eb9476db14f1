package coroutines;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Both fall-through cases return the given continuation: when it is not a ContinuationImpl, and when intercepted() returns null.
 */
public class CoroutineUtils
{
    // Returns the intercepted continuation when one is available, otherwise the given continuation itself.
    public static final <T> Continuation<T> intercepted(Continuation<? super T> continuation)
    {
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl impl = continuation instanceof ContinuationImpl ? (ContinuationImpl) continuation : null;
        if (impl != null) {
            Continuation intercepted = impl.intercepted();
            if (intercepted != null) {
                return intercepted;
            }
        }
        return (Continuation<T>) continuation;
    }
}
