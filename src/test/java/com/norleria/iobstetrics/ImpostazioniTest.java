/*
 * Exercises the settings screen through the real activity: PIN buttons that start PinCodeActivity
 * for a result, outward links and mail, the credits page with its custom action link, the partner
 * pages shown only in Italian, and delete-all behind a confirm dialog. Outward navigation is
 * checked by popping the next started intent, so each check must follow the click that fired it.
 * The credits helper both opens the page and checks that the bundled asset really holds the action
 * link that the web client handles.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Paziente;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Impostazioni: PIN buttons, partners (Italian free edition), credits, links, mail, delete all.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

	@Test
	public void pinButtonsStartPinCodeActivity() {
		MainActivity activity = TestSupport.startMain();
		View view = TestSupport.open(activity, MainActivity.IMPOSTAZIONI).getView();
		View inserisci = view.findViewById(R.id.buttonInserisciPincode);
		View elimina = view.findViewById(R.id.buttonEliminaPincode);
		// In the default language the partnership button is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.buttonPartnership).getVisibility());
		assertEquals(View.VISIBLE, inserisci.getVisibility());
		assertEquals(View.GONE, elimina.getVisibility());

		TestSupport.click(inserisci);
		// The insert button starts PinCodeActivity for a result; the returned intent is what
		// result delivery below must match.
		ShadowActivity.IntentForResult set = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PinCodeActivity.class.getName(), set.intent.getComponent().getClassName());
		// Feeding back result code 1 with a pin extra stands for a set PIN, after which insert
		// hides and remove shows.
		shadowOf(activity).receiveResult(set.intent, 1, new Intent().putExtra("pin", "2468"));
		TestSupport.idle();
		assertEquals(View.GONE, inserisci.getVisibility());
		assertEquals(View.VISIBLE, elimina.getVisibility());

		TestSupport.click(elimina);
		ShadowActivity.IntentForResult remove = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PinCodeActivity.class.getName(), remove.intent.getComponent().getClassName());
	}

	@Test
	public void otherAppsContactMailAndDeveloperLink() {
		MainActivity activity = TestSupport.startMain();
		View view = TestSupport.open(activity, MainActivity.IMPOSTAZIONI).getView();

		TestSupport.click(view.findViewById(R.id.buttonAltreApp));
		// Each assertView pops the intent started by the preceding click, so the order of clicks
		// and checks must stay paired.
		assertView("https://play.google.com/store/apps/developer?id=App+Maker", activity);

		TestSupport.click(view.findViewById(R.id.buttonContattaci));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:info@app-maker.example"), mail.getData());
		assertEquals(activity.getString(R.string.impostazioni_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		TestSupport.click(view.findViewById(R.id.buttonNorleRia));
		assertView("http://www.app-maker.example", activity);
	}

	@Test
	public void creditiShowLocalPageAndHandleItsActionLink() throws Exception {
		MainActivity activity = TestSupport.startMain();
		ImpostazioniFragment impostazioni = TestSupport.open(activity, MainActivity.IMPOSTAZIONI);
		CreditiFragment crediti = openCrediti(activity, impostazioni, "en");
		View view = crediti.getView();
		WebView webview = (WebView) view.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webview);
		assertEquals(activity.getString(R.string.titolo_crediti), ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.navigationBar).getVisibility());

		// The action: scheme is intercepted and turned into a view intent for the developer site.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webview, "action:dlsolutions"));
		assertView("http://www.developer.example", activity);
		// not navigable: other links are not followed
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webview, "https://www.example.org/"));
		// The loaded URL is still the local credits page, showing neither link was loaded in the
		// web view.
		assertEquals("file:///android_asset/en/crediti.html", shadow.getLastLoadedUrl());

		// Close pops the credits screen and returns to settings.
		TestSupport.click(view.findViewById(R.id.buttonChiudi));
		assertSame(impostazioni, TestSupport.top(activity));
	}

	@Test
	@Config(qualifiers = "it")
	public void italianFreeEditionOpensPartnerPagesAndItalianCrediti() throws Exception {
		MainActivity activity = TestSupport.startMain();
		ImpostazioniFragment impostazioni = TestSupport.open(activity, MainActivity.IMPOSTAZIONI);
		TestSupport.click(impostazioni.getView().findViewById(R.id.buttonPartnership));
		PartnershipFragment partnership = TestSupport.top(activity);
		// partners and urls are parallel arrays: button i must load urls[i].
		int[] partners = { R.id.partnership_fitofarma, R.id.partnership_aurora, R.id.partnership_bioil, R.id.partnership_sorgente };
		String[] urls = { "http://www.partner-one.example/product.html", "http://www.partner-two.example",
				"http://www.partner-three.example/prodotti/", "http://www.partner-four.example/" };
		// Each partner opens a web screen with a wide viewport on its page, and close must return
		// to the partnership list before the next button is tried.
		for (int i = 0; i < partners.length; i++) {
			TestSupport.click(partnership.getView().findViewById(partners[i]));
			PartnershipWebFragment web = TestSupport.top(activity);
			assertEquals(urls[i], shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl());
			assertTrue(web.getWebSettings().getUseWideViewPort());
			TestSupport.click(web.getView().findViewById(R.id.buttonChiudi));
			assertSame(partnership, TestSupport.top(activity));
		}
		// The become-partner button leaves the app with a view intent instead of an in-app page.
		TestSupport.click(partnership.getView().findViewById(R.id.partnership_diventa_partner));
		assertView("http://www.app-vendor.example/it/partners.html", activity);
		TestSupport.click(partnership.getView().findViewById(R.id.buttonChiudi));

		// In Italian the credits load from the it asset folder.
		openCrediti(activity, impostazioni, "it");
	}

	@Test
	public void deleteEverythingAfterConfirming() {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		for (String nome : new String[] { "Anna", "Bice" }) {
			Paziente paziente = new Paziente();
			paziente.setNome(nome);
			paziente.setCognome("Rossi");
			paziente.setUltimaMestruazione(Utils.today());
			// insertPaziente reports success as true; both patients must be stored so the count
			// before deleting is 2.
			assertTrue(app.insertPaziente(paziente));
		}
		View button = TestSupport.open(activity, MainActivity.IMPOSTAZIONI).getView().findViewById(R.id.buttonCancellaTutto);

		TestSupport.click(button);
		// Cancelling the confirm dialog deletes nothing.
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(2, app.countPazienti(null, OBApp.PAZIENTI_TUTTI));

		TestSupport.click(button);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.impostazioni_conferma_cancella_tutto), shadowOf(confirm).getMessage().toString());
		// Only the positive button deletes, and it closes the dialog; afterwards no patients
		// remain.
		TestSupport.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(confirm.isShowing());
		assertEquals(0, app.countPazienti(null, OBApp.PAZIENTI_TUTTI));
	}

	private static CreditiFragment openCrediti(MainActivity activity, ImpostazioniFragment impostazioni, String lang) throws Exception {
		TestSupport.click(impostazioni.getView().findViewById(R.id.buttonCrediti));
		CreditiFragment crediti = TestSupport.top(activity);
		String page = "file:///android_asset/" + lang + "/crediti.html";
		assertEquals(page, shadowOf((WebView) crediti.getView().findViewById(R.id.webview)).getLastLoadedUrl());
		// The asset is read directly to prove the page actually holds the action:dlsolutions link
		// tested above; try-with-resources closes the stream.
		try (InputStream in = activity.getAssets().open(lang + "/crediti.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"action:dlsolutions\""));
		}
		return crediti;
	}

	private static void assertView(String url, MainActivity activity) {
		// Pops the next started intent and checks it views exactly the given URL.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(url), intent.getData());
	}
}
