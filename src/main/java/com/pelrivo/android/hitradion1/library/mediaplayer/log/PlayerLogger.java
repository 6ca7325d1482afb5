/*
 * Static wrapper over android.util.Log that frames each message between dashed lines and filters
 * it by a class-wide LogLevel. VERBOSE and DEBUG are written only at FULL, INFO and WARN at FULL
 * or BASIC, and ERROR also at ERRORS_ONLY. The throwable is attached to the entry only when it is
 * non-null.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.log;

import android.util.Log;

import com.pelrivo.android.hitradion1.library.widget.LogLevel;

public class PlayerLogger {

    /**
     * Starts at FULL, so every handled level is written, and no code in this class changes it.
     */
    private static LogLevel logLevel = LogLevel.FULL;

    public static void log(int level, String tag, String msg, Throwable tr) {
        // The dashes add one extra line above and one below msg, so each entry stands out in
        // logcat.
        String message = "------------------------------------------------------------\n" + msg + "\n------------------------------------------------------------";
        // A level outside the five cases, such as Log.ASSERT, matches no case and logs nothing.
        switch (level) {
            case Log.VERBOSE:
                if (logLevel == LogLevel.FULL) {
                    if (tr == null) {
                        Log.v(tag, message);
                    } else {
                        Log.v(tag, message, tr);
                    }
                }
                break;
            case Log.DEBUG:
                if (logLevel == LogLevel.FULL) {
                    if (tr == null) {
                        Log.d(tag, message);
                    } else {
                        Log.d(tag, message, tr);
                    }
                }
                break;
            case Log.INFO:
                if (logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC) {
                    if (tr == null) {
                        Log.i(tag, message);
                    } else {
                        Log.i(tag, message, tr);
                    }
                }
                break;
            case Log.WARN:
                if (logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC) {
                    if (tr == null) {
                        Log.w(tag, message);
                    } else {
                        Log.w(tag, message, tr);
                    }
                }
                break;
            case Log.ERROR:
                if (logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC || logLevel == LogLevel.ERRORS_ONLY) {
                    if (tr == null) {
                        Log.e(tag, message);
                    } else {
                        Log.e(tag, message, tr);
                    }
                }
                break;
        }
    }
}
