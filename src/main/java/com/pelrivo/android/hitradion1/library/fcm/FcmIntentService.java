/*
 * Builds the notification for an incoming push message and resends the push registration when the
 * token changes. If the stored PUSH_ENABLED flag is off, it sends a registration with reg_main set
 * to 0 and returns null instead of a notification. Otherwise every data pair goes into the extras
 * of a MainActivity intent behind the tap action, the title comes from "title" and the text from
 * "message" or else "body", and a channel is set on Android O and later.
 */
package com.pelrivo.android.hitradion1.library.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.library.playservices.messaging.MessageService;
import com.pelrivo.android.library.util.Preferences;

import java.util.Map;

public class FcmIntentService extends MessageService {

    private static final String TAG = FcmIntentService.class.getSimpleName();

    @Override
    protected Notification buildNotification(RemoteMessage message) {
        try {
            // If reading the preference throws, the error is only printed and a notification is
            // still built, as if push were enabled.
            if (!Preferences.getBoolean(FcmIntentService.this, "PUSH_ENABLED", true)) {
                PushRegistrar.register(FcmIntentService.this, false);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, MainActivity.class);

        // put params into intent
        Bundle b = new Bundle();
        // Each data pair is copied as a string extra, so MainActivity receives the whole payload
        // when the notification is tapped.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            b.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtras(b);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(Application.getNotificationConfig().getSmallIconId())
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, so a newer message's extras replace those of an earlier notification
        // still on screen.
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A drawable that is not a BitmapDrawable throws ClassCastException, which the general
            // catch logs; the notification is then shown without a large icon.
            Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(Application.getNotificationConfig().getLargeIconId())).getBitmap();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException while getting large notification bitmap", e);
        } catch (Exception e) {
            Log.e(TAG, "error while getting large notification bitmap", e);
        }
        // cast selects the CharSequence overload, not the String one used for the channel id
        if (message.getData().containsKey("title")) {
            builder.setContentTitle((CharSequence) message.getData().get("title"));
        }
        // "message" takes precedence over "body"; if neither key is present the notification has a
        // title at most and no text.
        if (message.getData().containsKey("message")) {
            String body = message.getData().get("message");
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentText(body);
        } else if (message.getData().containsKey("body")) {
            String body = message.getData().get("body");
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentText(body);
        }

        // From Android O on, a notification needs a channel, so the channel id comes from
        // resources only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(AppResources.StringRes.default_notification_push_channel_id));
        }

        return builder.setContentIntent(launchIntent).build();
    }

    @Override
    protected void onToken(String token) {
        Log.d(TAG, "new Token: "+token);
        // A new token is always reported, and reg_main follows the stored preference, which counts
        // as on when unset.
        if (!Preferences.getBoolean(this, "PUSH_ENABLED", true)) {
            PushRegistrar.register(FcmIntentService.this, false);
        } else {
            PushRegistrar.register(FcmIntentService.this, true);
        }
    }
}
