package com.pelrivo.stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration (robolectric.properties): Robolectric's own shadow of TabHost keeps the tabs to itself and shows
 * no tab indicators; these empty shadows take its place, so the platform's real TabHost runs, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** the same for the tab specs: the platform's own indicator and content */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
