/*
 * Supplies a count and builds views from named arguments.
 */
package com.pelrivo.android.library.widget;

import android.view.View;

import java.util.Map;

public interface ViewProvider {
	
	public int getCount();
	
	public View createView(Map<String, Object> args);
	
}
