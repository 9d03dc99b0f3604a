/*
 * TextureView that owns one VideoPlayer at a time, plays a video into its surface and keeps its
 * own playback state. Playback starts only after both the prepare callback and the surface texture
 * have arrived, in either order, since both paths meet in attachSurfaceAndStart. Player callbacks
 * pass through internal listeners that update state, size and rotation before calling the
 * listeners set on this view. A transform matrix centers, scales and rotates the frame for the
 * chosen scale type.
 */
package com.mivozo.ishow.video.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.mivozo.ishow.video.player.VideoPlayer.BufferingListener;
import com.mivozo.ishow.video.player.VideoPlayer.CompletionListener;
import com.mivozo.ishow.video.player.VideoPlayer.ErrorListener;
import com.mivozo.ishow.video.player.VideoPlayer.InfoListener;
import com.mivozo.ishow.video.player.VideoPlayer.PreparedListener;
import com.mivozo.ishow.video.player.VideoPlayer.VideoSizeListener;

import java.io.File;
import java.io.IOException;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * Values from getStatus; prepareVideo acts only in IDLE, start only in LOADED or PAUSED.
	 */
	public static final int IDLE = 16;
	public static final int INITIALIZED = 17;

	public static final int LOADED = 18;
	public static final int PLAYING = 19;
	public static final int PAUSED = 20;
	/**
	 * CENTER leaves the texture's transform untouched; CENTER_CROP fills the view and crops what
	 * overflows.
	 */
	public static final int SCALE_TYPE_CENTER = 0;
	public static final int SCALE_TYPE_CENTER_CROP = 1;

	private int state = IDLE;
	private int scaleType = SCALE_TYPE_CENTER;

	private VideoPlayer player;
	private boolean looping = false;
	/**
	 * When true the player starts as soon as it is LOADED and a surface exists; otherwise start()
	 * must be called.
	 */
	private boolean autoPlay = true;
	/**
	 * Pixel size from the size callback; 0 until known, which makes applyTransform return early.
	 */
	private float videoWidth;
	private float videoHeight;
	private Surface surface;
	private int rotation = 0;

	/**
	 * Cached so prepareMediaPlayer gives each new player the last volume set.
	 */
	private float volumeLeft = 1;
	private float volumeRight = 1;

	private BufferingListener bufferingListener;
	private CompletionListener completionListener;
	private PreparedListener preparedListener;
	private VideoSizeListener videoSizeListener;
	private ErrorListener errorListener;
	private InfoListener infoListener;

	private VideoPlayer.PreparedListener internalPreparedListener = new VideoPlayer.PreparedListener() {

		@Override
		public void onPrepared(VideoPlayer player) {
			// Ignores prepare callbacks after release() during preparation; a start() made since
			// (PLAYING) still starts once the player is prepared. After a pause() the surface is
			// attached but the state stays PAUSED, so a later start() plays it.
			if (state != INITIALIZED && state != PLAYING && state != PAUSED)
				return;
			if (state != PAUSED)
				state = LOADED;

			// The view's listener runs while the state is LOADED and before auto-start, so a
			// pause() there leaves the state PAUSED and blocks the auto-start.
			if (preparedListener != null) {
				preparedListener.onPrepared(player);
			}

			attachSurfaceAndStart(player);
		}
	};

	private BufferingListener internalBufferingListener = new VideoPlayer.BufferingListener() {

		@Override
		public void onBufferingUpdate(VideoPlayer player, int percent) {
			if (bufferingListener != null) {
				bufferingListener.onBufferingUpdate(player, percent);
			}
		}
	};

	private CompletionListener internalCompletionListener = new VideoPlayer.CompletionListener() {

		@Override
		public void onCompletion(VideoPlayer player) {

			// Looping is done here by restarting the player rather than through setLooping, and
			// only while PLAYING with a surface.
			if (looping && state == PLAYING && surface != null) {
				player.start();
			} else {
				// IDLE lets a later prepareVideo load a new video, which replaces this player.
				state = IDLE;
			}

			if (completionListener != null) {
				completionListener.onCompletion(player);
			}
		}
	};

	private VideoSizeListener internalVideoSizeListener = new VideoPlayer.VideoSizeListener() {

		@Override
		public void onVideoSizeChanged(VideoPlayer player, int width, int height) {
			// Used by the next applyTransform, which runs when the surface is attached or a
			// rotation arrives.
			videoWidth = width;
			videoHeight = height;
			if (videoSizeListener != null) {
				videoSizeListener.onVideoSizeChanged(player, width, height);
			}
		}
	};

	private ErrorListener internalErrorListener = new VideoPlayer.ErrorListener() {

		@Override
		public boolean onError(VideoPlayer player, int framework_err, int impl_err) {
			// With no listener this returns false, so MediaPlayer reports completion next and the
			// completion listener above decides the state.
			return errorListener != null ? errorListener.onError(player, framework_err, impl_err) : false;
		}

	};

	private VideoPlayer.InfoListener internalInfoListener = new VideoPlayer.InfoListener() {

		@Override
		public boolean onInfo(VideoPlayer player, int framework_err, int impl_err) {
			// info code 10001 reports the video rotation in degrees
			if (10001 == framework_err) {
				applyRotation(impl_err);
			}
			return infoListener != null ? infoListener.onInfo(player, framework_err, impl_err) : false;
		}

	};

	public VideoTextureView(Context context) {
		this(context, null);
	}

	public VideoTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	private static VideoPlayer createMediaPlayer() {
		return new AndroidVideoPlayer();
	}

	/**
	 * Replaces any current player with a new one wired to the internal listeners and the cached
	 * volume; it has no data source yet.
	 */
	private void prepareMediaPlayer() {
		if (player != null) {
			releasePlayer();
		}

		VideoPlayer mediaPlayer = createMediaPlayer();
		mediaPlayer.setScreenOnWhilePlaying(false);
		mediaPlayer.setOnPreparedListener(internalPreparedListener);
		mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
		mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
		mediaPlayer.setOnCompletionListener(internalCompletionListener);
		mediaPlayer.setOnErrorListener(internalErrorListener);
		mediaPlayer.setOnInfoListener(internalInfoListener);
		mediaPlayer.setVolume(volumeLeft, volumeRight);
		player = mediaPlayer;
	}

	private void applyRotation(int rotation) {
		this.rotation = rotation;
		if (rotation > 0) {
			applyTransform();
		}
	}

	/**
	 * reset runs before release, so AndroidVideoPlayer drops its listeners and prepared flag
	 * before releasing; the state returns to IDLE.
	 */
	private void releasePlayer() {
		if (player == null)
			return;

		player.stop();
		player.reset();
		player.release();
		player = null;
		state = IDLE;
	}

	private void attachSurfaceAndStart(VideoPlayer player) {
		// Called both after prepare and when the surface appears. It returns here until both the
		// surface and a player exist.
		if (surface == null || player == null)
			return;

		applyTransform();
		player.setSurface(surface);
		// Only LOADED auto-starts; PAUSED and PLAYING stay as they are, and INITIALIZED waits for
		// the prepare callback to call this again.
		if (autoPlay && state == LOADED) {
			player.start();
			state = PLAYING;
		}
	}

	/**
	 * Maps the texture, which fills the view, back to the video's own size centered in the view,
	 * then scales it about the view's center. Example: a 1080x1920 view and a 1920x1080 video give
	 * dx -420, dy 420 and pre-scales 1.78 and 0.5625, so the frame is 1920x1080 centered;
	 * CENTER_CROP then takes max(1080/1920, 1920/1080) = 1.78, making it about 3413x1920, filling
	 * the height and cropping the sides.
	 */
	private void applyTransform() {
		if (scaleType == SCALE_TYPE_CENTER)
			return;

		if (videoWidth == 0 || videoHeight == 0)
			return;

		// tune view
		Matrix matrix = new Matrix();

		float dx = (getWidth() - videoWidth) / 2;
		float dy = (getHeight() - videoHeight) / 2;
		matrix.preTranslate(dx, dy);

		float width = videoWidth / getWidth();
		float height = videoHeight / getHeight();
		matrix.preScale(width, height);

		float w = videoWidth;
		float h = videoHeight;
		// A quarter turn makes the frame's on-screen width the video's height, so the ratios are
		// taken on swapped sides.
		if (rotation == 90 || rotation == 270) {
			w = videoHeight;
			h = videoWidth;
		}

		float scale;
		float scaleX = getWidth() / w;
		float scaleY = getHeight() / h;
		if (scaleType == SCALE_TYPE_CENTER_CROP) {
			// centerCrop
			scale = Math.max(scaleX, scaleY);
		} else {
			// Any scale type other than CENTER_CROP (CENTER has already returned) takes the
			// smaller ratio, so the whole frame fits inside the view.
			scale = Math.min(scaleX, scaleY);
		}
		matrix.postScale(scale, scale,
				getWidth() / 2, getHeight() / 2);

		if (rotation > 0) {
			matrix.postRotate(rotation, getWidth() / 2, getHeight() / 2);
		}

		// apply
		setTransform(matrix);
		postInvalidate();
	}

	public void release() {
		releasePlayer();
	}

	public long getDuration() {
		return player == null ? 0 : player.getDuration();
	}

	public int getStatus() {
		return state;
	}

	// Implements TextureView.SurfaceTextureListener

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// If the player is already prepared and LOADED, attaching here starts playback.
		this.surface = new Surface(surface);
		attachSurfaceAndStart(player);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Clearing the field makes attachSurfaceAndStart and looping restarts wait for a new
		// surface. Returning true lets the view release the texture.
		if (this.surface != null)
			this.surface.release();
		this.surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * Pausing before the prepare callback keeps the state PAUSED through that callback, so a
	 * later start() plays the prepared player.
	 */
	public void pause() {
		if (state == PAUSED)
			return;
		// With no player the state is left unchanged, so a pause before prepareVideo has no
		// effect.
		if (player == null)
			return;

		player.pause();
		state = PAUSED;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setLoop(boolean loop) {
		this.looping = loop;
	}

	public void setOnBufferingUpdateListener(BufferingListener listener) {
		this.bufferingListener = listener;
	}
	public void setOnCompletionListener(CompletionListener listener) {
		this.completionListener = listener;
	}
	public void setOnErrorListener(ErrorListener listener) {
		this.errorListener = listener;
	}
	public void setOnInfoListener(InfoListener listener) {
		this.infoListener = listener;
	}
	public void setOnPreparedListener(PreparedListener listener) {
		this.preparedListener = listener;
	}
	public void setOnVideoSizeChangedListener(VideoSizeListener listener) {
		this.videoSizeListener = listener;
	}

	public void setScaleType(int type) {
		this.scaleType = type;
	}

	/**
	 * From IDLE or INITIALIZED this does nothing; after a pause it resumes the player.
	 */
	public void start() {
		if (state != LOADED && state != PAUSED)
			return;
		if (player == null)
			return;

		player.start();
		state = PLAYING;
	}

	public void setVolume(float left, float right) {
		volumeLeft = left;
		volumeRight = right;
		if (player != null) {
			player.setVolume(left, right);
		}
	}

	public void setVideoPath(String path) {
		prepareVideo(path, false);
	}

	/**
	 * Loads path into a new player and starts asynchronous preparation; it does nothing unless
	 * IDLE or when path is empty. forceUri, an .m3u8 ending or a path with no file on disk makes
	 * it parse path as a URI, while an existing file is passed as a file URI.
	 */
	public void prepareVideo(String path, boolean forceUri) {
		if (state != IDLE)
			return;
		if (TextUtils.isEmpty(path))
			return;
		prepareMediaPlayer();
		try {
			// setDataSource rethrows IOException unchecked; this lets the catch below compile
			if (false) {
				throw (IOException) null;
			}
			File f = new File(path);
			if (forceUri || path.endsWith(".m3u8") || !f.exists()) {
				player.setDataSource(getContext(), Uri.parse(path));
			}
			else {
				player.setDataSource(getContext(), Uri.fromFile(f));
			}
			player.prepareAsync();
			// Set only after prepareAsync returns, so an IOException from setDataSource leaves the
			// view IDLE and a later call can try again.
			state = INITIALIZED;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println("===>>>");
	}

}
