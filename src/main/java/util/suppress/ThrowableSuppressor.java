/*
 * Calls Throwable.addSuppressed by reflection, using a method looked up once in a static holder,
 * and also supplies a fallback random source. addSuppressed checks both arguments for null,
 * invokes the looked-up method when one was found, and rethrows any failure without wrapping it in
 * a checked exception.
 */
package util.suppress;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class ThrowableSuppressor {
  public ThrowableSuppressor() {
  }

  public void addSuppressed(Throwable cause, Throwable exception) {
    try {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method addSuppressedMethod = ReflectionMethods.addSuppressedMethod;
      if (addSuppressedMethod != null) {
        addSuppressedMethod.invoke(cause, exception);
      }

    } catch (Throwable thrown) {
      // Any failure, including an InvocationTargetException from invoke, is rethrown as it is;
      // rethrow never returns normally.
      throw rethrow(thrown);
    }
  }

  public Random defaultPlatformRandom() {
    return new FallbackThreadLocalRandom();
  }

  // Rethrows any throwable without having to declare it
  @SuppressWarnings("unchecked")
  private static final <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates without a throws
    // clause.
    throw (T) thrown;
  }

  // Methods of Throwable looked up by reflection
  public static final class ReflectionMethods {
    public static final ThrowableSuppressor.ReflectionMethods INSTANCE = new ReflectionMethods();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

      Method found = null;
      for (Method method : throwableMethods) {
        boolean matches = false;
        if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
          Class[] parameterTypes = method.getParameterTypes();
          Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
          // Only the overload with exactly one Throwable parameter matches; singleOrNull gives
          // null for zero or several parameters.
          matches = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
        }
        if (matches) {
          found = method;
          break;
        }
      }
      // Stays null when nothing matches, and addSuppressed then does nothing.
      addSuppressedMethod = found;

      found = null;
      for (Method method : throwableMethods) {
        // getSuppressed is matched by name alone.
        if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
          found = method;
          break;
        }
      }
      getSuppressedMethod = found;
    }
  }
}
