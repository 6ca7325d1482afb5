package com.pelrivo.android.library.data.source;

import android.content.Context;

import com.pelrivo.android.library.data.DataObject;

import java.util.List;
import java.util.Map;

/**
 * Interface for data sources.
 */
public interface DataSource {
	/**
	 * run arbitrary query
	 * @param query query
	 * @param type type of DataObject implementation
	 * @param args query arguments
	 * @return list with data
	 */
	public <T extends DataObject> List<T> query(final String query, final Class<T> type, final String... args);

	/**
	 * get data for given dataKey and parameters
	 * @param dataKey data selector
	 * @param params parameters
	 * @param type type of DataObject implementation
	 * @return list with data
	 */
	public <T extends DataObject> List<T> getData(final String dataKey, final Map<String, String> params, final Class<T> type);

	/**
	 * close data source
	 */
	public void close();

	/**
	 * open data source
	 * @param context related context
	 * @param confFile related configuration file
	 */
	public void open(Context context, String confFile);

	/**
	 * remove an arbitrary query for a given view
	 * @param view name of the view
	 */
	public void removeView(final String view);

	/**
	 * add an arbitrary query for a given view
	 * @param view name of the view
	 * @param query arbitrary query for the given view
	 */
	public void addView(final String view, final String query);
}
