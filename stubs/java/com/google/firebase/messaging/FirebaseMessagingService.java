// Stand-in for Firebase's FirebaseMessagingService, because Firebase is not served here.
// No messaging backend reaches this machine: the host (a test, the start) calls onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when a message is received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new token for the default Firebase project is generated. */
    public void onNewToken(String token) {
    }
}
