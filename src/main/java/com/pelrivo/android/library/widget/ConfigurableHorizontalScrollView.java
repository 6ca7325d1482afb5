/*
 * A horizontal scroll view whose scrolling can be switched off, which reports every scroll change
 * to a listener. When enabled, lifting the finger starts a poll every 100 ms that runs until the
 * position stops moving. In mode 1 it snaps to the nearest multiple of gridItemWidth once movement
 * between polls is within touchSlop, then reports the settled position and item index. mode and
 * scrollEnabled come from XML, while gridItemWidth must be set through setGridItemWidth before
 * mode 1 is used.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelrivo.android.library.R;
import com.pelrivo.android.library.util.ImageUtils;

public class ConfigurableHorizontalScrollView extends HorizontalScrollView {

	/**
	 * 0 means no snapping and 1 means grid snapping; the switch has only case 1, so any other
	 * value behaves like 0.
	 */
	private int mode = 0;
	private boolean scrollEnabled = true;
	private ScrollListener scrollListener = null;
	/**
	 * Used as a divisor in mode 1, so it must be positive there.
	 */
	private int gridItemWidth = 0;
	
	/**
	 * Stays null when scrolling is disabled, in which case no touch listener is installed either.
	 */
	private Runnable scrollSnapper;
	private int lastScrollX;
	private int lastScrollY;
	private int touchSlop = 0;

	public ConfigurableHorizontalScrollView(Context context) {
		this(context, null);
	}

	public ConfigurableHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ConfigurableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ConfigurableHorizontalScrollView);
		mode = ta.getInt(R.styleable.ConfigurableHorizontalScrollView_mode, 0);
		scrollEnabled = ta.getBoolean(R.styleable.ConfigurableHorizontalScrollView_scrollEnabled, true);
		// a good constant which you can use as a 'sloppy' factor for 
		// differences
		touchSlop = ImageUtils.dpToPx(context, 5.0F);
		// Must run after scrollEnabled has been read above, since it returns early when scrolling
		// is off.
		initScrolling(context, attrs);
	}
	
	private void initScrolling(Context context, AttributeSet attrs)
	{
		if (!scrollEnabled) {
			return;
		}
		scrollSnapper = new Runnable()
	    {
	        public void run() {
	        	
	        	int currentX = getScrollX();
    	        int currentY = getScrollY();
    	        
	            int dX = lastScrollX - currentX;
	            boolean delta = true;
	            int pos = -1;
	            // Example: gridItemWidth 200 and lastScrollX 290 give pos (290+100)/200 = 1 and
	            // scrollTo 200; since that differs from currentX, a smooth scroll starts and delta
	            // false keeps polling.
	            switch (mode) {
	            case 1:
	        		// Snaps only when the view moved at most touchSlop since the last poll, that
	        		// is, once a fling has nearly stopped.
	        		if (Math.abs(dX) <= touchSlop) {
	        			pos = (lastScrollX + gridItemWidth/2) / gridItemWidth;
	        			int scrollTo = pos * gridItemWidth;
	        			if (scrollTo != currentX) {
	        				delta = false;
	        				smoothScrollTo(scrollTo, 0);
	        			} else {
	        				delta = true;
	        			}
	        		} else {
	        			delta = true;
	        		}
	            }
	            // Settled means no snap was started and neither x nor y changed over one 100 ms
	            // interval; pos is -1 in any mode other than 1.
	            if (delta && dX == 0 && lastScrollY - currentY == 0)
	            {
	            	// scrolling has settled, notify the listener
	            	if (scrollListener != null) {
	            		scrollListener.onScrollSettled(currentX, currentY, pos);
	            	}
	            } else {
	            	lastScrollX = getScrollX();
		            lastScrollY = getScrollY();
		            // Each poll records the new position as the baseline for the next comparison.
		            postDelayed(scrollSnapper, 100);
	            }
	        }
	    };
	    
	    setOnTouchListener(new OnTouchListener()
	    {
	        public boolean onTouch(View v, MotionEvent event) {
	            // Returning false lets the scroll view still handle the event itself.
	            if(event.getAction() == MotionEvent.ACTION_UP) {
	                //user is no longer touching the screen
	                //so start checking for when the user has stopped scrolling
	            	lastScrollX = getScrollX();
	            	lastScrollY = getScrollY();
	                postDelayed(scrollSnapper, 100);
	            }
	            return false;
	        }
	    });
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, touches are neither consumed nor intercepted, so they pass on to children
		// or the parent.
		if (scrollEnabled) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollEnabled) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	/**
	 * Fires for every change, including the programmatic smoothScrollTo used for snapping.
	 */
	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

	public void setConfigurableHorizontalScrollViewListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	public void setGridItemWidth(int gridItemWidth) {
		this.gridItemWidth = gridItemWidth;
	}

	public int getGridItemWidth() {
		return gridItemWidth;
	}

	public static interface ScrollListener {
		public void onScrolled(ConfigurableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
		public void onScrollSettled(int x, int y, int nearestIndex);
	}
}
