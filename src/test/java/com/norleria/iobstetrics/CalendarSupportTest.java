package com.norleria.iobstetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system calendar: MainActivity's calendar intents and CalendarSupport's day query.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSupportTest {

	/**
	 * Milliseconds in a day; it bounds the end of the day query window.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void mainActivityStartsTheCalendarIntents() {
		MainActivity main = TestSupport.startMain();
		// Taken before the call, so the time in the URI can be checked within one second.
		long before = System.currentTimeMillis();
		main.showAgenda();
		Intent agenda = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, agenda.getAction());
		String uri = agenda.getDataString();
		// Everything up to the last slash is compared; the rest is parsed as epoch milliseconds.
		assertEquals("content://com.android.calendar/time/", uri.substring(0, uri.lastIndexOf('/') + 1));
		long time = Long.parseLong(uri.substring(uri.lastIndexOf('/') + 1));
		assertEquals(before, time, 1000);

		// EventInfo arguments are id, title, begin and end; the id ends the URI and the times
		// become extras.
		main.showCalendarEvent(new CalendarSupport.EventInfo(7, "Visita", 1000L, 2000L));
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, event.getAction());
		assertEquals("content://com.android.calendar/events/7", event.getDataString());
		assertEquals(1000L, event.getLongExtra("beginTime", 0));
		assertEquals(2000L, event.getLongExtra("endTime", 0));

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(5000L);
		main.insertCalendarEvent(date);
		Intent insert = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("content://com.android.calendar/events", insert.getDataString());
		assertEquals(5000L, insert.getLongExtra("beginTime", 0));
	}

	@Test
	public void insertWithoutACalendarEditorShowsTheCalendarAtThatTime() {
		MainActivity main = TestSupport.startMain();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/5000"));
		ResolveInfo calendarApp = new ResolveInfo();
		calendarApp.activityInfo = new ActivityInfo();
		calendarApp.activityInfo.packageName = "org.example.calendar";
		calendarApp.activityInfo.name = "org.example.calendar.Month";
		// Only the view intent for time 5000 gets a resolving activity.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, calendarApp);
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// insert intent cannot start and the view intent is used instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(5000L);
		main.insertCalendarEvent(date);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(view.getData(), started.getData());
		// Exactly one intent was started: the fallback, not the insert as well.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void dailyEventsQueryTheInstancesOfThatDay() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.clear();
		// The day is set at 15:40 UTC so the test also shows the query starting from midnight
		// rather than from the given time.
		day.set(2026, Calendar.DECEMBER, 20, 15, 40);
		// Midnight of that day: 15 h 40 min in milliseconds is subtracted.
		long midnight = day.getTimeInMillis() - (15 * 60 + 40) * 60 * 1000L;

		List<CalendarSupport.EventInfo> events = CalendarSupport.getDailyEvents(RuntimeEnvironment.getApplication(), day);

		// The window runs from midnight + 1 ms to midnight + DAY - 1 ms.
		assertEquals("content://com.android.calendar/instances/when/" + (midnight + 1) + "/" + (midnight + DAY - 1),
				CalendarProvider.uri.toString());
		assertArrayEquals(new String[]{"event_id", "title", "begin", "end"}, CalendarProvider.projection);
		assertEquals("begin ASC", CalendarProvider.sortOrder);
		assertEquals(2, events.size());
		assertEquals(11L, events.get(0).getEventId());
		assertEquals("Visita", events.get(0).getTitle());
		// The provider's rows come back with begin and end converted to Calendars at midnight + 1
		// h and + 2 h.
		assertEquals(midnight + 3600000L, events.get(0).getBeginTime().getTimeInMillis());
		assertEquals(midnight + 7200000L, events.get(0).getEndTime().getTimeInMillis());
		assertEquals("Corso", events.get(1).getTitle());
		// A null end column gives a null end time.
		assertNull(events.get(1).getEndTime());
	}

	/** Stands for the system calendar: answers every query with two instances. */
	public static class CalendarProvider extends ContentProvider {
		/**
		 * Static, so the test reads the last query's values without holding the provider instance;
		 * each query overwrites them.
		 */
		static Uri uri;
		static String[] projection;
		static String sortOrder;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			CalendarProvider.uri = uri;
			CalendarProvider.projection = projection;
			CalendarProvider.sortOrder = sortOrder;
			// Path segments are instances, when, begin and end; begin is midnight + 1, so 1 is
			// subtracted to get midnight back.
			long midnight = Long.parseLong(uri.getPathSegments().get(2)) - 1;
			// The cursor uses the requested projection, so row values must follow the order
			// event_id, title, begin, end.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]{11L, "Visita", midnight + 3600000L, midnight + 7200000L});
			// The second instance has no end, to test the null path.
			cursor.addRow(new Object[]{12L, "Corso", midnight + 9000000L, null});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Only query is used by these tests; the other operations return empty results.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
