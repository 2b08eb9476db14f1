/*
 * Saves image copies for one photo position of a finding and then redraws that position. Both
 * steps run only when the owning activity is a FindingDetailActivity, and a progress dialog shows
 * the saving message meanwhile.
 */
package app.core;

import android.app.Activity;

import java.io.File;

import bradator.android.R;
import bradator.android.activities.FindingDetailActivity;

public class FindingPhotoTask extends ProgressTask<Void, Void, Boolean>  {
    //region FIELDS AND PROPERTIES
    public File file;
    public int position;
    //endregion

    //region CONSTRUCTORS
    public FindingPhotoTask(Activity activity, File file, int position) {
        super(activity);
        this.title = "";
        // The dialog has an empty title and shows only the saving text.
        this.message = activity.getString(R.string.dlg_saving);
        this.showProgress = true;
        this.file = file;
        this.position = position;
    }
    //endregion

    @Override
    public Boolean doInBackground(Void... nothing) {
        // Any other activity gets nothing saved, yet the result is still true.
        if (activity instanceof FindingDetailActivity) {
            ((FindingDetailActivity) activity).saveImageCopies(file, position);
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The refresh uses the same position that was passed to saveImageCopies, and it runs after
        // the superclass has handled the result.
        if (activity instanceof FindingDetailActivity) {
            ((FindingDetailActivity) activity).refreshPhoto(position);
        }
    }
}
