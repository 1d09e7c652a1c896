package com.velrilia.activity.conctoller;

import android.os.AsyncTask;
import android.widget.ProgressBar;

/**
 * Countdown shown on a ProgressBar. execute(ms) sets the bar's max to ms and counts the remaining
 * time down to 0; onComplete() then runs on the UI thread. cancel(true) stops it without
 * onComplete().
 */
public abstract class Play_NoticAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

	/** Time between two progress updates, in milliseconds. */
	private static final int STEP = 100;

	private ProgressBar progressBar;

	public Play_NoticAsyncTask(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * 倒计时结束时在主线程调用
	 */
	public abstract void onComplete();

	@Override
	protected Boolean doInBackground(Integer... params) {
		int total = params[0];
		publishProgress(total, total);
		for (int left = total; left > 0;) {
			try {
				Thread.sleep(Math.min(STEP, left));
			} catch (InterruptedException e) {
				return false;
			}
			if (isCancelled()) {
				return false;
			}
			left = Math.max(0, left - STEP);
			publishProgress(total, left);
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressBar.setMax(values[0]);
		progressBar.setProgress(values[1]);
	}

	@Override
	protected void onPostExecute(Boolean finished) {
		if (finished) {
			onComplete();
		}
	}
}
