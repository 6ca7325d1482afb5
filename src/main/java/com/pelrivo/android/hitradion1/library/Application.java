package com.pelrivo.android.hitradion1.library;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.fragment.PlayerFragment;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.util.AppVersion;
import com.pelrivo.android.library.util.Preferences;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The app's android.app.Application: holds the data manager, the player's current item and what the
 * screens share (icons, sizes, whether an activity is in front).
 */
public class Application extends android.app.Application {

    private static final String TAG = "Application";

    /** the bitmap size the app scales down to before it shows or sends a picture */
    private static final int MAX_BITMAP_SIZE = 2048;

    /**
     * Set in onCreate. The static getters that dereference it throw NullPointerException when
     * called earlier, for example from a ContentProvider's onCreate, which runs before
     * Application.onCreate.
     */
    private static Application instance = null;
    private static DataManager dataManager = null;
    /**
     * Counts the activities between activityResumed and activityPaused. Every activity must call
     * each of the two exactly once, or updates stop too early or never stop.
     */
    private static int resumedActivities = 0;

    private Activity mainActivity = null;
    private PlayableDataObject currentPlayable = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so later steps of onCreate can already use getInstance.
        instance = this;
        FirebaseApp.initializeApp(this);
        try {
            // This looks up the app's own package. If the lookup fails, only the version stays
            // unset and startup goes on.
            AppVersion.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info", e);
        }
        dataManager = new DataManager(this, getString(R.string.data_config_file));
        // Channels exist from API 26 on. Creating them on every start does not duplicate them, and
        // the user's settings for an existing channel are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channels the player's ("10001") and the push messages' notifications are posted to
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The player's notifications must be posted with this same literal id.
            notificationManager.createNotificationChannel(new NotificationChannel("10001",
                    getString(R.string.notification_channel_player), NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.default_notification_push_channel_id),
                    getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static Application getInstance() {
        return instance;
    }

    public static DataManager getDataManager() {
        return dataManager;
    }

    /** the backend URL for a data type: {para} stands for the query (typ, subtyp, ver) */
    public static String getDataUrlTemplate() {
        return instance.getString(R.string.data_url_template);
    }

    public static TabIcons getTabIcons() {
        return new TabIcons(instance);
    }

    public static NotificationConfig getNotificationConfig() {
        return new NotificationConfig();
    }

    /** @return width and height of the screen in pixels */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /** @return the largest width and height of a bitmap the app shows or sends */
    public static int[] getMaxBitmapSize() {
        return new int[] {MAX_BITMAP_SIZE, MAX_BITMAP_SIZE};
    }

    public static boolean isInForeground() {
        return resumedActivities > 0;
    }

    /** an activity is in front: the content is kept up to date meanwhile */
    public void activityResumed() {
        resumedActivities++;
        // Called on every resume, even while updates already run. Android pauses the old activity
        // before resuming the new one, so a switch between activities counts 1 → 0 → 1 and stops,
        // then restarts, the updates.
        dataManager.startUpdates();
    }

    public void activityPaused() {
        // Clamped at 0. An unmatched pause would otherwise leave -1, and the next resume would
        // only reach 0, so the app would report that no activity is in front.
        resumedActivities = Math.max(0, resumedActivities - 1);
        if (resumedActivities == 0) {
            dataManager.stopUpdates();
        }
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public Picasso getImageLoader() {
        // Picasso.with returns one shared instance, so calling this often does not build new
        // loaders.
        return Picasso.with(this);
    }

    /** @return the stream played last, else the first of the stream list; null while no streams are loaded */
    public StreamDataObject getSelectedStream() {
        // Only rows whose k2 is NULL or empty count as streams here. ORDER BY sort makes the
        // fallback the stream with the lowest sort.
        List<StreamDataObject> streams = dataManager.queryData("db",
                "SELECT * FROM data WHERE typ='stream' AND (k2 is NULL OR k2 = '') ORDER BY sort",
                StreamDataObject.class);
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        // If no key was saved, or the saved key is no longer in the list, the loop finds nothing
        // and the first stream is returned.
        String lastStreamKey = Preferences.getString(this, "LAST_PLAYED_STREAM");
        for (StreamDataObject stream : streams) {
            if (stream.getKey().equals(lastStreamKey)) {
                return stream;
            }
        }
        return streams.get(0);
    }

    public void setCurrentDataObject(PlayableDataObject playable) {
        this.currentPlayable = playable;
    }

    public PlayableDataObject getCurrentPlayable() {
        return currentPlayable;
    }

    /** the player screen is shown: connect to the playback service (auto start waits for it) */
    public void onPlayerViewAttached() {
        // Binds only once, because the player screen may attach again while the first bind is
        // pending or done.
        if (!PlayerConnector.bindRequested) {
            PlayerConnector.bind(this);
        }
    }

    /** the sleep timer's alarm: stop the playback and mark the timer inactive */
    public void onSleepTimerExpired() {
        PlayerConnector.getPlayer().stop();
        // Both keys are written together, so the stored state reads as no timer and no time left.
        getSharedPreferences("de.hitradio.n1", Context.MODE_PRIVATE).edit()
                .putBoolean("SLEEPTIMER_ACTIVE", false)
                .putInt("SLEEPTIMER_REMAINING_TIME", 0)
                .apply();
        // a player screen that is shown stops counting and shows the timer inactive
        PlayerFragment.handler.removeCallbacksAndMessages(null);
        // These static fields are null while no player screen has set them, so each is checked
        // before use.
        if (PlayerFragment.sleeptimerDialog != null) {
            PlayerFragment.sleeptimerDialog.dismiss();
        }
        if (PlayerFragment.sleeptimerIcon != null) {
            PlayerFragment.sleeptimerIcon.setImageResource(R.drawable.icon_sleeptimer_unselected);
        }
    }

    public static class TabIcons {
        private final Context context;

        TabIcons(Context context) {
            this.context = context;
        }

        public int getSelectedIconId(String tabId) {
            // getIdentifier returns 0 when no drawable has that name. For example, tab id "abc"
            // looks up "menuicon_abc_selected".
            return context.getResources().getIdentifier("menuicon_" + tabId + "_selected", "drawable", context.getPackageName());
        }

        public int getUnselectedIconId(String tabId) {
            return context.getResources().getIdentifier("menuicon_" + tabId + "_unselected", "drawable", context.getPackageName());
        }
    }

    public static class NotificationConfig {
        public int getSmallIconId() {
            return R.drawable.ic_notification;
        }

        public int getLargeIconId() {
            return R.drawable.ic_notification_large;
        }
    }
}
