package app.core;

import android.app.Activity;

import java.io.InputStream;

import bradator.android.R;
import bradator.android.activities.MainActivity;

/**
 * Reads a template XML file the user picked into a new template (TemplateXmlLoader stores it with
 * its sections and questions). A file that cannot be read or parsed shows the error toast.
 */
public class TemplateImportTask extends ProgressTask<InputStream, Void, Boolean> {

    public TemplateImportTask(Activity activity) {
        super(activity);
        title = "";
        message = activity.getString(R.string.dlg_savingTemplate);
        showProgress = true;
    }

    @Override
    public Boolean doInBackground(InputStream... streams) {
        try {
            TemplateXmlLoader loader = new TemplateXmlLoader(streams[0]);
            return loader.parseTemplate(activity) != null;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                streams[0].close();
            } catch (Exception e) {
                // nothing more to do with the file
            }
        }
    }

    @Override
    public void onPostExecute(Boolean imported) {
        super.onPostExecute(imported);
        if (activity == null) {
            return;
        }
        if (imported) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshCurrentFragment();
            }
        } else {
            ToastUtil.showLongToast(activity, activity.getString(R.string.error_retrieving_template));
        }
    }
}
