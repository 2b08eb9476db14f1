package bradator.android.billing.util;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

/** Test-only access to the billing stand-in: lets a test mark a product purchased. */
public final class BillingTestHooks {

    private BillingTestHooks() {
    }

    @SuppressWarnings("unchecked")
    public static void setPurchased(BillingDataSource source, String sku, boolean paid) {
        MutableLiveData<Boolean> owned = (MutableLiveData<Boolean>) source.isPurchased(sku);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            owned.setValue(paid);
        } else {
            owned.postValue(paid);
        }
    }
}
