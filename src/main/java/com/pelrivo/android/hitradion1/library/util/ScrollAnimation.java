/*
 * Animates a HorizontalScrollView from x=0 toward targetX, scrolling to a fraction of targetX on
 * each frame.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;

public class ScrollAnimation extends Animation{

    private HorizontalScrollView   scrollView;
    private int                     targetX;

    public ScrollAnimation(HorizontalScrollView scrollView, int targetX){
        this.scrollView = scrollView;
        this.targetX = targetX;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With targetX 400, an interpolated time of 0.25 scrolls to 100. The animation always
        // starts from 0, whatever the current scroll position.
        int offset = (int)(targetX * interpolatedTime);
        scrollView.smoothScrollTo(offset,0);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

}
