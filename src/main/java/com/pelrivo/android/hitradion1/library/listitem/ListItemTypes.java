/*
 * Enums whose ordinals list items return as their view type numbers.
 */
package com.pelrivo.android.hitradion1.library.listitem;

public interface ListItemTypes {
	public static enum RegionItemType {
		REGION_ITEM
	}

	public static enum SettingItemType {
		TOGGLE_ITEM, DETAILS_ITEM, DEFAULT_ITEM
	}
}
