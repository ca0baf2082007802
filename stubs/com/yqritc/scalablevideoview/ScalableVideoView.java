/*
 * Stand-in for com.yqritc:android-scalablevideoview (not served by any registry): a plain view
 * with the members AdRotator calls, playing its data source through a MediaPlayer.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

/**
 * A plain View draws no video, unlike the library's ScalableVideoView, a TextureView that renders
 * the player's frames.
 */
public class ScalableVideoView extends View {
    private final MediaPlayer player = new MediaPlayer();

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the source and starts preparing it; the prepared listener is told when it is ready. */
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.reset();
        player.setDataSource(context, uri);
        player.prepareAsync();
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        player.start();
    }

    public void stop() {
        player.stop();
    }
}
