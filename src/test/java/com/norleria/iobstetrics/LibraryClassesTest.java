package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.norleria.iobstetrics.banner.BannerInfo;
import com.norleria.iobstetrics.banner.BannerManager;

import crl.android.pdfwriter.PDF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * crl.android.pdfwriter.PDF as EsamiFragment drives it, and BannerManager with BannerInfo.
 * PopupInfo holds two values and has no user in the app, so it has no test.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pdfWritesPagesWithHeaderNumberAndValidXref() throws Exception {
		// A small solid-red bitmap serves as both footer logo and printed image.
		Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.RED);
		PDF pdf = new PDF();
		pdf.setHeader(65, 15, "Esami (gravidanza)", 26);
		pdf.setFooter(260, 10, 50, 25, logo);
		pdf.enablePrintPageNumber(true);
		pdf.setFont("Helvetica");
		pdf.newPage();
		// 54 lines of 12 pt fit between the top and bottom margins of an A4 page
		for (int i = 1; i <= 80; i++) {
			pdf.println("Riga " + i);
		}
		pdf.printImage(logo);
		File file = folder.newFile("prova.pdf");
		pdf.save(file);

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-"));
		assertTrue(text.endsWith("%%EOF\n"));
		// The file must end with startxref, the decimal byte offset of the xref table, and %%EOF.
		Matcher startxref = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(text);
		assertTrue(startxref.find());
		int xref = Integer.parseInt(startxref.group(1));
		// The offset must land exactly on the table's xref keyword, which holds only when every
		// byte before it was counted right.
		assertTrue(text.startsWith("xref\n0 ", xref));
		// In-use entries are 10-digit byte offsets with generation 00000 and flag n; the k-th such
		// entry must point at the text k 0 obj.
		Matcher entry = Pattern.compile("(\\d{10}) 00000 n \n").matcher(text);
		entry.region(xref, text.length());
		int objects = 0;
		while (entry.find()) {
			objects++;
			assertTrue(text.startsWith(objects + " 0 obj\n", Integer.parseInt(entry.group(1))));
		}
		// Trailer Size counts the objects plus the free entry 0, so for 10 objects it reads /Size
		// 11.
		assertTrue(text.contains("/Size " + (objects + 1) + " "));

		assertEquals(2, pdf.getPageCount());
		assertTrue(text.contains("/Count 2 "));
		Matcher content = Pattern.compile("stream\n(.*?)\nendstream", Pattern.DOTALL).matcher(text);
		int page = 0;
		while (content.find()) {
			String stream = content.group(1);
			// Only text streams contain Tj operators, so streams without one are skipped and page
			// numbers count text streams alone.
			if (!stream.contains(" Tj")) {
				continue; // the logo's image data
			}
			page++;
			// Header text is written with its parentheses escaped as \( and \) inside the PDF
			// string; it must appear once per page.
			assertEquals(1, count(stream, "(Esami \\(gravidanza\\)) Tj"));
			assertEquals(1, count(stream, "(Pag. " + page + "/2) Tj"));
			assertEquals(page == 1, stream.contains("(Riga 54) Tj"));
			assertEquals(page == 2, stream.contains("(Riga 55) Tj"));
		}
		assertEquals(2, page);
	}

	@Test
	public void pdfWithoutPageNumbersHeadsEachPageAndAFailedSaveLeavesNoFile() throws Exception {
		PDF pdf = new PDF();
		pdf.setHeader(65, 15, "Esami (gravidanza)", 26);
		pdf.enablePrintPageNumber(false);
		pdf.newPage();
		for (int i = 1; i <= 80; i++) {
			pdf.println("Riga " + i);
		}
		File file = folder.newFile("prova.pdf");
		pdf.save(file);
		// Without a logo or image every stream is a page, so counting streams counts pages.
		Matcher content = Pattern.compile("stream\n(.*?)\nendstream", Pattern.DOTALL)
				.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		int pages = 0;
		while (content.find()) {
			pages++;
			assertEquals(1, count(content.group(1), "(Esami \\(gravidanza\\)) Tj"));
			assertFalse(content.group(1).contains("(Pag. "));
		}
		assertEquals(2, pages);

		// a save that fails part way leaves no file for the viewer or the mail to take as the PDF
		pdf.save(file, "no-such-charset");
		// The file existed from the first save, so its absence shows the failed save deleted it.
		assertFalse(file.exists());
	}

	@Test
	public void bannerManagerMatchesExactClassesAndReplaces() {
		BannerManager<BaseFragment> banners = new BannerManager<BaseFragment>();
		// Banners are keyed by fragment class.
		banners.addBanner(NewsFragment.class, new BannerInfo(R.drawable.ico_news, "https://www.news.example/"));

		assertTrue(banners.isBannerEnabled(NewsFragment.class));
		// Lookups for any class other than the registered one give false and null.
		assertFalse(banners.isBannerEnabled(WebFragment.class));
		assertFalse(banners.isBannerEnabled(CorsiCongressiFragment.class));
		assertNull(banners.getBannerInfo(CorsiCongressiFragment.class));

		// Adding for the same class again replaces the earlier info, both link and image.
		banners.addBanner(NewsFragment.class, new BannerInfo(R.drawable.ico_news_sel, "https://www.news.example/2"));
		assertEquals(Uri.parse("https://www.news.example/2"), banners.getBannerInfo(NewsFragment.class).getLink());
		assertEquals(R.drawable.ico_news_sel, banners.getBannerInfo(NewsFragment.class).getImageResource());
	}

	private static int count(String text, String part) {
		int n = 0;
		// Searching from i + 1 counts overlapping matches too; no match gives 0.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
