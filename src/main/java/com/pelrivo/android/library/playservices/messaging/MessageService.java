/*
 * Receives Firebase Cloud Messaging messages and token updates on behalf of an app-specific
 * subclass. Each incoming message is first offered to all registered filters. Only when none
 * matches does the subclass build a notification, which is then posted. New tokens are saved
 * through Registration before the subclass hook onToken runs.
 */
package com.pelrivo.android.library.playservices.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.library.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MessageService extends FirebaseMessagingService {

    private static final String TAG = "MessageService";

    private NotificationManager notificationManager;

    /**
     * Static, so filters added from any screen apply to whichever service instance gets the
     * message. The copy-on-write list allows adding or removing filters during iteration.
     */
    private static List<MessageFilter> filters = new CopyOnWriteArrayList<MessageFilter>();

    @Override
    public void onCreate() {
        Logger.verbose(TAG, "enter onCreate");
        super.onCreate();
    }

    /** a filter (e.g. the screen in front) that takes messages before they become notifications */
    public static void addFilter(MessageFilter filter) {
        filters.add(filter);
    }

    public static void removeFilter(MessageFilter filter) {
        filters.remove(filter);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }
        Logger.debug(TAG, "Received: " + message.toString());
        boolean isMatched = false;
        for (MessageFilter filter : filters) {
            // Compound OR still evaluates matches on every filter, so each filter sees the message
            // even after one has matched.
            isMatched |= filter.matches(message);
        }
        if (!isMatched) {
            showNotification(message);
        }
    }

    private void showNotification(RemoteMessage message) {
        Notification notification = buildNotification(message);
        if (notification == null) {
            Logger.info(TAG, "do not send notification as retrieved as null from app");
            return;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the notification id is fixed, each new notification from this service replaces
        // the previous one instead of adding another.
        notificationManager.notify(101, notification);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stores the token before calling onToken, so the subclass can already read it through
        // Registration.getRegistrationId.
        Registration.storeRegistrationId(this, token);
        onToken(token);
    }

    protected abstract Notification buildNotification(RemoteMessage message);

    protected abstract void onToken(String token);

    public interface MessageFilter {
        boolean matches(RemoteMessage message);
    }
}
