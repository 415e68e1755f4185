/*
 * Drives the patient list screen of MainActivity under Robolectric, with a time zone rule from
 * TestSupport. add inserts patients straight through OBApp.insertPaziente, and the other test
 * classes call it too. list, row and surnames read the ListView back by building each row's view
 * from its adapter. The tests cover row contents and trimester icons, the two sort buttons, the
 * add, edit and delete flow with its confirmation, and the filtered list that Statistiche opens.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Paziente;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The patient list: rows, sorting, add, edit, delete, and the lists Statistiche opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PazientiTest {

	/**
	 * Each test runs under the zone that TestSupport.westOfUtc sets up, so day-based dates are
	 * checked away from UTC.
	 */
	@Rule
	public final TestRule zone = TestSupport.westOfUtc();

	@Test
	public void rowsShowCurrentPatientsWithTrimesterDotsDueDateAndWeeks() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		add(app, "Verdi", "Elena", 270, 0);
		add(app, "Neri", "Luisa", 200, 0);
		add(app, "Rossi", "Anna", 100, 0);
		add(app, "Bianchi", "Carla", 20, 0);
		// Gialli is delivered (tipoParto 1), so only the other four appear in the current list.
		add(app, "Gialli", "Sara", 150, 1);

		ListView list = list(TestSupport.open(activity, MainActivity.PAZIENTI));

		// By default the earliest due date comes first, so Verdi (270 days) is row 0, Neri row 1,
		// Rossi row 2 and Bianchi row 3.
		assertEquals(4, list.getAdapter().getCount());
		View row = row(list, 2);
		assertEquals("Rossi Anna", text(row, R.id.pazienti_row_nome));
		// The due date is 280 - 100 = 180 days from today.
		assertEquals(LocalDate.now().plusDays(180).format(DateTimeFormatter.ofPattern("dd/MM/yy")),
				text(row, R.id.pazienti_row_data));
		// 100 days since the last period is 14 × 7 + 2.
		assertEquals("14 wks 2 days", text(row, R.id.pazienti_row_settimana));
		// At 270 days the third-trimester icon blinks, while 200 days gives the steady
		// third-trimester icon. 100 days gives the second-trimester icon and 20 days the first.
		assertEquals(R.drawable.pallini_trimestre3_blinking, dots(row(list, 0)));
		assertEquals(R.drawable.pallini_trimestre3, dots(row(list, 1)));
		assertEquals(R.drawable.pallini_trimestre2, dots(row));
		assertEquals(R.drawable.pallini_trimestre1, dots(row(list, 3)));
	}

	@Test
	public void sortsByDateOrNameAscendingOrDescending() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		add(app, "Verdi", "Elena", 20, 0);
		add(app, "Bianchi", "Carla", 100, 0);
		add(app, "Rossi", "Anna", 200, 0);
		PazientiFragment fragment = TestSupport.open(activity, MainActivity.PAZIENTI);
		View data = fragment.getView().findViewById(R.id.button_pazienti_data);
		View nome = fragment.getView().findViewById(R.id.button_pazienti_nome);

		// The default order is by due date, earliest first: Rossi at 200 days, then Bianchi at
		// 100, then Verdi at 20.
		assertEquals("Rossi Bianchi Verdi", surnames(list(fragment)));
		// Clicking the date button reverses the date order.
		TestSupport.click(data);
		assertEquals("Verdi Bianchi Rossi", surnames(list(fragment)));
		// The first click on the name button sorts surnames descending, and the second click
		// switches to ascending.
		TestSupport.click(nome);
		assertEquals("Verdi Rossi Bianchi", surnames(list(fragment)));
		assertTrue(nome.isSelected());
		TestSupport.click(nome);
		assertEquals("Bianchi Rossi Verdi", surnames(list(fragment)));
	}

	@Test
	public void addOpensTheFormTapEditsLongPressDeletesAfterConfirming() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		add(app, "Rossi", "Anna", 100, 0);
		PazientiFragment fragment = TestSupport.open(activity, MainActivity.PAZIENTI);

		TestSupport.click(fragment.getView().findViewById(R.id.buttonAdd));
		DatiPazienteFragment form = TestSupport.top(activity);
		// A new form starts with an empty name and today as the last period.
		assertEquals("", field(form, R.id.dettaglio_paziente_nome).getText().toString());
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
				field(form, R.id.dettaglio_paziente_ultimamestruazione).getText().toString());
		// Back closes the form and returns to the same list fragment instance.
		activity.onBackPressed();
		TestSupport.idle();
		assertSame(fragment, TestSupport.top(activity));

		TestSupport.click(row(list(fragment), 0));
		form = TestSupport.top(activity);
		assertEquals("Rossi", field(form, R.id.dettaglio_paziente_cognome).getText().toString());
		field(form, R.id.dettaglio_paziente_nome).setText("Annamaria");
		// Fatto saves and goes back to the list. The count staying at 1 shows the edit updated the
		// row rather than adding one.
		TestSupport.click(form.getView().findViewById(R.id.buttonFatto));
		assertSame(fragment, TestSupport.top(activity));
		assertEquals("Rossi Annamaria", text(row(list(fragment), 0), R.id.pazienti_row_nome));
		assertEquals(1, app.countPazienti(null, OBApp.PAZIENTI_TUTTI));

		// A long press only asks for confirmation; the row goes once the positive button is
		// clicked.
		row(list(fragment), 0).performLongClick();
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the patient Rossi Annamaria?", shadowOf(dialog).getMessage().toString());
		TestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, list(fragment).getAdapter().getCount());
		assertEquals(0, app.countPazienti(null, OBApp.PAZIENTI_TUTTI));
	}

	@Test
	public void statisticheRowOpensItsFilteredListAndBackReturnsThere() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		add(app, "Rossi", "Anna", 100, 0);
		add(app, "Bianchi", "Carla", 20, 0);
		StatisticheFragment statistiche = TestSupport.open(activity, MainActivity.STATISTICHE);

		// Only Bianchi, at 20 days, is in the first trimester; Rossi, at 100 days, is in the
		// second.
		TestSupport.click(statistiche.getView().findViewById(R.id.statistiche_row_primo_trimestre));
		PazientiFragment fragment = TestSupport.top(activity);
		TextView description = fragment.getView().findViewById(R.id.pazienti_filter_description);
		assertEquals(View.VISIBLE, description.getVisibility());
		assertEquals("Patients by trimester: First trimester", description.getText().toString());
		assertEquals("Bianchi", surnames(list(fragment)));

		// Back from the filtered list returns to Statistiche, not to the main list.
		activity.onBackPressed();
		TestSupport.idle();
		assertTrue(TestSupport.top(activity) instanceof StatisticheFragment);
	}

	/**
	 * The last period is set daysAgo days before today. A non-zero tipoParto (1 in the archive
	 * tests) marks the patient as delivered. Callers use p.getId() afterwards, so a successful
	 * insert leaves the id on p.
	 */
	static Paziente add(OBApp app, String cognome, String nome, int daysAgo, int tipoParto) {
		Paziente p = new Paziente();
		p.setCognome(cognome);
		p.setNome(nome);
		Calendar lmp = Utils.today();
		lmp.add(Calendar.DAY_OF_MONTH, -daysAgo);
		p.setUltimaMestruazione(lmp);
		p.setTipoParto(tipoParto);
		assertTrue(app.insertPaziente(p));
		return p;
	}

	static ListView list(PazientiFragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.pazienti_listview);
	}

	/**
	 * getView with a null convertView builds a fresh row each call, so rows can be read without
	 * the ListView being laid out.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String surnames(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The row's name reads "Surname Name", so the first word is the surname.
			s.append(i > 0 ? " " : "").append(text(row(list, i), R.id.pazienti_row_nome).split(" ")[0]);
		}
		return s.toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int dots(View row) {
		// This returns the drawable resource id the icon was created from, which is compared
		// against the trimester drawables.
		return shadowOf(((ImageView) row.findViewById(R.id.pazienti_row_pallini_trimestre)).getDrawable()).getCreatedFromResId();
	}

	private static EditText field(DatiPazienteFragment form, int id) {
		return (EditText) form.getView().findViewById(id);
	}
}
