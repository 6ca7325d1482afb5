/*
 * Serves DataObject lists from a HashMap keyed by data key, created empty in open. getData returns
 * the list stored for the key, ignoring params, or null when the key is absent.
 */
package com.pelrivo.android.library.data.source.impl;

import android.content.Context;

import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.source.DataSource;
import com.pelrivo.android.library.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * data source which does work on an in memory map
 */
public class InMemoryDataSource implements DataSource {
	private static final String TAG = "InMemoryDataSource";

	/**
	 * Null until open runs, so getData before open throws NullPointerException.
	 */
	private Map<String, List<DataObject>> data = null;
	
	@Override
	public void open(Context context, String confFile) {
		this.data = new HashMap<String, List<DataObject>>();
	}

	@Override
	public <T extends DataObject> List<T> getData(final String dataKey,
			final Map<String, String> params, final Class<T> type) {
		Logger.debug(TAG, "get data for " + dataKey);
		
		// The cast through List<?> checks no elements, so a type mismatch shows only when a caller
		// reads an element as T; the stored list itself is returned, not a copy.
		@SuppressWarnings("unchecked")
		List<T> items = (List<T>)(List<?>)this.data.get(dataKey);
		
		Logger.debug(TAG, "found " + (items == null ? "null": items.size()) + " items");
		
		return items;
	}
	
	@Override
	public <T extends DataObject> List<T> query(String query,
			Class<T> type, String... args) {
		return null;
	}
	
	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public void removeView(String view) {
	}

	@Override
	public void addView(String view, String query) {
	}
}
