// Stand-in for ExoPlayer 2.x's PlayerView, because ExoPlayer is not served here.
// No video is rendered here: the view holds its player and the overlay for ad UI.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private final FrameLayout overlayFrameLayout;
    private Player player;

    public PlayerView(Context context) {
        super(context);
        overlayFrameLayout = new FrameLayout(context);
        addView(overlayFrameLayout);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }
}
