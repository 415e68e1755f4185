package com.norleria.iobstetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norleria.iobstetrics.data.Paziente;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DatabaseHelper: the version 5 schema of a new install, and a version 1 file brought up to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void newInstallHasTheVersion5Schema() {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		// Opening through the helper creates the database if none exists.
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();

		assertEquals(5, db.getVersion());
		Map<String, String> pazienti = columns(db, "Pazienti");
		assertEquals(51, pazienti.size());
		// Values read "type notnull default": INTEGER, NOT NULL, default 1.
		assertEquals("INTEGER 1 1", pazienti.get("version_status"));
		assertEquals("BOOLEAN 0 0", pazienti.get("staminali_info"));
		assertEquals("INTEGER 0 0", pazienti.get("testpre_aneuploidie"));
		assertEquals("VARCHAR(1) 1 ''", pazienti.get("child_sex"));
		// A TreeMap keeps column names sorted, so toString is stable; a missing default prints as
		// "null".
		assertEquals("{begin_time=DATE 1 null, description=TEXT 1 '', end_time=DATE 1 null, global_id=INTEGER 0 null, "
				+ "id=INTEGER 0 null, title=VARCHAR(50) 1 '', version=INTEGER 1 0, version_status=INTEGER 1 1}",
				columns(db, "CalendarEvents").toString());
	}

	@Test
	public void version1UpgradesToTheSameColumnsAndKeepsItsPatients() {
		OBApp app = (OBApp) RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(app);
		// The fresh schema is recorded first, as the reference for the upgraded file.
		Map<String, String> pazienti = columns(helper.getReadableDatabase(), "Pazienti");
		Map<String, String> calendar = columns(helper.getReadableDatabase(), "CalendarEvents");
		// Closed before deletion, so the next open starts from the version 1 file.
		helper.close();
		assertTrue(app.deleteDatabase("obstetrics.db"));

		// Version 1: the Pazienti table of onCreate without the columns onUpgrade adds, and no
		// CalendarEvents.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("obstetrics.db"), null);
		v1.execSQL("CREATE TABLE Pazienti (id INTEGER, nome VARCHAR(50) NOT NULL DEFAULT '',"
				+ " cognome VARCHAR(50) NOT NULL DEFAULT '', telefono VARCHAR(30) NOT NULL DEFAULT '',"
				+ " email VARCHAR(50) NOT NULL DEFAULT '', codfisc VARCHAR(16) NOT NULL DEFAULT '', data_nascita DATE,"
				+ " ultima_mestruazione DATE NOT NULL, data_crl DATE, crl NUMERIC(4,1) NOT NULL DEFAULT 0, data_parto DATE,"
				+ " data_parto_calculated BOOLEAN DEFAULT 1, note TEXT NOT NULL DEFAULT '', allergie_check BOOLEAN DEFAULT 0,"
				+ " allergie TEXT NOT NULL DEFAULT '', interventi_check BOOLEAN DEFAULT 0, interventi TEXT NOT NULL DEFAULT '',"
				+ " patologie_check BOOLEAN DEFAULT 0, patologie TEXT NOT NULL DEFAULT '', menarca INTEGER DEFAULT 0,"
				+ " note_menarca TEXT NOT NULL DEFAULT '', cicli TEXT NOT NULL DEFAULT '', parti_spontanei INTEGER DEFAULT 0,"
				+ " note_parti_spontanei TEXT NOT NULL DEFAULT '', parti_cesarei INTEGER DEFAULT 0,"
				+ " note_parti_cesarei TEXT NOT NULL DEFAULT '', aborti INTEGER DEFAULT 0, note_aborti TEXT NOT NULL DEFAULT '',"
				+ " ivg INTEGER DEFAULT 0, note_ivg TEXT NOT NULL DEFAULT '', note_gravidanze TEXT NOT NULL DEFAULT '',"
				+ " PRIMARY KEY (id));");
		// ultima_mestruazione is NOT NULL with no default, so it must be given.
		v1.execSQL("INSERT INTO Pazienti (nome, cognome, ultima_mestruazione) VALUES (?, ?, ?)",
				new Object[]{"Anna", "Rossi", Utils.today().getTimeInMillis()});
		// Version 1 makes the next helper open run the upgrade from 1 to 5.
		v1.setVersion(1);
		v1.close();

		// Opening writable runs the upgrade before the version is read.
		SQLiteDatabase upgraded = new DatabaseHelper(app).getWritableDatabase();
		assertEquals(5, upgraded.getVersion());
		assertEquals(pazienti, columns(upgraded, "Pazienti"));
		assertEquals(calendar, columns(upgraded, "CalendarEvents"));
		upgraded.close();

		// The app started on the upgraded file lists the old patient.
		app.onCreate();
		List<Paziente> list = app.getPazienti(null, "id", OBApp.PAZIENTI_TUTTI);
		assertEquals(1, list.size());
		// The patient's toString puts the surname before the name.
		assertEquals("Rossi Anna", list.get(0).toString());
	}

	/** Column name to "type notnull default", from PRAGMA table_info. */
	private static Map<String, String> columns(SQLiteDatabase db, String table) {
		Map<String, String> result = new TreeMap<String, String>();
		// table_info columns: 1 name, 2 type, 3 notnull flag, 4 default value.
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			result.put(c.getString(1), c.getString(2) + " " + c.getInt(3) + " " + c.getString(4));
		}
		c.close();
		return result;
	}
}
