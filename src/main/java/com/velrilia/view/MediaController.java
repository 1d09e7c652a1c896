/*
 * Implements the player library's IMediaController with a popup bar built in code. The bar holds a
 * play/pause button, a seek bar scaled 0 to 1000 and an "mm:ss/mm:ss" label. show places the popup
 * along the anchor's bottom edge, starts a half-second progress refresh and schedules a hide after
 * SHOW_TIME. hide cancels both tasks and dismisses the popup. setAnchorView must be called before
 * show can display anything, and setMediaPlayer before the controls respond.
 */
package com.velrilia.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrilia.R;
import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * Controls a VideoView shows over itself when touched: play/pause, a seek bar and the time. They
 * sit in a popup at the bottom of the anchor and hide after a few seconds.
 */
public class MediaController implements IMediaController {
	/** Time the controls stay up, in milliseconds. */
	private static final int SHOW_TIME = 3000;

	private Activity mActivity;
	private MediaPlayerControl mPlayer;
	private View mAnchor;
	private PopupWindow mPopup;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Both tasks go through this one handler, so removeCallbacks can cancel them reliably.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/** Keeps the bar and time in step while shown. */
	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			// The loop stops rescheduling itself once the popup is gone.
			if (isShowing()) {
				updateProgress();
				mHandler.postDelayed(this, 500);
			}
		}
	};

	public MediaController(Activity activity) {
		mActivity = activity;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#99000000"));

		playButton = new ImageButton(activity);
		playButton.setBackgroundResource(R.drawable.play_play);
		// Each tap also calls show, which restarts the hide timer.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer == null) {
					return;
				}
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				updateProgress();
				show();
			}
		});
		layout.addView(playButton);

		seekBar = new SeekBar(activity);
		// Progress is in thousandths of the duration. For example, with a 120000 ms duration,
		// progress 250 seeks to 120000 * 250 / 1000 = 30000 ms.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The fromUser check skips the setProgress calls made by updateProgress, so
				// refreshing never triggers a seek.
				if (fromUser && mPlayer != null) {
					mPlayer.seekTo(mPlayer.getDuration() * progress / 1000);
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// The pending hide is removed while dragging, so the bar stays up. Releasing calls
				// show, which starts a fresh timer.
				mHandler.removeCallbacks(hideTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				show();
			}
		});
		layout.addView(seekBar, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		timeView = new TextView(activity);
		timeView.setTextColor(Color.WHITE);
		timeView.setPadding(8, 0, 8, 0);
		layout.addView(timeView);

		mPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	@Override
	public void setAnchorView(View view) {
		mAnchor = view;
	}

	@Override
	public void setEnabled(boolean enabled) {
		playButton.setEnabled(enabled);
		seekBar.setEnabled(enabled);
	}

	@Override
	public void show() {
		// show does nothing without an anchor, while the anchor has no window token (not
		// attached), or while the activity is finishing.
		if (mAnchor == null || mAnchor.getWindowToken() == null || mActivity.isFinishing()) {
			return;
		}
		if (!mPopup.isShowing()) {
			// Along the anchor's bottom edge.
			View content = mPopup.getContentView();
			content.measure(View.MeasureSpec.makeMeasureSpec(mAnchor.getWidth(),
					View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			int[] location = new int[2];
			mAnchor.getLocationInWindow(location);
			mPopup.setWidth(mAnchor.getWidth());
			// For example, an anchor at y 200 with height 600 and a popup measured at 80 is shown
			// at y 200 + 600 - 80 = 720.
			mPopup.showAtLocation(mAnchor, Gravity.NO_GRAVITY, location[0],
					location[1] + mAnchor.getHeight() - content.getMeasuredHeight());
		}
		updateProgress();
		// The refresh task is removed before being posted, so repeated show calls never stack
		// several refresh loops.
		mHandler.removeCallbacks(progressTask);
		mHandler.post(progressTask);
		mHandler.removeCallbacks(hideTask);
		mHandler.postDelayed(hideTask, SHOW_TIME);
	}

	@Override
	public void hide() {
		mHandler.removeCallbacks(hideTask);
		mHandler.removeCallbacks(progressTask);
		if (mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	@Override
	public boolean isShowing() {
		return mPopup.isShowing();
	}

	private void updateProgress() {
		if (mPlayer == null) {
			return;
		}
		long duration = mPlayer.getDuration();
		long position = mPlayer.getCurrentPosition();
		// With an unknown or zero duration, the bar stays where it is, but the label and button
		// still update.
		if (duration > 0) {
			seekBar.setProgress((int) (position * 1000 / duration));
		}
		timeView.setText(time(position) + "/" + time(duration));
		playButton.setBackgroundResource(mPlayer.isPlaying() ? R.drawable.play_pause
				: R.drawable.play_play);
	}

	/**
	 * For example, 125400 ms becomes 125 s and "02:05". Minutes do not roll into hours, so 3725 s
	 * shows "62:05".
	 */
	private static String time(long ms) {
		long s = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}
}
