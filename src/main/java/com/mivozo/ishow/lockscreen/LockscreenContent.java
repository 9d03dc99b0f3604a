/*
 * Base for lock screen content: a subclass builds the View, controls playback through the abstract
 * methods, and calls notifyListener when its content is ready so the listener gets onReady.
 */
package com.mivozo.ishow.lockscreen;

import android.content.Context;
import android.view.View;

public abstract class LockscreenContent {

    public View view;
    protected Context context;
    protected LockscreenListener listener;
    /**
     * VideoLockscreenContent switches this between two values in mute and unmute; the starting
     * value is the one unmute sets.
     */
    protected int volumeState = 65537;

    public LockscreenContent(Context context) {
        this.context = context;
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.onReady();
        }
    }

    public View getView() {
        return view;
    }

    public abstract void pause();

    public abstract void release();

    public abstract void playVideo(String path);

    public abstract void unmute();

    public abstract void mute();

    public interface LockscreenListener {
        public void onReady();
    }

}
