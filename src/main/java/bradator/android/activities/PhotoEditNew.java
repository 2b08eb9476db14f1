/*
 * Photo editing screen that loads a photo from the gallery or the camera and fits it to a drawing
 * panel through a rotate, scale and translate matrix. It keeps two bitmaps: the photo, and a layer
 * that takes brush strokes and is created empty at the photo's size when none is loaded from file.
 * Shapes and texts collect in a static list. Menu items and buttons switch modes (crop, brush,
 * clear) through shared static flags and the visibility of action bars, and any menu choice first
 * closes open modes and commits or drops the pending stroke. Saving runs SaveTask in the
 * background on copies of both bitmaps and hands the written paths back as the activity result.
 * Paths, size and the Eldanex value go through the instance state bundle, but the bitmaps are not
 * put in it.
 */
package bradator.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.adapter.ColorPickerAdapter;
import app.core.ProgressTask;
import app.core.StorageUtil;
import app.core.ToastUtil;
import shapes.CropBox;
import shapes.ShapeItem;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import bradator.android.R;
import bradator.android.components.PhotoPanelNew;

public class PhotoEditNew extends AppCompatActivity implements View.OnClickListener {

  /**
   * Static, so shared by every instance and by any class that reads them. isDrawing marks a
   * pending brush or clear stroke, and isClearing marks that the stroke is dropped instead of
   * painted into the layer.
   */
  public static boolean isDrawing;
  public static boolean isClearing;

  /**
   * Shapes and texts added by addItem. The list is static, so it outlives one activity instance;
   * onCreate does not empty it, and SaveTask draws every entry into the layer on its worker
   * thread.
   */
  public static ArrayList<ShapeItem> shapes = new ArrayList<>();
  /**
   * The stroke in progress. applyDrawing paints it into the layer and resets it, while clear mode
   * resets it without painting.
   */
  public static Path drawPath = new Path();

  /**
   * Background save of the photo and its layer. The constructor runs on the calling thread and
   * copies both bitmaps, so the activity may keep editing or recycle its own bitmaps while the
   * files are written.
   */
  public static class SaveTask extends ProgressTask<Void, Void, Boolean> {

    /**
     * Set by saveBitmaps to the new PNG path and read in onPostExecute for the result intent.
     */
    public String layerFilePath;

    public Bitmap originalBitmap;

    public Bitmap layerBitmap;

    /**
     * Degrees, one of 0, 90, 180 or 270 as the activity sets it. A value of 0 skips every rotation
     * step.
     */
    public int rotation;

    public String originalFilePath;

    /**
     * Replaced by saveBitmaps with the new JPEG path, so the value passed in only remains when the
     * save returns early.
     */
    public String filePath;

    public Eldanex behaviour;

    /**
     * Outcome of saveBitmaps. onPostExecute branches on this field rather than on the Boolean
     * result, which doInBackground sets to true every time.
     */
    public boolean saved;

    public SaveTask( Activity activity, Bitmap originalBitmap, Bitmap layerBitmap, int rotation, String originalFilePath, String filePath, Eldanex behaviour) {
      super(activity);
      this.title = "";
      this.message = activity.getString(R.string.dlg_saving);

      this.showProgress = true;
      // copy returns a new mutable ARGB_8888 bitmap, which saveBitmaps needs because it draws onto
      // both copies through a Canvas.
      this.originalBitmap = originalBitmap == null ? null : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
      this.layerBitmap = layerBitmap == null ? null : layerBitmap.copy(Bitmap.Config.ARGB_8888, true);
      this.rotation = rotation;
      this.originalFilePath = originalFilePath;
      this.filePath = filePath;
      this.behaviour = behaviour;
      this.saved = false;

    }

    @Override
    public Boolean doInBackground(Void... params) {

      // Runs on the worker thread, and all file writing happens inside saveBitmaps.
      this.saved = this.saveBitmaps();
      return true;

    }

    @Override
    public void onPostExecute(Boolean result) {

      super.onPostExecute(result);

      if(this.saved) {

        // Only a PhotoEditNew host receives the result intent and is finished. A failed save
        // leaves the screen open, with its own bitmaps untouched, and is reported below.
        if(activity != null && activity instanceof PhotoEditNew) {

          PhotoEditNew editor = (PhotoEditNew) this.activity;

          // The result intent carries the three paths under the same keys that readState looks up
          // in a launching intent, plus the Eldanex value when present.
          Intent photoIntent = new Intent(editor, PhotoEditNew.class);
          photoIntent.putExtra("RESULT", true);
          photoIntent.putExtra("PATH", filePath);
          photoIntent.putExtra("ORIGINAL_PATH", originalFilePath);
          photoIntent.putExtra("LAYER_PATH", layerFilePath);

          Log.e("SavePhotoTask", "Path:" + this.filePath);
          Log.e("SavePhotoTask", "Original Path:" + this.originalFilePath);
          Log.e("SavePhotoTask", "Layer Path:" + this.layerFilePath);


          if(behaviour != null) {
            photoIntent.putExtra("BEHAVIOUR", behaviour);
          }


          // setResult comes before finish so that the caller receives the paths.
          editor.setResult(Activity.RESULT_OK, photoIntent);
          editor.finish();

        }

      }
      else if(activity != null) {
        ToastUtil.showLongToast(activity, activity.getString(R.string.error_saving_photo));
      }

    }

    /**
     * Returns true only when both bitmaps were given and every draw and write step ran without an
     * exception. The steps run in order: shapes into layer, rotate layer, write PNG, rotate photo,
     * draw layer over photo, write JPEG, recycle, then rotate the original file on disk. A failed
     * step sets error but does not stop the later ones.
     */
    public final boolean saveBitmaps() {

      boolean error = false;

      if(this.originalBitmap != null && this.layerBitmap != null) {

        // The shapes and texts on the photo go into the layer, so both saved images hold them.
        Canvas shapeCanvas = new Canvas(this.layerBitmap);
        for (ShapeItem shape : shapes) shape.draw(shapeCanvas);

        // One timestamp names both files, so a photo and its layer share a base name, as
        // image-<millis>.png and image-<millis>.jpg.
        String currentTime = "image-" + System.currentTimeMillis();

        FileOutputStream output = null;
        Bitmap layer = this.layerBitmap;

        if(rotation != 0) {

          Matrix matrix = new Matrix();
          matrix.postRotate(this.rotation);
          // Built with filtering. A turn of 90 or 270 swaps the width and height of the result.
          layer = Bitmap.createBitmap(layer, 0, 0, layer.getWidth(), layer.getHeight(), matrix, true);
          // This recycles the task's copy of the layer, not the activity's bitmap.
          this.layerBitmap.recycle();
          this.layerBitmap = layer;
        }

        // The directory and the file name are joined directly, so the directory string must end
        // with a separator for the file to land inside it.
        this.layerFilePath = StorageUtil.getLayerPicturesDir(this.app) + currentTime + ".png";
        File layerFile = new File(this.layerFilePath);

        try {
          output = new FileOutputStream(layerFile);
          // PNG keeps the layer's alpha channel, which JPEG would drop, and is lossless, so the
          // quality value has no effect here.
          layer.compress(Bitmap.CompressFormat.PNG, 100, output);
          output.flush();
          output.close();
        }
        catch (IOException e) {
          error = true;
        }


        // The JPEG path is assigned inside the log call, so this line both logs and sets filePath.
        Log.e("Guardando", this.filePath = StorageUtil.getPicturesDir(this.app) + currentTime + ".jpg");
        Bitmap original = this.originalBitmap;

        if(rotation != 0) {

          Matrix matrix = new Matrix();
          matrix.postRotate(this.rotation);
          // Turned by the same angle as the layer, so both keep equal sizes and drawing the layer
          // at 0, 0 lines them up.
          original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
          this.originalBitmap.recycle();
          this.originalBitmap = original;
        }

        try {

          Canvas combineCanvas = new Canvas(this.originalBitmap);

          Paint paint = new Paint();
          paint.setColor(Color.WHITE);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(10);

          // Layer pixels are drawn over the photo with their alpha, so transparent areas leave the
          // photo visible and strokes and shapes end up in the merged image.
          combineCanvas.drawBitmap(this.layerBitmap, 0, 0, paint);

        }
        catch(Exception exc) {
          error = true;
        }
        original = this.originalBitmap;

        File outputFile = new File(this.filePath);

        try {
          output = new FileOutputStream(outputFile);
          // JPEG has no alpha, so the merged image is flattened here.
          original.compress(Bitmap.CompressFormat.JPEG, 100, output);
          output.flush();
          output.close();
        }
        catch (IOException e) {
          error = true;
        }


        // The task owns both copies. They are recycled here whether or not the writes
        // succeeded.
        this.originalBitmap.recycle();
        this.layerBitmap.recycle();

        // the original photo is also stored rotated
        if(rotation != 0) {

          // Rewrites the file at originalFilePath in place so that it matches the turned copy just
          // saved.
          Matrix matrix = new Matrix();
          matrix.postRotate(this.rotation);
          File originalFile = new File(this.originalFilePath);

          if(originalFile.exists()) {

            // With a 10000 px bound, a photo whose sides are at most 10000 px is read at full
            // size. Its turned copy then replaces the file as a quality 100 JPEG.
            original = PhotoEditNew.loadScaledBitmap(originalFile, 10000);
            original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

            outputFile = new File(this.originalFilePath);

            try {
              output = new FileOutputStream(outputFile);
              original.compress(Bitmap.CompressFormat.JPEG, 100, output);
              output.flush();
              output.close();

            }
            catch (FileNotFoundException e) {
              e.printStackTrace();
              error = true;
            }
            catch (IOException e) {
              e.printStackTrace();
              error = true;
            }

          }

        }

        return !error;

      }

      // Reached when either bitmap is null, for example when saving before any photo is loaded.
      // onPostExecute then shows the error toast.
      return false;

    }
  }

  public ActionBar actionBar;

  /**
   * Path of the last merged JPEG, taken from the intent or the instance state. It is "" when the
   * intent has none.
   */
  public String path;

  /**
   * Path of the unedited photo. loadImage and reloadImage read from it, and the camera writes to
   * it.
   */
  public String originalPath;

  /**
   * Path of a saved layer PNG, which is loaded together with the photo when it is non-empty.
   */
  public String layerPath;

  /**
   * Photo decoded at display size. cropBitmap and the save read it, and onDestroy recycles it.
   */
  public Bitmap bitmap;

  /**
   * Drawing layer, changed by applyDrawing and cropBitmap. When created empty it has the same size
   * as bitmap.
   */
  public Bitmap layerBitmap;

  public PhotoPanelNew panel;

  public LinearLayout zoomLayout;

  public LinearLayout cropLayout;

  public LinearLayout brushLayout;


  public ListView colorsList;

  public ColorPickerAdapter adapter;

  public Uri photoUri;

  public Eldanex behaviour;

  public final int requestEdit = 777;

  /**
   * Request codes matched in onActivityResult for the gallery pick and the camera.
   */
  public final int requestPick = 888;

  public final int requestCamera = 999;


  /**
   * loadImage and computeMatrix replace the matrix object instead of changing it, so a caller
   * holding an older reference keeps the old mapping.
   */
  public Matrix getMatrix() {
    return this.matrix;
  }

  /**
   * Non-null while crop mode is open. onClick and onOptionsItemSelected set it back to null when
   * crop closes.
   */
  public CropBox cropBox = null;

  /**
   * Fitted width and height of the photo on screen, in view pixels. They start at 1 and are
   * recomputed by loadImage and computeMatrix.
   */
  public int width = 1;

  public int height = 1;

  /**
   * Display rotation in degrees. The rotate item cycles it through 0, 90, 180 and 270, and it is
   * passed to SaveTask.
   */
  public int rotation = 0;

  /**
   * Set by loadImage and cleared in onDestroy or before a reload without a panel. reloadImage only
   * loads while it is false.
   */
  public Boolean changed = false;

  public Matrix matrix = new Matrix();

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Log.e("Bradator","OnCreate");
    setContentView(R.layout.act_photo_edit_new);
    // A fresh editor starts in select mode, whatever screen used the shared drawing flags last.
    isDrawing = isClearing = false;

    // The database is set up once per process, and later screens skip this step.
    if(!DbManager.isInitialized()) {
      DbManager.init(this.getApplication());
    }


    // Short-circuit evaluation: readState and the setup steps run only if bindViews succeeded, and
    // either failure closes the screen at once.
    if(this.bindViews() && this.readState(savedInstanceState)) {
      this.setupAdapter(savedInstanceState);
      this.initEmpty();
      this.setupActionBar();

    }
    else {
      finish();
    }

  }

  public final void initEmpty() {
  }


  /**
   * Shows the up arrow, which onOptionsItemSelected routes to confirmExit, and hides the title. An
   * exception or a NoSuchMethodError makes it return false.
   */
  public final boolean setupActionBar() {

    boolean result = true;

    try {


      this.actionBar = this.getSupportActionBar();

      if(this.actionBar != null) {
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setDisplayShowTitleEnabled(false);
      }

    }
    catch(Exception exc) {

      result = false;
      android.util.Log.d(this.getString(R.string.app_name), exc.getMessage());
    }
    catch (NoSuchMethodError error) {

      result = false;
      android.util.Log.d(this.getString(R.string.app_name), error.getMessage());
    }

    return result;
  }

  /**
   * A non-empty bundle takes precedence over the launching intent. From the intent, missing paths
   * become "" so that later length checks need no null test, and the size resets to 1 by 1. From a
   * bundle, a path stored as null comes back as null.
   */
  public final boolean readState(Bundle savedInstanceState) {

    boolean result = true;

    try {

      if(savedInstanceState != null && !savedInstanceState.isEmpty()) {

        Log.e("Bradator", "dentro del if");

        this.originalPath = savedInstanceState.getString("ORIGINAL_PATH");
        this.path = savedInstanceState.getString("PATH");
        this.layerPath = savedInstanceState.getString("LAYER_PATH");
        this.width = savedInstanceState.getInt("W");
        this.height = savedInstanceState.getInt("H");
        // The cast needs an Eldanex or null. Any other type throws a ClassCastException, which is
        // caught below and makes readState return false.
        this.behaviour = (Eldanex) savedInstanceState.getSerializable("BEHAVIOUR");


      }
      else {

        Log.e("Bradator", "dentro del else");
        this.behaviour = (Eldanex) this.getIntent().getSerializableExtra("BEHAVIOUR");
        this.originalPath = this.getIntent().getStringExtra("ORIGINAL_PATH");

        if(this.originalPath == null) {
          this.originalPath = "";
        }

        Log.e("Bradator", this.originalPath);

        this.path = this.getIntent().getStringExtra("PATH");

        if(this.path == null) {
          this.path = "";
        }

        Log.e("Bradator", this.path);

        this.layerPath = this.getIntent().getStringExtra("LAYER_PATH");

        if(this.layerPath == null) {
          this.layerPath = "";
        }

        Log.e("Bradator", this.layerPath);

        this.height = 1;
        this.width = 1;

      }

    }


    catch(Exception exc) {

      result = false;
      android.util.Log.d(this.getString(R.string.app_name), exc.getMessage());
    }

     return result;

  }

  /**
   * Finds the panel, the color list and the three action bars, hides the bars and the zoom
   * buttons, and registers this activity as click listener. A missing bar or button makes a call
   * on null throw, so the method returns false.
   */
  public final boolean bindViews() {

    boolean result = true;

    try {

      this.zoomLayout = (LinearLayout) this.findViewById(R.id.zoomLayout);
      this.zoomLayout.setVisibility(View.GONE);


      this.brushLayout = (LinearLayout) this.findViewById(R.id.brushActionLayout);
      this.brushLayout.setVisibility(View.GONE);

      this.cropLayout = (LinearLayout) this.findViewById(R.id.cropActionLayout);
      this.cropLayout.setVisibility(View.GONE);

      this.panel = (PhotoPanelNew) this.findViewById(R.id.panel);
      this.colorsList = (ListView) this.findViewById(R.id.colorsList);


      ImageButton zoomIn = (ImageButton) this.findViewById(R.id.zoomIn);
      zoomIn.setOnClickListener(this);
      zoomIn.setVisibility(View.GONE);

      ImageButton zoomOut = (ImageButton) this.findViewById(R.id.zoomOut);
      zoomOut.setOnClickListener(this);
      zoomOut.setVisibility(View.GONE);


      ((ImageButton) this.findViewById(R.id.remove)).setOnClickListener(this);

      Button button = (Button) this.findViewById(R.id.crop);
      button.setOnClickListener(this);

      button = (Button) this.findViewById(R.id.cancelCrop);
      button.setOnClickListener(this);

      button = (Button) this.findViewById(R.id.done);
      button.setOnClickListener(this);

    }
    catch(Exception exc) {

      result = false;
      android.util.Log.d(this.getString(R.string.app_name), exc.getMessage());

    }

    return result;

  }

  /**
   * Decodes the photo at a size bounded by the panel, fits it inside the panel keeping its aspect
   * ratio, builds the bitmap-to-view matrix, and loads or creates the layer. Nothing happens when
   * the file does not exist. Without a panel thread, the previous width and height serve as the
   * fit box.
   */
  public void loadImage(String file, String layerFilePath, int degrees) {

    File imgFile = new File(file);

    if(imgFile.exists()) {

      if(this.panel != null && this.panel.thread != null) {

        // For a quarter turn the view's sides are swapped, so the fit box is measured in the
        // photo's own orientation.
        if(degrees == 90 || degrees == 270) {
          this.height = this.panel.thread.getViewWidth();
          this.width = this.panel.thread.getViewHeight();
        }
        else {
          this.width = this.panel.thread.getViewWidth();
          this.height = this.panel.thread.getViewHeight();
        }

      }

      boolean landscape = false;
      int maxSide = 1024;

      // A box taller than wide bounds the decode by its width; otherwise the bound is a fixed
      // 1024. For example, a 1080 by 1920 view gives maxSide 1080.
      if(this.height > this.width) {
        landscape = true;
        maxSide = this.width;
      }

      Log.e("Bradator", "creando bitmap desde fichero");
      // Example: a 4000 by 3000 photo with maxSide 1080 gives inSampleSize 4 and a 1000 by 750
      // bitmap.
      Bitmap bitmap = PhotoEditNew.decodeScaledBitmap(imgFile, maxSide);

      int bitmapHeight = bitmap.getHeight();
      int bitmapWidth = bitmap.getWidth();

      Log.e("Bradator", "H Bitmap: " + String.valueOf(bitmapHeight));
      Log.e("Bradator", "W Bitmap: " + String.valueOf(bitmapWidth));



      // Example: a 1080 by 1920 box and a 1000 by 750 bitmap give a height of 1080 * 750 / 1000 =
      // 810, while the width stays 1080. Otherwise the height is kept and the width follows.
      if(landscape) {
        this.height = this.width * bitmapHeight / bitmapWidth;
      }
      else {
        this.width = this.height * bitmapWidth / bitmapHeight;
      }


      matrix = new Matrix();


      // The image is rotated about the origin, then scaled. The fit keeps the aspect ratio, so
      // scaleX and scaleY are equal apart from truncation.
      matrix.setRotate(degrees);
      float scaleX = 1.0f * this.width / bitmapWidth;
      float scaleY = 1.0f * this.height / bitmapHeight;
      matrix.postScale(scaleX, scaleY);

      // After turning about the origin, the image lies at negative coordinates, and each shift
      // moves it back. At 90 degrees a point (x, y) goes to (-y, x), so x spans -height to 0 and
      // is shifted by height. 270 is the mirror case on y and is shifted by width.
      if(degrees == 90) {
        matrix.postTranslate(this.height, 0);
      }
      else if(degrees == 180) {
        matrix.postTranslate(this.width, this.height);
      }
      else if(degrees == 270) {
        matrix.postTranslate(0, this.width);
      }

      this.bitmap = bitmap;
      // What is shown is what a save turns and a reload reads: a new photo starts unturned, with
      // no layer.
      this.rotation = degrees;
      this.layerPath = layerFilePath;

      // The old layer is recycled before a new one is decoded or created, so nothing else may
      // still draw it.
      if(this.layerBitmap != null) {
        this.layerBitmap.recycle();
      }

      layerBitmap = null;

      if(layerFilePath != null && layerFilePath.length() > 0) {


        Log.e("Bradator", "creando capa desde fichero");

        File layerFile = new File(layerFilePath);

        if(layerFile.exists()) {
          Log.e("Bradator", "cargando capa desde fichero");
          this.layerBitmap = PhotoEditNew.decodeScaledBitmap(layerFile, maxSide);
        }

      }

      if(layerBitmap == null) {
        Log.e("Bradator", "creando capa vacia");
        // A newly created bitmap is fully transparent and exactly the photo's size, so cropBitmap
        // can cut both with one rectangle.
        this.layerBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
      }


      if(this.panel != null && this.panel.thread != null) {
        this.panel.thread.drawMatrix = matrix;
        // invert writes into the thread's existing inverseMatrix, which then maps view points back
        // to bitmap pixels. It has to follow every replacement of drawMatrix, or the two disagree.
        matrix.invert(this.panel.thread.inverseMatrix);
        this.panel.refreshDrawableState();
      }

      this.changed = true;

    }

  }

  /**
   * Cuts the photo and the layer to the crop box, whose rect is taken in bitmap pixels. cropBox
   * must be non-null; onClick calls this from the crop button, which is shown only while crop mode
   * is open.
   */
  public void cropBitmap() {
    Log.e("now in", "cropBitmap()");
    Bitmap bitmap = this.bitmap;
    Log.e("now in", "getBitmap()");
    RectF r = cropBox.rect;

    int left = (int)r.left;
    int top  = (int)r.top;
    int right = (int)r.right;
    int bottom = (int)r.bottom;


    // Example: on a 1000 by 750 bitmap, a box from (-20, 100) to (1200, 500) is clamped to left 0,
    // right 1000, top 100 and bottom 500, giving 1000 by 400. Left and top stay at least one pixel
    // inside, so the cut still fits when w or h is forced to 1.
    if(left < 0) left = 0;
    if(left >= bitmap.getWidth()) left = bitmap.getWidth() - 1;
    if(right > bitmap.getWidth()) right = bitmap.getWidth();
    if(bottom > bitmap.getHeight()) bottom = bitmap.getHeight();
    if(top < 0) top = 0;
    if(top >= bitmap.getHeight()) top = bitmap.getHeight() - 1;

    int w = right - left;
    int h = bottom - top;

    // Bitmap.createBitmap rejects a width or height of 0 or less, so an empty crop, or a box
    // wholly off the image, becomes 1 px.
    if (w <= 0) w = 1;
    if (h <= 0) h = 1;

    Log.e("bh", "" + bitmap.getHeight());
    Log.e("bw", "" + bitmap.getWidth());
    Log.e("left", "" + left);
    Log.e("top", "" + top);
    Log.e("w", "" + w);
    Log.e("h", "" + h);

    this.bitmap = Bitmap.createBitmap(bitmap, left, top, w, h);
    android.util.Log.e("Bradator", "cropped");
    bitmap.recycle();

    Bitmap layer = this.layerBitmap;
    this.layerBitmap = Bitmap.createBitmap(layer, left, top, w, h);
    layer.recycle();

    // Redraws the panel so that the cropped image is shown.
    this.panel.invalidate();


  }

  @Override
  public void onBackPressed() {

    this.confirmExit();

  }

  @Override
  public void onClick(View v) {


    // The zoomIn and zoomOut buttons finish and cancel the edit of the selected shape. bindViews
    // hides them at start.
    switch (v.getId()) {

      case R.id.zoomIn:
        this.panel.getThread().finishSelectedEdit();
        break;

      case R.id.zoomOut:
        this.panel.getThread().cancelSelectedEdit();
        break;

      case R.id.remove:
        this.panel.getThread().deleteSelected();
        break;

      case R.id.crop:

        cropBitmap();

        // falls through: after cropping the crop bar is closed as well
      case R.id.cancelCrop:
        cropBox = null;
        this.panel.getThread().selectedIndex = -1;
        this.setCropVisibility(View.GONE);
        break;

      // Ends brush mode: a brush stroke is painted into the layer, and a clear stroke is dropped.
      case R.id.done:

        this.isDrawing = false;

        if(!this.isClearing)
          this.applyDrawing();
        else {
          this.drawPath.reset();
          this.isClearing = false;
        }

        this.setBrushVisibility(View.GONE);

        break;



      default:
        break;

    }

  }

  /**
   * Stores the same keys that readState reads. Only the paths are stored, not the bitmaps.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    savedInstanceState.putString("ORIGINAL_PATH", this.originalPath);
    savedInstanceState.putString("PATH", this.path);
    savedInstanceState.putString("LAYER_PATH", this.layerPath);
    savedInstanceState.putSerializable("BEHAVIOUR", this.behaviour);
    savedInstanceState.putInt("W", this.width);
    savedInstanceState.putInt("H", this.height);

    super.onSaveInstanceState(savedInstanceState);

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.e("Bradator", "OnActivityResult");

    // The camera wrote to originalPath, which was set before launch, so the new photo is loaded
    // from there with no layer and no turn.
    if(requestCode == this.requestCamera) {

      if(resultCode == RESULT_OK) {
        this.loadImage(this.originalPath, "", 0);
      }

    }
    else if(requestCode == requestPick && data != null) {

      try {

        this.photoUri = data.getData();

        Log.e("IMAGE", this.photoUri.toString());

        Cursor cursor = null;

        if(this.photoUri != null) {

          // Asks the content provider for the picked image's file path through the DATA column. An
          // empty result makes getString throw, and both that and a null path end in a toast.
          cursor = getContentResolver().query(this.photoUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);

          String message = "";

          if (cursor == null) {
            message = getResources().getString(R.string.error_retrieving_photo);
          } else {

            cursor.moveToFirst();

            this.originalPath = cursor.getString(0);
            cursor.close();

            if (this.originalPath != null) {


              this.path = "";
              // path is cleared because this photo has no saved edit yet. originalPath becomes the
              // value returned by copyToOriginals, and the image is loaded from it.
              this.originalPath = StorageUtil.copyToOriginals(this, this.originalPath);
              this.loadImage(this.originalPath, "", 0);
              return;

            }
            else {
              message = getResources().getString(R.string.error_retrieving_photo);
            }

          }

          ToastUtil.showLongToast(this, message);

        }

      }
      catch (Exception e) {
        ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo) + e.getMessage());
      }


    }


  }

  @Override
  public void onResume() {


    super.onResume();
    Log.e("Bradator","OnResume");
  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    Log.e("Bradator", "OnDestroy");

    // The bitmaps are kept while the screen is only paused or stopped, so edits survive, and are
    // recycled once it is gone.
    if(bitmap != null) {
      bitmap.recycle();
      Log.e("Bradator","reciclando bitmap");
    }

    if(layerBitmap != null) {
      layerBitmap.recycle();
      Log.e("Bradator","reciclando capa");
    }
    // Clearing the flag lets reloadImage load again.
    this.changed = false;


  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Every item first leaves crop, brush and zoom modes. A pending brush stroke is painted into
    // the layer and a clear stroke is dropped, so a save started below sees the finished layer.
    this.setCropVisibility(View.GONE);
    if(cropBox != null) this.panel.getThread().selectedIndex = -1;
    cropBox = null;

    this.setBrushVisibility(View.GONE);

    if(isDrawing && !isClearing)
      this.applyDrawing();
     else
      this.drawPath.reset();

    this.isDrawing = false;
    this.isClearing = false;

    setZoomVisibility(View.GONE);

    switch (item.getItemId()) {

      case R.id.menu_get_picture:
        this.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestPick);
        return true;

      case R.id.menu_take_picture:
        String savePath;

        // The camera writes straight to this new file in the originals directory through a
        // FileProvider content URI. The authority must match a provider declared in the manifest.
        savePath = "image-" + System.currentTimeMillis() + ".jpg";
        this.originalPath = StorageUtil.getOriginalPicturesDir(this) + savePath;


        Uri fileUri = FileProvider.getUriForFile(this, "bradator.android.provider", new File(this.originalPath));
        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);


        this.startActivityForResult(imageIntent, requestCamera);

        return true;

      // On success, SaveTask sets the result and finishes this activity.
      case R.id.menu_save:
        (new PhotoEditNew.SaveTask(this, this.bitmap, this.layerBitmap, this.rotation, this.originalPath, this.path, this.behaviour)).execute();
        return true;

      case R.id.menu_rotate:

        // With no photo loaded there is nothing to turn.
        if(this.bitmap == null) return true;

        // Cycles 0, 90, 180, 270 and back to 0.
        if(this.rotation == 270)
          this.rotation = 0;
        else
          this.rotation = this.rotation + 90;

        // With a panel, only the display matrix changes, and the bitmaps stay unturned until the
        // save.
        if(this.panel != null) {

          this.computeMatrix();

          this.panel.thread.drawMatrix = matrix;
          matrix.invert(this.panel.thread.inverseMatrix);
          this.panel.refreshDrawableState();
        }
        else {

          // Without a panel, the image is reloaded, which reloadImage allows only once changed is
          // false.
          this.changed = false;
          this.reloadImage();

        }

        return true;

      case R.id.menu_crop:

        if(cropBox == null) {

          this.panel.getThread().selectedIndex = -1;
          // A new 400 by 400 crop box in the current color. Pressing again while a box is open
          // keeps that box.
          cropBox = new CropBox(400, 400, this.adapter.getSelectedColor());
          setCropVisibility(View.VISIBLE);

        }

        return true;

      case R.id.menu_text:
        this.showTextDialog();
        return true;

      case R.id.menu_circle:
        // Type numbers are as listed on addItem.
        this.addItem(1, "");
        return true;

      case R.id.menu_ellipse:
        this.addItem(2, "");
        return true;

      case R.id.menu_rectangle:
        this.addItem(3, "");
        return true;

      case R.id.menu_brush:
        // Brush and clear both open the brush bar and deselect any shape; clear also marks the
        // stroke to be dropped.
        this.isDrawing = true;
        this.panel.getThread().selectedIndex = -1;
        this.setBrushVisibility(View.VISIBLE);
        return true;

      case R.id.menu_clear:
        this.isDrawing = true;
        this.isClearing = true;
        this.panel.getThread().selectedIndex = -1;
        this.setBrushVisibility(View.VISIBLE);
        return true;

      case android.R.id.home:
        this.confirmExit();
        return true;

      default:
        return super.onOptionsItemSelected(item);

    }

  }

  public void setSelectedColor(int color) {

    this.panel.getThread().setSelectedColor(color);
  }

  public void setZoomVisibility(int visibility) {
    this.zoomLayout.setVisibility(visibility);
  }

  public void setBrushVisibility(int visibility) {

    this.brushLayout.setVisibility(visibility);

  }

  public void setCropVisibility(int visibility) {

    this.cropLayout.setVisibility(visibility);

  }

  /**
   * Fills the color list with a ColorPickerAdapter, whose selected color addItem and the crop box
   * use.
   */
  public final void setupAdapter(Bundle savedInstanceState){

    this.adapter = new ColorPickerAdapter(this);

    this.colorsList.setAdapter(adapter);

    try{ Thread.sleep(200); }catch (InterruptedException ex) {
      Logger.getLogger(PhotoEditNew.class.getName()).log(Level.SEVERE, null, ex);

    }

  }

  /**
   * Asks about saving only when a photo wider than 10 px is loaded; otherwise the screen closes at
   * once. Yes starts a save, which finishes the activity only if it succeeds, and No closes
   * without saving.
   */
  public final void confirmExit() {

    if(this.bitmap != null && this.bitmap.getWidth() > 10) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(android.R.string.dialog_alert_title)
          .setMessage(R.string.dlg_savingPictureBeforeExit)
          .setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

              saveImage();

            }
          })
          .setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              finish();
            }
          });

      builder.show();

    }
    else {
      finish();
    }

  }

  public final void saveImage() {

    // A stroke still being drawn goes into the layer first, as a menu action would do.
    if(isDrawing && !isClearing)
      this.applyDrawing();

    (new PhotoEditNew.SaveTask(this, bitmap, layerBitmap, rotation, originalPath, path, behaviour)).execute();


  }

  /**
   * Reloads the original photo and its layer at the current rotation, only when changed is false
   * and an original path is set. loadImage sets changed again, so a second call does nothing.
   */
  public void reloadImage() {

    if(!this.changed && this.originalPath != null && this.originalPath.length() > 0) {
      this.loadImage(this.originalPath, this.layerPath, this.rotation);

    }

  }


  /**
   * Rebuilds width, height and matrix for the current bitmap and rotation with the same steps as
   * loadImage, but without decoding. bitmap must be set. The bitmap itself stays unturned, and the
   * turn lives only in the matrix.
   */
  public void computeMatrix() {


    if(this.panel != null && this.panel.thread != null) {

      if(this.rotation == 90|| this.rotation == 270) {
        this.height = this.panel.thread.getViewWidth();
        this.width = this.panel.thread.getViewHeight();
      }
      else {
        this.width = this.panel.thread.getViewWidth();
        this.height = this.panel.thread.getViewHeight();
      }

    }

    int bitmapHeight = this.bitmap.getHeight();
    int bitmapWidth = this.bitmap.getWidth();



    // Example: a quarter turn of a 1080 by 1920 view gives a box 1920 wide and 1080 high. With a
    // 1000 by 750 bitmap the width becomes 1080 * 1000 / 750 = 1440.
    if(this.height > this.width) {
      this.height = this.width * bitmapHeight / bitmapWidth;
    }
    else {
      this.width = this.height * bitmapWidth / bitmapHeight;
    }

    this.matrix = new Matrix();

    this.matrix.setRotate(this.rotation);
    float scaleX = 1.0f * this.width / bitmapWidth;
    float scaleY = 1.0f * this.height / bitmapHeight;
    this.matrix.postScale(scaleX, scaleY);

    if(this.rotation == 90) {
      this.matrix.postTranslate(this.height, 0);
    }
    else if(this.rotation == 180) {
      this.matrix.postTranslate(this.width, this.height);
    }
    else if(this.rotation == 270) {
      this.matrix.postTranslate(0, this.width);
    }

  }

  /**
   * Decodes in two passes: the first reads only the size, and the second decodes with a
   * power-of-two inSampleSize. It returns null when the file cannot be read. The result is
   * mutable, so it can back a Canvas, as the loaded layer does in applyDrawing.
   */
  public static Bitmap decodeScaledBitmap(File f, int dim) {

    Bitmap bitmap = null;
    int scale = 1;

    try {

      BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
      boundsOptions.inJustDecodeBounds = true;

      FileInputStream fis = new FileInputStream(f);
      BitmapFactory.decodeStream(fis, null, boundsOptions);
      fis.close();

      // sample size: power of two closest to the needed downscale factor
      if(boundsOptions.outHeight > dim || boundsOptions.outWidth > dim) {
        // The exponent is log base 0.5 of dim divided by the longer side, rounded to the nearest
        // integer. A 4000 px side with dim 1024 gives 1.97, rounded to 2, so scale 4 and a 1000 px
        // side. Because of the rounding, a 1400 px side gives 0.45, rounded to 0, and stays 1400.
        scale = (int)Math.pow(2, (int) Math.round(Math.log(dim / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
      }

      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      decodeOptions.inSampleSize = scale;
      decodeOptions.inMutable = true;
      fis = new FileInputStream(f);
      bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
      fis.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return bitmap;
  }

  /**
   * Same as decodeScaledBitmap; SaveTask calls it with a 10000 bound.
   */
  public static Bitmap loadScaledBitmap(File bitmapFile, int maxSize) {
    return decodeScaledBitmap(bitmapFile, maxSize);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {

    this.getMenuInflater().inflate(R.menu.menu_photo_edit, menu);

    return true;

  }


  /**
   * The menu uses type 1 for a circle, 2 for an ellipse and 3 for a rectangle. The text dialog uses
   * 4.
   */
  public void addItem(int type, String text) {

    // Each new item starts at (100, 100) in the picker's current color and is appended to the
    // static list that the save draws into the layer.
    ShapeItem shape = new ShapeItem( 100, 100,type, text, adapter.getSelectedColor());
    this.shapes.add(shape);

  }

  /**
   * Paints the pending stroke into the layer with the brush's current color and a 10 px stroke,
   * then empties the path. Without a layer, the path is kept.
   */
  public final void applyDrawing() {

    if(this.layerBitmap != null) {

      Canvas combineCanvas = new Canvas(this.layerBitmap);

      Paint paint = new Paint();
      paint.setColor(this.panel.thread.drawPaint.getColor());
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(10);

      combineCanvas.drawPath(this.drawPath, paint);
      this.drawPath.reset();
    }

  }


  /**
   * The dialog can only close through its OK button. Text that is blank after trimming adds
   * nothing, and other text is added untrimmed as type 4.
   */
  public void showTextDialog() {

    final androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    alertDialog.setTitle(R.string.enter_text);

    View textField = inflater.inflate(R.layout.text_input_dialog, null);

    alertDialog.setView(textField);
    final androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
    dialog.setCancelable(false);
    final EditText input = (EditText) textField.findViewById(R.id.text);

    ((Button) textField.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();

        if(input.getText().toString().trim().length() > 0) {

          addItem(4, input.getText().toString());

        }

      }

    });

    dialog.show();

  }

}
