/*
 * Loads four fetal Doppler PI reference tables from raw Android resources into one static array
 * and returns rows by gestational week. A lazily built single instance reads each tab-separated
 * file line by line in its constructor, into the table chosen by a DOPPLER_ constant. Columns are
 * then addressed with the FIELD_ constants.
 */
package com.norleria.iobstetrics.data;

import android.content.Context;

import com.norleria.iobstetrics.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Doppler {
    public final static int FIELD_WEEK = 0;
    public final static int FIELD_5 = 1;
    public final static int FIELD_50 = 2;
    public final static int FIELD_95 = 3;

    public final static int DOPPLER_DV_PI = 0;
    public final static int DOPPLER_UA_PI = 1;
    public final static int DOPPLER_MCA_PI = 2;
    public final static int DOPPLER_UT_ART_PI = 3;

    // [Tabelle doppler fetale]
    // Tavola 0 : DV PI
    // Tavola 1 : UA PI
    // Tavola 2 : MCA PI
    // Tavola 3 : UT ART PI

    // [Struttura]   (1st Tavola, 2nd Settimana, 3rd Campo(settimana, 5%, 50%, 95%))
    private static String[][][] doppler = new String[4][30][4];

    /**
     * Built on the first getInstance call; later calls ignore their context argument.
     */
    private static Doppler instance = null;
    private Context context = null;

    // ********************************************************************************************************************

    private Doppler(Context context) {
        this.context = context;

        // An IOException stops the loads, so the failing table and the later ones may be
        // incomplete or keep rows of four nulls.
        try {
            loadDoppler(DOPPLER_DV_PI, R.raw.dv_pi);
            loadDoppler(DOPPLER_UA_PI, R.raw.ua_pi);
            loadDoppler(DOPPLER_MCA_PI, R.raw.mca_pi);
            loadDoppler(DOPPLER_UT_ART_PI, R.raw.ut_art_pi);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    // ********************************************************************************************************************

    static public Doppler getInstance(Context context) {
        if(instance == null)
            instance = new Doppler(context);
        return instance;
    }

    // ********************************************************************************************************************

    public String[][][] getDoppler() {
        // Returns the shared static array itself, not a copy.
        return doppler;
    }

    // ********************************************************************************************************************

    private void loadDoppler(int index, int rawResId) throws IOException {
        InputStream is = context.getResources().openRawResource(rawResId);
        int i = 0;

        if(is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String str;

            while((str = br.readLine()) != null) {
                // Line i replaces row i; a file with more than 30 lines would overrun the table.
                String[] fields = str.split("[\t]");
                doppler[index][i] = fields;
                i++;
            }

            is.close();
        }
    }

    // ********************************************************************************************************************

    public String[] getDoppler(int table, int week) {
        // Week 20 reads row 9; with 30 rows the usable weeks are 11 to 40, and any other week
        // throws ArrayIndexOutOfBoundsException.
        int w = week - 11;      // Ogni tabella inizia dalla settimana 11
        return doppler[table][w];
    }
}
