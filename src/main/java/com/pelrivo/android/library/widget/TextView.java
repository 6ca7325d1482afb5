/*
 * A TextView that applies a font loaded from the app's assets at the path given in the
 * typefacePath attribute; without a path, the default typeface stays.
 */
package com.pelrivo.android.library.widget;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pelrivo.android.library.R;
import com.pelrivo.android.library.util.Logger;

public class TextView extends android.widget.TextView {
	
	private static final String TAG = TextView.class.getSimpleName();

	public TextView(Context context) {
		this(context, null);
	}
	public TextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextView);
		CharSequence typefacePath = ta.getText(R.styleable.TextView_typefacePath);
		// Both a missing attribute and an empty path skip loading.
		if (StringUtils.isNotEmpty(typefacePath == null ? null : typefacePath.toString())) {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefacePath.toString());
			// A null result only logs a warning and keeps the default typeface.
			if (typeface == null) {
				Logger.warn(TAG, "typeface with path '" + typefacePath + "' can not be resolved.");
			} else {
				setTypeface(typeface);
			}
		}
	}
	
}
