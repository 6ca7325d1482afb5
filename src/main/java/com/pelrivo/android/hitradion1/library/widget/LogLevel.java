/*
 * Four log levels, NONE to FULL, each tied to a number from 0 to 3.
 */
package com.pelrivo.android.hitradion1.library.widget;

public enum LogLevel {
	NONE(0),
	ERRORS_ONLY(1),
	BASIC(2),
	FULL(3)
	;

	@SuppressWarnings("unused")
	private int level = 0;

    private LogLevel(int level) {
        this.level = level;
    }
}
