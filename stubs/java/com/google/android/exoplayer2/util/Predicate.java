// Stand-in for ExoPlayer 2.x's Predicate, because ExoPlayer is not served here.
package com.google.android.exoplayer2.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
