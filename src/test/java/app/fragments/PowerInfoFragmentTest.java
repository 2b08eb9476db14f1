/*
 * Robolectric tests of PowerInfoFragment, which shows the power status and builds the two
 * subscription button labels from prices held in AppSettings. A tap on the monthly button starts
 * StoreActivity. The tests mark a purchase through BillingTestHooks on the application's billing
 * repository and check that an attached page updates its text, hides the button and stores the
 * master user flag. They also check that a removed page leaves no observer on that purchase.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;
import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.activities.StoreActivity;
import bradator.android.billing.util.BillingTestHooks;

/** Info screen: power status, the two subscription buttons with the stored prices, a purchase turning the status on. */
@RunWith(RobolectricTestRunner.class)
public class PowerInfoFragmentTest {

    @Test
    public void showsStatusAndPricesAndFollowsThePurchase() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettings settings = SettingsStore.loadSettings(host);
        // The prices are saved before the fragment is added, so its button labels are built from
        // them.
        settings.setMonthPrice("4.99 EUR");
        settings.setYearPrice("49.00 EUR");
        SettingsStore.saveSettings(host, settings);

        PowerInfoFragment fragment = new PowerInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View view = fragment.getView();
        // Fresh settings have no master user, so the page starts on the not-power text.
        assertEquals(host.getString(R.string.lblnotpower), ((TextView) view.findViewById(R.id.txtMessage)).getText().toString());
        Button month = view.findViewById(R.id.btnMonth);
        assertEquals("Monthly subscription (4.99 EUR)", month.getText().toString());
        assertEquals("Yearly subscription (49.00 EUR)", ((Button) view.findViewById(R.id.btnYear)).getText().toString());

        month.performClick();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The extra "FUNCTION" tells StoreActivity which subscription was chosen.
        assertEquals("month", store.getStringExtra("FUNCTION"));

        // Marking the yearly product as purchased is enough to switch the page to power status,
        // and the idle delivers that change.
        BillingTestHooks.setPurchased(BradatorApplication.getInstance().billingHolder.repository, "safety.power.year", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.lblpower), ((TextView) view.findViewById(R.id.txtMessage)).getText().toString());
        // Once the status is on, the monthly button is GONE.
        assertEquals(View.GONE, month.getVisibility());
        assertTrue(SettingsStore.loadSettings(host).isMasterUser());
    }

    @Test
    public void aRemovedInfoPageStopsFollowingThePurchase() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PowerInfoFragment fragment = new PowerInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow(); // another drawer page took its place
        BillingTestHooks.setPurchased(BradatorApplication.getInstance().billingHolder.repository, "safety.power.year", true);
        shadowOf(Looper.getMainLooper()).idle();
        // hasObservers is false after removal, so the fragment no longer observes the purchase
        // once it is gone.
        assertFalse(BradatorApplication.getInstance().billingHolder.repository.isPurchased("safety.power.year").hasObservers());
    }
}
