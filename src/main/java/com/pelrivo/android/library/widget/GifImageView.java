/*
 * An ImageView that plays an animated GIF. decodeStream reads the frames with GifDecoder and
 * starts a thread that loops through them, sleeping each frame's delay and posting the frame to
 * the handler's thread. The player field names the one live thread, and a thread that sees player
 * changed leaves its loop. Detaching from the window stops playback, and reattaching starts the
 * last animation again.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.os.Handler;
import android.widget.ImageView;

import com.pelrivo.android.library.util.GifDecoder;
import com.pelrivo.android.library.util.Logger;

import java.io.InputStream;

public class GifImageView extends ImageView {

	private static final String TAG = "GifImageView";

	private GifDecoder decoder;
	private Bitmap frame;
	private volatile Thread player = null; // the thread showing the frames, null if none does
	/**
	 * Kept so onAttachedToWindow can start a fresh thread after a detach.
	 */
	private Runnable animation = null;
	private boolean recycleDecoder = false;

	public GifImageView(Context context) {
		super(context);
	}

	/**
	 * Bound to the Looper of the thread that creates the view; frameUpdater skips frames that are
	 * null or recycled.
	 */
	final Handler handler = new Handler();

	final Runnable frameUpdater = new Runnable() {
		public void run() {
			if (frame != null && !frame.isRecycled()) {
				setImageBitmap(frame);
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts only when an animation exists and no thread is already playing it.
		if (animation != null && player == null) {
			player = new Thread(animation);
			player.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlaying();
		super.onDetachedFromWindow();
	}

	/** ends the thread showing the frames and waits for it, so the decoder can be read again */
	private void stopPlaying() {
		Thread old = player;
		// player is cleared before the interrupt, so the woken thread sees it is no longer the
		// player and exits its loops.
		player = null;
		if (old != null) {
			old.interrupt();
			try {
				old.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag rather than swallowing it.
				Thread.currentThread().interrupt();
			}
		}
	}

	public Bitmap decodeStream(InputStream is) {
		// The shared decoder is about to be reused, so the previous animation must stop first.
		stopPlaying();
		animation = null;
		if (decoder == null) {
			decoder = new GifDecoder();
		}
		int status = decoder.read(is);
		if (status != GifDecoder.STATUS_FORMAT_ERROR && status != GifDecoder.STATUS_OPEN_ERROR) {
			Logger.debug(TAG, "Gif loaded, status: " + Integer.toString(status));
		} else {
			Logger.error(TAG, "Bad gif status: " + Integer.toString(status));
		}
		Logger.debug(TAG, "Heap size: " + Long.toString(Debug.getNativeHeapAllocatedSize()));

		// A format error still plays whatever frames were read; returning null leaves animation
		// null, so a later attach starts nothing.
		if (status == GifDecoder.STATUS_OPEN_ERROR || decoder.getFrameCount() == 0) {
			return null; // nothing to show
		}

		animation = new Runnable() {
			@Override
			public void run() {
				int n = decoder.getFrameCount();
				// Starts at 1 ms; a delay of -1 keeps the previous frame's delay.
				int sleep = 1;
				do {
					// player is checked before every frame, so a stop takes effect within one
					// frame.
					for (int i = 0; i < n && player == Thread.currentThread(); i++) {
						try {
							frame = decoder.getFrame(i);
						} catch (ArrayIndexOutOfBoundsException e) {
							Logger.debug(TAG, "Bad array access");
							frame = null;
						}
						if (frame != null) {
							int delay = decoder.getDelay(i);
							if (delay == -1) {
								// keep the previous delay
								Logger.error(TAG, "Got bad delay value, ignoring");
							} else {
								sleep = delay;
							}
						}

						handler.post(frameUpdater);
						try {
							Thread.sleep(sleep);
						} catch (IllegalArgumentException e) {
							Logger.error(TAG, String.format("Bad string value: %s", sleep));
						} catch (InterruptedException e) {
							// stopped
						}
					}
				} while (player == Thread.currentThread());

				if (recycleDecoder) {
					Logger.debug(TAG, "Cleaning up decoder");
					decoder.recycle();
				}
			}
		};
		player = new Thread(animation);
		player.start();
		// Returns the decoder's current bitmap; AsyncImageView uses it only to compute a height.
		return decoder.getBitmap();
	}
}
