/*
 * Lets the user pick one of three regions from a list, stores the choice as its enum name under
 * the SELECTED_REGION preference, and restarts MainActivity so the app comes back up with that
 * choice. The static getSelectedRegion reads the same preference back and gives null when nothing
 * is stored, so the stored name and Region.valueOf must stay in step. The fragment also supplies
 * header text through TitleProvider and reports a screen view on each resume.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.activity.MainActivityBase;
import com.pelrivo.android.hitradion1.library.region.Region;
import com.pelrivo.android.hitradion1.library.listitem.ListItemTypes;
import com.pelrivo.android.hitradion1.library.listitem.RegionListItem;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.util.AnalyticsTracker;
import com.pelrivo.android.library.adapter.ItemAdapter;
import com.pelrivo.android.library.listitem.ListItem;
import com.pelrivo.android.library.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SelectRegionFragment extends ListFragment implements MainActivityBase.TitleProvider {

	private static final String TAG = "SelectRegionFragment";

	// constructor must be empty
	public SelectRegionFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v;
		v = inflater.inflate(R.layout.fragment_regions, container, false);
		
		List<ListItem> adapterItems = new ArrayList<ListItem>();
		// Items are added in display order; onListItemClick casts the adapter item at the clicked
		// position to RegionListItem, so every item here must be one.
		adapterItems.add(new RegionListItem(getActivity().getLayoutInflater(), Region.AUGSBURG));
		adapterItems.add(new RegionListItem(getActivity().getLayoutInflater(), Region.NORDSCHWABEN));
		adapterItems.add(new RegionListItem(getActivity().getLayoutInflater(), Region.SUEDSCHWABEN));
		// The view type count is the number of RegionItemType constants.
		ItemAdapter adapter = new ItemAdapter(ListItemTypes.RegionItemType.values().length, adapterItems);
		setListAdapter(adapter);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Height 0 together with a null divider removes the separators between rows.
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		getSelectedRegion(getActivity());

		RegionListItem listItem = (RegionListItem) getListAdapter().getItem(position);
		Region selectedRegion = listItem.getRegion();
		// The enum name is stored, so getSelectedRegion can map it back; e.g. a stored "AUGSBURG"
		// gives Region.AUGSBURG.
		Preferences.putString(getActivity(), "SELECTED_REGION", selectedRegion.name());

		// restart the main activity
		if (getActivity() instanceof MainActivityBase) {

			// clear tab fragment cache
			((MainActivityBase) getActivity()).clearTabs();

			// stop player
			if (PlayerConnector.getPlayer().getCurrentItem() != null && PlayerConnector.getPlayer().isPlaying()) {
				// Stop is called only when a current item exists and is playing.
				PlayerConnector.getPlayer().stop();
			}

			// The running main activity finishes before a new MainActivity is started, so the
			// choice takes effect in a fresh instance after the tabs were cleared.
			getActivity().finish();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);
		} else {
			// From any other host, MainActivity is started first and the host is finished
			// afterwards.
			Intent intent = new Intent(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
	}

	@Override
	public String getStatusText() {
		// The TitleProvider text comes from the header_select_region string resource.
		return getString(R.string.header_select_region);
	}

	/**
	 * Returns null when the preference is null or empty; otherwise the stored name is upper-cased
	 * and looked up with Region.valueOf, which throws IllegalArgumentException when no constant
	 * has that name.
	 */
	public static Region getSelectedRegion(Context context) {
		String region = Preferences.getString(context, "SELECTED_REGION");
		return StringUtils.isEmpty(region) ? null : Region.valueOf(region.toUpperCase());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics: screen view - station selection
		AnalyticsTracker.getInstance(getActivity()).trackScreen(getActivity(), "StationSelection");
	}
}
