/*
 * Shows the entries of the "streaker" data as a list of traffic messages. onCreateView creates the
 * items list and a StreakerAdapter that shares it, onViewCreated fills the list from cached data,
 * and while the fragment is resumed it listens on "streaker". Each update is posted to the UI
 * thread, where the list is rebuilt if the status is NEW. Every data object becomes one ListEntry,
 * typed as a message or a no-message row by its location, and the adapter picks a row layout from
 * that type.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.data.TrafficDataObject;
import com.pelrivo.android.hitradion1.library.listitem.ListEntry;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;

import java.util.ArrayList;
import java.util.List;

public class StreakerFragment extends ListFragment implements DataManager.DataListener<TrafficDataObject> {

    static final private String TAG = StreakerFragment.class.getSimpleName();

    /**
     * Last list returned by getData for "streaker"; it is only read while building items.
     */
    private List<TrafficDataObject> trafficObjects = null;
    private StreakerAdapter adapter = null;
    /**
     * Shared by reference with the adapter, so clearing and refilling it here changes what the
     * list shows once notifyDataSetChanged is called.
     */
    private ArrayList<ListEntry> items = null;

    public StreakerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.fragment_streaker, container, false);

        Log.i(TAG, "onCreateView");

        items = new ArrayList<ListEntry>();
        adapter = new StreakerAdapter(getActivity(), items);
        setListAdapter(adapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "onViewCreated");

        // Height 0 together with a null divider removes the list's own separators; rows draw their
        // own divider instead.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);

        // Although the result is null, the list is still filled from cached data, because items is
        // empty on a fresh view.
        displayTrafficList(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates arrive only between onResume and onPause, matching the unregister below.
        Application.getDataManager().registerListener(this, "streaker", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterListener(this, "streaker");
    }

    @Override
    public void onDataUpdated(final String dataId, final DataResult<TrafficDataObject> result) {
        Log.i(TAG, "onDataRefresh");

        // Every result is forwarded to the UI thread; displayTrafficList itself decides whether it
        // triggers a rebuild.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayTrafficList(result);

            }
        });
    }

    /**
     * Rebuilds the items when none are shown yet or when result has status NEW, and otherwise does
     * nothing. The old items are cleared before getData runs; if getData returns null, only a log
     * line is written.
     */
    private void displayTrafficList(DataResult<TrafficDataObject> result) {

        Log.i(TAG, "displayTrafficList");

        boolean refresh = false;

        if (result != null && DataResult.Status.NEW.equals(result.getStatus())) refresh = true;

        if (items.isEmpty() || refresh) {
            items.clear();
            trafficObjects = Application.getDataManager().getData("streaker", TrafficDataObject.class);
            if (trafficObjects != null) {
                for (int i = 0; i < trafficObjects.size(); i++) {
                    TrafficDataObject trafficObject = trafficObjects.get(i);

                    ListEntry entry = new ListEntry();
                    // The title comes from key1; the adapter in this file never reads it, only
                    // type, text, subtitle and formatted time.
                    entry.setTitle(trafficObject.getKey1());
                    entry.setText(trafficObject.getMessage());
                    entry.setSubtitle(trafficObject.getLocation());
                    entry.setTime(trafficObject.getFormattedTimestamp());

                    // check if entry contains location and valid text
                    if (StringUtils.isEmpty(entry.getSubtitle()) || entry.getSubtitle().equals("Keine Meldungen")) {
                        // An empty or missing location, or the literal placeholder "Keine
                        // Meldungen", gives a no-message row; e.g. a location of "" yields
                        // NO_MESSAGE, while any other non-empty location yields MESSAGE.
                        entry.setType(ListEntry.EntryType.NO_MESSAGE);
                    } else {
                        entry.setType(ListEntry.EntryType.MESSAGE);
                    }

                    items.add(entry);
                }
                // Notified once after the whole loop, so the list redraws a single time with all
                // new entries.
                adapter.notifyDataSetChanged();

            } else {
                Log.i(TAG, "displayTrafficList: trafficDataObjects == null ");
            }
        }
    }


    /**
     * Builds each row from its entry type: HEADER, MESSAGE, or any other type as a no-message row.
     * The -1 resource id is never used for inflation because getView inflates its own layouts;
     * convertView is ignored, so each call inflates a new row.
     */
    private class StreakerAdapter extends ArrayAdapter<ListEntry> {

        private final Context context;
        private final ArrayList<ListEntry> items;

        public StreakerAdapter(Context context, ArrayList<ListEntry> items) {
            super(context, -1, items);
            this.context = context;
            this.items = items;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Reads the same list the fragment fills, so positions match the fragment's items.
            ListEntry e = items.get(position);

            View rowView;

            if (e.getType() == ListEntry.EntryType.HEADER) {
                rowView = inflater.inflate(R.layout.listitem_traffic_header, parent, false);

                TextView header = rowView.findViewById(R.id.tv_traffic_listitem_header);
                header.setText(e.getText());
            } else {
                if (e.getType() == ListEntry.EntryType.MESSAGE) {
                    rowView = inflater.inflate(R.layout.listitem_traffic_message, parent, false);

                    TextView timestamp = rowView.findViewById(R.id.tv_traffic_listitem_details_timestamp);
                    TextView location = rowView.findViewById(R.id.tv_traffic_listitem_details_location);
                    TextView detailedTitle = rowView.findViewById(R.id.tv_traffic_listitem_details_content);
                    View divider = rowView.findViewById(R.id.traffic_listitem_divider);

                    timestamp.setText(e.getFormattedTime());
                    location.setText(e.getSubtitle());
                    detailedTitle.setText(e.getText());

                    // The divider is made visible only when the previous row is also a message,
                    // and position 0 has no predecessor. E.g. types NO_MESSAGE, MESSAGE, MESSAGE
                    // show a divider only on the third row.
                    if (position != 0) {
                        if (items.get(position - 1).getType() == ListEntry.EntryType.MESSAGE) {
                            divider.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Every type other than HEADER and MESSAGE falls through to the no-message
                    // layout, which shows only the entry text.
                    rowView = inflater.inflate(R.layout.listitem_traffic_no_message, parent, false);

                    TextView content = rowView.findViewById(R.id.tv_traffic_listitem_details_content_no_message);
                    content.setText(e.getText());
                }
            }


            return rowView;
        }

    }

    /**
     * Row clicks are ignored.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }
}
