/*
 * Holds the icon and title views of one stream row, looked up once at construction so
 * StreamAdapter's bindStream can set them directly on every rebind.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources;

public class StreamViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title;


    StreamViewHolder(View view) {
        super(view);
        icon = view.findViewById(AppResources.Id.stream_listitem_icon);
        title = view.findViewById(AppResources.Id.stream_listitem_title);
    }
}
