/*
 * Shows a vertical list of walkabouts read through DbManager, narrowed by a filter string taken
 * from the "param1" argument. onCreate reads the filter, loads the list once and picks the adapter
 * type: EldanexAdapter for "TEMPLATE", InspectionAdapter for anything else. onCreateView attaches
 * that adapter to the RecyclerView. onResume reloads from the database and pushes the new list
 * into the same adapter, casting it with the same filter test, so the filter must stay the same
 * from onCreate onward.
 */
package app.fragments;

import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.InspectionAdapter;
import app.adapter.EldanexAdapter;
import app.core.EldanexStatus;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;

import app.core.DividerItemDecoration;

import java.util.ArrayList;

import bradator.android.BradatorApplication;
import bradator.android.R;

public class InspectionListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    public RecyclerView listView;
    public ArrayList<Eldanex2> walkabouts;
    public RecyclerView.Adapter adapter;

    /**
     * Empty until onCreate reads the argument. It is compared ignoring case, and an empty value
     * makes InspectionAdapter receive true as its third argument.
     */
    public String filter = "";

    public InspectionListFragment()
    {

    }

    /**
     * filter is "TEMPLATE", "OPEN", "READY", or anything else for all
     * inspections.
     */
    public static InspectionListFragment newInstance(String filter, String param2)
    {
        InspectionListFragment fragment = new InspectionListFragment();
        Bundle args = new Bundle();
        // param1 carries the filter that onCreate reads back; param2 is stored but not read
        // anywhere in this class.
        args.putString("param1", filter);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public final void loadWalkabouts()
    {
        DbManager dbManager = DbManager.getInstance();
        try {
            // Templates are loaded with the TEMPLATE argument and sorted by name ignoring case,
            // with no status filtering after the load.
            if (filter.equalsIgnoreCase("TEMPLATE"))
            {
                walkabouts = dbManager.listWalkabouts(getActivity(),"TEMPLATE", "name_eldanex COLLATE NOCASE");
            }
            else
            {
                // Every other filter loads all walkabouts, newest start date first, and then keeps
                // matching rows in memory, so the date order carries into filteredList.
                walkabouts = dbManager.listWalkabouts(getActivity(),"", "date_start_eldanex desc");
                ArrayList<Eldanex2> filteredList = new ArrayList<Eldanex2>();
                // S never decides the result. OPEN sets target O, READY sets target R, and any
                // other value sets ignoreStatus so every row passes. Example: "open" keeps only O
                // rows, while "" keeps all rows.
                EldanexStatus target = EldanexStatus.S;
                boolean ignoreStatus = false;
                if (filter.equalsIgnoreCase("OPEN"))
                    target = EldanexStatus.O;
                else
                if (filter.equalsIgnoreCase("READY"))
                    target = EldanexStatus.R;
                else
                    ignoreStatus = true;


                for (Eldanex2 w: walkabouts)
                {
                    if (w.getStatus().equals(target) || ignoreStatus)
                        filteredList.add(w);
                }

                walkabouts = filteredList;
            }

        } catch (SQLException exep) {
            // If listWalkabouts throws, walkabouts keeps the value it held before the call.
            Log.d("InspectionApp", exep.getLocalizedMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        filter = "";
        if (getArguments() != null)
        {
            filter = getArguments().getString("param1");
        }

        loadWalkabouts();
        // The adapter class chosen here must match the casts in onResume, which repeat the same
        // TEMPLATE test.
        if (filter.equalsIgnoreCase("TEMPLATE"))
            adapter = new EldanexAdapter(walkabouts, getActivity());
        else
            adapter = new InspectionAdapter(walkabouts, getActivity(), filter.isEmpty());
    }

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_inspection_list, container, false);
        listView = (RecyclerView)view.findViewById(R.id.eldanex_list);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(llm);
        // The adapter already exists from onCreate, so the list shows the data loaded there as
        // soon as the view is built.
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // listView is null until onCreateView has run, so the reload is skipped when no view
        // exists yet. setWalkabouts followed by notifyDataSetChanged redraws every row.
        if (null != listView)
        {
            loadWalkabouts();
            if (filter.equalsIgnoreCase("TEMPLATE"))
                ((EldanexAdapter) adapter).setWalkabouts(walkabouts);
            else
                ((InspectionAdapter) adapter).setWalkabouts(walkabouts);
            listView.getAdapter().notifyDataSetChanged();
        }
        ((BradatorApplication) getActivity().getApplication()).onActivityResumed(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }
}
