/*
 * Handles the broadcasts sent by the media notification's buttons and its delete intent, switching
 * on the action string and forwarding to PlayerConnector. Play starts the player with the
 * application context, Pause and Stop both call stop(), and rewind and forward seek by 30 in
 * either direction when allowed. Dismissal is passed on to the connector's notifier.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;

public class MediaActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A string switch compares with equals; an action that matches no case does nothing.
        switch (intent.getAction()) {
            case "mediaplayer.play":
                if (PlayerConnector.getInstance().getPlayer() != null) {
                    // Uses the application context rather than the receiver's context, which is
                    // only valid during this call.
                    PlayerConnector.getInstance().getPlayer().play(Application.getInstance().getApplicationContext());
                }
                break;
            case "mediaplayer.pause":
                if (PlayerConnector.getInstance().getPlayer() != null) {
                    PlayerConnector.getInstance().getPlayer().stop();
                }
                break;
            case "mediaplayer.stop_cast":
                if (PlayerConnector.getInstance().getPlayer() != null) {
                    PlayerConnector.getInstance().getPlayer().stop();
                }
                break;
            case "mediaplayer.skip.back":
                break;
            case "mediaplayer.skip.forward":
                break;
            case "mediaplayer.rewind":
                // Seeks only when the current item is seekable and playback is running; -30 moves
                // back and 30 in the next case moves forward.
                if (PlayerConnector.getInstance().getPlaylist().getCurrentItem().isSeekable() && PlayerConnector.getInstance().isPlaying()) {
                    PlayerConnector.getInstance().seekBy(-30);
                }
                break;
            case "mediaplayer.forward":
                if (PlayerConnector.getInstance().getPlaylist().getCurrentItem().isSeekable() && PlayerConnector.getInstance().isPlaying()) {
                    PlayerConnector.getInstance().seekBy(30);
                }
                break;
            case "mediaplayer.cleared":
                // Matches the delete intent set on the notification, so the shown flag is cleared
                // when the user swipes it away.
                if (PlayerConnector.getInstance().getNotifier() != null) {
                    PlayerConnector.getInstance().getNotifier().markDismissed();
                }
                break;
        }

    }
}
