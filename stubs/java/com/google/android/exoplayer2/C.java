// Stand-in for ExoPlayer 2.x's C (constants), because ExoPlayer is not served here. Only the constants in use.
package com.google.android.exoplayer2;

public final class C {

    public static final int RESULT_END_OF_INPUT = -1;
    public static final long LENGTH_UNSET = -1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
