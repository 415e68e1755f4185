package com.norleria.iobstetrics;

import static com.norleria.iobstetrics.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.norleria.ads.ObAds;
import com.norleria.ads.ObAdvice;
import com.norleria.iobstetrics.popup.PopupDialog;
import com.norleria.iobstetrics.widget.AdviceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Ads against stubs/AdServer.java, started here on a free loopback port and reached, as OBApp's
 * http://www.adserver.example/ads, through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AdsTest.ShadowViewSwitcher.class)
public class AdsTest {

	/**
	 * Robolectric's ShadowViewAnimator keeps the displayed child in a field of its own, while the real
	 * ViewSwitcher.getNextView reads mWhichChild, which then stays 0: AdviceView would fill the same child
	 * on every turn. This gives getNextView the child after the displayed one, as on a device.
	 */
	@Implements(ViewSwitcher.class)
	public static class ShadowViewSwitcher extends ShadowViewAnimator {
		/**
		 * Robolectric injects the ViewSwitcher this shadow stands for, so getNextView can read its
		 * real children and displayed index.
		 */
		@RealObject
		private ViewSwitcher switcher;

		@Implementation
		public View getNextView() {
			// With two children, the next view is the one not displayed: displayed 0 gives child
			// 1, displayed 1 gives child 0.
			return switcher.getChildAt(switcher.getDisplayedChild() == 0 ? 1 : 0);
		}
	}

	/**
	 * Started in startServer before any test and stopped in stopServer after all of them, so every
	 * test shares one server.
	 */
	private static TestSupport.StandIn server;
	/**
	 * The server's content folder: campaign() and image() write here, and tests read served bytes
	 * back from it to compare with stored copies.
	 */
	private static File folder;
	/**
	 * Request lines the server records; count() reads them while holding the list's own lock.
	 */
	private static List<String> serverLog;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("ads").toFile();
		server = new TestSupport.StandIn("AdServer.java", folder.getPath());
		serverLog = server.log;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.port);
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
		// Only files written directly into the folder are removed before the folder itself,
		// matching the flat layout campaign() and image() produce.
		for (File f : folder.listFiles()) f.delete();
		folder.delete();
	}

	@Before
	public void clearLog() {
		serverLog.clear();
	}

	@Test
	public void updateStoresAdsAndNextSplashShowsAndTracksIt() throws Exception {
		// One splash ad, id 1, never rotating, valid from an hour ago to a day ahead.
		image("splash.png", Color.RED);
		campaign(space("splashScreen", ad(1, "splash.png", 0, -1, 24)));
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();

		// the first start shows the default splash; its update() stores the space and its image
		SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The first start has nothing stored yet, so the splash cannot be the ad's red image.
		assertFalse(color(((ImageView) first.findViewById(R.id.splashscreen)).getDrawable()) == Color.RED);
		// update() runs in the background; this polls until the space holds the ad.
		waitUntil(() -> !app.getObAds().getSpaceAds("splashScreen").isEmpty());
		ObAdvice ad = app.getObAds().getSpaceAds("splashScreen").get(0);
		// The stored image must be byte for byte the served file.
		assertArrayEquals(Files.readAllBytes(new File(folder, "splash.png").toPath()), Files.readAllBytes(new File(ad.getImageUri().getPath()).toPath()));
		assertEquals(1, reloaded(app).getSpaceAds("splashScreen").size());
		// The default splash sends no show event.
		assertEquals(0, count("track event=show"));

		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(Color.RED, color(((ImageView) second.findViewById(R.id.splashscreen)).getDrawable()));
		// The trailing space makes the prefix match only image version 1 and not a longer version
		// number.
		waitUntil(() -> count("track event=show space=splashScreen ad=1 ver=1 ") == 1);

		// the same campaign again is no change: nothing is fetched
		assertEquals(ObAds.UpdateListener.UPDATE_NONE, update(app.getObAds()));
		// Still one image request in the log, from the first update.
		assertEquals(1, count("image splash.png"));
	}

	@Test
	public void bannerRotatesAndClickOpensLandingHidesAndTracks() throws Exception {
		image("b1.png", Color.RED);
		image("b2.png", Color.BLUE);
		// Duration 2 makes each banner stay two seconds, which the looper idles below advance one
		// at a time.
		campaign(space("regolo", ad(11, "b1.png", 2, -1, 24), ad(12, "b2.png", 2, -1, 24)));
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		assertEquals(ObAds.UpdateListener.UPDATE_SUCCESSFUL, update(app.getObAds()));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdviceView banner = (AdviceView) activity.getCurrentFragment().getView().findViewById(R.id.banner);
		assertEquals(Color.RED, color(((ImageView) banner.getCurrentView()).getDrawable()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Color.BLUE, color(((ImageView) banner.getCurrentView()).getDrawable()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the last ad the rotation wraps to the first.
		assertEquals(Color.RED, color(((ImageView) banner.getCurrentView()).getDrawable()));
		// The trailing space after each id keeps ad=11 from matching ids such as 110.
		waitUntil(() -> count("track event=show space=regolo ad=11 ") == 1 && count("track event=show space=regolo ad=12 ") == 1);

		banner.getCurrentView().performClick();
		assertLanding(11);
		// A click opens the landing page and hides the banner.
		assertEquals(View.GONE, banner.getVisibility());
		waitUntil(() -> count("track event=click space=regolo ad=11 ") == 1);
	}

	@Test
	public void bannerTakesAShorterListAndRotatesOnlyWhileAttached() throws Exception {
		image("b1.png", Color.RED);
		image("b2.png", Color.BLUE);
		image("b3.png", Color.GREEN);
		campaign(space("regolo", ad(11, "b1.png", 2, -1, 24), ad(12, "b2.png", 2, -1, 24), ad(13, "b3.png", 2, -1, 24)));
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		assertEquals(ObAds.UpdateListener.UPDATE_SUCCESSFUL, update(app.getObAds()));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AdviceView banner = (AdviceView) controller.get().getCurrentFragment().getView().findViewById(R.id.banner);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two 2-second steps move from the first to the third ad.
		assertEquals(Color.GREEN, color(((ImageView) banner.getCurrentView()).getDrawable()));

		// the campaign drops its third ad: back on the screen, the banner starts from the first
		campaign(space("regolo", ad(11, "b1.png", 2, -1, 24), ad(12, "b2.png", 2, -1, 24)));
		assertEquals(ObAds.UpdateListener.UPDATE_SUCCESSFUL, update(app.getObAds()));
		// Pausing and resuming shows the banner again with the new, shorter list, so it starts
		// over at red.
		controller.pause().resume();
		assertEquals(Color.RED, color(((ImageView) banner.getCurrentView()).getDrawable()));

		// taken off the window it stops rotating; put back, it rotates again
		ViewGroup parent = (ViewGroup) banner.getParent();
		parent.removeView(banner);
		// Detached, two seconds pass with no change of image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Color.RED, color(((ImageView) banner.getCurrentView()).getDrawable()));
		parent.addView(banner);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Color.BLUE, color(((ImageView) banner.getCurrentView()).getDrawable()));
	}

	@Test
	public void updateKeepsMultiByteTextAndGetsPastAnUnfinishedUpdate() throws Exception {
		image("w.png", Color.RED);
		// two runs of two-byte letters, one at each parity, so a 1024-byte read splits one of them
		String landing = "http://www.example.com/" + "è".repeat(600) + "-" + "è".repeat(600);
		campaign(space("regolo", ad(51, "w.png", 0, -1, 24).put("landingUrl", landing)));
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		ObAds ads = app.getObAds();
		assertEquals(ObAds.UpdateListener.UPDATE_SUCCESSFUL, update(ads));
		// The landing URL comes back exactly, so no letter was broken at a read boundary.
		assertEquals(landing, ads.getSpaceAds("regolo").get(0).getLandingUrl());

		// the app was killed during an update: the next update's folder is left with a partial image
		long next = app.getSharedPreferences(ads.getApplicatioName() + ".obads", 0).getLong("ads.currentUpdate", 0) + 1;
		File leftover = new File(app.getExternalFilesDir(null), "obads/" + ads.getApplicatioName() + "/" + next);
		assertTrue(leftover.mkdirs());
		// Three bytes under the same name the next update will fetch, standing for an image cut
		// short.
		Files.write(new File(leftover, "w2.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N'});
		image("w2.png", Color.BLUE);
		campaign(space("regolo", ad(52, "w2.png", 0, -1, 24)));
		assertEquals(ObAds.UpdateListener.UPDATE_SUCCESSFUL, update(ads));
		ObAdvice ad = ads.getSpaceAds("regolo").get(0);
		assertEquals(52, ad.getId());
		// The stored image must be the full served file, not the three bytes left in the folder.
		assertArrayEquals(Files.readAllBytes(new File(folder, "w2.png").toPath()), Files.readAllBytes(new File(ad.getImageUri().getPath()).toPath()));
	}

	@Test
	public void popupShownByCountersAndClickTracked() throws Exception {
		image("pop.png", Color.GREEN);
		campaign(space("popup", ad(21, "pop.png", 0, -1, 24)));
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		assertEquals(ObAds.UpdateListener.UPDATE_SUCCESSFUL, update(app.getObAds()));

		// attempt before show 1, at most 2 shows; the second show is clicked
		boolean[] shown = new boolean[5];
		for (int i = 0; i < shown.length; i++) {
			int before = ShadowDialog.getShownDialogs().size();
			Robolectric.buildActivity(MainActivity.class).setup();
			// A popup counts as shown when Robolectric's list of shown dialogs has grown during
			// this start.
			shown[i] = ShadowDialog.getShownDialogs().size() > before;
			if (shown[i]) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertTrue(dialog instanceof PopupDialog && dialog.isShowing());
				assertEquals(Color.GREEN, color(((ImageView) dialog.findViewById(R.id.popupContent)).getDrawable()));
				// i == 2 is the second start that shows the popup.
				if (i == 2) {
					dialog.findViewById(R.id.popupContent).performClick();
					assertFalse(dialog.isShowing());
					assertLanding(21);
				}
			}
		}
		assertArrayEquals(new boolean[] {false, true, true, false, false}, shown);
		waitUntil(() -> count("track event=click space=popup ad=21 ") == 1);
		// Both shows are tracked, the clicked one included.
		assertEquals(2, count("track event=show space=popup ad=21 "));
	}

	@Test
	public void servesByTimeAndDropsSpaceWhoseImageFails() throws Exception {
		image("now.png", Color.RED);
		// In pazienti, ad 31 ended a day ago, 32 runs now and 33 starts tomorrow. In agenda, ad
		// 42's image does not exist on the server.
		campaign(space("pazienti", ad(31, "now.png", 0, -48, -24), ad(32, "now.png", 0, -1, 24), ad(33, "now.png", 0, 24, 48)),
				space("agenda", ad(41, "now.png", 0, -1, 24), ad(42, "missing.png", 0, -1, 24)));
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		ObAds ads = app.getObAds();
		// One image fails, so the update is only partly successful.
		assertEquals(ObAds.UpdateListener.UPDATE_PARTIALLY_SUCCESSFUL, update(ads));

		// With true, all three stored ads are returned; without it, only the one whose time window
		// holds now.
		assertEquals(3, ads.getSpaceAds("pazienti", true).size());
		assertEquals(1, ads.getSpaceAds("pazienti").size());
		assertEquals(32, ads.getSpaceAds("pazienti").get(0).getId());
		// A single failed image drops the whole agenda space, ad 41 included.
		assertTrue(ads.getSpaceAds("agenda", true).isEmpty());
		// stored without the dropped space, so the next start keeps the rest
		assertEquals(3, reloaded(app).getSpaceAds("pazienti", true).size());
		assertTrue(reloaded(app).getSpaceAds("agenda", true).isEmpty());
	}

	/**
	 * begin and end are minute-precision local times offset from now by whole hours. For example,
	 * fromHours -1 and toHours 24 give an ad valid from an hour ago until a day ahead. The landing
	 * URL ends with the id, as assertLanding expects.
	 */
	private static JSONObject ad(long id, String image, int duration, int fromHours, int toHours) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		long now = System.currentTimeMillis();
		return new JSONObject().put("id", id).put("image", image).put("imageVer", 1).put("landingUrl", "http://www.example.com/ad" + id)
				.put("duration", duration).put("begin", format.format(new Date(now + fromHours * 3600000L)))
				.put("end", format.format(new Date(now + toHours * 3600000L)));
	}

	private static JSONObject space(String id, JSONObject... ads) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject ad : ads) list.put(ad);
		return new JSONObject().put("id", id).put("ads", list);
	}

	private static void campaign(JSONObject... spaces) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject space : spaces) list.put(space);
		// Overwrites the campaign the server serves, as UTF-8 JSON.
		Files.write(new File(folder, "campaign.json").toPath(), new JSONObject().put("spaces", list).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void image(String name, int color) throws Exception {
		// A solid 40×20 PNG, so any pixel of it, at any scale, has the given colour.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The colour in the middle of a drawable. */
	private static int color(Drawable drawable) {
		// Drawing into a 4×4 bitmap and reading pixel (2,2) gives a solid image's colour whatever
		// its own size.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 4, 4);
		drawable.draw(new Canvas(bitmap));
		return bitmap.getPixel(2, 2);
	}

	/** The ads as the next start of the app reads them from storage. */
	private static ObAds reloaded(OBApp app) {
		// A new ObAds with the live instance's application name must read what earlier updates
		// stored, not the live instance's memory.
		return new ObAds(app, "http://www.adserver.example/ads", app.getObAds().getApplicatioName(), ObAds.DEVICE_SMARTPHONE, ObAds.RESOULUTION_2X);
	}

	private static int update(ObAds ads) {
		// 99 is not an update status and marks "no answer yet"; the one-element array lets the
		// lambda write the result.
		final int[] status = {99};
		ads.update(s -> status[0] = s);
		waitUntil(() -> status[0] != 99);
		return status[0];
	}

	private static void assertLanding(long id) {
		// Takes the next activity the application started; each call consumes one from the queue.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com/ad" + id, intent.getDataString());
	}

	private static int count(String prefix) {
		int n = 0;
		// Locked on the list while iterating.
		synchronized (serverLog) {
			for (String line : serverLog) if (line.startsWith(prefix)) n++;
		}
		return n;
	}
}
