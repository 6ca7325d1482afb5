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

	private static final String TAG = "a";

	private GifDecoder decoder;
	private Bitmap frame;
	private boolean playing = false;
	private boolean recycleDecoder = false;

	public GifImageView(Context context) {
		super(context);
	}

	final Handler handler = new Handler();

	final Runnable frameUpdater = new Runnable() {
		public void run() {
			if (frame != null && !frame.isRecycled()) {
				setImageBitmap(frame);
			}
		}
	};

	public Bitmap decodeStream(InputStream is) {
		playing = false;
		if (decoder == null) {
			decoder = new GifDecoder();
		}
		int status = decoder.read(is);
		// statuses 1 and 2 mean the gif could not be read
		if (status != 1 && status != 2) {
			Logger.debug(TAG, "Gif loaded, status: " + Integer.toString(status));
		} else {
			Logger.error(TAG, "Bad gif status: " + Integer.toString(status));
		}
		Logger.debug(TAG, "Heap size: " + Long.toString(Debug.getNativeHeapAllocatedSize()));

		playing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int n = decoder.getFrameCount();
				int sleep = 1;
				do {
					for (int i = 0; i < n; i++) {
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
							e.printStackTrace();
						}
					}
				} while (playing);

				if (recycleDecoder) {
					Logger.debug(TAG, "Cleaning up decoder");
					decoder.recycle();
				}
			}
		}).start();
		return decoder.getBitmap();
	}
}
