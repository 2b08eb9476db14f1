/*
 * Opens a store screen for buying a monthly or yearly subscription through the app's billing
 * repository, and records the result in the stored settings. onCreate reads which plan to buy from
 * the saved state or the launching intent, then initStore starts observing purchase state and runs
 * dispatchFunction. When a purchase stops being pending, purchaseObserver saves whether either
 * plan is active and closes the screen. The monthly and yearly observers share the flags that
 * purchaseObserver reads.
 */
package bradator.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;

import core.AppInitializer;
import app.core.PermissionUtil;
import app.core.ToastUtil;
import app.core.EldanexJson;

import bradator.android.BradatorApplication;
import bradator.android.R;

public class StoreActivity extends AppCompatActivity {
    /**
     * Requested plan: "month" or "year". It stays "" when no FUNCTION value is found, and then
     * nothing is bought.
     */
    public String function;
    /**
     * Kept equal to monthlyActive OR yearlyActive by both plan observers. For example, monthly
     * true and yearly false gives true.
     */
    public boolean hasActiveSubscription;
    public boolean monthlyActive;
    public boolean yearlyActive;
    /**
     * Whether each plan can be bought now. These are assigned in initStore before dispatchFunction
     * reads them.
     */
    public LiveData<Boolean> monthlyProduct;
    public LiveData<Boolean> yearlyProduct;
    public boolean isStarted = false;

    public final Observer<Boolean> monthlyObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean active) {
            monthlyActive = active;
            hasActiveSubscription = monthlyActive || yearlyActive;
        }
    };

    public final Observer<Boolean> yearlyObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean active) {
            yearlyActive = active;
            hasActiveSubscription = monthlyActive || yearlyActive;
        }
    };

    /**
     * Receives the repository's purchase-in-progress flag. When it turns false, it waits one
     * second and stores hasActiveSubscription as the master-user setting before finishing.
     */
    public final Observer<Boolean> purchaseObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isPendingTransaction) {

            if (!isPendingTransaction) {

                AppSettings s = SettingsStore.loadSettings(getApplication());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                s.setMasterUser(hasActiveSubscription);
                SettingsStore.saveSettings(getApplication(), s); /* Master = true if active subscription */
                finish(); /* Should go back to where we were originally */
            }
        }
    };

    public void purchaseMonthly() {
        try {
            // A purchase is launched only when the current value is exactly TRUE. A null or false
            // value skips both the launch and the observer registration.
            if (Boolean.TRUE.equals(monthlyProduct.getValue())) {
                BradatorApplication.getInstance().billingHolder.repository.launchPurchase(this, "safety.power.month");
                BradatorApplication.getInstance().billingHolder.repository.getPurchaseInProgress().observe(this, purchaseObserver);
            }
        } catch (Exception ex) {

        }
    }

    public void purchaseYearly() {
        try {
            if (Boolean.TRUE.equals(yearlyProduct.getValue())) {
                BradatorApplication.getInstance().billingHolder.repository.launchPurchase(this, "safety.power.year");
                BradatorApplication.getInstance().billingHolder.repository.getPurchaseInProgress().observe(this, purchaseObserver);
            }
        } catch (Exception ex) {
        }
    }

    public void dispatchFunction() {

            // Any other value, including "", matches neither check, so nothing is launched.
            if (function.equals("month")) {
                purchaseMonthly();
            }
            if (function.equals("year")) {
                purchaseYearly();
            }
    }

    /**
     * A non-empty saved state takes priority over the intent. The return value reports whether a
     * FUNCTION value was found.
     */
    public final boolean readFunction(Bundle props) {
        boolean result = false;
        function = "";

        try {
            // A null or empty bundle, as on first launch, falls through to the launching intent's
            // extras.
            if (props != null && !props.isEmpty()) {
                if (!props.containsKey("FUNCTION")) {
                    return false;
                } else {
                    function = props.getString("FUNCTION");
                    return true;
                }
            } else {
                if (!getIntent().hasExtra("FUNCTION")) {
                    return false;
                } else {
                    function = getIntent().getStringExtra("FUNCTION");
                    return true;
                }
            }

        } catch (Exception ex) {

        }

        return result;
    }

    public final void initStore() {

        AppInitializer.init();
        ToastUtil.init();
        PermissionUtil.init();
        EldanexJson.init();

        // Each plan's purchased state is observed with this activity as lifecycle owner, so
        // updates keep the shared subscription flags current.
        LiveData<Boolean> liveMonthLive =
                BradatorApplication.getInstance().billingHolder.repository
                .isPurchased("safety.power.month");
        LiveData<Boolean> liveYearLive =
                BradatorApplication.getInstance().billingHolder.repository.
                        isPurchased("safety.power.year");

        liveMonthLive.observe(this, monthlyObserver);
        liveYearLive.observe(this, yearlyObserver);

        monthlyProduct = BradatorApplication.getInstance().billingHolder.repository.canPurchase(
                "safety.power.month");
        yearlyProduct = BradatorApplication.getInstance().billingHolder.repository.canPurchase(
                "safety.power.year");

        // Must run after monthlyProduct and yearlyProduct are assigned above, because the purchase
        // methods read them.
        dispatchFunction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        function = "";
        // The return value is ignored. If no FUNCTION value is found, function stays "" and
        // initStore buys nothing.
        readFunction(savedInstanceState);
        getSupportActionBar().hide();

        initStore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
