/*
 * Checks the Italian menu's web sections and the guidelines PDF under the "it" qualifier. Each
 * test starts MainActivity through TestSupport, opens a section by its MainActivity id and
 * inspects the fragment on top. Web pages are checked through Robolectric's ShadowWebView, which
 * records the URLs loaded and the reloads and keeps a history the test fills by hand. The PDF test
 * goes through three states in order: the file not yet copied, the file present without any
 * viewer, and then a registered viewer.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Italian menu's web sections (SIEOG, News, Corsi e congressi) and the Linee guida PDF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class WebScreensTest {

	@Test
	public void sieogLinksOpenTheirPagesInTheWebScreen() {
		MainActivity activity = TestSupport.startMain();
		SieogFragment sieog = TestSupport.open(activity, MainActivity.SIEOG);
		ListView list = (ListView) sieog.getView().findViewById(R.id.sieog_listview);
		// Pairs of title and URL resources, in the list's order: item i must open links[i].
		int[][] links = { { R.string.url_home_name, R.string.url_home },
				{ R.string.url_articoli_scientifici_name, R.string.url_articoli_scientifici },
				{ R.string.url_approfondimenti_name, R.string.url_approfondimenti },
				{ R.string.url_educational_name, R.string.url_educational },
				{ R.string.url_rivista_name, R.string.url_rivista } };
		assertEquals(links.length, list.getAdapter().getCount());

		for (int i = 0; i < links.length; i++) {
			// No row view is passed; the position and the id are both i.
			list.performItemClick(null, i, i);
			TestSupport.idle();
			SieogWebFragment web = TestSupport.top(activity);
			assertEquals(activity.getString(links[i][0]), title(web));
			assertEquals(activity.getString(links[i][1]), webView(web).getLastLoadedUrl());
			TestSupport.click(web.getView().findViewById(R.id.buttonChiudi));
			// assertSame proves that closing returns to the same list instance rather than a
			// rebuilt one.
			assertSame(sieog, TestSupport.top(activity));
		}
	}

	@Test
	public void newsAndCorsiPagesNavigateAndOpenInBrowser() {
		MainActivity activity = TestSupport.startMain();
		// Each row holds the menu id, the title resource and the home URL resource.
		int[][] sections = { { MainActivity.NEWS, R.string.titolo_news, R.string.url_news },
				{ MainActivity.CORSI_CONGRESSI, R.string.titolo_corsicongressi, R.string.url_corsi_congressi } };
		for (int[] section : sections) {
			WebFragment web = TestSupport.open(activity, section[0]);
			View view = web.getView();
			ShadowWebView shadow = webView(web);
			WebView webview = (WebView) view.findViewById(R.id.webview);
			String home = activity.getString(section[2]);
			assertEquals(activity.getString(section[1]), title(web));
			assertEquals(home, shadow.getLastLoadedUrl());
			assertEquals(View.VISIBLE, view.findViewById(R.id.navigationBar).getVisibility());

			// a link tapped in the page is loaded in the same screen
			String page = home + "pagina.html";
			// The shadow's history only changes when entries are pushed, so pushing home and then
			// page gives back and forward something to move between.
			shadow.pushEntryToHistory(home);
			// True means the client handled the link itself by loading it in this WebView, as the
			// next assert checks.
			assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webview, page));
			assertEquals(page, shadow.getLastLoadedUrl());
			shadow.pushEntryToHistory(page);

			TestSupport.click(view.findViewById(R.id.buttonNavBack));
			assertEquals(home, webview.getUrl());
			TestSupport.click(view.findViewById(R.id.buttonNavForward));
			assertEquals(page, webview.getUrl());
			TestSupport.click(view.findViewById(R.id.buttonNavRefresh));
			assertEquals(1, shadow.getReloadInvocations());
			TestSupport.click(view.findViewById(R.id.buttonNavToExternalBrowser));
			// getNextStartedActivity removes the intent it returns, so the next pass of the loop
			// sees only its own.
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(Uri.parse(page), browser.getData());
		}
	}

	@Test
	public void lineeGuidaOpensThePdfInAViewerOrToasts() throws Exception {
		MainActivity activity = TestSupport.startMain();
		OBApp app = (OBApp) activity.getApplication();
		BaseFragment section = activity.getCurrentFragment();

		TestSupport.open(activity, MainActivity.LINEE_GUIDA);
		// Before loadFilesFromAssets has run, the PDF file does not exist: a toast is shown and
		// the current section stays unchanged.
		assertEquals(activity.getString(R.string.pdf_file_not_found), ShadowToast.getTextOfLatestToast());
		assertSame(section, activity.getCurrentFragment());

		app.loadFilesFromAssets(); // as SplashActivity.onResume does
		TestSupport.open(activity, MainActivity.LINEE_GUIDA);
		// Now the file exists, but no activity can open a PDF, so a different toast appears and
		// nothing is started.
		assertEquals(activity.getString(R.string.pdf_viewer_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		addPdfViewer(activity);
		TestSupport.open(activity, MainActivity.LINEE_GUIDA);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The intent points at the copy of the PDF in the app's external files folder.
		assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "LineeGuida2015.pdf")), view.getData());
		assertSame(section, activity.getCurrentFragment());
	}

	/**
	 * Registers a made-up activity with an ACTION_VIEW filter for application/pdf in Robolectric's
	 * package manager, so that resolving the intent finds a handler.
	 */
	static void addPdfViewer(MainActivity activity) throws Exception {
		ComponentName viewer = new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("application/pdf");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	private static String title(WebFragment web) {
		return ((TextView) web.getView().findViewById(R.id.title)).getText().toString();
	}

	private static ShadowWebView webView(WebFragment web) {
		return shadowOf((WebView) web.getView().findViewById(R.id.webview));
	}
}
