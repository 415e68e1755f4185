package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PDF class to print PDF on Android devices.
 */
public class PDF extends PDFWriter {

	/**
	 * Points per millimetre (72 / 25.4), used to turn the mill settings into PDF points; for
	 * example, a 15 mm margin is about 42 points.
	 */
	private static final double millPoint = 2.834645669291;

	private int pageWidth;

	private int pageHeight;

	private int leftMargin;

	private int rightMargin;

	private int topMargin;

	private int bottomMargin;

	private int lineHeight;

	private String fontType;

	private int fontSize;

	private String textHeader;

	private int fontSizeHeader;

	private Bitmap footerBitmap;

	private int lastLeftPosition;

	private int lastTopPosition;

	private int leftHeader;

	private int topHeader;

	private int footerFromLeft;

	private int footerFromBottom;

	private int footerWidth;

	private int footerHeight;

	/**
	 * Is set if we need to print page number on each page
	 */
	private boolean printPageNumber;

	/**
	 * Creates a new PDF with default page size (A4)
	 */
	public PDF() {
		this(595, 842);// width and height in points (1/72 of an inch) for a
						// standard A4 paper.
	}

	/**
	 * Creates a new PDF with given page size
	 * 
	 * @param width
	 *            page width in points (1/72 of an inch)
	 * @param height
	 *            page height in point (1/72 of an inch)
	 */
	public PDF(int width, int height) {
		super(width, height);
		pageWidth = width;
		pageHeight = height;
		// Margins are in millimetres, but lineHeight and font sizes are in points.
		leftMargin = 15;
		rightMargin = 15;
		topMargin = 25;
		bottomMargin = 40;
		lineHeight = 12;
		fontType = "Times-Roman";
		fontSize = 10;
		textHeader = null;
		fontSizeHeader = 20;
		footerBitmap = null;
		printPageNumber = true;
	}

	/**
	 * Sets margins
	 * 
	 * @param left
	 *            left margin (in mills)
	 * @param top
	 *            top margin (in mills)
	 * @param right
	 *            right margin (in mills)
	 * @param bottom
	 *            bottom margin (in mills)
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		leftMargin = left;
		topMargin = top;
		rightMargin = right;
		bottomMargin = bottom;
	}

	public void enablePrintPageNumber(boolean enable) {
		printPageNumber = enable;
	}

	/**
	 * Set line height
	 * 
	 * @param height
	 *            points (1/72 of an inch)
	 */
	public void setLineHeight(int height) {
		lineHeight = height;
	}

	/**
	 * Set font type
	 * 
	 * @param font
	 *            font type (as makeStandardFont parameter)
	 */
	public void setFont(String font) {
		fontType = font;
	}

	/**
	 * Set font size
	 * 
	 * @param size
	 *            font size (in point)
	 */
	public void setFontSize(int size) {
		fontSize = size;
	}

	/**
	 * Get page width
	 * 
	 * @return page width in point
	 */
	public int getPageWidth() {
		return pageWidth;
	}

	/**
	 * Get page height
	 * 
	 * @return page Height in point
	 */
	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * Set header
	 * 
	 * @param left
	 *            header left (start) position (in mills)
	 * @param top
	 *            header top position (in mills)
	 * @param text
	 *            header text
	 */
	public void setHeader(int left, int top, String text) {
		setHeader(left, top, text, fontSizeHeader);
	}

	/**
	 * Set footer
	 * 
	 * @param fromleft
	 *            footer image left position
	 * @param fromBotton
	 *            footer image bottom position
	 * @param width
	 *            footer width
	 * @param height
	 *            footer height
	 * @param img
	 *            footer image
	 */
	public void setFooter(int fromleft, int fromBotton, int width,
			int height, Bitmap img) {
		footerFromLeft = fromleft;
		footerFromBottom = fromBotton;
		footerWidth= width;
		footerHeight = height;
		footerBitmap = img;
	}

	/**
	 * Set header
	 * 
	 * @param left
	 *            header left (start) position (in mills)
	 * @param top
	 *            header top position (in mills)
	 * @param text
	 *            header text
	 * @param size
	 *            header size
	 */
	public void setHeader(int left, int top, String text, int size) {
		leftHeader = left;
		topHeader = top;
		textHeader = text;
		fontSizeHeader = size;
	}

	/**
	 * Print header to current page
	 */
	public void printHeader() {
		// The header top is measured down from the page top: a top of 10 mm on A4 puts the
		// baseline at y = 813.
		if (textHeader != null)
			addText((int) (leftHeader * millPoint), (int) (pageHeight - topHeader
					* millPoint), fontSizeHeader, textHeader);
	}

	/**
	 * Print footer image to current page
	 */
	public void printFooter() {
		// Footer image coordinates go to addImage unconverted, unlike the header's mill values.
		if (footerBitmap != null)
			addImage(footerFromLeft, footerFromBottom, footerBitmap);
		printFooterLine();
	}

	/**
	 * Print text to the current page from the last printed position
	 * 
	 * @param text
	 *            string to print
	 * @param blankMills
	 *            horizontal space to skip after the text (in mills)
	 */
	public void print(String text, int blankMills) {
		addText(lastLeftPosition, lastTopPosition, fontSize, text);
		// The compound assignment truncates to int; 10 mm adds 28 points.
		lastLeftPosition += blankMills * millPoint;
	}

	/**
	 * Print string to the current page and go to next line (print in standard
	 * font size)
	 * 
	 * @param line
	 *            string to print
	 */
	public void println(String line) {
		print(line, 0);
		println();
	}

	/**
	 * Print an empty line and return to begin
	 */
	public void println() {
		println(lineHeight);
	}

	/**
	 * Print an empty line and return to begin
	 * 
	 * @param height
	 *            line height
	 */
	public void println(int height) {
		lastLeftPosition = (int) (leftMargin * millPoint);
		lastTopPosition -= height;
		// The cursor moves down before this check, so the break happens only after a line has gone
		// below the bottom margin (about 113 pt by default).
		if (lastTopPosition < bottomMargin * millPoint)
			newPage();
	}

	/**
	 * Print an image and go to next line
	 * 
	 * @param image
	 *            to print
	 */
	public void printImage(Bitmap image) {
		// The cursor drops by the image height first, so the image's bottom-left corner sits below
		// the current line.
		lastTopPosition -= image.getHeight();
		addImage(lastLeftPosition, lastTopPosition, image);
		lastLeftPosition += image.getWidth();
		// The page break comes after drawing, so this image may reach into the bottom margin.
		if (lastTopPosition < bottomMargin * millPoint)
			newPage();
	}

	/**
	 * Goto to a new page in document
	 */
	@Override
	public void newPage() {
		super.newPage();
		// The font is set again here so that every new page gets it.
		super.setFont("Type1", fontType, "WinAnsiEncoding");
		lastLeftPosition = (int) (leftMargin * millPoint);
		// PDF y grows upward, so the cursor starts below the page top. On A4 with the defaults:
		// 842 - (25 * 2.8346 + 12) gives 759.
		lastTopPosition = (int) (pageHeight - (topMargin * millPoint + lineHeight));
	}

	/**
	 * Print page number in the current page
	 * 
	 * @param n
	 *            page number
	 * @param total
	 *            total pages
	 */
	private void printPageNumber(int n, int total) {
		// With the defaults on A4, the text lands near x = 512, y = 31.
		if (printPageNumber)
			addText((int) ((pageWidth - rightMargin * millPoint)) - 40,
					(int) (bottomMargin * millPoint / 2) - 25, 10, "Pag. " + n
							+ "/" + total);
	}

	/**
	 * Save to a file with a given encoding.
	 * 
	 * @param file
	 *            file to save
	 * @param charSet
	 *            character set to use
	 */
	public void save(File file, String charSet) {
		try {
			file.createNewFile();
			try {
				FileOutputStream stream = new FileOutputStream(file);
				try {
					stream.write(asString().getBytes(charSet));
				} finally {
					stream.close();
				}
			} catch (FileNotFoundException e) {
				file.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}

	public void save(File file) {
		// The count is taken first, so only pages that exist now are decorated.
		int nbPages = getPageCount();
		addRawContent("0 0 0 rg\n");
		for (int n = 0; n < nbPages; n++) {
			setCurrentPage(n);
			printHeader();
			printFooter();
			if (printPageNumber) {
				// This leaves the body font size at 10 for any later printing.
				setFontSize(10);
				// Page numbers shown are 1-based, while setCurrentPage takes a 0-based index.
				printPageNumber(n + 1, nbPages);
			}
		}
		// ISO-8859-1 writes one byte per char; String.getBytes turns characters it cannot map into
		// '?'.
		save(file, "ISO-8859-1");
	}
	
	public void printFooterLine() {

		addRawContent("0.5 0.5 0.5 RG\n");

		// FOOTER LINE, interrupted around the centered footer image
		int imageWidthPt = footerBitmap == null ? 0
				: (int) (25.4 * footerBitmap.getWidth() / 36);
		// The footer line is drawn at half the bottom margin (y = 56 by default). It leaves a gap
		// of imageWidthPt on each side of the centre; a 100 px image gives 70.
		int xCenter = pageWidth / 2;

		addLine((int) (millPoint * leftMargin), (int) (bottomMargin
				* millPoint / 2), xCenter - imageWidthPt, (int) (bottomMargin
				* millPoint / 2));

		addLine(xCenter + imageWidthPt, (int) (bottomMargin * millPoint / 2),
				(int) (pageWidth - rightMargin * millPoint),
				(int) (bottomMargin * millPoint / 2));

	}
}
