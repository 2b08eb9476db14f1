/*
 * Shows a swipeable set of items and manages up to three photo slots (positions 1 to 3) for the
 * selected item. Data comes from intent extras or from the saved-state bundle. restoreState must
 * run before the pager adapter is built, because the adapter takes the list and flags it sets.
 * Camera, gallery and photo-editor launches each use their own request-code family (99x, 88x,
 * 77x), and onActivityResult maps a code back to its slot. Accepted images go to a
 * FindingPhotoTask. Path changes are forwarded to the current page, but only when that page is a
 * FindingDetailFragment.
 */
package bradator.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.adapter.FindingsPagerAdapter;
import app.core.FindingPhotoTask;
import app.core.StorageUtil;
import app.core.ToastUtil;
import app.fragments.FindingDetailFragment;
import listeners.FindingListener;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import bradator.android.R;
import bradator.android.fragments.InformationDialogFragment;

public class FindingDetailActivity extends AppCompatActivity
        implements FindingListener {


    // elements

    public Eldanex finding;
    /**
     * The list the pager shows. After restoreState it holds only items whose type is not "T".
     */
    public ArrayList<Eldanex> findings;
    /**
     * Empty until launchCamera sets it. It is kept in the saved state so that a result arriving
     * after the activity is recreated can still find the captured file.
     */
    public String cameraImagePath = "";
    public ActionBar actionBar;
    public ViewPager pager;
    /**
     * Created in onCreate. Every forwarding method asks it for the current page, so none of them
     * can run before onCreate.
     */
    public FindingsPagerAdapter adapter;


    // state

    public Boolean newBehaviour = false;
    /**
     * Both flags are set by restoreState and handed to the adapter, so they apply to every page.
     */
    public Boolean lockDescription;
    public Boolean isEditable;


    // static decode methods

    /**
     * Get a bitmap from an image file, scaling it to the indicated size
     */
    public static Bitmap decodeSampledBitmap(File file, int size) {
        // Stays 1 when neither side exceeds size, so the image is decoded at full resolution.
        int scale = 1;
        try {
            // Decode only the image bounds
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis , null, options);
            fis.close();

            // Set right scale
            if (options.outHeight > size || options.outWidth > size) {
                // The result is 2 raised to the rounded base-2 log of longest side over size. For
                // a 4000 px side and size 1024, 4000/1024 = 3.91, log is 1.97, rounded to 2,
                // giving scale 4 and 1000 px. Rounding to nearest can leave the result above size:
                // 2500 px gives a log of 1.29, rounded to 1, so scale 2 and 1250 px.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(size /
                        (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }

            // A fresh Options object is needed because the old one still has inJustDecodeBounds
            // set, which would return no pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            // The decoded bitmap is mutable, so it can be drawn on later.
            options.inMutable = true;

            // This will be our new bitmap
            fis = new FileInputStream(file);
            Bitmap b = BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            return b;
        }
        catch (IOException e) {
            e.printStackTrace();
            // A read failure, such as a missing file, yields null instead of throwing.
            return null;
        }
    }


    // helper methods


    public final boolean isDecodableImage(File image) {
        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        bitmapOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), bitmapOpts);
        // When the data cannot be decoded as an image, the decoder leaves both dimensions at -1,
        // so this returns true only for a readable image.
        return (bitmapOpts.outWidth != -1) && (bitmapOpts.outHeight != -1);
    }

    /**
     * Returns false only when an exception is thrown. An activity with no action bar still returns
     * true.
     */
    public final boolean setupActionBar() {
        boolean result = true;

        try {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(
                        getString(R.string.txt_question_title));

            }
        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * A non-empty saved bundle takes precedence over intent extras. The camera path is read only
     * from the bundle, because only onSaveInstanceState writes it.
     */
    public final boolean restoreState(Bundle savedInstanceState) {
        boolean result = true;
        ArrayList<Eldanex> dataSource;

        try {
            // Edit flag for the finding description
            lockDescription = true;

            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                newBehaviour = savedInstanceState.getBoolean("NEW_BEHAVIOUR");
                finding = (Eldanex) savedInstanceState.getSerializable("BEHAVIOUR");
                lockDescription = savedInstanceState.getBoolean("LOCK_DESC");
                isEditable = savedInstanceState.getBoolean("IS_EDITABLE");
                dataSource = (ArrayList<Eldanex>) savedInstanceState.getSerializable("FINDINGS");
                cameraImagePath = savedInstanceState.getString("CAMERA_PATH", "");
            } else {
                newBehaviour = getIntent().getBooleanExtra("NEW_BEHAVIOUR", false);
                finding = (Eldanex) getIntent().getSerializableExtra("BEHAVIOUR");
                lockDescription = getIntent().getBooleanExtra("LOCK_DESC", false);
                // The defaults on first launch are an editable screen with an unlocked
                // description.
                isEditable = getIntent().getBooleanExtra("IS_EDITABLE", true);
                dataSource = (ArrayList<Eldanex>) getIntent().getSerializableExtra("FINDINGS");
            }

            findings = dataSource;

            // With no item passed in, the screen treats it as new and works on a fresh Eldanex.
            if (finding == null) {
                newBehaviour = true;
                finding = new Eldanex();
            }

            // Only a first-photo path longer than 10 characters is checked. If its file is gone,
            // all three first-slot paths are cleared together so they stay consistent.
            if (finding.getFirstPhotoPath().length() > 10) {
                if(!StorageUtil.fileExists(this, finding.getFirstPhotoPath())) {
                    finding.setFirstPhotoPath("");
                    finding.setFirstLayerPath("");
                    finding.setFirstOriginalPath("");
                }
            }
        }
        catch (Exception e) {
            result = false;
        }

        // Filtering runs after the try block, whether or not it succeeded.
        ArrayList<Eldanex> pagedFindings = new ArrayList<>();

        for(Eldanex item : findings) {
            // contentEquals compares characters, so only a type of exactly "T" is excluded.
            if(!item.getType().contentEquals("T")){
                pagedFindings.add(item);
            }
        }

        // The selected item is not filtered. If its type is "T", the id search in onCreate finds
        // no page and the pager stays on page 0.
        findings = pagedFindings;

        return result;
    }

    public final void decodeImageAsync(File image, int position) {
        // A new task is created for each call, carrying the activity, the file and the slot
        // number.
        new FindingPhotoTask(this, image, position).execute();
    }

    /**
     * Saves a down-sampled copy of the image as photo and original, plus an empty
     * layer of the same size, and assigns those paths to the given photo position.
     */
    public boolean saveImageCopies(File image, int position) {
        boolean result = true;

        if(image.exists()){

            // One timestamp prefix is shared by the photo, original and layer files, so the three
            // files for a slot have the same name in different directories.
            final String filePrefix = "image" + "-" + System.currentTimeMillis();
            final String photoPath = StorageUtil.getPhotosDir(this.getApplication()) + filePrefix + ".png";
            final String originalPath = StorageUtil.getOriginalsDir(this.getApplication()) + filePrefix + ".png";
            final String marksPath = StorageUtil.getLayersDir(this.getApplication()) + filePrefix + ".png";

            // The photo and the original both start as the same 1024-bounded copy.
            Bitmap scaled = decodeSampledBitmap(image, 1024);

            saveBitmap(photoPath, scaled);
            saveBitmap(originalPath, scaled);

            // The dimensions are read before recycle, because a recycled bitmap can no longer be
            // used.
            int height = scaled.getHeight();
            int width = scaled.getWidth();

            scaled.recycle();

            // A newly created ARGB_8888 bitmap has all pixels transparent, so the layer starts
            // empty at exactly the photo's size.
            Bitmap marks = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            saveBitmap(marksPath, marks);

            // Positions 1, 2 and 3 map to the first, second and third path triples. Any other
            // position returns false after the files have been written.
            if (position == 1) {
                finding.setFirstPhotoPath(photoPath);
                finding.setFirstOriginalPath(originalPath);
                finding.setFirstLayerPath(marksPath);
                notifyPhotoPaths(finding.getFirstPhotoPath(), finding.getFirstOriginalPath(), finding.getFirstLayerPath(), 1);
            }
            else if (position == 2) {
                finding.setSecondPhotoPath(photoPath);
                finding.setSecondOriginalPath(originalPath);
                finding.setSecondLayerPath(marksPath);
                notifyPhotoPaths(finding.getSecondPhotoPath(), finding.getSecondOriginalPath(), finding.getSecondLayerPath(), 2);
            }
            else if (position == 3) {
                finding.setThirdPhotoPath(photoPath);
                finding.setThirdOriginalPath(originalPath);
                finding.setThirdLayerPath(marksPath);
                notifyPhotoPaths(finding.getThirdPhotoPath(), finding.getThirdOriginalPath(), finding.getThirdLayerPath(), 3);
            }
            else
                return false;

            marks.recycle();
        }
        else {
            result = false;
        }

        return result;

    }

    public final void saveBitmap(String fileName, Bitmap image) {
        File pictureFile = new File(fileName);

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    // shared with fragments


    public void deletePhoto(int position) {
        // The deletion is forwarded only to a FindingDetailFragment page; on any other page it is
        // ignored.
        if(adapter.getCurrentFragment() instanceof FindingDetailFragment) {
            ((FindingDetailFragment) adapter.getCurrentFragment()).handleOption(position);
        }
    }

    /**
     * Editor request codes 771 to 773 encode the slot and are decoded again in onActivityResult. A
     * position outside 1 to 3 launches nothing.
     */
    public void startEditActivity(int position) {
        Log.i("FragmentAlertDialog", "********************Edit!");
        Intent intent;

        // The current page can veto leaving, which stops the editor from opening.
        if(!this.canLeavePage()) return;

        intent = new Intent();
        if (position == 1) {
            // Paths of 8 characters or fewer are not sent, so the editor gets only the item. The
            // item itself is sent in every case.
            if (finding.getFirstPhotoPath().length() > 8) {
                intent.putExtra("PATH", finding.getFirstPhotoPath());
                intent.putExtra("ORIGINAL_PATH", finding.getFirstOriginalPath());
                intent.putExtra("LAYER_PATH", finding.getFirstLayerPath());
            }
            intent.putExtra("BEHAVIOUR", finding);
            intent.setClass(getApplicationContext(), PhotoEditNew.class);
            startActivityForResult(intent, 771);
        } else if (position == 2) {
            if (finding.getSecondPhotoPath().length() > 8) {
                intent.putExtra("PATH", finding.getSecondPhotoPath());
                intent.putExtra("ORIGINAL_PATH", finding.getSecondOriginalPath());
                intent.putExtra("LAYER_PATH", finding.getSecondLayerPath());
            }
            intent.putExtra("BEHAVIOUR", finding);
            intent.setClass(getApplicationContext(), PhotoEditNew.class);
            startActivityForResult(intent, 772);
        } else if (position == 3) {
            if (finding.getThirdPhotoPath().length() > 8) {
                intent.putExtra("PATH", finding.getThirdPhotoPath());
                intent.putExtra("ORIGINAL_PATH", finding.getThirdOriginalPath());
                intent.putExtra("LAYER_PATH", finding.getThirdLayerPath());
            }
            intent.putExtra("BEHAVIOUR", finding);
            intent.setClass(getApplicationContext(), PhotoEditNew.class);
            startActivityForResult(intent, 773);
        }
    }

    public void refreshPhoto(int position) {

        // This is forwarded only to a FindingDetailFragment page.
        if(adapter.getCurrentFragment() instanceof FindingDetailFragment) {
            ((FindingDetailFragment) adapter.getCurrentFragment()).handleSelection(position);
        }
    }

    public void launchCamera(int position) {
        Uri photoUri;
        Intent intent;
        int requestCode;

        Log.i("FragmentAlertDialog", "Camera!");

        // The file name carries a timestamp, so each capture gets a new name in the originals
        // directory.
        String filename = "image-" + System.currentTimeMillis() + ".jpg";
        // Stored in a field, and in the saved state, because onActivityResult needs this exact path
        // to find the captured photo.
        cameraImagePath = StorageUtil.getOriginalsDir(this) + filename;
        // FileProvider.getUriForFile throws unless this authority matches a provider declared for
        // the app and the directory is covered by its paths.
        photoUri = FileProvider.getUriForFile(this, "bradator.android.provider", new File(cameraImagePath));

        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // cameraImagePath has already been overwritten by this point, even if the position turns
        // out to be invalid.
        if(position == 1) {
            requestCode = 991;
        }
        else if (position == 2){
            requestCode = 992;
        }
        else if (position == 3){
            requestCode = 993;
        }
        else
            return;
        startActivityForResult(intent, requestCode);
    }

    public void launchGallery(int position) {
        Intent intent;
        int requestCode;

        Log.i("FragmentAlertDialog", "Galery!");

        if(position == 1) {
            // All three slots pick from the images store; only the request code differs.
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = 881;
        }
        else if (position == 2){
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = 882;
        }
        else if (position == 3){
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = 883;
        }
        else
            return;
        startActivityForResult(intent, requestCode);
    }

    public void showInformation(Eldanex item) {
        String msg = "";

        String title = "";

        // An item with empty information shows the no-information text. The dialog title is always
        // empty.
        if(item.getInformation().isEmpty()){
            msg = getString(R.string.dlg_noinfo);
        }
        else{
            msg = item.getInformation();
        }

        InformationDialogFragment dialog = InformationDialogFragment.newInstanceWithStrings(title, msg);
        dialog.show(getFragmentManager(), "dialog");
    }

    // fragment act


    public boolean canLeavePage() {

        // Pages other than a FindingDetailFragment never block navigation.
        if (adapter.getCurrentFragment() instanceof FindingDetailFragment) {
            return ((FindingDetailFragment) adapter.getCurrentFragment()).canLeavePage();
        }
        else
            return true;
    }


    // activity override


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.e("IMAGE", "Retorno de llamada!!");

        // The camera returns its image in the file at cameraImagePath, not in data. That path was
        // set before launch or restored from the saved bundle.
        if (requestCode == 991 || requestCode == 992 || requestCode == 993) {

            // Only RESULT_OK is handled. An image that cannot be decoded is dropped without a
            // message.
            if (resultCode == RESULT_OK) {
                File image = new File(cameraImagePath);
                if (image != null && isDecodableImage(image)) {
                    if (requestCode == 991) {
                        decodeImageAsync(image, 1);
                    } else if (requestCode == 992) {
                        decodeImageAsync(image, 2);
                    } else if (requestCode == 993) {
                        decodeImageAsync(image, 3);
                    }
                }

            }
        } else if (requestCode == 881 || requestCode == 882 || requestCode == 883) {

            Uri uri;
            // A cancelled pick delivers null data and ends here.
            if (data == null) {
                return;
            }

            try {
                uri = data.getData();
                Log.e("IMAGE", uri.toString());

                // The DATA column holds a file-system path. Only the first row is read.
                Cursor cursor = getContentResolver().query(uri, new String[] {
                        MediaStore.Images.ImageColumns.DATA
                }, null, null, null);
                String path = null;
                if (cursor == null) {
                    ToastUtil.show(this, getResources().getString(R.string.error_retrieving_photo));
                    return;
                } else {
                    // On an empty cursor, moveToFirst returns false and getString throws; the
                    // catch below turns that into the error toast.
                    cursor.moveToFirst();
                    path = cursor.getString(0);
                    cursor.close();
                }
                if (path == null) {
                    ToastUtil.show(this, getResources().getString(R.string.error_retrieving_photo));
                    return;
                }

                path = StorageUtil.resolvePath(this, path);

                File image = new File(path);
                if (image != null && isDecodableImage(image)) {
                    if (requestCode == 881) {
                        decodeImageAsync(image, 1);
                    } else if (requestCode == 882) {
                        decodeImageAsync(image, 2);
                    } else if (requestCode == 883) {
                        decodeImageAsync(image, 3);
                    }
                }
            } catch (Exception ex) {
                // Any failure in the gallery path, such as a null URI, shows the retrieval error
                // with the exception message appended.
                ToastUtil.show(this, getResources().getString(R.string.error_retrieving_photo) + ex.getMessage());
            }

        }
        else if (requestCode == 771 || requestCode == 772 || requestCode == 773) {

            // The editor's static shapes and drawing path are cleared on every editor return,
            // including a cancel, before the result code is checked.
            PhotoEditNew.shapes.clear();
            PhotoEditNew.drawPath.reset();

            if (resultCode == RESULT_OK) {

                if (requestCode == 771) {
                    // getStringExtra returns null for a missing key, so an absent extra sets that
                    // path to null.
                    String path = data.getStringExtra("PATH");
                    finding.setFirstPhotoPath(path);
                    path = data.getStringExtra("ORIGINAL_PATH");
                    finding.setFirstOriginalPath(path);
                    path = data.getStringExtra("LAYER_PATH");
                    finding.setFirstLayerPath(path);
                    // The fragment gets the full triple, then the photo path again through its
                    // separate update method.
                    notifyPhotoPaths(finding.getFirstPhotoPath(), finding.getFirstOriginalPath(), finding.getFirstLayerPath(), 1);
                    notifyPhotoPath(finding.getFirstPhotoPath(), 1);
                } else if (requestCode == 772) {
                    String path = data.getStringExtra("PATH");
                    finding.setSecondPhotoPath(path);
                    path = data.getStringExtra("ORIGINAL_PATH");
                    finding.setSecondOriginalPath(path);
                    path = data.getStringExtra("LAYER_PATH");
                    finding.setSecondLayerPath(path);
                    notifyPhotoPaths(finding.getSecondPhotoPath(), finding.getSecondOriginalPath(), finding.getSecondLayerPath(), 2);
                    notifyPhotoPath(finding.getSecondPhotoPath(), 2);
                } else if (requestCode == 773) {
                    String path = data.getStringExtra("PATH");
                    finding.setThirdPhotoPath(path);
                    path = data.getStringExtra("ORIGINAL_PATH");
                    finding.setThirdOriginalPath(path);
                    path = data.getStringExtra("LAYER_PATH");
                    finding.setThirdLayerPath(path);
                    notifyPhotoPaths(finding.getThirdPhotoPath(), finding.getThirdOriginalPath(), finding.getThirdLayerPath(), 3);
                    notifyPhotoPath(finding.getThirdPhotoPath(), 3);
                }
                // This makes the framework call onCreateOptionsMenu again to rebuild the menu.
                invalidateOptionsMenu();

            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back is ignored while the current page refuses to be left.
        if (this.canLeavePage()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspectionfinding);

        // The database manager is initialised at most once, on the first activity creation that
        // finds it uninitialised.
        if (!DbManager.isInitialized()) DbManager.initialize(getApplication());
        setupActionBar();
        restoreState(savedInstanceState);

        // The adapter receives the filtered list and both flags that restoreState set.
        adapter = new FindingsPagerAdapter(
                getSupportFragmentManager(),
                findings,
                isEditable,
                lockDescription);
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        int count=0;
        // The search compares ids case-insensitively and stops at the first match. With no match,
        // the pager keeps its default first page.
        for (Eldanex item : findings){

            if (item.getId().equalsIgnoreCase(finding.getId())){
                pager.setCurrentItem(count);
                break;
            }else{
                count++;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        switch (item.getItemId()) {

            // Returning true consumes the event even when leaving is vetoed and the activity stays
            // open.
            case android.R.id.home:

                // leave only if the current fragment allows it
                if (this.canLeavePage()) {
                    this.finish();
                }
                return true;

            case R.id.menu_info:

                // The information shown belongs to the current page's item, which can differ from
                // the finding field.
                if(adapter.getCurrentFragment() instanceof FindingDetailFragment) {
                    showInformation(((FindingDetailFragment) adapter.getCurrentFragment()).getFinding());
                }


                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save custom values into the bundle
        if (finding == null) {
            // Replaced with a fresh item so that a non-null value is always saved.
            finding = new Eldanex();
        }
        outState.putSerializable("BEHAVIOUR", finding);
        outState.putBoolean("NEW_BEHAVIOUR", newBehaviour);
        outState.putBoolean("LOCK_DESC", lockDescription);
        outState.putBoolean("IS_EDITABLE", isEditable);
        // The list saved here is already filtered; filtering it again on restore changes nothing.
        outState.putSerializable("FINDINGS", findings);
        // a camera still in front returns to the recreated screen
        outState.putString("CAMERA_PATH", cameraImagePath);

        super.onSaveInstanceState(outState);
    }


    // listener


    @Override
    public void setFinding(Eldanex item) {
        // Later photo saves and editor results write their paths into whichever item was set last.
        finding = item;
    }




    public void notifyPhotoPath(String photoPath, int position) {

        // Only a FindingDetailFragment page receives the new photo path; any other page ignores
        // it.
        if(adapter.getCurrentFragment() instanceof FindingDetailFragment) {
            ((FindingDetailFragment) adapter.getCurrentFragment()).updatePhotoPath(photoPath, position);
        }
    }

    public void notifyPhotoPaths(String photoPath, String originalPath, String layerPath, int position) {

        // Pushes all three paths of the slot to the current page. Any page other than a
        // FindingDetailFragment ignores it.
        if(adapter.getCurrentFragment() instanceof FindingDetailFragment) {
            ((FindingDetailFragment) adapter.getCurrentFragment()).updatePhotoPaths(photoPath, originalPath, layerPath, position);
        }
    }
}
