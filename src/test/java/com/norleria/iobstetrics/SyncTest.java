package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.norleria.iobstetrics.data.Paziente;
import com.norleria.iobstetrics.server.IObstetricsServerProxy;
import com.norleria.iobstetrics.server.WebServiceClient;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Sync and login against stubs/SyncServer.java, started here on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Static because the server is started once in startServer and shared by every test of the
	 * class.
	 */
	private static TestSupport.StandIn server;
	private static String serverUrl;
	private static List<String> serverLog;

	@BeforeClass
	public static void startServer() throws Exception {
		// The constructor blocks until the server prints its "listening" line, so requests can be
		// sent as soon as it returns.
		server = new TestSupport.StandIn("SyncServer.java", "anna:segreta");
		// Collects each line the server prints after startup, such as its one-line summary of
		// every sync; the main test checks it to confirm requests arrived or did not.
		serverLog = server.log;
		serverUrl = "http://127.0.0.1:" + server.port + "/";
		// The URL ends in a slash, so post can append "sync" to it directly.
		System.setProperty("iobstetrics.server", serverUrl);
	}

	@AfterClass
	public static void stopServer() {
		// Cleared before the server stops, so the URL of a dead server is not left behind for
		// whatever runs next in the same JVM.
		System.clearProperty("iobstetrics.server");
		server.stop();
	}

	@Test
	public void loginAndPatientsSyncBothWays() throws Exception {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getCurrentFragment().startSecondaryFragment(LoginFragment.class);
		// Runs the pending fragment transaction, so findFragmentByTag below can find the login
		// screen.
		ShadowLooper.idleMainLooper();
		final LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());

		// wrong password: access denied is shown and the screen stays
		((EditText) login.getView().findViewById(R.id.login_userid)).setText("anna");
		((EditText) login.getView().findViewById(R.id.login_password)).setText("sbagliata");
		login.getView().findViewById(R.id.login_button).performClick();
		// The click only starts a background call, and the dialog appears after the reply is
		// posted back to the main looper.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.login_error_access_denied),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(login.isAdded() && !app.isAuthenticated());

		((EditText) login.getView().findViewById(R.id.login_password)).setText("segreta");
		login.getView().findViewById(R.id.login_button).performClick();
		// A successful login removes the login fragment; that removal is what this waits for.
		waitUntil(() -> !login.isAdded());
		assertTrue(app.isAuthenticated());

		// a patient added in the app reaches the server and gets its global id
		final Paziente rossi = new Paziente();
		rossi.setNome("Maria");
		rossi.setCognome("Rossi");
		app.insertPaziente(rossi);
		// The local row gets its global id only when the server's "added" reply, which echoes the
		// local id, comes back and is applied; globalId stays null until then.
		waitUntil(() -> globalId(app, rossi.getId()) != null);
		// Version 0 with an empty commit returns every row this user has, so the patient just
		// added is the first update, with its fields under the server's names (last_name).
		JSONObject otherDevice = post(0, new JSONArray());
		JSONObject fromServer = otherDevice.getJSONArray("updates").getJSONObject(0).getJSONObject("values");
		assertEquals("Rossi", fromServer.getString("last_name"));
		assertEquals(globalId(app, rossi.getId()).longValue(), fromServer.getLong("global_id"));
		// This line is the app's own request; the post above is logged with adds=0, so it cannot
		// match.
		waitUntil(() -> serverLog.toString().contains("sync user=anna version=0 adds=1"));

		// a patient added on the server by another device arrives in the app's list
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The dates are set relative to now (86400000 ms per day, 180 days back and 100 ahead), so
		// the record stays plausible on any run; the flags are sent as 0/1 and the server answers
		// them as true/false.
		JSONObject values = new JSONObject().put("id", 1).put("first_name", "Bice").put("last_name", "Verdi")
				.put("last_menstruation", day.format(new Date(System.currentTimeMillis() - 180 * 86400000L))).put("crl", 0)
				.put("childbirth_date", day.format(new Date(System.currentTimeMillis() + 100 * 86400000L)))
				.put("childbirth_calculated", 0).put("allergies_check", 1);
		// Sent at the version the first post returned; the reply is not needed, since the app is
		// expected to fetch this row itself.
		post(otherDevice.getLong("version"), new JSONArray().put(new JSONObject().put("operation", "add").put("table", "patients").put("values", values)));
		// Cleared so that broadcast 0 below can only come from this sync.
		shadowOf(app).clearBroadcastIntents();
		app.startSync();
		// The list is sorted by cognome, so Rossi comes before Verdi and index 1 is the row from
		// the other device.
		waitUntil(() -> app.getPazienti("cognome").size() == 2);
		Paziente verdi = app.getPazienti("cognome").get(1);
		assertEquals("Verdi", verdi.getCognome());
		assertTrue(verdi.isAllergieCheck());
		assertEquals(OBApp.ACTION_PAZIENTI_UPDATED, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// the server refusing the saved password on a timed sync offers the login screen again
		Field password = IObstetricsServerProxy.class.getDeclaredField("password");
		Field proxy = OBApp.class.getDeclaredField("server");
		password.setAccessible(true);
		proxy.setAccessible(true);
		password.set(proxy.get(app), "cambiata");
		app.startSync(activity);
		waitUntil(() -> activity.getString(R.string.sync_error_dialog_auth_message).equals(
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(app.isAuthenticated());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()).isAdded());

		// logout: no more syncs
		app.login("anna", "segreta", null);
		waitUntil(app::isAuthenticated);
		app.logout();
		assertFalse(app.isAuthenticated());
		// Reads the number of server log lines before the sync; if startSync still sent a request,
		// the server would log one more line.
		int requests = serverLog.size();
		app.startSync();
		ShadowLooper.idleMainLooper();
		assertEquals(requests, serverLog.size());
	}

	@Test
	public void networkReceiverStartsSyncOnlyWhenNeededAndOnline() {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network built by Robolectric, used as the "online" state.
		NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

		// Three cases in order: sync not needed while online, needed while offline, then needed
		// while online. Only the last case may start SyncService, and getNextStartedService
		// removes what it returns, so each case starts from an empty queue.
		app.setNewSyncNeed(false);
		shadowOf(cm).setActiveNetworkInfo(online);
		connectivityChanged(app);
		assertNull(shadowOf(app).getNextStartedService());

		app.setNewSyncNeed(true);
		shadowOf(cm).setActiveNetworkInfo(null);
		connectivityChanged(app);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(cm).setActiveNetworkInfo(online);
		connectivityChanged(app);
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void clientKeepsMultiByteCharactersSplitBetweenReads() throws Exception {
		// a server that sends UTF-8 as it is (the stand-in escapes it); two runs of two-byte letters,
		// one at each parity, so a 1024-byte read splits one of them
		String note = "è".repeat(600) + "-" + "è".repeat(600);
		byte[] body = new JSONObject().put("note", note).toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port.
		HttpServer utf8 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		utf8.createContext("/sync", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		utf8.start();
		// A one-element array lets the callback, which runs later on another thread, hand the
		// response back to the test.
		final JSONObject[] reply = {null};
		new WebServiceClient("http://127.0.0.1:" + utf8.getAddress().getPort() + "/").callService("sync", new WebServiceClient.ResponseListener() {
			@Override
			public void onSuccess(JSONObject response) {
				reply[0] = response;
			}
		});
		try {
			waitUntil(() -> reply[0] != null);
		} finally {
			utf8.stop(0);
		}
		assertEquals(note, reply[0].getString("note"));
	}

	private static void connectivityChanged(Context context) {
		// The broadcast is only queued; idling the main looper delivers it to the app's receiver
		// before the test checks for a started service.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, for at most 10 s (the HTTP call runs in the background). */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// After the deadline the condition is checked once more, so a condition that turns true at
		// the last moment still passes instead of failing with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static Long globalId(Context context, long id) {
		// Opens the app's database through its own helper. The result is null when the row is
		// missing, when its global_id is NULL, or when its version_status is not 0.
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT global_id FROM Pazienti WHERE id = ? AND version_status = 0", new String[] {String.valueOf(id)});
		Long result = (c.moveToFirst() && !c.isNull(0)) ? c.getLong(0) : null;
		c.close();
		db.close();
		return result;
	}

	/** The same call from another device of the same user. */
	private static JSONObject post(long version, JSONArray commit) throws Exception {
		// setDoOutput makes HttpURLConnection send a POST, and the fields mirror the app's form.
		// The commit is URL-encoded because it is JSON placed in a form body, and the reply is
		// read whole as UTF-8.
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "sync").openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(("userid=anna&password=segreta&version=" + version + "&commit="
				+ URLEncoder.encode(commit.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
