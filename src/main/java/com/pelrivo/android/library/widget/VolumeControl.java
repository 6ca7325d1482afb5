/*
 * A SeekBar from 0 to 100 tied to the music stream volume. User drags set the volume, and while
 * polling, the bar re-reads the system volume every 500 ms. Polling runs only between startPolling
 * and stopPolling.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VolumeControl extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	private AudioManager audioManager = null;
	private float volume;
	private boolean polling = false;
	
	public VolumeControl(Context context) {
		this(context, null, 0);
	}

	public VolumeControl(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}
	
	public VolumeControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		setMax(100);
		setOnSeekBarChangeListener(this);
		polling = false;
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (polling) {
				// Example: volume 7 of 15 gives 0.466, so progress becomes 46.
				volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
						/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				setProgress((int)(volume * getMax()));
				// Re-posts itself; stopPolling removes the pending message, and the flag stops a
				// running one from posting again.
				handler.sendEmptyMessageDelayed(1, 500);
			}
		}
	};
	
	public void stopPolling() {
		polling = false;
		handler.removeMessages(1);
	}
	
	public void startPolling() {
		polling = true;
		handler.sendEmptyMessage(1);
	}
	
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Only user changes are written back, so setProgress from polling does not set the volume
		// again.
		if (fromUser) {
			volume = (float) progress / getMax();
	        // Example: progress 50 with a maximum of 15 gives ceil(7.5) = 8; flags 0 means no
	        // volume UI is shown.
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
	        		(int)Math.ceil(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume), 0);
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}

	
}
