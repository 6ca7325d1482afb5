/*
 * A TabHost that can lock tabs through a ConfigurableTabWidget and, when the reclickable attribute
 * is set, reports a click on the already selected tab to the change listener again. addFixedTab
 * requires the tab widget to be a ConfigurableTabWidget.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.pelrivo.android.library.R;

public class ConfigurableTabHost extends TabHost {

	private boolean reclickable;
	private OnTabChangeListener tabChangeListener;
	
	public ConfigurableTabHost(Context context) {
		this(context, null);
	}

	public ConfigurableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ConfigurableTabHost);
		reclickable = ta.getBoolean(R.styleable.ConfigurableTabHost_reclickable, false);
	}
	
	/**
	 * The locked index is the last one after adding; for example, adding a third tab locks index
	 * 2. The cast fails with any other widget type.
	 */
	public void addFixedTab(TabSpec tab, boolean locked) {
		super.addTab(tab);
		if (locked) {
			int lastIndex = getTabWidget().getTabCount() - 1;
			ConfigurableTabWidget ctw = (ConfigurableTabWidget) getTabWidget();
			ctw.lockTab(lastIndex);
		}
	}
	
	
	/**
	 * For the same index, only the stored listener is called with the current tag, and only when
	 * reclickable.
	 */
	public void setCurrentTab(int index) {
		if (index != getCurrentTab()) {
			super.setCurrentTab(index);
		} else {
			if (reclickable && tabChangeListener != null) {
				tabChangeListener.onTabChanged(getCurrentTabTag());
			}
		}
	}
	
	/**
	 * The listener is stored only when reclickable, since it is needed solely for repeat clicks.
	 */
	public void setOnTabChangedListener(OnTabChangeListener listener) {
		super.setOnTabChangedListener(listener);
		if (reclickable) {
			// kept so that a click on the current tab can be reported again
			tabChangeListener = listener; 
		}
	}
	
	public boolean isReclickable() {
		return reclickable;
	}
	
}
