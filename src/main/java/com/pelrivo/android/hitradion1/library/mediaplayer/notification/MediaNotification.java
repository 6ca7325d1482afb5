/*
 * Builds and posts the player's media-style notification through one shared instance, so callers
 * first run getInstance().setContext(context) before any build, show or getter. show() posts once,
 * while update() and refresh() re-post under the same id. Each post rebuilds through
 * buildNotification, which reads player and playlist state from PlayerConnector to choose the
 * buttons. Title, subtitle and both icons fall back lazily to app resources, and artwork is
 * fetched on a worker thread and handed back on the main thread through setLargeIcon, which
 * re-posts while the notification is shown. Button taps and dismissal go as broadcasts to
 * MediaActionReceiver.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.notification;

import org.apache.commons.lang3.StringUtils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.squareup.picasso.Picasso;
import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.notification.receiver.MediaActionReceiver;
import com.pelrivo.media.library.service.ExoPlayerService;

import java.util.ArrayList;

public class MediaNotification {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static MediaNotification instance;
    /**
     * Static and assigned on each post; while it is still null (nothing posted yet),
     * updateShownState leaves the shown flag untouched.
     */
    private static NotificationManager notificationManager;
    /**
     * Every notify call and the lookup in updateShownState use this one id, so each post replaces
     * the notification already on screen instead of adding another.
     */
    private static int notificationId = 1;
    /**
     * Must be set before building or calling the title, subtitle or icon getters, since they all
     * read resources through it.
     */
    private Context context;
    private int iconRes = 0;
    boolean pending = false;
    /**
     * Gates show(): show posts only while this is false and then sets it, and update() clears it,
     * so the next show posts again.
     */
    private boolean posted = false;

    public static MediaNotification getInstance(){
        if (instance == null){
            instance = new MediaNotification();
        }
        return instance;
    }
    /**
     * Returns this so the call can be chained straight after getInstance().
     */
    public MediaNotification setContext(Context context) {
        this.context = context;
        return this;
    }



    /**
     * Last successfully built notification; buildNotification returns it when a build throws or
     * the platform is below Lollipop, so it can be null before the first good build.
     */
    private Notification notification;

    private String title;

    private String subtitle;

    private Bitmap largeIcon; //large icon shown on the notification

    private String artworkUrl; //url to load the large icon from

    /**
     * Set after each post, cleared by markDismissed and by updateShownState when the id is no
     * longer active; setLargeIcon and refresh use it to decide whether to re-post.
     */
    private boolean shown;

    /**
     * Created on the first build and then reused, so every rebuilt notification points at the same
     * session token.
     */
    private MediaSession mediaSession; //the one session the notification shows






    /**
     * Create a MediaStyle notification
     *
     * @return the built notification, or the last one built if building fails
     */
    public Notification buildNotification() {

        try {
            // Below Lollipop nothing is built and the method falls through to return the stored
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Pending broadcast intent for the action receiver, not used further
                Intent mainIntent = new Intent(context, MediaActionReceiver.class);
                PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //Determine what kind of action buttons to show
                ArrayList<Notification.Action.Builder> actions = new ArrayList<>();

                //If the player isn't current, show a single PLAY action button
                if (!PlayerConnector.getInstance().getPlayer().isCurrent()) {
                    actions = buildPlayActions();
                } else if ( PlayerConnector.getInstance().getPlaylist().getCurrentItem().isSeekable()) { //Otherwise if this item is seek-able, we can show normal notification play buttons
                    actions = buildPlaybackActions();
                } else { //Otherwise show a single stop button
                    actions = buildCastActions();
                }

                //Instantiate our notification builder
                Notification.Builder builder = new Notification.Builder(context);

                //Set our content pending intent
                Intent playerIntent = new Intent(context, MainActivity.class);
                // Tapping the notification body opens MainActivity.
                PendingIntent playIntent = PendingIntent.getActivity(context, 0, playerIntent, 0);
                builder.setContentIntent(playIntent);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC).setSmallIcon(getIconRes());

                //Add notification action buttons
                for (int i = 0; i < actions.size(); i++) {
                    builder.addAction(actions.get(i).build());
                }

                //Show the middle action in the compact view
                int compactIndex = actions.size() / 2;

                //Set Media Style Style
                if (mediaSession == null) {
                    mediaSession = new MediaSession(context, ExoPlayerService.class.getSimpleName());
                }
                // MediaStyle ties the notification to the session token so the system can show it
                // as media controls.
                Notification.MediaStyle style = new Notification.MediaStyle()
                        .setShowActionsInCompactView(compactIndex)
                        .setMediaSession(mediaSession.getSessionToken());

                builder.setStyle(style);
                builder.setContentTitle(getTitle());
                builder.setContentText(getSubtitle());
                builder.setLargeIcon(getLargeIcon());

                //Show notification underneath status bar until the player has stopped/finished playback, then give notification dismissible
                builder.setOngoing(PlayerConnector.getInstance().getPlayer() != null && PlayerConnector.getInstance().getPlayer().isCurrent());
                builder.setAutoCancel(!(PlayerConnector.getInstance().getPlayer() != null && PlayerConnector.getInstance().getPlayer().isCurrent()));

                //Hide the notification timestamp
                builder.setShowWhen(false);
                // Android O and later require a channel id on the builder; this one is a fixed
                // string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String mediaChannelId = "10001";
                    builder.setChannelId(mediaChannelId);
                }

                //Notify the receiver when the notification is dismissed
                Intent deleteIntent = new Intent(context, MediaActionReceiver.class);
                deleteIntent.setAction("mediaplayer.cleared");
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                //Build the notification

                Notification note = builder.build();
                notification = note;
                return note;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.notification;
    }

    /**
     * Adds our notification to the notification bar, everything initialized at this point
     */
    public void show() {
        // Posts only when not already posted, but updateShownState below runs on every call to
        // resync the shown flag.
        if (!posted) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, this.buildNotification());
                    shown = true;
                    posted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateShownState();
    }

    /**
     * Updates the notification with a new icon, changed state, etc
     */
    public void update() {
        // Unlike show(), this posts unconditionally, replacing the notification under the same id
        // with a freshly built one.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, this.buildNotification());
                shown = true;
                posted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One Play button, used when the player is not current.
     */
    private ArrayList<Notification.Action.Builder> buildPlayActions() {
        ArrayList<Notification.Action.Builder> actions = new ArrayList<>();
        actions.add(playAction());
        return actions;
    }

    /**
     * Three buttons in display order, which puts Pause at the compact index 1.
     */
    private ArrayList<Notification.Action.Builder> buildPlaybackActions() {
        ArrayList<Notification.Action.Builder> actions = new ArrayList<>();
        actions.add(skipBackAction());
        actions.add(pauseAction());
        actions.add(skipForwardAction());

        return actions;
    }

    /**
     * One Stop button, used when the current item cannot be seeked.
     */
    private ArrayList<Notification.Action.Builder> buildCastActions() {
        ArrayList<Notification.Action.Builder> actions = new ArrayList<>();
        actions.add(stopAction());
        return actions;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action.Builder playAction() {
        return createAction("mediaplayer.play", AppResources.Drawable.notification_play, "Play");
    }
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action.Builder stopAction() {
        return createAction("mediaplayer.stop_cast", AppResources.Drawable.notification_stop, "Stop");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action.Builder pauseAction() {
        return createAction("mediaplayer.pause", AppResources.Drawable.notification_pause, "Pause");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action.Builder skipForwardAction() {
        return createAction("mediaplayer.skip.forward", AppResources.Drawable.notification_skip_forwards, "Skip Forward");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action.Builder skipBackAction() {
        return createAction("mediaplayer.skip.back", AppResources.Drawable.notification_skip_back, "Skip Back");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action.Builder createAction(String action, int drawable, CharSequence title) {
        Intent intent = new Intent(context, MediaActionReceiver.class);
        intent.setAction(action);
        PendingIntent buttonIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Action.Builder(drawable, title, buttonIntent);
    }

    /**
     * Re-posts the notification if it is shown with an active item, or if the player is active
     */
    public void refresh() {
            try {
                // && binds tighter than ||, so this re-posts when (there is an active item and the
                // notification is shown) or the player is active.
                if (PlayerConnector.getInstance().getActiveItem()!= null && shown || PlayerConnector.getInstance().isActive()) {
                    update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }
    public int getNotificationId() {
        return notificationId;
    }
    public String getTitle() {
        // Null or empty titles are replaced by the default string resource and cached, so
        // setTitle(null) restores the default at the next read.
        if (this.title == null || this.title.isEmpty()) {
            this.title = context.getString(AppResources.StringRes.player_notification_title);
        }
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        // Same fallback as the title, using the app name resource.
        if (this.subtitle == null || this.subtitle.isEmpty()) {
            this.subtitle = context.getString(AppResources.StringRes.app_name);
        }
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getIconRes() {
        // Zero means unset; the default small icon is chosen on first read and kept.
        if (this.iconRes == 0) {
            this.iconRes = AppResources.Drawable.ic_notification;
        }
        return this.iconRes;
    }

    public Bitmap getLargeIcon() {
        // Decoded from the default large drawable once and cached; setLargeIcon(null) makes the
        // next build decode it again.
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), AppResources.Drawable.ic_notification_large);
        }
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        // Before the notification is shown the bitmap is only stored and used at the next build;
        // afterwards refresh re-posts it right away.
        if (shown) {
            refresh();
        }
    }

    public void loadLargeIcon(final int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Zero or negative ids clear the icon, so the next build falls back to the default
            // large icon.
            if (resId <= 0) {
                setLargeIcon(null);
            } else {
                // Picasso's get() blocks, so the load runs on a new thread; if it fails, the
                // default large drawable is used in its place.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Load our large icon bitmap from resource
                            final Bitmap bitmap = Picasso.with(context)
                                    .load(resId)
                                    .error(AppResources.Drawable.ic_notification_large)
                                    .get();

                            // Hands the bitmap back to the main looper so setLargeIcon and any
                            // re-post run on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setLargeIcon(bitmap);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    /**
     * Works like loadLargeIcon but from a URL, and remembers the URL; StringUtils.isEmpty treats
     * null and "" alike, both clearing the icon.
     */
    public void setArtworkUrl(final String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.artworkUrl = url;
            if (StringUtils.isEmpty(url)) {
                setLargeIcon(null);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Load our large icon bitmap from the url
                            final Bitmap bitmap = Picasso.with(context)
                                    .load(url)
                                    .error(AppResources.Drawable.ic_notification_large)
                                    .get();

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setLargeIcon(bitmap);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    private void updateShownState() {
        if (notificationManager!=null) {
            // Android M and later can list active notifications, so shown becomes true only if one
            // carries this id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                shown = false;
                for (int i = 0; i < notifications.length; i++) {
                    if (notifications[i].getId() == notificationId) {
                        shown = true;
                    }
                }
            } else {
                // Earlier versions cannot query active notifications, so the flag is cleared.
                shown = false;
            }
        }
    }
    /**
     * Called from the receiver when the user dismisses the notification.
     */
    public void markDismissed() {
        this.shown = false;
    }
}
