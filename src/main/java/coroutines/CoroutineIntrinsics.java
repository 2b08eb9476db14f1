package coroutines;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public class CoroutineIntrinsics extends CoroutineUtils
{
    /**
     * Returns CoroutineSingletons.COROUTINE_SUSPENDED, the same object on every call.
     */
    public static final Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
