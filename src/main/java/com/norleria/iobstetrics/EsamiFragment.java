/*
 * Lists medical exams by trimester, each with an optional list of details, and can export all
 * three trimesters into a PDF that is opened in the app or attached to an email. onCreateView
 * parses string-array resources once into three EsamiArrayAdapter objects and a matching jagged
 * array of DettaglioArrayAdapter objects, both indexed by trimestre - 1 and by exam position. When
 * the arguments carry a last-menstruation date, exam names get dates formatted into them. The
 * trimester buttons swap the adapter on the exam ListView; tapping an exam slides to the detail
 * ListView and disables those buttons, and back or detail row 0 slides back again. buildPdf reads
 * the same adapters, so it depends on them being filled first.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import crl.android.pdfwriter.PDF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class EsamiFragment extends SecondaryFragment {

	/**
	 * Written by buildPdf and read back by both dialog actions, always under the app's external
	 * files directory.
	 */
	private static String pdfName = "esami.pdf";

	/**
	 * 1-based trimester kept in 1..3; every adapter lookup subtracts 1 from it.
	 */
	private int trimestre;
	/**
	 * Null when the fragment has no request; exam names then keep their first field as is, with no
	 * dates.
	 */
	private Calendar ultimaMestruazione;
	private String mailto = null;

	/**
	 * One adapter per trimester; each item is a String[] from splitting on '|', where [0] is the
	 * name and a present [1] is exemption text, shown in the row and printed in red.
	 */
	private EsamiArrayAdapter[] esami = null;
	/**
	 * dettaglio[t][n] belongs to exam n of trimester t; its item 0 repeats the exam row, so real
	 * details exist only when the count is above 1.
	 */
	private DettaglioArrayAdapter[][] dettaglio = null;

	private ListView esamiList = null;
	private ListView dettaglioList = null;

	private Animation slideInFromRight = null;
	private Animation slideOutToLeft = null;
	private Animation slideInFromLeft = null;
	private Animation slideOutToRight = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (this.hasRequest()) {
			Bundle extras = this.getArguments();
			// Clamps the trimester into 1..3: 5 gives 3, 0 gives 1, and a missing key gives 1.
			trimestre = Math.min(Math.max(extras.getInt("trimestre", 1), 1), 3);
			ultimaMestruazione = Utils.today();
			// The Calendar from Utils.today() is overwritten with the millis from the arguments; a
			// missing key gives 0.
			ultimaMestruazione.setTimeInMillis(this.getArguments().getLong(
					"ultimamestruazione"));
			mailto = extras.getString("mailto");
		} else {
			trimestre = 1;
			ultimaMestruazione = null;
			mailto = null;
		}
		// Both arrays must be allocated before loadEsamiFromResources, which fills them.
		esami = new EsamiArrayAdapter[3];
		dettaglio = new DettaglioArrayAdapter[3][];
		this.loadEsamiFromResources();

		View view = inflater.inflate(R.layout.fragment_esami, container, false);

		view.findViewById(R.id.buttonMenu).setVisibility(
				this.hasRequest() ? View.GONE : View.VISIBLE);

		view.findViewById(R.id.buttonPDF).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showPdfDialog();
					}
				});

		view.findViewById(R.id.buttonClose).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		view.findViewById(R.id.button_esami_primotrimestre).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						trimestre = 1;
						setButtonTrimestriSelected();
						loadEsami();
					}
				});

		view.findViewById(R.id.button_esami_secondotrimestre)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						trimestre = 2;
						setButtonTrimestriSelected();
						loadEsami();
					}
				});

		view.findViewById(R.id.button_esami_terzotrimestre).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						trimestre = 3;
						setButtonTrimestriSelected();
						loadEsami();
					}
				});

		// Going forward, the exam list slides out to the left while details slide in from the
		// right; going back uses the mirror pair.
		slideInFromRight = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_right);
		slideOutToLeft = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_left);
		slideInFromLeft = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_left);
		slideOutToRight = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_right);

		esamiList = (ListView) view.findViewById(R.id.esami_listview);
		dettaglioList = (ListView) view.findViewById(R.id.esami_dettaglio);

		esamiList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openDettaglioEsame(position);
			}
		});

		dettaglioList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 of a detail list repeats the exam, so tapping it goes back; other rows do
				// nothing.
				if (position == 0)
					backToEsami();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.hasRequest())
			this.getView().findViewById(R.id.buttonClose)
					.setVisibility(View.VISIBLE);
		// Rebinds the current trimester's adapter on every resume, even while the detail list is
		// showing.
		this.loadEsami();
		if (esamiList.isShown())
			setButtonTrimestriSelected();
		if (dettaglioList.isShown())
			setButtonTrimestriSelected();
	}

	@Override
	public boolean onBackPressed() {
		// Back first leaves the detail view if it is open; only otherwise does it defer to the
		// parent.
		if (backToEsami()) {
			return true;
		}
		return super.onBackPressed();
	}

	private boolean openDettaglioEsame(int position) {
		// Opens only from the exam list and only for an exam with at least one detail row;
		// disabling the buttons keeps trimestre fixed while dettaglio[trimestre - 1][position] is
		// on screen.
		if (dettaglioList.getVisibility() != View.VISIBLE
				&& !isEmptyDettaglio(position)) {
			setButtonTrimestriEnabled(false);
			this.loadDettaglio(position);
			esamiList.startAnimation(slideOutToLeft);
			dettaglioList.setVisibility(View.VISIBLE);
			dettaglioList.startAnimation(slideInFromRight);
			esamiList.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private boolean backToEsami() {
		// Returns false when no detail list is showing, which lets onBackPressed fall through to
		// super.
		if (dettaglioList.getVisibility() == View.VISIBLE) {
			dettaglioList.startAnimation(slideOutToRight);
			esamiList.setVisibility(View.VISIBLE);
			esamiList.startAnimation(slideInFromLeft);
			dettaglioList.setVisibility(View.GONE);
			// Undoes the disabling done in openDettaglioEsame.
			setButtonTrimestriEnabled(true);
			setButtonTrimestriSelected();
			return true;
		}
		return false;
	}

	private void loadEsami() {
		// Relies on trimestre being 1..3; any other value would index outside the array.
		esamiList.setAdapter(esami[trimestre - 1]);
	}

	private void loadDettaglio(int position) {
		dettaglioList.setAdapter(dettaglio[trimestre - 1][position]);
	}

	private boolean isEmptyDettaglio(int position) {
		// True when the adapter is null or holds only the exam row: a detail string with only
		// blank entries adds nothing, leaves the count at 1, and so counts as empty.
		return !(dettaglio[trimestre - 1][position] != null && dettaglio[trimestre - 1][position]
				.getCount() > 1);
	}

	/**
	 * Selects exactly the button matching trimestre; getView() must be non-null, so this only
	 * works once the view exists.
	 */
	private void setButtonTrimestriSelected() {
		((Button) getView().findViewById(R.id.button_esami_primotrimestre))
				.setSelected(trimestre == 1);
		((Button) getView().findViewById(R.id.button_esami_secondotrimestre))
				.setSelected(trimestre == 2);
		((Button) getView().findViewById(R.id.button_esami_terzotrimestre))
				.setSelected(trimestre == 3);
	}

	private void setButtonTrimestriEnabled(boolean enabled) {
		getView().findViewById(R.id.button_esami_primotrimestre).setEnabled(
				enabled);
		getView().findViewById(R.id.button_esami_secondotrimestre).setEnabled(
				enabled);
		getView().findViewById(R.id.button_esami_terzotrimestre).setEnabled(
				enabled);
	}

	/**
	 * Builds all three trimesters up front; the list and detail arrays of a trimester are matched
	 * by index, so each detail array needs at least as many entries as its list array.
	 */
	private void loadEsamiFromResources() {
		Resources res = getResources();
		// This local esamiList hides the ListView field of the same name inside this method.
		String[] esamiList = null, esamiDetail = null;

		for (int i = 0; i < 3; i++) {
			switch (i) {
			case 0:
				esamiList = res.getStringArray(R.array.esami_primo_trimestre);
				esamiDetail = res
						.getStringArray(R.array.esami_primo_trimestre_detail);
				break;
			case 1:
				esamiList = res.getStringArray(R.array.esami_secondo_trimestre);
				esamiDetail = res
						.getStringArray(R.array.esami_secondo_trimestre_detail);
				break;
			default:
				esamiList = res.getStringArray(R.array.esami_terzo_trimestre);
				esamiDetail = res
						.getStringArray(R.array.esami_terzo_trimestre_detail);
				break;
			}
			esami[i] = new EsamiArrayAdapter(getActivity(),
					R.layout.row_esami);
			dettaglio[i] = new DettaglioArrayAdapter[esamiList.length];
			for (int n = 0; n < esamiList.length; n++) {
				String[] esame = esamiList[n].split("\\|");
				// name;format;startDays[;endDays], days counted from the last menstruation
				String[] nameParts = esame[0].split(";");
				esame[0] = nameParts[0];
				// Example: "X;From %s to %s;70;90" with a last menstruation on 1 January of a
				// non-leap year gives dataMin 12 March and dataMax 1 April, each formatted as
				// "dd-MMM" (month abbreviation in the default locale) and put into the format
				// string.
				if (ultimaMestruazione != null) {
					Calendar dataMin = (Calendar) ultimaMestruazione.clone();
					Calendar dataMax = (Calendar) ultimaMestruazione.clone();
					SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM");
					// Formatting in UTC prints the UTC calendar day of each computed instant.
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Three parts give only a start date for a single %s; with one or two parts
					// the name stays as nameParts[0].
					if (nameParts.length == 3) {
						dataMin.add(Calendar.DAY_OF_MONTH,
								Utils.toIntValue(nameParts[2]));
						esame[0] = String.format(
								nameParts[1],
								formatter.format(dataMin.getTime()));
					}
					if (nameParts.length == 4) {
						dataMin.add(Calendar.DAY_OF_MONTH,
								Utils.toIntValue(nameParts[2]));
						dataMax.add(Calendar.DAY_OF_MONTH,
								Utils.toIntValue(nameParts[3]));
						// The explicit Object[] passes both dates as the varargs of String.format.
						esame[0] = String.format(
								nameParts[1],
								new Object[] {
										formatter.format(dataMin.getTime()),
										formatter.format(dataMax.getTime()) });
					}
				}
				// Trimmed after any formatting, so padding in either the raw name or the format is
				// dropped.
				esame[0] = esame[0].trim();
				esami[i].add(esame);

				// Detail entries are separated by ';' and each is split on '|' into text and an
				// optional exemption; blank entries are skipped.
				String[] esameDetail = esamiDetail[n].split(";");
				dettaglio[i][n] = new DettaglioArrayAdapter(getActivity(),
						R.layout.row_dettaglio);
				// The exam row goes in first, making position 0 the header row that carries the
				// back button.
				dettaglio[i][n].add(esame);
				for (int m = 0; m < esameDetail.length; m++) {
					if (esameDetail[m].trim().length() > 0) {
						String[] dettaglioEsame = esameDetail[m].split("\\|");
						dettaglio[i][n].add(dettaglioEsame);
					}
				}
			}
		}
	}

	private void showPdfDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.dialog_pdf_esami, null);
		builder.setView(dialogView);

		final Dialog pdfEsamiDialog = builder.create();
		// Has to run before the dialog is shown.
		pdfEsamiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialogView.findViewById(R.id.pdf_esami_send).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pdfEsamiDialog.dismiss();
						// The PDF is rebuilt synchronously on every send, then attached from the
						// same path it was saved to.
						buildPdf();
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						// A recipient is set only when mailto is non-blank; otherwise the mail app
						// leaves it empty.
						if (mailto != null
								&& !TextUtils.isEmpty(mailto.trim())) {
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
									new String[] { mailto });
						}
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								getString(R.string.esami_email_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								getString(R.string.esami_email_text));
						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri
								.fromFile(new File(getActivity()
										.getExternalFilesDir(null) + "/" + pdfName)));
						startActivity(emailIntent);
					}
				});

		dialogView.findViewById(R.id.pdf_esami_view).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pdfEsamiDialog.dismiss();
						buildPdf();
						getMainActivity().openPdf(pdfName);
					}
				});

		dialogView.findViewById(R.id.pdf_esami_close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pdfEsamiDialog.dismiss();
					}
				});

		pdfEsamiDialog.show();
	}

	private void buildPdf() {
		// Only the free edition adds the store logo at the end of the document.
		boolean isFreeEdition = getApplication().isFreeEdition();
		AssetManager assets = getActivity().getAssets();
		Bitmap logo = null;
		try {
			// A failed read only prints the stack trace and leaves logo null.
			InputStream in = assets.open("images/logo_imamma_pdf.png");
			logo = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Bitmap storeLogo = null;
		if (isFreeEdition)
			try {
				InputStream in = assets.open("images/logo_imamma_onstore_pdf.png");
				storeLogo = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		PDF pdf = new PDF();
		pdf.setHeader(65, 15, getString(R.string.esami_titolo_pdf), 26);
		pdf.setFooter(260, 10, 50, 25, logo);
		pdf.enablePrintPageNumber(true);
		pdf.setFont("Helvetica");
		pdf.newPage();

		// Exports all three trimesters in order, whatever trimestre is currently selected.
		for (int i = 0; i < 3; i++) {
			EsamiArrayAdapter esami_trim = esami[i];
			for (int j = 0; j < esami_trim.getCount(); j++) {
				String[] esame = esami_trim.getItem(j);
				boolean hasEsenzione = esame.length > 1;
				String esameName = esame[0];
				if (hasEsenzione) {
					// "1 0 0 rg" is the PDF operator that sets the RGB fill colour, here red; "0 0
					// 0 rg" sets it back to black.
					pdf.addRawContent("1 0 0 rg\n"); // Red Color
				} else {
					pdf.addRawContent("0 0 0 rg\n"); // Black Color
				}
				pdf.setFont("Helvetica-Bold");
				pdf.println(esameName);
				pdf.setFont("Helvetica");

				DettaglioArrayAdapter dettagli_esame = dettaglio[i][j];
				// Starts at 1 to skip the exam row repeated at item 0.
				for (int k = 1; k < dettagli_esame.getCount(); k++) {
					String[] dettaglio_esame = dettagli_esame.getItem(k);
					boolean dettaglioHasEsenzione = dettaglio_esame.length > 1;
					// Example: ["Blood test", "Free"] prints as "Blood test: free".
					String dettaglioName = dettaglio_esame[0]
							+ (dettaglioHasEsenzione ? ": "
									+ toFirstLowerCase(dettaglio_esame[1]) : "");
					if (dettaglioHasEsenzione) {
						pdf.addRawContent("1 0 0 rg\n"); // Red Color
					} else {
						pdf.addRawContent("0 0 0 rg\n"); // Black Color
					}
					pdf.print("", 5);
					pdf.println("* " + dettaglioName.trim());
				}
				pdf.println(20);
			}
		}
		if (storeLogo != null) {
			pdf.println();
			pdf.printImage(storeLogo);
		}
		// Overwrites any earlier file of the same name.
		pdf.save(new File(getActivity().getExternalFilesDir(null) + "/"
				+ pdfName));
	}

	/**
	 * Lowercases only the first character; null and "" are returned unchanged.
	 */
	private String toFirstLowerCase(String text) {
		return text != null && text.length() > 0 ? text.substring(0, 1)
				.toLowerCase() + text.substring(1) : text;
	}

	@Override
	protected String getBannerNameSpace() {
		return "esami";
	}

	/**
	 * Exam row adapter: shows the name, shows the exemption text only when present, and shows a
	 * details button only when the exam has detail rows.
	 */
	private class EsamiArrayAdapter extends ArrayAdapter<String[]> {
		private Context context;
		private int idLayout;

		public EsamiArrayAdapter(Context context, int idLayout) {
			super(context, idLayout);
			this.context = context;
			this.idLayout = idLayout;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Recycled rows are reused; new ones are inflated without a parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(idLayout, null);
			}

			String[] esame = getItem(position);
			
			((TextView) convertView.findViewById(R.id.esami_row_nome))
					.setText(esame[0]);

			TextView txtEsenzione = (TextView) convertView
					.findViewById(R.id.esami_row_esenzione);
			if (esame.length > 1) {
				txtEsenzione.setText(esame[1]);
				txtEsenzione.setVisibility(View.VISIBLE);
			} else {
				txtEsenzione.setVisibility(View.GONE);
			}

			View buttonDetails = convertView.findViewById(R.id.button_esami_row);
			// position is the exam index, and isEmptyDettaglio reads the current trimestre, which
			// matches because the adapter on screen is always esami[trimestre - 1].
			if (isEmptyDettaglio(position))
				buttonDetails.setVisibility(View.GONE);
			else {
				buttonDetails.setVisibility(View.VISIBLE);
				buttonDetails.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						openDettaglioEsame(position);
					}
				});
			}

			return convertView;

		}
	}

	/**
	 * Detail row adapter: only row 0 shows the back button; INVISIBLE keeps its space, so the text
	 * of every row lines up.
	 */
	private class DettaglioArrayAdapter extends ArrayAdapter<String[]> {
		private Context context;
		private int idLayout;

		public DettaglioArrayAdapter(Context context, int idLayout) {
			super(context, idLayout);
			this.context = context;
			this.idLayout = idLayout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(idLayout, null);
			}

			View buttonBack = convertView
					.findViewById(R.id.button_esami_back_row);
			// Rows are recycled, so each branch sets the button's visibility again.
			if (position == 0) {
				buttonBack.setVisibility(View.VISIBLE);
				buttonBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						backToEsami();
					}
				});
			} else
				buttonBack.setVisibility(View.INVISIBLE);

			String[] dettaglioEsame = getItem(position);

			((TextView) convertView.findViewById(R.id.dettaglio_row_nome))
					.setText(dettaglioEsame[0].trim());

			TextView txtEsenzione = (TextView) convertView
					.findViewById(R.id.dettaglio_row_esenzione);
			if (dettaglioEsame.length > 1) {
				txtEsenzione.setText(dettaglioEsame[1].trim());
				txtEsenzione.setVisibility(View.VISIBLE);
			} else {
				txtEsenzione.setVisibility(View.GONE);
			}

			return convertView;

		}
	}

}
