/*
 * Manages the app's folders under the app-specific external files directory. It creates the
 * subfolders, copies assets, raw resources and picked images into them, deletes report assets, and
 * writes or downscales bitmaps. Most writers first check isExternalStorageWritable and return
 * false or "" when storage is not writable or an exception occurs, so callers must read the return
 * value because nothing is thrown. The get...Dir methods return path strings that end in a
 * separator, and other methods append a bare file name to them. createStorageDirs must therefore
 * have run before anything is copied into those folders.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import bradator.android.BradatorApplication;

public class StorageUtil {

    /**
     * Creates each missing subfolder of the external files directory. res holds the result of the
     * last mkdirs that actually ran. If every folder already exists, or storage is not writable,
     * it stays false, so false does not by itself mean failure.
     */
    public static boolean createStorageDirs(Context context) {
        boolean res = false;
        if(StorageUtil.isExternalStorageWritable()) {
            File dir = new File(context.getExternalFilesDir(null), "pictures");
            if (!dir.exists()) {
                res = dir.mkdirs();
            }
            dir = new File(context.getExternalFilesDir(null),"original_pictures");
            if (!dir.exists()) {
                res = dir.mkdirs();
            }
            dir = new File(context.getExternalFilesDir(null),"layer_pictures");
            if (!dir.exists()) {
                res = dir.mkdirs();
            }
            dir = new File(context.getExternalFilesDir(null),"voice_records");
            if (!dir.exists()) {
                res = dir.mkdirs();
            }
            dir = new File(context.getExternalFilesDir(null),"report_assets");
            if (!dir.exists()) {
                res = dir.mkdirs();
            }
            dir = new File(context.getExternalFilesDir(null),"default_template");
            if (!dir.exists()) {
                res = dir.mkdirs();
            }
        }
        return res;
    }

    /**
     * Copies a bundled asset of the same name into the default_template folder, only when that
     * file is not already there. A later call therefore never overwrites an edited copy. It
     * returns true only when this call wrote the file.
     */
    public static boolean copyAssetIfMissing(Context context, String fileName) {
        boolean res = false;

        String outputPath = getDefaultTemplateDir(context) + fileName;
        // The existence test comes first, so an existing file returns false without touching
        // storage or assets.
        if (!fileExists(context, outputPath) && (StorageUtil.isExternalStorageWritable())) {
            AssetManager assetManager = context.getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(fileName);
                if (in == null) return res;
                out = new FileOutputStream(outputPath);
                // Any exception from opening the asset, creating the file or copying lands in the
                // catch and yields false.
                copyStream(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                res = true;
            } catch (Exception e) {
                res = false;
            }
        }
        return(res);
    }

    /**
     * Deletes only listed paths that contain "report_assets", so entries pointing at originals or
     * pictures in the same list are left alone. Missing files are skipped, and the context
     * parameter is not used.
     */
    public static void deleteReportAssets(Context context,  ArrayList<String> imageList ) {
        if(StorageUtil.isExternalStorageWritable()) {
            for(String s: imageList) {
                File assetFile = new File(s);
                if(assetFile.exists() && (assetFile.getPath().contains("report_assets")) ) {
                    assetFile.delete();
                }
            }
        }
    }

    /**
     * fileName must be a full path, since it is used as given. It returns File.delete's result, or
     * false when storage is not writable.
     */
    public static boolean deleteFile(Context context, String fileName) {

        if(StorageUtil.isExternalStorageWritable()) {
            File f = new File(fileName);
            return(f.delete());
        } else {
            return(false);
        }
    }

    /**
     * Writes a raw resource into report_assets under fileName. A file already there is deleted
     * first, so the resource always replaces it. The whole stream is read with a single read into
     * a buffer sized by available(). Returns true after both streams close without an IOException.
     */
    public static boolean writeRawResource(Context context, String fileName, int fileId) {
        boolean res = false;
        if(StorageUtil.isExternalStorageWritable()) {
            File assetFile = new File(getReportAssetsDir(context) + fileName);
            if(assetFile.exists()) {
                assetFile.delete();
                assetFile = new File(getReportAssetsDir(context) + fileName);
            }
            if(!assetFile.exists()) {
                try {
                    InputStream is = context.getResources().openRawResource(fileId);
                    OutputStream toFile = new FileOutputStream(assetFile);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    toFile.write(buffer);
                    is.close();
                    toFile.close();
                    res = true;
                } catch (IOException e) {
                    res = false;
                }
            }
        }

        return res;
    }

    /**
     * Copies the file at imagePath into original_pictures under the same file name, replacing any
     * earlier copy of that name. It returns the new full path, or "" when storage is not writable
     * or any step throws.
     */
    public static String copyToOriginals(Context context, String imagePath) {
        String res = "";

        if(StorageUtil.isExternalStorageWritable()) {
            try {
                File in = new File(imagePath);
                InputStream is = new FileInputStream(in);
                OutputStream out = null;
                out = new FileOutputStream(getOriginalPicturesDir(context) + in.getName());
                copyStream(is, out);
                is.close();
                is = null;
                out.flush();
                out.close();
                res = getOriginalPicturesDir(context) + in.getName();
            } catch (Exception e) {
                res = "";
            }
        }

        return res;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so callers
     * close both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED sets both flags. A read-only mount sets m alone and any other state
        // sets neither, so the result is true only for a writable mount.
        String state = Environment.getExternalStorageState();
        boolean m = false;
        boolean w = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            m = true;
            w = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            m = true;
        }
        return(m && w);
    }

    public static boolean fileExists(Context context, String fname) {
        File f = new File(fname);
        return(f.exists());
    }

    /**
     * Each of these directory getters concatenates the File from getExternalFilesDir with the
     * folder name and a trailing separator, so callers append a file name directly.
     */
    public static String getPicturesDir(Context context) {
        return(context.getExternalFilesDir(null) + File.separator +"pictures" + File.separator);
    }

    public static String getOriginalPicturesDir(Context context) {
        return(context.getExternalFilesDir(null) + File.separator +"original_pictures" + File.separator);
    }

    public static String getLayerPicturesDir(Context context) {
        return(context.getExternalFilesDir(null) + File.separator +"layer_pictures" + File.separator);
    }

    public static String getDefaultTemplateDir(Context context) {
        return(context.getExternalFilesDir(null) + File.separator +"default_template" + File.separator);
    }

    public static String getReportAssetsDir(Context context) {
        return(context.getExternalFilesDir(null) + File.separator +"report_assets" + File.separator);
    }

    /**
     * Decodes a file in two passes. The first reads only the bounds, and the second decodes with a
     * power-of-two inSampleSize. A mutable bitmap comes back, or null if the file is missing or an
     * IOException occurs.
     */
    public static Bitmap decodeScaledBitmap(String path, int MAX_IMAGE_DIMENSION) {
        File f = new File(path);
        Bitmap b = null;
        if(f.exists()) {
            try {
                int scale = 1;

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);
                fis.close();

                // Scale is 2 raised to the rounded base-0.5 logarithm of MAX/longest side.
                // Example: MAX 1024 and 4000x3000 give log(0.256)/log(0.5) ≈ 1.97, which rounds to
                // 2, so the scale is 4 and the result is about 1000x750.
                if (o.outHeight > MAX_IMAGE_DIMENSION || o.outWidth > MAX_IMAGE_DIMENSION) {
                    scale = (int)Math.pow(2, (int) Math.round(Math.log(MAX_IMAGE_DIMENSION / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                o2.inMutable = true;
                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null, o2);
                fis.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return(b);
    }

    /**
     * Writes a shrunk copy of each listed image into report_assets under its original file name.
     * It returns only the paths that were written. An image whose decode or write throws is
     * skipped and leaves no entry.
     */
    public static ArrayList<String> resizeImages(Context context, ArrayList<String> imageList, int MAX_IMAGE_DIMENSION) {

        Bitmap b = null;
        ArrayList<String> resizedList = new ArrayList<>(); // Store the resize image files

        try {
            for (String s: imageList) {
                try {
                    File f = new File(s);
                    b = decodeScaledUri(context, Uri.fromFile(f), MAX_IMAGE_DIMENSION);
                    FileOutputStream out = new FileOutputStream(getReportAssetsDir(context) + f.getName());
                    // The format is chosen by whether the lowercased name contains ".jpg" or
                    // ".png", with JPEG at quality 90. A name with neither gets the empty output
                    // file closed and deleted and is left out of the list.
                    if (f.getName().toLowerCase().contains(".jpg")) {
                        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } else if (f.getName().toLowerCase().contains(".png")) {
                        b.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } else {
                        // neither format: no resized copy
                        out.close();
                        new File(getReportAssetsDir(context) + f.getName()).delete();
                        continue;
                    }
                    out.close();
                    resizedList.add(getReportAssetsDir(context) + f.getName());
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }

        return(resizedList);
    }

    /**
     * Returns null when the bounds pass cannot read a size (-1). Otherwise it subsamples by
     * computeSampleSize and then scales exactly so the longer side equals MAX. Example: 4000x3000
     * with MAX 1024 gives ratio 3.9 and sample 2, decoding to about 2000x1500, and then a scaled
     * bitmap of 1024x768.
     */
    public static Bitmap decodeScaledUri(Context context, Uri fileUri, int MAX_IMAGE_DIMENSION) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(fileUri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=true;
        onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(in, null, onlyBoundsOptions);
        in.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // Images already within MAX keep ratio 1.0, which gives sample size 1 and skips the exact
        // rescale below.
        double ratio = (originalSize > MAX_IMAGE_DIMENSION) ? ((double) originalSize / (double) MAX_IMAGE_DIMENSION) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = computeSampleSize(ratio);
        bitmapOptions.inDither=true;
        bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
        in = context.getContentResolver().openInputStream(fileUri);
        Bitmap resized = BitmapFactory.decodeStream(in, null, bitmapOptions);

        in.close();
        int resized_width = resized.getWidth();
        int resized_height = resized.getHeight();

        int resized_size = (resized_height > resized_width) ? resized_height : resized_width;
        if (resized_size > MAX_IMAGE_DIMENSION) {
            // A square image takes this branch, because its height equals the longer side.
            if (resized_height == resized_size) {
                resized_width = resized_width * MAX_IMAGE_DIMENSION / resized_height;
                resized_height = MAX_IMAGE_DIMENSION;
            } else {
                resized_height = resized_height * MAX_IMAGE_DIMENSION / resized_width;
                resized_width = MAX_IMAGE_DIMENSION;
            }

            resized = Bitmap.createScaledBitmap(resized, resized_width, resized_height, true);
        }

        return resized;

    }

    /**
     * Returns the largest power of two not above floor(ratio): 1.0 gives 1, 3.9 gives 2, 5.9 gives
     * 4. A ratio below 1 floors to 0, whose highestOneBit is 0, so 1 is returned instead.
     */
    public static int computeSampleSize(double ratio) {
        int samples = Integer.highestOneBit((int) Math.floor(ratio));
        return (samples == 0) ?  1 : samples;
    }

    /**
     * Builds a path in the public Downloads folder, falling back to
     * BradatorApplication.getDataDirectory() when Downloads is not writable. It returns "" if that
     * fallback is null. No file is created here.
     */
    public static String getDownloadPath(Context context, String fileName) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(!downloads.canWrite()) {
            downloads = BradatorApplication.getDataDirectory();
        }
        if(downloads == null) {
            return("");
        }
        File newFile = new File(downloads, fileName);
        return(newFile.getAbsolutePath());
    }

    /**
     * Saves the bitmap as pictures/<fileName>.png and returns true once the stream closes. PNG is
     * lossless, so the quality argument of 100 has no effect.
     */
    public static Boolean saveBitmapPng(Context context, Bitmap b, String fileName) {
        Boolean res = false;
        if(StorageUtil.isExternalStorageWritable()) {
            try {
                File file = new File(getPicturesDir(context) + fileName + ".png");
                FileOutputStream fout = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();
                res = true;
            } catch (Exception e) {
                res = false;
            }
        }
        return(res);
    }

    // Names the finding screen uses for the folders above.
    public static String getPhotosDir(Context context) {
        return getPicturesDir(context);
    }

    public static String getOriginalsDir(Context context) {
        return getOriginalPicturesDir(context);
    }

    public static String getLayersDir(Context context) {
        return getLayerPicturesDir(context);
    }

    // A picked image as a file of the app: its copy in the originals folder ("" when it can't be copied).
    public static String resolvePath(Context context, String imagePath) {
        return copyToOriginals(context, imagePath);
    }

}
