/*
 * Tests the PIN flow from both ends: the set and remove buttons in Impostazioni, and
 * SplashActivity's check at start. answerPinScreen builds each PinCodeActivity launched for a
 * result from the recorded intent. It enters the digits by clicking buttons and hands the result
 * back to the caller. The test then checks the caller's toast and OBApp's PIN state.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The PIN code: set and removed from Impostazioni, checked by the start.
 */
@RunWith(RobolectricTestRunner.class)
public class PinCodeTest {

	/**
	 * The PIN state is set and read on the application object that the activities also use.
	 */
	private final OBApp app = (OBApp) RuntimeEnvironment.getApplication();

	@Test
	public void setFromImpostazioniWithConfirmationThenRemove() {
		MainActivity main = TestSupport.startMain();
		View view = TestSupport.open(main, MainActivity.IMPOSTAZIONI).getView();

		TestSupport.click(view.findViewById(R.id.buttonInserisciPincode));
		// Setting a PIN takes two entries. A mismatch such as 1234 then 1243 shows the error toast
		// and stores no PIN.
		answerPinScreen(main, "1234", "1243");
		assertEquals(main.getString(R.string.pincode_errato), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isNeedPinCode());

		TestSupport.click(view.findViewById(R.id.buttonInserisciPincode));
		answerPinScreen(main, "1234", "1234");
		assertEquals(main.getString(R.string.pincode_inserito), ShadowToast.getTextOfLatestToast());
		assertTrue(app.checkPinCode("1234"));
		// Once a PIN is set, the insert button is hidden. Removing the PIN takes one entry of the
		// current PIN and shows the button again.
		assertEquals(View.GONE, view.findViewById(R.id.buttonInserisciPincode).getVisibility());

		TestSupport.click(view.findViewById(R.id.buttonEliminaPincode));
		answerPinScreen(main, "1234");
		assertEquals(main.getString(R.string.pincode_eliminato), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isNeedPinCode());
		assertEquals(View.VISIBLE, view.findViewById(R.id.buttonInserisciPincode).getVisibility());
	}

	@Test
	public void startAsksForThePinRightOpensTheAppWrongCloses() {
		// The PIN is set directly, so the splash asks for it.
		app.setPinCode("2580");

		SplashActivity splash = startSplash();
		answerPinScreen(splash, "2580");
		// The right PIN starts MainActivity, and the splash finishes either way.
		assertTrue(startedMain(splash));
		assertTrue(splash.isFinishing());

		splash = startSplash();
		answerPinScreen(splash, "2581");
		assertFalse(startedMain(splash));
		assertEquals(splash.getString(R.string.pincode_errato), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
	}

	private static SplashActivity startSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by 3 s lets the splash wait end, and that is when it launches
		// the PIN screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return splash;
	}

	/** Opens the PIN screen the caller started, types each entry and hands its result back. */
	private static void answerPinScreen(Activity caller, String... entries) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(PinCodeActivity.class.getName(), started.intent.getComponent().getClassName());
		PinCodeActivity pin = Robolectric.buildActivity(PinCodeActivity.class, started.intent).setup().get();
		int[] buttons = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
				R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
		for (String entry : entries) {
			// The screen must still be open before each entry and finished after the last one. It
			// closes on its own once the digits are in, with no confirm button.
			assertFalse(pin.isFinishing());
			for (char digit : entry.toCharArray()) {
				// digit - '0' turns a character into an index into buttons, so entries may hold
				// only the digits 0 to 9.
				pin.findViewById(buttons[digit - '0']).performClick();
			}
		}
		assertTrue(pin.isFinishing());
		// The PIN screen's result code and intent are handed back to the caller as its activity
		// result.
		shadowOf(caller).receiveResult(started.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		TestSupport.idle();
	}

	private static boolean startedMain(Activity activity) {
		// This drains every started intent and reports whether any of them names MainActivity. The
		// intents are consumed, so a second call sees none.
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
			if (MainActivity.class.getName().equals(i.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}
}
