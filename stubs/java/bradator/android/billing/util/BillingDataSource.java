// Stand-in for the app's Play Billing data source (Play Billing needs the store app, which no
// machine here has). With no store to ask, no product details arrive: nothing can be bought, no
// price is known, every product reads as not purchased, and a purchase launched starts nothing.
// Nothing here marks a product purchased; only test code does (src/test: BillingTestHooks).
package bradator.android.billing.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

public class BillingDataSource {

    private static final String TAG = "BillingDataSource";
    private static BillingDataSource instance;
    private static Application owner;

    private final Map<String, MutableLiveData<Boolean>> purchased = new HashMap<>();
    private final Map<String, MutableLiveData<Boolean>> purchasable = new HashMap<>();
    private final Map<String, MutableLiveData<String>> prices = new HashMap<>();
    private final MutableLiveData<Boolean> purchaseInProgress = new MutableLiveData<>(false);

    private BillingDataSource(String[] inappSkus, String[] subscriptionSkus, String[] autoConsumeSkus) {
        for (String[] skus : new String[][] {inappSkus, subscriptionSkus, autoConsumeSkus}) {
            for (String sku : skus) {
                entry(sku);
            }
        }
    }

    /** One source per application object. */
    public static synchronized BillingDataSource getInstance(Application application, String[] inappSkus,
                                                             String[] subscriptionSkus, String[] autoConsumeSkus) {
        if (instance == null || owner != application) {
            instance = new BillingDataSource(inappSkus, subscriptionSkus, autoConsumeSkus);
            owner = application;
        }
        return instance;
    }

    private synchronized void entry(String sku) {
        if (!purchased.containsKey(sku)) {
            purchased.put(sku, new MutableLiveData<>(false));
            purchasable.put(sku, new MutableLiveData<>(false));
            prices.put(sku, new MutableLiveData<String>());
        }
    }

    public synchronized LiveData<Boolean> isPurchased(String sku) {
        entry(sku);
        return purchased.get(sku);
    }

    /** True only for a product whose details the store sent and that is not owned: never here. */
    public synchronized LiveData<Boolean> canPurchase(String sku) {
        entry(sku);
        return purchasable.get(sku);
    }

    /** The store's price text; without a store it never gets a value. */
    public synchronized LiveData<String> getPrice(String sku) {
        entry(sku);
        return prices.get(sku);
    }

    public LiveData<Boolean> getPurchaseInProgress() {
        return purchaseInProgress;
    }

    /** No product details came from a store, so no purchase flow starts. */
    public void launchPurchase(Activity activity, String sku) {
        Log.e(TAG, "no product details for " + sku + ": billing is not available, no purchase started");
    }
}
