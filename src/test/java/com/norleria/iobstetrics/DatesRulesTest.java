/*
 * Tests the date rules the dating screens rest on: Utils date helpers, the CRL table, Regolo due
 * dates and redating, and Paziente gestational age. Dates are built by utc() as UTC-midnight
 * Calendars and read back by day() as LocalDate, so the checks compare calendar days. restoreZone
 * puts the default time zone back after each test, because the first test changes it.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norleria.iobstetrics.data.Paziente;
import com.norleria.iobstetrics.data.Regolo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date rules the dating screens rest on: Utils, Regolo and Paziente.
 */
@RunWith(RobolectricTestRunner.class)
public class DatesRulesTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Captured when each test instance is built, before any test changes the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void todayIsTheLocalDateAtUtcMidnight() {
		// Zones at UTC+14 and UTC-11, where the local date and the UTC date often differ.
		for (String id : new String[] { "Pacific/Kiritimati", "Pacific/Pago_Pago" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(id));
			Calendar today = Utils.today();
			assertEquals(id, "UTC", today.getTimeZone().getID());
			// LocalDate.now() uses the default zone just set, so today must be the local date
			// placed at UTC midnight.
			assertEquals(id, LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), today.getTimeInMillis());
		}
	}

	@Test
	public void daysBetweenDatesCountsCalendarDays() {
		// Rome moves to summer time on 29 March 2026: 23h45m pass, but two dates.
		TimeZone rome = TimeZone.getTimeZone("Europe/Rome");
		Calendar evening = Calendar.getInstance(rome);
		evening.set(2026, Calendar.MARCH, 28, 23, 30, 0);
		Calendar night = Calendar.getInstance(rome);
		night.set(2026, Calendar.MARCH, 30, 0, 15, 0);
		// 28 and 30 March are two calendar days apart; the sign follows the argument order.
		assertEquals(2, Utils.daysBetweenDates(evening, night));
		assertEquals(-2, Utils.daysBetweenDates(night, evening));
	}

	@Test
	public void crlTableEdgesAndNearestMatch() {
		// getCrl(week, day) covers 6+2 to 13+3; outside that range, or for day 7, it gives 0.
		assertEquals(6f, Utils.getCrl(6, 2), 0f);
		assertEquals(0f, Utils.getCrl(6, 1), 0f);
		assertEquals(77f, Utils.getCrl(13, 3), 0f);
		assertEquals(0f, Utils.getCrl(13, 4), 0f);
		assertEquals(0f, Utils.getCrl(14, 0), 0f);
		assertEquals(0f, Utils.getCrl(-1, 3), 0f);
		assertEquals(0f, Utils.getCrl(7, 7), 0f);

		LocalDate scan = LocalDate.of(2026, 3, 20);
		// 20.9 mm is 8+4, i.e. 60 days.
		assertEquals(scan.minusDays(60), day(Utils.getUltimaMestruazioneFromCrl(20.9f, utc(scan))));
		// nearest: 33 (10 weeks), not 32.5 or 33.8
		assertEquals(scan.minusDays(70), day(Utils.getUltimaMestruazioneFromCrl(33.1f, utc(scan))));
		// 15.4 stands at 7+5 and 7+6: the first wins
		assertEquals(scan.minusDays(54), day(Utils.getUltimaMestruazioneFromCrl(15.4f, utc(scan))));
		// above the table: its last value, 77 at 13+3
		assertEquals(scan.minusDays(94), day(Utils.getUltimaMestruazioneFromCrl(80f, utc(scan))));
		// A CRL of 0 gives back the scan date itself.
		assertEquals(scan, day(Utils.getUltimaMestruazioneFromCrl(0f, utc(scan))));
	}

	@Test
	public void formattedPeriodSplitsWeeksAndDays() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("0 wks 0 days", Utils.formattedPeriod(context, 0));
		// 14 days: no days part, but a trailing space.
		assertEquals("2 wks ", Utils.formattedPeriod(context, 14));
		assertEquals("2 wks 3 days", Utils.formattedPeriod(context, 17));
		// -10 / 7 = -1 and -10 % 7 = -3, since Java truncates toward zero.
		assertEquals("-1 wks -3 days", Utils.formattedPeriod(context, -10));
		// With zero weeks, only the days part is shown.
		assertEquals("-3 days", Utils.formattedPeriod(context, -3));
	}

	@Test
	public void parseDateGivesUtcMidnightOrNull() {
		// A parsed date equals UTC midnight of that day; text that does not match the pattern
		// gives null.
		assertEquals(utc(LocalDate.of(2026, 3, 5)).getTimeInMillis(), Utils.parseDate("05/03/2026", "dd/MM/yyyy").getTimeInMillis());
		assertNull(Utils.parseDate("five March", "dd/MM/yyyy"));
	}

	@Test
	public void dueDateCalculatedOrGiven() {
		LocalDate today = LocalDate.now();
		Regolo r = new Regolo();
		r.setUltimaMestruazione(utc(today.minusDays(73)));
		assertTrue(r.isDataPartoCalculated());
		assertFalse(r.isRedated());
		// Due date is LMP + 280: -73 + 280 = +207.
		assertEquals(today.plusDays(207), day(r.getDataParto()));
		assertEquals(73, r.getEpocaGestazionale());
		// no scan date: the CRL shown is the table's, 10+3
		r.setCrl(50f);
		// Without a scan date, the CRL shown comes from the table at the current age, 73 days =
		// 10+3, whatever value was set.
		assertEquals(36f, r.getCrl(), 0f);

		r.setCrl(0);
		// A given due date turns off the calculation and counts as redating.
		r.setDataParto(utc(today.plusDays(200)));
		assertFalse(r.isDataPartoCalculated());
		assertTrue(r.isRedated());
		assertEquals(today.plusDays(200), day(r.getDataParto()));
		// Start of gestation is the due date minus 280: 200 - 280 = -80.
		assertEquals(today.minusDays(80), day(r.getInizioGestazione()));
		assertEquals(80, r.getEpocaGestazionale());
		// 80 by due date minus 73 by last period gives 7.
		assertEquals(7, r.getDifferenzaEcografica());
	}

	@Test
	public void redatingByCrlMovesTheDueDate() {
		Regolo r = new Regolo();
		r.setUltimaMestruazione(utc(LocalDate.of(2026, 1, 10)));
		// 10 January + 280 days is 17 October.
		assertEquals(LocalDate.of(2026, 10, 17), day(r.getDataParto()));
		// 20.9 mm is 8+4: last period 60 days before the scan
		r.setDataCrl(utc(LocalDate.of(2026, 3, 20)));
		r.setCrl(20.9f);
		assertTrue(r.isRedated());
		assertEquals(LocalDate.of(2026, 1, 19).plusDays(280), day(r.getDataParto()));
		// 10 January against 19 January gives -9.
		assertEquals(-9, r.getDifferenzaEcografica());
	}

	@Test
	public void gestationalAgeStopsAtTheDelivery() {
		LocalDate lmp = LocalDate.of(2026, 1, 10);
		Paziente p = new Paziente();
		p.setUltimaMestruazione(utc(lmp));
		p.setTipoParto(Paziente.TIPO_PARTO_NATURALE);
		p.setDataPartoEffettiva(utc(lmp.plusDays(270)));
		// With a natural delivery date, the age stops at that date: day 270.
		assertEquals(270, p.getEpocaGestazionale());
		// no delivery date given: up to the due date
		p.setDataPartoEffettiva(null);
		// Without a delivery date, it stops at the due date, LMP + 280.
		assertEquals(280, p.getEpocaGestazionale());

		p.setTipoParto(Paziente.TIPO_PARTO_IN_CORSO);
		p.setUltimaMestruazione(utc(LocalDate.now().minusDays(73)));
		// While in progress, it counts up to today.
		assertEquals(73, p.getEpocaGestazionale());
	}

	private static Calendar utc(LocalDate date) {
		Calendar c = Calendar.getInstance(UTC);
		// Clearing zeroes the time fields, so the result is midnight.
		c.clear();
		c.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		return c;
	}

	private static LocalDate day(Calendar c) {
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
}
