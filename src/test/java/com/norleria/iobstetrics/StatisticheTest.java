/*
 * Tests Statistiche's counts against patients inserted through PazientiTest.add. The expected
 * month and year counts are computed in the test from due = today + 280 - days, so they match on
 * any day. The second test checks the Info dialog and that a year row opens a list that also
 * includes archived patients.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Statistiche: counts by trimester band, due month, due year and archive, and the rows' lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticheTest {

	/**
	 * These are ordered January to December, so month m is MESI[m - 1].
	 */
	private static final int[] MESI = {R.id.statistiche_gennaio, R.id.statistiche_febbraio, R.id.statistiche_marzo,
			R.id.statistiche_aprile, R.id.statistiche_maggio, R.id.statistiche_giugno, R.id.statistiche_luglio,
			R.id.statistiche_agosto, R.id.statistiche_settembre, R.id.statistiche_ottobre,
			R.id.statistiche_novembre, R.id.statistiche_dicembre};

	@Test
	public void countsByTrimesterMonthYearAndArchived() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		// Days since the last period: the first four are current, then two overdue past the
		// archive cutoff and one delivered.
		int[] days = {92, 93, 184, 185, 308, 1200, 150};
		// There are 13 slots so that month numbers 1 to 12 index directly.
		int[] months = new int[13];
		int[] years = new int[4];
		int thisYear = LocalDate.now().getYear();
		for (int i = 0; i < days.length; i++) {
			PazientiTest.add(app, "P" + i, "", days[i], i == 6 ? 1 : 0);
			LocalDate due = LocalDate.now().plusDays(280 - days[i]);
			// Only the four current patients are counted by due month.
			if (i < 4) months[due.getMonthValue()]++;
			// The year index is 0 for next year, 1 for this year, 2 for last year and 3 for
			// earlier, clamped at both ends. For example, a due date this year gives thisYear + 1
			// - thisYear = 1. All seven patients are counted.
			years[Math.min(3, Math.max(0, thisYear + 1 - due.getYear()))]++;
		}

		View view = TestSupport.open(activity, MainActivity.STATISTICHE).getView();

		assertEquals("4", text(view, R.id.statistiche_pazienti));
		// 92 days (13 weeks 1 day) still counts as first trimester and 93 as second. 184 days
		// counts as second and 185 (26 weeks 3 days) as third.
		assertEquals("1", text(view, R.id.statistiche_primo_trimestre));
		assertEquals("2", text(view, R.id.statistiche_secondo_trimestre));
		assertEquals("1", text(view, R.id.statistiche_terzo_trimestre));
		for (int m = 1; m <= 12; m++) {
			assertEquals("month " + m, String.valueOf(months[m]), text(view, MESI[m - 1]));
		}
		assertEquals(String.valueOf(thisYear), text(view, R.id.statistiche_annocorrente_titolo));
		assertEquals(String.valueOf(years[0]), text(view, R.id.statistiche_annoprossimo));
		assertEquals(String.valueOf(years[1]), text(view, R.id.statistiche_annocorrente));
		assertEquals(String.valueOf(years[2]), text(view, R.id.statistiche_annoprecedente));
		assertEquals(String.valueOf(years[3]), text(view, R.id.statistiche_anniprecedenti));
		// The archived three are 308 and 1200 days past the last period and the delivered patient
		// at 150 days.
		assertEquals("3", text(view, R.id.statistiche_archiviati));
	}

	@Test
	public void yearRowListsArchivedPatientsTooAndInfoExplains() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		PazientiTest.add(app, "Rossi", "Anna", 1200, 0);
		PazientiTest.add(app, "Bianchi", "Carla", 1300, 2);
		StatisticheFragment statistiche = TestSupport.open(activity, MainActivity.STATISTICHE);
		// At 1200 and 1300 days both due dates fall more than a year back.
		assertEquals("2", text(statistiche.getView(), R.id.statistiche_anniprecedenti));

		TestSupport.click(statistiche.getView().findViewById(R.id.buttonInfo));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// The Info button opens an InfoDialog titled "Statistics".
		assertEquals(InfoDialog.class, info.getClass());
		assertEquals("Statistics", shadowOf(info).getTitle().toString());
		info.dismiss();

		TestSupport.click(statistiche.getView().findViewById(R.id.statistiche_row_anniprecedenti));
		PazientiFragment list = TestSupport.top(activity);
		// Both archived patients appear, earliest due date first: Bianchi at 1300 days before
		// Rossi at 1200.
		assertEquals("Bianchi Rossi", PazientiTest.surnames(PazientiTest.list(list)));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
