package com.veldanix.promotion;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Prepares a MediaPlayer for a video URL or file path. The caller that starts a video promotion
 * makes one first; the newest one is the current instance that PromotionActivity plays.
 */
public class VideoLoader {
    private static final String TAG = VideoLoader.class.getSimpleName();
    private static VideoLoader currentInstance;
    private MediaPlayer mediaPlayer;

    public VideoLoader(String videoUrl) {
        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setDataSource(videoUrl);
            // prepare() is synchronous, so the constructor blocks its thread until the source is
            // ready or fails.
            this.mediaPlayer.prepare();
        } catch (Exception e) {
            // A video that can not be prepared leaves no player, so the activity closes at once.
            Log.e(TAG, "Can not prepare " + videoUrl, e);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // Set even when preparing failed, so the current instance can hold a null player.
        currentInstance = this;
    }

    public static VideoLoader getCurrentInstance() {
        return currentInstance;
    }

    public MediaPlayer getMediaPlayer() {
        // Null after a failed prepare or after release.
        return this.mediaPlayer;
    }

    public void release() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // Releasing an older loader leaves a newer current instance in place.
        if (currentInstance == this) {
            currentInstance = null;
        }
    }
}
