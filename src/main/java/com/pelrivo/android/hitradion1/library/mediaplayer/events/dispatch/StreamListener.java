/*
 * Receives playback callbacks from ExoPlayerService, is registered by PlayerConnector, and turns
 * them into controller notifications. A start marks the stream stalled, reports it playing and
 * changed, and records the buffered position on Adjustable items. Ending, pausing, stopping and
 * errors all pass through finishStream. finishStream clears the stall, reports progress, releases
 * the player lock and, for AUDIO items, calls playCurrent on the controller.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.events.dispatch;

import android.os.Handler;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.audio.Adjustable;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.library.util.PlayerLock;
import com.pelrivo.media.library.service.ExoPlayerService;

public class StreamListener implements ExoPlayerService.PlaybackCallback
{
    private static final String TAG = "StreamListener";

    @Override
    public void onPlaybackStarted()
    {
        try
        {
            PlayableDataObject data = PlayerConnector.getPlayer().getQueue().getData();

            PlayerConnector.getPlayer().getQueue().setStalled(true);

            PlayerConnector.getPlayer().notifyStreamChanged(data, true);

            PlayerConnector.getPlayer().notifyItemChanged(data);
            if(data instanceof Adjustable)
            {
                ((Adjustable)data).setVolume((int) PlayerConnector.getPlayer().getService().getBufferedPosition() / 1000);
            }

            Log.v(TAG, "onStreamStart");
        }
        catch(Exception ex)
        {
            Log.w(TAG, ex);
        }
    }

    @Override
    public void onPlaybackEnded()
    {
        Log.v(TAG, "onStreamComplete");

        finishStream(true);
    }

    @Override
    public void onBuffering()
    {
        // Unlike the other handlers this path is not wrapped in try, so exceptions reach the
        // calling service.
        Log.v(TAG, "onStreamBuffering");

        PlayableDataObject data = PlayerConnector.getPlayer().getQueue().getData();
        PlayerConnector.getPlayer().notifyStreamChanged(data, false);
    }

    @Override
    public void onError(Exception ex)
    {
        // The player is stopped and restarted before finishStream, so progress is reported with
        // finished false.
        PlayerConnector.getPlayer().stop();
        PlayerConnector.getPlayer().restartFromApplication();

        finishStream(false);

        Log.e(TAG, "onStreamError: " + ex.getMessage());
    }

    @Override
    public void onPaused()
    {
        Log.v(TAG, "onStreamPause");

        // new Handler() uses the calling thread's Looper, so this callback must arrive on a thread
        // that has one. The notification is shown 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayerConnector.getNotifier().show();
            }
        }, 100);

        finishStream(false);
    }

    @Override
    public void onStopped()
    {
        Log.v(TAG, "onStreamStop");

        if(
                PlayerConnector.getPlayer() != null
                        && PlayerConnector.getPlayer().getCurrentItem() != null
                        && PlayerConnector.getPlayer().getCurrentItem().getType() == MediaType.LIVE
                )
        {
            ((StreamDataObject) PlayerConnector.getPlayer().getCurrentItem()).setPlaying(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(PlayerConnector.getNotifier() != null)
                {
                    PlayerConnector.getNotifier().show();
                }
            }
        }, 100);

        finishStream(false);
    }

    private void finishStream(boolean finished)
    {
        try
        {
            // Uses the controller's MediaInfoBuilder item; if that is null, getType throws and the
            // catch absorbs it.
            PlayableDataObject data = PlayerConnector.getPlayer().getQueue().getData();

            PlayerConnector.getPlayer().getQueue().setStalled(false);
            PlayerConnector.getPlayer().notifyProgressChanged(data, finished);

            // The player lock is removed only when present, and apply() persists the change.
            if (PlayerLock.contains(Application.getInstance().getString(AppResources.StringRes.player_lock)))
            {
                PlayerLock.remove(Application.getInstance().getString(AppResources.StringRes.player_lock));
                PlayerLock.apply();
            }

            // playCurrent() on the controller is called for AUDIO items only.
            if (data.getType() == MediaType.AUDIO)
            {
                PlayerConnector.getPlayer().playCurrent();
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex);
        }
    }
}
