/*
 * Creates and migrates the app's SQLite database, which holds a Pazienti table of patient and
 * pregnancy records and a CalendarEvents table. The Android SQLiteOpenHelper base opens the file
 * named below. It calls onCreate when the file does not yet exist, and onUpgrade when the file's
 * stored version is lower than DATABASE_VERSION. The full schema in onCreate and the chain of
 * upgrade steps must end with the same columns. A new column therefore goes into both places, with
 * the version raised and a new case added.
 */
package com.norleria.iobstetrics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name under the app's database directory; changing it makes the helper open a new empty
	 * file rather than migrate the existing one.
	 */
	private static final String DATABASE_NAME = "obstetrics.db";
    /**
     * Compared with the version stored in the file; a file at 3 reaches 5 by running cases 3 and 4
     * of onUpgrade, because case N takes a database from N to N+1.
     */
    private static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	// Fresh-install schema, already at the latest version. Since id is declared INTEGER and is
    	// the primary key, SQLite fills it from the rowid when an insert leaves it null.
    	// ultima_mestruazione has NOT NULL and no default, so every insert must supply it, while
    	// omitted NOT NULL DEFAULT '' text columns get an empty string.
    	String CREATE_PAZIENTI_TABLE = "CREATE TABLE Pazienti (" + 
    		"  id                   INTEGER," +
    		"  nome                 VARCHAR(50) NOT NULL DEFAULT ''," +
    		"  cognome              VARCHAR(50) NOT NULL DEFAULT ''," +
    		"  telefono             VARCHAR(30) NOT NULL DEFAULT ''," +
    		"  email                VARCHAR(50) NOT NULL DEFAULT ''," +
    		"  codfisc              VARCHAR(16) NOT NULL DEFAULT ''," +
    		"  data_nascita         DATE," +
    		"  ultima_mestruazione  DATE NOT NULL," +
    		"  data_crl             DATE," +
    		"  crl                  NUMERIC(4,1) NOT NULL DEFAULT 0," +
    		"  data_parto           DATE," +
    		"  data_parto_calculated BOOLEAN DEFAULT 1, " + 
    		"  note                 TEXT NOT NULL DEFAULT ''," +
    		"  allergie_check       BOOLEAN DEFAULT 0," + 
    		"  allergie             TEXT NOT NULL DEFAULT ''," +
    		"  interventi_check     BOOLEAN DEFAULT 0," + 
    		"  interventi           TEXT NOT NULL DEFAULT ''," +
    		"  patologie_check      BOOLEAN DEFAULT 0," + 
    		"  patologie            TEXT NOT NULL DEFAULT ''," +
    		"  menarca              INTEGER DEFAULT 0," +
    		"  note_menarca         TEXT NOT NULL DEFAULT ''," +
    		"  cicli                TEXT NOT NULL DEFAULT ''," +
    		"  parti_spontanei      INTEGER DEFAULT 0," +
    		"  note_parti_spontanei TEXT NOT NULL DEFAULT ''," +
    		"  parti_cesarei        INTEGER DEFAULT 0," +
    		"  note_parti_cesarei   TEXT NOT NULL DEFAULT ''," +
    		"  aborti               INTEGER DEFAULT 0," +
    		"  note_aborti          TEXT NOT NULL DEFAULT ''," +
    		"  ivg                  INTEGER DEFAULT 0," +
    		"  note_ivg             TEXT NOT NULL DEFAULT ''," +
    		"  note_gravidanze      TEXT NOT NULL DEFAULT '', " + 
    		"  staminali_info       BOOLEAN DEFAULT 0," +
			"  staminali_donazione  BOOLEAN DEFAULT 0," +
			"  staminali_conservazione BOOLEAN DEFAULT 0, " +
			"  testpre_aneuploidie  INTEGER DEFAULT 0," +
			"  testpre_note_aneuploidie TEXT NOT NULL DEFAULT ''," +
			"  testpre_sesso_fetale INTEGER DEFAULT 0," +
			"  testpre_indagine_invasiva BOOLEAN DEFAULT 0," +
			"  testpre_risultato_confermato BOOLEAN DEFAULT 0, " +
			"  tipo_parto           INTEGER DEFAULT 0," +
			"  data_parto_effettiva DATE," +
			"  note_parto           TEXT NOT NULL DEFAULT '', " +
			"  father_height INTEGER NOT NULL DEFAULT 0," +
			"  mother_height INTEGER NOT NULL DEFAULT 0," +
			"  mother_weight INTEGER NOT NULL DEFAULT 0," +
			"  race INTEGER NOT NULL DEFAULT 0," +
			"  parous BOOLEAN NOT NULL DEFAULT 0," +
			"  child_sex VARCHAR(1) NOT NULL DEFAULT '', " +
			"  global_id            INTEGER," +
			"  version              INTEGER NOT NULL DEFAULT 0," +
			"  version_status       INTEGER NOT NULL DEFAULT 1, " + 
    		"  PRIMARY KEY (id));"; 
	    		
    	// Must stay identical to the copy in onUpgrade case 2, so that a database created fresh
    	// and one upgraded past version 2 have the same calendar table.
    	String CREATE_CALENDAR_TABLE = "CREATE TABLE CalendarEvents (" +
    		"  id                   INTEGER," +
			"  title                VARCHAR(50) NOT NULL DEFAULT ''," +
			"  description          TEXT NOT NULL DEFAULT ''," +
			"  begin_time           DATE NOT NULL," +
			"  end_time             DATE NOT NULL," +
			"  global_id            INTEGER," +
			"  version              INTEGER NOT NULL DEFAULT 0," +
			"  version_status       INTEGER NOT NULL DEFAULT 1, "+
			"  PRIMARY KEY (id));";
    	
    	db.execSQL(CREATE_PAZIENTI_TABLE);
    	db.execSQL(CREATE_CALENDAR_TABLE);        
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version)
	{
		// The switch only steps forward, so an equal or lower target version leaves the schema
		// untouched.
		if (new_version <= old_version)
			return;
		
		// Each step falls through to the following ones
		switch (old_version) {
		// With no break, old_version 2 runs cases 2, 3 and 4 and ends with every column onCreate
		// defines; an old_version with no case, such as 5 or higher, changes nothing.
		case 1:
			// ADD appends at the table's end, so an upgraded Pazienti has its columns in a
			// different order from a fresh one: here the staminali and parto columns land before
			// global_id and the testpre columns after it. Reads by column name see no difference.
			db.execSQL("ALTER TABLE Pazienti ADD staminali_info BOOLEAN DEFAULT 0;");
        	db.execSQL("ALTER TABLE Pazienti ADD staminali_donazione BOOLEAN DEFAULT 0;");
        	db.execSQL("ALTER TABLE Pazienti ADD staminali_conservazione BOOLEAN DEFAULT 0;");
        	db.execSQL("ALTER TABLE Pazienti ADD tipo_parto INTEGER DEFAULT 0;");
        	db.execSQL("ALTER TABLE Pazienti ADD data_parto_effettiva DATE;");
        	db.execSQL("ALTER TABLE Pazienti ADD note_parto TEXT NOT NULL DEFAULT '';");
		case 2:
			db.execSQL("ALTER TABLE Pazienti ADD global_id INTEGER;");
			db.execSQL("ALTER TABLE Pazienti ADD version INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD version_status INTEGER NOT NULL DEFAULT 1;");
			
			// Databases older than version 3 have no calendar table, so it is created here instead
			// of in onCreate.
			String CREATE_CALENDAR_TABLE = "CREATE TABLE CalendarEvents (" +
		    		"  id                   INTEGER," +
					"  title                VARCHAR(50) NOT NULL DEFAULT ''," +
					"  description          TEXT NOT NULL DEFAULT ''," +
					"  begin_time           DATE NOT NULL," +
					"  end_time             DATE NOT NULL," +
					"  global_id            INTEGER," +
					"  version              INTEGER NOT NULL DEFAULT 0," +
					"  version_status       INTEGER NOT NULL DEFAULT 1, "+
					"  PRIMARY KEY (id));";
			db.execSQL(CREATE_CALENDAR_TABLE);
		case 3:
			db.execSQL("ALTER TABLE Pazienti ADD testpre_aneuploidie INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD testpre_note_aneuploidie TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE Pazienti ADD testpre_sesso_fetale INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD testpre_indagine_invasiva BOOLEAN DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD testpre_risultato_confermato BOOLEAN DEFAULT 0;");
		case 4:
			// A NOT NULL column can only be added to a table with rows because it has a DEFAULT,
			// which SQLite fills into every existing record (0 or '').
			db.execSQL("ALTER TABLE Pazienti ADD father_height INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD mother_height INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD mother_weight INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD race INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD parous BOOLEAN NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Pazienti ADD child_sex VARCHAR(1) NOT NULL DEFAULT '';");
		}
	}
}
