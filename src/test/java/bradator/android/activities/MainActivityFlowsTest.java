/*
 * Drives MainActivity through three user flows on a Robolectric device and checks what ends up in
 * the database, the settings and the started intents. Each test starts from a newly initialized
 * DbManager and runs AsyncTasks inline, so the database work a click starts is done once the main
 * looper is idled. Templates are seeded through the template helper. The yes helper answers the
 * YesNoDialogFragment that the activity shows under the tag "dialog". Before the activity is
 * built, the logo flow also registers a media provider, grants storage permission and records a
 * subscription as bought.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.SettingsStore;
import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.billing.util.BillingTestHooks;
import bradator.android.fragments.YesNoDialogFragment;

/** MainActivity jobs: the first-inspection prompt, a new template, the report logo. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFlowsTest {

    /**
     * The application context that every test uses for the database, the settings and its files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DbManager db;

    @Before
    public void freshDatabase() {
        // DbManager keeps one shared instance, so any instance left from an earlier test is
        // released before init, giving each test its own handle.
        if (DbManager.isInitialized()) DbManager.release();
        DbManager.init(app);
        db = DbManager.getInstance();
        // Running AsyncTask work on the calling thread makes background loads and saves finish
        // inside the click or idle that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Runs every task already posted to the main looper, such as dialog shows and list updates
        // queued by a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void yes(MainActivity main) {
        // A dialog fragment is added by a pending transaction, so it must run first; until it
        // does, findFragmentByTag returns null.
        main.getFragmentManager().executePendingTransactions();
        YesNoDialogFragment ask = (YesNoDialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the callbacks the answer posts run before the test asserts
        // anything.
        idle();
    }

    private void template(String id, String name) {
        // Seeds one template: an inspection with site code "TEMPLATE", a section titled "Exits"
        // with item id "S"+id, and a question with uuid "Q"+id in that section. The prefixes keep
        // ids apart when several templates are seeded: T1 gives ST1 and QT1, T2 gives ST2 and QT2.
        Eldanex2 t = new Eldanex2();
        t.setEldanexId(id);
        t.setName(name);
        t.setSiteCode("TEMPLATE");
        db.insertEldanex(t);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S" + id);
        section.setEldanexId(id);
        section.setTitle("Exits");
        db.insertInspectionItem(section);
        Eldanex q = new Eldanex();
        q.setUuid("Q" + id);
        q.setSectionId("S" + id);
        q.setType("1");
        q.setQuestionText("Exit signs lit");
        db.insertBehaviour(q);
    }

    @Test
    public void firstInspectionPromptMakesOneFromTheFirstTemplate() {
        // Two templates are seeded so the test can tell which one the prompt copies: the first,
        // "Fire safety", not "Warehouse".
        template("T1", "Fire safety");
        template("T2", "Warehouse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the start-up prompt be posted before yes answers it.
        idle();
        yes(main);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(InspectionActivity.class.getName(), opened.getComponent().getClassName());
        // The inspection passed to InspectionActivity carries the template's name. Loading its
        // sections by its own id shows that the section and its question were stored under the new
        // inspection.
        Eldanex2 made = (Eldanex2) opened.getSerializableExtra("SELECTED_ELDANEX");
        assertEquals("Fire safety", made.getName());
        ArrayList<EldanexFilter> sections = db.getEldanex(main, made.getEldanexId()).loadRoutes(main);
        assertEquals(1, sections.size());
        assertEquals("Exits", sections.get(0).getTitle());
        assertEquals("Exit signs lit", sections.get(0).loadResults(main).get(0).getQuestionText());
    }

    @Test
    public void templatesSheetCreatesATemplateAndOpensItsEditor() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selects the templates section by calling the navigation listener directly, without
        // opening the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_templates));
        idle();
        main.fab.performClick();
        // The FAB sheet opens with an animation, so the clock is advanced two seconds to let it
        // finish before its first option is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        main.findViewById(R.id.fab_sheet_option1).performClick();

        // This test seeds no templates, so exactly one template, the new one, must exist
        // afterwards.
        ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(main);
        assertEquals(1, templates.size());
        assertEquals("New Template", templates.get(0).getName());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EldanexTemplateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(templates.get(0).getEldanexId(),
                ((Eldanex2) opened.getSerializableExtra("SELECTED_ELDANEX")).getEldanexId());
    }

    @Test
    public void reportLogoIsPickedWithThePowerStatusThenOfferedForDeletion() throws Exception {
        File logo = new File(app.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers a provider for the "media" authority. Its query ignores the URI and the
        // selection and returns a one-row cursor, built from the requested columns, that holds the
        // logo file's path, so the picked image resolves to logo.png.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(columns);
                c.addRow(new Object[]{logo.getPath()});
                return c;
            }
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // The permission and the purchase are both set up before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Records a power subscription as purchased in the application's billing repository.
        BillingTestHooks.setPurchased(BradatorApplication.getInstance().billingHolder.repository, "safety.power.month", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_info));   // the info screen takes up the status
        idle();
        // With the purchase in place, the saved settings now mark the user as master user.
        assertTrue(SettingsStore.loadSettings(main).isMasterUser());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The same header view serves both logo clicks below.
        View header = nav.getHeaderView(0);
        header.findViewById(R.id.imageLogo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The returned URI carries some row id, and the registered provider answers every query
        // the same way.
        shadowOf(main).receiveResult(pick.intent, MainActivity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        assertEquals(logo.getPath(), SettingsStore.loadSettings(main).getReportLogo());
        // lbltap is hidden while a logo is set.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.lbltap).getVisibility());

        header.findViewById(R.id.imageLogo).performClick();    // a logo is set: offer to delete it
        yes(main);
        // Deleting the logo stores an empty string rather than null and makes lbltap visible
        // again.
        assertEquals("", SettingsStore.loadSettings(main).getReportLogo());
        assertEquals(View.VISIBLE, header.findViewById(R.id.lbltap).getVisibility());
    }
}
