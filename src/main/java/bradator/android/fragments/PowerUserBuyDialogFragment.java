/*
 * Builds a purchase prompt. The message and report flag travel in the arguments bundle, while
 * newInstance sets the inspection as a plain field. onCreateDialog loads the settings once, both
 * to put the prices into the two buy buttons and to decide whether the report button appears. Both
 * buy buttons go through openStore, which starts StoreActivity with the chosen plan in the
 * FUNCTION extra.
 */
package bradator.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.core.CreatePdfReportTask;
import app.eldanex.AppSettings;
import app.eldanex.Eldanex2;
import app.eldanex.SettingsStore;

import bradator.android.R;
import bradator.android.activities.StoreActivity;

/**
 * Explains that a job needs the Power status and offers the monthly or yearly subscription
 * (StoreActivity with FUNCTION "month" or "year"). In report mode, with an inspection and report
 * credits left, it also offers the report itself; CreatePdfReportTask takes the credit.
 */
public class PowerUserBuyDialogFragment extends DialogFragment {

    /**
     * Not in the arguments bundle, so after the fragment is recreated this is null and the
     * condition below leaves the report button out.
     */
    public Eldanex2 inspection;

    public static PowerUserBuyDialogFragment newInstance(String message, boolean reportMode, Eldanex2 inspection) {
        PowerUserBuyDialogFragment frag = new PowerUserBuyDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("report", reportMode);
        frag.setArguments(args);
        // The inspection is not parcelable here, so it stays a plain field, as in EditFindingValueDialog.
        frag.inspection = inspection;

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppSettings settings = SettingsStore.loadSettings(getActivity());

        // btn_buyMonth and btn_buy_year are format strings whose placeholder takes the price read
        // from the loaded settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lblnotpower)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(String.format(getString(R.string.btn_buyMonth), settings.getMonthPrice()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openStore("month");
                            }
                        })
                .setNegativeButton(String.format(getString(R.string.btn_buy_year), settings.getYearPrice()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openStore("year");
                            }
                        });

        // All three must hold: report mode, an inspection to report on, and at least one credit;
        // with 0 available reports the button is hidden even in report mode.
        if (getArguments().getBoolean("report") && inspection != null && settings.getAvailableReports() > 0) {
            builder.setNeutralButton(R.string.report_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The task gets the settings object loaded when the dialog was built, not a
                    // fresh copy, and runs asynchronously after the dialog closes.
                    new CreatePdfReportTask(getActivity(), inspection, settings, false).execute();
                }
            });
        }
        return builder.create();
    }

    public final void openStore(String function) {
        Intent i = new Intent(getActivity(), StoreActivity.class);
        // This dialog only ever passes "month" or "year" as the FUNCTION extra.
        i.putExtra("FUNCTION", function);
        getActivity().startActivity(i);
    }
}
