package coroutines;

import b5.d_2;

import k5.i_2;

/**
 * Both fall-through cases return the receiver: when it is not a d5.c_2, and when g() returns null.
 */
public class CoroutineUtils
{
    // Returns the intercepted continuation when one is available, otherwise the receiver itself.
    public static final <T> d_2<T> intercepted(d_2<? super T> $this$intercepted)
    {
        i_2.e($this$intercepted, "<this>");
        d5.c_2 impl$iv = $this$intercepted instanceof  d5.c_2 ? ( d5.c_2) $this$intercepted : null;
        if (impl$iv != null) {
            d_2 p = impl$iv.g();
            if (p != null) {
                return p;
            }
        }
        return (d_2<T>) $this$intercepted;
    }
}
