/*
 * Keeps a local SQLite copy of patient and calendar-event records in step with a remote web
 * service. requestSync gathers pending local changes through prepareCommit and the cursor overload
 * of loadUpdatingValues, then sends them with the stored credentials and database version. A
 * successful reply is applied through handlesUpdates, and the new version and login state are
 * persisted. Columns are translated between server and local names by NameSpaceConversion, and
 * dates travel as formatted strings but are stored locally as millisecond longs. Each local row's
 * version_status marks it as settled (0), inserted or modified (1) or deleted (-1).
 */
package com.norleria.iobstetrics.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norleria.iobstetrics.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IObstetricsServerProxy {

	public static final boolean VERSION_CONTROL_ENABLED = false;
	
	/**
	 * Date-only fields such as birthdate use SERVER_DATE_FORMAT, while calendar begin_time and
	 * end_time use the datetime pattern with seconds.
	 */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
	private static final String SERVER_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Called after server updates have been applied, once per kind of local table touched; it
	 * carries no detail of which rows changed.
	 */
	public static interface SyncListener {
		public void onPazientiChanged();
		public void onCalendarEventsChanged();
	}
	
	/**
	 * ERROR_CONNECTION is reported only when the web-service call itself fails; the other codes
	 * arrive in the server's "error" field, and ERROR_UNKNOWN is used when that field is absent.
	 */
	public static final int ERROR_CONNECTION = -1;
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_ACCESS_DENIED = 1;
	public static final int ERROR_USER_EXPIRED = 2;
	public static interface SyncResponse {
		public void onSuccess();
		public void onError(int errorType, String errorDescription);
	}
	
	private WebServiceClient wsClient;
	private SharedPreferences userData;
	
	private SQLiteDatabase db;
	private SyncListener syncListener;
	
	/**
	 * userid and password are sent on every sync; authenticated becomes true only after a reply
	 * with "success" set.
	 */
	private String userid = null;
	private String password = null;
	private boolean authenticated = false;
	
	/**
	 * Server database version reached by the last successful sync; 0 means none since the last
	 * reset and is sent as-is in the next request, and it makes isUnderVersionControl return
	 * false.
	 */
	private long databaseVersion = 0;
	
	/**
	 * Set before the request is issued and cleared in both callbacks, so a second requestSync
	 * while one is pending returns false without sending anything.
	 */
	private boolean syncInProgress = false;
	
	public IObstetricsServerProxy(Context context, SQLiteDatabase db, SyncListener syncListener) {
		this.db = db;
		this.syncListener = syncListener;
		
		String version;
		try {
			// The app's versionName goes into the user agent; if the package lookup fails, "0" is
			// sent instead.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			version = "0";
			e.printStackTrace();
		}
		
		// The base address can be replaced through the iobstetrics.server system property.
		wsClient = new WebServiceClient(System.getProperty("iobstetrics.server", "https://www.server.example/"));
		wsClient.setUserAgent("iObstetrics", version);

		userData = context.getSharedPreferences("serverproxy.dat", Context.MODE_PRIVATE);
		// loadUserData runs last because it needs both userData and db to be set.
		this.loadUserData();
	}
	
	public boolean isUnderVersionControl() {
		return this.databaseVersion > 0;
	}
	
	public String getCurrentUserid() {
		// Returns null whenever databaseVersion is 0, even if a userid is stored.
		return (this.isUnderVersionControl()) ? this.userid : null;
	}
	
	public void setCredentials(String userid, String password) {
		// Only a change of user while synced data exists wipes both local tables and resets the
		// version, so records synced for one user are not kept under another; setting the same
		// userid again keeps the data. userid is dereferenced in that case, so it must not be null
		// then.
		boolean cambioUtente = (this.isUnderVersionControl() && !userid.equals(this.getCurrentUserid()));
		if (cambioUtente) {
			this.db.execSQL("DELETE FROM Pazienti;");
			this.db.execSQL("DELETE FROM CalendarEvents;");
			this.databaseVersion = 0;
		}
		
		this.userid = userid;
		this.password = password;
		// New credentials count as unverified until the next successful sync.
		this.authenticated = false;
		this.saveUserData();
	}
	
	public boolean isAuthenticated() {
		return this.authenticated;
	}
	
	public void logout() {
		// userid and databaseVersion are kept, so logging back in as the same user keeps local
		// data while a different user triggers the wipe in setCredentials.
		this.password = null;
		this.authenticated = false;
		this.saveUserData();
	}
	
	public boolean requestSync() {
		return this.requestSync(null);
	}
	
	public boolean requestSync(final SyncResponse callback) {
		// una sola sincronizzazione alla volta
		if (this.syncInProgress) return false;
		
		// prepareCommit returns null when nothing is pending, and an empty JSON array is sent in
		// that case.
		JSONArray commit = this.prepareCommit();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", this.userid);
		params.put("password", this.password);
		params.put("version", String.valueOf(this.databaseVersion));
		params.put("commit", (commit != null) ? commit.toString() : "[]");
		
		this.syncInProgress = true;
		wsClient.callService("sync", params, new WebServiceClient.ResponseListener() {
			@Override
			public void onSuccess(JSONObject response) {
				// Cleared before the caller's callback runs, so that callback may start another
				// sync.
				syncInProgress = false;
				if (response.optBoolean("success")) {
					authenticated = true;
					// The server's version replaces the local one before its updates are applied;
					// both the version and authenticated are persisted together by saveUserData
					// below.
					databaseVersion = response.optLong("version");
					handlesUpdates(response.optJSONArray("updates"));
					saveUserData();
					if (callback != null) callback.onSuccess();
				}
				else {
					// A rejected sync drops the authenticated flag in memory only; it is not saved
					// here, and databaseVersion stays as it was.
					authenticated = false;
					if (callback != null) callback.onError(response.optInt("error", ERROR_UNKNOWN), response.optString("message"));
				}
			}
			
			@Override
			public void onError(String error) {
				syncInProgress = false;
				// Transport errors leave authenticated and databaseVersion untouched.
				if (callback != null) callback.onError(ERROR_CONNECTION, error);
			}
		});
		return true;
	}
	
	/**
	 * Builds commit entries from every row whose version_status is not 0 in both tables. Status 1
	 * becomes "add", keyed by the local id that the server echoes back in an "added" update, or
	 * "modify", keyed by global_id. Status -1 becomes "delete" only for rows that already have a
	 * global_id, and any other status is skipped. A row that fails to serialize is logged and left
	 * out while the remaining rows are still collected.
	 */
	private JSONArray prepareCommit() {
		JSONArray commit = new JSONArray();
		
		final String[] TABLES = {"patients", "calendar_events"};
		
		// leggiamo tutte le tabelle con modifiche pendenti
		for (String table : TABLES) {
			// Table names are server names passed through localName, so "patients" queries
			// pazienti and "calendar_events" queries calendarevents.
			Cursor records = this.db.query(localName(table), null, "version_status <> 0", null, null, null, null);
			while (records.moveToNext()) {
				int versionStatus = records.getInt(records.getColumnIndex("version_status"));
				// verifichiamo il tipo di operazione in base allo stato di versione del record
				switch (versionStatus) {
					case 1:
						if (records.isNull(records.getColumnIndex("global_id"))) {
							// Add operation
							try {
								JSONObject values = new JSONObject();
								values.put("id", records.getLong(records.getColumnIndex("id")));
								
								// inseriamo l'elenco dei valori che l'utente può modificare
								this.loadUpdatingValues(table, values, records);
								
								// generiamo l'oggetto JSON relativo all'operazione
								JSONObject commitEntry = new JSONObject();
								commitEntry.put("operation", "add");
								commitEntry.put("table", table);
								commitEntry.put("values", values);
								
								commit.put(commitEntry);
							}
							catch (JSONException e) {
								// se si verifica un errore non inviamo il commit
								System.out.println("Si è verificato un errore durante la costruzione dell'add commit [table = " + table + "; id = " + records.getLong(records.getColumnIndex("id")) + "]");
								e.printStackTrace();
							}
						}
						else {
							// se il record è stato inserito ma contemporaneamente presenta un ID globale (global_id) allora
							// l'operazione corretta è un "modify" del record con global_id esistente
							long globalId = records.getLong(records.getColumnIndex("global_id"));
							try {
								JSONObject values = new JSONObject();
								values.put("global_id", globalId);
								
								// inseriamo l'elenco dei valori che l'utente può modificare
								this.loadUpdatingValues(table, values, records);
								
								// generiamo l'opggetto JSON relativo all'operazione
								JSONObject commitEntry = new JSONObject();
								commitEntry.put("operation", "modify");
								commitEntry.put("table", table);
								commitEntry.put("values", values);
								
								commit.put(commitEntry);
							}
							catch (JSONException e) {
								System.out.println("Si è verificato un errore durante la costruzione dell'update commit [table = " + table + "; global_id = " + globalId + "]");
								e.printStackTrace();
							}
						}
						break;
						
					// A deleted row without a global_id has no server counterpart, so nothing is
					// sent for it; the row itself is not removed here.
					case -1:
						// Delete operation
						// inviamo al server solo i record già sincronizzati, cioè con la colonna global_id settata
						if (!records.isNull(records.getColumnIndex("global_id"))) {
							long globalId = records.getLong(records.getColumnIndex("global_id"));
							try {
								JSONObject values = new JSONObject();
								values.put("global_id", globalId);
								
								// generiamo l'opggetto JSON relativo all'operazione
								JSONObject commitEntry = new JSONObject();
								commitEntry.put("operation", "delete");
								commitEntry.put("table", table);
								commitEntry.put("values", values);
								
								commit.put(commitEntry);
							}
							catch (JSONException e) {
								System.out.println("Si è verificato un errore durante la costruzione del delete commit [table = " + table + "; global_id = " + globalId + "]");
								e.printStackTrace();
							}
						}
						break;
				}
			}
			records.close();
		}
		
		// An empty result is returned as null rather than as an empty array.
		return (commit.length() <= 0) ? null : commit;
	}
	
	/**
	 * Copies the user-editable columns of the cursor's current row into the outgoing JSON under
	 * server names. Dates are read as millisecond longs and sent as formatted strings, or as JSON
	 * null when the column is NULL; check flags go out as the stored integers. Columns without an
	 * entry in NameSpaceConversion, such as father_height or race, are read under the same name
	 * locally. A table name other than the two handled adds nothing.
	 */
	private void loadUpdatingValues(String table, JSONObject values, Cursor records) throws JSONException {
		if ("patients".equals(table)) {
			values.put("first_name", records.getString(records.getColumnIndex(localName("first_name"))));
			values.put("last_name", records.getString(records.getColumnIndex(localName("last_name"))));
			values.put("telephone", records.getString(records.getColumnIndex(localName("telephone"))));
			values.put("email", records.getString(records.getColumnIndex(localName("email"))));
			values.put("tax_code", records.getString(records.getColumnIndex(localName("tax_code"))));
			values.put("birthdate", formatDate(getDate(records, records.getColumnIndex(localName("birthdate")))));
			values.put("last_menstruation", formatDate(getDate(records, records.getColumnIndex(localName("last_menstruation")))));
			values.put("crl_date", formatDate(getDate(records, records.getColumnIndex(localName("crl_date")))));
			values.put("crl", records.getDouble(records.getColumnIndex(localName("crl"))));
			values.put("childbirth_date", formatDate(getDate(records, records.getColumnIndex(localName("childbirth_date")))));
			values.put("childbirth_calculated", records.getInt(records.getColumnIndex(localName("childbirth_calculated"))));
			values.put("family_history", records.getString(records.getColumnIndex(localName("family_history"))));
			values.put("allergies_check", records.getInt(records.getColumnIndex(localName("allergies_check"))));
			values.put("allergies_notes", records.getString(records.getColumnIndex(localName("allergies_notes"))));
			values.put("surgical_operations_check", records.getInt(records.getColumnIndex(localName("surgical_operations_check"))));
			values.put("surgical_operations_notes", records.getString(records.getColumnIndex(localName("surgical_operations_notes"))));
			values.put("disorders_check", records.getInt(records.getColumnIndex(localName("disorders_check"))));
			values.put("disorders_notes", records.getString(records.getColumnIndex(localName("disorders_notes"))));
			values.put("menarche", records.getLong(records.getColumnIndex(localName("menarche"))));
			values.put("menarche_notes", records.getString(records.getColumnIndex(localName("menarche_notes"))));
			values.put("menstrual_period", records.getString(records.getColumnIndex(localName("menstrual_period"))));
			values.put("naturals_childbirth", records.getLong(records.getColumnIndex(localName("naturals_childbirth"))));
			values.put("naturals_childbirth_notes", records.getString(records.getColumnIndex(localName("naturals_childbirth_notes"))));
			values.put("caesareans_section", records.getLong(records.getColumnIndex(localName("caesareans_section"))));
			values.put("caesareans_section_notes", records.getString(records.getColumnIndex(localName("caesareans_section_notes"))));
			values.put("abortions", records.getLong(records.getColumnIndex(localName("abortions"))));
			values.put("abortions_notes", records.getString(records.getColumnIndex(localName("abortions_notes"))));
			values.put("ivg", records.getLong(records.getColumnIndex(localName("ivg"))));
			values.put("ivg_notes", records.getString(records.getColumnIndex(localName("ivg_notes"))));
			values.put("pregnancies_notes", records.getString(records.getColumnIndex(localName("pregnancies_notes"))));
			values.put("childbirth_type", records.getInt(records.getColumnIndex(localName("childbirth_type"))));
			values.put("childbirth_date_effective", formatDate(getDate(records, records.getColumnIndex(localName("childbirth_date_effective")))));
			values.put("childbirth_notes", records.getString(records.getColumnIndex(localName("childbirth_notes"))));
			values.put("father_height", records.getInt(records.getColumnIndex(localName("father_height"))));
			values.put("mother_height", records.getInt(records.getColumnIndex(localName("mother_height"))));
			values.put("mother_weight", records.getInt(records.getColumnIndex(localName("mother_weight"))));
			values.put("race", records.getInt(records.getColumnIndex(localName("race"))));
			values.put("parous", records.getInt(records.getColumnIndex(localName("parous"))));
			values.put("child_sex", records.getString(records.getColumnIndex(localName("child_sex"))));
		}
		
		if ("calendar_events".equals(table)) {
			values.put("title", records.getString(records.getColumnIndex(localName("title"))));
			values.put("description", records.getString(records.getColumnIndex(localName("description"))));
			values.put("begin_time", formatDatetime(getDate(records, records.getColumnIndex(localName("begin_time")))));
			values.put("end_time", formatDatetime(getDate(records, records.getColumnIndex(localName("end_time")))));
		}
	}
	
	/**
	 * Applies the server's update entries to the local tables in array order; each entry has an
	 * operation, a server table name and a values object. Entries that are not objects are
	 * skipped, and an unknown operation changes no rows. Rows written here get version_status 0 so
	 * they are not committed back on the next sync.
	 */
	@SuppressWarnings("unused")
	private void handlesUpdates(JSONArray updates) {
		// A reply without an updates array leaves the database as it is.
		if (updates == null) return;
		
		boolean updatePazienti = false;
		boolean updateCalendarEvents = false;
		
		// ciclo gli update (operazioni DML) e li elaboro
		for (int i = 0; i < updates.length(); i++) {
			JSONObject update = updates.optJSONObject(i);
			if (update != null) {
				String operation = update.optString("operation");
				String table = update.optString("table");
				JSONObject values = update.optJSONObject("values");
				
				// The local id sent in the "add" commit entry is matched here to attach the
				// global_id the server assigned.
				if ("added".equals(operation)) {
					// Added: record esistente solo in Local
					// NON lo inseriamo nuovamente in locale, per evitare duplicati
					// ci limitiamo ad aggiornare il global_id
					ContentValues update_values = new ContentValues();
					update_values.put("global_id", values.optLong("global_id"));
					update_values.put("version_status", 0);
					this.db.update(
						localName(table),
						update_values,
						"id=" + values.optLong("id"),
						null
					);
				}
				
				if ("add".equals(operation)) {
					// Add: record esistente solo su Server
					// lo inseriamo in database locale
					ContentValues insert_values = new ContentValues();
					// The global_id is stored with the new row so later "update" and "delete"
					// entries for the same record can find it.
					insert_values.put("global_id", values.optLong("global_id"));
					loadUpdatingValues(table, insert_values, values);
					insert_values.put("version_status", 0);
					this.db.insert(localName(table), null, insert_values);
				}
				
				// Matched by global_id, so a server change for a row that has no global_id locally
				// updates nothing.
				if ("update".equals(operation)) {
					// Update: record modificato su Server
					ContentValues update_values = new ContentValues();
					loadUpdatingValues(table, update_values, values);
					update_values.put("version_status", 0);
					this.db.update(
						localName(table),
						update_values,
						"global_id=" + values.optLong("global_id"),
						null
					);
				}
				
				if ("delete".equals(operation)) {
					// Delete: record cancellato su Server
					this.db.delete(
						localName(table),
						"global_id=" + values.optLong("global_id"),
						null
					);
				}
				
				// salviamo le informazioni da notificare ad eventuali listener registrati
				if (localName(table).equalsIgnoreCase("pazienti")) updatePazienti = true;
				if (localName(table).equalsIgnoreCase("calendarevents")) updateCalendarEvents = true;
			}
			
			// notifichiamo ad eventuali listener registrati che ci sono stati delle modifiche
			if (this.syncListener != null) {
				if (updatePazienti) this.syncListener.onPazientiChanged();
				if (updateCalendarEvents) this.syncListener.onCalendarEventsChanged();
			}
		}
	}
	
	/**
	 * Reverse of the cursor overload: reads server-named fields from the JSON and stores them
	 * under local column names. JSON null dates become SQL NULL, and other dates are parsed and
	 * stored as millisecond longs. Booleans become 1 or 0. Through the opt accessors, missing
	 * strings become empty strings and missing integers 0, while a missing crl becomes NaN from
	 * optDouble.
	 */
	private void loadUpdatingValues(String table, ContentValues updateValues, JSONObject values) {
		if ("patients".equals(table)) {
			updateValues.put(localName("first_name"), values.optString("first_name"));
			updateValues.put(localName("last_name"), values.optString("last_name"));
			updateValues.put(localName("telephone"), values.optString("telephone"));
			updateValues.put(localName("email"), values.optString("email"));
			updateValues.put(localName("tax_code"), values.optString("tax_code"));
			
			if (values.isNull("birthdate")) updateValues.putNull(localName("birthdate")); else updateValues.put(localName("birthdate"), Long.valueOf(parseDate(values.optString("birthdate")).getTimeInMillis()));
			if (values.isNull("last_menstruation")) updateValues.putNull(localName("last_menstruation")); else updateValues.put(localName("last_menstruation"), Long.valueOf(parseDate(values.optString("last_menstruation")).getTimeInMillis()));
			if (values.isNull("crl_date")) updateValues.putNull(localName("crl_date")); else updateValues.put(localName("crl_date"), Long.valueOf(parseDate(values.optString("crl_date")).getTimeInMillis()));
			
			updateValues.put(localName("crl"), Double.valueOf(values.optDouble("crl")));
			
			if (values.isNull("childbirth_date")) updateValues.putNull(localName("childbirth_date")); else updateValues.put(localName("childbirth_date"), Long.valueOf(parseDate(values.optString("childbirth_date")).getTimeInMillis()));
			
			// The server sends booleans for these flags, while the outgoing overload sends the
			// stored integer.
			updateValues.put(localName("childbirth_calculated"), Integer.valueOf(values.optBoolean("childbirth_calculated")?1:0));
			
			updateValues.put(localName("family_history"), values.optString("family_history"));
			
			updateValues.put(localName("allergies_check"), Integer.valueOf(values.optBoolean("allergies_check")?1:0));
			updateValues.put(localName("allergies_notes"), values.optString("allergies_notes"));
			
			updateValues.put(localName("surgical_operations_check"), Integer.valueOf(values.optBoolean("surgical_operations_check")?1:0));
			updateValues.put(localName("surgical_operations_notes"), values.optString("surgical_operations_notes"));
			
			updateValues.put(localName("disorders_check"), Integer.valueOf(values.optBoolean("disorders_check")?1:0));
			updateValues.put(localName("disorders_notes"), values.optString("disorders_notes"));
			
			updateValues.put(localName("menarche"), Long.valueOf(values.optLong("menarche")));
			updateValues.put(localName("menarche_notes"), values.optString("menarche_notes"));
			
			updateValues.put(localName("menstrual_period"), values.optString("menstrual_period"));
			
			updateValues.put(localName("naturals_childbirth"), Long.valueOf(values.optLong("naturals_childbirth")));
			updateValues.put(localName("naturals_childbirth_notes"), values.optString("naturals_childbirth_notes"));
			updateValues.put(localName("caesareans_section"), Long.valueOf(values.optLong("caesareans_section")));
			updateValues.put(localName("caesareans_section_notes"), values.optString("caesareans_section_notes"));
			updateValues.put(localName("abortions"), Long.valueOf(values.optLong("abortions")));
			updateValues.put(localName("abortions_notes"), values.optString("abortions_notes"));
			updateValues.put(localName("ivg"), Long.valueOf(values.optLong("ivg")));
			updateValues.put(localName("ivg_notes"), values.optString("ivg_notes"));
			updateValues.put(localName("pregnancies_notes"), values.optString("pregnancies_notes"));
			
			updateValues.put(localName("childbirth_type"), Integer.valueOf(values.optInt("childbirth_type")));
			
			if (values.isNull("childbirth_date_effective")) updateValues.putNull(localName("childbirth_date_effective")); else updateValues.put(localName("childbirth_date_effective"), Long.valueOf(parseDate(values.optString("childbirth_date_effective")).getTimeInMillis()));
			
			updateValues.put(localName("childbirth_notes"), values.optString("childbirth_notes"));
			
			updateValues.put(localName("father_height"), Integer.valueOf(values.optInt("father_height")));
			updateValues.put(localName("mother_height"), Integer.valueOf(values.optInt("mother_height")));
			updateValues.put(localName("mother_weight"), Integer.valueOf(values.optInt("mother_weight")));
			updateValues.put(localName("race"), Integer.valueOf(values.optInt("race")));
			updateValues.put(localName("parous"), Integer.valueOf(values.optInt("parous")));
			updateValues.put(localName("child_sex"), values.optString("child_sex"));
		}
		
		if ("calendar_events".equals(table)) {
			updateValues.put(localName("title"), values.optString("title"));
			updateValues.put(localName("description"), values.optString("description"));
			if (values.isNull("begin_time")) updateValues.putNull(localName("begin_time")); else updateValues.put(localName("begin_time"), Long.valueOf(parseDatetime(values.optString("begin_time")).getTimeInMillis()));
			if (values.isNull("end_time")) updateValues.putNull(localName("end_time")); else updateValues.put(localName("end_time"), Long.valueOf(parseDatetime(values.optString("end_time")).getTimeInMillis()));
		}
	}
	
	/**
	 * Reads the saved login state and version. If any sync state was saved, it is discarded and
	 * the local data is reset so that all of it is sent again. Rows pending deletion are dropped
	 * outright, and every remaining row gets status 1. Example: a row with global_id 7 and status
	 * 0 becomes a "modify" entry for 7 on the next commit, while a row without a global_id becomes
	 * an "add".
	 */
	private void loadUserData() {
		this.userid = userData.getString("auth.userid", null);
		this.password = userData.getString("auth.password", null);
		this.authenticated = userData.getBoolean("auth.authenticated", false);
		
		this.databaseVersion = userData.getLong("database.version", 0);
		
		// se sono presenti dati di autenticazione o di versione salvati, li azzeriamo
		// e riportiamo i record locali allo stato "da inviare"
		if (this.authenticated || (this.databaseVersion > 0)) {
			// eliminiamo i record contrassegnati come deleted
			this.db.execSQL("DELETE FROM Pazienti WHERE version_status < 0;");
			this.db.execSQL("DELETE FROM CalendarEvents WHERE version_status < 0;");
			// i record rimanenti vengono contrassegnati come inseriti
			this.db.execSQL("UPDATE Pazienti SET version_status = 1 WHERE version_status <> 1;");
			this.db.execSQL("UPDATE CalendarEvents SET version_status = 1 WHERE version_status <> 1;");
			
			// direttamente in ram, azzeriamo i dati di autenticazione
			this.userid = null;
			this.password = null;
			this.authenticated = false;
			this.databaseVersion = 0;
			
			// commit() writes synchronously, so the reset is on disk before the constructor returns.
			SharedPreferences.Editor editor = this.userData.edit();
			editor.remove("auth.userid");
			editor.remove("auth.password");
			editor.remove("auth.authenticated");
			
			editor.remove("database.version");
			
			editor.commit();
		}
	}
	
	/**
	 * Called after credential changes, on logout and after each successful sync; the password is
	 * stored along with the other three values.
	 */
	private void saveUserData() {
		SharedPreferences.Editor editor = this.userData.edit();
		editor.putString("auth.userid", this.userid);
		editor.putString("auth.password", this.password);
		editor.putBoolean("auth.authenticated", this.authenticated);
		
		editor.putLong("database.version", this.databaseVersion);
		
		editor.commit();
	}
	
	/**
	 * Falls back to the given name when no mapping exists, e.g. "title" stays "title".
	 */
	private static String localName(String serverName) {
		return NameSpaceConversion.localName(serverName);
	}
	
	@SuppressWarnings("unused")
	private static String serverName(String localName) {
		return NameSpaceConversion.serverName(localName);
	}
	
	/**
	 * JSON null or a non-string value gives null; otherwise parsing goes to Utils with the
	 * date-only pattern, and parseDatetime does the same with the datetime pattern.
	 */
	private static Calendar parseDate(Object value) {
		if (value == null || value == JSONObject.NULL) return null;
		if (!(value instanceof String)) return null;
		
		return Utils.parseDate((String)value, SERVER_DATE_FORMAT);
	}
	
	private static Calendar parseDatetime(Object value) {
		if (value == null || value == JSONObject.NULL) return null;
		if (!(value instanceof String)) return null;
		
		return Utils.parseDate((String)value, SERVER_DATETIME_FORMAT);
	}
	
	/**
	 * JSONObject.NULL is returned instead of Java null because putting null removes the key, while
	 * NULL keeps an explicit null field in the outgoing object.
	 */
	private static Object formatDate(Calendar value) {
		if (value != null) {
			return Utils.getDateFormat(SERVER_DATE_FORMAT).format(new Date(value.getTimeInMillis()));
		}
		else {
			return JSONObject.NULL;
		}
	}
	
	private static Object formatDatetime(Calendar value) {
		if (value != null) {
			return Utils.getDateFormat(SERVER_DATETIME_FORMAT).format(new Date(value.getTimeInMillis()));
		}
		else {
			return JSONObject.NULL;
		}
	}
	
	/**
	 * Local dates are millisecond longs; a NULL column gives null, which formatDate and
	 * formatDatetime turn into JSON null.
	 */
	private static Calendar getDate(Cursor record, int index) {
		Calendar date;
		if (!record.isNull(index)) {
			date = Calendar.getInstance();
			date.setTimeInMillis(record.getLong(index));
		}
		else {
			date = null;
		}
		return date;
	}
	
}
