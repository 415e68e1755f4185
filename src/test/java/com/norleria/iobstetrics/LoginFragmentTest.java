/*
 * Opens the login screen over the current section and submits with an empty password, checking
 * that the form refuses it before any credentials are stored or the app is marked authenticated.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LoginFragment opened over the current section, as OBApp's access-denied dialog does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Test
	public void emptyPasswordIsRefusedOnTheField() {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		MainActivity activity = TestSupport.startMain();
		// The login screen is started as a secondary fragment over the current section, so it must
		// be read from the top of the stack.
		activity.getCurrentFragment().startSecondaryFragment(LoginFragment.class);
		TestSupport.idle();
		LoginFragment login = TestSupport.top(activity);

		EditText userid = (EditText) login.getView().findViewById(R.id.login_userid);
		EditText password = (EditText) login.getView().findViewById(R.id.login_password);
		userid.setText("anna");
		// Submitting with only the user id set must stop at field validation.
		TestSupport.click(login.getView().findViewById(R.id.login_button));

		// getError returns a CharSequence, so String.valueOf makes it comparable; a missing error
		// would read as "null" and fail.
		assertEquals(activity.getString(R.string.dati_paziente_input_required), String.valueOf(password.getError()));
		assertNull(userid.getError());
		// The fragment stays added: a refused submit does not close the screen.
		assertTrue(login.isAdded());
		// login() would have stored the credentials before asking the server
		assertFalse(app.getSharedPreferences("serverproxy.dat", Context.MODE_PRIVATE).getAll().containsValue("anna"));
		assertFalse(app.isAuthenticated());
	}
}
