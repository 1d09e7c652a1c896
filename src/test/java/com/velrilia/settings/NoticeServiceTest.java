/*
 * Checks that the reminder service posts nothing when started at 07:30, and that when started at
 * 08:30 it posts one auto-cancelling notification that opens MainActivity. clockTo fakes the hour
 * by replacing the JVM default time zone rather than the clock. launch drives the app start and
 * hands the recorded service intent to Robolectric. zoneBack undoes the global zone change after
 * each test.
 */
package com.velrilia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velrilia.AppTest;
import com.velrilia.activity.MainActivity;
import com.velrilia.service.NoticeService;

/** The daily workout reminder: the app's start runs NoticeService, which at 8 o'clock posts its notice. */
public class NoticeServiceTest extends AppTest {

	/**
	 * Captured when JUnit builds the test instance, before the test body calls clockTo, so it is
	 * the zone to put back.
	 */
	private TimeZone zone = TimeZone.getDefault();

	@After
	public void zoneBack() {
		TimeZone.setDefault(zone);
	}

	/** Puts the device in the time zone where it is now hh:30 (the service reads the wall clock). */
	private static void clockTo(int hour) {
		// now is milliseconds since UTC midnight, and the target is hour:30 in the same unit.
		long day = 24 * 3600000L, now = System.currentTimeMillis() % day;
		// Java's % keeps the sign, so adding day and taking % again maps the difference into
		// 0..day-1; e.g. UTC 12:00 with hour 8 gives 30,600,000 − 43,200,000 = −12,600,000,
		// normalised to 73,800,000.
		long offset = ((hour * 3600000L + 1800000L - now) % day + day) % day;
		// Offsets above half a day become negative, keeping the zone within ±12 h and the int cast
		// in range: 73,800,000 − 86,400,000 = −12,600,000, i.e. UTC−3:30, so local time reads
		// 08:30.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "at" + hour));
	}

	/** Launches the app and runs the service it starts. */
	private static ServiceController<NoticeService> launch() {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class)).setup();
		// Robolectric records service starts instead of running them; this takes the one issued
		// during the activity setup.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(NoticeService.class.getName(), started.getComponent().getClassName());
		// Building from the recorded intent keeps whatever the app put in it; startCommand runs
		// onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(NoticeService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void atEightTheReminderOpensTheApp() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		clockTo(7);
		ServiceController<NoticeService> early = launch();
		// The early service gets a fixed 300 ms in which nothing may be posted.
		Thread.sleep(300);
		assertEquals(0, shadowOf(nm).size());
		// Destroyed before the second launch so only the 08:30 instance can post.
		early.destroy();

		clockTo(8);
		ServiceController<NoticeService> service = launch();
		waitFor("reminder", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getNotification(998);
		assertEquals("一起来锻炼", shadowOf(n).getContentText().toString());
		// Auto-cancel makes a tap on the notification dismiss it.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		service.destroy();
	}
}
