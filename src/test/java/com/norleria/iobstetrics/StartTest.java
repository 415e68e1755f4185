/*
 * Tests SplashActivity: the image it shows for each edition and configuration, and the 3 s wait
 * before it starts MainActivity. It also checks that a recreate starts MainActivity only once and
 * that back skips the wait. GoldApp, selected through @Config, makes the app report a package name
 * ending in "gold". The test also checks that MainActivity opens Regolo first and that a PDF asset
 * has been copied to the external files directory.
 */
package com.norleria.iobstetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: SplashActivity, as the launcher opens it, leads to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The gold edition is the app under a package name ending in "gold". */
	public static class GoldApp extends OBApp {
		/**
		 * The appended suffix is all that makes this application the gold edition.
		 */
		@Override
		public String getPackageName() {
			return super.getPackageName() + "gold";
		}
	}

	@Test
	@Config(application = GoldApp.class, qualifiers = "it")
	public void goldEditionHasItsOwnSplashAndAdCodeInEveryLanguage() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.splashscreen);
		assertEquals(R.drawable.splashscreen_pro, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("iobstetricsgold_android", ((OBApp) splash.getApplication()).getObAds().getApplicatioName());
	}

	@Test
	public void splashShowsTheEditionImageThenMainOpensRegolo() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.splashscreen);
		assertEquals(R.drawable.splashscreen, shadowOf(image.getDrawable()).getCreatedFromResId());

		// At 2.9 s nothing has started yet. At 3.0 s MainActivity is started and the splash is
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.idle();
		assertTrue(TestSupport.top(main) instanceof RegoloFragment);

		// The asset LineeGuida2015.pdf must have a byte-equal copy in the external files
		// directory.
		File pdf = new File(splash.getExternalFilesDir(null), "LineeGuida2015.pdf");
		try (InputStream asset = splash.getAssets().open("LineeGuida2015.pdf")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(pdf.toPath()));
		}
	}

	@Test
	public void splashRecreatedBeforeTheWaitEndsStartsMainOnce() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash is recreated before its wait ends. After 3 s exactly one MainActivity start
		// is recorded, which the second null confirms.
		splash.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "it-sw600dp-land")
	public void italianTabletSplashAndBackSkipsTheWait() {
		// On an Italian landscape tablet, the tabletSplashscreen view holds the Italian image and
		// landscape orientation is requested.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.tabletSplashscreen);
		assertEquals(R.drawable.splashscreen_it, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Back starts MainActivity at once and finishes the splash.
		splash.onBackPressed();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// the skipped timer starts nothing more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
