/*
 * Shows an image from a URL, either at once from a locally stored copy or after a background
 * download that swaps the image in when it finishes. startLoad uses the cache state, the cacheable
 * flag and the loader type to decide whether to download and whether to show a progress spinner.
 * setImage then builds or replaces the child view (a GifImageView when the URL's file name ends in
 * "gif") and decodes the stored file. The download thread reports through
 * onImageLoaded/onImageFailed, which post to a Handler so that redisplay and hiding the spinner
 * run on the thread that created this view, always for the latest imageUrl.
 */
package com.pelrivo.android.library.widget;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelrivo.android.library.R;
import com.pelrivo.android.library.util.BitmapScaler;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.util.ImageUtils;
import com.pelrivo.android.library.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Simple wrapper for parent layout and image view which supports async loading from url
 */
public class AsyncImageView extends FrameLayout implements ImageDownloader.ImageLoadListener
{

	private static final String	         TAG	        = AsyncImageView.class.getSimpleName();
	/**
	 * The integer read from the scaleType attribute indexes this array directly, so its order must
	 * match the attribute's values; for example, 3 selects FIT_CENTER.
	 */
	private static final ScaleType[]	 SCALE_TYPES	= {
	        ScaleType.MATRIX,
	        ScaleType.FIT_XY,
	        ScaleType.FIT_START,
	        ScaleType.FIT_CENTER,
	        ScaleType.FIT_END,
	        ScaleType.CENTER,
	        ScaleType.CENTER_CROP,
	        ScaleType.CENTER_INSIDE	    };
	/**
	 * The loaderType attribute indexes this array; when the attribute is absent, the constructor
	 * falls back to ALWAYS.
	 */
	private static final LoaderType[]	 LOADER_TYPES	= {
	        LoaderType.NEVER,
	        LoaderType.ONCE,
	        LoaderType.ALWAYS	       };

	private Context	                 context	    = null;
	private String	                 imageUrl	    = null;
	private LinearLayout	         progressLayout	= null;
	private ImageView	             imageView	    = null;
	/**
	 * Set by startLoad from the URL; it decides which view class setImage builds and how the file
	 * is decoded.
	 */
	public boolean	                 isGif	        = false;
	/**
	 * True after setImage has been given a URL, false after it was called with null.
	 */
	private boolean	                 imageLoaded	= false;
	/**
	 * When false, a stored copy is still shown at once, but a fresh download also starts and the
	 * image is set again when it completes.
	 */
	public boolean	                 cacheable	    = true;

	private ScaleType	             scaleType	    = null;
	private Drawable	             dummy	        = null;
	/**
	 * NEVER shows neither spinner nor dummy unless a download is forced, ONCE shows them only
	 * while no ImageView exists yet, and ALWAYS shows them on every load that has no stored copy.
	 */
	private LoaderType	             loaderType	    = null;

	private ImageDownloader.ImageLoadListener	     imageLoadedListener;

	private static enum LoaderType
	{
		NEVER,
		ONCE,
		ALWAYS;
	}

	public AsyncImageView(Context context)
	{
		this(context, null);
	}

	public AsyncImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Defaults are cacheable true, no scale type (FIT_CENTER is used later) and loader type
	 * ALWAYS; no child view is created until the first setImage call.
	 */
	public AsyncImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle, 0);
		cacheable = ta.getBoolean(R.styleable.AsyncImageView_cachable, true);
		int scaleTypeIndex = ta.getInt(R.styleable.AsyncImageView_scaleType, -1);
		// -1 is the value used when the attribute is absent.
		scaleType = scaleTypeIndex >= 0 ? SCALE_TYPES[scaleTypeIndex] : null;
		dummy = ta.getDrawable(R.styleable.AsyncImageView_dummy);
		int loaderTypeIndex = ta.getInt(R.styleable.AsyncImageView_loaderType, -1);
		loaderType = loaderTypeIndex >= 0 ? LOADER_TYPES[loaderTypeIndex] : LoaderType.ALWAYS;
		ta.recycle();
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	/**
	 * Only takes effect when setImage next creates the child ImageView; an existing one keeps its
	 * scale type.
	 */
	public void setScaleType(ScaleType scaleType)
	{
		this.scaleType = scaleType;
	}

	/**
	 * Shown only by a later setImage(null) that the loader type allows.
	 */
	public void setDummy(Drawable dummy)
	{
		this.dummy = dummy;
	}

	/**
	 * Set listener which is notified when image loading succeeds or fails.
	 */
	public void setOnImageLoadedListener(final ImageDownloader.ImageLoadListener imageLoadedListener)
	{
		// Also called directly from startLoad with the URL when a stored copy is shown, not only
		// from download callbacks.
		this.imageLoadedListener = imageLoadedListener;
	}

	/**
	 * Set image url.
	 */
	public void setImageURL(final String url)
	{
		// Passes forceDownload as false, so the spinner follows the loader type only.
		startLoad(url, false);
	}

	private void startLoad(final String url, boolean forceDownload)
	{
		// Starts true only on the very first load, before any ImageView exists.
		boolean showProgress = imageView == null;
		boolean cached = false;
		// Only non-empty urls are loaded
		if (StringUtils.isNotBlank(url))
		{
			// The file name is lowercased first, so a name ending in ".GIF" is also treated as a
			// GIF.
			isGif = ImageDownloader.getFileName(url).toLowerCase().endsWith("gif") || ImageDownloader.getFileName(url).toLowerCase().endsWith("gif/"); // gif urls may end with a trailing slash
			cached = isCached(url);
			if (cacheable && cached)
			{
				// image is cached and is shown right away, no progress needed
				showProgress = false;
			}
			else
			{
				// Example: with ONCE and an ImageView already present, an uncached URL gives
				// showProgress false. A cached URL with cacheable false shows the spinner only
				// when the download is forced.
				if (forceDownload || (!cached && (loaderType == LoaderType.ALWAYS || (loaderType == LoaderType.ONCE && showProgress))))
				{
					showProgress = true;
				}
				else
				{
					showProgress = false;
				}
				// Runs for every non-blank URL that is not served from the cache, including cached
				// URLs when cacheable is false.
				download(url);
			}
		}
		else
		{
			showProgress = false;
		}
		// The handler later displays whatever URL is stored here, so a download that finishes
		// after a newer setImageURL call shows the newer URL's file.
		this.imageUrl = url;
		if (cached)
		{
			// A blank URL always lands in the else branch, because cached stays false.
			setImage(url);
			if (imageLoadedListener != null)
			{
				imageLoadedListener.onImageLoaded(url);
			}
		}
		else
		{
			// Clears to the dummy as the loader type allows, and on the first call also creates
			// the ImageView.
			setImage(null);
		}
		if (showProgress)
		{
			// Show progressbar
			if (progressLayout == null)
			{
				ProgressBar pb;
				// Before layout, getWidth() is 0, so a first load gets the small spinner.
				if (getWidth() > 150)
				{
					pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
				}
				else
				{
					pb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
				}
				LayoutParams pbParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pb.setLayoutParams(pbParams);
				progressLayout = new LinearLayout(context);
				LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				progressLayout.setLayoutParams(llParams);
				progressLayout.setGravity(Gravity.CENTER);
				progressLayout.addView(pb);
				// Added after the image view, so the FrameLayout draws it on top.
				addView(progressLayout);
			}
			progressLayout.setVisibility(View.VISIBLE);
		}
		else if (progressLayout != null)
		{
			progressLayout.setVisibility(View.GONE);
		}
	}

	private void setImage(final String url)
	{
		try
		{
			final boolean isInit = imageView == null;
			// Example: if a PNG is showing and the new URL is a GIF, the plain ImageView is
			// replaced by a GifImageView.
			if (isInit || isGif != imageView instanceof GifImageView)
			{
				removeAllViews();
				progressLayout = null; // removed with the other views, made again when needed
				if (isGif)
				{
					imageView = new GifImageView(context);
					imageView.setAdjustViewBounds(true);
				}
				else
				{
					imageView = new ImageView(context);
				}
				// Copies this view's own layout size, so getLayoutParams() must not be null; any
				// exception is caught below and only logged.
				LayoutParams params = new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);
				imageView.setLayoutParams(params);
				imageView.setScaleType(scaleType == null ? ScaleType.FIT_CENTER : scaleType);
				addView(imageView);
			}
			if (url == null)
			{
				// With NEVER, or with ONCE after the first view exists, the previous image stays
				// visible.
				if (loaderType == LoaderType.ALWAYS || (loaderType == LoaderType.ONCE && isInit))
				{
					imageView.setImageDrawable(dummy);
				}
				imageLoaded = false;
			}
			else
			{
				ViewGroup.LayoutParams params = null;
				if (isGif)
				{
					// GIF frames are drawn by GifImageView's own player thread; the first decoded
					// bitmap here is used only to size the height.
					File decodeFile = ImageDownloader.getFile(getContext(), url);
					if (decodeFile != null)
					{
						InputStream stream = new BufferedInputStream(new FileInputStream(decodeFile));
						Bitmap bmp = ((GifImageView) imageView).decodeStream(stream);
						params = imageView.getLayoutParams();
						if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
						{
							// A WRAP_CONTENT height is replaced by a fixed pixel height computed
							// from the bitmap.
							params.height = ImageUtils.getScaledHeight(getContext(), bmp);
						}
					}
				}
				else
				{
					final Bitmap bmp = decodeBitmap(url);
					if (bmp != null)
					{
						params = imageView.getLayoutParams();
						// A positive sampleSize scales the bitmap through BitmapScaler to the
						// current layout width and height; the default 0 shows it as decoded.
						if (sampleSize > 0)
						{
							imageView.setImageBitmap(BitmapScaler.scale(bmp, sampleSize, params.width, params.height));
						}
						else
						{
							imageView.setImageBitmap(bmp);
						}
						if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
						{
							// The height is set to 0 for now; the posted runnable runs after the
							// pending layout, when getWidth() reflects the measured width, and
							// then sets the real height.
							params.height = 0;
							post(new Runnable()
							{
								public void run()
								{
									int containerWidth = context.getResources().getDisplayMetrics().widthPixels - getWidth();
									ViewGroup.LayoutParams params1 = imageView.getLayoutParams();
									params1.height = ImageUtils.getScaledHeightWithMargin(getContext(), bmp, containerWidth);
									imageView.setLayoutParams(params1);
								}
							});
						}
					}
				}
				// params stays null when nothing was decoded; otherwise re-applying it requests a
				// new layout with the changed height.
				if (params != null)
				{
					imageView.setAdjustViewBounds(false);
					imageView.setLayoutParams(params);
				}
				imageLoaded = true;
			}
		} catch (Exception e)
		{
			// Any failure is only logged, and the view keeps whatever it showed before.
			Logger.debug(TAG, "can't set image: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Checks only whether ImageDownloader's file for this URL exists.
	 */
	private boolean isCached(String url)
	{
		return ImageDownloader.getFile(getContext(), url).exists();
	}

	/**
	 * Starts a new thread on every call; earlier downloads are not cancelled, and each one reports
	 * back to this view.
	 */
	private void download(final String strUrl)
	{
		new Thread(new ImageDownloader(getContext(), strUrl, isGif, this)).start();
	}

	public String getImageURL()
	{
		return imageUrl;
	}

	/**
	 * Public and read by setImage for non-GIF images; a value of 0 or less disables scaling.
	 */
	public int sampleSize                       = 0;

	/**
	 * Reads from the app's private files directory by file name; returns null for a null URL, for
	 * a file BitmapFactory cannot decode, or when an exception is thrown.
	 */
	public Bitmap decodeBitmap(String url)
	{
		Bitmap image = null;
		if (url == null)
		{
			return null;
		}
		try
		{
			final String filename = ImageDownloader.getFileName(url);
			image = BitmapFactory.decodeFile(getContext().getFileStreamPath(filename).getPath());
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception " + e.getLocalizedMessage());
		}
		return image;
	}

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that built
	 * this view. what 0 means success and redisplays imageUrl; any other value just hides the
	 * spinner.
	 */
	private Handler	handler	= new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									Logger.debug(TAG, "enter handle " + imageUrl + ", " + progressLayout);
									if (msg.what == 0)
									{
										setImage(imageUrl);
									}
									if (progressLayout != null)
									{
										progressLayout.setVisibility(View.GONE);
									}
									Logger.debug(TAG, "exit handle " + imageUrl + ", " + progressLayout);
								}
							};

	@Override
	public void onImageLoaded(String url)
	{
		// The image is shown later on the handler's thread, so the listener below can run before
		// it appears.
		handler.sendEmptyMessage(0);
		if (imageLoadedListener != null)
		{
			imageLoadedListener.onImageLoaded(url);
		}
	}

	@Override
	public void onImageFailed(String url)
	{
		handler.sendEmptyMessage(1);
		if (imageLoadedListener != null)
		{
			imageLoadedListener.onImageFailed(url);
		}
	}

}
