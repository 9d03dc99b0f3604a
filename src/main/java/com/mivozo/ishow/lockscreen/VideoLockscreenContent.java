/*
 * Lock screen content that plays a looping, center-cropped video in a VideoTextureView and reports
 * ready when the player is prepared. mute and unmute set the view's volume, which the view keeps
 * for players it creates later.
 */
package com.mivozo.ishow.lockscreen;

import android.content.Context;

import com.mivozo.ishow.video.player.VideoPlayer;
import com.mivozo.ishow.video.player.VideoTextureView;

public class VideoLockscreenContent extends LockscreenContent {

    private VideoTextureView videoView;

    public VideoLockscreenContent(Context context) {
        super(context);
        videoView = new VideoTextureView(context);
        videoView.setScaleType(VideoTextureView.SCALE_TYPE_CENTER_CROP);
        videoView.setLoop(true);
        // Fires onReady from the view's prepare callback, before the view attaches its surface and
        // auto-starts playback.
        videoView.setOnPreparedListener(new VideoPlayer.PreparedListener() {
            @Override
            public void onPrepared(VideoPlayer player) {
                notifyListener();
            }
        });
        view = videoView;
    }

    @Override
    public void mute() {
        if (videoView != null) {
            videoView.setVolume(0, 0);
            volumeState = 65538;
        }
    }

    @Override
    public void release() {
        videoView.setOnPreparedListener(null);
        videoView.release();
    }

    @Override
    public void unmute() {
        if (videoView != null) {
            videoView.setVolume(1, 1);
            volumeState = 65537;
        }
    }

    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * A paused view resumes its current video and path is ignored; otherwise setVideoPath loads
     * path, which only acts while the view is IDLE, so a new path given while loading or playing
     * is dropped.
     */
    @Override
    public void playVideo(String path) {
        if (videoView != null && path != null) {
            if (videoView.getStatus() == VideoTextureView.PAUSED) {
                videoView.start();
            } else {
                videoView.setVideoPath(path);
            }
        }
    }
}
