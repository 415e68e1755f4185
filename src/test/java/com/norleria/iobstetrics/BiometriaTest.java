/*
 * Robolectric tests for the Biometria, custom Biometria, Doppler and fetal weight screens. Each
 * screen is opened through TestSupport, and its TextViews are read back by resource name. The
 * shown values are compared either with the tab-separated tables under src/main/res/raw or with
 * fixed expected figures. assertWeek maps a week to a table row by subtracting the table's first
 * week. touchTop drives a seek bar to its last week. custom collects the week-20 rows of the first
 * four tables for one set of parent data.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Biometria;
import com.norleria.iobstetrics.data.BiometriaCustom;
import com.norleria.iobstetrics.data.Doppler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Biometria, Biometria personalizzata, Doppler and Peso fetale, and the tables they read.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometriaTest {

	/**
	 * Order matters: rawTablesAreReadWeekByWeek passes each index as the table number to
	 * getBiometria. Each name is also both the raw file name and the middle of the view ids.
	 */
	private static final String[] BIOMETRIE = { "dbp", "cc", "ca", "fl", "tl", "hl", "ul", "rl" };
	/**
	 * Indexed the same way as BIOMETRIE, against Doppler.getDoppler.
	 */
	private static final String[] DOPPLER = { "dv_pi", "ua_pi", "mca_pi", "ut_art_pi" };

	@Test
	public void biometriaShowsTheRawTablesWeekByWeek() throws IOException {
		MainActivity activity = TestSupport.startMain();
		View v = TestSupport.open(activity, MainActivity.BIOMETRIA).getView();
		// The screen opens at week 17, which is also row 0 of every biometry table, so firstWeek
		// is 17 throughout.
		assertWeek(v, "biometria", BIOMETRIE, 17, 17);
		TestSupport.click(v.findViewById(R.id.biometria_prev));
		// Prev on the first week leaves it at 17; the week never goes below the table's start.
		assertWeek(v, "biometria", BIOMETRIE, 17, 17);
		TestSupport.click(v.findViewById(R.id.biometria_next));
		assertWeek(v, "biometria", BIOMETRIE, 18, 17);
		touchTop(v.findViewById(R.id.biometria_seekbar));
		// The top of the seek bar is week 42, the last of the 26 rows (17 + 25).
		assertWeek(v, "biometria", BIOMETRIE, 42, 17);
		TestSupport.click(v.findViewById(R.id.biometria_next));
		// Next on the last week leaves it at 42.
		assertWeek(v, "biometria", BIOMETRIE, 42, 17);

		TestSupport.click(v.findViewById(R.id.buttonInfo));
		// The info button shows an AlertDialog, checked by its title.
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(activity.getString(R.string.biometria_info_title), shadowOf(info).getTitle().toString());
	}

	@Test
	public void customBiometriaFromTheParentsData() {
		MainActivity activity = TestSupport.startMain();
		View form = TestSupport.open(activity, MainActivity.BIOMETRIA_CUSTOM).getView();
		((EditText) form.findViewById(R.id.biometria_altezza_padre)).setText("180");
		((EditText) form.findViewById(R.id.biometria_altezza_madre)).setText("165");
		((EditText) form.findViewById(R.id.biometria_peso_madre)).setText("60");
		TestSupport.click(form.findViewById(R.id.biometria_razza_nera_button));
		TestSupport.click(form.findViewById(R.id.biometria_gravidanze_precedenti_yes));
		TestSupport.click(form.findViewById(R.id.biometria_sesso_femmina));
		// Calcola replaces the form with the results fragment, so the results are read from the
		// top of the stack, not from the form.
		TestSupport.click(form.findViewById(R.id.buttonCalcola));

		BiometriaCustomFragment results = TestSupport.top(activity);
		View v = results.getView();
		assertEquals("Week 17", text(v, "biometria_numerosettimana"));
		// intercept + ln(17), father 180, mother 165 and 60 kg, black, parous, female
		String[][] week17 = {
				{ "dbp", "33.0", "38.7", "60.4" }, { "cc", "134.0", "142.5", "153.5" },
				{ "ca", "102.7", "113.7", "134.7" }, { "fl", "21.3", "23.1", "28.0" } };
		for (String[] m : week17) {
			// The measure name sits at index 0 on both sides, so a failure message shows which row
			// differed.
			assertArrayEquals(m, new String[] { m[0], text(v, "biometria_" + m[0] + "_5gradi"),
					text(v, "biometria_" + m[0] + "_50gradi"), text(v, "biometria_" + m[0] + "_95gradi") });
		}
		TestSupport.click(v.findViewById(R.id.biometria_next));
		assertEquals("Week 18", text(v, "biometria_numerosettimana"));
		assertEquals("42.7", text(v, "biometria_dbp_50gradi"));
		assertEquals("168.1", text(v, "biometria_cc_95gradi"));
	}

	@Test
	public void dopplerShowsTheRawTablesWeekByWeek() throws IOException {
		MainActivity activity = TestSupport.startMain();
		View v = TestSupport.open(activity, MainActivity.DOPPLER).getView();
		assertWeek(v, "doppler", DOPPLER, 11, 11);
		touchTop(v.findViewById(R.id.doppler_seekbar));
		assertWeek(v, "doppler", DOPPLER, 40, 11);
		TestSupport.click(v.findViewById(R.id.doppler_prev));
		assertWeek(v, "doppler", DOPPLER, 39, 11);

		TestSupport.click(v.findViewById(R.id.buttonInfo));
		assertEquals(activity.getString(R.string.doppler_info_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void fetalWeightByThreeFormulasOnceTheInputsAreThere() {
		MainActivity activity = TestSupport.startMain();
		View v = TestSupport.open(activity, MainActivity.PESO_FETALE).getView();
		// Every formula shows ND until the inputs it needs are typed.
		assertWeights(v, "ND", "ND", "ND");
		// millimetres typed, centimetres in the formulas: AC 30, BPD 8.5, FL 6.5, HC 31
		((EditText) v.findViewById(R.id.peso_fetale_AC)).setText("300");
		// Campbell-Wilkin already has a value from AC alone.
		assertWeights(v, "2501.8 gr", "ND", "ND");
		((EditText) v.findViewById(R.id.peso_fetale_DBP)).setText("85");
		// Shepard appears once BPD joins AC.
		assertWeights(v, "2501.8 gr", "2328.5 gr", "ND");
		((EditText) v.findViewById(R.id.peso_fetale_FL)).setText("65");
		// FL alone is not enough for Hadlock, which stays ND.
		assertWeights(v, "2501.8 gr", "2328.5 gr", "ND");
		((EditText) v.findViewById(R.id.peso_fetale_CC)).setText("310");
		// Hadlock appears only after HC is typed too.
		assertWeights(v, "2501.8 gr", "2328.5 gr", "2327.8 gr");
	}

	@Test
	public void customBiometriaTerms() {
		BiometriaCustom empty = new BiometriaCustom();
		// The no-argument constructor gives the same week-20 DBP value as the all-zero Caucasian
		// case below.
		assertEquals("33.7", empty.getBiometria(BiometriaCustom.BIOMETRIA_DBP, 20)[BiometriaCustom.FIELD_50]);

		// each term alone, week 20
		assertEquals("41.5", custom(180, 0, 0, BiometriaCustom.RACE_CAUCASIAN, false, BiometriaCustom.GENDER_UNKNOWN)[0][1]);
		assertEquals("41.0", custom(0, 165, 0, BiometriaCustom.RACE_CAUCASIAN, false, BiometriaCustom.GENDER_UNKNOWN)[0][1]);
		String[][] weight = custom(0, 0, 60, BiometriaCustom.RACE_CAUCASIAN, false, BiometriaCustom.GENDER_UNKNOWN);
		assertEquals("33.7", weight[0][1]);
		assertEquals("60.5", weight[0][2]);
		String[][] parous = custom(0, 0, 0, BiometriaCustom.RACE_CAUCASIAN, true, BiometriaCustom.GENDER_UNKNOWN);
		assertEquals("33.8", parous[0][1]);
		assertEquals("144.2", parous[1][2]);
		// Female sex moves field 0 of DBP away from the baseline.
		assertEquals("31.4", custom(0, 0, 0, BiometriaCustom.RACE_CAUCASIAN, false, BiometriaCustom.GENDER_FEMALE)[0][0]);
		String[][] black = custom(0, 0, 0, BiometriaCustom.RACE_BLACK, false, BiometriaCustom.GENDER_UNKNOWN);
		assertEquals("152.7", black[1][2]);
		assertEquals("19.1", black[3][1]);
		String[][] northAfrican = custom(0, 0, 0, BiometriaCustom.RACE_NORTH_AFRICAN, false, BiometriaCustom.GENDER_UNKNOWN);
		assertEquals("134.0", northAfrican[1][1]);
		assertEquals("19.5", northAfrican[3][1]);
		// no terms of their own
		String[][] base = custom(0, 0, 0, BiometriaCustom.RACE_CAUCASIAN, false, BiometriaCustom.GENDER_UNKNOWN);
		// Oriental race and male sex give arrays equal to the baseline in every field.
		assertArrayEquals(base, custom(0, 0, 0, BiometriaCustom.RACE_ORIENTAL, false, BiometriaCustom.GENDER_MALE));
	}

	@Test
	public void rawTablesAreReadWeekByWeek() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Biometria biometria = Biometria.getInstance(context);
		for (int t = 0; t < BIOMETRIE.length; t++) {
			List<String> lines = lines(BIOMETRIE[t]);
			// 26 rows, weeks 17 to 42; getBiometria returns the whole split line, week column
			// included.
			assertEquals(26, lines.size());
			assertArrayEquals(lines.get(0).split("\t"), biometria.getBiometria(t, 17));
			assertArrayEquals(lines.get(25).split("\t"), biometria.getBiometria(t, 42));
		}
		Doppler doppler = Doppler.getInstance(context);
		for (int t = 0; t < DOPPLER.length; t++) {
			List<String> lines = lines(DOPPLER[t]);
			// 30 rows, weeks 11 to 40.
			assertEquals(30, lines.size());
			assertArrayEquals(lines.get(0).split("\t"), doppler.getDoppler(t, 11));
			assertArrayEquals(lines.get(29).split("\t"), doppler.getDoppler(t, 40));
		}
	}

	/** Week label and the 5th/50th/95th fields of every measure, against the raw file's row. */
	private static void assertWeek(View v, String screen, String[] measures, int week, int firstWeek) throws IOException {
		// The label must read "Week N" exactly.
		assertEquals("Week " + week, text(v, screen + "_numerosettimana"));
		for (String m : measures) {
			// The row is found by offset, e.g. week 18 with firstWeek 17 is row 1; row[0] below
			// checks that the offset landed on the right week.
			String[] row = lines(m).get(week - firstWeek).split("\t");
			assertEquals(String.valueOf(week), row[0]);
			assertArrayEquals(m + " week " + week, new String[] { row[1], row[2], row[3] }, new String[] {
					text(v, screen + "_" + m + "_5gradi"), text(v, screen + "_" + m + "_50gradi"),
					text(v, screen + "_" + m + "_95gradi") });
		}
	}

	private static void assertWeights(View v, String campbellWilkin, String shepard, String hadlock) {
		// Lets queued UI work run, so text typed just before is reflected in the results.
		TestSupport.idle();
		assertEquals(campbellWilkin, text(v, "peso_fetale_campbell_wilkin"));
		assertEquals(shepard, text(v, "peso_fetale_shepard"));
		assertEquals(hadlock, text(v, "peso_fetale_hadlock"));
	}

	/**
	 * Arguments in order: father height, mother height, mother weight, race, parous, sex; always
	 * week 20 and tables 0 to 3 (dbp, cc, ca, fl).
	 */
	private static String[][] custom(int fh, int mh, int mw, int race, boolean parous, char sex) {
		BiometriaCustom b = new BiometriaCustom(fh, mh, mw, race, parous, sex);
		String[][] result = new String[4][];
		for (int t = 0; t < 4; t++) {
			result[t] = b.getBiometria(t, 20);
		}
		return result;
	}

	/** A finger on the top end of a vertical seek bar, where its last week is. */
	private static void touchTop(View bar) {
		// Down and up both at y = 0, the top of the bar, with the up 50 ms after the down.
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 0, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 0, 0));
		TestSupport.idle();
	}

	private static List<String> lines(String table) throws IOException {
		// Relative path, resolved from the module directory the tests run in.
		return Files.readAllLines(Paths.get("src/main/res/raw", table + ".txt"));
	}

	private static String text(View v, String idName) {
		// The id is looked up by name, so callers can build ids from screen and measure strings.
		int id = v.getResources().getIdentifier(idName, "id", v.getContext().getPackageName());
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
