/*
 * A DataProcessor whose parsed items are built as ConfigDataObject instances; createItem delegates
 * to createConfig.
 */
package com.pelrivo.android.library.data.processor.impl;

import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataObject;

public class ConfigProcessor extends DataProcessor {

	private final static String TAG = "ConfigProcessor";

	@Override
	public DataObject createItem(DataObject dataObject) {
		return createConfig(dataObject);
	}

	public ConfigDataObject createConfig(DataObject dataObject) {
		return new ConfigDataObject(dataObject);
	}

}
