package app.core;

import android.util.Log;

import androidx.lifecycle.n_2;
import androidx.lifecycle.r_2;
import androidx.lifecycle.u_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live data that notifies its observer only once for each value set after subscription.
 */
public class SingleLiveEvent<T> extends r_2<T> {

  private static final String TAG = "SingleMediatorLiveEvent";

  public final AtomicBoolean pending = new AtomicBoolean(false);

  @Override
  public void h(n_2 owner, final u_2<? super T> observer) {

    if (g()) {
      Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
    }

    // Forward a value only if it is still pending
    super.h(owner, t -> {
      if (pending.compareAndSet(true, false)) {
        observer.a(t);
      }
    });
  }

  @Override
  public void n(T t) {
    pending.set(true);
    super.n(t);
  }

}
