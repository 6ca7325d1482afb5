/*
 * A TextView subclass whose constructors all run init, which creates an empty item list and
 * records the view's text size.
 */
package com.pelrivo.android.hitradion1.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ZTextView extends TextView {
	
	private List<Object> items;
	private static int defaultTextSize;
	private static float scaleFactor = 1.0f;


	public ZTextView(Context context) {
		super(context);
		init();
	}

	
	public ZTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public ZTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init() {
		items = new ArrayList<Object>();
		// The size field is static, so each new instance overwrites it with its own size; the
		// float pixel size is truncated, so 14.7 becomes 14.
		defaultTextSize = (int)this.getTextSize();
		
	}
	
}
