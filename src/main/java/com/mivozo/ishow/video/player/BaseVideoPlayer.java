/*
 * Holds one listener of each VideoPlayer kind and gives subclasses notify methods that call it
 * with this player as the source, doing nothing when it is unset. Each setter replaces the
 * previous listener. reset drops all six listeners, so they must be set again after a reset;
 * release is an empty hook for subclasses.
 */
package com.mivozo.ishow.video.player;

public abstract class BaseVideoPlayer implements VideoPlayer {

	private BufferingListener bufferingListener;
	private CompletionListener completionListener;
	private PreparedListener preparedListener;
	private VideoSizeListener videoSizeListener;
	private ErrorListener errorListener;
	private InfoListener infoListener;
	@Override
	public void release() {
	}
	@Override
	public void reset() {
		preparedListener = null;
		videoSizeListener = null;
		completionListener = null;
		errorListener = null;
		infoListener = null;
		bufferingListener = null;
	}
	@Override
	public void setOnBufferingUpdateListener(BufferingListener listener) {
		this.bufferingListener = listener;
	}
	@Override
	public void setOnCompletionListener(CompletionListener listener) {
		this.completionListener = listener;
	}
	@Override
	public void setOnPreparedListener(PreparedListener listener) {
		this.preparedListener = listener;
	}
	@Override
	public void setOnErrorListener(ErrorListener listener) {
		this.errorListener = listener;
	}
	@Override
	public void setOnVideoSizeChangedListener(VideoSizeListener listener) {
		this.videoSizeListener = listener;
	}
	@Override
	public void setOnInfoListener(InfoListener listener) {
		this.infoListener = listener;
	}
	protected void notifyBufferingUpdate(int percent) {
		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(this, percent);
		}
	}
	protected void notifyCompletion() {
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}
	/**
	 * Returns the listener's answer on whether the error was handled, or false with no listener;
	 * AndroidVideoPlayer hands this result to MediaPlayer.
	 */
	protected boolean notifyError(int framwork_err, int impl_err) {
		if (errorListener != null) {
			return errorListener.onError(this, framwork_err, impl_err);
		}
		return false;
	}
	/**
	 * Same contract as notifyError, for info events.
	 */
	protected boolean notifyInfo(int framwork_err, int impl_err) {
		if (infoListener != null) {
			return infoListener.onInfo(this, framwork_err, impl_err);
		}
		return false;
	}
	protected void notifyPrepared() {
		if (preparedListener != null) {
			preparedListener.onPrepared(this);
		}
	}
	protected void notifyVideoSizeChanged(int width, int height) {
		if (videoSizeListener != null) {
			videoSizeListener.onVideoSizeChanged(this, width, height);
		}
	}
}
