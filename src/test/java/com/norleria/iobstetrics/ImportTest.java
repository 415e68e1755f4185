/*
 * Feeds shared patient text to the splash screen through an ACTION_SEND intent and reads back what
 * landed in the app's patient store. Each patient is a list of key|value pairs joined by § and
 * patients are split by ç; the first test checks that every field reaches the right getter, the
 * second that one unparsable value is skipped without losing the patient. The share helper starts
 * the splash, lets pending work finish and lists all patients ordered by surname, which fixes the
 * list positions the tests read.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norleria.iobstetrics.data.Paziente;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Patients shared by the iMamma app: SplashActivity started with ACTION_SEND and EXTRA_TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	/**
	 * Milliseconds per day as a long, so products such as 12000 * DAY (about 1.04e12) are computed
	 * in long and do not overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void splashInsertsEachSharedPatientWithItsFields() {
		long today = Utils.today().getTimeInMillis();
		// The note key has an empty value, which must arrive as an empty string; flags use 1 and 0
		// for true and false.
		List<Paziente> imported = share(
				"name|Anna§surname|Rossi§cellphoneNumber|333 1234567§email|anna@example.it"
				+ "§nationalInsuranceNumber|RSSNNA85A41H501X§birthDatePatient|" + (today - 12000 * DAY)
				+ "§lastMenstruation|" + (today - 70 * DAY) + "§crlDate|" + (today - 3 * DAY) + "§crl|32.5"
				+ "§note|§isAllergiesCheck|1§allergies|polline§isInterventionsCheck|0§menarca|12"
				+ "§noteMenarca|regolare§cycles|28§spontaneousBirth|1§caesareanSections|2§abortions|0"
				+ "§ivg|1§pregnancyNote|nessuna§isStemCellsInfo|1§isStemCellsDonor|0§isStemCellsStorage|1"
				+ "ç"
				+ "name|Carla§surname|Bianchi§birthDate|" + (today - 5 * DAY) + "§isDiseasesCheck|1"
				+ "§diseases|asma§kindChildbirth|2§effectiveBirthDate|" + (today - 9 * DAY) + "§birthNote|bene");

		assertEquals(2, imported.size());
		// The list is sorted by surname, so Bianchi is at 0 and Rossi at 1, opposite to the order
		// shared.
		Paziente anna = imported.get(1);
		assertEquals("Rossi Anna", anna.toString());
		assertEquals("333 1234567", anna.getTelefono());
		assertEquals("anna@example.it", anna.getEmail());
		assertEquals("RSSNNA85A41H501X", anna.getCodfisc());
		assertEquals(today - 12000 * DAY, anna.getDataNascita().getTimeInMillis());
		assertEquals(today - 70 * DAY, anna.getUltimaMestruazione().getTimeInMillis());
		assertEquals(today - 3 * DAY, anna.getDataCrl().getTimeInMillis());
		assertEquals(32.5f, anna.getCrl(), 0.001f);
		assertEquals("", anna.getNote());
		assertTrue(anna.isAllergieCheck());
		assertEquals("polline", anna.getAllergie());
		assertFalse(anna.isInterventiCheck());
		assertEquals(12, anna.getMenarca());
		assertEquals("regolare", anna.getNoteMenarca());
		// Cycles keep the text as given rather than a number.
		assertEquals("28", anna.getCicli());
		assertEquals(1, anna.getPartiSpontanei());
		assertEquals(2, anna.getPartiCesarei());
		assertEquals(1, anna.getIvg());
		assertEquals("nessuna", anna.getNoteGravidanze());
		assertTrue(anna.isStaminaliInfo());
		assertFalse(anna.isStaminaliDonazione());
		assertTrue(anna.isStaminaliConservazione());

		Paziente carla = imported.get(0);
		assertEquals("Bianchi Carla", carla.toString());
		// The second patient's birthDate key fills the delivery date, not the patient's own birth
		// date.
		assertEquals(today - 5 * DAY, carla.getDataParto().getTimeInMillis());
		assertTrue(carla.isPatologieCheck());
		assertEquals("asma", carla.getPatologie());
		assertEquals(2, carla.getTipoParto());
		assertEquals(today - 9 * DAY, carla.getDataPartoEffettiva().getTimeInMillis());
		assertEquals("bene", carla.getNoteParto());
	}

	@Test
	public void malformedNumberFieldIsSkippedAndThePatientStillInserted() {
		// menarca and lastMenstruation carry words instead of numbers; ivg after them is still
		// read, so a bad field does not stop parsing of later fields.
		List<Paziente> imported = share("name|Anna§surname|Rossi§menarca|dodici§lastMenstruation|ieri§ivg|2");

		assertEquals(1, imported.size());
		Paziente anna = imported.get(0);
		assertEquals("Rossi Anna", anna.toString());
		// The unparsable menarca leaves the default 0.
		assertEquals(0, anna.getMenarca());
		assertEquals(2, anna.getIvg());
		// An unparsable last period falls back to today.
		assertEquals(Utils.today().getTimeInMillis(), anna.getUltimaMestruazione().getTimeInMillis());
	}

	private static List<Paziente> share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// a rotation while the splash shows imports nothing again
		Robolectric.buildActivity(SplashActivity.class, intent).setup().recreate();
		TestSupport.idle();
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		// Reads back every patient ordered by the cognome column.
		return app.getPazienti(null, "cognome", OBApp.PAZIENTI_TUTTI);
	}
}
