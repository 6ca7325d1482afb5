// Stand-in for the IMA SDK's CompanionAdSlot, because the IMA SDK is not served here. Only the members in use.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public interface CompanionAdSlot {

    void setContainer(ViewGroup container);

    void setSize(int width, int height);
}
