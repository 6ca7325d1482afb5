/*
 * Builds a list row for one Region. It shows the region's name and selects a star when that name
 * equals the SELECTED_REGION preference. A recycled view is reused only when its tag is exactly a
 * RegionItemHolder; any other view is replaced by a freshly inflated one. The row is enabled, so
 * the list handles taps itself, and getRegion exposes the region to whoever handles them.
 */
package com.pelrivo.android.hitradion1.library.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources.Id;
import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.hitradion1.library.region.Region;
import com.pelrivo.android.library.listitem.ListItem;
import com.pelrivo.android.library.util.Preferences;

public class RegionListItem implements ListItem {
	public static class RegionItemHolder {
		public TextView text;
		public ImageView star;
	}

	private static final String TAG = "RegionListItem";
	private final LayoutInflater inflater;
	private Region region;

	public RegionListItem(LayoutInflater inflater, Region region) {
		this.inflater = inflater;
		this.region = region;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(View convertView, int position) {
		final RegionItemHolder holder;
		// The exact class comparison lets rows of other item types be passed in without a failed
		// cast; such views are simply not reused.
		if ((convertView != null) && (convertView.getTag().getClass() == RegionItemHolder.class)) {
			holder = (RegionItemHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(Layout.listitem_region, null);
			holder = new RegionItemHolder();

			holder.text = convertView.findViewById(Id.listitem_region_text_region);
			holder.star = convertView.findViewById(Id.listitem_region_star);

			convertView.setTag(holder);
		}

		holder.text.setText(region.name());

		// The star is worked out again on every bind, so after the preference changes the rows
		// show the new choice once the list redraws. It compares the same name() string that the
		// row displays.
		holder.star.setSelected(region.name().equals(Preferences.getString(inflater.getContext(), "SELECTED_REGION")));

		return convertView;
	}

	/** {@inheritDoc} */
	@Override
	public int getViewType() {
		// REGION_ITEM is the only constant, so this returns 0.
		return ListItemTypes.RegionItemType.REGION_ITEM.ordinal();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public Region getRegion() {
		return region;
	}
}
