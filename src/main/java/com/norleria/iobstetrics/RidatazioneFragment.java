/*
 * Edits a Regolo received in the arguments under "regolo". The user types a CRL value and picks on
 * three wheels the date it was measured; each change stores both in regolo and refreshes the
 * differenzaEcografica and epocaGestazionale shown. buttonFatto returns the edited regolo with
 * RESULT_OK under the same key through SecondaryFragment.setResult. buttonAnnulla only finishes,
 * so the result stays cancelled. The wheels work as in RegoloFragment, but the year range is five
 * years either side.
 */
package com.norleria.iobstetrics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Regolo;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RidatazioneFragment extends SecondaryFragment {
	/**
	 * Request code the caller passes in and checks to recognise this fragment's result.
	 */
	public static final int REQUEST_EDIT = 1;

	/**
	 * Wheel adapter that colors the row at index currentValue with a fixed color; getItem records
	 * each row index for that comparison.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem; // the index of the item
		int currentValue; // the index of the value to highlight

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			currentValue = current;
			this.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(-16776976);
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
	 * Month-name version of DateNumericAdapter; currentValue is the month index selected when the
	 * wheel is built.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem; // the index of the item
		int currentValue; // the index of the value to highlight

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			currentValue = current;
			this.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(-16776976);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	private Regolo regolo;
	// TextView in cui visualizzare l'epocaGestazionale
	private TextView epocaGestazionale = null;

	// TextView in cui visualizzare la differenzaEcografica
	private TextView differenzaEcografica = null;

	// EditText in cui inserire la CRL
	private EditText crlText = null;

	private WheelView day = null;
	private WheelView month = null;
	private WheelView year = null;

	public RidatazioneFragment() {
		super();
	}

	@Override
	protected String getBannerNameSpace() {
		return "ridatazione";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		regolo = (Regolo) arguments.getSerializable("regolo");

		// Done once per view creation, before the wheels or the CRL field can change regolo.
		regolo.setDataParto(null);

		View fragmentView = inflater.inflate(R.layout.fragment_ridatazione, container, false);
		month = (WheelView) fragmentView.findViewById(R.id.month);
		year = (WheelView) fragmentView.findViewById(R.id.year);
		day = (WheelView) fragmentView.findViewById(R.id.day);

		epocaGestazionale = (TextView) fragmentView.findViewById(R.id.ridatazione_epoca_gestazionale);
		differenzaEcografica = (TextView) fragmentView.findViewById(R.id.ridatazione_differenza_ecografica);
		crlText = (EditText) fragmentView.findViewById(R.id.ridatazione_crl);

		fragmentView.findViewById(R.id.buttonFatto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent data = new Intent();

				data.putExtra("regolo", regolo);

				// Stored for SecondaryFragment.onDetach, which delivers it to the caller after
				// finish pops this fragment.
				setResult(RESULT_OK, data);
				finish();
			}
		});

		fragmentView.findViewById(R.id.buttonAnnulla).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// No setResult call, so the caller receives RESULT_CANCELLED.
				finish();
			}
		});

		crlText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each edit parses the whole field and recalculates; this also runs when onResume sets
			// the text.
			public void afterTextChanged(Editable s) {
				regolo.setCrl(Utils.toFloatValue(crlText.getText().toString()));
				recalculate();
			}
		});

		// With no measurement date yet, the wheels start on today.
		if (regolo.getDataCrl() == null) {
			regolo.setDataCrl(Utils.today());
		}

		Calendar vDate = regolo.getDataCrl();
		Calendar today = Utils.today();
		// The year wheel covers five years either side of this year, so index = year - (this year
		// - 5); a dataCrl in the current year gives index 5.
		year.setViewAdapter(new DateNumericAdapter(getActivity(), today.get(Calendar.YEAR) - 5, today.get(Calendar.YEAR) + 5, 0));
		year.setCurrentItem(vDate.get(Calendar.YEAR) - ((today.get(Calendar.YEAR) - 5)));

		int month = vDate.get(Calendar.MONTH);
		this.month.setViewAdapter(new DateArrayAdapter(getActivity(), getResources().getStringArray(R.array.mesi), month));
		this.month.setCurrentItem(month);

		// Days are sized after month and year are set, then the stored day is selected at index
		// day - 1.
		updateDays();
		int day = vDate.get(Calendar.DAY_OF_MONTH) - 1;
		this.day.setCurrentItem(day);

		// Listeners are added after the initial selection, so setting up the wheels does not call
		// recalculate.
		this.day.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				recalculate();
			}
		});

		OnWheelChangedListener monthYearListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
				recalculate();
			}
		};

		this.month.addChangingListener(monthYearListener);
		this.year.addChangingListener(monthYearListener);

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		epocaGestazionale.setText(Utils.formattedPeriod(getActivity(), regolo.getEpocaGestazionale()));
		// A CRL of 0 or less shows as an empty field; setText also fires the TextWatcher, so
		// recalculate runs here too.
		crlText.setText(regolo.getCrl() > 0 ? String.valueOf(regolo.getCrl()) : "");
	}

	/**
	 * Reads the wheel date into dataCrl, with year index 5 meaning this year. differenzaEcografica
	 * is shown only when a CRL above zero is set, otherwise "---"; epocaGestazionale is refreshed
	 * either way.
	 */
	public void recalculate() {
		Calendar date = Utils.today();
		date.set(Utils.today().get(Calendar.YEAR) + year.getCurrentItem() - 5, month.getCurrentItem(), day.getCurrentItem() + 1, 0, 0, 0);

		regolo.setDataCrl(date);

		if (regolo.getCrl() > 0) {
			differenzaEcografica.setText(Utils.formattedPeriod(getActivity(), regolo.getDifferenzaEcografica()));
		} else {
			differenzaEcografica.setText("---");
		}
		epocaGestazionale.setText(Utils.formattedPeriod(getActivity(), regolo.getEpocaGestazionale()));
	}

	/**
	 * Resizes the day wheel to the chosen month and keeps the selected day, clamped to the new
	 * length: the 31st becomes the 30th when April is picked. The highlighted row is today's day.
	 */
	void updateDays() {
		Calendar calendar = Calendar.getInstance();
		// From the 1st, so a 30th of today does not roll February into March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem() - 5);
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, maxDays, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1));
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
	}

}
