package util.suppress;

import a5.e_2;

import java.lang.reflect.Method;

import k5.i_2;

public class ThrowableSuppressor {
  public ThrowableSuppressor() {
  }

  public void addSuppressed(Throwable cause, Throwable exception) {
    try {
      i_2.e(cause, "cause");
      i_2.e(exception, "exception");
      Method addSuppressedMethod = ReflectionMethods.addSuppressedMethod;
      if (addSuppressedMethod != null) {
        addSuppressedMethod.invoke(cause, exception);
      }

    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public l5.c_2 newStrategy() {
    return new l5.b_2();
  }

  // Rethrows any throwable without having to declare it
  @SuppressWarnings("unchecked")
  private static final <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Methods of Throwable looked up by reflection
  public static final class ReflectionMethods {
    public static final ThrowableSuppressor.ReflectionMethods INSTANCE = new ReflectionMethods();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      Method[] throwableMethods = Throwable.class.getMethods();
      i_2.d(throwableMethods, "throwableMethods");

      Method found = null;
      for (Method method : throwableMethods) {
        boolean matches = false;
        if (i_2.a(method.getName(), "addSuppressed")) {
          Class[] parameterTypes = method.getParameterTypes();
          i_2.d(parameterTypes, "it.parameterTypes");
          matches = i_2.a(e_2.i(parameterTypes), Throwable.class);
        }
        if (matches) {
          found = method;
          break;
        }
      }
      addSuppressedMethod = found;

      found = null;
      for (Method method : throwableMethods) {
        if (i_2.a(method.getName(), "getSuppressed")) {
          found = method;
          break;
        }
      }
      getSuppressedMethod = found;
    }
  }
}
