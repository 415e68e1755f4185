/*
 * Tests Regolo, the dating-wheel screen, and the screens it opens. turnTo sets the year, month and
 * day WheelViews to a LocalDate, and the test reads the result TextViews. In the default mode the
 * wheels give the last period. Clicking the due-date label switches them to give the due date.
 * Expected values are worked out from today, with 280 days from the last period to the due date.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Paziente;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelTextAdapter;

/**
 * Regolo (the dating wheel) and the screens it opens: Monitoring, Ridatazione, the patient form.
 */
@RunWith(RobolectricTestRunner.class)
public class RegoloTest {

	/**
	 * This is day, abbreviated US English month name and four-digit year, the form Regolo's date
	 * labels are compared in.
	 */
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MMM/yyyy", Locale.US);
	@Rule
	public final TestRule zone = TestSupport.westOfUtc();

	@Test
	public void wheelsGiveAgeDueDateAndCrlInBothModes() {
		MainActivity activity = TestSupport.startMain();
		RegoloFragment regolo = TestSupport.open(activity, MainActivity.REGOLO);
		View v = regolo.getView();
		LocalDate today = LocalDate.now();

		// 73 days is 10 × 7 + 3, and the due date is the last period plus 280 days.
		LocalDate lmp = today.minusDays(73);
		turnTo(v, lmp);
		assertEquals("10 wks 3 days", text(v, R.id.regolo_epoca_amenorrea));
		assertEquals(SHOWN.format(lmp.plusDays(280)), text(v, R.id.regolo_previsione_parto));
		// CRL table, week 10 day 3
		assertEquals("36.0 mm", text(v, R.id.regolo_crl_indicativo));
		assertTrue(v.findViewById(R.id.button_ridatazione_gravidanza).isEnabled());

		// Due-date mode: the wheels now give the due date.
		TestSupport.click(v.findViewById(R.id.regolo_label_data_parto));
		// A due date 200 days ahead puts the last period at today - 80, which is 11 × 7 + 3.
		LocalDate due = today.plusDays(200);
		turnTo(v, due);
		assertEquals("Gestational age", text(v, R.id.text_epoca_amenorrea));
		assertEquals("11 wks 3 days", text(v, R.id.regolo_epoca_amenorrea));
		// In due-date mode the due date and CRL labels are blank, and redating is disabled.
		assertEquals("", text(v, R.id.regolo_previsione_parto));
		assertEquals("", text(v, R.id.regolo_crl_indicativo));
		assertFalse(v.findViewById(R.id.button_ridatazione_gravidanza).isEnabled());

		TestSupport.click(v.findViewById(R.id.buttonAdd));
		DatiPazienteFragment form = TestSupport.top(activity);
		// The form gets a Paziente under the "paziente" argument, with the last period 280 days
		// before the chosen due date.
		Paziente p = (Paziente) form.getArguments().getSerializable("paziente");
		assertEquals(due.minusDays(280), day(p.getUltimaMestruazione()));
		assertEquals(due, day(p.getDataParto()));
	}

	@Test
	public void monitoringListsTheWeeksFromTheLastPeriod() {
		MainActivity activity = TestSupport.startMain();
		RegoloFragment regolo = TestSupport.open(activity, MainActivity.REGOLO);
		LocalDate lmp = LocalDate.now().minusDays(30);
		turnTo(regolo.getView(), lmp);
		TestSupport.click(regolo.getView().findViewById(R.id.button_monitoring_gravidanza));

		MonitoringFragment monitoring = TestSupport.top(activity);
		View v = monitoring.getView();
		DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yy");
		// The row for week n shows the last period plus n weeks, for weeks 1 to 42. The view ids
		// are looked up by the name monitoring_settimana<n>.
		for (int week = 1; week <= 42; week++) {
			int id = activity.getResources().getIdentifier("monitoring_settimana" + week, "id", activity.getPackageName());
			assertEquals("week " + week, f.format(lmp.plusWeeks(week)), text(v, id));
		}
		// The three trimester lines show weeks 10, 20 and 30.
		assertEquals(f.format(lmp.plusWeeks(10)) + " (week 10)", text(v, R.id.monitoring_trimestre1));
		assertEquals(f.format(lmp.plusWeeks(20)) + " (week 20)", text(v, R.id.monitoring_trimestre2));
		assertEquals(f.format(lmp.plusWeeks(30)) + " (week 30)", text(v, R.id.monitoring_trimestre3));
	}

	@Test
	public void redatingByCrlIsHandedBackOnFatto() {
		MainActivity activity = TestSupport.startMain();
		RegoloFragment regolo = TestSupport.open(activity, MainActivity.REGOLO);
		View v = regolo.getView();
		LocalDate today = LocalDate.now();
		// Redating is enabled only in last-period mode, so the wheels are turned first.
		turnTo(v, today.minusDays(73));
		TestSupport.click(v.findViewById(R.id.button_ridatazione_gravidanza));

		RidatazioneFragment ridatazione = TestSupport.top(activity);
		View r = ridatazione.getView();
		LocalDate scan = today.minusDays(12);
		turnTo(r, scan);
		// 33 mm is week 10 day 0 of the CRL table: last period scan - 70 = today - 82, due date
		// today + 198, against today + 207 from the last period.
		((EditText) r.findViewById(R.id.ridatazione_crl)).setText("33");
		TestSupport.idle();
		// The difference is 207 - 198 = 9 days, which is 1 week 2 days. The redated age, today -
		// 82, is 82 days, which is 11 × 7 + 5.
		assertEquals("1 wks 2 days", text(r, R.id.ridatazione_differenza_ecografica));
		assertEquals("11 wks 5 days", text(r, R.id.ridatazione_epoca_gestazionale));

		// Fatto returns to the same Regolo instance. It now shows the redated age, a due date of
		// today + 198, the 33 mm CRL and the scan date.
		TestSupport.click(r.findViewById(R.id.buttonFatto));
		assertSame(regolo, TestSupport.top(activity));
		assertEquals("Gestational age", text(v, R.id.text_epoca_amenorrea));
		assertEquals("11 wks 5 days", text(v, R.id.regolo_epoca_amenorrea));
		assertEquals(SHOWN.format(today.plusDays(198)), text(v, R.id.regolo_previsione_parto));
		assertEquals("33.0 mm", text(v, R.id.regolo_crl_indicativo));
		assertEquals(SHOWN.format(scan), text(v, R.id.regolo_data_crl));
	}

	/** Turns the year, month and day wheels to the items that read as date. */
	private static void turnTo(View screen, LocalDate date) {
		// The month wheel shows names from R.array.mesi, so month m is entry m - 1.
		String[] months = screen.getResources().getStringArray(R.array.mesi);
		turn((WheelView) screen.findViewById(R.id.year), String.valueOf(date.getYear()));
		turn((WheelView) screen.findViewById(R.id.month), months[date.getMonthValue() - 1]);
		turn((WheelView) screen.findViewById(R.id.day), String.valueOf(date.getDayOfMonth()));
		// Idling lets the wheel listeners update the labels before the test reads them.
		TestSupport.idle();
	}

	private static void turn(WheelView wheel, String label) {
		// Each item is rendered to its TextView and compared by text. A label not on the wheel
		// fails the test.
		WheelTextAdapter items = wheel.getViewAdapter();
		for (int i = 0; i < items.getItemsCount(); i++) {
			if (label.equals(((TextView) items.getItem(i, null, null)).getText().toString())) {
				wheel.setCurrentItem(i);
				return;
			}
		}
		fail(label + " is not on the wheel");
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static LocalDate day(Calendar c) {
		// Calendar.MONTH counts from 0, hence the + 1. The time of day is dropped.
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
}
