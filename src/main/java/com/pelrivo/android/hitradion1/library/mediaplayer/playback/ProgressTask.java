/*
 * Counts a playback position up by one roughly every second on a background thread. It reports
 * each step, and the end or cancellation, to a single PlaybackListener. setListener, setPosition
 * and setMax must be called before execution, because the callbacks dereference the listener and
 * the loop reads both numbers.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

import android.os.AsyncTask;
import android.util.Log;

public class ProgressTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "ProgressTask";
    private Integer position = 0;
    private Integer max = 0;
    private PlaybackListener listener;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    protected void notifyProgress(Integer... position) {
        super.onProgressUpdate(position);
        // Runs on the UI thread through onProgressUpdate and forwards only the first value
        // published.
        listener.onProgress(position[0]);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return countUp(voids);
    }

    // counts the position up by one about every second until max is passed
    protected Void countUp(Void... voids) {
        // The loop ends once the position passes max, so the last value published is max + 1; for
        // example, from 0 with max 3 it publishes 1, 2, 3 and 4.
        while (!isCancelled() && position <= max) {
            try {
                Thread.sleep(999);
                position++;
                publishProgress(position);
            } catch (InterruptedException ex) {
                // An interrupt from cancel(true) lands here; the loop then checks isCancelled and
                // exits.
                Log.d(TAG, "got canceled while running.");
            }
        }
        return null;
    }

    protected void notifyComplete(Void result) {
        super.onPostExecute(result);
        listener.onComplete();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the listener
        // gets exactly one of onCancel or onComplete.
        listener.onCancel();
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyComplete(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notifyProgress(values);
    }
}
