/*
 * Shows a pregnancy monitoring schedule of dates counted in whole weeks from a start timestamp
 * passed in the fragment arguments under "ultimamestruazione". onCreateView first stores that
 * timestamp in ultimaMestruazione, then fills 45 text fields: weeks 1 to 42, plus three fields for
 * weeks 10, 20 and 30 that also carry a week label. Every date comes from getDateFromMestruazione,
 * which copies the stored start before changing it. The close button is wired when the view is
 * built, but onResume shows it only when hasRequest() is true.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class MonitoringFragment extends SecondaryFragment {
	/**
	 * Stays null until onCreateView runs, and getDateFromMestruazione dereferences it, so dates
	 * can only be computed after the view is created.
	 */
	private Calendar ultimaMestruazione = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The Calendar from Utils.today() provides the calendar settings only; the next line
		// replaces its instant with the argument's milliseconds.
		ultimaMestruazione = Utils.today();
		// Bundle.getLong returns 0 when the key is absent, so a missing argument counts weeks from
		// the epoch; a null arguments Bundle throws here.
		ultimaMestruazione.setTimeInMillis(getArguments().getLong("ultimamestruazione"));

		// The view is not attached to the container here; the fragment framework adds the returned
		// view itself.
		View v = inflater.inflate(R.layout.fragment_monitoring, container, false);

		((TextView)v.findViewById(R.id.monitoring_trimestre1)).setText(getDateFromMestruazione(10, true));
		((TextView)v.findViewById(R.id.monitoring_trimestre2)).setText(getDateFromMestruazione(20, true));
		((TextView)v.findViewById(R.id.monitoring_trimestre3)).setText(getDateFromMestruazione(30, true));
		((TextView)v.findViewById(R.id.monitoring_settimana1)).setText(getDateFromMestruazione(1));
		((TextView)v.findViewById(R.id.monitoring_settimana2)).setText(getDateFromMestruazione(2));
		((TextView)v.findViewById(R.id.monitoring_settimana3)).setText(getDateFromMestruazione(3));
		((TextView)v.findViewById(R.id.monitoring_settimana4)).setText(getDateFromMestruazione(4));
		((TextView)v.findViewById(R.id.monitoring_settimana5)).setText(getDateFromMestruazione(5));
		((TextView)v.findViewById(R.id.monitoring_settimana6)).setText(getDateFromMestruazione(6));
		((TextView)v.findViewById(R.id.monitoring_settimana7)).setText(getDateFromMestruazione(7));
		((TextView)v.findViewById(R.id.monitoring_settimana8)).setText(getDateFromMestruazione(8));
		((TextView)v.findViewById(R.id.monitoring_settimana9)).setText(getDateFromMestruazione(9));
		((TextView)v.findViewById(R.id.monitoring_settimana10)).setText(getDateFromMestruazione(10));
		((TextView)v.findViewById(R.id.monitoring_settimana11)).setText(getDateFromMestruazione(11));
		((TextView)v.findViewById(R.id.monitoring_settimana12)).setText(getDateFromMestruazione(12));
		((TextView)v.findViewById(R.id.monitoring_settimana13)).setText(getDateFromMestruazione(13));
		((TextView)v.findViewById(R.id.monitoring_settimana14)).setText(getDateFromMestruazione(14));
		((TextView)v.findViewById(R.id.monitoring_settimana15)).setText(getDateFromMestruazione(15));
		((TextView)v.findViewById(R.id.monitoring_settimana16)).setText(getDateFromMestruazione(16));
		((TextView)v.findViewById(R.id.monitoring_settimana17)).setText(getDateFromMestruazione(17));
		((TextView)v.findViewById(R.id.monitoring_settimana18)).setText(getDateFromMestruazione(18));
		((TextView)v.findViewById(R.id.monitoring_settimana19)).setText(getDateFromMestruazione(19));
		((TextView)v.findViewById(R.id.monitoring_settimana20)).setText(getDateFromMestruazione(20));
		((TextView)v.findViewById(R.id.monitoring_settimana21)).setText(getDateFromMestruazione(21));
		((TextView)v.findViewById(R.id.monitoring_settimana22)).setText(getDateFromMestruazione(22));
		((TextView)v.findViewById(R.id.monitoring_settimana23)).setText(getDateFromMestruazione(23));
		((TextView)v.findViewById(R.id.monitoring_settimana24)).setText(getDateFromMestruazione(24));
		((TextView)v.findViewById(R.id.monitoring_settimana25)).setText(getDateFromMestruazione(25));
		((TextView)v.findViewById(R.id.monitoring_settimana26)).setText(getDateFromMestruazione(26));
		((TextView)v.findViewById(R.id.monitoring_settimana27)).setText(getDateFromMestruazione(27));
		((TextView)v.findViewById(R.id.monitoring_settimana28)).setText(getDateFromMestruazione(28));
		((TextView)v.findViewById(R.id.monitoring_settimana29)).setText(getDateFromMestruazione(29));
		((TextView)v.findViewById(R.id.monitoring_settimana30)).setText(getDateFromMestruazione(30));
		((TextView)v.findViewById(R.id.monitoring_settimana31)).setText(getDateFromMestruazione(31));
		((TextView)v.findViewById(R.id.monitoring_settimana32)).setText(getDateFromMestruazione(32));
		((TextView)v.findViewById(R.id.monitoring_settimana33)).setText(getDateFromMestruazione(33));
		((TextView)v.findViewById(R.id.monitoring_settimana34)).setText(getDateFromMestruazione(34));
		((TextView)v.findViewById(R.id.monitoring_settimana35)).setText(getDateFromMestruazione(35));
		((TextView)v.findViewById(R.id.monitoring_settimana36)).setText(getDateFromMestruazione(36));
		((TextView)v.findViewById(R.id.monitoring_settimana37)).setText(getDateFromMestruazione(37));
		((TextView)v.findViewById(R.id.monitoring_settimana38)).setText(getDateFromMestruazione(38));
		((TextView)v.findViewById(R.id.monitoring_settimana39)).setText(getDateFromMestruazione(39));
		((TextView)v.findViewById(R.id.monitoring_settimana40)).setText(getDateFromMestruazione(40));
		((TextView)v.findViewById(R.id.monitoring_settimana41)).setText(getDateFromMestruazione(41));
		((TextView)v.findViewById(R.id.monitoring_settimana42)).setText(getDateFromMestruazione(42));

		// The button is wired whether or not it is shown; onResume decides its visibility.
		v.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView() is non-null here because onCreateView has already returned the inflated view.
		if (hasRequest()) {
			getView().findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used for the 42 weekly rows, which show only the date with no week label.
	 */
	private String getDateFromMestruazione(int settimana) {
		return getDateFromMestruazione(settimana, false);
	}

	private String getDateFromMestruazione(int settimana, boolean trimestre) {
		// Works on a clone because the same start Calendar is read by all 45 calls; changing it in
		// place would make each result build on the one before.
		Calendar date = (Calendar)ultimaMestruazione.clone();

		// Adding n to WEEK_OF_YEAR moves the date forward n*7 days, so settimana 10 gives a date
		// 70 days after the start.
		date.add(Calendar.WEEK_OF_YEAR, settimana);
		// The Calendar add keeps the wall-clock time. If the start's DST_OFFSET is 0 and the
		// target's is 3600000, one more hour is added. In the reverse case one hour is subtracted.
		date.add(Calendar.MILLISECOND, date.get(Calendar.DST_OFFSET) - ultimaMestruazione.get(Calendar.DST_OFFSET));
		// Considero il cambio dei DST tra la data iniziale e quella finale

		DateFormat sdf = Utils.getDateFormat("dd/MM/yy");

		// Only the day is formatted with the "dd/MM/yy" pattern. When trimestre is true, the
		// ennesima_settimana string, formatted with the week number, is appended in parentheses
		// after a space.
		return sdf.format(new Date(date.getTimeInMillis())) +
				(trimestre ? " (" + getString(R.string.ennesima_settimana, settimana) + ")" : "");
	}

	/**
	 * Ties this screen to the "monitoring" banner namespace.
	 */
	@Override
	protected String getBannerNameSpace() {
		return ObAdsConst.ADVICE_NAMESPACE_MONITORING;
	}

}
