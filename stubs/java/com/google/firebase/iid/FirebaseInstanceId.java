// Stand-in for Firebase's FirebaseInstanceId, because Firebase is not served here.
// The token is made once per install (a random UUID) and kept in the app's SharedPreferences. It hands back Play
// services' real Task (play-services-tasks), failed when the token could not be kept.
// As with the real one, the instance belongs to the default FirebaseApp (made anew when the app is initialized anew).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null || instance.context != FirebaseApp.getInstance().getApplicationContext()) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (!preferences.edit().putString("token", token).commit()) {
                return Tasks.forException(new IOException("the token could not be stored"));
            }
        }
        final String result = token;
        // The task is already complete; Firebase's finishes later, off the calling thread.
        return Tasks.forResult((InstanceIdResult) () -> result);
    }
}
