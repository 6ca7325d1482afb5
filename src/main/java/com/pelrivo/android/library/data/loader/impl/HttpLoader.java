/*
 * Fetches the text at a config entry's update URL on a new thread per request and hands the bytes
 * to a LoadCallback. The pending map is keyed by update URL and guarded by synchronizing on
 * itself. A second load for a URL already pending is dropped unless forceLoad is set; in that case
 * the old task is flagged cancelled and replaced. Each task removes its own entry, then calls
 * onSuccess or onFailure on its own worker thread.
 */
package com.pelrivo.android.library.data.loader.impl;

import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;
import com.pelrivo.android.library.data.loader.DataLoader;
import com.pelrivo.android.library.util.AppVersion;
import com.pelrivo.android.library.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class HttpLoader implements DataLoader {

	private final static String TAG = HttpLoader.class.getSimpleName();

	/**
	 * Keyed by the update URL before placeholder substitution, so loads with different urlParams
	 * for one URL share a single slot.
	 */
	private Map<String, LoadTask> pending = null;

	public HttpLoader() {
		pending = new HashMap<String, LoadTask>();
	}

	@Override
	public void load(LoadCallback callback, DataConfigEntry dataConfigEntry, Map<String, String> urlParams, boolean forceLoad) {
		String resourceKey = dataConfigEntry.getUpdateUrl();
		Logger.verbose(TAG, "enter loadData for resourceUrl: " + resourceKey);

		LoadTask t = null;
		synchronized (pending) {
			// True when no task is pending for this URL.
			boolean experiedOrNewRequest = !pending.containsKey(resourceKey);
			if (!experiedOrNewRequest && !forceLoad) {
				Logger.debug(TAG, "skipped load, 'cause " + resourceKey + " is already laoding");

			} else {
				if (!experiedOrNewRequest) {
					Logger.debug(TAG, "cancel former request - id: " + pending.get(resourceKey) + " resourceUrl:" + resourceKey);
					// cancel only sets a flag, so the old thread keeps reading until its next line
					// check and never calls its callback.
					pending.get(resourceKey).cancel();
				}
				t = new LoadTask(callback, dataConfigEntry, urlParams);
				pending.put(resourceKey, t);
			}
		}
		// The thread starts outside the lock; t stays null when the request was skipped.
		if (t != null)
			new Thread(t).start();

		Logger.verbose(TAG, "exit loadData for resourceKey: " + resourceKey);
	}

	private class LoadTask implements Runnable {

		private DataConfigEntry request = null;
		private Map<String, String> urlParams = null;
		private volatile boolean cancelled = false;
		private LoadCallback callback;
		
		public LoadTask(LoadCallback callback, DataConfigEntry dataConfigEntry, Map<String, String> urlParams) {
			this.callback = callback;
			request = dataConfigEntry;
			this.urlParams = urlParams;
		}

		@Override
		public void run() {
			StringBuilder sb = new StringBuilder();
			byte[] rawData = null;
			String finalUrl = request.getUpdateUrl();
			
			// resolve url placeholders 
			if (urlParams != null) {
				for (Map.Entry<String, String> entry : urlParams.entrySet()) {
					if (finalUrl.indexOf(entry.getKey()) != -1) {
						finalUrl = finalUrl.replace(entry.getKey(), entry.getValue() == null ? "null" : entry.getValue() );
					} else {
						finalUrl += "&" + entry.getKey() + "=" + entry.getValue();
					}
				}
			}
			// replace app version placeholder
			if (finalUrl.contains("{av}") && !AppVersion.getVersion().equals(""))
				finalUrl = finalUrl.replace("{av}", AppVersion.getVersion());

			Logger.debug(TAG, "start load thread id: " + this + " finalUrl: " + finalUrl);

			boolean success = true;
			try {
				URL url = new URL(finalUrl);
				URLConnection connection = url.openConnection();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), request.getEncoding()))) {
					String str = null;
					// Each line is decoded with the entry's encoding and re-terminated with "\n",
					// so the text gains a trailing newline; a cancel stops the loop early.
					while ((str = in.readLine()) != null && !cancelled) {
						sb.append(str + "\n");
					}
				}

				// A cancelled task returns here without calling the callback.
				if (cancelled) {
					Logger.debug(TAG, "cancel load for id: " + this + " resourceUrl " + request.getUpdateUrl() + " --- " + urlParams);
					synchronized (pending) {
						pending.remove(request.getUpdateUrl(), this);
					}
					return;
				}
				// The text is re-encoded with the platform's default charset.
				rawData = sb.toString().getBytes();

			} catch (MalformedURLException e) {
				success = false;
				Logger.warn(TAG, "can't load data (mfurl) for resource: " + finalUrl + " (" + e.getMessage() + ")");
			} catch (IOException e) {
				success = false;
				Logger.warn(TAG, "can't load data (io) for resource: " + finalUrl + " (" + e.getMessage() + ")");
				e.printStackTrace();
			}

			// inform delegate about update status
			synchronized (pending) {
				// The two-argument remove deletes the entry only while it still maps to this task,
				// so a task that replaced this one keeps its slot.
				pending.remove(request.getUpdateUrl(), this);
			}
			Logger.verbose(TAG, "exit load thread and inform delegates id: " + this + " url: " + request.getUpdateUrl() + " bytes loaded: " + (rawData != null ? rawData.length : 0));
			// success stays true only when no exception was caught, in which case rawData is set.
			if (success) {
				callback.onSuccess(request, rawData);
			} else {
				callback.onFailure(request);
			}
		}

		/**
		 * Called under the pending lock by load; volatile makes the flag visible to the worker
		 * thread.
		 */
		public void cancel() {
			cancelled = true;
		}
	}

}
