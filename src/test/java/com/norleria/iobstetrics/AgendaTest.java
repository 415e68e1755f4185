/*
 * Drives the Agenda through the main activity with TestSupport helpers, adding and editing events
 * in CalendarEventFragment. Results are checked both in storage, through the application's
 * getCalendarEvents and saveCalendarEvent, and on screen. On screen that means the day's rows and
 * the icon field of the Caldroid month cells, read by reflection. The helpers find a month's page
 * by searching the view tree for the Caldroid grid whose middle date lies in that month, then
 * locate a day's cell by its index in the grid's date list. A day must therefore be on the month
 * page that monthGrid finds.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norleria.iobstetrics.data.CalendarEvent;
import com.norleria.iobstetrics.widget.CalendarCellView;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Agenda's month and day list, and its event editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

	/**
	 * The application instance whose stored events the tests read and write.
	 */
	private final OBApp app = (OBApp) RuntimeEnvironment.getApplication();

	@Test
	public void addedEventIsSavedListedAndMarksItsDay() {
		MainActivity main = TestSupport.startMain();
		AgendaFragment agenda = TestSupport.open(main, MainActivity.AGENDA);
		TestSupport.click(agenda.getView().findViewById(R.id.buttonAdd));
		CalendarEventFragment editor = TestSupport.top(main);
		View form = editor.getView();

		// the title is required
		TestSupport.click(form.findViewById(R.id.buttonFatto));
		EditText title = (EditText) form.findViewById(R.id.calendar_event_title);
		assertNotNull(title.getError());
		assertSame(editor, TestSupport.top(main));

		title.setText("Visita Rossi");
		((EditText) form.findViewById(R.id.calendar_event_descrizione)).setText("controllo");
		EditText start = (EditText) form.findViewById(R.id.calendar_event_data_start);
		setOnWheels(form, start, 10, 30);
		Calendar today = Calendar.getInstance();
		// The start field shows today's date with the hour and minute set on the wheels.
		assertEquals(Utils.getDateFormat("dd/MM/yyyy").format(today.getTime()) + " 10:30", start.getText().toString());
		setOnWheels(form, (EditText) form.findViewById(R.id.calendar_event_data_end), 11, 45);
		TestSupport.click(form.findViewById(R.id.buttonFatto));

		List<CalendarEvent> saved = app.getCalendarEvents(today);
		assertEquals(1, saved.size());
		assertEquals("Visita Rossi", saved.get(0).getTitle());
		assertEquals("controllo", saved.get(0).getDescription());
		// The saved times are the ones set on the wheels, 10:30 to 11:45.
		assertEquals("10:30-11:45", Utils.getDateFormat("HH:mm").format(saved.get(0).getBeginTime().getTime())
				+ "-" + Utils.getDateFormat("HH:mm").format(saved.get(0).getEndTime().getTime()));

		// handed back to the Agenda: the day lists it and its cell is marked
		assertSame(agenda, TestSupport.top(main));
		assertEquals("Visita Rossi", rowTitle(agenda, 0));
		assertNotEquals(0, icon(agenda, today));
		Calendar monthBefore = (Calendar) today.clone();
		monthBefore.add(Calendar.MONTH, -1);
		// Calendar.add clamps to the month's length, for example 31 March minus a month gives 28
		// or 29 February. Only an exact same-numbered day is compared, so a clamped date never
		// lands back on a marked day.
		if (monthBefore.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
			assertEquals(0, icon(agenda, monthBefore));
		}

		// another day shows no events, today again shows it
		Calendar other = (Calendar) today.clone();
		// Yesterday, or tomorrow on the first of the month, so the other day stays in the current
		// month's page that selectDay uses.
		other.add(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1);
		selectDay(agenda, other);
		assertEquals(0, rows(agenda).getChildCount());
		selectDay(agenda, today);
		assertEquals("Visita Rossi", rowTitle(agenda, 0));
	}

	@Test
	public void agendaReopensAndATappedEventIsEditedAndMoved() {
		Calendar today = Calendar.getInstance();
		CalendarEvent event = new CalendarEvent(today);
		event.setTitle("Ecografia");
		assertTrue(app.saveCalendarEvent(event));

		MainActivity main = TestSupport.startMain();
		TestSupport.open(main, MainActivity.AGENDA);
		TestSupport.open(main, MainActivity.REGOLO);
		// Leaving for Regolo and coming back rebuilds the Agenda, which must still mark the saved
		// event's day.
		AgendaFragment agenda = TestSupport.open(main, MainActivity.AGENDA);
		assertNotEquals(0, icon(agenda, today));

		// Tapping a row's title opens the editor for that event.
		TestSupport.click(rows(agenda).getChildAt(0).findViewById(R.id.agenda_row_titolo));
		CalendarEventFragment editor = TestSupport.top(main);
		View form = editor.getView();
		EditText title = (EditText) form.findViewById(R.id.calendar_event_title);
		assertEquals("Ecografia", title.getText().toString());
		title.setText("Ecografia morfologica");
		// the start a day later
		EditText start = (EditText) form.findViewById(R.id.calendar_event_data_start);
		tap(form, start);
		((WheelView) form.findViewById(R.id.dkWheelDays)).setCurrentItem(366);
		// tapped again, the field keeps the day the wheels gave it
		TestSupport.click(start);
		TestSupport.click(form.findViewById(R.id.buttonFatto));

		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		List<CalendarEvent> saved = app.getCalendarEvents(tomorrow);
		assertEquals(1, saved.size());
		assertEquals(event.getId(), saved.get(0).getId());
		assertEquals("Ecografia morfologica", saved.get(0).getTitle());
		// Moved to tomorrow, the event leaves today's list, which the Agenda still shows.
		assertEquals(0, rows(agenda).getChildCount());
		assertNotEquals(0, icon(agenda, tomorrow));
		assertEquals("the day the event left keeps its mark", 0, icon(agenda, today));
	}

	@Test
	public void copiedEventWhoseEndMovesBeforeItsStartLeavesTheOriginal() {
		CalendarEvent event = new CalendarEvent(Calendar.getInstance());
		Calendar end = (Calendar) event.getBeginTime().clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		event.setEndTime(end);
		long begin = event.getBeginTime().getTimeInMillis();

		CalendarEvent copy = event.copy();
		Calendar earlier = (Calendar) copy.getBeginTime().clone();
		earlier.add(Calendar.HOUR_OF_DAY, -2);
		// An end set before the begin carries the begin back to it, as the next assertion checks.
		copy.setEndTime(earlier);
		assertEquals(earlier.getTimeInMillis(), copy.getBeginTime().getTimeInMillis());
		// The original's begin and end are unchanged, so the copy shares no Calendar with it.
		assertEquals(begin, event.getBeginTime().getTimeInMillis());
		assertEquals(begin + 3600000L, event.getEndTime().getTimeInMillis());
	}

	@Test
	public void todayCellIsMarkedWestOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		// New York lies west of UTC, so in its evening the UTC date is already the next day.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// the platform's "today" follows Robolectric's clock, here set to the real time
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		try {
			AgendaFragment agenda = TestSupport.open(TestSupport.startMain(), MainActivity.AGENDA);
			Calendar today = Calendar.getInstance();
			// Today's cell is built from the today background resource.
			assertEquals(R.drawable.calendar_cell_selector_today, shadowOf(cell(agenda, today).getBackground()).getCreatedFromResId());
		} finally {
			// Restores the default zone so later tests see the usual one.
			TimeZone.setDefault(zone);
		}
	}

	/** Taps a date field and turns the hour and minute wheels. */
	private static void setOnWheels(View form, EditText field, int hour, int minute) {
		// Hour and minute wheel values are applied after the tap shows the wheels; idling lets
		// posted updates reach the field.
		tap(form, field);
		((WheelView) form.findViewById(R.id.dkWheelHours)).setCurrentItem(hour);
		((WheelView) form.findViewById(R.id.dkWheelMinutes)).setCurrentItem(minute);
		TestSupport.idle();
	}

	/** Taps a date field: it takes the focus and shows the wheels. */
	private static void tap(View form, EditText field) {
		// Focus first, then the click, since the helper is expected to leave the wheels visible.
		field.requestFocus();
		TestSupport.click(field);
		assertEquals(View.VISIBLE, form.findViewById(R.id.calendar_datepicker).getVisibility());
	}

	private static LinearLayout rows(AgendaFragment agenda) {
		return (LinearLayout) agenda.getView().findViewById(R.id.agenda_appuntamenti_lista);
	}

	private static String rowTitle(AgendaFragment agenda, int row) {
		// each event row is followed by a divider
		return ((TextView) rows(agenda).getChildAt(2 * row).findViewById(R.id.agenda_row_titolo)).getText().toString();
	}

	private static DateTime dateTime(Calendar day) {
		// Months in DateTime run from 1 and in Calendar from 0. With the time zeroed, this matches
		// the grid's entries for indexOf.
		return new DateTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
	}

	/** The page of the day's month among the Agenda's calendar pages. */
	private static GridView monthGrid(View view, Calendar day) {
		if (view instanceof GridView && ((GridView) view).getAdapter() instanceof CaldroidGridAdapter) {
			// Days from the neighbouring months fill the start and end of a page's list, so entry
			// 15 is taken to name the page's own month.
			DateTime middle = ((CaldroidGridAdapter) ((GridView) view).getAdapter()).getDatetimeList().get(15);
			if (middle.getYear() == day.get(Calendar.YEAR) && middle.getMonth() == day.get(Calendar.MONTH) + 1) {
				return (GridView) view;
			}
		} else if (view instanceof ViewGroup) {
			// Depth first over the children, returning the first matching grid; null when none
			// matches.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView grid = monthGrid(((ViewGroup) view).getChildAt(i), day);
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	private static int position(GridView grid, Calendar day) {
		// indexOf relies on DateTime equality and gives -1 for a day not on the page.
		return ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(dateTime(day));
	}

	/** The day's cell in its month's page. */
	private static View cell(AgendaFragment agenda, Calendar day) {
		GridView grid = monthGrid(agenda.getView(), day);
		// GridView children cover only the rows on screen, so the list position is shifted by the
		// first visible one.
		return grid.getChildAt(position(grid, day) - grid.getFirstVisiblePosition()).findViewById(R.id.cell);
	}

	/** The event icon the day's cell shows in its month's page, 0 for none. */
	private static int icon(AgendaFragment agenda, Calendar day) {
		try {
			// icon is a private int field of CalendarCellView, read by reflection.
			Field icon = CalendarCellView.class.getDeclaredField("icon");
			icon.setAccessible(true);
			return icon.getInt(cell(agenda, day));
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test rather than being skipped.
			throw new AssertionError(e);
		}
	}

	/** Taps the day's cell in the month on screen. */
	private static void selectDay(AgendaFragment agenda, Calendar day) {
		GridView grid = monthGrid(agenda.getView(), Calendar.getInstance());
		int position = position(grid, day);
		// The item's id is passed as its position.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		// Lets the day's list rebuild before the caller reads it.
		TestSupport.idle();
	}
}
