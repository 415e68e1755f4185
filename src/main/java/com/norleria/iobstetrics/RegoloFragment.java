/*
 * Lets the user pick a date on three wheels (day, month, year) and shows the values a Regolo
 * computes from it. The mode field decides how the date is read: either as the regolo's
 * ultimaMestruazione, or as its dataParto, from which ultimaMestruazione is derived. Every wheel
 * change or label tap runs setDateFromWeel, which rewrites regolo; refreshView then redraws the
 * labels and values from regolo and mode. Buttons hand regolo's data on to MonitoringFragment,
 * RidatazioneFragment or DatiPazienteFragment. onSecondaryFragmentResult either takes back a
 * redated Regolo or starts the MainActivity.PAZIENTI base fragment.
 */
package com.norleria.iobstetrics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Paziente;
import com.norleria.iobstetrics.data.Regolo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RegoloFragment extends BaseFragment {
	/**
	 * Values for mode: 0 reads the wheel date as ultimaMestruazione, 1 reads it as dataParto.
	 */
	public static final int MODE_ULTIMA_MESTRUAZIONE = 0;
	public static final int MODE_PRESUNZIONE_PARTO = 1;

	/**
	 * Numeric wheel adapter that colors the row whose index equals currentValue with
	 * wheel_highlight_text; callers pass the index of this year or of today's day so that it
	 * stands out while scrolling.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem; // the index of the item
		int currentValue; // the index of the value to highlight
		int highlightColor;

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			currentValue = current;
			Resources res = context.getResources();
			highlightColor = res.getColor(R.color.wheel_highlight_text);
			this.setTextSize(res.getDimensionPixelSize(R.dimen.wheel_text_size));
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(highlightColor);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}

	}

	/**
	 * Month-name version of DateNumericAdapter, fed from R.array.mesi; currentValue is today's
	 * Calendar.MONTH index, which starts at 0 for January.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem; // the index of the item
		int currentValue; // the index of the value to highlight
		int highlightColor;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			currentValue = current;
			Resources res = context.getResources();
			highlightColor = res.getColor(R.color.wheel_highlight_text);
			this.setTextSize(res.getDimensionPixelSize(R.dimen.wheel_text_size));
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(highlightColor);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Holds every date and result the screen shows; it is rebuilt with today as ultimaMestruazione
	 * on each view creation, and replaced whole when RidatazioneFragment returns OK.
	 */
	private Regolo regolo = null;
	/**
	 * Kept on the fragment instance rather than rebuilt in onCreateView, so a recreated view keeps
	 * the last chosen mode.
	 */
	private int mode = MODE_ULTIMA_MESTRUAZIONE;

	// Sigle
	// TextView label da evidenziare
	private TextView labelUltimaMestruazioneView = null;
	private TextView labelDataPartoView = null;
	// Etichette
	// parent label
	private TextView textEpocaAmenorreaView = null;
	private TextView textDataPresuntaPartoView = null;
	private TextView textCrlView = null;
	private TextView textDataCrlView = null;

	// TextView in cui visualizzare i dati calcolati
	private WheelView dayView = null;
	private WheelView monthView = null;
	private WheelView yearView = null;
	private TextView epocaAmenorreaView = null;
	private TextView dataPresuntaPartoView = null;
	private TextView crlView = null;
	private TextView dataCrlView = null;

	private View buttonMonitoring = null;
	private View buttonRidatazione = null;

	public RegoloFragment() {
		super();
	}

	@Override
	protected String getBannerNameSpace() {
		return "regolo";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new Regolo is made every time the view is created, so values from a destroyed view are
		// not carried over.
		regolo = new Regolo();
		regolo.setUltimaMestruazione(Utils.today());

		View fragmentView = inflater.inflate(R.layout.fragment_regolo, container, false);

		labelUltimaMestruazioneView = (TextView) fragmentView.findViewById(R.id.regolo_label_ultima_mestruazione);
		labelDataPartoView = (TextView) fragmentView.findViewById(R.id.regolo_label_data_parto);

		textEpocaAmenorreaView = (TextView) fragmentView.findViewById(R.id.text_epoca_amenorrea);
		textDataPresuntaPartoView = (TextView) fragmentView.findViewById(R.id.text_previsione_parto);
		textCrlView = (TextView) fragmentView.findViewById(R.id.text_crl_indicativo);
		textDataCrlView = (TextView) fragmentView.findViewById(R.id.text_data_crl);

		monthView = (WheelView) fragmentView.findViewById(R.id.month);
		yearView = (WheelView) fragmentView.findViewById(R.id.year);
		dayView = (WheelView) fragmentView.findViewById(R.id.day);

		epocaAmenorreaView = (TextView) fragmentView.findViewById(R.id.regolo_epoca_amenorrea);
		dataPresuntaPartoView = (TextView) fragmentView.findViewById(R.id.regolo_previsione_parto);
		dataCrlView = (TextView) fragmentView.findViewById(R.id.regolo_data_crl);
		crlView = (TextView) fragmentView.findViewById(R.id.regolo_crl_indicativo);

		buttonMonitoring = fragmentView.findViewById(R.id.button_monitoring_gravidanza);
		buttonRidatazione = fragmentView.findViewById(R.id.button_ridatazione_gravidanza);

		Calendar today = Utils.today();
		int month = today.get(Calendar.MONTH);
		// The month wheel index equals Calendar.MONTH (0 to 11), so today's month is both
		// highlighted and selected.
		monthView.setViewAdapter(new DateArrayAdapter(getActivity(), getResources().getStringArray(R.array.mesi), month));
		monthView.setCurrentItem(month);

		int year = today.get(Calendar.YEAR);
		// The year wheel spans ten years either side of this one, so index i means this year + i -
		// 10; index 10 is this year and index 13 is three years ahead. setDateFromWeel and
		// updateDays undo the offset the same way.
		yearView.setViewAdapter(new DateNumericAdapter(getActivity(), year - 10, year + 10, 10));
		yearView.setCurrentItem(10);

		// The day wheel is sized only after month and year are set, since its length depends on
		// both; its index is day-of-month minus 1, so the 15th is index 14.
		updateDays(yearView, monthView, dayView);
		int day = today.get(Calendar.DAY_OF_MONTH) - 1;
		dayView.setCurrentItem(day);

		// Listeners are added only after the initial setCurrentItem calls, so building the wheels
		// does not run setDateFromWeel or overwrite regolo.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				setDateFromWeel();
			}
		};

		// A day change cannot change the month length, so only the date is re-read.
		dayView.addChangingListener(listener);
		// A month or year change first resizes and clamps the day wheel, and only then reads the
		// date, so setDateFromWeel does not get a day past the end of the month.
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(yearView, monthView, dayView);
				setDateFromWeel();
			}
		};

		yearView.addChangingListener(wheelListener);
		monthView.addChangingListener(wheelListener);

		// Tapping a label switches mode and re-reads the same wheel date under its new meaning,
		// which rewrites regolo.
		labelUltimaMestruazioneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = MODE_ULTIMA_MESTRUAZIONE;
				setDateFromWeel();
			}
		});

		labelDataPartoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = MODE_PRESUNZIONE_PARTO;
				setDateFromWeel();
			}
		});

		buttonMonitoring.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle extras = new Bundle();
				// MonitoringFragment receives the start of gestation from regolo as epoch
				// milliseconds, not the raw wheel date.
				extras.putLong("ultimamestruazione", regolo.getInizioGestazione().getTimeInMillis());
				startSecondaryFragmenForResult(MonitoringFragment.class, 0, extras);
			}
		});

		buttonRidatazione.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle extras = new Bundle();
				// The whole Regolo goes to RidatazioneFragment; onSecondaryFragmentResult takes
				// the edited one back under the same key.
				extras.putSerializable("regolo", regolo);
				startSecondaryFragmenForResult(RidatazioneFragment.class, RidatazioneFragment.REQUEST_EDIT, extras);
			}
		});

		fragmentView.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle extras = new Bundle();

				// Copies the current dates and CRL into a new Paziente for DatiPazienteFragment to
				// complete.
				Paziente p = new Paziente();
				p.setUltimaMestruazione(regolo.getUltimaMestruazione());
				p.setCrl(regolo.getCrl());
				p.setDataCrl(regolo.getDataCrl());
				p.setDataParto(regolo.isDataPartoCalculated() ? null : regolo.getDataParto());
				extras.putSerializable("paziente", p);
				startSecondaryFragmenForResult(DatiPazienteFragment.class, DatiPazienteFragment.REQUEST_NEW, extras);
			}
		});

		return fragmentView;
	}

	@Override
	protected void onSecondaryFragmentResult(Class<? extends SecondaryFragment> requestingFragmentClass, int requestCode, int resultCode, Intent data) {
		// Only an OK result replaces regolo and redraws; a cancelled redating changes nothing
		// here.
		if ((requestingFragmentClass == RidatazioneFragment.class) && (requestCode == RidatazioneFragment.REQUEST_EDIT)) {
			if (resultCode == SecondaryFragment.RESULT_OK) {
				regolo = (Regolo) data.getSerializableExtra("regolo");

				refreshView();
			}
		}

		if ((requestingFragmentClass == DatiPazienteFragment.class) && (requestCode == DatiPazienteFragment.REQUEST_NEW)) {
			if (resultCode == SecondaryFragment.RESULT_OK) {
				// A patient saved from this screen switches the app to the MainActivity.PAZIENTI
				// base fragment.
				getMainActivity().startBaseFragment(MainActivity.PAZIENTI);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws on every resume, which also covers coming back from a secondary fragment.
		refreshView();
	}

	private void refreshView() {
		// Formats dataParto and dataCrl as day, short month name and year, in UTC.
		SimpleDateFormat formattedDate = new SimpleDateFormat("dd/MMM/yyyy");
		formattedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Each pass starts from the defaults: short labels, nothing selected, result views
		// disabled and the dataCrl row hidden. The mode switch below then turns back on what
		// applies.
		labelUltimaMestruazioneView.setText(getString(R.string.regolo_data_ultima_mestruazione_sigla));
		labelDataPartoView.setText(getString(R.string.regolo_data_parto_sigla));

		labelUltimaMestruazioneView.setSelected(false);
		labelDataPartoView.setSelected(false);
		textDataPresuntaPartoView.setEnabled(false);
		textCrlView.setEnabled(false);
		dataPresuntaPartoView.setEnabled(false);
		crlView.setEnabled(false);
		textDataCrlView.setVisibility(View.INVISIBLE);
		dataCrlView.setVisibility(View.INVISIBLE);

		buttonRidatazione.setEnabled(false);

		switch (mode) {
		// Reading the date as ultimaMestruazione enables the dataParto and CRL results and the
		// redating button; in MODE_PRESUNZIONE_PARTO they stay disabled and print as empty text
		// below.
		case MODE_ULTIMA_MESTRUAZIONE:
			labelUltimaMestruazioneView.setText(getString(R.string.regolo_data_ultima_mestruazione));
			labelUltimaMestruazioneView.setSelected(true);
			textDataPresuntaPartoView.setEnabled(true);
			textCrlView.setEnabled(true);
			textDataCrlView.setEnabled(true);
			dataPresuntaPartoView.setEnabled(true);
			crlView.setEnabled(true);

			buttonRidatazione.setEnabled(true);
			break;
		case MODE_PRESUNZIONE_PARTO:
			labelDataPartoView.setText(getString(R.string.regolo_data_parto));
			labelDataPartoView.setSelected(true);
		}

		// After redating, the CRL and epoca labels switch to the regolo_crl or
		// regolo_crl_indicativo and regolo_epoca_gestazionale strings; the dataCrl row is shown
		// only when isDataPartoCalculated is also true.
		if (regolo.isRedated()) {
			if (regolo.isDataPartoCalculated()) {
				textCrlView.setText(getResources().getString(R.string.regolo_crl));
				textDataCrlView.setVisibility(View.VISIBLE);
				dataCrlView.setVisibility(View.VISIBLE);
			} else {
				textCrlView.setText(getResources().getString(R.string.regolo_crl_indicativo));
			}
			textEpocaAmenorreaView.setText(getResources().getString(R.string.regolo_epoca_gestazionale));
		} else {
			textCrlView.setText(getResources().getString(R.string.regolo_crl_indicativo));
			textEpocaAmenorreaView.setText(getResources().getString(R.string.regolo_epoca_amenorrea));
		}

		epocaAmenorreaView.setText(Utils.formattedPeriod(getActivity(), regolo.getEpocaGestazionale()));
		// Empty when disabled, "-" when regolo has no dataParto, otherwise the formatted date.
		dataPresuntaPartoView.setText(dataPresuntaPartoView.isEnabled() ? (regolo.getDataParto() == null ? "-" : formattedDate.format(regolo.getDataParto().getTime())) : "");

		// A CRL of 0 or less counts as not set and prints "-"; a positive value is printed
		// followed by " mm".
		crlView.setText(crlView.isEnabled() ? (regolo.getCrl() > 0 ? String.valueOf(regolo.getCrl()) + " mm" : "-") : "");
		// Filled only when the row was made visible above; then "-" if dataCrl is null.
		dataCrlView.setText(dataCrlView.getVisibility() == View.VISIBLE ? (dataCrlView.isEnabled() ? (regolo.getDataCrl() == null ? "-" : formattedDate.format(regolo.getDataCrl().getTime())) : "") : "");
	}

	/**
	 * Rebuilds the wheel date and stores it in regolo with the meaning chosen by mode. Both
	 * branches reset crl and dataCrl, so any earlier redating is dropped once the date changes.
	 */
	private void setDateFromWeel() {
		Calendar date = null;

		switch (mode) {
		case MODE_ULTIMA_MESTRUAZIONE:
			date = Utils.today();
			// Year index 10 is this year, the month index is Calendar.MONTH, and the day index is
			// the day minus 1. For example, indices 11, 1 and 4 give the 5th of February next
			// year, at midnight.
			date.set(Utils.today().get(Calendar.YEAR) + yearView.getCurrentItem() - 10, monthView.getCurrentItem(), dayView.getCurrentItem() + 1, 0, 0, 0);

			regolo.setUltimaMestruazione(date);
			regolo.setCrl(0);
			regolo.setDataCrl(null);
			regolo.setDataParto(null);
			break;
		case MODE_PRESUNZIONE_PARTO:
			date = Utils.today();
			date.set(Utils.today().get(Calendar.YEAR) + yearView.getCurrentItem() - 10, monthView.getCurrentItem(), dayView.getCurrentItem() + 1, 0, 0, 0);

			// Here the wheel date is dataParto itself; ultimaMestruazione is derived from it by
			// Utils.
			regolo.setUltimaMestruazione(Utils.getUltimaMestruazioneFromDataParto(date));
			regolo.setCrl(0);
			regolo.setDataCrl(null);
			regolo.setDataParto(date);
			break;
		}

		refreshView();
	}

	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	void updateDays(WheelView year, WheelView month, WheelView day) {
		// Resizes the day wheel to the selected month and year, for example 29 days for February
		// in a leap year. The highlighted index is today's day-of-month minus 1. The calendar
		// starts on the 1st, so a 30th of today does not roll February into March.
		Calendar calendar = Utils.today();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem() - 10);
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, maxDays, Utils.today().get(Calendar.DAY_OF_MONTH) - 1));
		day.setCurrentItem(Math.min(maxDays, day.getCurrentItem() + 1) - 1, true);
	}

}
