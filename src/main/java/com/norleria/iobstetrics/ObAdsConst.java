/*
 * Groups string constants: three application identifiers, an endpoint URL, and the namespace keys
 * that fragments return from getBannerNameSpace(). Interface fields are implicitly public static
 * final, so the modifiers here are redundant but harmless. In the code shown, MonitoringFragment,
 * NewsFragment, PartnershipFragment and PartnershipWebFragment each return one of these
 * namespaces.
 */
package com.norleria.iobstetrics;

public interface ObAdsConst {
	/**
	 * Three application identifiers with no reference in the code shown here.
	 */
	public static final String ADVICE_APPLICATION_GOLD = "iobstetricsgold_android";
	public static final String ADVICE_APPLICATION_ITALIA = "iobstetrics_italia_android";
	public static final String ADVICE_APPLICATION_INTERNATIONAL = "iobstetrics_international_android";

	/**
	 * A plain http URL held as a constant; nothing shown here reads it.
	 */
	public static final String ADVICE_ENDPOINT = "http://www.app-vendor.example/obads";
	
	/**
	 * Namespace values are compared as exact strings, so renaming one changes the key a fragment
	 * reports. Of these values, only "splashScreen" uses mixed case.
	 */
	public static final String ADVICE_NAMESPACE_NEWS = "news";
	public static final String ADVICE_NAMESPACE_CREDITI = "crediti";
	public static final String ADVICE_NAMESPACE_BIOMETRIA = "biometria";
	public static final String ADVICE_NAMESPACE_BIOMETRIA_CUSTOM = "biometriacustom";
	public static final String ADVICE_NAMESPACE_SIEOG = "sieog";
	public static final String ADVICE_NAMESPACE_SIEOG_WEB = "sieogweb";
	public static final String ADVICE_NAMESPACE_DOPPLER = "doppler";
	public static final String ADVICE_NAMESPACE_RIDATAZIONE = "ridatazione";
	public static final String ADVICE_NAMESPACE_PESO_FETALE = "pesofetale";
	public static final String ADVICE_NAMESPACE_REGOLO = "regolo";
	public static final String ADVICE_NAMESPACE_ESAMI = "esami";
	public static final String ADVICE_NAMESPACE_DATI_PAZIENTE = "datipaziente";
	public static final String ADVICE_NAMESPACE_DATI_BIOMETRIA_CUSTOM = "datibiometriacustom";
	public static final String ADVICE_NAMESPACE_IMPOSTAZIONI = "impostazioni";
	public static final String ADVICE_NAMESPACE_STATISTICHE = "statistiche";
	public static final String ADVICE_NAMESPACE_LOGIN = "login";
	public static final String ADVICE_NAMESPACE_AGENDA = "agenda";
	public static final String ADVICE_NAMESPACE_PAZIENTI = "pazienti";
	public static final String ADVICE_NAMESPACE_CORSI_CONGRESSI = "corsicongressi";
	public static final String ADVICE_NAMESPACE_PARTNERSHIP = "partnership";
	public static final String ADVICE_NAMESPACE_PARTNERSHIP_WEB = "partnershipweb";
	public static final String ADVICE_NAMESPACE_POPUP = "popup";
	public static final String ADVICE_NAMESPACE_SPLASH = "splashScreen";
	public static final String ADVICE_NAMESPACE_MONITORING = "monitoring";
}
