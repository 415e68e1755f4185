package com.norleria.iobstetrics;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norleria.iobstetrics.server.IObstetricsServerProxy;

/**
 * Login to the sync server with user id and password. On success the result is 1 (logged in) and
 * the screen closes. On error the reason is shown and the screen stays open. "Annulla" just
 * finishes, so the caller gets RESULT_CANCELLED.
 */
public class LoginFragment extends SecondaryFragment {

	private EditText userid = null;
	private EditText password = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		userid = (EditText) view.findViewById(R.id.login_userid);
		password = (EditText) view.findViewById(R.id.login_password);
		
		view.findViewById(R.id.buttonAnnulla).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		return view;
	}
	
	/**
	 * Both fields are required. As in the other forms, the checks run from the bottom field up,
	 * so the topmost empty field ends up in focus.
	 */
	private void login() {
		boolean cancel = false;
		View focusView = null;
		
		String user = userid.getText().toString().trim();
		String pwd = password.getText().toString();
		
		if (TextUtils.isEmpty(pwd)) {
			password.setError(getString(R.string.dati_paziente_input_required));
			focusView = password;
			cancel = true;
		}
		
		if (TextUtils.isEmpty(user)) {
			userid.setError(getString(R.string.dati_paziente_input_required));
			focusView = userid;
			cancel = true;
		}
		
		if (cancel) {
			focusView.requestFocus();
			return;
		}
		
		getMainActivity().closeSoftKeyboard();
		getApplication().login(user, pwd, new IObstetricsServerProxy.SyncResponse() {
			@Override
			public void onSuccess() {
				// The reply may come after the screen was closed.
				if (!isAdded()) return;
				// 1 means logged in (ImpostazioniFragment, request 3).
				setResult(1);
				finish();
			}
			
			@Override
			public void onError(int errorType, String errorDescription) {
				if (!isAdded()) return;
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.login_error_title)
						.setMessage(getErrorMessage(errorType, errorDescription))
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
	
	/**
	 * Known codes get the app's own text. Any other code shows the server's message.
	 */
	private String getErrorMessage(int errorType, String errorDescription) {
		switch (errorType) {
		case IObstetricsServerProxy.ERROR_ACCESS_DENIED:
			return getString(R.string.login_error_access_denied);
		case IObstetricsServerProxy.ERROR_USER_EXPIRED:
			return getString(R.string.login_error_user_expired);
		case IObstetricsServerProxy.ERROR_CONNECTION:
			return getString(R.string.login_error_connection);
		default:
			return errorDescription;
		}
	}
	
	@Override
	protected String getBannerNameSpace() {
		return ObAdsConst.ADVICE_NAMESPACE_LOGIN;
	}

}
