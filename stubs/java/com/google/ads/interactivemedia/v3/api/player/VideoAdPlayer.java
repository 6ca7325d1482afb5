// Stand-in for the IMA SDK's VideoAdPlayer, because the IMA SDK is not served here. Only the types in use.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

    interface VideoAdPlayerCallback {
    }
}
