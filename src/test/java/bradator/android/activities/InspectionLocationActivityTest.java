/*
 * Checks InspectionLocationActivity, the map screen for a type "13" question, under Robolectric
 * with a real DbManager and mounted external storage. Each test stores question q-13 in section-1
 * and passes it as the BEHAVIOUR extra. It then acts through the map view, the save and clear menu
 * items or the back dialog, and reloads the question from the database to see what was written.
 * Saving is a map snapshot followed by an AsyncTask, so saveAndReload drains the looper, and the
 * executor override in setUp runs that task inline.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import app.core.StorageUtil;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import bradator.android.R;

/** The location question, opened as QuestionAdapter opens it once the permission is granted. */
@RunWith(RobolectricTestRunner.class)
public class InspectionLocationActivityTest {

    private Application app;

    /**
     * Fine location is granted up front, as the screen is opened only after that grant. The
     * storage directories must exist before the snapshot PNG can be written under the pictures
     * directory.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // save tasks run when started
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StorageUtil.createStorageDirs(app);
        DbManager.init(app);
    }

    /**
     * The point is kept with latitude in minute and longitude in hour, and the date type is R for
     * an answered location and B for none, as the assertions read them.
     */
    private Eldanex question(Eldanex.DateType answered, double lat, double lng) {
        Eldanex q = new Eldanex();
        q.setUuid("q-13");
        q.setSectionId("section-1");
        q.setType("13");
        q.setDateType(answered);
        q.setMinute(lat);
        q.setHour(lng);
        DbManager.getInstance().insertBehaviour(q);
        return q;
    }

    private InspectionLocationActivity open(Eldanex q) {
        Intent intent = new Intent(app, InspectionLocationActivity.class);
        intent.putExtra("BEHAVIOUR", q);
        InspectionLocationActivity screen =
                Robolectric.buildActivity(InspectionLocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();   // the map arrives
        return screen;
    }

    /**
     * Saving must finish the activity, and the question is then looked up by uuid among
     * section-1's rows. The test fails if no row with that uuid is found.
     */
    private Eldanex saveAndReload(InspectionLocationActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();   // the snapshot, then the save task
        assertTrue(screen.isFinishing());
        for (Eldanex q : DbManager.getInstance().listBehaviours(screen, "section-1")) {
            if (q.getUuid().equals("q-13")) return q;
        }
        throw new AssertionError("question not found");
    }

    @Test
    public void tapSetsTheMarkerAndSaveStoresPointAndSnapshot() {
        InspectionLocationActivity screen = open(question(Eldanex.DateType.B, 0, 0));
        View map = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A down and an up at the same spot 50 ms apart make a tap, which sets the marker. Only
        // its existence is checked, plus that the same coordinates are saved to within 1e-6.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 80, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 80, 0));
        assertNotNull(screen.selectedPosition);

        Eldanex saved = saveAndReload(screen);
        assertEquals(Eldanex.DateType.R, saved.getDateType());
        assertEquals(screen.selectedPosition.latitude, saved.getMinute(), 1e-6);
        assertEquals(screen.selectedPosition.longitude, saved.getHour(), 1e-6);
        // The snapshot file is named after the question uuid, q-13.png, inside the pictures
        // directory, and the file must really exist.
        assertEquals(StorageUtil.getPicturesDir(app) + "q-13.png", saved.getFirstPhotoPath());
        assertTrue(new File(saved.getFirstPhotoPath()).exists());
    }

    @Test
    public void clearRemovesASavedLocation() {
        // Opening with date type R at 41.38, 2.17 places the marker there. Clear drops it, and
        // saving then resets the question to B, zero coordinates and an empty photo path.
        InspectionLocationActivity screen = open(question(Eldanex.DateType.R, 41.38, 2.17));
        assertEquals(41.38, screen.selectedPosition.latitude, 1e-9);   // starts at the saved point

        shadowOf(screen).clickMenuItem(R.id.menu_clear);
        assertNull(screen.selectedPosition);
        Eldanex saved = saveAndReload(screen);
        assertEquals(Eldanex.DateType.B, saved.getDateType());
        assertEquals(0, saved.getMinute(), 0);
        assertEquals(0, saved.getHour(), 0);
        assertEquals("", saved.getFirstPhotoPath());
    }

    @Test
    public void opensWithoutAQuestion() {
        // A null extra must still open the screen, with no question and no marker.
        InspectionLocationActivity screen = open(null);
        assertNull(screen.behaviour);
        assertNull(screen.selectedPosition);
    }

    @Test
    public void exitConfirmationWorksAfterRotation() {
        // Back asks for confirmation in a dialog. After recreate, the fragment tagged "dialog"
        // must be attached to the new instance, so its positive button finishes that instance.
        Intent intent = new Intent(app, InspectionLocationActivity.class).putExtra("BEHAVIOUR", question(Eldanex.DateType.B, 0, 0));
        ActivityController<InspectionLocationActivity> controller = Robolectric.buildActivity(InspectionLocationActivity.class, intent).setup();
        controller.get().onBackPressed();
        InspectionLocationActivity screen = controller.recreate().get();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
