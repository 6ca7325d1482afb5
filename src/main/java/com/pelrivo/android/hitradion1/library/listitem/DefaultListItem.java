/*
 * Builds a settings list row that shows a title and a details text. The given click listener is
 * attached to the row's box view. Child views are cached in a holder stored as the view's tag, so
 * recycled rows skip the lookups. The row reports the DEFAULT_ITEM ordinal as its view type and
 * returns false from isEnabled, so taps reach the row only through the box listener.
 */
package com.pelrivo.android.hitradion1.library.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelrivo.android.hitradion1.library.AppResources.Id;
import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.library.listitem.ListItem;
import com.pelrivo.android.library.widget.TextView;

public class DefaultListItem implements ListItem {
	public static class DefaultItemHolder {
		public TextView title;
		public TextView details;
		public RelativeLayout box;
	}

	private static final String TAG = DefaultListItem.class.getSimpleName();
	private final LayoutInflater inflater;
	private String title;
	private String details;
	private View.OnClickListener clickListener;

	public DefaultListItem(LayoutInflater inflater, String title, String details,
			View.OnClickListener clickListener) {
		this.inflater = inflater;
		this.title = title;
		this.details = details;
		this.clickListener = clickListener;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(View convertView, int position) {
		final DefaultItemHolder holder;
		// A recycled view is assumed to come from this method, because its tag is cast to
		// DefaultItemHolder.
		if (convertView == null) {
			convertView = inflater.inflate(Layout.listitem_settings_default, null);
			holder = new DefaultItemHolder();
			holder.box = (RelativeLayout) convertView
					.findViewById(Id.listitem_settings_toggle_box);
			holder.title = (TextView) convertView
					.findViewById(Id.listitem_settings_toggle_title);
			holder.details = (TextView) convertView
					.findViewById(Id.listitem_settings_toggle_details);
			convertView.setTag(holder);
		} else {
			holder = (DefaultItemHolder) convertView.getTag();
		}

		// Text and listener are set on every bind, because a recycled view still carries the
		// values of the item it last showed.
		holder.title.setText(title);
		holder.details.setText(details);

		holder.box.setOnClickListener(clickListener);

		return convertView;
	}

	/** {@inheritDoc} */
	@Override
	public int getViewType() {
		// DEFAULT_ITEM is the third constant, so this returns 2.
		return ListItemTypes.SettingItemType.DEFAULT_ITEM.ordinal();
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
