/*
 * Stand-in for the Android PDF writer library (crl.android.pdfwriter.PDFWriter), the base class of
 * this app's crl.android.pdfwriter.PDF. It holds only the members PDF calls: pages of one size,
 * standard Type1 fonts, text, lines, raw content and images, written out as a PDF document.
 * asString() holds one byte per char (ISO-8859-1); image data is kept in ASCII.
 */
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public class PDFWriter {

	private static class Page {
		final StringBuilder content = new StringBuilder();
		final List<String> fonts = new ArrayList<String>();
		final List<Integer> images = new ArrayList<Integer>();
		String currentFont;
	}

	private final int pageWidth;
	private final int pageHeight;
	private final List<Page> pages = new ArrayList<Page>();
	private Page currentPage;
	/** Font dictionaries by resource name (F1, F2, ...), shared by the pages that use them. */
	private final Map<String, String> fonts = new LinkedHashMap<String, String>();
	/** Image XObjects, each a dictionary followed by its stream. */
	private final List<String[]> images = new ArrayList<String[]>();

	public PDFWriter(int pageWidth, int pageHeight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	public void newPage() {
		currentPage = new Page();
		pages.add(currentPage);
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Makes the page at index pageNumber (0-based) the one later content goes to.
	 */
	public void setCurrentPage(int pageNumber) {
		currentPage = pages.get(pageNumber);
	}

	/**
	 * Selects a font for the text that follows on the current page, e.g. ("Type1", "Helvetica",
	 * "WinAnsiEncoding").
	 */
	public void setFont(String subType, String baseFont, String encoding) {
		String dictionary = "<< /Type /Font /Subtype /" + subType + " /BaseFont /" + baseFont
				+ " /Encoding /" + encoding + " >>";
		String name = null;
		for (Map.Entry<String, String> font : fonts.entrySet()) {
			if (font.getValue().equals(dictionary)) {
				name = font.getKey();
			}
		}
		if (name == null) {
			name = "F" + (fonts.size() + 1);
			fonts.put(name, dictionary);
		}
		Page page = page();
		if (!page.fonts.contains(name)) {
			page.fonts.add(name);
		}
		page.currentFont = name;
	}

	public void addText(int leftPosition, int topPositionFromBottom, int fontSize, String text) {
		Page page = page();
		if (page.currentFont == null) {
			setFont("Type1", "Helvetica", "WinAnsiEncoding");
		}
		page.content.append("BT\n/").append(page.currentFont).append(' ').append(fontSize).append(" Tf\n")
				.append(leftPosition).append(' ').append(topPositionFromBottom).append(" Td\n(")
				.append(escape(text)).append(") Tj\nET\n");
	}

	public void addLine(int fromLeft, int fromBottom, int toLeft, int toBottom) {
		page().content.append(fromLeft).append(' ').append(fromBottom).append(" m\n").append(toLeft)
				.append(' ').append(toBottom).append(" l\nS\n");
	}

	public void addRawContent(String rawContent) {
		page().content.append(toBytes(rawContent));
	}

	/**
	 * Draws bitmap with its lower left corner at the given point, one point per pixel.
	 * Transparent pixels are blended onto white.
	 */
	public void addImage(int fromLeft, int fromBottom, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgb = new byte[pixels.length * 3];
		for (int i = 0; i < pixels.length; i++) {
			int alpha = pixels[i] >>> 24;
			for (int c = 0; c < 3; c++) {
				int value = (pixels[i] >> (16 - 8 * c)) & 0xFF;
				rgb[i * 3 + c] = (byte) ((value * alpha + 255 * (255 - alpha)) / 255);
			}
		}
		String data = hex(deflate(rgb)) + ">";
		String dictionary = "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
				+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter [/ASCIIHexDecode /FlateDecode] /Length "
				+ data.length() + " >>";
		images.add(new String[] { dictionary, data });
		Page page = page();
		page.images.add(images.size());
		page.content.append("q\n").append(width).append(" 0 0 ").append(height).append(' ').append(fromLeft)
				.append(' ').append(fromBottom).append(" cm\n/Im").append(images.size()).append(" Do\nQ\n");
	}

	/**
	 * The whole document, one char per byte: write it with ISO-8859-1.
	 */
	public String asString() {
		// Objects: 1 catalog, 2 page tree, then fonts, images, and a page and its content per page.
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(null);
		int firstFont = objects.size() + 1;
		objects.addAll(fonts.values());
		int firstImage = objects.size() + 1;
		for (String[] image : images) {
			objects.add(image[0] + "\nstream\n" + image[1] + "\nendstream");
		}
		StringBuilder kids = new StringBuilder();
		for (Page page : pages) {
			int pageObject = objects.size() + 1;
			StringBuilder resources = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC] /Font <<");
			for (String font : page.fonts) {
				int number = firstFont + Integer.parseInt(font.substring(1)) - 1;
				resources.append(" /").append(font).append(' ').append(number).append(" 0 R");
			}
			resources.append(" >> /XObject <<");
			for (int image : page.images) {
				resources.append(" /Im").append(image).append(' ').append(firstImage + image - 1).append(" 0 R");
			}
			resources.append(" >> >>");
			objects.add("<< /Type /Page /Parent 2 0 R /Resources " + resources + " /Contents " + (pageObject + 1)
					+ " 0 R >>");
			String content = page.content.toString();
			objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
			kids.append(pageObject).append(" 0 R ");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " /MediaBox [0 0 "
				+ pageWidth + " " + pageHeight + "] >>");

		StringBuilder out = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.length();
			out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format("%010d 00000 n \n", offset));
		}
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return out.toString();
	}

	private Page page() {
		if (currentPage == null) {
			newPage();
		}
		return currentPage;
	}

	/**
	 * Text for a PDF string literal: WinAnsi bytes, with the delimiters escaped.
	 */
	private static String escape(String text) {
		return toBytes(text).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\r", "\\r")
				.replace("\n", "\\n");
	}

	/**
	 * Maps text to the Windows code page the WinAnsi fonts use, one char per byte.
	 */
	private static String toBytes(String text) {
		try {
			return new String(text.getBytes("windows-1252"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		byte[] buffer = new byte[8192];
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	private static String hex(byte[] data) {
		StringBuilder out = new StringBuilder(data.length * 2);
		for (byte b : data) {
			out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return out.toString();
	}
}
