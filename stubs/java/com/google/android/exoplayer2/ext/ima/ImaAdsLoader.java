// Stand-in for ExoPlayer 2.x's ImaAdsLoader (IMA extension), because ExoPlayer and the IMA SDK are not served here.
// No ad service is reachable here: the loader keeps what it is given and requests no ads.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import java.util.ArrayList;
import java.util.List;

public final class ImaAdsLoader implements AdsLoader {

    private final Uri adTagUri;
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();
    private final List<CompanionAdSlot> companionAdSlots = new ArrayList<>();

    /**
     * The context is ignored here, unlike the IMA extension, which creates its SDK loader with it.
     */
    public ImaAdsLoader(Context context, Uri adTagUri) {
        this.adTagUri = adTagUri;
    }

    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        callbacks.add(videoAdPlayerCallback);
    }

    /** The caller's (scrambled) name: sets the companion ad slots. */
    public void a(List<CompanionAdSlot> companionAdSlots) {
        this.companionAdSlots.clear();
        this.companionAdSlots.addAll(companionAdSlots);
    }

    /** The caller's (scrambled) name: releases the loader. */
    public void c() {
        callbacks.clear();
        companionAdSlots.clear();
    }
}
