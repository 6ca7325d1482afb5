/*
 * A TabWidget that can size every tab as a square whose side is the screen width divided by the
 * visibleTabs attribute, and that ignores selection of locked indices. Locks are added by index
 * through lockTab.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.pelrivo.android.library.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigurableTabWidget extends TabWidget {

	private List<Integer> lockedTabs = null;
	private int tabWidth = 0;
	
	public ConfigurableTabWidget (Context context) {
		this(context, null);
	}

	public ConfigurableTabWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ConfigurableTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		lockedTabs = new ArrayList<Integer>();
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ConfigurableTabWidget);
		int visibleTabs = ta.getInt(R.styleable.ConfigurableTabWidget_visibleTabs, -1);
		if (visibleTabs == -1) {
			// -1 disables resizing, and addView then leaves tab sizes alone.
			tabWidth = -1;
		} else {
			// Example: a 1080 px wide screen with visibleTabs 4 gives 270 px tabs.
			tabWidth = context.getResources().getDisplayMetrics().widthPixels / visibleTabs;
		}
	}
	
	/**
	 * Needs LinearLayout.LayoutParams on the view after super.addView; the height is set equal to
	 * the width, so tabs are square.
	 */
	public void addView(View view) {
		super.addView(view);
		if (tabWidth != -1) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.height = tabWidth;
			params.width = tabWidth;
		}
	}
	
	public void setCurrentTab(int index) {
		// contains autoboxes the int, so the comparison is by value; the same index added twice
		// has no extra effect.
		if (!lockedTabs.contains(index)) {
			super.setCurrentTab(index);
		}
	}
	
	public void lockTab(int index) {
		lockedTabs.add(index);
	}
}
