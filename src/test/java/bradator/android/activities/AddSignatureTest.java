/*
 * Robolectric tests of AddSignature, opened with an inspection in the extra "ELDANEX". The first
 * test draws ink with touch events on the PhotoPanelNew and types a name. It then saves through
 * the menu and checks the stored signer, the image path and the size of the cropped PNG. The other
 * two tests recreate the activity: one checks that it keeps its inspection, and the other checks
 * that a leave dialog shown before the recreation still finishes the new instance.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.core.StorageUtil;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import bradator.android.R;
import bradator.android.components.PhotoPanelNew;

/** Signing a closed inspection, opened as MainActivity and InspectionActivity open it. */
@RunWith(RobolectricTestRunner.class)
public class AddSignatureTest {

    /**
     * Down time and event time are the same, and the event is recycled after dispatch to return it
     * to the pool.
     */
    private static void touch(PhotoPanelNew panel, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        panel.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void inkAndNameAreSavedOnTheInspection() {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage and created directories let the save write its PNG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // save tasks run when started
        StorageUtil.createStorageDirs(app);
        DbManager.init(app);
        // drawPath is static, so it is reset to keep ink from earlier tests out of the saved
        // bounds.
        PhotoEditNew.drawPath.reset();
        Eldanex2 inspection = new Eldanex2();
        inspection.setEldanexId("insp-1");
        // The inspection is stored first, so the save has a row to update.
        DbManager.getInstance().insertEldanex(inspection);

        Intent intent = new Intent(app, AddSignature.class);
        intent.putExtra("ELDANEX", inspection);
        AddSignature screen = Robolectric.buildActivity(AddSignature.class, intent).setup().get();
        // no surface under Robolectric: the draw thread as surfaceCreated makes it, not started
        PhotoPanelNew panel = screen.photoPanel;
        panel.thread = panel.new DrawThread(panel.getHolder(), screen);

        // The ink spans x 50 to 250 and y 60 to 160, which is 200 × 100 and matches the PNG size
        // checked below.
        touch(panel, MotionEvent.ACTION_DOWN, 50, 60);
        touch(panel, MotionEvent.ACTION_MOVE, 150, 100);
        touch(panel, MotionEvent.ACTION_MOVE, 250, 160);
        touch(panel, MotionEvent.ACTION_UP, 250, 160);
        screen.signatureField.setText("Ann Smith");
        // Saving through the menu and idling lets the inline save task finish before the screen is
        // checked for finishing.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        Eldanex2 saved = DbManager.getInstance().getEldanex(screen, "insp-1");
        assertEquals("Ann Smith", saved.getSignedBy());
        // The image path is the pictures dir followed by the inspection id and ".png".
        assertEquals(StorageUtil.getPicturesDir(app) + "insp-1.png", saved.getSignaturePath());
        // the image is the ink, cut to its bounds
        Bitmap png = BitmapFactory.decodeFile(saved.getSignaturePath());
        assertNotNull(png);
        assertEquals(200, png.getWidth());
        assertEquals(100, png.getHeight());
    }

    @Test
    public void turningTheDeviceKeepsTheScreenOnItsInspection() {
        Application app = RuntimeEnvironment.getApplication();
        Eldanex2 inspection = new Eldanex2();
        inspection.setEldanexId("insp-2");
        Intent intent = new Intent(app, AddSignature.class);
        intent.putExtra("ELDANEX", inspection);
        ActivityController<AddSignature> controller =
                Robolectric.buildActivity(AddSignature.class, intent).setup().recreate();
        assertFalse(controller.get().isFinishing());
        assertEquals("insp-2", controller.get().eldanex.getEldanexId());
    }

    @Test
    public void theLeaveQuestionStillAnswersAfterTurning() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSignature.class);
        intent.putExtra("ELDANEX", new Eldanex2());
        ActivityController<AddSignature> controller = Robolectric.buildActivity(AddSignature.class, intent).setup();
        // Back press opens the leave question as a DialogFragment under the tag "dialog".
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the dialog fragment is restored, and its positive button must still
        // finish the new activity.
        DialogFragment question = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
