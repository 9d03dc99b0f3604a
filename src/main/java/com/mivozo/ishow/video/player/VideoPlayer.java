/*
 * Player contract used by VideoTextureView: set a data source and surface, call prepareAsync, and
 * start once the prepared listener fires. One nested listener type exists per callback, each
 * receiving the player that raised it. Control calls go through start, pause and stop, while
 * release ends the player and reset clears it.
 */
package com.mivozo.ishow.video.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

public interface VideoPlayer {

	/**
	 * Returns at once; the prepared listener reports when preparation has finished.
	 */
	void prepareAsync();

	public void setOnBufferingUpdateListener(BufferingListener listener);
	public interface BufferingListener { public void onBufferingUpdate(VideoPlayer player, int percent); }

	public void setOnCompletionListener(CompletionListener listener);
	public interface CompletionListener { public void onCompletion(VideoPlayer player); }

	public void setOnErrorListener(ErrorListener listener);
	/**
	 * true means the error was handled; for AndroidVideoPlayer, false lets MediaPlayer go on to
	 * report completion.
	 */
	public interface ErrorListener { public boolean onError(VideoPlayer player, int framework_err, int impl_err); }

	public void setOnInfoListener(InfoListener listener);
	public interface InfoListener { public boolean onInfo(VideoPlayer player, int framework_err, int impl_err); }

	public void setOnPreparedListener(PreparedListener listener);
	public interface PreparedListener { public void onPrepared(VideoPlayer player); }

	public void setOnVideoSizeChangedListener(VideoSizeListener listener);
	public interface VideoSizeListener { public void onVideoSizeChanged(VideoPlayer player, int width, int height); }

	public void setDataSource(Context context, Uri uri);
	public void setLooping(boolean b);
	public void setScreenOnWhilePlaying(boolean b);
	public void setSurface(Surface surface);
	public void setVolume(float left, float right);

	void start();
	void pause();
	public void stop();

	public void release();
	public void reset();

	/**
	 * AndroidVideoPlayer returns MediaPlayer's value, in milliseconds.
	 */
	public long getDuration();

}
