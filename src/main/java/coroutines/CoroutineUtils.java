package coroutines;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Both fall-through cases return the receiver: when it is not a ContinuationImpl, and when intercepted() returns null.
 */
public class CoroutineUtils
{
    // Returns the intercepted continuation when one is available, otherwise the receiver itself.
    public static final <T> Continuation<T> intercepted(Continuation<? super T> $this$intercepted)
    {
        Intrinsics.checkNotNullParameter($this$intercepted, "<this>");
        ContinuationImpl impl$iv = $this$intercepted instanceof  ContinuationImpl ? ( ContinuationImpl) $this$intercepted : null;
        if (impl$iv != null) {
            Continuation p = impl$iv.intercepted();
            if (p != null) {
                return p;
            }
        }
        return (Continuation<T>) $this$intercepted;
    }
}
