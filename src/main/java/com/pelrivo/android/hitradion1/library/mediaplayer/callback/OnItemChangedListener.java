/*
 * Callback that takes a playable item and a flag for whether it is playing.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.callback;

import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;

public interface OnItemChangedListener {
    void onItemChanged(PlayableDataObject item, boolean playing);
}
