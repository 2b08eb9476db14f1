/*
 * Tests the finding pager and photo slots of FindingDetailActivity, plus three cases of
 * FindingDetailActivityV1. The tests use real DbManager rows under section S1, mounted external
 * storage and inline AsyncTasks. A content provider under the "media" authority answers the
 * gallery pick with a file the test has just written, so a pick runs through the screen's real
 * result handling. Pages are reached through the adapter's current fragment and its views. Saving
 * happens on back or home and is checked by listing the behaviours of S1. The photo tests move the
 * clock a second between picks so each file name differs.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTitleStrip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.core.StorageUtil;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.SettingsStore;
import app.fragments.FindingDetailFragment;
import bradator.android.R;
import bradator.android.fragments.EditPhotoDialogFragment;
import bradator.android.fragments.PowerUserBuyDialogFragment;

/** Finding pages and their photos, opened as a tap on a question row (QuestionAdapter) opens them. */
@RunWith(RobolectricTestRunner.class)
public class FindingDetailActivityTest {

    /** The media store as the gallery's pick answers it: the DATA column of the picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pick before the result is delivered; query hands back whatever path is here.
         */
        static String picked;

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and URI are ignored: every query returns one row holding picked,
         * so any content URI under "media" resolves to the last file written.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[] {picked});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final DbManager db = DbManager.getInstance();

    @Before
    public void setUp() {
        DbManager.init(app);
        // Mounted storage lets createStorageDirs and the photo writes find their folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // FindingPhotoTask runs when started
        StorageUtil.createStorageDirs(app);
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    /**
     * Stores a question under S1 with date type B and returns it, so tests can pass the same
     * object as extras.
     */
    private Eldanex question(String id, String type, String text) {
        Eldanex q = new Eldanex();
        q.setUuid(id);
        q.setSectionId("S1");
        q.setType(type);
        q.setQuestionText(text);
        q.setDateType(Eldanex.DateType.B);
        db.insertBehaviour(q);
        return q;
    }

    /**
     * tapped goes as BEHAVIOUR and rows as the FINDINGS list. The idle after setup lets the pager
     * create its pages before views are looked up.
     */
    private FindingDetailActivity open(Eldanex tapped, Eldanex... rows) {
        Intent intent = new Intent(app, FindingDetailActivity.class);
        intent.putExtra("BEHAVIOUR", tapped);
        intent.putExtra("IS_EDITABLE", true);
        intent.putExtra("LOCK_DESC", false);
        intent.putExtra("FINDINGS", new ArrayList<>(Arrays.asList(rows)));
        FindingDetailActivity screen = Robolectric.buildActivity(FindingDetailActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static FindingDetailFragment page(FindingDetailActivity screen) {
        return (FindingDetailFragment) screen.adapter.getCurrentFragment();
    }

    private static View view(FindingDetailActivity screen, int id) {
        return page(screen).getView().findViewById(id);
    }

    /**
     * Reads child 1 of the title strip, the current page's label, such as "2/2". Returns null when
     * the pager holds no strip.
     */
    private static String title(FindingDetailActivity screen) {
        for (int i = 0; i < screen.pager.getChildCount(); i++) {
            if (screen.pager.getChildAt(i) instanceof PagerTitleStrip) {
                return ((TextView) ((PagerTitleStrip) screen.pager.getChildAt(i)).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a w by h PNG of one solid colour and returns its path, so the decoder later sees a
     * real image of known size.
     */
    private static String png(String path, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /**
     * Idles first because a shown DialogFragment is committed asynchronously.
     */
    private DialogFragment dialog(Activity screen) {
        idle();
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void pagesShowNofNSaveEditsAndAFailingPageKeepsYouOnIt() {
        Eldanex door = question("Q1", "1", "Door");
        door.setExtendedDesc("Check the hinges");
        db.updateBehaviour(door);
        Eldanex numbers = question("Q3", "5", "Pressure before/after");
        numbers.setDay(1);   // the first value must be greater than the second
        numbers.setHour(2.5);
        numbers.setMinute(1);
        numbers.setDateType(Eldanex.DateType.R);
        db.updateBehaviour(numbers);
        // Three rows are passed, and the tapped numbers question is the last of them.
        FindingDetailActivity screen = open(numbers, door, question("Q2", "T", "Title row"), numbers);

        // Three rows minus the title row leave 2 pages. The tapped question sits at zero-based
        // index 1, shown one-based as "2/2".
        assertEquals(2, screen.adapter.getCount());   // the title row is left out
        assertEquals(1, screen.pager.getCurrentItem());
        assertEquals("2/2", title(screen));

        ((EditText) view(screen, R.id.edt_num1)).setText("0.5");
        // The first value 0.5 breaks the rule set with setDay(1), so back is refused with a toast
        // and the screen stays.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.Invalid_values), ShadowToast.getTextOfLatestToast());
        ((EditText) view(screen, R.id.edt_num1)).setText("7.5");
        // Leaving a page saves it: the 7.5 typed there is in the database right after the swipe,
        // before any back. Index 2 holds Q3, even though Q2 was inserted after it.
        screen.pager.setCurrentItem(0, false);
        idle();
        assertEquals("1/2", title(screen));
        assertEquals(7.5, db.listBehaviours(screen, "S1").get(2).getHour(), 0.0);

        ((EditText) view(screen, R.id.etx_desc)).setText("Door closes by itself");
        ((EditText) view(screen, R.id.etx_comments)).setText("hinge worn");
        ((RadioButton) view(screen, R.id.rbn_fail)).performClick();
        ((Spinner) view(screen, R.id.etx_priority)).setSelection(2);
        // The info menu shows the question's extended description in an alert dialog.
        shadowOf(screen).clickMenuItem(R.id.menu_info);
        dialog(screen);
        assertEquals("Check the hinges", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Home saves the page and finishes like back. The fail radio button is stored as DateType
        // F, and priority position 2 as "2".
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        Eldanex saved = db.listBehaviours(screen, "S1").get(0);
        assertEquals("Door closes by itself", saved.getQuestionText());
        assertEquals("hinge worn", saved.getComments());
        assertEquals(Eldanex.DateType.F, saved.getDateType());
        assertEquals("2", saved.getPriority());
    }

    /** Taps an empty photo slot, chooses the gallery and returns the picked image as the gallery does. */
    private void pick(FindingDetailActivity screen, int slot) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // photo files are named by the clock
        // Slot 1, 2 or 3 selects the matching photo button.
        view(screen, slot == 1 ? R.id.btnPhoto1 : slot == 2 ? R.id.btnPhoto2 : R.id.btnPhoto3).performClick();
        dialog(screen).getDialog().findViewById(R.id.btnGalery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The request code is 880 plus the slot, so slot 1 picks with 881.
        assertEquals(880 + slot, pick.requestCode);
        File gallery = new File(app.getCacheDir(), "DCIM");
        gallery.mkdirs();
        // A 1600x1200 image in the cache dir gives the provider's path a real file to decode.
        Gallery.picked = png(new File(gallery, "shot.png").getPath(), 1600, 1200);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle();
    }

    @Test
    public void aPickedImageFillsSlotOneAndSlotTwoNeedsThePowerStatus() throws Exception {
        Eldanex door = question("Q1", "1", "Door");
        FindingDetailActivity screen = open(door, door);
        pick(screen, 1);

        // The finding held by the page is updated in place, so its paths can be read without
        // saving.
        Eldanex finding = page(screen).getFinding();
        String name = new File(finding.getFirstPhotoPath()).getName();
        // The same image-<digits>.png name is used in the pictures, originals and layer folders.
        assertTrue(name.matches("image-\\d+\\.png"));
        assertEquals(StorageUtil.getPicturesDir(app) + name, finding.getFirstPhotoPath());
        assertEquals(StorageUtil.getOriginalPicturesDir(app) + name, finding.getFirstOriginalPath());
        assertEquals(StorageUtil.getLayerPicturesDir(app) + name, finding.getFirstLayerPath());
        Bitmap photo = BitmapFactory.decodeFile(finding.getFirstPhotoPath());
        // The sides halve: 1600 becomes 800 for the photo, and 1200 becomes 600 for the layer's
        // height, so the layer matches the photo's size.
        assertEquals(800, photo.getWidth());   // down-sampled to about 1024 px
        Bitmap layer = BitmapFactory.decodeFile(finding.getFirstLayerPath());
        assertEquals(600, layer.getHeight());
        // Pixel value 0 is fully transparent, so nothing is drawn on the new layer yet.
        assertEquals(0, layer.getPixel(10, 10));   // an empty drawing layer
        assertTrue(new File(finding.getFirstOriginalPath()).exists());
        // the thumbnail shows, and slot 2 is offered
        assertEquals(800, ((BitmapDrawable) page(screen).firstPhotoButton.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, view(screen, R.id.btnPhoto2).getVisibility());

        view(screen, R.id.btnPhoto2).performClick();
        // Without the power status, the slot 2 tap opens the buy dialog instead of the photo
        // source dialog.
        assertTrue(dialog(screen) instanceof PowerUserBuyDialogFragment);

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(finding.getFirstPhotoPath(), db.listBehaviours(screen, "S1").get(0).getFirstPhotoPath());
    }

    @Test
    public void withThePowerStatusThreeSlotsFillAndDeletingMovesTheLaterSlotsUp() throws Exception {
        // The saved master-user setting opens slots 2 and 3 to picking.
        AppSettings settings = SettingsStore.loadSettings(app);
        settings.setMasterUser(true);
        SettingsStore.saveSettings(app, settings);
        Eldanex door = question("Q1", "1", "Door");
        FindingDetailActivity screen = open(door, door);
        pick(screen, 1);
        pick(screen, 2);
        pick(screen, 3);
        Eldanex finding = page(screen).getFinding();
        String first = finding.getFirstPhotoPath(), firstLayer = finding.getFirstLayerPath();
        String second = finding.getSecondPhotoPath(), third = finding.getThirdPhotoPath();
        String thirdOriginal = finding.getThirdOriginalPath();
        // Three distinct names, because pick moves the clock one second before each photo.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(first, second, third)).size());

        view(screen, R.id.btnPhoto1).performClick();   // a filled slot offers edit or delete
        assertTrue(dialog(screen) instanceof EditPhotoDialogFragment);
        // Deleting slot 1 removes its photo and layer files and shifts slot 2 to 1 and slot 3 to
        // 2, leaving slot 3 as the empty string.
        dialog(screen).getDialog().findViewById(R.id.btnDelete).performClick();
        idle();

        assertFalse(new File(first).exists());
        assertFalse(new File(firstLayer).exists());
        assertEquals(second, finding.getFirstPhotoPath());
        assertEquals(third, finding.getSecondPhotoPath());
        // The original path moves along with its photo.
        assertEquals(thirdOriginal, finding.getSecondOriginalPath());
        assertEquals("", finding.getThirdPhotoPath());

        screen.onBackPressed();
        Eldanex saved = db.listBehaviours(screen, "S1").get(0);
        assertEquals(second, saved.getFirstPhotoPath());
        assertEquals(third, saved.getSecondPhotoPath());
        // The emptied third slot is saved empty for its layer too.
        assertEquals("", saved.getThirdLayerPath());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        Eldanex door = question("Q1", "1", "Door");
        // A second screen is built with the first screen's intent, so it shows the same finding.
        ActivityController<FindingDetailActivity> screen =
                Robolectric.buildActivity(FindingDetailActivity.class, open(door, door).getIntent()).setup();
        // as launchCamera sets it (its FileProvider would keep this test's folders for later tests)
        screen.get().cameraImagePath = StorageUtil.getOriginalsDir(app) + "image-1.jpg";
        png(screen.get().cameraImagePath, 400, 300);   // the camera app writes the photo
        // recreate destroys the instance and builds a new one, so the result below goes to a fresh
        // instance. cameraImagePath therefore has to survive the recreation.
        screen.recreate();
        idle();
        // Request code 991 arrives with null data, so the photo can only come from the saved path.
        screen.get().onActivityResult(991, Activity.RESULT_OK, null);
        idle();
        assertTrue(new File(page(screen.get()).getFinding().getFirstPhotoPath()).exists());
    }

    /**
     * The older screen is opened with only the BEHAVIOUR extra.
     */
    private FindingDetailActivityV1 openV1(Eldanex finding) {
        Intent intent = new Intent(app, FindingDetailActivityV1.class).putExtra("BEHAVIOUR", finding);
        return Robolectric.buildActivity(FindingDetailActivityV1.class, intent).setup().get();
    }

    /**
     * A type "5" question whose first value, stored as hour, is set before opening.
     */
    private Eldanex numbers(double first) {
        Eldanex numbers = question("Q1", "5", "Pressure");
        numbers.setHour(first);
        db.updateBehaviour(numbers);
        return numbers;
    }

    @Test
    public void firstScreenStoresAnUnchangedFractionUnchanged() {
        FindingDetailActivityV1 screen = openV1(numbers(2.6));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // 2.6 must survive a round trip through the number field with no edit.
        assertEquals(2.6, db.listBehaviours(screen, "S1").get(0).getHour(), 0.0);
    }

    @Test
    public void firstScreenRefusesALoneMinusSign() {
        FindingDetailActivityV1 screen = openV1(numbers(1));
        // A lone "-" does not parse as a number, so leaving is refused with the invalid-values
        // toast.
        screen.value2Field.setText("-");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.Invalid_values), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstScreenLeavesAPicklistWithoutOptions() {
        // A type "10" question with no options must not block leaving.
        FindingDetailActivityV1 screen = openV1(question("Q2", "10", "Colour"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
