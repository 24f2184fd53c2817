/*
 * Runs AlarmService under Robolectric with the clock pinned to 6:45:10, saves alarm settings to
 * shared preferences, then drives the service and inspects the shadowed system services. The
 * polling loop runs on a real thread, so notification checks wait against a deadline. Teardown
 * stops and joins every loop so that none carries into the next test.
 */
package com.eltato.catholic_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The started service: its polling loop, its restart and its foreground check. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	private AlarmService service;

	@Before
	public void atQuarterToSeven() {
		// The saved times below are compared against this instant: 6:45 matches it and 6:46 does
		// not.
		Calendar now = Calendar.getInstance();
		now.set(2026, Calendar.DECEMBER, 15, 6, 45, 10);
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		// create() only runs onCreate, so each test sends its own start command.
		service = Robolectric.buildService(AlarmService.class).create().get();
	}

	private static List<Thread> loops() {
		// Counts a thread as a loop only if its class is declared inside AlarmService, such as an
		// anonymous Thread subclass; a plain Thread running a lambda would not be found.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == AlarmService.class).collect(Collectors.toList());
	}

	@After
	public void stopLoops() throws InterruptedException {
		// Clearing the shared static flag first, then interrupting any sleep and joining, leaves
		// no loop thread running when the next test starts.
		AlarmService.run = false;
		for (Thread loop : loops()) {
			loop.interrupt();
			loop.join();
		}
	}

	private SharedPreferences.Editor alarm(String hour, String minute, String status) {
		return service.getSharedPreferences("catholic_prefs", Context.MODE_PRIVATE).edit()
			.putString("alarm_time_hour", hour).putString("alarm_time_minute", minute).putString("alarm_status", status);
	}

	private Notification posted(long waitMillis) throws InterruptedException {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Checks every 50 ms until the deadline; waitMillis is turned into nanoseconds, so 5000
		// becomes 5,000,000,000.
		for (long end = System.nanoTime() + waitMillis * 1000000; System.nanoTime() < end; Thread.sleep(50)) {
			// Any posted notification ends the wait, and the one returned is looked up by the id
			// R.string.service_running.
			if (shadowOf(nm).size() > 0) return shadowOf(nm).getNotification(R.string.service_running);
		}
		return null;
	}

	@Test
	public void loopVibratesAndNotifiesAtTheSavedMinute() throws Exception {
		alarm("6", "45", "ON").commit();
		service.onStartCommand(null, 0, 1);

		Notification notification = posted(5000);
		assertEquals("Catholic Alarm", shadowOf(notification).getContentTitle());
		assertEquals("It's time to pray", shadowOf(notification).getContentText());
		assertEquals(MainPhoneGapActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2000, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void loopStaysQuietWhenOffOrAtAnotherMinute() throws Exception {
		alarm("6", "45", "OFF").commit();
		service.onStartCommand(null, 0, 1);
		assertNull(posted(1200));

		// The prefs are rewritten without a new start command, so the loop already running is the
		// one watched for another 1.2 seconds.
		alarm("6", "46", "ON").commit();
		assertNull(posted(1200));
	}

	@Test
	public void startingAgainKeepsOneLoop() {
		service.onStartCommand(null, 0, 1);
		service.onStartCommand(null, 0, 2);
		// Two start commands must still leave exactly one loop thread.
		assertEquals(1, loops().size());
	}

	@Test
	public void taskRemovalRestartsTheServiceASecondLater() {
		service.onTaskRemoved(null);

		ScheduledAlarm restart = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, restart.getType());
		// Exact equality relies on elapsed realtime not moving between onTaskRemoved and this
		// read.
		assertEquals(SystemClock.elapsedRealtime() + 1000, restart.getTriggerAtMs());
		assertTrue(shadowOf(restart.operation).isService());
		assertEquals(AlarmService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void isForegroundChecksTheTopTaskAndKillsTheBackground() {
		ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.eltato.catholic_app", "com.eltato.catholic_app.AlarmSettingsMainActivity");
		shadowOf(manager).setTasks(List.of(top));

		assertTrue(service.isForeground("com.eltato.catholic_app"));
		assertNull(shadowOf(manager).getBackgroundPackage());
		// A package that is not on top is passed to killBackgroundProcesses, which the shadow
		// records as the background package; the matching package above leaves it null.
		assertFalse(service.isForeground("org.example.other"));
		assertEquals("org.example.other", shadowOf(manager).getBackgroundPackage());
	}
}
