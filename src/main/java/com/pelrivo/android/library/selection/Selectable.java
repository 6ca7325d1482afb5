package com.pelrivo.android.library.selection;

/**
 * The <code>Selectable</code> interface indicates if the current element is
 * selectable
 * 
 */
public interface Selectable {

	/**
	 * Checks whether is the current object is selectable
	 */
	boolean isSelectable();
}
