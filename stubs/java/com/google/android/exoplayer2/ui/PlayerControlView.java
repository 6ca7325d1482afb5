// Stand-in for ExoPlayer 2.x's PlayerControlView, because ExoPlayer is not served here. It holds its player.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {

    private Player player;

    public PlayerControlView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
