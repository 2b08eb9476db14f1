/*
 * Screen that tells the user whether the power features are active and offers a monthly and a
 * yearly purchase. onCreateView reads AppSettings, binds the views, sets the message and button
 * prices, and starts observing two purchase LiveData values from the application's billing
 * repository. Each observer records its flag, saves master-user as month OR year, and calls
 * updateButtons. updateButtons shows lblpower and hides the buy buttons when the user is
 * authenticated with sync enabled or is a master user; otherwise it shows lblnotpower and both
 * buttons. The buy buttons start StoreActivity, and the cloud button opens a registration page in
 * a browser.
 */
package app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.activities.StoreActivity;

public class PowerInfoFragment extends Fragment
{
    public TextView messageView;
    public Button monthButton;
    public Button yearButton;
    public Button cloudButton ;

    /**
     * These flags mirror the latest purchase values. anyPaid starts from the saved master-user
     * setting in onCreateView and is then recomputed by the observers.
     */
    public boolean monthPaid;
    public boolean yearPaid;
    public boolean anyPaid;

    public Callback callback;


    public PowerInfoFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public void updateButtons()
    {
        // Settings are reloaded on each call, so the check sees the master-user value an observer
        // has just saved.
        final AppSettings settings = SettingsStore.loadSettings(getActivity().getApplication());

        // Same condition as in onCreateView, but the else branch here also makes both buttons
        // visible again, so a purchase value turning false brings them back.
        if ((settings.isAuthenticated() && settings.isKeepSynchronized()) || settings.isMasterUser())
        {
            messageView.setText(R.string.lblpower);
            {
                monthButton.setVisibility(View.GONE);
                yearButton.setVisibility(View.GONE);
            }
        }
        else
        {
            messageView.setText(R.string.lblnotpower);
            monthButton.setVisibility(View.VISIBLE);
            yearButton.setVisibility(View.VISIBLE);
        }

    }

    public interface Callback {

    }

    /**
     * anyPaid is recomputed from both flags, so either purchase alone keeps master-user true.
     * Settings are reloaded before saving so that only the master-user flag changes. getActivity()
     * is dereferenced; the observers live only as long as this fragment's view (observeSafety), so
     * the fragment is attached whenever a value arrives.
     */
    public final Observer<Boolean> monthObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean element)
        {
            monthPaid = element;
            anyPaid = (monthPaid || yearPaid);
            AppSettings settings = SettingsStore.loadSettings(getActivity().getApplication());
            settings.setMasterUser(anyPaid);
            SettingsStore.saveSettings(getActivity().getApplication(), settings);
            updateButtons();
        }
    };

    /**
     * Mirror of monthObserver for the yearly purchase; the two differ only in which flag they
     * write.
     */
    public final Observer<Boolean> yearObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean element)
            {
            yearPaid = element;
            anyPaid = (monthPaid || yearPaid);
            AppSettings settings = SettingsStore.loadSettings(getActivity().getApplication());
            settings.setMasterUser(anyPaid);
            SettingsStore.saveSettings(getActivity().getApplication(), settings);

            updateButtons();
        }
    };


    /**
     * Observers are tied to this fragment's view lifecycle, so they are removed when the view is
     * destroyed and added again when onCreateView runs. After observe,
     * getValue picks up a value that is already present. A null value means none is known yet and
     * leaves the flag unchanged.
     */
    public final void observeSafety()
    {
        // isPurchased returns one LiveData per product id: one for the monthly purchase and one
        // for the yearly purchase.
        LiveData<Boolean> smartCommitPackMonth  = BradatorApplication.getInstance().billingHolder.repository.isPurchased("safety.power.month");
        LiveData<Boolean> smartCommitPackYear  = BradatorApplication.getInstance().billingHolder.repository.isPurchased("safety.power.year");

        // getViewLifecycleOwner needs the fragment's view lifecycle to exist, which is why
        // observeSafety is called from onCreateView and not from onCreate.
        smartCommitPackMonth.observe(getViewLifecycleOwner(), monthObserver);

        smartCommitPackYear.observe(getViewLifecycleOwner(), yearObserver);

        if (smartCommitPackMonth.getValue() != null)
            monthPaid = smartCommitPackMonth.getValue();
        if (smartCommitPackYear.getValue() != null)
            yearPaid = smartCommitPackYear.getValue();

    }


    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        // These settings drive the first display. Observers may change master-user later, and
        // updateButtons then redraws.
        final AppSettings settings = SettingsStore.loadSettings(getActivity().getApplication());

        messageView = (TextView)view.findViewById(R.id.txtMessage);
        monthButton = (Button)view.findViewById(R.id.btnMonth);
        yearButton  = (Button)view.findViewById(R.id.btnYear);
        cloudButton = (Button)view.findViewById(R.id.btncloudrequest);

        // Taken from the saved setting before observeSafety runs, so the flag has a value before
        // any observer fires.
        anyPaid =  settings.isMasterUser();
        observeSafety();

        // The buttons are only hidden here. In the not-power branch their visibility stays as the
        // layout defines it.
        if ((settings.isAuthenticated() && settings.isKeepSynchronized()) || settings.isMasterUser())
        {
            messageView.setText(R.string.lblpower);
            {
                monthButton.setVisibility(View.GONE);
                yearButton.setVisibility(View.GONE);
            }
        }
        else
            messageView.setText(R.string.lblnotpower);


        //set prices
        String btnText1 = getActivity().getApplication().getResources().getString(R.string.btn_buyMonth);
        // btn_buyMonth and btn_buy_year are format strings that receive the stored price from
        // settings.
        monthButton.setText(String.format(btnText1, settings.getMonthPrice()));
        String btnText2 = getActivity().getApplication().getResources().getString(R.string.btn_buy_year);
        yearButton.setText(String.format(btnText2, settings.getYearPrice()));

        monthButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
               // The two buy buttons differ only in the FUNCTION extra passed to StoreActivity:
               // "month" here and "year" below.
               Intent i = new Intent(getActivity(), StoreActivity.class);
               i.putExtra("FUNCTION", "month");
               getActivity().startActivity(i);
            }
        });

        yearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent i = new Intent(getActivity(), StoreActivity.class);
                i.putExtra("FUNCTION", "year");
                getActivity().startActivity(i);
            }
        });

        // The cloud button is optional in this layout and gets a listener only when it is present.
        if (null != cloudButton)
        {
            cloudButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Uri uri = null;
                    try
                    {
                        // Manufacturer and model are joined with an underscore and URL-encoded as
                        // the SourceID value. Example: maker "maker" and model "Model 7" become
                        // "maker_Model+7". If UTF-8 encoding is unsupported, the fixed value
                        // Android is sent instead.
                        String source = URLEncoder.encode(Build.MANUFACTURER + "_" + Build.MODEL, "utf-8");
                        uri = Uri.parse("http://www.inspection-cloud.example/Register.aspx?SourceID=" + source);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        uri = Uri.parse("http://www.inspection-cloud.example/Register.aspx?SourceID=" + "Android");
                    }

                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                    try
                    {
                        // If no installed app handles the ACTION_VIEW intent,
                        // ActivityNotFoundException is caught and the tap does nothing.
                        PowerInfoFragment.this.startActivity(launchBrowser);
                    }
                    catch (ActivityNotFoundException exc)
                    {
                    }

                }
            });
        }

        return view;
    }

}
