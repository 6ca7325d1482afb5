/*
 * Formats a count of seconds as zero-padded minutes and seconds.
 */
package com.pelrivo.android.hitradion1.library.widget.util;

import android.util.Log;

public class TimeFormatter {


	public static String formatTime(int seconds) {
		int minute = 0;
		int secund = 0;

		String currentTime = "";

		// Counts up one second per pass and rolls 59 over into a new minute, so 125 gives 02:05,
		// large inputs give more minute digits, and zero or negative input gives 00:00.
		for (int p = 0; p < seconds; p++) {
			if (secund < 59) {
				secund++;
			} else {
				secund = 0;
				minute++;
			}

		}

		try {
			if (minute < 10) {
				currentTime += "0" + minute + ":";
			} else {
				currentTime += minute + ":";
			}
			if (secund < 10) {
				currentTime += "0" + secund;
			} else {
				currentTime += secund;
			}
		} catch (Exception ex) {
			Log.e("Date", "getTime :", ex);
		}

		return currentTime;
	}
	
}
