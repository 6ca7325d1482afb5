/*
 * Shows the stream entries stored in the app data manager under the key "stream" as a RecyclerView
 * list. Attaching captures a LayoutInflater from the RecyclerView's context, registers for data
 * updates and loads the current entries. Updates replace the list on the UI thread, and detaching
 * unregisters. Each row loads its icon through the app image loader, with the item's bundled icon
 * as fallback, and can show a title and start playback on tap depending on the adapter's flags.
 * The context is cast to MainActivity for UI-thread work.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.view;

import org.apache.commons.lang3.StringUtils;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemFlaggedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemRemovedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.PlayerEventListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter implements PlayerEventListener,OnItemRemovedListener,OnItemFlaggedListener, DataManager.DataListener<StreamDataObject> {
    private static final String TAG = StreamAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * Backing list for getItemCount and binding; after attachment it is replaced only on the UI
     * thread.
     */
    private List<StreamDataObject> streams = new ArrayList<>();
    private float cornerRadius;
    private boolean showDescription;
    private boolean clickable;
    private boolean matchWidth;
    private boolean highlightPlaying;
    /**
     * Compared with each entry's stream key to decide highlighting.
     */
    private String currentUrl;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStreamViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStream((StreamViewHolder) holder, position);
    }

    /**
     * Build the {@link StreamViewHolder} for a stream list item.
     *
     * @param parent   {@link ViewGroup} from which
     *                 the returned {@link StreamViewHolder} will be added.
     * @param viewType Type of the returned {@link StreamViewHolder}.
     * @return a {@link StreamViewHolder}.
     */
    public StreamViewHolder createStreamViewHolder(final ViewGroup parent, final int viewType) {
        // Relies on the inflater set in onAttachedToRecyclerView, used to convert the corner
        // radius from dp to pixels.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.Layout.listitem_stream, parent, false);

        ((CardView) view.findViewById(AppResources.Id.popup_player_cover_box))
                .setRadius(ImageUtils.dpToPx(inflater.getContext(), cornerRadius));

        if (matchWidth) {
            if (cornerRadius == 5.0f) {
                Log.w("nothing", "nothing");
            }
            // The width becomes the smaller measured parent side, for example 1080 by 600 gives
            // 600; if only one side is measured it is used, and if neither is, the width is 0.
            final int parentHeight = parent.getMeasuredHeight();
            final int parentWidth = parent.getMeasuredWidth();
            final RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) view.getLayoutParams();

            if (parentHeight != 0 && parentWidth != 0) {
                layoutParams.width = Math.round(Math.min(parentWidth, parentHeight));

            } else if (parentHeight != 0) {
                layoutParams.width = parentHeight;
            } else {
                layoutParams.width = parentWidth;
            }

            view.setLayoutParams(layoutParams);
        }

        return new StreamViewHolder(view);
    }

    public void bindStream(final StreamViewHolder holder, final int position) {


        inflater.getContext().getResources().getIdentifier(
                "icon_stream_" + streams.get(position).getStreamKey().replace("-", ""),
                "drawable", inflater.getContext().getPackageName());

        if (highlightPlaying && StringUtils.equals(streams.get(position).getStreamKey(), currentUrl)) {
            ((MainActivity)inflater.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The image loads on the activity's UI thread; the item's bundled icon shows
                    // while loading and replaces the image if loading fails.
                    Application.getInstance().getImageLoader().load(streams.get(position).getIcon())
                            .error(streams.get(position).getIconResId(inflater.getContext()))
                            .placeholder(streams.get(position).getIconResId(inflater.getContext()))
                            .into(holder.icon);
                }
            });
        }else {
            ((MainActivity)inflater.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().getImageLoader().load(streams.get(position).getIcon())
                            .error(streams.get(position).getIconResId(inflater.getContext()))
                            .placeholder(streams.get(position).getIconResId(inflater.getContext()))
                            .into(holder.icon);
                }
            });

        }

        if (showDescription) {
            // The title is made visible and filled only when descriptions are enabled.
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(streams.get(position).getHeaderName());
        }
        if (clickable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the entry at the position captured when this row was bound.
                    streams.get(position).play(inflater.getContext());
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return streams.size();
    }


    @Override
    public void onStateChanged(MediaType mediaType) {

    }

    @Override
    public void onItemSelected(PlayableDataObject mediaItem) {

    }

    @Override
    public void onItemRemoved(PlayableDataObject item) {
        // Only removal of LIVE items redraws the whole list.
        if (item.getType() == MediaType.LIVE) {
            notifyDataSetChanged();
        }

    }

    @Override
    public void onItemFlagged(PlayableDataObject object,boolean flagged) {
        // Same rule as removal: only LIVE items trigger a full redraw.
        if (object.getType() == MediaType.LIVE) {
            notifyDataSetChanged();
        }

    }

    @Override
    public void onDataUpdated(final String key, DataResult<StreamDataObject> results) {
        // Updates that arrive before attachment, while the inflater is still null, are ignored.
        if (inflater != null && inflater.getContext() != null) {
            ((MainActivity) this.inflater.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    streams.clear();
                    // Reloads the full list from the data manager instead of using the delivered
                    // results.
                    streams.addAll(Application.getDataManager().getData("stream", null, StreamDataObject.class));
                    notifyDataSetChanged();

                }
            });
        }
    }
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops update callbacks once the list is no longer attached.
        Application.getDataManager().unregisterListener(this, "stream");
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        inflater = LayoutInflater.from(recyclerView.getContext());
        Application.getDataManager().registerListener(this, "stream", true);
        // Initial load after registering, followed by a full redraw.
        streams.addAll(Application.getDataManager().getData("stream", null, StreamDataObject.class));
        notifyDataSetChanged();
    }


}
