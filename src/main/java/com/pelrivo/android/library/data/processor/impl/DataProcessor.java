/*
 * Implements parseItems for a compact JSON item format. Each element of the "data" array becomes a
 * string map tagged with the header's "typ" and "subtyp", with short keys renamed ("i" to "did",
 * "s" to "sort", "v" to "ver", "d" to "data"). Keys "k1" through "k5" and "i1" through "i5" are
 * copied unchanged. Each map, with the "i" value as id, is wrapped in a DataObject and passed to
 * the subclass's createItem.
 */
package com.pelrivo.android.library.data.processor.impl;

import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataProcessor<T extends DataObject> extends
		BaseProcessor<T> {

	private final static String TAG = DataProcessor.class.getSimpleName();

	@Override
	protected List<T> parseItems(DataConfigEntry dataConfigEntry,
			JSONObject jsonObj) throws JSONException {

		List<T> dataItems = new ArrayList<T>();
		// Null when absent, though BaseProcessor calls this only after checking that "typ" exists.
		String typ = jsonObj.has("typ") ? jsonObj.getString("typ") : null;
		String subTyp = jsonObj.has("subtyp") ? jsonObj.getString("subtyp"): "";

		// A missing "data" field yields an empty list, not an exception.
		if (!jsonObj.has("data")) {
			Logger.warn(TAG, "data for " + dataConfigEntry.getName() + " is missing field [data]");

		} else {
			
			JSONArray data = jsonObj.getJSONArray("data");
			JSONObject item = null;
			for (int i = 0; i < data.length(); i++) {
				// An element that is not a JSON object throws JSONException, aborting the whole
				// parse.
				item = data.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				// Stays null for an item without an "i" key.
				String id = null;
				map.put("typ", typ);
				map.put("subtyp", subTyp);

				// Keys not matched below are dropped.
				for (Iterator<?> iter = item.keys(); iter.hasNext();) {
					String key = (String) iter.next();

					if ("i".equals(key)) {
						id = item.getString(key);
						map.put("did", item.getString(key));
					}

					else if ("s".equals(key)) {
						map.put("sort", item.getString(key));
					} else if ("v".equals(key)) {
						map.put("ver", item.getString(key));
					} else if ("d".equals(key)) {
						map.put("data", item.getString(key));
					} else if ("k1".equals(key)) {
						map.put("k1", item.getString(key));
					} else if ("k2".equals(key)) {
						map.put("k2", item.getString(key));
					} else if ("k3".equals(key)) {
						map.put("k3", item.getString(key));
					} else if ("k4".equals(key)) {
						map.put("k4", item.getString(key));
					} else if ("k5".equals(key)) {
						map.put("k5", item.getString(key));
					} else if ("i1".equals(key)) {
						map.put("i1", item.getString(key));
					} else if ("i2".equals(key)) {
						map.put("i2", item.getString(key));
					} else if ("i3".equals(key)) {
						map.put("i3", item.getString(key));
					} else if ("i4".equals(key)) {
						map.put("i4", item.getString(key));
					} else if ("i5".equals(key)) {
						map.put("i5", item.getString(key));
					}
				}

				// Example: {"i":"42","s":"1","x":"y"} gives id "42" and a map holding typ, subtyp,
				// did "42" and sort "1"; "x" is dropped.
				dataItems.add(createItem(new DataObject(id, map)));
			}
		}

		return dataItems;
	}

	/**
	 * Decides the concrete item type built from each parsed DataObject.
	 */
	public abstract T createItem(DataObject dataObject);

}
