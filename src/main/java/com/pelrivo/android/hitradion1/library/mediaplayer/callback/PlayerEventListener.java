/*
 * Callback pair: one method receives a media type when a state changes, the other receives the
 * selected playable item.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.callback;

import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;

public interface PlayerEventListener {
    void onStateChanged(MediaType type);

    void onItemSelected(PlayableDataObject item);
}
