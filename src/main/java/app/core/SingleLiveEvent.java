package app.core;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live data that notifies its observer only once for each value set after subscription.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

  private static final String TAG = "SingleMediatorLiveEvent";

  public final AtomicBoolean pending = new AtomicBoolean(false);

  @Override
  public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

    if (hasActiveObservers()) {
      Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
    }

    // Forward a value only if it is still pending
    super.observe(owner, t -> {
      if (pending.compareAndSet(true, false)) {
        observer.onChanged(t);
      }
    });
  }

  @Override
  public void setValue(T t) {
    pending.set(true);
    super.setValue(t);
  }

}
