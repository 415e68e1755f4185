package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norleria.iobstetrics.data.Paziente;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * OBApp's patient queries: the archive filter and deleting with and without version control.
 */
@RunWith(RobolectricTestRunner.class)
public class OBAppQueriesTest {

	private static TestSupport.StandIn server;

	/** Version control starts with a sync: stubs/SyncServer.java answers it on a free loopback port. */
	@BeforeClass
	public static void startServer() throws Exception {
		// These credentials are the ones the version-control test later passes to login, "anna"
		// and "segreta".
		server = new TestSupport.StandIn("SyncServer.java", "anna:segreta");
		System.setProperty("iobstetrics.server", "http://127.0.0.1:" + server.port + "/");
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("iobstetrics.server");
		server.stop();
	}

	@Test
	public void archiveFilterSplitsCurrentFromArchivedFourWeeksPastTheDueDate() {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		// The cutoff falls between 307 and 308 days since the last period, which is 280 + 28 days.
		// A delivered patient (tipoParto 1) is archived even at 100 days.
		PazientiTest.add(app, "Corrente", "", 100, 0);
		PazientiTest.add(app, "Scaduta", "", 307, 0);
		PazientiTest.add(app, "Archiviata", "", 308, 0);
		PazientiTest.add(app, "Partorita", "", 100, 1);

		assertEquals("[Corrente, Scaduta]", names(app, OBApp.PAZIENTI_CORRENTI));
		assertEquals("[Archiviata, Partorita]", names(app, OBApp.PAZIENTI_ARCHIVIATI));
		assertEquals("[Corrente, Scaduta, Archiviata, Partorita]", names(app, OBApp.PAZIENTI_TUTTI));
		// With no arguments, countPazienti gives the same 2 as the current list here.
		assertEquals(2, app.countPazienti());
		assertEquals(2, app.countPazienti(null, OBApp.PAZIENTI_ARCHIVIATI));
	}

	@Test
	public void withoutVersionControlDeleteRemovesTheRow() {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		Paziente a = PazientiTest.add(app, "Rossi", "", 100, 0);
		PazientiTest.add(app, "Bianchi", "", 100, 0);

		assertTrue(app.deletePaziente(a.getId()));
		// The row is already gone, so a second delete of the same id reports false.
		assertFalse(app.deletePaziente(a.getId()));
		// A where clause of "1" matches every row.
		assertEquals(1, rows(app, "1"));
		app.deleteAll();
		assertEquals(0, rows(app, "1"));
	}

	@Test
	public void underVersionControlSyncedRowsAreMarkedDeletedOthersRemoved() throws Exception {
		final OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		final Paziente rossi = PazientiTest.add(app, "Rossi", "", 100, 0);
		final Paziente bianchi = PazientiTest.add(app, "Bianchi", "", 100, 0);
		app.login("anna", "segreta", null);
		// login syncs in the background, so the test waits until both rows carry a global id and
		// version_status 0.
		TestSupport.waitUntil(() -> rows(app, "global_id > 0 AND version_status = 0") == 2);

		assertTrue(app.deletePaziente(rossi.getId()));
		// A synced row is kept and marked with version_status -1 rather than removed.
		assertEquals(1, rows(app, "id = ? AND version_status = -1", rossi.getId()));
		// Verdi is added after the sync, has no global id, and so is removed outright.
		Paziente verdi = PazientiTest.add(app, "Verdi", "", 100, 0);
		assertTrue(app.deletePaziente(verdi.getId()));
		assertEquals(0, rows(app, "id = ?", verdi.getId()));
		// Rows marked -1 are left out even of the PAZIENTI_TUTTI list.
		assertEquals("[Bianchi]", names(app, OBApp.PAZIENTI_TUTTI));

		app.deleteAll();
		// Two marked rows means Rossi stays marked and Bianchi is now marked too, with Verdi
		// already gone.
		assertEquals(2, rows(app, "version_status = -1"));
		assertEquals(0, app.countPazienti(null, OBApp.PAZIENTI_TUTTI));
	}

	private static String names(OBApp app, int archivio) {
		StringBuilder s = new StringBuilder();
		// Ordering by "id" gives insertion order, which the expected strings rely on.
		List<Paziente> list = app.getPazienti(null, "id", archivio);
		for (Paziente p : list) {
			s.append(s.length() > 0 ? ", " : "").append(p.getCognome());
		}
		return "[" + s + "]";
	}

	private static SQLiteDatabase db(OBApp app) {
		// Each call opens a fresh DatabaseHelper on the application.
		return new DatabaseHelper(app).getWritableDatabase();
	}

	/**
	 * where is appended to the SQL as written. Only the first id, if any, is bound, so where may
	 * hold at most one ? placeholder.
	 */
	private static int rows(OBApp app, String where, long... id) {
		Cursor c = db(app).rawQuery("SELECT count(*) FROM Pazienti WHERE " + where,
				id.length > 0 ? new String[]{String.valueOf(id[0])} : null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
