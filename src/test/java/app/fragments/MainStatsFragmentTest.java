/*
 * A Robolectric test of MainStatsFragment hosted in Host, which records every listener call in
 * order. @Before seeds two open inspections, one ready, one signed and one open template. The test
 * checks both gauges, the total text and the open list against those rows. It then checks that
 * gauge taps and the sync button reach the host, and that setLoading(false) reloads the counts
 * from the database.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.core.EldanexStatus;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import bradator.android.R;
import bradator.android.util.CustomGauge;

/** Dashboard: the two gauges and the list of open inspections from the database; gauge taps and sync go to the host. */
@RunWith(RobolectricTestRunner.class)
public class MainStatsFragmentTest {

    /** Hosts the dashboard as MainActivity does. */
    public static class Host extends FragmentActivity implements MainStatsFragment.Listener {
        /**
         * Holds the listener calls in the order they arrive, which the final assertion compares as
         * a string.
         */
        final ArrayList<String> calls = new ArrayList<>();

        @Override
        public void onNavigate(int actionId) {
            // Both navigation ids of interest map to short labels, and any other id becomes
            // "other".
            calls.add(actionId == R.id.nav_open ? "open" : actionId == R.id.nav_locked ? "locked" : "other");
        }

        @Override
        public void onSyncRequested() {
            calls.add("sync");
        }
    }

    @Before
    public void fillDatabase() {
        DbManager.init(RuntimeEnvironment.getApplication());
        inspection("E1", EldanexStatus.OPEN, "");
        inspection("E2", EldanexStatus.OPEN, "");
        inspection("E3", EldanexStatus.READY, "");
        inspection("E4", EldanexStatus.SIGNED, "");
        // The template is open but is not counted: the totals below are 4 and 2, not 5 and 3.
        inspection("T1", EldanexStatus.OPEN, "TEMPLATE");
    }

    private static void inspection(String id, EldanexStatus status, String site) {
        Eldanex2 e = new Eldanex2();
        e.setEldanexId(id);
        e.setName("Inspection " + id);
        e.setSiteCode(site);
        DbManager.getInstance().insertEldanex(e);
        e.setStatus(status);
        DbManager.getInstance().updateEldanex(e);
    }

    @Test
    public void gaugesCountTheInspectionsAndTapsReachTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MainStatsFragment dashboard = new MainStatsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dashboard).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View view = dashboard.getView();

        CustomGauge open = view.findViewById(R.id.gauge1);
        CustomGauge ready = view.findViewById(R.id.gauge2);
        // E1 to E4 give an end value of 4, and the open gauge shows E1 and E2, so 2.
        assertEquals(4, open.getEndValue());
        assertEquals(2, open.getValue());
        // Only E3 is READY, so the signed E4 does not add to this gauge.
        assertEquals(1, ready.getValue());
        assertEquals("2", ((TextView) view.findViewById(R.id.txt_value1)).getText().toString());
        assertEquals(host.getString(R.string.txt_totalinspections, 4), ((TextView) view.findViewById(R.id.txt_total)).getText().toString());
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.eldanex_list)).getAdapter().getItemCount());

        // Gauge1 reports nav_open, gauge2 reports nav_locked, and the sync button calls
        // onSyncRequested.
        open.performClick();
        ready.performClick();
        view.findViewById(R.id.btn_sync).performClick();
        assertEquals("[open, locked, sync]", host.calls.toString());

        dashboard.setLoading(true);
        dashboard.setStatus("Uploading 1 of 2");
        assertEquals("Uploading 1 of 2", ((TextView) view.findViewById(R.id.lblStatus)).getText().toString());
        // While loading, the sync button is INVISIBLE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btn_sync).getVisibility());
        // E5 is added while loading, and setLoading(false) then picks it up: the open gauge and
        // the list both become 3.
        inspection("E5", EldanexStatus.OPEN, "");
        dashboard.setLoading(false);
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_sync).getVisibility());
        assertEquals(3, open.getValue());
        assertEquals(3, ((RecyclerView) view.findViewById(R.id.eldanex_list)).getAdapter().getItemCount());
    }
}
