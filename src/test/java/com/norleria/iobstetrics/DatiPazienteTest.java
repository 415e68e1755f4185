/*
 * Tests the patient form (DatiPazienteFragment), reached through the patient list's add button. It
 * covers required and range checks, the steppers, the date wheels, the screens the form opens and
 * the Italian edition's prenatal section. opens clicks a button, checks the top fragment's class,
 * then goes back and checks that the form is on top again. stored asserts that exactly one patient
 * was saved and returns it. Each test runs under the TestSupport.westOfUtc() rule.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norleria.iobstetrics.data.Paziente;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Year;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The patient form opened from the list's add button: checks, steppers, date wheels, the screens
 * it opens, and the Italian free edition's prenatal test section.
 */
@RunWith(RobolectricTestRunner.class)
public class DatiPazienteTest {

	@Rule
	public final TestRule zone = TestSupport.westOfUtc();

	@Test
	public void checksRequiredFieldsAndRangesFocusesTheTopmostThenInserts() {
		MainActivity activity = TestSupport.startMain();
		DatiPazienteFragment form = newForm(activity);
		// In the default locale the prenatal test section is hidden.
		assertEquals(View.GONE, form.getView().findViewById(R.id.dati_paziente_test_prenatale).getVisibility());
		set(form, R.id.dettaglio_paziente_menarca, "100");
		set(form, R.id.dettaglio_paziente_aborti, "-1");
		set(form, R.id.dettaglio_paziente_ivg, "21");

		// Names are empty, menarca 100 and ivg 21 are out of range; the untouched cesarei field
		// gets no error.
		TestSupport.click(form.getView().findViewById(R.id.buttonFatto));
		assertEquals("Required field", field(form, R.id.dettaglio_paziente_nome).getError().toString());
		assertEquals("Required field", field(form, R.id.dettaglio_paziente_cognome).getError().toString());
		assertEquals("Value not valid", field(form, R.id.dettaglio_paziente_menarca).getError().toString());
		assertEquals("Value not valid", field(form, R.id.dettaglio_paziente_ivg).getError().toString());
		assertNull(field(form, R.id.dettaglio_paziente_parti_cesarei).getError());
		// Focus goes to the topmost field in error, the name.
		assertTrue(field(form, R.id.dettaglio_paziente_nome).hasFocus());

		set(form, R.id.dettaglio_paziente_nome, "Anna");
		set(form, R.id.dettaglio_paziente_cognome, "Rossi");
		// a delivery type keeps what was typed
		TestSupport.click(form.getView().findViewById(R.id.dettaglio_paziente_tipo_parto_in_corso));
		assertEquals("Anna", field(form, R.id.dettaglio_paziente_nome).getText().toString());
		// With the names filled, menarca is now the topmost error, so nothing is saved and the
		// form stays.
		TestSupport.click(form.getView().findViewById(R.id.buttonFatto));
		assertTrue(field(form, R.id.dettaglio_paziente_menarca).hasFocus());
		assertSame(form, TestSupport.top(activity));
		assertEquals(0, app(activity).countPazienti(null, OBApp.PAZIENTI_TUTTI));

		// From 100, prev gives 99; succ at 99 stays at 99.
		stepper(form, R.id.dettaglio_paziente_menarca_prec, R.id.dettaglio_paziente_menarca, "99");
		stepper(form, R.id.dettaglio_paziente_menarca_succ, R.id.dettaglio_paziente_menarca, "99");
		// From -1, succ gives 0; prev at 0 stays at 0.
		stepper(form, R.id.dettaglio_paziente_aborti_succ, R.id.dettaglio_paziente_aborti, "0");
		stepper(form, R.id.dettaglio_paziente_aborti_prec, R.id.dettaglio_paziente_aborti, "0");
		// From 21, succ gives 20, back within range.
		stepper(form, R.id.dettaglio_paziente_ivg_succ, R.id.dettaglio_paziente_ivg, "20");
		// All fields are now valid: saving returns to the list with one patient.
		TestSupport.click(form.getView().findViewById(R.id.buttonFatto));

		PazientiFragment list = TestSupport.top(activity);
		assertEquals("Rossi", PazientiTest.surnames(PazientiTest.list(list)));
		Paziente p = stored(activity);
		assertEquals(99, p.getMenarca());
		assertEquals(20, p.getIvg());
	}

	@Test
	public void lastPeriodWheelOffersTwentyNinthOfFebruaryInALeapYear() {
		MainActivity activity = TestSupport.startMain();
		DatiPazienteFragment form = newForm(activity);
		EditText lmp = field(form, R.id.dettaglio_paziente_ultimamestruazione);
		// Focusing the date field shows the wheel date picker.
		assertTrue(lmp.requestFocus());
		TestSupport.idle();
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.dati_paziente_datepicker).getVisibility());
		// The last period wheel spans two years back and one ahead; one of those four is a leap year.
		int first = LocalDate.now().getYear() - 2;
		int leap = first;
		while (!Year.isLeap(leap)) leap++;

		wheel(form, R.id.dati_paziente_input_year).setCurrentItem(leap - first);
		wheel(form, R.id.dati_paziente_input_month).setCurrentItem(Calendar.FEBRUARY);
		WheelView day = wheel(form, R.id.dati_paziente_input_day);
		// February of a leap year offers 29 days.
		assertEquals(29, day.getViewAdapter().getItemsCount());
		// Index 28 is day 29; the field shows dd/MM/yyyy.
		day.setCurrentItem(28);
		assertEquals("29/02/" + leap, lmp.getText().toString());

		set(form, R.id.dettaglio_paziente_nome, "Anna");
		set(form, R.id.dettaglio_paziente_cognome, "Rossi");
		TestSupport.click(form.getView().findViewById(R.id.buttonFatto));
		Calendar stored = stored(activity).getUltimaMestruazione();
		// The stored date keeps 29 February.
		assertEquals(leap + "-02-29", String.format("%d-%02d-%02d", stored.get(Calendar.YEAR),
				stored.get(Calendar.MONTH) + 1, stored.get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	public void dueDateWheelRedatesAndBackFirstHidesThePicker() {
		MainActivity activity = TestSupport.startMain();
		DatiPazienteFragment form = newForm(activity);
		EditText dataParto = field(form, R.id.dettaglio_paziente_dataparto);
		String calculated = dataParto.getText().toString();
		assertTrue(dataParto.requestFocus());
		TestSupport.idle();
		WheelView year = wheel(form, R.id.dati_paziente_input_year);
		// Moves the due date one year ahead on the wheel.
		year.setCurrentItem(year.getCurrentItem() + 1);

		int y = Integer.parseInt(calculated.substring(6));
		// substring(3, 6) is "MM/", so month and year are compared and the day is left out.
		assertEquals(calculated.substring(3, 6) + (y + 1), dataParto.getText().toString().substring(3));
		// A due date changed by hand is shown in red.
		assertEquals(Color.RED, dataParto.getCurrentTextColor());
		// The first back only hides the picker; the form stays on top.
		activity.onBackPressed();
		TestSupport.idle();
		assertEquals(View.GONE, form.getView().findViewById(R.id.dati_paziente_datepicker).getVisibility());
		assertSame(form, TestSupport.top(activity));
	}

	@Test
	public void opensRidatazioneMonitoringBiometriaBiometriaCustomAndDoppler() {
		MainActivity activity = TestSupport.startMain();
		DatiPazienteFragment form = newForm(activity);
		// The exams button is hidden in the default locale.
		assertEquals(View.GONE, form.getView().findViewById(R.id.dettaglio_paziente_esami).getVisibility());
		opens(activity, form, R.id.dettaglio_paziente_diff_ecografica, RidatazioneFragment.class);
		opens(activity, form, R.id.dettaglio_paziente_monitoring, MonitoringFragment.class);
		opens(activity, form, R.id.dettaglio_paziente_biometria, BiometriaFragment.class);
		opens(activity, form, R.id.dettaglio_paziente_biometria_custom, DatiBiometriaCustomFragment.class);
		opens(activity, form, R.id.dettaglio_paziente_doppler, DopplerFragment.class);
	}

	@Test
	@Config(qualifiers = "it")
	public void italianFreeEditionMailsTheInformativaAndSavesThePrenatalTest() throws Exception {
		MainActivity activity = TestSupport.startMain();
		DatiPazienteFragment form = newForm(activity);
		// With the Italian locale, the prenatal test section is visible.
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.dati_paziente_test_prenatale).getVisibility());
		opens(activity, form, R.id.dettaglio_paziente_esami, EsamiFragment.class);
		set(form, R.id.dettaglio_paziente_email, "anna@example.it");

		// The informativa button sends a mail to the typed address with a PDF attached.
		TestSupport.click(form.getView().findViewById(R.id.dettaglio_paziente_informativa));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"anna@example.it"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The attachment's file path comes from the EXTRA_STREAM Uri.
		File modulo = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("modulo_aurora_gestante.pdf", modulo.getName());
		// ISO-8859-1 maps each byte to one char, so the PDF header can be compared as text.
		assertEquals("%PDF", new String(Files.readAllBytes(modulo.toPath()), "ISO-8859-1").substring(0, 4));

		CompoundButton rilevate = form.getView().findViewById(R.id.dettaglio_paziente_test_prenatale_aneuploidie_rilevate_check);
		rilevate.setChecked(true);
		// Ticking "not detected" unticks "detected".
		TestSupport.click(form.getView().findViewById(R.id.dettaglio_paziente_test_prenatale_aneuploidie_non_rilevate_check));
		assertTrue(!rilevate.isChecked());
		TestSupport.click(form.getView().findViewById(R.id.dettaglio_paziente_sesso_fetale_femmina));
		TestSupport.click(form.getView().findViewById(R.id.dettaglio_paziente_aneuploidie_indagine_invasiva_si));
		set(form, R.id.dettaglio_paziente_nome, "Anna");
		set(form, R.id.dettaglio_paziente_cognome, "Rossi");
		TestSupport.click(form.getView().findViewById(R.id.buttonFatto));

		Paziente p = stored(activity);
		// Not detected is stored as -1, female fetal sex as 2.
		assertEquals(-1, p.getTestpreAneuploidie());
		assertEquals(2, p.getTestpreSessoFetale());
		assertTrue(p.isTestpreIndagineInvasiva());
	}

	private static DatiPazienteFragment newForm(MainActivity activity) {
		PazientiFragment list = TestSupport.open(activity, MainActivity.PAZIENTI);
		TestSupport.click(list.getView().findViewById(R.id.buttonAdd));
		return TestSupport.top(activity);
	}

	private static void opens(MainActivity activity, DatiPazienteFragment form, int button, Class<? extends Fragment> screen) {
		TestSupport.click(form.getView().findViewById(button));
		assertEquals(screen, TestSupport.top(activity).getClass());
		activity.onBackPressed();
		TestSupport.idle();
		assertSame(form, TestSupport.top(activity));
	}

	private static void stepper(DatiPazienteFragment form, int button, int id, String expected) {
		TestSupport.click(form.getView().findViewById(button));
		assertEquals(expected, field(form, id).getText().toString());
	}

	private static Paziente stored(MainActivity activity) {
		List<Paziente> all = app(activity).getPazienti(null, "id", OBApp.PAZIENTI_TUTTI);
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static OBApp app(MainActivity activity) {
		return (OBApp) activity.getApplication();
	}

	private static EditText field(DatiPazienteFragment form, int id) {
		return (EditText) form.getView().findViewById(id);
	}

	private static void set(DatiPazienteFragment form, int id, String text) {
		field(form, id).setText(text);
	}

	private static WheelView wheel(DatiPazienteFragment form, int id) {
		return (WheelView) form.getView().findViewById(id);
	}
}
