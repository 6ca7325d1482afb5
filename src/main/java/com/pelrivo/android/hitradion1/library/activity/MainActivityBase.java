/*
 * Keeps the tab bar, the player status bar and the stream player start-up in step with
 * data-manager collections, network changes and push messages. onCreate loads the stream list from
 * the local database, and onResume registers this activity for "tabconfig" updates and a nested
 * listener for "stream" updates; onPause removes both, along with the network and message
 * listeners. A NEW tab configuration rebuilds the tabs through createOrUpdateTabs, which starts
 * one download thread per tab image and counts the completions in pendingTabCount, rebuilding
 * again on the UI thread when the count reaches zero. Stream updates drive initialPlayerSetup,
 * which hands the selected stream to the player and may auto-start it. Push payloads and launch
 * intents both pass through showNotification, whose "tablink" value goes to the subclass's
 * jumpToTab.
 */
package com.pelrivo.android.hitradion1.library.activity;

import org.apache.commons.lang3.StringUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.data.TabConfigDataObject;
import com.pelrivo.android.hitradion1.library.fcm.PushRegistrar;
import com.pelrivo.android.hitradion1.library.fragment.SelectRegionFragment;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemPreparedListener;
import com.pelrivo.android.hitradion1.library.util.AnalyticsTracker;
import com.pelrivo.android.hitradion1.library.widget.util.TabSetup;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.selection.Selectable;
import com.pelrivo.android.library.playservices.messaging.MessageService;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.util.NetworkUtils;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.android.library.widget.ConfigurableTabHost;
import com.pelrivo.android.library.widget.tabs.TabsAndDetailsManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public abstract class MainActivityBase extends FragmentActivity implements
		TabHost.OnTabChangeListener, MessageService.MessageFilter,
		DataManager.DataListener<TabConfigDataObject>,
		ImageDownloader.ImageLoadListener, NetworkUtils.NetworkListener {

	private static final String LOG_TAG = MainActivityBase.class
			.getSimpleName();

	/* +++++++++++ Variables ++++++++++++ */
	protected ConfigurableTabHost tabHost = null;
	protected TabsAndDetailsManager tabAdapter = null;
	/**
	 * Rows last read from the "tabconfig" collection. Null until createOrUpdateTabs first runs; an
	 * empty list marks the next rebuild as the initial one, which may animate the tab bar.
	 */
	protected List<TabConfigDataObject> tabConfigs = null;
	/**
	 * Stream rows from the local query in loadStreams, replaced on each NEW stream update.
	 */
	private List<StreamDataObject> streamConfigs = null;

	/**
	 * Tab-image downloads still outstanding. loadTabs sets it and onTabLoaded decrements it under
	 * the activity's lock.
	 */
	private int pendingTabCount = 0;
	/**
	 * True while downloads are outstanding. createOrUpdateTabs returns at once while it is set, so
	 * a config update arriving mid-download does not start a second batch.
	 */
	private boolean tabsLoading = false;
	/* player bar */
	public FrameLayout playerBar = null;
	public TextView statusText = null;
	public View statusBar = null;

	/**
	 * A separate object so that "stream" updates reach a DataListener typed for StreamDataObject,
	 * because the activity itself already listens for TabConfigDataObject.
	 */
	private StreamDataListener streamListener = null;
	private boolean streamsLoaded = false;
	private boolean tabsCreated = false;
	/**
	 * Starts true and is cleared by initialPlayerSetup once a player and a selected stream both
	 * exist, so the stream is handed to the player at most once per activity instance.
	 */
	private boolean activityStarted = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		streamListener = new StreamDataListener();
		loadStreams();
		Application.getInstance().setMainActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "try to bind gcm service");
	}

	@Override
	protected void onResume() {
		super.onResume();
		NetworkUtils.registerListener(this);
		MessageService.addFilter(this);
		Application.getInstance().activityResumed();
		// Listeners are added here and removed in onPause, so updates reach this activity only
		// between onResume and onPause.
		Application.getDataManager().registerListener(this, "tabconfig", true);
		Application.getDataManager().registerListener(streamListener, "stream", true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NetworkUtils.unregisterListener(this);
		MessageService.removeFilter(this);
		Application.getInstance().activityPaused();
		Application.getDataManager().unregisterListener(this, "tabconfig");
		Application.getDataManager().unregisterListener(streamListener, "stream");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	


	/**
	 * Copies the data map of each incoming message into a Bundle, shows it through
	 * showNotification and returns true for every message.
	 */
	@Override
	public boolean matches(RemoteMessage message) {

		Log.d(LOG_TAG, "onMessageReceived: " + message.getData());

		Bundle extras = new Bundle();
		if (message != null && message.getData() != null) {
			for (Map.Entry<String, String> entry : message.getData()
					.entrySet()) {
				extras.putString(entry.getKey(), entry.getValue());
			}
		}
		showNotification(extras);

		return true;
	}

	// xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
	// Application stuff
	// xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx

	/**
	 * Recreate the tabs when the tab configuration has changed
	 */
	@Override
	public void onDataUpdated(final String collection,
			final DataResult<TabConfigDataObject> result) {
		// Rebuilding the tabs touches views, so the work is posted to the UI thread. Only a NEW
		// status triggers a rebuild.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (DataResult.Status.NEW.equals(result.getStatus())) {
					Log.i(LOG_TAG, "onDataRefresh: " + collection);
					createOrUpdateTabs();
				}
			}
		});
	}

	@Override
	public void onImageLoaded(String name) {
		// Success and failure both count as a finished download, so pendingTabCount still reaches
		// zero when an image fails.
		onTabLoaded();
	}

	@Override
	public void onImageFailed(String name) {
		onTabLoaded();
	}

	@Override
	public void onTabChanged(String tabId) {

		TabConfigDataObject config = null;

		// Picks the config whose key1 equals the tab id; the first match wins.
		for (TabConfigDataObject t : this.tabConfigs) {
			if (t.getKey1().equals(tabId)) {
				config = t;
				break;
			}
		}
		if (config != null) {
			// A fragment that accepts a string receives the matching config's key3 each time its
			// tab is selected.
			if (this.tabAdapter.getCurrentFragment() instanceof TabSetup.StringCallback) {
				((TabSetup.StringCallback) this.tabAdapter.getCurrentFragment()).accept(config
						.getKey3());
			}

			// track screen
			AnalyticsTracker.getInstance(this).trackScreen(this,
					config.getKey1());
		}

		// header
		this.updatePlayerBar();
	}

	/**
	 * Intial player task
	 */
	private void initialPlayerSetup() {
		Log.d(LOG_TAG,
				"initialPlayerSetup: activityStart="
						+ this.activityStarted);
		// Runs only while activityStarted is still true and a player bind has been requested. If
		// the player or the selected stream is missing, the flag stays set and a later stream
		// update retries.
		if (this.activityStarted && PlayerConnector.bindRequested) {
			if (PlayerConnector.getPlayer() != null
					&& Application.getInstance().getSelectedStream() != null) {
				// When the player is already playing, the flag is still cleared below and the
				// stream is left unchanged.
				if (!PlayerConnector.getPlayer().isPlaying()) {
					// AUTO_START_STREAM decides whether the stream is also prepared and played, or
					// only set.
					final boolean autoStart = Preferences.getBoolean(
							this, "AUTO_START_STREAM");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// set stream
							PlayerConnector.getPlayer().setStream(
									MainActivityBase.this,
									Application.getInstance().getSelectedStream());

							// send play
							if (autoStart) {
								// play is called from the prepared callback, so playback waits
								// until preparation completes.
								PlayerConnector.getPlayer().prepare(
												new OnItemPreparedListener() {

													@Override
													public void onItemPrepared(
															PlayableDataObject item) {
														// auto play the
														// stream...
														PlayerConnector
																.getPlayer()
																.play();
													}
												},
												Application.getInstance().getSelectedStream());
								// notifyStarted runs right after prepare is requested, not when
								// playback actually begins.
								PlayerConnector.getPlayer().getCurrentItem().notifyStarted(
										MainActivityBase.this);
							}
						}
					});
				}
				this.activityStarted = false;
			}

		}
	}

	@Override
	public void onNetworkAvailable() {
		Log.i(LOG_TAG, "networkAvailable");
		try {
			if (PlayerConnector.getPlayer().isPlaying() || PlayerConnector.getPlayer().isPreparing()) {
				if (PlayerConnector.getPlayer().getCurrentItem().getType() == MediaType.LIVE
						&& !StringUtils.equals(this.stripQuery(PlayerConnector.getPlayer().getStreamUrl(
								(StreamDataObject) PlayerConnector.getPlayer().getCurrentItem())),
								this.stripQuery(PlayerConnector
										.getPlayer().getService().getMediaInfos().getUrl()))) {
					PlayerConnector.getPlayer().stop();
					PlayerConnector.getPlayer().reload();
				}
			}
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		Log.d(LOG_TAG,
				"ConnectionState: "
						+ NetworkUtils.getConnectionState(getApplicationContext()));
	}

	@Override
	public void onNetworkUnavailable() {
		DialogHelper.showAlert(
				this,
				getString(AppResources.StringRes.alert_title_no_connection),
				getString(AppResources.StringRes.alert_message_no_connection),
				null);
	}

	/**
	 * Rebuilds the URL from its scheme, authority, path and fragment, dropping the query. Null
	 * passes through as null, and unparsable input throws URISyntaxException.
	 */
	private String stripQuery(String url) throws URISyntaxException {
		if (url == null) {
			return null;
		}
		URI uri = new URI(url);
		return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(),
				null, uri.getFragment()).toString();
	}

	/**
	 * Subclasses open the tab named by a tablink value taken from a notification or an intent.
	 */
	public abstract void jumpToTab(String command);

	/**
	 * Updates the push registration according to the stored push preference
	 */
	public void updatePushRegistration() {
		// Applies the stored PUSH_ENABLED preference to the push registrar.
		PushRegistrar.setPushEnabled(this,
				Preferences.getBoolean(getApplicationContext(), "PUSH_ENABLED"));
	}

	// xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
	// Tab configurations
	// xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx

	/**
	 * Show tab with the given command
	 */
	public void selectTab(String command) {
		Log.d(LOG_TAG, "select tab: " + command);
		this.tabAdapter.selectTab(command);
	}

	/**
	 * Inserts a tab at the given position
	 */
	public void insertTab(int position, DataObject config) {
		this.tabAdapter.showDetails(position, config);
		// updateStatusText
		this.updatePlayerBar();
	}

	public void clearTabs() {
		this.tabAdapter.popDetails();
		// updateStatusText
		this.updatePlayerBar();
	}

	public interface TitleProvider {

		String getStatusText();
	}

	/**
	 * The bar is shown only when statusText is set and the current fragment is a TitleProvider. In
	 * that case the text and the status bar are coloured and the fragment's status text is used;
	 * otherwise the bar is hidden. statusBar must be set whenever statusText is.
	 */
	public void updatePlayerBar() {
		if (this.playerBar != null) {
			if (this.statusText != null
					&& this.tabAdapter.getCurrentFragment() instanceof TitleProvider) {
				this.statusText.setTextColor(this.getResources().getColor(
						AppResources.Color.radio_gong_color_7));
				this.statusBar.setBackgroundColor(this.getResources().getColor(
						AppResources.Color.radio_gong_color_7));
				this.statusText
						.setText(((TitleProvider) this.tabAdapter.getCurrentFragment())
								.getStatusText());
				this.playerBar.setVisibility(View.VISIBLE);
			} else {
				this.playerBar.setVisibility(View.GONE);
			}
		}
	}

	public void setPlayerBarHidden(boolean hidden) {
		if (this.playerBar != null) {
			if (hidden) {
				this.playerBar.setVisibility(View.GONE);
			} else {
				this.playerBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A selectable fragment that reports isSelectable consumes the back key. Otherwise a detail
	 * page is popped if there is one. Any other key returns false, so the caller can handle it.
	 */
	protected boolean handleBackKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean handled = false;
			if (this.tabAdapter.getCurrentFragment() instanceof Selectable) {
				handled = ((Selectable) this.tabAdapter
						.getCurrentFragment()).isSelectable();
			}

			if (!handled && this.tabAdapter.canPopDetails()) {
				this.tabAdapter.popDetails();
				handled = true;
			}

			return handled;
		}

		return false;
	}

	protected String handleIntent(Intent intent) {
		// Intents relaunched from the recent-apps list are only logged, so their extras are not
		// shown or followed again.
		boolean cameFromRecent = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		String tabLink = null;
		if (cameFromRecent) {
			Log.i(LOG_TAG, "caught intent from history " + intent);
		} else {

			if (intent != null && intent.getExtras() != null) {
				tabLink = showNotification(intent.getExtras());
				if (StringUtils.isEmpty(tabLink)) {
					Log.d(LOG_TAG, "no tablink found in extras");
				} else {
					Log.d(LOG_TAG, "jump to tab: " + tabLink);
					jumpToTab(tabLink);
				}
			} else {
				Log.d(LOG_TAG, "no extras found " + intent);
			}
		}
		// Always returns null; any tab link that is found is acted on through jumpToTab instead.
		return null;
	}

	public void createOrUpdateTabs() {
		if (this.tabsLoading) {
			return;
		}
		// init is true only when the previous load returned an empty list. On the first call
		// tabConfigs is null, so init is false.
		boolean init = tabConfigs != null && tabConfigs.isEmpty();
		SelectRegionFragment.getSelectedRegion(this);
		this.tabConfigs = Application
				.getDataManager()
				.getData(
						"tabconfig",
						"tabconfig",
						null, TabConfigDataObject.class);
		Log.i(LOG_TAG, "createOrUpdateTabs: tabConfig.size() "
				+ this.tabConfigs.size());
		// setupTabs returns the tab image names still to fetch; an empty list means the tabs are
		// complete.
		List<String> tabImages = TabSetup.setupTabs(this,
				this.tabAdapter, this.tabHost, this.tabConfigs);

		TabSetup.reloadDataConfiguration(this, this.tabConfigs);

		// With images pending, the downloads start and the rebuild repeats once all of them
		// finish. With none pending after an earlier empty config, the tab bar animation hook
		// runs.
		if (!tabImages.isEmpty()) {
			// load images and notify
			this.loadTabs(tabImages);
		} else if (init) {
			this.animateTabBar();
		}
	}

	/**
	 * Called on the UI thread once every tab image has finished. By default it rebuilds the tabs
	 * so the downloaded images are used.
	 */
	protected void onTabsLoaded() {
		createOrUpdateTabs();
	}

	/**
	 * Starts loading the given tab images
	 * 
	 * @param aTabsToLoad
	 */
	protected void loadTabs(List<String> aTabsToLoad) {
		// start loading process
		pendingTabCount = aTabsToLoad.size();
		// Set before any thread starts, so a createOrUpdateTabs call during the downloads returns
		// early.
		this.tabsLoading = true;
		for (String tabImage : aTabsToLoad) {
			// tab images
			new Thread(new ImageDownloader(this, tabImage,
					false, this)).start();
		}
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	protected void animateTabBar() {
		Log.d(LOG_TAG, "animateTabBar: nothing to do");
	}

	/**
	 * Synchronized so that callbacks from the separate download threads do not lose a decrement.
	 * With three images the count starts at 3, and the third callback takes it from 1 to 0, clears
	 * tabsLoading and posts onTabsLoaded.
	 */
	private synchronized void onTabLoaded() {
		pendingTabCount--;
		if (pendingTabCount == 0) {

			this.tabsLoading = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onTabsLoaded();
				}
			});
		}
	}

	/**
	 * A dialog appears only when both message and title are non-empty. In the foreground with a
	 * tablink, a confirm dialog jumps to the tab on OK; in every other case a plain dialog is
	 * shown. The tablink extra is returned even when no dialog was shown.
	 */
	private String showNotification(final Bundle extras) {
		String notificationBody = extras.getString("message");
		final String title = extras.getString("title");
		if (!StringUtils.isEmpty(notificationBody)
				&& !StringUtils.isEmpty(title)) {

			if (Application.isInForeground() && StringUtils.isNotEmpty(extras
					.getString("tablink"))) {

				DialogHelper.showConfirmDialog(
						MainActivityBase.this,
						title,
						notificationBody,
						getString(AppResources.StringRes.alert_button_ok),
						getString(AppResources.StringRes.alert_button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button jumps to the tab; both buttons dismiss
								// the dialog.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											jumpToTab(extras.getString("tablink"));
										}
									});
								}
								dialog.dismiss();
							}
						});

			} else {
				DialogHelper.showDialog(this, title,
						notificationBody, null);
			}
		}
		return extras.getString("tablink");
	}

	private void loadStreams() {
		// Reads only stream rows whose k2 is null or empty, in sort order, and replaces the
		// previous list.
		this.streamConfigs = Application
				.getDataManager()
				.queryData("db",
						"SELECT * FROM data WHERE typ='stream'  AND (k2 is NULL OR k2 = '') ORDER BY sort",
						StreamDataObject.class);
	}

	/**
	 * On every stream update it first retries the initial player setup, then reloads the stream
	 * list when the status is NEW.
	 */
	private class StreamDataListener implements
			DataManager.DataListener<StreamDataObject> {

		@Override
		public void onDataUpdated(String collection,
				final DataResult<StreamDataObject> result) {
			initialPlayerSetup();
			if (DataResult.Status.NEW.equals(result.getStatus())) {
				loadStreams();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
