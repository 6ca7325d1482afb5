/*
 * Records microphone audio into one file path and plays the same file back, keeping a single state
 * (None, Recording or Playing) and telling registered AudioStateListener objects about each start
 * and stop. Static helpers create a timestamped file under a Music subfolder and format
 * millisecond durations as minutes:seconds. The instance registers itself as the player's
 * completion listener and the recorder's error listener. As a result, the end of playback goes
 * through stopPlayback, and a recorder error goes through stopRecording. Recording start and stop
 * are serialized on a private lock; playback methods and listener registration are not.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioRecorderPlayer implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener {

	private static final String TAG = AudioRecorderPlayer.class.getSimpleName();
    private String filename = null;

    public enum PlaybackState{
        None, Recording, Playing
    }

    private final Object lock = new Object();

    /**
     * Listeners are called in registration order; a listener added twice is called twice.
     */
    List<AudioStateListener> listeners = new ArrayList<AudioStateListener>();

	public AudioRecorderPlayer(String filename) {
        this.filename = filename;
	}


    /**
     * The file name is tag plus "_" plus a 14-digit timestamp, or the timestamp alone when tag is
     * null or empty. createTempFile then appends random digits and ".mpg4", so "memo" gives
     * "memo_<timestamp><digits>.mpg4". Returns null when the file cannot be created.
     */
    public static File createAudioFile(String folder, String tag) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String audioFileName = (tag==null||tag.isEmpty()?"":tag+"_") + timestamp;

        File storageDir = getStorageDirectory(folder);

        File audioFile = null;
        if(storageDir!=null) {
            try {
                audioFile = File.createTempFile(audioFileName, ".mpg4", storageDir);
                Log.d(TAG, "use audio file: " + audioFile.getAbsolutePath());
            } catch (Exception e) {
                Log.i(TAG, "cannot create temp file in: " + storageDir + "/" + audioFileName);
                return null;
            }
        }
        return audioFile;
    }

    /**
     * Uses the public Music directory when external storage is mounted, else the data directory,
     * then appends folder. The mkdirs result is not checked, so a failure only shows when
     * createTempFile throws.
     */
    private static File getStorageDirectory(String folder) {
        String state = Environment.getExternalStorageState();
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC);
        } else {
            dir = Environment.getDataDirectory().getAbsoluteFile();
        }
        File storageDir = new File(dir.getAbsolutePath()+"/"+folder);
        storageDir.mkdirs();
        return storageDir;
    }


    /**
     * Minutes come from whole minutes, seconds from total seconds minus those minutes: 125000 ms
     * gives 2 and 125-120=5, printed "2:05". Minutes are not capped, so 75 minutes prints "75:00".
     */
    public static String formatDuration(long duration) {
        if(duration<0) return "0:00";
        return String.format("%01d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration)-                                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayback();
    }


    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        stopRecording();
    }

    public String getFilename(){
        return filename;
    }

    public PlaybackState getState(){
        return state;
    }

    public void addListener(AudioStateListener l){
        listeners.add(l);
    }

    /**
     * Only reached from stopPlayback when a player existed, so listeners hear one
     * onPlaybackStopped per released player.
     */
    private void resetPlayback(){
        playbackStartTime = -1;
        state = PlaybackState.None;
        for(AudioStateListener l : listeners){
            l.onPlaybackStopped();
        }
    }

    private MediaRecorder                   recorder            = null;
    private MediaPlayer                     player              = null;
    private PlaybackState                   state               = PlaybackState.None;


    /**
     * -1 marks "not running" for both start times; getElapsedRecordingTime relies on this for
     * recording.
     */
    private long                playbackStartTime       = -1;
    private long                recordStartTime         = -1;
    /**
     * Wall-clock milliseconds between the start and stop of the most recent recording.
     */
    private long                lastRecordingDuration   = -1;

    /**
     * Returns silently when filename is null. prepare() blocks until the file is ready; listeners
     * hear onPlaybackStarted only after start() succeeds.
     */
    public void startPlayback() {
        if(filename==null) return;
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(filename);
			player.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			// On this path listeners receive onPlaybackStopped without an earlier
			// onPlaybackStarted.
			stopPlayback();
			return;
		}
        player.setOnCompletionListener(this);
		player.start();
        playbackStartTime = System.currentTimeMillis();
        state = PlaybackState.Playing;
        for(AudioStateListener l : listeners){
            l.onPlaybackStarted();
        }
	}

	/**
	 * A no-op when no player exists, so repeated calls notify listeners once.
	 */
	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
            resetPlayback();
		}
	}

    public void startRecording() {
        synchronized (lock) {
            Log.d(TAG, "startRecording() - start");

            if(filename==null){
                Log.d(TAG, "filename no set");
                return;
            }

            // MediaRecorder requires the audio source before the output format and the format
            // before the encoder, so these setters must stay in this order. The recording is AAC
            // in MPEG-4 at 96 kbps and 44.1 kHz.
            recorder = new MediaRecorder();
            recorder.setOnErrorListener(this);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(filename);

            try {
                recorder.prepare();
                recorder.start();
                recordStartTime = System.currentTimeMillis();
                state = PlaybackState.Recording;
                for (AudioStateListener l : listeners) {
                    l.onRecordingStarted();
                }
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                recorder.release();
                recorder = null;
            }
            Log.d(TAG, "startRecording() - end");
        }
    }

	public void stopRecording() {
        synchronized (lock) {
            Log.d(TAG, "stopRecording() - start");
            if (recorder == null) {
                Log.d(TAG, "recorder is not instantiated");
                return;
            }

            // stop() can throw, for example when almost no audio was captured; catching it lets
            // release, state reset and notification still run.
            try {
                recorder.stop();
            } catch (Exception e) {
                Log.d(TAG, "mRecorder.stop() - error");
                e.printStackTrace();
            }
            // The time is taken before release, so release time is not counted: a start at 10000
            // and a stop at 13500 give a duration of 3500.
            long t0 = System.currentTimeMillis();
            recorder.release();

            recorder = null;
            state = PlaybackState.None;
            lastRecordingDuration = t0-recordStartTime;
            recordStartTime = -1;

            for (AudioStateListener l : listeners) {
                l.onRecordingStopped();
            }
            Log.d(TAG, "stopRecording() - end");
        }
	}

    /**
     * Returns -1 when not recording, else the milliseconds since startRecording succeeded.
     */
    public long getElapsedRecordingTime(){
        if(recordStartTime==-1) return -1;
        return System.currentTimeMillis() - recordStartTime;
    }
}
