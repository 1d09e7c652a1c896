/*
 * Posts a daily exercise reminder notification. A Timer checks the hour every five minutes and
 * notifies once during hour 8, using isShowing to suppress repeats until that hour passes. The
 * timer is created in onCreate, scheduled in onStartCommand and cancelled in onDestroy.
 */
package com.velrilia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.velrilia.R;
import com.velrilia.activity.MainActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 锻炼提醒 每天八点
 */
public class NoticeService extends MyService {

	private static final int naticeHour = 8;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private static final int id = 998;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	NotificationCompat.Builder mBuilder;
	/**
	 * True from the first notification in hour 8 until a check outside that hour, so the reminder
	 * appears once a day even though the hour has 12 checks.
	 */
	private boolean isShowing = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		mBuilder = new NotificationCompat.Builder(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "一起来锻炼"; // 状态栏提示文字
		mNotification.flags = Notification.FLAG_AUTO_CANCEL; // 自动删除通知
		mNotification.defaults = Notification.DEFAULT_ALL; // 响铃方式
		if (null == mTimer) {
			mTimer = new Timer();
			mTimerTask = getTimerTask();
		}
	}

	private TimerTask getTimerTask() {
		return new TimerTask() {

			@Override
			public void run() {

				// The hour is read in the device's default time zone.
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(System.currentTimeMillis());
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				if (naticeHour == currentHour) {
					if (!isShowing) {
						isShowing = true;
						mBuilder.setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).setContentText("一起来锻炼");
						Intent resultIntent = new Intent(NoticeService.this,MainActivity.class);
						resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						PendingIntent pendingIntent = PendingIntent.getActivity(NoticeService.this.getApplicationContext(),
								0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(pendingIntent);
						// The fixed id 998 replaces any earlier reminder instead of adding a new
						// one.
						mNotificationManager.notify(id, mBuilder.getNotification());
					}
				} else {
					isShowing = false;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// A TimerTask can be scheduled only once, so a later start command throws
			// IllegalStateException. The catch absorbs it and the first schedule keeps running.
			mTimer.schedule(mTimerTask, 0, 5 * 60 * 1000);
		} catch (Exception e) {
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stops the timer thread so that no hour check runs after the service is destroyed.
		mTimer.cancel();
		mTimer.purge();
		super.onDestroy();
	}
}
