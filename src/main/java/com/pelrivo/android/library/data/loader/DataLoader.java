/*
 * Contract for fetching the raw bytes behind a config entry and reporting the outcome through a
 * LoadCallback.
 */
package com.pelrivo.android.library.data.loader;

import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;

import java.util.Map;

public interface DataLoader {

	public interface LoadCallback {
		public void onSuccess(DataConfigEntry dataConfigEntry, byte[] rawData);
		public void onFailure(DataConfigEntry dataConfigEntry);
	}

	/**
	 * forceLoad asks the loader to replace a load already running for the same entry.
	 */
	public void load(LoadCallback callback, DataConfigEntry dataConfigEntry, Map<String, String> urlParams, boolean forceLoad);

}
