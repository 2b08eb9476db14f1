/*
 * Opens PhotoEditNew on a photo slot prepared in app storage. The tests cover drawing and saving,
 * cropping, leaving, surviving a pause and a failed save, colour taps in crop mode, the picker and
 * rotation on an empty slot, and a replacement photo. setUp writes a 600x400 photo as both
 * original and composite, plus an empty layer of the same size. It also clears the editor's static
 * shapes and path so that no test sees another test's drawing. open starts the editor with those
 * paths and gives its panel a draw thread and a 480x800 surface. Touch coordinates are screen
 * pixels: the 600-pixel-wide photo shows at 480/600 = 0.8, so a screen position maps to
 * position/0.8 on the photo.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.core.StorageUtil;
import app.eldanex.Eldanex;
import bradator.android.R;
import bradator.android.components.PhotoPanelNew;

/** The photo editor as FindingDetailActivity opens it on a filled photo slot. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditNewTest {

    private Context app;
    private String original;
    /**
     * Kept so a test can drive later lifecycle steps, such as pause and resume, on the same
     * editor.
     */
    private ActivityController<PhotoEditNew> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted for the storage helpers and the editor.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // save tasks run when started
        StorageUtil.createStorageDirs(app);
        // shapes and drawPath are static and outlive each editor, so they are reset before every
        // test.
        PhotoEditNew.shapes.clear();
        PhotoEditNew.drawPath.reset();
        // a slot as FindingPhotoTask leaves it: original photo, composite and an empty layer
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff000080);
        original = StorageUtil.getOriginalPicturesDir(app) + "image-1.jpg";
        write(photo, Bitmap.CompressFormat.JPEG, original);
        write(photo, Bitmap.CompressFormat.JPEG, StorageUtil.getPicturesDir(app) + "image-1.jpg");
        // A new ARGB_8888 bitmap is fully transparent, so this layer has nothing drawn on it.
        write(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG,
                StorageUtil.getLayerPicturesDir(app) + "image-1.png");
    }

    private static void write(Bitmap b, Bitmap.CompressFormat format, String path) throws Exception {
        // try-with-resources closes the stream, so the whole file is on disk before the editor
        // reads it.
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(format, 100, out);
        }
    }

    private PhotoEditNew open() {
        Intent intent = new Intent(app, PhotoEditNew.class);
        intent.putExtra("PATH", StorageUtil.getPicturesDir(app) + "image-1.jpg");
        intent.putExtra("ORIGINAL_PATH", original);
        intent.putExtra("LAYER_PATH", StorageUtil.getLayerPicturesDir(app) + "image-1.png");
        intent.putExtra("BEHAVIOUR", new Eldanex());
        controller = Robolectric.buildActivity(PhotoEditNew.class, intent).setup();
        PhotoEditNew editor = controller.get();
        // Robolectric gives the SurfaceView no surface: make the draw thread as surfaceCreated
        // does (without its render loop) and report a 480x800 surface, which loads the photo.
        PhotoPanelNew panel = editor.panel;
        panel.thread = panel.new DrawThread(panel.getHolder(), editor);
        // Reports a surface 480 wide and 800 high, and this call loads the photo.
        panel.surfaceChanged(panel.getHolder(), 0, 480, 800);
        return editor;
    }

    private static void touch(PhotoPanelNew panel, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta keys held.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        panel.dispatchTouchEvent(e);
        // The event is recycled once dispatch returns, because obtained events come from a pool.
        e.recycle();
    }

    @Test
    public void shapeIsInTheSavedPhotoAndThePathsGoBack() {
        PhotoEditNew editor = open();
        // The editor works on the full 600-pixel photo, not on a copy sized to the screen.
        assertEquals(600, editor.bitmap.getWidth());

        shadowOf(editor).clickMenuItem(R.id.menu_rectangle);   // at (100,100), 300x200, yellow
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Idling runs the save task's completion, which sets the result and finishes the editor.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The original path comes back unchanged, and the layer is written to the file named in
        // LAYER_PATH.
        assertEquals(original, result.getStringExtra("ORIGINAL_PATH"));
        assertTrue(new File(result.getStringExtra("LAYER_PATH")).exists());
        Bitmap composite = BitmapFactory.decodeFile(result.getStringExtra("PATH"));
        assertNotNull(composite);
        // the rectangle's left edge, where the photo is dark blue
        assertTrue(Color.red(composite.getPixel(100, 200)) > 150);
    }

    @Test
    public void cropCutsPhotoAndLayerToTheBox() {
        PhotoEditNew editor = open();
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        // Crop mode creates the crop box.
        assertNotNull(editor.cropBox);
        // the photo shows at 0.8: drag the bottom right handle from (450,450) to (250,250)
        touch(editor.panel, MotionEvent.ACTION_DOWN, 360, 360);
        touch(editor.panel, MotionEvent.ACTION_MOVE, 200.4f, 200.4f);
        touch(editor.panel, MotionEvent.ACTION_UP, 200.4f, 200.4f);
        // The crop button applies the box and clears cropBox, cutting photo and layer alike, so
        // both end up 200 wide.
        editor.findViewById(R.id.crop).performClick();

        assertNull(editor.cropBox);
        assertEquals(200, editor.bitmap.getWidth());
        assertEquals(200, editor.bitmap.getHeight());
        assertEquals(200, editor.layerBitmap.getWidth());
    }

    @Test
    public void leavingAsksWhetherToSave() {
        PhotoEditNew editor = open();
        // Back asks first instead of leaving.
        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(editor.isFinishing());

        // Choosing the negative button declines saving and closes with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void photoSurvivesPauseAndAFailedSave() throws Exception {
        PhotoEditNew editor = open();
        // Pausing and resuming the same controller must not recycle the loaded bitmap.
        controller.pause().resume();
        assertFalse(editor.bitmap.isRecycled());

        // The pictures directory is replaced by a plain file of the same name, so writing the
        // composite inside it fails. Its files are deleted first because File.delete does not
        // remove a non-empty directory.
        File pictures = new File(StorageUtil.getPicturesDir(app));   // the composite can't be written
        for (File f : pictures.listFiles()) f.delete();
        pictures.delete();
        assertTrue(pictures.createNewFile());
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed save the editor stays open, both bitmaps remain usable, and the error
        // toast is shown.
        assertFalse(editor.isFinishing());
        assertFalse(editor.bitmap.isRecycled() || editor.layerBitmap.isRecycled());
        assertEquals(app.getString(R.string.error_saving_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourTappedInCropModeLeavesShapesAlone() {
        PhotoEditNew editor = open();
        // The rectangle becomes shape 0, drawn in yellow.
        shadowOf(editor).clickMenuItem(R.id.menu_rectangle);
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        // Touches inside the crop box, then picks red.
        touch(editor.panel, MotionEvent.ACTION_DOWN, 200, 200);   // the box's body
        editor.setSelectedColor(Color.RED);
        // y=700 lies outside the photo, which is 400 × 0.8 = 320 screen pixels tall. Red is then
        // picked again with the circle tool, and shape 0 must still be yellow.
        touch(editor.panel, MotionEvent.ACTION_DOWN, 450, 700);   // nothing
        shadowOf(editor).clickMenuItem(R.id.menu_circle);
        editor.setSelectedColor(Color.RED);
        assertEquals(Color.YELLOW, PhotoEditNew.shapes.get(0).color);
    }

    @Test
    public void cropBoxMovedBelowThePhotoGivesAOnePixelCut() {
        PhotoEditNew editor = open();
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        touch(editor.panel, MotionEvent.ACTION_DOWN, 200, 200);
        // 300 screen pixels down is 300/0.8 = 375 photo pixels.
        touch(editor.panel, MotionEvent.ACTION_MOVE, 200, 500);   // box top at 425 of 400
        editor.findViewById(R.id.crop).performClick();
        // The cut is expected to keep a single row.
        assertEquals(1, editor.bitmap.getHeight());
    }

    @Test
    public void pickerListsSharedPhotosAndRotateWaitsForAPhoto() {
        // Deleting the original leaves the slot with no photo to load.
        new File(original).delete();   // an empty slot: no photo to load
        PhotoEditNew editor = open();
        shadowOf(editor).clickMenuItem(R.id.menu_rotate);
        // With no photo loaded, rotate leaves rotation at 0.
        assertEquals(0, editor.rotation);
        shadowOf(editor).clickMenuItem(R.id.menu_get_picture);
        // The picker is started on the shared images URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(editor).getNextStartedActivity().getData());
    }

    @Test
    public void newPhotoStartsUnturnedWithoutTheOldLayer() throws Exception {
        PhotoEditNew editor = open();
        // Turns the current photo before a new one arrives.
        shadowOf(editor).clickMenuItem(R.id.menu_rotate);
        // The camera result is read from originalPath, so the test writes the new 600x400 photo
        // there itself.
        editor.originalPath = StorageUtil.getOriginalPicturesDir(app) + "image-2.jpg";   // the camera's photo
        write(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG, editor.originalPath);
        // The camera result arrives with null data, and the editor loads from originalPath.
        editor.onActivityResult(editor.requestCamera, Activity.RESULT_OK, null);
        // The old layer path is cleared.
        assertEquals("", editor.layerPath);   // what a recreated screen reloads
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        // A width of 600 for a 600x400 photo shows it was saved unturned; a quarter turn would
        // give 400.
        assertEquals(600, BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("PATH")).getWidth());
    }
}
