/*
 * Helps an AppCompatActivity ask for a runtime permission. requestPermission either asks the
 * system directly or first shows PermissionRationaleDialog, whose OK button then makes the system
 * request. It shows the dialog when Android says a rationale is due. The dialog can also close the
 * host activity when the user backs out of it. isPermissionGranted reads the arrays handed back to
 * the permission-result callback.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import bradator.android.R;

public abstract class PermissionUtil {

    /**
     * Returns the grant state at the first index whose name matches, and false when the permission
     * is absent, including for empty arrays. Both arrays are read at the same index, so they must
     * be parallel.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static String getKey() {
        return "LICENSE_KEY_PLACEHOLDER";
    }

    public static void requestPermission(final AppCompatActivity activity, final int requestCode, String permission, final boolean finishActivity) {
        // Android returns true here when the user denied the permission before without blocking
        // further requests.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Provide an additional rationale to the user if the permission was not granted and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            PermissionRationaleDialog.newInstance(requestCode, finishActivity).show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // No rationale needed. Request the permission directly.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static class PermissionRationaleDialog extends DialogFragment {
        /**
         * True while leaving the dialog without accepting should close the host activity.
         */
        public boolean finishActivity = false;

        /**
         * Values go into the argument Bundle rather than fields so they survive the fragment being
         * recreated.
         */
        public static PermissionRationaleDialog newInstance(int requestCode, boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestCode);
            arguments.putBoolean("finish", finishActivity);

            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            final int requestCode = arguments.getInt("requestCode");
            finishActivity = arguments.getBoolean("finish");

            DialogInterface.OnClickListener listener;
            AlertDialog.Builder builder;
            // Code 1 requests fine location; every other code requests external storage writing,
            // whatever permission requestPermission was called with.
            if (requestCode == 1) {
                builder = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.permission_rationale_location);

                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.ACCESS_FINE_LOCATION" }, requestCode);
                        // Clearing the flag here stops onDismiss, which runs after the button's
                        // listener, from finishing the activity once the user has agreed.
                        finishActivity = false;
                    }
                };
            }
            else {
                builder = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.permission_rationale_write);

                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
                        finishActivity = false;
                    }
                };
            }

            return builder.setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // Cancel, back or a tap outside leave the flag as set, so when finishing was requested
            // the user sees a toast and the activity closes.
            if (finishActivity) {
                Toast.makeText(getActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    // Called by StoreActivity beside the other start-up calls; there is nothing to prepare.
    public static void init() {
    }
}
