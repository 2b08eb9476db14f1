/*
 * Robolectric tests of TemplateLibraryFragment, which lists the template index that CloudDatabase
 * provides. The tests expect three entries, among them "Fire extinguishers" under id PUB-1001 and
 * "Warehouse walkthrough". @Before initialises the database and makes async tasks run inline, so a
 * download, a search or the private switch settles after idling the main looper. downloads() reads
 * a template's download counter so that a download can be shown to raise it by one.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import app.cloud.CloudDatabase;
import app.cloud.CloudError;
import app.cloud.CloudNode;
import app.cloud.ProgressNotifier;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import bradator.android.R;
import bradator.android.fragments.NotConnectedDialogFragment;

/** Template library: the cloud index is listed, a download stores the template and counts it; private templates need sync. */
@RunWith(RobolectricTestRunner.class)
public class TemplateLibraryFragmentTest {

    @Before
    public void openDatabase() {
        DbManager.init(RuntimeEnvironment.getApplication());
        // Async tasks run in the calling thread, so downloads and searches finish within an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The value is carried out through a one-element array, because the anonymous callback cannot
     * assign a local variable. The result stays null when onError fires or no callback arrives.
     */
    private static Object downloads(String id) {
        final Object[] value = new Object[1];
        CloudDatabase.getInstance().getSession().child("templateIndex").child(id).child("Numdownloads").read(new ProgressNotifier() {
            @Override
            public void onSuccess(CloudNode node) {
                value[0] = node.getValue();
            }

            @Override
            public void onError(CloudError error) {
            }
        });
        // The read delivers its callback through the main looper, so idling is needed before
        // value[0] is read.
        idle();
        return value[0];
    }

    @Test
    public void listsTheCloudTemplatesAndDownloadsOne() {
        // String.valueOf followed by parseLong accepts the counter whether the node holds a Long,
        // an Integer or a numeric String.
        long before = Long.parseLong(String.valueOf(downloads("PUB-1001")));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TemplateLibraryFragment fragment = new TemplateLibraryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        View root = fragment.getView();
        RecyclerView list = root.findViewById(R.id.eldanex_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // With three entries shown, the title is tvw_records_shown formatted with 1, 3 and 3.
        assertEquals(host.getString(R.string.tvw_records_shown, 1, 3, 3), ((TextView) root.findViewById(R.id.edtTitle)).getText().toString());
        // The row is found by its name, since the index order is not assumed. If the name is
        // missing, row stays -1 and the click below throws.
        int row = -1;
        for (int i = 0; i < 3; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.template_name)).getText().toString().equals("Fire extinguishers")) {
                row = i;
            }
        }

        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_download).performClick();
        // The idle runs twice, because work the click posts can post further work before the
        // template is stored.
        idle();
        idle();

        assertTrue(DbManager.getInstance().isTemplate("PUB-1001"));
        ArrayList<Eldanex2> templates = DbManager.getInstance().listWalkabouts(host, "TEMPLATE", "");
        assertEquals(1, templates.size());
        assertEquals("Fire extinguishers", templates.get(0).getName());
        // A stored template has routes, so the download brought its content and not only the index
        // entry.
        assertTrue(templates.get(0).loadRoutes(host).size() > 0);
        // The counter read before the download plus one must match the counter read afterwards.
        assertEquals(before + 1, Long.parseLong(String.valueOf(downloads("PUB-1001"))));
    }

    @Test
    public void searchFiltersByNameOrAuthor() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TemplateLibraryFragment fragment = new TemplateLibraryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        View root = fragment.getView();
        RecyclerView list = root.findViewById(R.id.eldanex_list);
        // Searching for "ware" after tb2 finds only "Warehouse walkthrough", a match on the name.
        root.findViewById(R.id.tb2).performClick();
        ((TextView) root.findViewById(R.id.edtsearchstr)).setText("ware");
        root.findViewById(R.id.btnSearch).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Warehouse walkthrough", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.template_name)).getText().toString());
        // After tb3, "office" finds "Fire extinguishers", whose name does not contain it, so this
        // mode matches another field of the entry.
        root.findViewById(R.id.tb3).performClick();
        ((TextView) root.findViewById(R.id.edtsearchstr)).setText("office");
        root.findViewById(R.id.btnSearch).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Fire extinguishers", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.template_name)).getText().toString());
    }

    @Test
    public void privateTemplatesNeedSynchronisation() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TemplateLibraryFragment fragment = new TemplateLibraryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        Switch privateSwitch = fragment.getView().findViewById(R.id.chkPrivate);
        // Without a synchronised account, the switch flips back off and a
        // NotConnectedDialogFragment appears under the tag "dialog".
        privateSwitch.performClick();
        idle();
        assertFalse(privateSwitch.isChecked());
        assertTrue(host.getFragmentManager().findFragmentByTag("dialog") instanceof NotConnectedDialogFragment);
    }
}
