/*
 * Checks the main activity's menu and navigation under different configurations. On phones the
 * menu is a sliding drawer opened by button or menu key and closed by back or a row click; on wide
 * landscape screens it is a fixed pane and the activity locks landscape. Italian adds sections to
 * the menu and shows the partnership button, secondary screens sit over their section until back,
 * back at a section asks before leaving, and a rating dialog appears on the eighth launch or when
 * forced. The rows helper reads each menu row's text by building its view from the adapter.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * MainActivity's menu and navigation on phones and tablets, in English and Italian.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void phoneMenuOpensByButtonAndMenuKeyAndARowOpensItsSection() {
		MainActivity main = TestSupport.startMain();
		// On phones the sliding menu wraps the whole content view, so it is the first child of
		// android.R.id.content.
		View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof SlidingMenu);
		SlidingMenu menu = (SlidingMenu) content;
		View buttonMenu = TestSupport.top(main).getView().findViewById(R.id.buttonMenu);

		TestSupport.click(buttonMenu);
		assertTrue(menu.isMenuShowing());
		// The menu button stays selected while the menu is open.
		assertTrue(buttonMenu.isSelected());

		ListView list = (ListView) main.findViewById(R.id.menu);
		assertEquals(Arrays.asList("Pregnancy wheel", "Patients", "Agenda", "Customized biometry", "Biometry",
				"Doppler", "Fetal weight", "Statistics", "Settings"), rows(list));
		// Position 8 is Settings, the ninth row in the English list.
		list.performItemClick(null, 8, 8);
		// The menu closes with an animation, so the test polls until it is shut before reading the
		// top fragment.
		TestSupport.waitUntil(() -> !menu.isMenuShowing());
		BaseFragment impostazioni = TestSupport.top(main);
		assertTrue(impostazioni instanceof ImpostazioniFragment);
		// Partnership belongs to the Italian free edition only
		assertEquals(View.GONE, impostazioni.getView().findViewById(R.id.buttonPartnership).getVisibility());

		// The hardware menu key opens the menu like the button does.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isMenuShowing());
		// With the menu open, back only closes it and raises no exit dialog.
		main.onBackPressed();
		assertFalse(menu.isMenuShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletShowsAFixedMenuPane() {
		MainActivity main = TestSupport.startMain();
		assertNotNull(main.findViewById(R.id.menuPane));
		assertFalse(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof SlidingMenu);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// The menu button is INVISIBLE rather than GONE, so it still takes its place in the
		// layout.
		assertEquals(View.INVISIBLE, TestSupport.top(main).getView().findViewById(R.id.buttonMenu).getVisibility());

		ListView list = (ListView) main.findViewById(R.id.menu);
		assertTrue(list.isShown());
		// Position 1 opens Patients directly from the fixed pane.
		list.performItemClick(null, 1, 1);
		TestSupport.idle();
		assertTrue(TestSupport.top(main) instanceof PazientiFragment);
	}

	@Test
	@Config(qualifiers = "it")
	public void italianMenuAddsItsSections() {
		MainActivity main = TestSupport.startMain();
		ListView list = (ListView) main.findViewById(R.id.menu);
		assertEquals(Arrays.asList("Regolo", "Pazienti", "Agenda", "Esami", "Biometria personalizzata", "Biometria",
				"Doppler", "Peso fetale", "Statistiche", "SIEOG", "Linee guida", "News", "Corsi e congressi",
				"Impostazioni"), rows(list));

		// Position 3 is Esami, a section only the Italian menu lists.
		list.performItemClick(null, 3, 3);
		TestSupport.idle();
		assertTrue(TestSupport.top(main) instanceof EsamiFragment);
		BaseFragment impostazioni = TestSupport.open(main, MainActivity.IMPOSTAZIONI);
		assertEquals(View.VISIBLE, impostazioni.getView().findViewById(R.id.buttonPartnership).getVisibility());
	}

	@Test
	public void secondaryScreenOpensOverItsSectionAndBackAsksBeforeLeaving() {
		MainActivity main = TestSupport.startMain();
		BaseFragment regolo = TestSupport.top(main);
		TestSupport.click(regolo.getView().findViewById(R.id.button_ridatazione_gravidanza));
		BaseFragment ridatazione = TestSupport.top(main);
		assertTrue(ridatazione instanceof RidatazioneFragment);
		// A secondary screen is stacked over its section: the section stays added and is still the
		// activity's current fragment.
		assertTrue(regolo.isAdded());
		assertSame(regolo, main.getCurrentFragment());

		// The first back pops the secondary screen without asking.
		main.onBackPressed();
		TestSupport.idle();
		assertFalse(ridatazione.isAdded());
		assertSame(regolo, TestSupport.top(main));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Back at a section asks for confirmation before leaving; the negative button keeps the
		// activity running.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(main.isFinishing());

		main.onBackPressed();
		// Confirming with the positive button finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void ratingPromptShowsOnTheEighthLaunch() {
		// Each startMain counts as one launch, so launches 1 to 7 must show no dialog.
		for (int launch = 1; launch < 8; launch++) {
			TestSupport.startMain();
			assertNull("launch " + launch, ShadowAlertDialog.getLatestAlertDialog());
		}
		MainActivity main = TestSupport.startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.rate_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void forcedRatingPromptShowsOnAnyLaunch() {
		MainActivity main = TestSupport.startMain();
		// Passing true shows the rating dialog regardless of the launch count.
		AppRater.notifyAppLauched(main, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.rate_message), shadowOf(dialog).getMessage().toString());
	}

	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Row views come from the adapter itself, so the text is read even for rows not laid
			// out on screen.
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text)).getText().toString());
		}
		return rows;
	}
}
