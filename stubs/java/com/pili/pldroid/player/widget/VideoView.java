// Stand-in for PLDroidPlayer's VideoView (com.pili.pldroid.player.widget), an outside video player
// that no registry serves as a jar: a replacement written from this app's calls. A player is a
// renderer, so this one decodes nothing and shows a black surface.
//
// How it plays: setVideoPath takes the path and reports prepared on the main looper (a null or
// empty path reports an error instead, what=1, extra=0). No stream is read, so every video lasts
// DURATION_MS (60 s). From start() the position runs with SystemClock.uptimeMillis() while playing;
// at the duration it stops and reports completion. start() before prepared starts at prepared.
// No buffering info is ever reported.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pili.pldroid.player.IMediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoView extends View implements IMediaController.MediaPlayerControl {

	public static final long DURATION_MS = 60 * 1000L;

	private static final int ERROR_NO_PATH = 1;

	/** The player handed to the listeners. */
	private final IMediaPlayer mPlayer = new IMediaPlayer() {
	};
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mPath;
	private boolean mPrepared;
	private boolean mPlaying;
	/** start() came before prepared. */
	private boolean mStartWhenPrepared;
	/** Position at mStartedAt, or the position while not playing. */
	private long mPosition;
	private long mStartedAt;

	private IMediaController mMediaController;
	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnInfoListener mOnInfoListener;
	private IMediaPlayer.OnErrorListener mOnErrorListener;

	private final Runnable mPrepare = new Runnable() {
		@Override
		public void run() {
			if (mPath == null || mPath.isEmpty()) {
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(mPlayer, ERROR_NO_PATH, 0);
				}
				return;
			}
			mPrepared = true;
			if (mMediaController != null) {
				mMediaController.setEnabled(true);
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mPlayer);
			}
			if (mStartWhenPrepared) {
				start();
			}
		}
	};

	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			if (!mPlaying || getCurrentPosition() < DURATION_MS) {
				return;
			}
			mPlaying = false;
			mPosition = DURATION_MS;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mPlayer);
			}
		}
	};

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		mHandler.removeCallbacks(mPrepare);
		mHandler.removeCallbacks(mEnd);
		mPath = path;
		mPrepared = false;
		mPlaying = false;
		mStartWhenPrepared = false;
		mPosition = 0;
		if (mMediaController != null) {
			mMediaController.setEnabled(false);
		}
		mHandler.post(mPrepare);
	}

	public void setMediaController(IMediaController controller) {
		mMediaController = controller;
		if (controller != null) {
			controller.setMediaPlayer(this);
			controller.setAnchorView(this);
			controller.setEnabled(mPrepared);
		}
	}

	@Override
	public void start() {
		if (!mPrepared) {
			mStartWhenPrepared = true;
			return;
		}
		if (mPlaying || mPosition >= DURATION_MS) {
			return;
		}
		mPlaying = true;
		mStartedAt = SystemClock.uptimeMillis();
		mHandler.postDelayed(mEnd, DURATION_MS - mPosition);
	}

	@Override
	public void pause() {
		mStartWhenPrepared = false;
		if (mPlaying) {
			mPosition = getCurrentPosition();
			mPlaying = false;
			mHandler.removeCallbacks(mEnd);
		}
	}

	@Override
	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	public long getDuration() {
		return mPrepared ? DURATION_MS : 0;
	}

	@Override
	public long getCurrentPosition() {
		if (!mPlaying) {
			return mPosition;
		}
		return Math.min(DURATION_MS, mPosition + SystemClock.uptimeMillis() - mStartedAt);
	}

	@Override
	public void seekTo(long pos) {
		boolean playing = mPlaying;
		pause();
		mPosition = Math.max(0, Math.min(DURATION_MS, pos));
		if (playing) {
			start();
		}
	}

	/** There is no sound to set. */
	public void setVolume(float leftVolume, float rightVolume) {
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	/** A touch shows or hides the controls. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mPrepared && mMediaController != null) {
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			} else {
				mMediaController.show();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
	}
}
