/*
 * Dashboard screen with two gauges for open and ready walkabout counts, a total label, a sync
 * button with a progress state, and an optional list of open walkabouts. onCreateView binds the
 * views, routes clicks to the hosting activity through Listener, builds the list if the layout
 * contains one and fills the counters. Counters come from DbManager.countWalkabouts, and the list
 * comes from listWalkabouts filtered to status O. Both are refreshed on resume and when
 * setLoading(false) ends a sync. The view fields are set in onCreateView, so setStatus, setLoading
 * and refreshCounters need the view to exist.
 */
package app.fragments;

import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.InspectionAdapter;
import app.core.EldanexStatus;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;

import app.core.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.util.CustomGauge;

public class MainStatsFragment extends Fragment
{
    /**
     * Set in onAttach, cleared in onDetach; every click handler checks it for null before calling
     * it.
     */
    public Listener listener;

    public CustomGauge openGauge;
    public CustomGauge readyGauge;
    public TextView openCountText;
    public TextView readyCountText;
    public TextView totalText;
    public Button syncButton;
    public ProgressBar progressBar;
    public TextView statusLabel;

    public RecyclerView listView;
    /**
     * Starts as an empty list so the adapter has data before the first load. Each load replaces
     * the list object rather than changing it, so the adapter must be handed the new list every
     * time.
     */
    public ArrayList<Eldanex2> walkabouts = new ArrayList<Eldanex2>();
    public RecyclerView.Adapter adapter;

    public MainStatsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Keeps only walkabouts with status O, newest start date first. On SQLException the previous
     * list is kept, which is empty on the first load.
     */
    public final void loadWalkabouts()
    {
        DbManager dbManager = DbManager.getInstance();
        try
        {
                walkabouts = dbManager.listWalkabouts(getActivity(),"", "date_start_eldanex desc");
                ArrayList<Eldanex2> filteredList = new ArrayList<Eldanex2>();
                EldanexStatus target = EldanexStatus.O;
                // Filtering happens in memory after loading every walkabout, and the database
                // order carries through to filteredList.
                for (Eldanex2 w: walkabouts)
                {
                    if (w.getStatus().equals(target))
                        filteredList.add(w);
                }

                walkabouts = filteredList;

        }
        catch (SQLException ex) {
        }
    }

    public void setStatus(String text)
    {
        statusLabel.setText(text);
    }

    /**
     * true hides the sync button and shows the status label and progress bar. false reverses that
     * and reloads both counters and list, so ending a sync with setLoading(false) is what brings
     * fresh data onto the screen.
     */
    public void setLoading(boolean syncing)
    {
        if (syncing)
        {
            syncButton.setVisibility(View.INVISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            syncButton.setVisibility(View.VISIBLE);
            statusLabel.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            refreshCounters();
            refreshList();
        }
    }

    public void refreshList()
    {
        // Layouts without eldanex_list leave listView null, and in that case no adapter was
        // created either.
        if (listView == null)
            return;

        loadWalkabouts();
        ((InspectionAdapter) adapter).setWalkabouts(walkabouts);
        listView.getAdapter().notifyDataSetChanged();
    }

    public void refreshCounters()
    {
        DbManager dbManager = DbManager.getInstance();

        HashMap<String, Integer> results = new HashMap<>();
        // countWalkabouts fills the map passed in. Keys are read as "O", "R" and "all", and any
        // key that is missing counts as 0.
        dbManager.countWalkabouts(results);

        int openCount = 0;
        int lockedCount = 0;
        int allCount = 0;

        if (results.containsKey("O"))
            openCount = results.get("O");

        if (results.containsKey("R"))
            lockedCount = results.get("R");

        if (results.containsKey("all"))
            allCount = results.get("all");

        // Both gauges use the total as their end value, so each shows its count as a share of all
        // walkabouts. Example: results {O=3, R=2, all=10} give gauges at 3 of 10 and 2 of 10,
        // labels "3" and "2", and allCount 10 in the total text.
        openGauge.setEndValue(allCount);
        readyGauge.setEndValue(allCount);
        openGauge.setValue(openCount);
        readyGauge.setValue(lockedCount);
        openCountText.setText(String.valueOf(openCount));
        readyCountText.setText(String.valueOf(lockedCount));
        // txt_totalinspections is used as a format string, with allCount as the one argument
        // passed.
        totalText.setText(String.format(getString(R.string.txt_totalinspections), allCount));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (Listener) context;
        }
        catch (ClassCastException ex)
        {
            listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_stats, container, false);
        openGauge = (CustomGauge)view.findViewById(R.id.gauge1);
        readyGauge = (CustomGauge)view.findViewById(R.id.gauge2);
        openCountText = (TextView)view.findViewById(R.id.txt_value1);
        readyCountText = (TextView)view.findViewById(R.id.txt_value2);
        totalText = (TextView)view.findViewById(R.id.txt_total);
        syncButton = (Button)view.findViewById(R.id.btn_sync);
        progressBar = (ProgressBar)view.findViewById(R.id.prgStatus);
        statusLabel = (TextView)view.findViewById(R.id.lblStatus);

        // Tapping a gauge asks the host to navigate to nav_open or nav_locked. The sync button
        // only forwards the request, and this fragment never calls setLoading itself.
        openGauge.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (listener != null)
                    listener.onNavigate(R.id.nav_open);
            }
        });

        readyGauge.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (listener != null)
                    listener.onNavigate(R.id.nav_locked);
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (listener != null)
                    listener.onSyncRequested();
            }
        });

        listView = (RecyclerView)view.findViewById(R.id.eldanex_list);
        // The list is optional in this layout. When it is absent, adapter stays null, and both
        // refreshList and onResume skip the list.
        if (listView != null)
        {
            loadWalkabouts();
            adapter = new InspectionAdapter(walkabouts, getActivity(), false);

            listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            listView.setLayoutManager(llm);
            listView.setAdapter(adapter);
        }

        // Counters are filled before the view is returned, so the gauges show database values when
        // the screen first appears.
        refreshCounters();
        return view;
    }


    /**
     * Optional callbacks to the hosting activity; when the activity does not
     * implement them, the listener stays null and clicks are ignored.
     */
    public interface Listener
    {
        void onNavigate(int actionId);

        void onSyncRequested();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Same reload as refreshList. Counters are refreshed on every resume, whether or not the
        // list exists.
        if (null != listView)
        {
            loadWalkabouts();
            ((InspectionAdapter) adapter).setWalkabouts(walkabouts);
            listView.getAdapter().notifyDataSetChanged();
        }

        refreshCounters();
        ((BradatorApplication) getActivity().getApplication()).onActivityResumed(getActivity());
    }

}
