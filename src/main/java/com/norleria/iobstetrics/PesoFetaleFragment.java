/*
 * Estimates fetal weight from four typed biometric measurements using three regression formulas,
 * each shown in grams or as "ND" when it cannot be computed. One TextWatcher on all four fields
 * calls recalculate() after every edit. onResume empties the fields, which triggers it and leaves
 * every result at "ND". The soft keyboard is opened when the fragment is shown and closed when it
 * is hidden, except on tablets.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class PesoFetaleFragment extends BaseFragment {

	private EditText pesoFetaleAC = null;
	private EditText pesoFetaleBDP = null;
	private EditText pesoFetaleCC = null;
	private EditText pesoFetaleFL = null;
	private TextView pesoFetaleCampbellWilkin = null;
	private TextView pesoFetaleShepard = null;
	private TextView pesoFetaleHadlock = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_peso_fetale, container, false);

		pesoFetaleAC = (EditText) view.findViewById(R.id.peso_fetale_AC);
		pesoFetaleBDP = (EditText) view.findViewById(R.id.peso_fetale_DBP);
		pesoFetaleCC = (EditText) view.findViewById(R.id.peso_fetale_CC);
		pesoFetaleFL = (EditText) view.findViewById(R.id.peso_fetale_FL);

		pesoFetaleCampbellWilkin = (TextView) view.findViewById(R.id.peso_fetale_campbell_wilkin);
		pesoFetaleShepard = (TextView) view.findViewById(R.id.peso_fetale_shepard);
		pesoFetaleHadlock = (TextView) view.findViewById(R.id.peso_fetale_hadlock);

		TextWatcher tw = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				recalculate();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		pesoFetaleAC.addTextChangedListener(tw);
		pesoFetaleBDP.addTextChangedListener(tw);
		pesoFetaleCC.addTextChangedListener(tw);
		pesoFetaleFL.addTextChangedListener(tw);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the fields fires the TextWatcher, so the results reset to "ND" on every resume.
		pesoFetaleAC.setText("");
		pesoFetaleBDP.setText("");
		pesoFetaleCC.setText("");
		pesoFetaleFL.setText("");
	}

	@Override
	public void onShow() {
		super.onShow();
		if (!getMainActivity().isTablet())
			getMainActivity().openSoftKeyboard();
	}

	@Override
	public void onHide() {
		super.onHide();
		if (!getMainActivity().isTablet())
			getMainActivity().closeSoftKeyboard();
	}

	private void recalculate() {
		// Each typed value is divided by 10 before use. Empty or unparsable text becomes 0, which
		// marks that measurement as missing.
		double ac = toDoubleValue(pesoFetaleAC.getText().toString()) / 10;
		double bdp = toDoubleValue(pesoFetaleBDP.getText().toString()) / 10;
		double fl = toDoubleValue(pesoFetaleFL.getText().toString()) / 10;
		double cc = toDoubleValue(pesoFetaleCC.getText().toString()) / 10;
		double campbellWilkin = 0d;
		// Example: AC typed as 300 gives ac 30 and exponent -4.564 + 8.46 - 2.979 = 0.917, so the
		// result is about 2501.8 gr.
		if (ac != 0) {
			campbellWilkin = 1000d * Math.exp(
					-4.564 +
							0.282 * ac -
							0.00331 * ac * ac
					);
		}
		double shepard = 0d;
		// Each formula runs only when all of its inputs are non-zero; otherwise its result stays 0
		// and is shown as "ND".
		if (ac != 0 && bdp != 0) {
			shepard = 1000d * Math.pow(10,
					-1.7492 +
							0.166 * bdp +
							0.046 * ac -
							0.002646 * ac * bdp
					);
		}
		double hadlock = 0d;
		if (ac != 0 && bdp != 0 && fl != 0 && cc != 0) {
			hadlock = Math.pow(10,
					1.3596 +
							0.0065 * cc +
							0.0424 * ac +
							0.174 * fl +
							0.00061 *  bdp * ac -
							0.00386 * ac * fl
					);
		}
		// String.format uses the default locale, so the decimal separator follows the device.
		pesoFetaleCampbellWilkin.setText( campbellWilkin != 0 ? String.format("%.1f gr", campbellWilkin) : "ND" );
		pesoFetaleShepard.setText( shepard != 0 ? String.format("%.1f gr", shepard) : "ND" );
		pesoFetaleHadlock.setText( hadlock != 0 ? String.format("%.1f gr", hadlock) : "ND" );
	}

	/**
	 * Any parse failure, including empty text, returns 0 instead of throwing.
	 */
	private static double toDoubleValue(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0d;
		}
	}
	@Override
	protected String getBannerNameSpace() {
		return "pesofetale";
	}
}
