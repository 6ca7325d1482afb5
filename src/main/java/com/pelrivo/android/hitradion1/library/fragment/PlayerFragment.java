/*
 * Shows the radio player screen. A looping ViewPager of stream names decides which stream the play
 * control starts. The screen also shows the cover and titles of the shown or live item, a promo
 * banner that can open a web view, and a sleep timer dialog that keeps its state in
 * SharedPreferences and schedules an AlarmManager broadcast. Streams come from a DataManager "db"
 * query and are rebuilt when "stream" data updates. "action" and "config" updates refresh the
 * promo and share info. Player callbacks arrive through PlayerConnector listeners registered in
 * onAttach and removed in onDetach. Data listeners and volume polling run only between onResume
 * and onPause.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import org.apache.commons.lang3.StringUtils;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.activity.MainActivityBase;
import com.pelrivo.android.hitradion1.library.data.ActionDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemChangedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemFlaggedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemPreparedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemRemovedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.PlayerEventListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.hitradion1.library.util.AnalyticsTracker;
import com.pelrivo.android.hitradion1.library.util.SleeptimerBroadcastReceiver;
import com.pelrivo.android.library.selection.Selectable;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.android.library.util.ShareUtils;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.android.library.widget.VolumeControl;
import com.pelrivo.media.library.service.ExoPlayerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PlayerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
		View.OnTouchListener, MainActivityBase.TitleProvider,
		OnItemChangedListener,
		PlayerEventListener, OnItemPreparedListener,
		OnItemRemovedListener,
		OnItemFlaggedListener, Selectable, DataManager.DataListener<DataObject> {

	private static final String TAG = "PlayerFragment";
	/**
	 * Drives the once-per-second sleep timer countdown; removeCallbacksAndMessages(null) on it
	 * drops every pending tick at once, which the dialog's dismiss, cancel, pause and stop paths
	 * depend on.
	 */
	public static final Handler handler = new Handler();

	/**
	 * Page layout comes from StreamPagerAdapter: with two or more streams, page i + 2 shows stream
	 * i, and two copies at each end let the pager loop.
	 */
	private ViewPager streamPager = null;
	/**
	 * Value of the "which_project" manifest meta-data; setStreams uses it to pick the background
	 * of the trailing first-stream page.
	 */
	String project = "";
	/**
	 * Set by refreshPromoAndShare only from a non-empty link, so it keeps an earlier value when a
	 * later refresh finds none.
	 */
	private String promoUrl;
	private boolean promoOpensBrowser;
	private ShareUtils.ShareInfo shareInfo;
	private VolumeControl volumeControl = null;
	/**
	 * Its selected state shows whether playback is presented as active; enabled only while the
	 * player service exists.
	 */
	public static ImageView controlButton;
	private TextView trackTitle = null;
	private TextView trackArtist = null;
	private AsyncImageView promoImage = null;
	private ImageView coverImage = null;
	private WebView promoWebView = null;

	/**
	 * Stream of the page currently shown; playCurrentStream plays this one, which need not be the
	 * one playing.
	 */
	private StreamDataObject currentStream = null;
	private List<StreamDataObject> streams = null;
	/**
	 * Set only when checkStreamToSelect finds no stored or playing key; from then on that method
	 * does nothing.
	 */
	private boolean streamSelectDone = false;

	private ActionDataListener actionListener = null;
	private ConfigDataListener configListener = null;

	private String streamKey = "";
	/**
	 * Started on pager scroll state changes to pull the pager back to the playing or last played
	 * stream after five seconds; cancelled by the next state change and by playCurrentStream.
	 */
	private CountDownTimer autoSelectTimer = null;
	/**
	 * Holds SLEEPTIMER_ACTIVE, SLEEPTIMER_EXCUTION_TIME (wall-clock millis of the alarm),
	 * SLEEPTIMER_REMAINING_TIME (seconds left while paused) and the firstrun flag.
	 */
	private SharedPreferences prefs = null;
	/**
	 * True from onCreate until the first onViewCreated, so the AUTO_START_STREAM preference
	 * affects the control button only once per fragment instance.
	 */
	private boolean firstStart = false;
	public static ImageView sleeptimerIcon;
	/**
	 * Raw x of the last ACTION_DOWN in the streams box, before scaling; compared at ACTION_UP to
	 * detect taps on the side edges.
	 */
	private int touchStartX;
	public static Dialog sleeptimerDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// listener for ad changes
		actionListener = new ActionDataListener();
		// Both listeners only post refreshPromoAndShare to the UI thread; they are registered in
		// onResume and removed in onPause.
		configListener = new ConfigDataListener();

		firstStart = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				AppResources.Layout.fragment_player, container,
				false);

		ApplicationInfo ai = null;
		try {
			ai = getActivity().getPackageManager().getApplicationInfo(
					getActivity().getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Null when the manifest has no such key; setStreams then falls back to the default page
		// background.
		project = ai.metaData.getString("which_project");

		initViews(rootView);

		return rootView;
	}

	public void initViews(View rootView) {

		// Only stream rows whose k2 is null or empty are listed, ordered by the sort column;
		// onDataUpdated repeats this exact query.
		String sql = "SELECT * FROM data WHERE typ='stream' AND (k2 is NULL OR k2 = '') ORDER BY sort";
		streams = Application.getDataManager().queryData("db", sql,
				StreamDataObject.class);

		for (StreamDataObject stream : streams) {
			Log.i(TAG, "streamlist added: " + stream.getHeaderName());
		}

		// setup site AD's
		promoWebView = rootView.findViewById(AppResources.Id.player_ad);
		// Overview mode with a wide viewport and initial scale 1 zooms the loaded page out to the
		// web view's width.
		WebSettings settings = promoWebView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		promoWebView.setInitialScale(1);
		promoWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		promoWebView.setScrollbarFadingEnabled(false);
		promoWebView.setBackgroundColor(Color.TRANSPARENT);
		promoWebView.getSettings().setJavaScriptEnabled(true);
		promoWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// show the ad once the page has loaded
				if (view.getVisibility() == View.GONE) {
					view.setVisibility(View.VISIBLE);
				}
			}

			// Every followed link loads inside the same web view instead of going to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

		});

		// setup stream selection pager
		this.streamPager = rootView
				.findViewById(AppResources.Id.player_streams);
		this.streamPager.setAdapter(new StreamPagerAdapter(getActivity(),
				streams));
		// Two pages stay alive on each side, and with child clipping off the neighbour pages stay
		// visible beside the selected one across the 15 dp margin.
		streamPager.setOffscreenPageLimit(2);
		streamPager.setClipChildren(false);
		streamPager.setPageMargin(dpToPx(15));
		streamPager.addOnPageChangeListener(this);

		((StreamPagerAdapter) this.streamPager.getAdapter())
				.setStreams(streams);
		// Page 2 is the first real stream when there are two or more; with one stream the adapter
		// has a single page and the pager clamps the index to it.
		streamPager.setCurrentItem(2);

		prefs = getActivity().getSharedPreferences(
				"de.hitradio.n1", Context.MODE_PRIVATE);

		LinearLayout streamsBox = rootView
				.findViewById(AppResources.Id.player_streams_box);
		// onTouch rescales touches on this wider box and forwards them, so the whole box swipes
		// the pager.
		streamsBox.setOnTouchListener(this);

		// setup player controls
		volumeControl = rootView
				.findViewById(AppResources.Id.player_volume_control);
		controlButton = rootView.findViewById(
				AppResources.Id.player_control);
		trackTitle = rootView
				.findViewById(AppResources.Id.player_track_title);
		trackArtist = rootView
				.findViewById(AppResources.Id.player_track_artist);

		rootView.findViewById(
				AppResources.Id.player_sleeptimer)
				.setOnClickListener(this);
		rootView.findViewById(
				AppResources.Id.player_control_background)
				.setOnClickListener(this);
		rootView.findViewById(
				AppResources.Id.player_speaker).setOnClickListener(this);

		sleeptimerIcon = rootView.findViewById(
				AppResources.Id.player_sleeptimer_icon);

		// Restores the selected icon when a sleep timer alarm was left active.
		if (prefs.getBoolean("SLEEPTIMER_ACTIVE",
				false)) {
			sleeptimerIcon.setImageDrawable(ContextCompat
					.getDrawable(getContext(),
							AppResources.PlayerDrawable.icon_sleeptimer_selected));
		}

		// setup site ADs
		promoImage = rootView
				.findViewById(AppResources.Id.fragment_player_promo_image);
		// Banner height is one sixth of the screen width; for example, 1080 px wide gives 180 px.
		promoImage.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 6;
		promoImage.setOnClickListener(this);
		coverImage = rootView
				.findViewById(AppResources.Id.fragment_player_cover_image);

		// Fills the banner and share info from the data the DataManager already holds, before any
		// update arrives.
		refreshPromoAndShare();
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Moves the pager to the playing or last played stream before the control state is set.
		checkStreamToSelect();

		// With a player service, the button reflects real playing or buffering. Without one, it
		// shows the AUTO_START_STREAM preference only on first start and otherwise shows stopped.
		if (PlayerConnector.getPlayer() != null
				&& PlayerConnector.getPlayer().getService() != null) {
			if (PlayerConnector.getPlayer().isPlaying()
					|| PlayerConnector.getPlayer().getService().isBuffering()) {
				updateControls(true);
				Log.i(TAG, "onViewCreated: updateStreamPlayerControls -> true");
			} else {
				updateControls(false);
				Log.i(TAG, "onViewCreated: updateStreamPlayerControls -> false");
			}
		} else {
			if (firstStart) {
				updateControls(Preferences.getBoolean(getContext(),
						"AUTO_START_STREAM"));
				Log.i(TAG, "onViewCreated: updateStreamPlayerControls firstStart -> "
						+ Preferences.getBoolean(getContext(),
								"AUTO_START_STREAM"));
			} else {
				updateControls(false);
				Log.i(TAG, "onViewCreated: updateStreamPlayerControls not firstStart -> "
						+ Preferences.getBoolean(getContext(),
								"AUTO_START_STREAM"));
			}
		}

		// Cleared so a view created again later for this instance ignores the auto-start
		// preference.
		firstStart = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		this.streamKey = "";

		// register for ad update
		Application.getDataManager().registerListener(this.actionListener, "action",
				true);
		Application.getDataManager().registerListener(this.configListener, "config",
				true);
		// start volume polling
		this.volumeControl.startPolling();

		// sync up views
		PlayableDataObject playable = null;

		if (streams != null && streams.size() > 0) {
			// pages 0 and 1 repeat the last streams, so the real ones start at page 2
			int position = streams.size() < 2 ? streamPager.getCurrentItem()
					: streamPager.getCurrentItem() - 2;
			// Positions on the trailing copies fall outside the list and leave playable null; for
			// example, with 5 streams page 7 gives index 5.
			if (position >= 0 && position < streams.size()) {
				playable = streams.get(position);
			}
		}

		// A live item from the player takes precedence over the shown page, so the cover and
		// titles match what is heard.
		if (PlayerConnector.getPlayer().getCurrentItem() != null
				&& PlayerConnector.getPlayer().getCurrentItem().isLive()) {
			playable = PlayerConnector.getPlayer().getCurrentItem();
		}

		if (playable != null) {
            loadCoverImage(playable);
            updateTitles(playable);
		}
		((MainActivityBase) getActivity()).updatePlayerBar();
		// Stream data updates now reach onDataUpdated, which rebuilds the pager; onPause removes
		// this registration first.
		Application.getDataManager().registerListener(this, "stream", true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregister from data refresh
		Application.getDataManager().unregisterListener(this, "stream");
		// unregister from ad update
		Application.getDataManager().unregisterListener(this.actionListener, "action");
		Application.getDataManager().unregisterListener(this.configListener, "config");
		// stop volume polling
		volumeControl.stopPolling();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// region public ViewPager.OnPageChangeListener
	@Override
	public void onPageScrollStateChanged(int state) {
		// Once scrolling stops on a copy, the pager jumps without animation to the matching real
		// page. With 5 streams, page 1 (copy of the last stream) becomes 6 and page 7 (copy of the
		// first) becomes 2.
		if (state == ViewPager.SCROLL_STATE_IDLE) {

			if (streamPager.getCurrentItem() < 2) {
				streamPager.setCurrentItem(streamPager.getCurrentItem() + streams.size(), false);

			} else if (streamPager.getCurrentItem() > streams.size() + 1) {
				streamPager.setCurrentItem(streamPager.getCurrentItem() - streams.size(), false);

			}

			// The page index minus 2 is the stream index when the leading copies exist; a single
			// stream has none.
			if (streams.size() < 2) {
				showStreamAt(streamPager.getCurrentItem());
			} else {
				showStreamAt(streamPager.getCurrentItem() - 2);
			}

		}

		// return to the playing or last played stream after a while
		if (this.autoSelectTimer != null) {
			this.autoSelectTimer.cancel();
		}

		// This block runs on every scroll state change, not only idle, so each drag restarts the
		// five-second wait.
		if (getActivity() != null) {

			final ExoPlayerService player = PlayerConnector.getPlayer().getService();

			String tempStreamKey = "";

			// While the service plays or buffers, the target is its current item; otherwise it is
			// the key saved by playCurrentStream.
			if ((player != null)
					&& (player.isPlaying() || player
							.isBuffering())) {
				tempStreamKey = PlayerConnector.getPlayer().getCurrentItem()
						.getKey();
			} else {
				tempStreamKey = Preferences.getString(
						getActivity(), "LAST_PLAYED_STREAM");
			}

			final String lastStreamKey = tempStreamKey;

			// No timer starts when the key is null, when no stream has been shown yet, or when the
			// shown stream already is the target.
			if (lastStreamKey != null && currentStream != null
					&& !lastStreamKey.equals(currentStream.getKey())) {

				autoSelectTimer = new CountDownTimer(5000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						// nicht verwendet
					}

					@Override
					public void onFinish() {
						for (int i = 0; i < streams.size(); i++) {
							final StreamDataObject stream = streams.get(i);
							if (stream.getKey().equals(lastStreamKey)) {
								int itemAt = i + 2;

								// With two or more streams i + 2 is at most N + 1, inside the N +
								// 4 pages; with one stream 2 exceeds the single page, so nothing
								// moves.
								if (itemAt <= streamPager.getAdapter()
										.getCount()) {
									streamPager.setCurrentItem(itemAt, true);
								}
								break;
							}
						}
					}

				};
				autoSelectTimer.start();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		Log.d(TAG, "onPageScrolled: " + position);

		// Until any stream has been shown, the scroll position picks one, clamped so the leading
		// copies map to stream 0.
		if (currentStream == null) {

			if (streams.size() < 2) {
				showStreamAt(position);
			} else {
				showStreamAt(Math.max(position - 2, 0));
			}
		}
		// Below API 18 the box is invalidated on each scroll step to redraw the pager, whose pages
		// draw outside its bounds.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			LinearLayout box = getActivity().findViewById(
					AppResources.Id.player_streams_box);
			box.invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "onPageSelected: " + position);

		// Highlights the selected page and resets both neighbours; highlightPage ignores indexes
		// past the end, and position 0 skips highlighting entirely.
		if (position >= 1) {

			((StreamPagerAdapter) streamPager.getAdapter())
					.highlightPage(position - 1, false);
			((StreamPagerAdapter) streamPager.getAdapter())
					.highlightPage(position, true);
			((StreamPagerAdapter) streamPager.getAdapter())
					.highlightPage(position + 1, false);
		} else {
			Log.d(TAG, "onPageSelected: changeBackground: negative position "
					+ position);
		}
	}

	// endregion public ViewPager.OnPageChangeListener

	// region data listeners
	private class ActionDataListener implements DataManager.DataListener<ActionDataObject> {
		@Override
		public void onDataUpdated(String origin,
                                  DataResult<ActionDataObject> result) {
			// Only NEW results refresh; the refresh touches views, so it is posted to the UI
			// thread.
			if (DataResult.Status.NEW.equals(result.getStatus())) {
				// refresh data
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshPromoAndShare();
					}
				});
			}

		}
	}

	private class ConfigDataListener implements DataManager.DataListener<ConfigDataObject> {
		@Override
		public void onDataUpdated(String origin,
                                  DataResult<ConfigDataObject> result) {
			// Share title and text come from config data, so config updates run the same refresh
			// as promo updates.
			if (DataResult.Status.NEW.equals(result.getStatus())) {
				// refresh data
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshPromoAndShare();
					}
				});
			}

		}
	}

	// endregion data listeners

	// region public OnTouchListener
	@Override
	public boolean onTouch(View view, MotionEvent e) {
		// Each event's x is scaled by pager width over box width before dispatch; for example, a
		// 300 px pager in a 600 px box maps x = 400 to 200.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Stored before scaling, so the edge test at ACTION_UP compares box coordinates.
			this.touchStartX = (int) e.getX();
			e.setLocation(
					(float) this.streamPager.getWidth() / view.getWidth()
							* e.getX(), e.getY());
			return this.streamPager.dispatchTouchEvent(e);

		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			// press on side edges of pager mean page selection gesture
			if (e.getX() < this.streamPager.getLeft()
					&& touchStartX < this.streamPager.getLeft()) {

				streamPager.setCurrentItem(streamPager.getCurrentItem() - 1,
						true);
				return false;
			}
			if (e.getX() > this.streamPager.getRight()
					&& touchStartX > this.streamPager.getRight()) {

				streamPager.setCurrentItem(streamPager.getCurrentItem() + 1,
						true);
				return false;
			}

			e.setLocation(
					(float) this.streamPager.getWidth() / view.getWidth()
							* e.getX(), e.getY());
			return this.streamPager.dispatchTouchEvent(e);

		} else {
			e.setLocation(
					(float) this.streamPager.getWidth() / view.getWidth()
							* e.getX(), e.getY());
			return this.streamPager.dispatchTouchEvent(e);

		}
	}

	// endregion public OnTouchListener

	// region public View.OnClickListener
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Stops when the player reports playing; otherwise plays the stream shown in the pager.
		if (id == AppResources.Id
				.player_control_background) {
			if (PlayerConnector.getPlayer().isPlaying()) {
				Log.d(TAG, "onClick: ExoPlayerService: stop");
				PlayerConnector.getPlayer().stop();
			} else {
				Log.d(TAG, "onClick: ExoPlayerService: play");
				playCurrentStream(false);
			}
		} else if (id == AppResources.Id.player_speaker) {
			// toggle detail box visibility
			if (v.isSelected()) {
				v.setSelected(false);
				getActivity()
						.findViewById(
								AppResources.Id.player_detail_box)
						.setVisibility(View.GONE);
				this.promoImage.setVisibility(View.VISIBLE);
			} else {
				v.setSelected(true);
				this.promoImage.setVisibility(View.INVISIBLE);
				getActivity()
						.findViewById(
								AppResources.Id.player_detail_box)
						.setVisibility(View.VISIBLE);
			}
		} else if (id == AppResources.Id.player_sleeptimer) {
			// A new dialog is built on every tap and kept in the static field.
			sleeptimerDialog = new Dialog(getContext());
			sleeptimerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Dismissing stops the countdown ticks only; a scheduled alarm stays in place.
			sleeptimerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					handler.removeCallbacksAndMessages(null);
				}
			});
			sleeptimerDialog
					.setContentView(
							AppResources.Layout.dialog_sleeptimer);
			final TimePicker simpleTimePicker = sleeptimerDialog
					.findViewById(AppResources.Id.tp_sleeptimer);
			simpleTimePicker.setIs24HourView(true);
			final Button dialogCancelBtn = sleeptimerDialog
					.findViewById(AppResources.Id
							.btn_sleeptimer_cancel);
			final Button dialogConfirmBtn = sleeptimerDialog
					.findViewById(AppResources.Id
							.btn_sleeptimer_confirm);
			final TextView timerRemaining = sleeptimerDialog
					.findViewById(AppResources.Id
							.tv_sleeptimer_remaining_time);
			final TextView timerPause = sleeptimerDialog
					.findViewById(AppResources.Id
							.tv_sleeptimer_pause);
			final TextView timerTitle = sleeptimerDialog
					.findViewById(AppResources.Id
							.tv_sleeptimer_title);

			// Zero when no alarm time was ever stored, which makes timeToSleep a large negative
			// number.
			long executionTime = prefs.getLong("SLEEPTIMER_EXCUTION_TIME", 0);

			long now = System.currentTimeMillis();

			// Long division truncates to whole seconds before the cast; for example, 90 500 ms
			// left gives 90.
			int timeToSleep = (int) Math.ceil((executionTime - now) / 1000);

			if (timeToSleep < 0) {
				Log.i(TAG, "sleeptimer negative time -> reset " + timeToSleep);
			} else {
				Log.i(TAG, "sleeptimer positive time -> reset " + timeToSleep);
			}


			// The active state swaps the picker for the remaining time and the pause control, and
			// turns the confirm button into stop.
			if (prefs.getBoolean("SLEEPTIMER_ACTIVE",
					false)) {
				timerTitle.setText(getString(AppResources.StringRes.sleeptimer_title_active));
				timerRemaining.setVisibility(View.VISIBLE);
				timerPause.setVisibility(View.VISIBLE);
				simpleTimePicker.setVisibility(View.INVISIBLE);
				dialogConfirmBtn
						.setText(getString(AppResources.StringRes.sleeptimer_stop));
				sleeptimerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), AppResources.PlayerDrawable.icon_sleeptimer_selected));

				// Splits seconds into h:m:s; for example, 3725 shows as 01:02:05.
				int hours = timeToSleep / 3600;
				int minutes = Math.round( (timeToSleep / 60) % 60);
				int seconds = timeToSleep % 60;


				timerRemaining.setText(String.format("%02d:%02d:%02d", hours,
						minutes, seconds));

				// Each tick recomputes from the stored alarm time instead of decrementing, and
				// reschedules itself until the handler's callbacks are removed.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int seconds = (int) (prefs.getLong("SLEEPTIMER_EXCUTION_TIME", 0) - System.currentTimeMillis())/1000;

						int hours = seconds / 3600;
						int minutes = Math.round( (seconds / 60) % 60);
						int secs = seconds % 60;

						timerRemaining.setText(String.format("%02d:%02d:%02d",
								hours, minutes, secs));

						// Schedule the task to repeat after 1 second
						handler.postDelayed(this, 1000);
					}
				}, 1000);
			} else {
				// The inactive state shows the picker preset to 0:15.
				timerTitle.setText(getString(AppResources.StringRes.sleeptimer_title_inactive));
				timerRemaining.setVisibility(View.INVISIBLE);
				timerPause.setVisibility(View.INVISIBLE);
				simpleTimePicker.setVisibility(View.VISIBLE);
				simpleTimePicker.setCurrentHour(0);
				simpleTimePicker.setCurrentMinute(15);
				dialogConfirmBtn
						.setText(getString(AppResources.StringRes.sleeptimer_start));
				sleeptimerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), AppResources.PlayerDrawable.icon_sleeptimer_unselected));
			}

			// The pause control resumes when the timer is inactive and pauses when it is active.
			// Pausing saves the seconds left in SLEEPTIMER_REMAINING_TIME, and resuming schedules
			// a new alarm from them.
			timerPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!prefs.getBoolean("SLEEPTIMER_ACTIVE",
							false)) {
						timerPause
								.setText(getString(AppResources.StringRes.sleeptimer_pause));

						Intent intent = new Intent(getActivity(),
								SleeptimerBroadcastReceiver.class);

						// The same receiver intent and request code are used in every branch, so
						// getBroadcast yields a matching PendingIntent that later cancel calls can
						// find.
						PendingIntent pendingIntent = PendingIntent
								.getBroadcast(
										getActivity(),
										234324243,
										intent,
										0);

						AlarmManager alarmManager = (AlarmManager) getContext()
								.getSystemService(
										Context.ALARM_SERVICE);

						// Adds the saved seconds back as seconds, minutes and hours; for example,
						// 3725 adds 5 s, 2 min and 1 h to now.
						Calendar sleepTime = Calendar.getInstance();
						sleepTime.setTimeInMillis(System.currentTimeMillis());
						sleepTime.add(
								Calendar.SECOND,
								prefs.getInt(
										"SLEEPTIMER_REMAINING_TIME", 0) % 60);
						sleepTime.add(
								Calendar.MINUTE,
								(prefs.getInt(
										"SLEEPTIMER_REMAINING_TIME", 0) / 60) % 60);
						sleepTime
								.add(Calendar.HOUR,
										prefs.getInt(
												"SLEEPTIMER_REMAINING_TIME",
												0) / 3600);

						alarmManager.set(AlarmManager.RTC_WAKEUP,
										sleepTime.getTimeInMillis(),
								pendingIntent);

						sleeptimerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), AppResources.PlayerDrawable.icon_sleeptimer_selected));

						// commit writes synchronously; the next two edits use apply, which writes
						// in the background.
						prefs.edit()
								.putLong("SLEEPTIMER_EXCUTION_TIME",
										sleepTime.getTimeInMillis())
								.commit();
						prefs.edit()
								.putBoolean("SLEEPTIMER_ACTIVE",
										true)
								.apply();
						// Clearing the remaining time marks the paused snapshot as used.
						prefs.edit()
								.putInt("SLEEPTIMER_REMAINING_TIME", 0)
								.apply();

						// Resuming also starts the shown stream when nothing is playing.
						if (!PlayerConnector.getPlayer().isPlaying()) {
							playCurrentStream(false);
						}

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								int timeToStop = ((int) (prefs
										.getLong(
												"SLEEPTIMER_EXCUTION_TIME",
												0) - System.currentTimeMillis()) / 1000);

								// Only this tick wraps hours at 24; the other countdowns do not.
								int hours = (timeToStop / 3600) % 24;
								int minutes = (timeToStop / 60) % 60;
								int seconds = timeToStop % 60;

								timerRemaining
										.setText(String.format("%02d:%02d:%02d",
												hours, minutes, seconds));

								// Schedule the task to repeat after 1 second
								handler.postDelayed(this, 1000);
							}
						}, 1000);
					} else {
						timerPause
								.setText(getString(AppResources.StringRes.sleeptimer_restart));

						// Remaining seconds are read before the countdown stops and saved for a
						// later resume.
						int timeToStop = (int) (prefs
								.getLong("SLEEPTIMER_EXCUTION_TIME",
										0) - System.currentTimeMillis()) / 1000;

						handler.removeCallbacksAndMessages(null);

						prefs.edit()
								.putBoolean("SLEEPTIMER_ACTIVE",
										false)
								.apply();
						prefs.edit()
								.putInt("SLEEPTIMER_REMAINING_TIME",
										timeToStop).apply();
						sleeptimerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), AppResources.PlayerDrawable.icon_sleeptimer_unselected));

						Intent intent = new Intent(getActivity(),
								SleeptimerBroadcastReceiver.class);

						PendingIntent pendingIntent = PendingIntent
								.getBroadcast(
										getActivity(),
										234324243,
										intent,
										0);
						// Cancels the PendingIntent itself and the alarm registered with it.
						pendingIntent.cancel();

						AlarmManager alarmManager = (AlarmManager) getContext()
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);
					}
				}
			});

			// Stops the ticks and closes the dialog; the timer state and any alarm stay unchanged.
			dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.removeCallbacksAndMessages(null);
					sleeptimerDialog.dismiss();
				}
			});

			dialogConfirmBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Starts only when the timer is inactive and the picker is visible; every
					// other case takes the stop path.
					if (!prefs.getBoolean("SLEEPTIMER_ACTIVE",
							false)
							&& simpleTimePicker.getVisibility() != View.INVISIBLE) {

						Intent intent = new Intent(getActivity(),
								SleeptimerBroadcastReceiver.class);

						PendingIntent pendingIntent = PendingIntent
								.getBroadcast(
										getActivity(),
										234324243, intent, 0);

						AlarmManager alarmManager = (AlarmManager) getContext()
								.getSystemService(Context.ALARM_SERVICE);

						Calendar sleepTime = Calendar.getInstance();
						sleepTime
								.setTimeInMillis(System.currentTimeMillis());
						// Picker value as total minutes; for example, 1:30 schedules the alarm 90
						// minutes from now.
						sleepTime.add(
								Calendar.MINUTE,
								simpleTimePicker.getCurrentHour()
										* 60
										+ simpleTimePicker
												.getCurrentMinute());

						alarmManager.set(AlarmManager.RTC_WAKEUP,
										sleepTime.getTimeInMillis(),
								pendingIntent);

						prefs.edit()
								.putLong("SLEEPTIMER_EXCUTION_TIME",
										sleepTime.getTimeInMillis())
								.apply();
						prefs.edit()
								.putBoolean("SLEEPTIMER_ACTIVE",
										true)
								.apply();

						timerTitle.setText(getString(AppResources.StringRes.sleeptimer_title_active));
						timerRemaining.setVisibility(View.VISIBLE);
						timerPause.setVisibility(View.VISIBLE);
						// Shows the picker value with 00 seconds until the first tick, one second
						// later, replaces it with the computed time.
						timerRemaining.setText(String.format("%02d:%02d:%02d",
								simpleTimePicker.getCurrentHour(),
								simpleTimePicker.getCurrentMinute(), 0));
						simpleTimePicker.setVisibility(View.INVISIBLE);
						dialogConfirmBtn
								.setText(getString(AppResources.StringRes.sleeptimer_stop));
						sleeptimerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), AppResources.PlayerDrawable.icon_sleeptimer_selected));

						// Playback starts here only when the player service exists and is not
						// already playing.
						if (PlayerConnector.getPlayer().getService() != null && !PlayerConnector.getPlayer().isPlaying()) {
							playCurrentStream(false);
						}

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								int timeToStop = (int) Math
										.ceil(prefs
												.getLong("SLEEPTIMER_EXCUTION_TIME", 0) - System
												.currentTimeMillis()) / 1000;

								int hours = timeToStop / 3600;
								int minutes = Math.round( (timeToStop / 60) % 60);
								int seconds = timeToStop % 60;

								timerRemaining
										.setText(String.format("%02d:%02d:%02d",
												hours, minutes, seconds));

								// Schedule the task to repeat after 1 second
								handler.postDelayed(this, 1000);
							}
						}, 1000);
					} else {
						// Stop path: clears the ticks, marks the timer inactive, cancels the alarm
						// and resets the dialog to the picker.
						handler.removeCallbacksAndMessages(null);

						prefs.edit()
								.putBoolean("SLEEPTIMER_ACTIVE",
										false)
								.apply();

						Intent intent = new Intent(getActivity(),
								SleeptimerBroadcastReceiver.class);

						PendingIntent pendingIntent = PendingIntent
								.getBroadcast(
										getActivity(),
										234324243,
										intent,
										0);
						pendingIntent.cancel();

						AlarmManager alarmManager = (AlarmManager) getContext()
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);

						timerTitle.setText(getString(AppResources.StringRes.sleeptimer_title_inactive));
						timerRemaining.setVisibility(View.INVISIBLE);
						timerPause.setVisibility(View.INVISIBLE);
						simpleTimePicker.setVisibility(View.VISIBLE);
						dialogConfirmBtn
								.setText(getString(AppResources.StringRes.sleeptimer_start));
						sleeptimerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), AppResources.PlayerDrawable.icon_sleeptimer_unselected));

						long executionTime = prefs.getLong("SLEEPTIMER_EXCUTION_TIME", 0);

						long now = System.currentTimeMillis();

						int timeToSleep = (int) Math.ceil((executionTime - now) / 1000);

						// Presets the picker to the time left on the cancelled alarm if that time
						// is still in the future. The +0.5 makes the minute round up; for example,
						// 845 s gives 0 h and round(14.5) = 15 min.
						if (executionTime > 0 && executionTime >= now) {
							simpleTimePicker.setCurrentHour(timeToSleep / 3600);
							simpleTimePicker
									.setCurrentMinute((int) Math
											.round(0.5 + (timeToSleep / 60) % 60));
						} else {
							simpleTimePicker.setCurrentHour(0);
							simpleTimePicker.setCurrentMinute( 15);
						}
					}
				}
			});
			sleeptimerDialog.show();

		} else if (id == AppResources.Id.fragment_player_promo_image) {
			// Acts only when a link exists; the "PromoWebView" screen is tracked whether the link
			// opens externally or in place.
			if (StringUtils.isNotEmpty(this.promoUrl)) {
				// tracking
				AnalyticsTracker.getInstance(getActivity()).trackScreen(
						getActivity(), "PromoWebView");

				// Opens the link with ACTION_VIEW, or in the in-app web view with the player bar
				// hidden; isSelectable undoes the latter.
				if (this.promoOpensBrowser) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(this.promoUrl));
					startActivity(intent);
				} else {
					promoWebView.setVisibility(View.VISIBLE);
					((MainActivity) getActivity())
							.setPlayerBarHidden(true);
					promoWebView.loadUrl(this.promoUrl);
				}
			}
		}
	}

	@Override
	public void onDataUpdated(String dataKey, final DataResult<DataObject> result) {

		Log.d("STREAMDEBUGGING", "dataKey: " + dataKey + " & state = "
				+ result.getStatus());

		// Only keys starting with "stream" whose status is NEW rebuild the pager.
		if (dataKey.startsWith("stream")) {

			if (result.getStatus().equals(DataResult.Status.NEW)) {
				// refresh data
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Repeats the initViews query, sorts by StreamDataObject's natural
							// order, rebuilds the pages, jumps to page 2 and runs the selection
							// again.
							streams = Application.getDataManager()
									.queryData("db",
											"SELECT * FROM data WHERE typ='stream' AND (k2 is NULL OR k2 = '') ORDER BY sort",
											StreamDataObject.class);
							Log.d("STREAMDEBUGGING",
									"streamList : " + streams.toString());
							Log.d("STREAMDEBUGGING",
									"count(streamList) : " + streams.size());
							Collections.sort(streams);
							Log.i(TAG, "onDataRefresh");
							((StreamPagerAdapter) streamPager.getAdapter())
									.setStreams(streams);
							streamPager.setCurrentItem(2);
							// Does nothing once streamSelectDone is set, so the pager then stays
							// on the first stream.
							checkStreamToSelect();
						}
					});

			}
		}
	}

	// endregion public View.OnClickListener

	// region private PlayerFragment
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered here and removed in onDetach, so player callbacks span the whole attachment,
		// not only the visible view.
		registerPlayerListeners();

		Application.getInstance().onPlayerViewAttached();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		unregisterPlayerListeners();
	}

	/**
	 * Registers for track, progress, buffer and stream callbacks with a null second argument, and
	 * as a general listener for LIVE media only.
	 */
	private void registerPlayerListeners() {
		PlayerConnector.getPlayer().addTrackListener(
				this, null);
		PlayerConnector.getPlayer().addProgressListener(
				this, null);
        PlayerConnector.getPlayer().addBufferListener(
                this, null);
        PlayerConnector.getPlayer().addStreamListener(
                this, null);
		PlayerConnector.getPlayer().addListener(this,
				MediaType.LIVE);
	}

	private void unregisterPlayerListeners() {
		PlayerConnector.getPlayer().removeTrackListener(
				this);
		PlayerConnector.getPlayer().removeProgressListener(
				this);
        PlayerConnector.getPlayer().removeBufferListener(
                this);
        PlayerConnector.getPlayer().removeStreamListener(
                this);
		PlayerConnector.getPlayer()
				.removeListener(this);
	}

	@Override
	public void onItemSelected(final PlayableDataObject selected) {
        // The item's cover resource serves as placeholder and error image while the remote cover
        // loads.
        Application.getInstance()
                .getImageLoader()
                .load(selected.getCover())
                .error(selected.getCoverResId(getContext()))
                .placeholder(selected.getCoverResId(getContext()))
                .into(coverImage);

		updateTitles(selected);
	}

	@Override
	public void onItemPrepared(PlayableDataObject selected) {
		Log.i(TAG, "onStreamStartFailed");

		// This callback stops playback outright.
		PlayerConnector.getPlayer().stop();
	}

	@Override
	public void onItemRemoved(PlayableDataObject removed) {
		Log.i(TAG,
				"onStreamStart: isPlaying "
						+ PlayerConnector.getPlayer().isPlaying());
		// Shows the control as playing.
		updateControls(true);
	}

	@Override
	public void onItemFlagged(PlayableDataObject flagged, boolean mark) {
		Log.i(TAG, "onStreamStop");
		// Shows the control as stopped.
		updateControls(false);
	}

	public int dpToPx(int dp) {
		// Divides horizontal physical dpi, not the logical density, by 160; for example, xdpi 320
		// turns 15 dp into 30 px.
		float density = getContext().getResources().getDisplayMetrics().xdpi;
		return Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	public String getStatusText() {
		return getString(AppResources.StringRes.header_player) + " ";
	}

	@Override
	public boolean isSelectable() {
		// Returns true only when it closed the open promo web view and restored the player bar;
		// otherwise returns false.
		if (promoWebView != null
				&& promoWebView.getVisibility() == View.VISIBLE) {
			promoWebView.setVisibility(View.GONE);
			((MainActivity) getActivity()).setPlayerBarHidden(false);
			((MainActivityBase) getActivity()).updatePlayerBar();
			return true;
		}
		return false;
	}

	@Override
	public void onItemChanged(PlayableDataObject changedTo, boolean forward) {
	}

	@Override
	public void onStateChanged(MediaType mediaType) {

	}

	private void showStreamAt(int position) {
		// Negative indexes and indexes past the list are ignored, so currentStream keeps its old
		// value.
		if (streams != null && position >= 0 && position < streams.size()) {
			currentStream = streams.get(position);

			((MainActivityBase) getActivity()).updatePlayerBar();

			// The runnable reads currentStream when it runs, so a later call may already have
			// replaced it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PlayerFragment.this
							.loadCoverImage(currentStream);
                    updateTitles(currentStream);
				}
			});
		}
	}

	private void checkStreamToSelect() {
		// Called from onViewCreated and after each stream refresh until streamSelectDone is set.
		if (!streamSelectDone) {
			ExoPlayerService player = PlayerConnector.getPlayer().getService();

			if (streams != null) {
				String tempStreamKey = "";

				// Uses the stored key when there is no service or it neither plays nor buffers;
				// otherwise it uses the player's current item.
				if (player == null || !player.isPlaying() && !player.isBuffering()) {
					tempStreamKey = Preferences.getString(
							getActivity(), "LAST_PLAYED_STREAM");
				} else {
					tempStreamKey = PlayerConnector.getPlayer().getCurrentItem()
                            .getKey();
				}

				if (!StringUtils.isEmpty(tempStreamKey)) {
					for (int i = 0; i < streams.size(); i++) {
						final StreamDataObject stream = streams.get(i);
						if (stream.getKey().equals(tempStreamKey)) {

							// Jumps without animation to page i + 2 and shows that stream;
							// streamSelectDone stays false, so later calls select again.
							int itemAt = i + 2;
							if (itemAt <= streamPager.getAdapter().getCount()) {
								streamPager.setCurrentItem(itemAt, false);

								if (streams.size() < 2) {
									showStreamAt(streamPager.getCurrentItem());
								} else {
									showStreamAt(Math.max(streamPager.getCurrentItem() - 2, 0));
								}
							}
							break;
						}
					}
				} else {
					// With no key, selection ends and the pager settles on page 2, the first
					// stream.
					this.streamSelectDone = true;
					Log.i(TAG, "checkStreamToSelect: 1. empty..");

					// On the first run the flag is committed false and the reset to page 2 is
					// repeated after 300 ms.
					if (prefs.getBoolean("firstrun", true)) {
						prefs.edit().putBoolean("firstrun", false).commit();

						if (streamPager.getCurrentItem() != 2) {
							streamPager.getAdapter().notifyDataSetChanged();
							streamPager.setCurrentItem(2, false);
						}

						new CountDownTimer(300, 100) {

							@Override
							public void onFinish() {
								streamPager.getAdapter().notifyDataSetChanged();
								streamPager.setCurrentItem(2, false);
							}

							@Override
							public void onTick(long milisec) {

							}
						}.start();
					} else {
						// Later runs animate to page 2, and only if the pager is elsewhere.
						if (streamPager.getCurrentItem() != 2) {
							streamPager.getAdapter().notifyDataSetChanged();
							streamPager.setCurrentItem(2, true);
						}
					}
				}
			}
		}
	}

	private void playCurrentStream(boolean switchBackend) {
		// Cancels a pending auto-select so it cannot move the pager away right after play.
		if (this.autoSelectTimer != null) {
			this.autoSelectTimer.cancel();
		}

		if (this.currentStream != null) {
			Log.d(TAG, "streamPlayerService state: "
					+ PlayerConnector.getPlayer().isPlaying()
					+ "/ - "
					+ this.currentStream.getKey());

			// Plays the shown stream, then stores the player's current item key as
			// LAST_PLAYED_STREAM, which checkStreamToSelect and the auto-select timer read.
			PlayerConnector.getPlayer().setStream(getContext(), currentStream);
			PlayerConnector.getPlayer().play();

			Preferences.putString(
					getActivity(), "LAST_PLAYED_STREAM",
					PlayerConnector.getPlayer().getCurrentItem().getKey());
		}

		// The control shows as playing even when no stream is shown.
		updateControls(true);
	}

	private void updateControls(boolean streamPlayerAvailable) {
		// Without a service the button is disabled but still shows the requested state.
		if (PlayerConnector.getPlayer().getService() == null) {
			Log.d(TAG, "control state not determinable");
			controlButton.setEnabled(false);
			controlButton.setSelected(streamPlayerAvailable);
		} else {
			Log.d(TAG,
					"control state is preparing="
							+ PlayerConnector.getPlayer().getService()
									.isBuffering() + ", playing="
							+ PlayerConnector.getPlayer().isPlaying());
			controlButton.setEnabled(true);
			controlButton.setSelected(streamPlayerAvailable);
		}
	}

	private void loadCoverImage(final PlayableDataObject playable) {
		// Posting to the main looper lets callers on any thread load the cover; the cover resource
		// serves as placeholder and error image.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
                Application.getInstance().getImageLoader()
                        .load(playable.getCover())
                        .placeholder(playable.getCoverResId(getContext()))
                        .error(playable.getCoverResId(getContext()))
                        .into(PlayerFragment.this.coverImage);
			}
		};
		mainHandler.post(myRunnable);
	}

	private void updateTitles(PlayableDataObject stream) {
		// A missing name falls back to the header name and a missing subtitle to a fixed German
		// label; the subtitle goes into the title view and the name into the artist view.
		String name = stream.getName();
		if (StringUtils.isEmpty(name))
			name = stream.getHeaderName();
		String subTitle = stream.getSubTitle();
		if (StringUtils.isEmpty(subTitle))
			subTitle = "Du hörst:";
		this.trackTitle.setText(subTitle);
		this.trackArtist.setText(name);
	}

	private void refreshPromoAndShare() {
		DataManager dm = Application.getDataManager();

		String promoImageUrl = null;

		// refresh action data (advertisement)
		final List<ActionDataObject> promos = dm.getData(
				"action", "action", null, ActionDataObject.class);
		// Each promo overwrites the fields, so the last non-empty image and link win;
		// promoOpensBrowser comes from the last promo whatever its URLs.
		for (ActionDataObject promo : promos) {
			this.promoOpensBrowser = promo.opensInBrowser();

			if (promo.getImageUrl() != null && !promo.getImageUrl().isEmpty()) {
				// set GUI
				promoImageUrl = promo.getImageUrl();
			}
			if (promo.getLinkUrl() != null && !promo.getLinkUrl().isEmpty()) {
				// click saved in promoUrl
				this.promoUrl = promo.getLinkUrl();
			}
		}

		// Without any image URL the banner is hidden, while promoUrl may still hold an older link.
		if (StringUtils.isEmpty(promoImageUrl)) {
			this.promoImage.setVisibility(View.GONE);
		} else {
			this.promoImage.setVisibility(View.VISIBLE);
			this.promoImage.setImageURL(promoImageUrl);
		}

		// refresh share data
		String shareTitle = null;
		String shareText = null;

		final List<ConfigDataObject> configs = Application.getDataManager()
				.getData("config", "config_share", null,
						ConfigDataObject.class);
		// "ShareTxt" feeds the title and "ShareUrl" the text of ShareInfo; missing entries stay
		// null.
		for (ConfigDataObject config : configs) {
			if ("ShareTxt".equals(config.getKeyOne())) {
				shareTitle = config.getKeyTwo();
			} else if ("ShareUrl".equals(config.getKeyOne())) {
				shareText = config.getKeyTwo();
			}
		}

		this.shareInfo = new ShareUtils.ShareInfo(shareTitle, shareText);
	}

	// endregion private PlayerFragment

	// region private StreamPagerAdapter
	public class StreamPagerAdapter extends PagerAdapter
			implements View.OnClickListener {

		final int defaultPageCount = 20;
		Context context;
		int paddingPx;
		Drawable activeBackground;
		Drawable inactiveBackground;

		int textColor;
		Typeface typeface;

		/**
		 * Page views in pager order, rebuilt by setStreams; instantiateItem and getCount read this
		 * list directly.
		 */
		private List<RelativeLayout> pageViews = null;

		StreamPagerAdapter(Context context,
				List<StreamDataObject> streams) {
			this.context = context;
			setStreams(streams);

			this.paddingPx = dpToPx(10);
			this.activeBackground = ContextCompat
					.getDrawable(context,
							AppResources.PlayerDrawable.background_rounded_corners_white);
			this.inactiveBackground = ContextCompat
					.getDrawable(context,
							AppResources.PlayerDrawable.background_rounded_corners_grey);
			this.textColor = getResources()
					.getColor(
							AppResources.Color.radio_gong_text_color_7);
			// Font file path comes from a string resource and is loaded from the app assets.
			this.typeface = Typeface.createFromAsset(context.getAssets(),
					getString(AppResources.StringRes.n1_font_light));
		}

		@SuppressWarnings("deprecation")
		public void highlightPage(int position, boolean activate) {

			// Indexes past the page list are only logged.
			if (position < this.pageViews.size()) {
				if (activate) {
					this.pageViews.get(position).setBackgroundDrawable(
							this.activeBackground);
				} else {
					this.pageViews.get(position).setBackgroundDrawable(
							this.inactiveBackground);

				}
			} else {
				Log.w("StreamIconsAdapter", "changeBackground streamviewsSize: "
						+ this.pageViews.size() + " - position: "
						+ position);
			}
		}

		@Override
		public int getCount() {
			return this.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are built once in setStreams and reused; each view is its own page key,
			// matching isViewFromObject.
			container.addView(this.pageViews.get(position), 0);
			return this.pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onClick(View v) {

			// A tap plays the shown stream unless that stream is already playing; the offset
			// follows the page layout, 0 for a single stream and 2 otherwise.
			if (PlayerConnector.getPlayer() != null) {
				if (PlayerConnector.getPlayer().isPlaying()) {
					int offset = streams.size() < 2 ? 0 : 2;

					if (streams.get(streamPager.getCurrentItem()
                            - offset)
                            .getKey()
                            .equals(
                                    PlayerConnector.getPlayer().getCurrentItem()
                                            .getKey())) {
						// this stream is already playing
					} else {
						playCurrentStream(false);
					}
				} else {
					playCurrentStream(false);
				}
			}
		}

		@SuppressWarnings("deprecation")
		public void setStreams(List<StreamDataObject> streams) {
			// The list is reused, so the pager sees the new count only at notifyDataSetChanged; a
			// null or empty list leaves zero pages and skips the notify.
			if (this.pageViews == null) {
				this.pageViews = new ArrayList<>();
			} else {
				this.pageViews.clear();
			}

			if (streams != null && streams.size() > 0) {
				for (StreamDataObject stream : streams) {
					Log.i(TAG, "streamlist: " + stream.getHeaderName());
				}

				// constant params
				RelativeLayout.LayoutParams lpPage = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.TRUE);
				lpTitle.addRule(RelativeLayout.CENTER_VERTICAL,
						RelativeLayout.TRUE);

				RelativeLayout viewSecondLast = null;
				TextView tvTitleSecondLast = null;

				// For N >= 2 the pages are [stream N-2, stream N-1, streams 0..N-1, stream 0,
				// stream 1], N + 4 in all; for example, 3 streams give 7 pages with the real ones
				// at 2 to 4.
				if (streams.size() >= 2) {
					viewSecondLast = new RelativeLayout(this.context);
					viewSecondLast.setLayoutParams(lpPage);
					viewSecondLast.setBackgroundDrawable(this.inactiveBackground);

					tvTitleSecondLast = new TextView(this.context);
					tvTitleSecondLast.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							20);
					tvTitleSecondLast.setTextColor(this.textColor);
					tvTitleSecondLast.setTypeface(this.typeface);
					tvTitleSecondLast.setGravity(Gravity.CENTER);
					tvTitleSecondLast.setLayoutParams(lpTitle);

					// Math.max keeps the index at zero or above.
					final String streamTitleSecondLast = streams.get(Math.max(
                            PlayerFragment.this.streams.size() - 2, 0))
                            .getHeaderName();
					if (streamTitleSecondLast != null) {
						tvTitleSecondLast.setText(streamTitleSecondLast);
					} else {
						Log.e(getTag(), "streamTitle not found");
					}
					viewSecondLast.addView(tvTitleSecondLast);

					this.pageViews.add(viewSecondLast);

					final RelativeLayout viewLast = new RelativeLayout(
							this.context);
					viewLast.setLayoutParams(lpPage);
					viewLast.setBackgroundDrawable(this.inactiveBackground);

					final TextView tvTitleLast = new TextView(this.context);
					tvTitleLast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					tvTitleLast.setTextColor(this.textColor);
					tvTitleLast.setTypeface(this.typeface);
					tvTitleLast.setGravity(Gravity.CENTER);
					tvTitleLast.setLayoutParams(lpTitle);

					final String streamTitleLast = streams.get(PlayerFragment.this
                            .streams.size() - 1).getHeaderName();
					if (streamTitleLast != null) {
						tvTitleLast.setText(streamTitleLast);
					} else {
						Log.e(getTag(), "streamTitle not found");
					}
					viewLast.addView(tvTitleLast);

					this.pageViews.add(viewLast);

					for (final StreamDataObject stream : streams) {
						final RelativeLayout view = new RelativeLayout(this.context);
						view.setLayoutParams(lpPage);
						view.setBackgroundDrawable(this.inactiveBackground);

						final TextView tvTitle = new TextView(this.context);
						tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						tvTitle.setTextColor(this.textColor);
						tvTitle.setTypeface(this.typeface);
						tvTitle.setGravity(Gravity.CENTER);
						tvTitle.setLayoutParams(lpTitle);

						final String streamTitle = stream.getHeaderName();
						if (streamTitle != null) {
							tvTitle.setText(streamTitle);
						} else {
							Log.e(getTag(), "streamTitle not found");
						}
						view.addView(tvTitle);

						// Only real stream pages get the click listener; the wrap copies do not
						// react to taps.
						view.setOnClickListener(this);

						this.pageViews.add(view);
					}
				}

				// page for the first stream
				final RelativeLayout viewOne = new RelativeLayout(this.context);
				viewOne.setLayoutParams(lpPage);

				// When project equals "n9o4beat", ignoring case, a color resource replaces the
				// rounded background.
				if(project != null){
					if (project.equalsIgnoreCase("n9o4beat")){
						viewOne.setBackgroundResource(AppResources.Color.trans_black);
					}
					else{
						viewOne.setBackground(this.inactiveBackground);
					}
				}
				else{
					viewOne.setBackground(this.inactiveBackground);
				}

				final TextView tvTitleOne = new TextView(this.context);
				tvTitleOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tvTitleOne.setTextColor(this.textColor);
				tvTitleOne.setTypeface(this.typeface);
				tvTitleOne.setGravity(Gravity.CENTER);
				tvTitleOne.setLayoutParams(lpTitle);

				final String streamTitleOne = streams.get(0).getHeaderName();
				if (streamTitleOne != null) {
					tvTitleOne.setText(streamTitleOne);
				} else {
					Log.e(getTag(), "streamTitle not found");
				}
				viewOne.addView(tvTitleOne);

				this.pageViews.add(viewOne);

				// The trailing copy of stream 1 completes the wrap, matching the leading two
				// copies.
				if (streams.size() >= 2) {
					RelativeLayout viewSecondTemp = new RelativeLayout(
							this.context);
					viewSecondTemp.setLayoutParams(lpPage);
					viewSecondTemp
							.setBackgroundDrawable(this.inactiveBackground);

					TextView tvTitleSecondTemp = new TextView(this.context);
					tvTitleSecondTemp
							.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					tvTitleSecondTemp.setTextColor(this.textColor);
					tvTitleSecondTemp.setTypeface(this.typeface);
					tvTitleSecondTemp.setGravity(Gravity.CENTER);
					tvTitleSecondTemp.setLayoutParams(lpTitle);

					final String streamTitleSecondTemp = streams.get(1).getHeaderName();
					if (streamTitleSecondTemp != null) {
						tvTitleSecondTemp.setText(streamTitleSecondTemp);
					} else {
						Log.e(getTag(), "streamTitle not found");
					}
					viewSecondTemp.addView(tvTitleSecondTemp);

					this.pageViews.add(viewSecondTemp);
					
				}

				notifyDataSetChanged();
			}
		}
	}

	// endregion private StreamPagerAdapter
}
