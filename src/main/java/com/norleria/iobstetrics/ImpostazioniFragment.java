/*
 * Settings screen that wires each row to an action: partnership and credits open secondary
 * fragments, the other-apps and contact rows hand off to external intents, delete-all asks for
 * confirmation first, and the PIN rows go through PinCodeActivity. Request code 1 sets a PIN and 2
 * removes it; onActivityResult updates the PIN state on the application object and then refreshes
 * which of the two PIN rows is visible. The login row and its separator are hidden at creation,
 * yet its label is still kept in step in onResume and on secondary result 3.
 */
package com.norleria.iobstetrics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ImpostazioniFragment extends BaseFragment {

	/**
	 * Kept as a field so onResume and the secondary result can change its label after creation.
	 */
	private TextView loginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_impostazioni, container,
				false);

		loginButton = (TextView) view.findViewById(R.id.buttonLogin);
		// The partnership row and its separator appear only when the app is the free edition and
		// the language is Italian.
		boolean showPartnership = getApplication().isFreeEdition()
				&& getApplication().isItalianLanguage();
		view.findViewById(R.id.buttonPartnership).setVisibility(
				showPartnership ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.buttonPartnership_lineseparator)
				.setVisibility(
						showPartnership ? View.VISIBLE : View.GONE);
		// Passes the new view because getView() is still null inside onCreateView.
		refreshPincodeButtons(view);
		loginButton.setVisibility(View.GONE);
		view.findViewById(R.id.buttonLogin_lineseparator).setVisibility(
				View.GONE);
		
		view.findViewById(R.id.buttonPartnership).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showPartnership();
					}
				});

		view.findViewById(R.id.buttonAltreApp).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showAltreApp();
					}
				});

		view.findViewById(R.id.buttonCrediti).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showCrediti();
					}
				});

		view.findViewById(R.id.buttonContattaci).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						contactUs();
					}
				});

		view.findViewById(R.id.buttonCancellaTutto).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteAll();
					}
				});

		view.findViewById(R.id.buttonNorleRia).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getMainActivity().openExternalLink(
								"http://www.app-maker.example");
					}
				});

		view.findViewById(R.id.buttonInserisciPincode).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Request code 1 means insert; onActivityResult stores the returned PIN.
						startActivityForResult(new Intent(getActivity(),
								PinCodeActivity.class), 1);
					}
				});
		view.findViewById(R.id.buttonEliminaPincode).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Request code 2 means delete; on success onActivityResult clears the
						// stored PIN.
						startActivityForResult(new Intent(getActivity(),
								PinCodeActivity.class), 2);
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loginButton.setText(getApplication().isAuthenticated() ? R.string.impostazioni_logout
				: R.string.impostazioni_login_button);
	}
	
	@Override
	public void onShow() {} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("request code: " + requestCode + "; result code: "
				+ resultCode);
		// Any outcome other than success or failure is ignored for both PIN requests.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case PinCodeActivity.RESULT_SUCCESS:
				// With RESULT_SUCCESS, data must carry a "pin" extra, or this throws.
				String pin = data.getExtras().getString("pin");
				getApplication().setPinCode(pin);
				refreshPincodeButtons();
				Toast.makeText(getActivity(), R.string.pincode_inserito,
						Toast.LENGTH_LONG).show();
				break;
			case PinCodeActivity.RESULT_FAILED:
				Toast.makeText(getActivity(), R.string.pincode_errato,
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (resultCode) {
			case PinCodeActivity.RESULT_SUCCESS:
				getApplication().resetPinCode();
				refreshPincodeButtons();
				Toast.makeText(getActivity(), R.string.pincode_eliminato,
						Toast.LENGTH_LONG).show();
				break;
			case PinCodeActivity.RESULT_FAILED:
				Toast.makeText(getActivity(), R.string.pincode_errato,
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;
		// Request codes other than 1 and 2 go to the parent.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onSecondaryFragmentResult(
			Class<? extends SecondaryFragment> fragmentClass, int requestCode,
			int resultCode, Intent data) {
		switch (requestCode) {
		// For request 3, result 1 shows the logout label and any other result shows the login
		// label; the parent is called in every case.
		case 3:
			loginButton
					.setText(resultCode == 1 ? R.string.impostazioni_logout
							: R.string.impostazioni_login_button);
			break;
		}
		super.onSecondaryFragmentResult(fragmentClass, requestCode, resultCode,
				data);
	}

	/**
	 * Overload for use after creation, when getView() is set.
	 */
	private void refreshPincodeButtons() {
		refreshPincodeButtons(getView());
	}
	
	private void refreshPincodeButtons(View view) {
		// Exactly one of the insert and delete PIN rows is visible at a time, based on whether a
		// PIN is needed.
		boolean isPinCodeEnabled = getApplication().isNeedPinCode();
		view.findViewById(R.id.buttonInserisciPincode).setVisibility(
				isPinCodeEnabled ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.buttonEliminaPincode).setVisibility(
				isPinCodeEnabled ? View.VISIBLE : View.GONE);
	}

	private void showPartnership() {
		startSecondaryFragment(PartnershipFragment.class);
	}

	private void showAltreApp() {
		// Opens the developer page of the public app store through ACTION_VIEW.
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/developer?id=App+Maker"));
		startActivity(browserIntent);
	}

	private void showCrediti() {
		startSecondaryFragment(CreditiFragment.class);
	}

	private void contactUs() {
		// ACTION_SENDTO with mailto data limits handlers to email apps.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:info@app-maker.example"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.impostazioni_email_subject));
		startActivity(emailIntent);
	}

	private void deleteAll() {
		// The app's deleteAll runs only from the positive button; cancel just closes the dialog.
		new AlertDialog.Builder(getActivity())
				.setMessage(
						getString(R.string.impostazioni_conferma_cancella_tutto))
				.setPositiveButton(
						getString(R.string.impostazioni_cancella_tutto),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								getApplication().deleteAll();
							}
						})
				.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	protected String getBannerNameSpace() {
		return "impostazioni";
	}

}
