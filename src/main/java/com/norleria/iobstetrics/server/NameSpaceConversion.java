/*
 * Translates table and column names between the server's English names and the local database's
 * Italian names, in both directions. localName and serverName look the name up in one of two maps
 * and return the input unchanged when no entry exists.
 */
package com.norleria.iobstetrics.server;

import java.util.HashMap;
import java.util.Map;

class NameSpaceConversion {

	/**
	 * Keys are server names and values are local names; calendar event columns such as title have
	 * no entry and pass through unchanged.
	 */
	private static Map<String, String> mapping = new HashMap<String, String>();
	static {
		// Tabella Pazienti
		mapping.put("patients", "pazienti");
		mapping.put("first_name", "nome");
		mapping.put("last_name", "cognome");
		mapping.put("telephone", "telefono");
		mapping.put("email", "email");
		mapping.put("tax_code", "codfisc");
		mapping.put("birthdate", "data_nascita");
		mapping.put("last_menstruation", "ultima_mestruazione");
		mapping.put("crl_date", "data_crl");
		mapping.put("crl", "crl");
		mapping.put("childbirth_date", "data_parto");
		mapping.put("childbirth_calculated", "data_parto_calculated");
		mapping.put("family_history", "note");
		mapping.put("allergies_check", "allergie_check");
		mapping.put("allergies_notes", "allergie");
		mapping.put("surgical_operations_check", "interventi_check");
		mapping.put("surgical_operations_notes", "interventi");
		mapping.put("disorders_check", "patologie_check");
		mapping.put("disorders_notes", "patologie");
		mapping.put("menarche", "menarca");
		mapping.put("menarche_notes", "note_menarca");
		mapping.put("menstrual_period", "cicli");
		mapping.put("naturals_childbirth", "parti_spontanei");
		mapping.put("naturals_childbirth_notes", "note_parti_spontanei");
		mapping.put("caesareans_section", "parti_cesarei");
		mapping.put("caesareans_section_notes", "note_parti_cesarei");
		mapping.put("abortions", "aborti");
		mapping.put("abortions_notes", "note_aborti");
		mapping.put("ivg", "ivg");
		mapping.put("ivg_notes", "note_ivg");
		mapping.put("pregnancies_notes", "note_gravidanze");
		mapping.put("childbirth_type", "tipo_parto");
		mapping.put("childbirth_date_effective", "data_parto_effettiva");
		mapping.put("childbirth_notes", "note_parto");
		
		// Tabella CalendarEvents
		mapping.put("calendar_events", "calendarevents");
	}
	
	/**
	 * Built by swapping each mapping entry, so this static block must follow the one that fills
	 * mapping, since static initializers run in textual order. All mapped local names are
	 * distinct, so no entry is overwritten.
	 */
	private static Map<String, String> inverseMapping = new HashMap<String, String>();
	static {
		for (Map.Entry<String, String> mapping_entry : mapping.entrySet()) {
			inverseMapping.put(mapping_entry.getValue(), mapping_entry.getKey());
		}
	}
	
	/**
	 * Example: "tax_code" gives "codfisc", while "father_height" has no entry and is returned as
	 * it is.
	 */
	public static String localName(String serverName) {
		String result = mapping.get(serverName);
		return (result != null) ? result : serverName;
	}
	
	public static String serverName(String localName) {
		String result = inverseMapping.get(localName);
		return (result != null) ? result : localName;
	}

}
