/*
 * Acts as the app-wide data and service hub: onCreate picks the free or gold edition from the
 * package name, builds the ad client and popup manager, opens the writable SQLite database and
 * wires a server proxy whose listener broadcasts patient and calendar changes. Patients and
 * calendar events are read and written with SQL on that database, and successful inserts, updates
 * and soft deletes call startSync, which asks the proxy to sync when authenticated and records the
 * outcome in a preferences flag. Calendar day counts come from a per-month LRU cache that is
 * dropped whenever events change or the user logs in. A PIN code is kept in memory and mirrored to
 * the "data" preferences.
 */
package com.norleria.iobstetrics;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.collection.LruCache;

import com.norleria.ads.ObAds;
import com.norleria.iobstetrics.data.BiometriaCustom;
import com.norleria.iobstetrics.data.CalendarEvent;
import com.norleria.iobstetrics.data.CalendarMonthData;
import com.norleria.iobstetrics.data.Paziente;
import com.norleria.iobstetrics.popup.PopupManager;
import com.norleria.iobstetrics.server.IObstetricsServerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class OBApp extends Application {
	
	/**
	 * Intent actions broadcast by the sync listener in onCreate so that open screens can re-read
	 * patients or calendar events.
	 */
	public final static String ACTION_PAZIENTI_UPDATED = "actionPazienti";
	public final static String ACTION_CALENDAR_EVENTS_UPDATED = "actionCalendarEvents";
	
	/**
	 * Bit flags read by getFiltroArchivi; PAZIENTI_TUTTI is 3, which sets both bits, so no archive
	 * clause is added at all.
	 */
	public static final int PAZIENTI_CORRENTI = 1;
	public static final int PAZIENTI_ARCHIVIATI = 2;
	public static final int PAZIENTI_TUTTI = PAZIENTI_CORRENTI|PAZIENTI_ARCHIVIATI;

	private SQLiteDatabase db;
	private IObstetricsServerProxy server;
	private ObAds obAds;
	/**
	 * syncSP holds only the SYNC_IS_NEEDED flag, while data holds the PIN code under
	 * PINCODE_FIELD.
	 */
	private SharedPreferences syncSP, data;
	private PopupManager popupMananger;
	private boolean freeEdition;
	
	
	public final static String SYNC_SHARED_PREFERENCES = "sync.preferences";
	
	public final static String SYNC_IS_NEEDED = "sync.isNeeded";
	
	
	/**
	 * Built lazily by getCalendarMonth; null means it will be rebuilt on the next lookup, which is
	 * how invalidateCalendarCache drops every cached month at once.
	 */
	private LruCache<Integer, CalendarMonthData> calendarCache = null; 

	private static final String POPUP_SOURCE_ID_FIELD = "popup.source";
	private static final String POPUP_VERSION_FIELD = "popup.version";
	private static final String POPUP_COUNTDOWN_FIELD = "popup.countdown";
	private static final int POPUP_SOURCE_ID = 1;
	
	private static final String PINCODE_FIELD = "security.pincode";
	
	/**
	 * Null means no PIN is required; it is filled from preferences at the end of onCreate.
	 */
	private String pincode;
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		// Must run before the ad app code is chosen on the next line, because that choice reads
		// freeEdition.
		initEditionEnvironments();
			
			
		String obAdsAppCode = freeEdition?(isItalianLanguage()?"iobstetrics_italia_android":"iobstetrics_international_android"):"iobstetricsgold_android"; // App code of the edition in use
		int obAdsIsTablet = getResources().getBoolean(R.bool.isTablet) ? 1 : 0; // 1 on tablets, 0 on phones
		int obAdsDensity = getResources().getDisplayMetrics().density<=2?2:3; // 2 for densities up to xhdpi (2x), 3 above
		
		obAds = new ObAds(this, "http://www.adserver.example/ads", obAdsAppCode, obAdsIsTablet, obAdsDensity);
		
		
		/*
		 * Initialize Pop-up manager 
		 */
		popupMananger = new PopupManager(this, obAds);
		popupMananger.setAttemptBeforeShow(1);
		popupMananger.setMaxShowCount(2);
		popupMananger.setTrackPopupShow(true);
		popupMananger.setTrackPopupClick(true);
		
		
		// The database is opened before the server proxy is built, since the proxy receives this
		// handle.
		db = new DatabaseHelper(this).getWritableDatabase();
		
		data = getSharedPreferences("data", MODE_PRIVATE);
		
		syncSP = getSharedPreferences(SYNC_SHARED_PREFERENCES, MODE_PRIVATE);
		
		 
		// The calendar callback clears the month cache before broadcasting, so a receiver that
		// queries right away gets fresh day counts.
		server = new IObstetricsServerProxy(this, db, new IObstetricsServerProxy.SyncListener() {
			
			@Override
			public void onPazientiChanged() {
				sendBroadcast(new Intent(ACTION_PAZIENTI_UPDATED));
				Log.d("BROADCAST", "BROADCAST PAZIENTI SENT");
			}
			
			@Override
			public void onCalendarEventsChanged() {
				invalidateCalendarCache();
				sendBroadcast(new Intent(ACTION_CALENDAR_EVENTS_UPDATED));
				Log.d("BROADCAST", "BROADCAST CALENDAR SENT");
			}
		});
		
		// Needs the data preferences opened above; reading earlier would fail on a null field.
		loadPinCodePreferencesData();
	}
	
	/**
	 * A package name ending in "gold" selects the gold edition; any other name selects the free
	 * one.
	 */
	private void initEditionEnvironments() {
		/*Scelta qui l'edizione in uso (free/gold)*/
		freeEdition = !getPackageName().endsWith("gold");
	}
	
	public boolean isFreeEdition() {
		return freeEdition;
	}
	
	/**
	 * It acts to encapsulate the application's string that represents the locale.
	 */
	public String getLanguage() {
		return getString(R.string.lang);
	}
	
	public boolean isItalianLanguage() {
		return "it".equals(getLanguage());
	}


	private static final String[] preloadedFiles = {"LineeGuida2015.pdf"};
	/**
	 * Copies each listed asset into the app's external files directory only when the target file
	 * does not exist yet, so repeated calls copy nothing. An IOException on one file is printed
	 * and the loop moves on to the next file.
	 */
	public void loadFilesFromAssets() {
		for(int i = 0; i < preloadedFiles.length; i++) {
			try {
				File out = new File(getExternalFilesDir(null), preloadedFiles[i]);
				if(!out.exists()) {
					InputStream in = getAssets().open(preloadedFiles[i]);
					OutputStream output = new FileOutputStream(out);
	
					byte[] buffer = new byte[1024];
					int size = 0;
					while ((size = in.read(buffer)) > 0) {
						output.write(buffer, 0, size);
					}
					in.close();
					output.close();
				}				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null until loadFilesFromAssets has written the file, so callers must handle a
	 * missing copy.
	 */
	public File getPreloadedAssetsFile(String preoadedFile) {
		File out = new File(getExternalFilesDir(null), preoadedFile);
		
		return out.exists()?out:null;
	}

	
	/**
	 * Builds the archive clause from a cutoff of today minus 44 weeks plus the gestation length;
	 * with a gestation length of G days the cutoff is today minus (308 − G) days. A patient is
	 * current when data_parto is after the cutoff and tipo_parto is 0, archived otherwise.
	 * CORRENTI (1) keeps only the current clause, ARCHIVIATI (2) only the archived one, and TUTTI
	 * (3) gives null. A row with NULL data_parto and tipo_parto 0 matches neither clause under SQL
	 * null rules.
	 */
	private String getFiltroArchivi(int filtroArchivi) {
		long currDate = Utils.today().getTimeInMillis();
		long quarantaquattroSettimane = 44 * 7 * 24*3600*1000L;
		long quotaData = currDate - quarantaquattroSettimane + Utils.DURATA_GESTAZIONE_IN_GIORNI * 24*3600*1000L;
		
		String archiviQuery = "";
		if((filtroArchivi & PAZIENTI_ARCHIVIATI) == 0) {
			archiviQuery = "(data_parto > "+quotaData + " AND tipo_parto == 0)";
		}
		if((filtroArchivi & PAZIENTI_CORRENTI) == 0) {
			if(archiviQuery.length() > 0) {
				archiviQuery = archiviQuery + " AND ";
			}
			archiviQuery = archiviQuery + "(data_parto <= "+quotaData + " OR tipo_parto <> 0)";
		}
		
		return archiviQuery.length()>0?archiviQuery:null;
	}
	
	/**
	 * Joins only non-null, non-empty parts, e.g. (" AND ", "a", null, "", "b") gives "a AND b";
	 * when every part is empty it returns "", which callers test to leave out the WHERE keyword.
	 */
	private String concatWithSeparator(final String separator, final String... strings){
		StringBuilder result = new StringBuilder();
		for (String s : strings) {
			if(s != null && s.length() > 0) {
				if(result.length() > 0){
					result.append(separator);
				}
				result.append(s);
			}
		}
		return result.toString();		
	}
	
	public int countPazienti() {
		return countPazienti(null);
	}
	
	public int countPazienti(String filtro) {
		return countPazienti(filtro, PAZIENTI_CORRENTI);
	}
	
	/**
	 * Always excludes rows with negative version_status, the soft-deleted ones; filtro is raw SQL
	 * appended as given, and the shorter overloads default to current patients only.
	 */
	public int countPazienti(String filtro, int filtroArchivi) {
		int result = 0;
		String where = concatWithSeparator(" AND ", "version_status >= 0", getFiltroArchivi(filtroArchivi), filtro);
		Cursor c = db.rawQuery("SELECT count(*) FROM Pazienti " + (where.length() > 0?" WHERE "+where:""), null);

		
		if(c.moveToNext()) {
			result = c.getInt(0);
		}
		
		c.close();
		
		return result;
	}
	
	
	public List<Paziente> getPazienti(String orderBy) {
		return getPazienti(null, orderBy);
	}
	
	public List<Paziente> getPazienti(String filtro, String orderBy) {
		return getPazienti(filtro, orderBy, PAZIENTI_CORRENTI);
	}
	
	/**
	 * orderBy is placed verbatim after ORDER BY, so it must be a non-empty SQL ordering
	 * expression; each row is mapped column by column into a new Paziente.
	 */
	public List<Paziente> getPazienti(String filtro, String orderBy, int filtroArchivi) {
		List<Paziente> result = new ArrayList<Paziente>();
		
		String where = concatWithSeparator(" AND ", "version_status >= 0", getFiltroArchivi(filtroArchivi), filtro);
		
		Cursor c = db.rawQuery("SELECT * FROM Pazienti" + (where.length() > 0?" WHERE "+where:"") + " ORDER BY " + orderBy, null);
		
		while (c.moveToNext()) {
			Paziente p = new Paziente();
			
			p.setId(c.getLong(c.getColumnIndex("id")));
			p.setNome(c.getString(c.getColumnIndex("nome")));
			p.setCognome(c.getString(c.getColumnIndex("cognome")));
			p.setTelefono(c.getString(c.getColumnIndex("telefono")));
			p.setEmail(c.getString(c.getColumnIndex("email")));
			p.setCodfisc(c.getString(c.getColumnIndex("codfisc")));
			
			p.setUltimaMestruazione(getDate(c, "ultima_mestruazione"));
			p.setDataCrl(getDate(c, "data_crl"));
			p.setCrl(c.getFloat(c.getColumnIndex("crl")));
			
			// The stored due date is used only when data_parto_calculated is 0; for a calculated
			// date the field is left null instead of being taken from the column.
			p.setDataParto(c.getInt(c.getColumnIndex("data_parto_calculated"))==0?getDate(c, "data_parto"):null);
			
			p.setNote(c.getString(c.getColumnIndex("note")));
			p.setDataNascita(getDate(c, "data_nascita"));
			p.setAllergieCheck(c.getInt(c.getColumnIndex("allergie_check"))==1);
			p.setAllergie(c.getString(c.getColumnIndex("allergie")));
			p.setInterventiCheck(c.getInt(c.getColumnIndex("interventi_check"))==1);
			p.setInterventi(c.getString(c.getColumnIndex("interventi")));
			p.setPatologieCheck(c.getInt(c.getColumnIndex("patologie_check"))==1);
			p.setPatologie(c.getString(c.getColumnIndex("patologie")));
			
			p.setMenarca(c.getInt(c.getColumnIndex("menarca")));
			p.setNoteMenarca(c.getString(c.getColumnIndex("note_menarca")));
			p.setCicli(c.getString(c.getColumnIndex("cicli")));
			
			p.setPartiSpontanei(c.getInt(c.getColumnIndex("parti_spontanei")));
			p.setNotePartiSpontanei(c.getString(c.getColumnIndex("note_parti_spontanei")));
			
			p.setPartiCesarei(c.getInt(c.getColumnIndex("parti_cesarei")));
			p.setNotePartiCesarei(c.getString(c.getColumnIndex("note_parti_cesarei")));
			
			p.setAborti(c.getInt(c.getColumnIndex("aborti")));
			p.setNoteAborti(c.getString(c.getColumnIndex("note_aborti")));
			
			p.setIvg(c.getInt(c.getColumnIndex("ivg")));
			p.setNoteIvg(c.getString(c.getColumnIndex("note_ivg")));
			
			p.setNoteGravidanze(c.getString(c.getColumnIndex("note_gravidanze")));
			
			p.setStaminaliInfo(c.getInt(c.getColumnIndex("staminali_info")) == 1);
			p.setStaminaliDonazione(c.getInt(c.getColumnIndex("staminali_donazione")) == 1);
			p.setStaminaliConservazione(c.getInt(c.getColumnIndex("staminali_conservazione")) == 1);
			
			p.setTestpreAneuploidie(c.getInt(c.getColumnIndex("testpre_aneuploidie")));
			p.setTestpreNoteAneuploidie(c.getString(c.getColumnIndex("testpre_note_aneuploidie")));
			
			p.setTestpreSessoFetale(c.getInt(c.getColumnIndex("testpre_sesso_fetale")));
			p.setTestpreIndagineInvasiva(c.getInt(c.getColumnIndex("testpre_indagine_invasiva")) == 1);
			p.setTestpreRisultatoConfermato(c.getInt(c.getColumnIndex("testpre_risultato_confermato")) == 1);
			
			p.setTipoParto(c.getInt(c.getColumnIndex("tipo_parto")));
			p.setDataPartoEffettiva(getDate(c, "data_parto_effettiva"));
			p.setNoteParto(c.getString(c.getColumnIndex("note_parto")));
			
			
			BiometriaCustom biometriaCustom = p.getBiometriaCustom();
			
			biometriaCustom.setFatherHeight(c.getInt(c.getColumnIndex("father_height")));
			biometriaCustom.setMotherHeight(c.getInt(c.getColumnIndex("mother_height")));
			biometriaCustom.setMotherWeight(c.getInt(c.getColumnIndex("mother_weight")));
			biometriaCustom.setRace(c.getInt(c.getColumnIndex("race")));
			biometriaCustom.setParous(c.getInt(c.getColumnIndex("parous")) != 0);
			// child_sex is written by putPazienteValues as "M", "F" or "", and the empty case maps
			// back to char 0, so a value round-trips through save and load.
			String sex = c.getString(c.getColumnIndex("child_sex"));
			if(sex.length() > 0) {
				biometriaCustom.setChildSex(sex.charAt(0));
			} else {
				biometriaCustom.setChildSex((char) 0);
			}
			
			result.add(p);
		}
		
		c.close();
		
		return result;
	}
	
	/**
	 * A null id lets SQLite assign the key; version_status 1 is set on every insert or update,
	 * while -1 marks a soft delete hidden by the version_status >= 0 filters. insert returns -1 on
	 * failure, which the ins > 0 test catches before the new id is stored.
	 */
	public boolean insertPaziente(Paziente p) {
		boolean result = true;
		
		ContentValues values = new ContentValues();
		values.putNull("id");
		values.put("version_status", 1);
		
		putPazienteValues(p, values);
		
		long ins = db.insert("Pazienti", null, values);
		result = ins>0;
		
		if(result) {
			p.setId(ins);
			startSync();
		}
		return result;
	}
	
	public boolean updatePaziente(Paziente p) {
		boolean result = true;
		
		ContentValues values = new ContentValues();
		values.put("version_status", 1);
		putPazienteValues(p, values);
		
		// Matches by the patient's id, so p must already be stored; when no row matches, the
		// result is false and no sync starts.
		result = db.update("Pazienti", values, "id="+p.getId(), null) > 0;
		
		if(result) {
			startSync();
		}
		
		return result;
	}
	
	

	
	/**
	 * Under version control, a row that has a positive global_id is only marked with
	 * version_status -1 and a sync is started, so the deletion can reach the server. When not
	 * under version control, or when the row has no global_id or does not exist, the row is
	 * removed outright with no sync.
	 */
	public boolean deletePaziente(long id) {
		boolean result = false;
		
		if(server.isUnderVersionControl()) {
			ContentValues values = new ContentValues();
			values.put("version_status", -1);
			result = db.update("Pazienti", values, "id="+id+" and global_id is not null and global_id > 0", null)>0;
		} 
		
		if(result) {
			startSync();
		} else {
			result = db.delete("Pazienti", "id="+id, null) > 0;
		}
		
		return result;
	}
	
	/**
	 * Under version control every patient row is marked deleted and one sync is started; otherwise
	 * the table is emptied directly.
	 */
	public void deleteAll() {
		if(server.isUnderVersionControl()) {
			ContentValues values = new ContentValues();
			values.put("version_status", -1);
			db.update("Pazienti", values, null, null);
			startSync();
		} else {
			db.execSQL("DELETE FROM Pazienti;");
		}
	}
	
	
	/**
	 * Works on a copy so the caller's Calendar is untouched, reduces it to midnight UTC and
	 * queries the 24-hour window [from, from + 86,400,000). An event matches when it overlaps that
	 * window, and the second clause adds events that begin and end exactly at midnight, because
	 * for them end_time > from is false.
	 */
	public List<CalendarEvent> getCalendarEvents(Calendar date) {
		List<CalendarEvent> result = new ArrayList<CalendarEvent>();
		
		
		date = Utils.toUTC((Calendar)date.clone());
		date = Utils.toDateOnly(date);
		
		long from = date.getTimeInMillis();
		long to = from + 24*3600*1000;
		
		String where = "version_status >= 0 AND (begin_time < " + to + " AND end_time > " + from
				+ " OR begin_time = " + from + " AND end_time = " + from + ")";
		
		Cursor c = db.rawQuery("SELECT * FROM CalendarEvents" + (where.length() > 0?" WHERE "+where:"") + " ORDER BY begin_time", null);
		
		while (c.moveToNext()) {
			CalendarEvent event = new CalendarEvent();
			
			event.setId(c.getLong(c.getColumnIndex("id")));
			event.setTitle(c.getString(c.getColumnIndex("title")));
			event.setDescription(c.getString(c.getColumnIndex("description")));
			
			event.setBeginTime(getDate(c, "begin_time"));
			event.setEndTime(getDate(c, "end_time"));
			
			result.add(event);
		}
		
		c.close();
		
		return result;
		
	}
	
	
	/**
	 * Answers from the cached month counts instead of querying the day's events.
	 */
	public boolean hasCalendarEvents(Calendar date) {
		return getCalendarDay(date).getNumberOfEvents() > 0;
	}
	
	
	
	/**
	 * isStored chooses between updating the existing row and inserting a new one whose generated
	 * key becomes the event id; the month cache is cleared after a successful save so day counts
	 * include the change.
	 */
	public boolean saveCalendarEvent(CalendarEvent cEvent) {
		boolean result = true;
		
		ContentValues values = new ContentValues();
		
		values.put("title", cEvent.getTitle());
		values.put("description", cEvent.getDescription());
		if(cEvent.getBeginTime() != null) {
			values.put("begin_time", cEvent.getBeginTime().getTimeInMillis());
		} else {
			values.putNull("begin_time");
		}
		if(cEvent.getEndTime() != null) {
			values.put("end_time", cEvent.getEndTime().getTimeInMillis());
		} else {
			values.putNull("end_time");
		}
		
		values.put("version_status", 1);
		
		if(cEvent.isStored()) {
			result = db.update("CalendarEvents", values, "id=" + cEvent.getId(), null) > 0;
		} else {
			long ins = db.insert("CalendarEvents", null, values);
			cEvent.setId(ins);
			result = ins>0;
		}
		
		if(result) {
			startSync();
			invalidateCalendarCache();
		}
		return result;
	}
	
	/**
	 * Follows the same soft-or-hard delete rule as deletePaziente, and clears the month cache
	 * after either kind of deletion.
	 */
	public boolean deleteCalendarEvent(long id) {
		boolean result = false;
		
		if(server.isUnderVersionControl()) {
			ContentValues values = new ContentValues();
			values.put("version_status", -1);
			result = db.update("CalendarEvents", values, "id="+id+" and global_id is not null and global_id > 0", null)>0;
		} 
		
		if(result) {
			startSync();
		} else {
			result = db.delete("CalendarEvents", "id="+id, null) > 0;
		}
		
		if(result) {
			invalidateCalendarCache();
		}
		
		return result;
		
	}
	
	
	/**
	 * The cache holds at most 12 months, since sizeOf counts each month as 1; on a miss LruCache
	 * calls create, which counts events per day for the requested month. For a key whose month
	 * part is outside 1..12, or when any exception occurs, create returns null and get then yields
	 * null.
	 */
	private CalendarMonthData getCalendarMonth(int year, int month) {
		
		if(calendarCache == null) {
			calendarCache = new LruCache<Integer, CalendarMonthData>(12) {

				@Override
				protected int sizeOf(Integer key, CalendarMonthData value) {
					return 1;
				}

				@Override
				protected CalendarMonthData create(Integer key) {
					try {
						// key is year*100 + month (1-based)
						int year = key/100;
						int month = (key%100)-1;
						if(month >= 0 && month <= 11) {
							Calendar mCal = Calendar.getInstance();
							// set keeps the current time of day; the UTC conversion and toDateOnly
							// below reduce it to midnight of the first day.
							mCal.set(year, month, 1);
							
							int mLen = mCal.getActualMaximum(Calendar.DAY_OF_MONTH);
							CalendarMonthData monthData = new CalendarMonthData(mLen) {
							};
							
							
							Calendar firstOfMonth = Utils.toDateOnly(Utils.toUTC(mCal));
							Calendar firstOfNextMonth = (Calendar) firstOfMonth.clone();
							firstOfNextMonth.add(Calendar.MONTH, 1);
							
							String where = "version_status >= 0 AND (begin_time < " + firstOfNextMonth.getTimeInMillis()
									+ " AND end_time > " + firstOfMonth.getTimeInMillis() + " OR begin_time = "
									+ firstOfMonth.getTimeInMillis() + " AND end_time = " + firstOfMonth.getTimeInMillis() + ")";
							
							Cursor c = db.rawQuery("SELECT begin_time, end_time FROM CalendarEvents WHERE " + where, null);
							
							while (c.moveToNext()) {
								Calendar beginTime = OBApp.getDate(c, "begin_time");
								Calendar endTime = OBApp.getDate(c, "end_time");
								
								// Days are clipped to this month: an event that starts in an
								// earlier month counts from day 1, one that ends later counts to
								// the last day. For example, an event from the 28th of the
								// previous month to the 3rd adds one to days 1, 2 and 3.
								int firstDay = beginTime.get(Calendar.MONTH) == month?beginTime.get(Calendar.DAY_OF_MONTH):1;
								int lastDay = endTime.get(Calendar.MONTH) == month?endTime.get(Calendar.DAY_OF_MONTH):mLen;
								
								for(int day = firstDay; day <= lastDay; day++) {
									CalendarMonthData.DayData dayData = monthData.getDayData(day);
									dayData.setNumberOfEvents(dayData.getNumberOfEvents() + 1);
								}
							}
							
							
							c.close();
							
							return monthData;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				
				
			};
		}
		
		
		// Keys combine year and 1-based month; get builds and stores the month through create on a
		// miss.
		return calendarCache.get(year*100+month);
	}
	
	
	/**
	 * Calendar.MONTH is 0-based, so 1 is added to match the 1-based month part of the cache key.
	 */
	private CalendarMonthData getCalendarMonth(Calendar date) {
		return getCalendarMonth(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
	}
	
	private CalendarMonthData.DayData getCalendarDay(Calendar date) {
		return getCalendarMonth(date).getDayData(date.get(Calendar.DAY_OF_MONTH));
	}
	
	private void invalidateCalendarCache() {
		calendarCache = null;
	}
	
	
	
	
	public String getCurrentUserid() {
		return server.getCurrentUserid();
	}
	
	public boolean isSyncNeeded() {
		return syncSP.getBoolean(SYNC_IS_NEEDED, false);
	}
	
	/**
	 * commit writes synchronously, so the flag is on disk when the call returns.
	 */
	public void setNewSyncNeed(boolean newSyncNeed) {
		syncSP.edit().putBoolean(SYNC_IS_NEEDED, newSyncNeed).commit();
	}
	
	
	public boolean isAuthenticated() {
		return server.isAuthenticated();
	}
	
	/**
	 * Credentials are set before the sync request, which uses them; the month cache is dropped at
	 * once rather than in the response.
	 */
	public void login(String username, String password, IObstetricsServerProxy.SyncResponse syncResponse) {
		server.setCredentials(username, password);
		server.requestSync(syncResponse);
		
		invalidateCalendarCache();
	}
	
	public void logout() {
		server.logout();
	}
	
	public void startSync() {
		startSync(null);
	}
	
	/**
	 * Does nothing when not authenticated, leaving the sync-needed flag unchanged. Success clears
	 * the flag; the activity is used only to show the access-denied dialog, so the overload
	 * without an activity never shows it.
	 */
	public void startSync(final MainActivity activity) {
		if(server.isAuthenticated()) {
			server.requestSync(new IObstetricsServerProxy.SyncResponse() {
				@Override
				public void onSuccess() {
					setNewSyncNeed(false);
				}

				@Override
				public void onError(int reason, String message) {
					// Only ERROR_ACCESS_DENIED opens the dialog, and only when an activity was passed and is
					// not finishing. Any error, shown or not, marks a sync as still needed.
					if(reason == IObstetricsServerProxy.ERROR_ACCESS_DENIED) {
						if(activity != null && !activity.isFinishing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							
							builder.setTitle(R.string.sync_error_dialog_title);
							builder.setMessage(R.string.sync_error_dialog_auth_message);
							
							builder.setPositiveButton(R.string.sync_error_dialog_auth_login, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// With no current fragment the click neither opens the login
									// screen nor dismisses the dialog.
									BaseFragment activeFragment = activity.getCurrentFragment();
									if(activeFragment != null) {
										activeFragment.startSecondaryFragment(LoginFragment.class);
										dialog.dismiss();
									} 
								}
							});
							builder.setNegativeButton(R.string.sync_error_dialog_auth_logout, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									logout();
									dialog.dismiss();
								}
							});
						
							builder.show();
						}
					} 
					setNewSyncNeed(true);
				}
			});
		}
	}
	
	
	public ObAds getObAds() {
		return obAds;
	}
	
	
	/**
	 * Shared by insertPaziente and updatePaziente: nullable Calendars become epoch milliseconds or
	 * NULL, and booleans become 1 or 0 to match what getPazienti reads back.
	 */
	private void putPazienteValues(Paziente p, ContentValues values) {

		values.put("nome", p.getNome());
		values.put("cognome", p.getCognome());
		values.put("telefono", p.getTelefono());
		values.put("email", p.getEmail());
		values.put("codfisc", p.getCodfisc());
		
		values.put("note", p.getNote());
		
		values.put("crl", p.getCrl());
		
		
		if(p.getUltimaMestruazione() != null) {
			values.put("ultima_mestruazione", p.getUltimaMestruazione().getTimeInMillis());
		} else {
			values.putNull("ultima_mestruazione");
		}
		if(p.getDataCrl() != null) {
			values.put("data_crl", p.getDataCrl().getTimeInMillis());
		} else {
			values.putNull("data_crl");
		}
		
		if(p.getDataParto() != null) {
			values.put("data_parto", p.getDataParto().getTimeInMillis());
		} else {
			values.putNull("data_parto");
		}
		// Read back in getPazienti, where 1 makes the loaded due date null.
		values.put("data_parto_calculated", p.isDataPartoCalculated()?1:0);
		
		
		if(p.getDataNascita() != null) {
			values.put("data_nascita", p.getDataNascita().getTimeInMillis());
		} else {
			values.putNull("data_nascita");
		}
		values.put("allergie_check", p.isAllergieCheck()?1:0);
		values.put("allergie", p.getAllergie());
		values.put("interventi_check", p.isInterventiCheck()?1:0);
		values.put("interventi", p.getInterventi());
		values.put("patologie_check", p.isPatologieCheck()?1:0);
		values.put("patologie", p.getPatologie());
		
		
		values.put("menarca", p.getMenarca());
		values.put("note_menarca", p.getNoteMenarca());
		values.put("cicli", p.getCicli());
		
		values.put("parti_spontanei", p.getPartiSpontanei());
		values.put("note_parti_spontanei", p.getNotePartiSpontanei());
		
		values.put("parti_cesarei", p.getPartiCesarei());
		values.put("note_parti_cesarei", p.getNotePartiCesarei());
		
		
		values.put("aborti", p.getAborti());
		values.put("note_aborti", p.getNoteAborti());
		
		values.put("ivg", p.getIvg());
		values.put("note_ivg", p.getNoteIvg());
		
		values.put("note_gravidanze", p.getNoteGravidanze());
		
		values.put("staminali_info", p.isStaminaliInfo()?1:0);
		values.put("staminali_donazione", p.isStaminaliDonazione()?1:0);
		values.put("staminali_conservazione", p.isStaminaliConservazione()?1:0);
		
		values.put("testpre_aneuploidie", p.getTestpreAneuploidie());
		values.put("testpre_note_aneuploidie", p.getTestpreNoteAnauploidie());
		
		values.put("testpre_sesso_fetale", p.getTestpreSessoFetale());
		values.put("testpre_indagine_invasiva", p.isTestpreIndagineInvasiva()?1:0);
		values.put("testpre_risultato_confermato", p.isTestpreRisultatoConfermato()?1:0);
		
		values.put("tipo_parto", p.getTipoParto());
		if(p.getDataPartoEffettiva() != null) {
			values.put("data_parto_effettiva", p.getDataPartoEffettiva().getTimeInMillis());
		} else {
			values.putNull("data_parto_effettiva");
		}
		values.put("note_parto", p.getNoteParto());
		
		
		
		BiometriaCustom biometriaCustom = p.getBiometriaCustom();
		values.put("father_height", biometriaCustom.getFatherHeight());
		values.put("mother_height", biometriaCustom.getMotherHeight());
		values.put("mother_weight", biometriaCustom.getMotherWeight());
		values.put("race", biometriaCustom.getRace());
		values.put("parous", biometriaCustom.isParous()?1:0);
		// Any child sex other than 'M' or 'F' is stored as an empty string.
		values.put("child_sex", biometriaCustom.getChildSex() == 'M' || biometriaCustom.getChildSex() == 'F'?String.valueOf(biometriaCustom.getChildSex()):"");
		
	}
	
	

	public PopupManager getPopupManager() {
		
		return popupMananger;
	}
	
/**
 * A PIN is required exactly when one is held in memory.
 */
public boolean isNeedPinCode() {
		
		return pincode != null;
	}
	
	/**
	 * With no PIN set this returns false, since equals on a null argument gives false.
	 */
	public boolean checkPinCode(String pinCode) {
		return pinCode.equals(pincode);
	}
	
	public void setPinCode(String pinCode) {
		this.pincode = pinCode;
		
		savePinCodePreferencesData();
	}
	
	/**
	 * Passing null both clears the in-memory PIN and removes the stored key.
	 */
	public void resetPinCode() {
		this.setPinCode(null);
	}
	
	private void loadPinCodePreferencesData() {
		pincode = data.getString(PINCODE_FIELD, null);
	}
	
	/**
	 * Removes the key instead of storing null, so loadPinCodePreferencesData reads back null
	 * through its default value.
	 */
	private void savePinCodePreferencesData() {
		SharedPreferences.Editor editor = data.edit();
		
		if(pincode != null) {
			editor.putString(PINCODE_FIELD, pincode);
		} else {
			editor.remove(PINCODE_FIELD);
		}
		
		editor.commit();
	}
	
	
	
	
	
	
	
	/**
	 * Turns a millisecond column into a Calendar in UTC, matching the UTC midnights used in the
	 * calendar queries; a NULL column gives null.
	 */
	private static Calendar getDate(Cursor c, int index) {
		if(!c.isNull(index)) {
			Calendar result = Calendar.getInstance();
			result.setTimeZone(TimeZone.getTimeZone("UTC"));
			result.setTimeInMillis(c.getLong(index));
			
			return result;
		} else {
			return null;
		}
	}
	
	private static Calendar getDate(Cursor c, String fieldName) {
		return getDate(c, c.getColumnIndex(fieldName));
	}

}
