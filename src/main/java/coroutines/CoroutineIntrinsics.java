package coroutines;

import c5.a_2;

public class CoroutineIntrinsics extends CoroutineUtils
{
    /**
     * Returns a_2.COROUTINE_SUSPENDED, the same object on every call.
     */
    public static final Object getCoroutineSuspended() {
        return a_2.COROUTINE_SUSPENDED;
    }
}
