/*
 * Adapts android.media.MediaPlayer to VideoPlayer: the constructor forwards each MediaPlayer
 * callback to BaseVideoPlayer's notify methods, and start, pause and stop reach MediaPlayer only
 * once it is prepared. A pause or stop made before preparation finishes is remembered and applied
 * right after the prepare callback, unless start cleared it.
 */
package com.mivozo.ishow.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

public class AndroidVideoPlayer extends BaseVideoPlayer {

	private MediaPlayer mediaPlayer;
	/**
	 * Set by the prepare callback and cleared by reset.
	 */
	private boolean prepared = false;
	/**
	 * Records whether the last request among start, pause and stop was a pause or stop; read once,
	 * after the prepare callback.
	 */
	private boolean pauseRequested = false;

	public AndroidVideoPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				prepared = true;
				notifyPrepared();
				// A start() made by a listener during notifyPrepared clears pauseRequested, so the
				// pending pause applies only if no listener started playback.
				if (pauseRequested) {
					pause();
				}
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
				System.out.println("onVideoSizeChanged:" + width + " / " + height);
				notifyVideoSizeChanged(width, height);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				notifyCompletion();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				return notifyError(what, extra);
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
				System.out.println("onInfo what:" + what + " -> " + extra);
				notifyInfo(what, extra);
				// Reports the info as handled to MediaPlayer whatever the listener returns.
				return true;
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				notifyBufferingUpdate(percent);
			}
		});
	}

	@Override
	public long getDuration() {
		return mediaPlayer.getDuration();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void setDataSource(Context context, Uri uri) {
		try {
			mediaPlayer.setDataSource(context, uri);
		} catch (Throwable e) {
			// Rethrows the original exception unchanged, a checked IOException included, without
			// wrapping it.
			throw rethrow(e);
		}
	}

	@Override
	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	@Override
	public void setLooping(boolean loop) {
		mediaPlayer.setLooping(loop);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean b) {
		mediaPlayer.setScreenOnWhilePlaying(b);
	}

	@Override
	public void setSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	@Override
	public void setVolume(float left, float right) {
		mediaPlayer.setVolume(left, right);
	}

	@Override
	public void pause() {
		if (prepared) {
			if (isPlaying()) {
				mediaPlayer.pause();
			}
		}
		pauseRequested = true;
	}

	@Override
	public void release() {
		super.release();
		// These go through the prepared guard; VideoTextureView calls reset first, which clears
		// that flag, so only MediaPlayer.release does work in that path.
		pause();
		stop();
		mediaPlayer.release();
	}

	@Override
	public void reset() {
		super.reset();
		mediaPlayer.reset();
		// An idle player needs a new prepare before start, pause or stop reach it again.
		prepared = false;
	}

	@Override
	public void start() {
		if (prepared) {
			if (!isPlaying()) {
				mediaPlayer.start();
			}
		}
		pauseRequested = false;
	}

	@Override
	public void stop() {
		if (prepared) {
			mediaPlayer.stop();
		}
		pauseRequested = true;
	}

	/**
	 * The cast to T is erased, so a checked exception is thrown without a throws clause; the
	 * RuntimeException return type only lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T) ex; // rely on vacuous cast
	}

}
