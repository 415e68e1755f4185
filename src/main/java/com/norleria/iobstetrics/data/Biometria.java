/*
 * Loads eight fetal biometry reference tables from raw Android resources into one static array and
 * returns rows of them by gestational week. The private constructor reads each tab-separated
 * resource line by line into the table chosen by its BIOMETRIA_ constant. getInstance builds the
 * single instance on its first call, so the files are read once. Callers then use
 * getBiometria(table, week) and pick columns with the FIELD_ constants.
 */
package com.norleria.iobstetrics.data;

import android.content.Context;

import com.norleria.iobstetrics.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Biometria {
    /**
     * Column indexes within one row; column 0 holds the week, so the percentile columns start at
     * 1.
     */
    public final static int FIELD_WEEK = 0;
    public final static int FIELD_5 = 1;
    public final static int FIELD_50 = 2;
    public final static int FIELD_95 = 3;

    /**
     * Indexes of the first dimension of biometria; the constructor pairs each one with the raw
     * resource loaded into it.
     */
    public final static int BIOMETRIA_DBP = 0;
    public final static int BIOMETRIA_CC = 1;
    public final static int BIOMETRIA_CA = 2;
    public final static int BIOMETRIA_FL = 3;
    public final static int BIOMETRIA_TL = 4;
    public final static int BIOMETRIA_HL = 5;
    public final static int BIOMETRIA_UL = 6;
    public final static int BIOMETRIA_RL = 7;

    // [Tabelle biometriche]
    // Tavola 0 : Diametro Biparietale (DBP) (mm)
    // Tavola 1 : Circonferenza Cranica (CC) (mm)
    // Tavola 2 : Circonferenza Addominale (CA) (mm)
    // Tavola 3 : Lunghezza Femorale (FL) (mm)
    // Tavola 4 : Lunghezza Tibio-Peroneale (TL) (mm)
    // Tavola 5 : Lunghezza Omerale (HL) (mm)
    // Tavola 6 : Lunghezza Ulna (UL) (mm)
    // Tavola 7 : Lunghezza Radio (RL) (mm)

    // [Struttura]   (1st Tavola, 2nd Settimana, 3rd Campo(settimana, 5%, 50%, 95%))
    private static String[][][] biometria = new String[8][26][4];

    /**
     * Built lazily by getInstance; the table data is static, so it belongs to the class, not to
     * this object.
     */
    private static Biometria instance = null;
    /**
     * Used only by loadBiometria to reach the resources; it is the context passed to the first
     * getInstance call.
     */
    private Context context = null;

    //***************************************************************************

    private Biometria(Context context) {
        this.context = context;

        // One try covers all eight loads, so an IOException stops at the failing table; that table
        // and the later ones may be incomplete or keep rows of four nulls.
        try {
            loadBiometria(BIOMETRIA_DBP, R.raw.dbp);
            loadBiometria(BIOMETRIA_CC, R.raw.cc);
            loadBiometria(BIOMETRIA_CA, R.raw.ca);
            loadBiometria(BIOMETRIA_FL, R.raw.fl);
            loadBiometria(BIOMETRIA_TL, R.raw.tl);
            loadBiometria(BIOMETRIA_HL, R.raw.hl);
            loadBiometria(BIOMETRIA_UL, R.raw.ul);
            loadBiometria(BIOMETRIA_RL, R.raw.rl);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    //*****************************************************************************************************

    static public Biometria getInstance(Context context) {
        // Later calls ignore their context argument and return the instance built on the first
        // call.
        if(instance == null)
            instance = new Biometria(context);
        return instance;
    }

    //*****************************************************************************************************

    public String[][][] getBiometria() {
        // Returns the static array itself, not a copy, so a change made by one caller shows to
        // every reader.
        return biometria;
    }

    //*****************************************************************************************************

    private void loadBiometria(int index, int rawResId) throws IOException {
        InputStream is = context.getResources().openRawResource(rawResId);
        int i = 0;

        if(is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String str;

            while((str = br.readLine()) != null) {
                // Splits on each tab; String.split drops trailing empty fields, so a row can be
                // shorter than the preallocated four entries.
                String[] fields = str.split("[\t]");
                // Line i of the file replaces row i; a file with more than 26 lines would overrun
                // the table and throw.
                biometria[index][i] = fields;
                i++;
            }

            is.close();
        }
    }

    //*****************************************************************************************************

    public String[] getBiometria(int table, int week) {
        // Row 0 is week 17, so week 20 reads row 3; with 26 rows the usable weeks are 17 to 42,
        // and any other week throws ArrayIndexOutOfBoundsException.
        int w = week - 17;
        return biometria[table][w];
    }
}
