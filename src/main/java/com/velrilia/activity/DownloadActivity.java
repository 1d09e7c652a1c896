/*
 * Lists stored downloads and refreshes their progress, speed and status buttons once a second
 * while the screen is open. On creation it reads every download id from the Dao, adds up each id's
 * segment records into one DownLoadEntity row, and gives the rows to DownLoadAdapter. A Timer then
 * posts message 1 every second to a Handler, which reads the visible rows again and sets their
 * bars, texts and buttons from the latest status. The activity also receives two broadcasts, one
 * that opens CourseActivity for a row and one that removes a row. The timer has to be stopped with
 * closeTimer when the screen closes.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.DownLoadAdapter;
import com.velrilia.data.Dao;
import com.velrilia.entity.DownLoadEntity;
import com.velrilia.entity.DownloadInfo;
import com.velrilia.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks only for the back button, which addlistener wires to it.
 */
@SuppressLint("HandlerLeak")
public class DownloadActivity extends Activity implements View.OnClickListener {

	private Dao dao;

	private ListView lView;

	private Timer mTimer;

	private TimerTask task;

	/**
	 * Rows in the same order as the Dao ids, so a list position, a child offset and a broadcast
	 * "index" all point into this list.
	 */
	private ArrayList<DownLoadEntity> downloads;

	private TextView tvTitle;

	/**
	 * Maps a download id to its completed byte total at the previous tick, so each tick can work
	 * out a speed from the difference.
	 */
	private Map<String, Integer> maps = new HashMap<String, Integer>();

	private DownLoadAdapter adapter;

	private ImageButton ibBack;

	private LinearLayout llNone;

	private MyBroadCastReceiver receiver;

	/**
	 * The order matters: showListView finds ibBack and creates receiver, and regReceiver and
	 * addlistener both depend on them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		showListView();
		regReceiver();
		addlistener();
	}

	private void showListView() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dao = new Dao(DownloadActivity.this);
		receiver = new MyBroadCastReceiver();

		llNone = (LinearLayout) findViewById(R.id.ll_none);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		lView = (ListView) findViewById(R.id.lv_download);
		ibBack = (ImageButton) findViewById(R.id.btn_lift);
		tvTitle.setText("下载管理");

		// With no ids, the empty-state layout is shown and no adapter or timer is created.
		List<String> ids = dao.getIds();
		downloads = new ArrayList<DownLoadEntity>();
		if (ids != null && ids.size() > 0) {
			lView.setVisibility(View.VISIBLE);
			llNone.setVisibility(View.GONE);
			int fileSize;
			int compeleteSize;
			String status;
			String name;
			String imageUrl;
			for (int i = 0; i < ids.size(); i++) {
				fileSize = 0;
				compeleteSize = 0;
				status = "";
				name = "";
				imageUrl = "";
				// One download is stored as several segment records, and their values are added
				// together into a single row.
				List<DownloadInfo> infos = dao.getInfos(ids.get(i));
				for (DownloadInfo info : infos) {
					compeleteSize += info.getCompeleteSize();
					// Segment bounds are inclusive, so a segment from 0 to 1023 counts as 1024
					// bytes.
					fileSize += info.getEndPos() - info.getStartPos() + 1;
					// Status, name and image URL are overwritten on each pass, so the row keeps
					// the values of the last segment record.
					status = info.getStatus();
					name = info.getName();
					imageUrl = info.getImageUrl();

				}
				if (infos != null) {
					DownLoadEntity e = new DownLoadEntity();
					e.setId(ids.get(i));
					e.setFileSize(fileSize);
					e.setCompeleteSize(compeleteSize);
					e.setName(name);
					e.setImageUrl(imageUrl);
					e.setStatus(status);
					downloads.add(e);
				}
				// Seeds the previous total, so the first tick measures speed against the total
				// read here and not against zero.
				maps.put(ids.get(i), compeleteSize);
			}
			// The screen width in pixels is passed to the adapter together with the rows.
			adapter = new DownLoadAdapter(DownloadActivity.this, downloads,
					dm.widthPixels);
			lView.setAdapter(adapter);
			// The refresh timer starts only when there is at least one row.
			update();
		} else {
			lView.setVisibility(View.GONE);
			llNone.setVisibility(View.VISIBLE);
		}

	}

	public void addlistener() {
		ibBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_lift:
			// The timer is cancelled before finishing, so no ticks keep touching this activity's
			// views.
			closeTimer();
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeTimer();
			finish();
		}
		// Back is still passed on to the default handling after the timer is closed.
		return super.onKeyDown(keyCode, event);
	}

	public void update() {
		// Each call creates a new Timer, so a running one must be closed first or two will tick at
		// once.
		mTimer = new Timer();
		@SuppressWarnings("deprecation")
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					for (int i = 0; i < downloads.size(); i++) {
						int j = 0, k = 0;
						j = lView.getFirstVisiblePosition();
						k = lView.getLastVisiblePosition();
						// Only rows between the first and last visible positions are updated,
						// because only those have child views.
						if (i >= j && i <= k) {
							int currentSpeed = 0;
							List<DownloadInfo> infos = dao.getInfos(downloads
									.get(i).getId());
							int fileSize = 0;
							int compeleteSize = 0;
							String status = "";
							String id = "";
							// Reads the database again on every tick; the id comes from the
							// records, so it stays "" when there are none.
							for (DownloadInfo info : infos) {
								compeleteSize += info.getCompeleteSize();
								fileSize += info.getEndPos()
										- info.getStartPos() + 1;
								status = info.getStatus();
								id = info.getId();
							}

							for (String key : maps.keySet()) {
								if (key.equals(id)) {
									// The speed is the byte change across one one-second tick in
									// KB, using integer division: going from 2,097,152 to
									// 2,609,152 bytes gives 512,000 / 1024 = 500, shown as
									// "500kb/s".
									currentSpeed = (compeleteSize - maps
											.get(key)) / 1024;
									maps.put(id, compeleteSize);
								}
							}
							adapter.updata(id, status);
							// Child views are numbered from the first visible position, so with
							// first visible 3, item 5 is child 2.
							View view = lView.getChildAt(i - j);
							ProgressBar bar1 = (ProgressBar) view
									.findViewById(R.id.progressBar1);
							ProgressBar bar_error = (ProgressBar) view
									.findViewById(R.id.progressBar_error);
							ProgressBar bar_paus = (ProgressBar) view
									.findViewById(R.id.progressBar_paus);
							Button btnFinish = (Button) view
									.findViewById(R.id.btn_finish);
							Button btnPaus = (Button) view
									.findViewById(R.id.btn_pause);
							Button btnStart = (Button) view
									.findViewById(R.id.btn_start);
							Button btnWait = (Button) view
									.findViewById(R.id.btn_wait);
							Button btnError = (Button) view
									.findViewById(R.id.btn_error);
							TextView tvSize = (TextView) view
									.findViewById(R.id.tv_download_steep);
							TextView tvStatus = (TextView) view
									.findViewById(R.id.tv_status);
							TextView textsize = (TextView) view
									.findViewById(R.id.tv_download_size);
							tvSize.setText("" + currentSpeed + "kb/s");
							bar1.setMax(fileSize);
							bar1.setProgress(compeleteSize);
							bar_error.setMax(fileSize);
							bar_error.setProgress(compeleteSize);
							bar_paus.setMax(fileSize);
							bar_paus.setProgress(compeleteSize);

							// Megabytes use integer division, so 5,767,168 of 10,485,760 bytes
							// shows "5M/10M".
							textsize.setText(compeleteSize / 1024 / 1024 + "M/"
									+ fileSize / 1024 / 1024 + "M");

							// The speed text is shown by default; each status branch below hides
							// it again except "start".
							tvSize.setVisibility(View.VISIBLE);

							// A download with no bytes yet shows as failed if its status is
							// "error" and as waiting otherwise.
							if (compeleteSize <= 0) {
								if (status.equals("error")) {
									tvStatus.setText("下载失败");
									bar1.setVisibility(View.GONE);
									bar_error.setVisibility(View.VISIBLE);
									bar_paus.setVisibility(View.GONE);
									tvSize.setVisibility(View.GONE);
									btnFinish.setVisibility(View.GONE);
									btnPaus.setVisibility(View.GONE);
									btnStart.setVisibility(View.GONE);
									btnError.setVisibility(View.VISIBLE);
									btnWait.setVisibility(View.GONE);
								} else {
									tvStatus.setText("等待中");
									bar1.setVisibility(View.VISIBLE);
									bar_error.setVisibility(View.GONE);
									bar_paus.setVisibility(View.GONE);
									tvSize.setVisibility(View.GONE);
									btnFinish.setVisibility(View.GONE);
									btnPaus.setVisibility(View.GONE);
									btnStart.setVisibility(View.GONE);
									btnError.setVisibility(View.GONE);
									btnWait.setVisibility(View.VISIBLE);
								}
							} else {
								// Status is checked against "paus", "start", "wait", "finish",
								// "error" and "encrypt"; any other value leaves the row's
								// visibility settings as they were on the previous tick.
								if (status.equals("paus")) {
									tvStatus.setText("暂停中");
									bar1.setVisibility(View.GONE);
									bar_error.setVisibility(View.GONE);
									bar_paus.setVisibility(View.VISIBLE);
									tvSize.setVisibility(View.GONE);
									btnFinish.setVisibility(View.GONE);
									btnPaus.setVisibility(View.VISIBLE);
									btnStart.setVisibility(View.GONE);
									btnError.setVisibility(View.GONE);
									btnWait.setVisibility(View.GONE);
								} else {
									if (status.equals("start")) {
										tvStatus.setText("下载中");
										bar1.setVisibility(View.VISIBLE);
										bar_error.setVisibility(View.GONE);
										bar_paus.setVisibility(View.GONE);
										tvSize.setVisibility(View.VISIBLE);
										btnFinish.setVisibility(View.GONE);
										btnPaus.setVisibility(View.GONE);
										btnStart.setVisibility(View.VISIBLE);
										btnError.setVisibility(View.GONE);
										btnWait.setVisibility(View.GONE);
									} else {
										if (status.equals("wait")) {
											tvStatus.setText("等待中");
											bar1.setVisibility(View.VISIBLE);
											bar_error.setVisibility(View.GONE);
											bar_paus.setVisibility(View.GONE);
											tvSize.setVisibility(View.GONE);
											btnFinish.setVisibility(View.GONE);
											btnPaus.setVisibility(View.GONE);
											btnStart.setVisibility(View.GONE);
											btnError.setVisibility(View.GONE);
											btnWait.setVisibility(View.VISIBLE);
										} else {
											if (status.equals("finish")) {
												tvStatus.setText("已下载");
												bar1.setVisibility(View.VISIBLE);
												bar_error
														.setVisibility(View.GONE);
												bar_paus.setVisibility(View.GONE);
												tvSize.setVisibility(View.GONE);
												btnFinish
														.setVisibility(View.VISIBLE);
												btnPaus.setVisibility(View.GONE);
												btnStart.setVisibility(View.GONE);
												btnError.setVisibility(View.GONE);
												btnWait.setVisibility(View.GONE);
											} else {
												if (status.equals("error")) {
													tvStatus.setText("下载失败");
													bar1.setVisibility(View.GONE);
													bar_error.setVisibility(View.VISIBLE);
													bar_paus.setVisibility(View.GONE);
													tvSize.setVisibility(View.GONE);
													btnFinish
															.setVisibility(View.GONE);
													btnPaus.setVisibility(View.GONE);
													btnStart.setVisibility(View.GONE);
													btnError.setVisibility(View.VISIBLE);
													btnWait.setVisibility(View.GONE);
												} else {
													if (status.equals("encrypt")) {
														tvStatus.setText("加密中，请稍候");
														bar1.setVisibility(View.VISIBLE);
														bar_error.setVisibility(View.GONE);
														bar_paus.setVisibility(View.GONE);
														tvSize.setVisibility(View.GONE);
														btnFinish.setVisibility(View.VISIBLE);
														btnPaus.setVisibility(View.GONE);
														btnStart.setVisibility(View.GONE);
														btnError.setVisibility(View.GONE);
														btnWait.setVisibility(View.GONE);
													}		
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}
			}
		};
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread and only posts a message, so that all view work stays
				// in the handler.
				handler.sendEmptyMessage(1);
			}
		};
		// The first refresh comes one second after start, then once every second.
		mTimer.schedule(task, 1000, 1000);
	}

	/**
	 * Guarded because mTimer is only set once update has run, and update is skipped when there are
	 * no downloads.
	 */
	public void closeTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			task.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the refresh and unregisters the receiver that regReceiver registered in onCreate.
		closeTimer();
		unregisterReceiver(receiver);
	}

	/**
	 * Stops refreshing while the list is being dragged or flung, and starts a new timer when
	 * scrolling stops.
	 */
	class ListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				update();
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				closeTimer();
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				closeTimer();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		// "com.velrilia.course.click" opens the course for a row and
		// "com.velrilia.download.delete" drops a row; both carry the row position as "index".
		filter.addAction("com.velrilia.course.click");
		filter.addAction("com.velrilia.download.delete");
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.velrilia.course.click".equals(intent.getAction())) {
				// A missing "index" extra defaults to 0, so the first row's id is used.
				Intent intent2 = new Intent(DownloadActivity.this,
						CourseActivity.class);
				intent2.putExtra(
						"id",
						downloads.get(intent.getIntExtra("index", 0))
								.getId());
				startActivity(intent2);
			} else if (intent.getAction().equals("com.velrilia.download.delete")) {
				downloads.remove(intent.getIntExtra("index", 0));
			}
		}

	}

}
