// Stand-in for ExoPlayer 2.x's DebugTextViewHelper, because ExoPlayer is not served here. Only the type is in use.
package com.google.android.exoplayer2.ui;

public class DebugTextViewHelper {

    private DebugTextViewHelper() {
    }
}
