/*
 * Single-method callback that receives the playable item that was prepared.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.callback;

import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;

public interface OnItemPreparedListener {
    void onItemPrepared(PlayableDataObject item);
}
