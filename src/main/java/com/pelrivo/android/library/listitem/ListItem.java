package com.pelrivo.android.library.listitem;

import android.view.View;

/**
 * The <code>ListItem</code> defines an item which is shown in an list. Within a
 * ListView the list items are created and processed, depending on the type and
 * role.
 * 
 */
public interface ListItem {

	/**
	 * @return the view type of a list item to inflate the correct layout inside
	 *         the {@link android.widget.ListView}
	 */
	int getViewType();

	/**
	 * Generate the view on runtime.
	 * 
	 * @param convertView
	 *            view to reuse, could be <code>null</code>
	 * @param position
	 *            the position of the list item
	 * @return the inflated view.
	 */
	View getView(View convertView, int position);

	/**
	 * @return <code>true</code> if the item is enabled
	 */
	boolean isEnabled();

}
