/*
 * Opens AlarmSettingsMainActivity through its full lifecycle and checks what it leaves behind: the
 * shared preferences, the label and picker, the vibrator, and the calendar inserts and deletes on
 * the content resolver. Preferences start empty in each test, so the first open exercises the
 * defaults. The On and Off tests press a button twice, showing that the event id kept in
 * preferences links one press to the deletion on the next.
 */
package com.eltato.catholic_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

/** The settings screen, opened as the app opens it, and its On and Off buttons. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsMainActivityTest {
	/**
	 * Same file name as the activity's, read through the application, so the activity's writes are
	 * visible here.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("catholic_prefs", Context.MODE_PRIVATE);

	private AlarmSettingsMainActivity open() {
		// setup() runs create, start and resume, so the defaults are written and the views filled
		// before the activity is returned.
		return Robolectric.buildActivity(AlarmSettingsMainActivity.class).setup().get();
	}

	private static String label(AlarmSettingsMainActivity activity) {
		return ((TextView) activity.findViewById(R.id.txt_alarm)).getText().toString();
	}

	private static void pick(AlarmSettingsMainActivity activity, int hour, int minute) {
		TimePicker timePicker = (TimePicker) activity.findViewById(R.id.timePicker1);
		// The buttons store whatever the picker shows, so setting it here chooses the saved time.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	private void assertStored(String hour, String minute, String status) {
		assertEquals(hour, prefs.getString("alarm_time_hour", null));
		assertEquals(minute, prefs.getString("alarm_time_minute", null));
		assertEquals(status, prefs.getString("alarm_status", null));
	}

	@Test
	public void opensWithTheDefaultOrTheStoredAlarm() {
		AlarmSettingsMainActivity activity = open();
		// With nothing stored, opening writes the default 7:30 ON; hour and minute are saved as
		// unpadded strings.
		assertStored("7", "30", "ON");
		TimePicker timePicker = (TimePicker) activity.findViewById(R.id.timePicker1);
		assertTrue(timePicker.is24HourView());
		assertEquals(activity.getString(R.string.alarm_on) + " 7:30", label(activity));

		prefs.edit().putString("alarm_time_hour", "18").putString("alarm_time_minute", "5").putString("alarm_status", "OFF").commit();
		activity = open();
		timePicker = (TimePicker) activity.findViewById(R.id.timePicker1);
		assertEquals(18, (int) timePicker.getCurrentHour());
		assertEquals(5, (int) timePicker.getCurrentMinute());
		// When the status is OFF the label is the off string alone, with no time.
		assertEquals(activity.getString(R.string.alarm_off), label(activity));
	}

	@Test
	public void alarmOnStoresTheTimeAndReplacesTheDailyEvent() {
		Calendar now = Calendar.getInstance();
		now.set(2026, Calendar.DECEMBER, 15, 14, 5, 42);
		now.set(Calendar.MILLISECOND, 0);
		// The clock sits at 14:05:42.000, later than the picked 6:45, so the expected start shows
		// the event stays on today's date instead of moving to the next day.
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		AlarmSettingsMainActivity activity = open();
		pick(activity, 6, 45);

		activity.findViewById(R.id.btn_alarm_on).performClick();

		assertStored("6", "45", "ON");
		assertEquals(activity.getString(R.string.alarm_on) + " 6:45", label(activity));
		assertEquals(2000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		// Exactly two inserts, the event first and then its reminder.
		assertEquals(2, inserts.size());
		assertEquals(Events.CONTENT_URI, inserts.get(0).getUri());
		ContentValues event = inserts.get(0).getContentValues();
		now.set(Calendar.HOUR_OF_DAY, 6);
		now.set(Calendar.MINUTE, 45);
		// The start keeps the current second; its milliseconds are the real clock's.
		assertEquals(now.getTimeInMillis() / 1000, event.getAsLong(Events.DTSTART) / 1000);
		assertEquals("FREQ=DAILY", event.getAsString(Events.RRULE));
		assertEquals("PT1H", event.getAsString(Events.DURATION));
		assertEquals(1L, (long) event.getAsLong(Events.CALENDAR_ID));
		// The id of the inserted event is saved under eventID, and the reminder must carry that
		// same id as a string.
		String eventID = prefs.getString("eventID", null);
		assertEquals(Reminders.CONTENT_URI, inserts.get(1).getUri());
		ContentValues reminder = inserts.get(1).getContentValues();
		assertEquals(eventID, reminder.getAsString(Reminders.EVENT_ID));
		// The reminder fires one minute before the event.
		assertEquals(1, (int) reminder.getAsInteger(Reminders.MINUTES));
		// No delete on the first press, because no eventID was stored yet.
		assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());

		activity.findViewById(R.id.btn_alarm_on).performClick();

		// The second press deletes exactly the event the first press stored, addressed by its id
		// appended to the events URI.
		assertEquals(List.of(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventID))), shadowOf(activity.getContentResolver()).getDeletedUris());
	}

	@Test
	public void alarmOffStoresTheTimeAndDeletesTheStoredEvent() {
		AlarmSettingsMainActivity activity = open();
		pick(activity, 21, 10);
		activity.findViewById(R.id.btn_alarm_off).performClick();

		assertStored("21", "10", "OFF");
		assertEquals(activity.getString(R.string.alarm_off), label(activity));
		// Off with no stored eventID deletes nothing.
		assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());

		// Planting id 5 shows that Off deletes whatever id is stored, not only one this activity
		// created.
		prefs.edit().putString("eventID", "5").commit();
		activity.findViewById(R.id.btn_alarm_off).performClick();

		assertEquals(List.of(ContentUris.withAppendedId(Events.CONTENT_URI, 5)), shadowOf(activity.getContentResolver()).getDeletedUris());
	}

	@Test
	public void addCalendarEventOpensTheCalendarForADailyHour() {
		AlarmSettingsMainActivity activity = open();
		activity.addCalendarEvent();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals("FREQ=DAILY", intent.getStringExtra(Events.RRULE));
		long begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
		// The end is the begin plus one hour: 60 * 60 * 1000 = 3,600,000 ms.
		assertEquals(begin + 60 * 60 * 1000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}
}
