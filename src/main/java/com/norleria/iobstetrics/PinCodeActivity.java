/*
 * Collects a four-digit PIN from ten on-screen digit buttons and reports the outcome to the caller
 * through setResult. When the application does not yet need a PIN, the PIN is typed twice. If both
 * entries match, it is returned in the "pin" extra. Otherwise the typed PIN is checked with
 * OBApp.checkPinCode. A mismatch or a wrong PIN finishes with RESULT_FAILED, and the system back
 * key finishes with RESULT_CANCELED.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PinCodeActivity extends Activity {

	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILED = 2;

	private OBApp app;
	/**
	 * Four indicator views. The first typedPin.length() of them use the pin_fg colour and the rest
	 * use pin_bg.
	 */
	private TextView[] maskedPincode = new TextView[4];
	private TextView label;
	private String typedPin;
	/**
	 * Holds the first entry while a new PIN awaits confirmation, and is null before that.
	 */
	private String unconfirmedPin;
	/**
	 * True when a new PIN is being set. It is fixed at creation from isNeedPinCode.
	 */
	private boolean isnew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pincode);

		app = (OBApp) getApplication();
		
		label = (TextView) findViewById(R.id.label);
		maskedPincode[0] = (TextView) findViewById(R.id.pin1);
		maskedPincode[1] = (TextView) findViewById(R.id.pin2);
		maskedPincode[2] = (TextView) findViewById(R.id.pin3);
		maskedPincode[3] = (TextView) findViewById(R.id.pin4);

		isnew = !app.isNeedPinCode();
		unconfirmedPin = null;

		clear();
		label.setText(R.string.pincode_inserisci_pincode);
		
		View.OnClickListener keyboardListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The digit is taken from the pressed button's text. Reaching four characters ends
				// the entry at once, and a mismatched confirmation fails without a second try.
				type(((TextView) v).getText());
				if (typedPin.length() == 4) {
					if (isnew) {
						if (unconfirmedPin == null) {
							unconfirmedPin = typedPin;
							label.setText(R.string.pincode_conferma_pincode);
							clear();
						} else if (unconfirmedPin.equals(typedPin)) {
							setResult(RESULT_SUCCESS, new Intent()
							.putExtra("pin", typedPin));
							finish();
						} else {
							setResult(RESULT_FAILED);
							finish();
						}
					} else {
						if (app.checkPinCode(typedPin)) {
							setResult(RESULT_SUCCESS);
							finish();
						} else {
							setResult(RESULT_FAILED);
							finish();
						}
					}
				}
			}
		};
		findViewById(R.id.button0).setOnClickListener(keyboardListener);
		findViewById(R.id.button1).setOnClickListener(keyboardListener);
		findViewById(R.id.button2).setOnClickListener(keyboardListener);
		findViewById(R.id.button3).setOnClickListener(keyboardListener);
		findViewById(R.id.button4).setOnClickListener(keyboardListener);
		findViewById(R.id.button5).setOnClickListener(keyboardListener);
		findViewById(R.id.button6).setOnClickListener(keyboardListener);
		findViewById(R.id.button7).setOnClickListener(keyboardListener);
		findViewById(R.id.button8).setOnClickListener(keyboardListener);
		findViewById(R.id.button9).setOnClickListener(keyboardListener);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void clear() {
		typedPin = "";
		refreshMaskedPincode();
	}

	private void type(CharSequence digit) {
		typedPin += digit;
		refreshMaskedPincode();
	}

	private void back() {
		// Does nothing when no digit has been typed.
		if (typedPin.length() > 0) {
			typedPin = typedPin.substring(0, typedPin.length()-1);
			refreshMaskedPincode();
		}
	}

	private void refreshMaskedPincode() {
		int l = typedPin.length();
		// Example: with two digits typed, slots 0 and 1 are coloured pin_fg and slots 2 and 3
		// pin_bg.
		for (int i=0; i<maskedPincode.length; i++) {
			maskedPincode[i].setTextColor(getResources().getColor(i < l ? R.color.pin_fg : R.color.pin_bg));
		}
	}

}
