/*
 * Drives the exams screen through the real activity in Italian and checks what it shows in each
 * case. Opened from the menu, the exam rows carry no dates. Opened from a new patient's form, the
 * rows carry date ranges counted from the last period, a row opens a detail list that back closes,
 * and the PDF button builds one file with all trimesters for mail or a viewer. The helpers turn
 * the PDF dialog's buttons into the intent they start, read a row title and format an expected
 * date.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Esami (Italian only): from the menu without dates, from the patient form with dates from the
 * last period, detail lists and the PDF of all trimesters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class EsamiTest {

	@Rule
	public final TestRule zone = TestSupport.westOfUtc();

	@Test
	public void examsFromTheMenuListEachTrimesterWithoutDates() {
		MainActivity activity = TestSupport.startMain();
		// Opening the section from the menu gives no patient, so the first trimester is
		// preselected and row titles have no date suffix.
		EsamiFragment esami = TestSupport.open(activity, MainActivity.ESAMI);
		View view = esami.getView();
		ListView list = (ListView) view.findViewById(R.id.esami_listview);

		assertEquals(View.VISIBLE, view.findViewById(R.id.buttonMenu).getVisibility());
		assertTrue(view.findViewById(R.id.button_esami_primotrimestre).isSelected());
		assertEquals("Prima visita ostetrica, entro 10 settimane", name(list, 0));

		// Only one trimester button is selected at a time, so choosing the third clears the first
		// and swaps the list to its eight exams.
		TestSupport.click(view.findViewById(R.id.button_esami_terzotrimestre));
		assertTrue(view.findViewById(R.id.button_esami_terzotrimestre).isSelected());
		assertFalse(view.findViewById(R.id.button_esami_primotrimestre).isSelected());
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Profilassi anti-D, 28 settimane", name(list, 0));
	}

	@Test
	public void examsFromThePatientFormCarryDatesAndMakeThePdf() throws Exception {
		MainActivity activity = TestSupport.startMain();
		PazientiFragment pazienti = TestSupport.open(activity, MainActivity.PAZIENTI);
		TestSupport.click(pazienti.getView().findViewById(R.id.buttonAdd));
		DatiPazienteFragment form = TestSupport.top(activity);
		View formView = form.getView();
		((EditText) formView.findViewById(R.id.dettaglio_paziente_email)).setText("anna@example.org");
		// last period one year back on the year wheel: third trimester
		EditText lmp = (EditText) formView.findViewById(R.id.dettaglio_paziente_ultimamestruazione);
		// The field must hold focus before the wheel turns; the assertion below checks that the
		// wheel's change landed in it.
		lmp.requestFocus();
		WheelView year = (WheelView) formView.findViewById(R.id.dati_paziente_input_year);
		// Moving the year wheel back by one puts the last period a year ago, past 28 weeks, so the
		// exam screen should open on the third trimester.
		year.setCurrentItem(year.getCurrentItem() - 1);
		Calendar last = Utils.today();
		last.add(Calendar.YEAR, -1);
		assertEquals(Utils.getDateFormat("dd/MM/yyyy").format(last.getTime()), lmp.getText().toString());

		// The exams button on the form opens the exam screen for this patient, carrying its dates.
		TestSupport.click(formView.findViewById(R.id.dettaglio_paziente_esami));
		EsamiFragment esami = TestSupport.top(activity);
		View view = esami.getView();
		ListView list = (ListView) view.findViewById(R.id.esami_listview);
		ListView dettaglio = (ListView) view.findViewById(R.id.esami_dettaglio);
		// Opened from the form, the screen has a close button instead of the menu button.
		assertFalse(view.findViewById(R.id.buttonMenu).isShown());
		assertEquals(View.VISIBLE, view.findViewById(R.id.buttonClose).getVisibility());
		assertTrue(view.findViewById(R.id.button_esami_terzotrimestre).isSelected());
		// The range is counted in days from the last period: 196 is 28 × 7, the start of week 28,
		// and 209 is 196 + 13, so the title spans two weeks.
		assertEquals("Profilassi anti-D, 28 settimane: dal " + day(last, 196) + " al " + day(last, 209), name(list, 0));

		// Position 1 is the second exam row; clicking it swaps the list for a detail list of that
		// exam.
		list.performItemClick(null, 1, 1);
		TestSupport.idle();
		assertEquals(View.VISIBLE, dettaglio.getVisibility());
		assertEquals(6, dettaglio.getAdapter().getCount()); // the exam and its five lines
		// While the detail list shows, the trimester buttons are disabled, so the trimester cannot
		// change under it.
		assertFalse(view.findViewById(R.id.button_esami_primotrimestre).isEnabled());
		// Back first closes the detail list and brings the exam list back without popping the
		// fragment, which the assertSame below confirms.
		activity.onBackPressed();
		TestSupport.idle();
		assertEquals(View.GONE, dettaglio.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertSame(esami, TestSupport.top(activity));

		// Mailing uses the email typed on the form as the only recipient and attaches the same
		// esami.pdf in the external files dir that the view action opens.
		Intent mail = pdfAction(esami, R.id.pdf_esami_send);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "anna@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		File pdf = new File(activity.getExternalFilesDir(null), "esami.pdf");
		assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// ISO-8859-1 maps each byte to one char, so binary PDF content reads without decoding
		// errors and plain text stays searchable.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF"));
		// all three trimesters, whichever is shown
		assertTrue(text.contains("(Villocentesi, 10-13 settimane: dal " + day(last, 70)));
		assertTrue(text.contains("(Amniocentesi, 15-18 settimane"));
		assertTrue(text.contains("(Profilassi anti-D, 28 settimane"));

		WebScreensTest.addPdfViewer(activity);
		Intent open = pdfAction(esami, R.id.pdf_esami_view);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertEquals(Uri.fromFile(pdf), open.getData());
	}

	/**
	 * Taps the PDF button, then the given button in the dialog that opens, checks the dialog
	 * closed and returns the intent it started; each call consumes that intent.
	 */
	private static Intent pdfAction(EsamiFragment esami, int button) {
		TestSupport.click(esami.getView().findViewById(R.id.buttonPDF));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TestSupport.click(dialog.findViewById(button));
		assertFalse(dialog.isShowing());
		return shadowOf(esami.getActivity()).getNextStartedActivity();
	}

	private static String name(ListView list, int position) {
		// Adapter items are String arrays whose first element is the row title.
		return ((String[]) list.getAdapter().getItem(position))[0];
	}

	private static String day(Calendar from, int days) {
		// Cloning keeps the caller's Calendar unchanged, so the same base date serves several
		// calls.
		Calendar date = (Calendar) from.clone();
		date.add(Calendar.DAY_OF_MONTH, days);
		return Utils.getDateFormat("dd-MMM").format(date.getTime());
	}
}
