/*
 * Holds parental and pregnancy data (parents' heights, mother's weight, ethnicity, previous
 * pregnancy, fetal sex) and turns it into personalized 5%, median and 95% values for four biometry
 * measures. For each percentile, getBiometria evaluates a linear formula from the nested CTables:
 * an intercept plus coefficients times the log of the week, the three body measures and 0/1
 * indicators. It then rounds each value to one decimal and returns the three as strings. The
 * object is plain mutable state set through the constructor or setters, and copy, equals and
 * isEmpty all work on the same six fields.
 */
package com.norleria.iobstetrics.data;

import java.io.Serializable;

public class BiometriaCustom implements Cloneable, Serializable {

    // Dati dei genitori
    private int fatherHeight = 0;   // Statura paterna
    private int motherHeight = 0;   // Statura materna
    private int motherWeight = 0;   // Peso materno

    // Etnia
    public final static int RACE_CAUCASIAN = 0;
    /**
     * Only RACE_BLACK and RACE_NORTH_AFRICAN switch on an indicator in getBiometria;
     * RACE_CAUCASIAN and RACE_ORIENTAL add nothing, so they give the same values.
     */
    public final static int RACE_NORTH_AFRICAN = 1;
    public final static int RACE_ORIENTAL = 2;
    public final static int RACE_BLACK = 3;
    /**
     * The default matches isEmpty, which expects RACE_CAUCASIAN.
     */
    private int race = RACE_CAUCASIAN;

    // Gravidanze precedenti
    private boolean parous = false;

    // Sesso
    public final static char GENDER_MALE = 'M';
    /**
     * Only GENDER_FEMALE changes the result; GENDER_MALE and GENDER_UNKNOWN, the char with code 0
     * and the default, are treated alike.
     */
    public final static char GENDER_FEMALE = 'F';
    public final static char GENDER_UNKNOWN = 0;
    private char childSex = GENDER_UNKNOWN;

    //*****************************************************************************************************

    public final static int FIELD_5 = 0;
    /**
     * Indexes into the array returned by getBiometria; they are one lower than Biometria's FIELD_
     * constants because this result has no week column.
     */
    public final static int FIELD_50 = 1;
    public final static int FIELD_95 = 2;

    /**
     * Same values as the first four Biometria table indexes, so one index can address both the
     * standard and the personalized values; CTables.values only has entries 0 to 3.
     */
    public final static int BIOMETRIA_DBP = 0;
    public final static int BIOMETRIA_CC = 1;
    public final static int BIOMETRIA_CA = 2;
    public final static int BIOMETRIA_FL = 3;

    //*****************************************************************************************************

    private static class CTables {
        // NB: Se uno dei valori e' zero vuol dire che quel fattore non influisce sulla misura.

        public final static int BC_INTERCEPT = 0; 	// Intercetta ("costante")
        public final static int BC_LOGWEEK = 1;		// Logaritmo della settimana gestazionale
        public final static int BC_FH = 2;			// Height of father
        public final static int BC_MH = 3;          // Height of mother
        public final static int BC_MW = 4;			// Weight of mother
        public final static int BC_CENTRAL_AFRICAN = 5;       // Sono di etnia africana centro orientale?
        public final static int BC_NORTH_AFRICAN = 6;	      // Sono di etnia nord africana?
        public final static int BC_PAROUS = 7;		// Gravidanze precedenti?
        /**
         * Each coefficient row in values has nine entries in this BC_ order, and values is indexed
         * as [measure][percentile 0 to 2][BC_ index].
         */
        public final static int BC_FEMAL = 8; 		// Sesso femminile?

        // [0]=DBP (Diametro Biparietale); [1]=CC (Circonferenza Cranica); [2]=CA (Circonferenza Addominale); [3]=FL (Lunghezza Femorale)

        private static double[][][] values = {
            {	// Biometria DBP (mm) coefficienti

                    // 5%
                    {-165.3845, 66.0397, 0.022, 0.0502, 0.0, 0.0, 0.0, 0.1079, -1.0434},

                    // Mediane
                    {-174.6133, 69.5422, 0.0435, 0.044, 0.0, 0.0, 0.0, 0.0337, 1.1968},

                    // 95%
                    {-168.7935, 70.6708, 0.0066, 0.0556, 0.2938, 0.0, 0.0, 0.0, 0.9686},
            },
            {	// Biometria CC (mm)  coefficienti

                    // 5%
                    {-570.8228, 230.6785, 0.1131, 0.1534, 0.01, 2.7323, 0.0, 0.0098, 2.2976},

                    // Mediane
                    {-602.6116, 245.8891, 0.1279, 0.1161, 0.0363, 0.2174, 0.0, 0.9565, 2.8935},

                    // 95%
                    {-618.0428, 254.8844, 0.0903, 0.1454, 0.1086, 7.1952, 0.0, -1.2943, -3.2755},
            },
            {	// Biometria Girth (mm)  coefficienti

                    // 5%
                    {-651.675, 248.3557, 0.1274, 0.1469, 0.0207, 0.0, 0.0, 0.0, 2.2723},

                    // Mediane
                    {-682.8983, 266.9984, 0.1203, 0.0598, 0.1003, 0.0, 0.0, 0.0, 2.623},

                    // 95%
                    {-683.7463, 277.5391, 0.08, 0.0012, 0.2204, 0.0, 0.0, 0.0, 4.2769},
            },
            {	// Biometria FL (mm)  coefficienti

                    // 5%
                    {-166.5617, 58.9736, 0.0621, 0.0469, 0.0108, 1.0147, 1.0037, 0.0, 0.1813},

                    // Mediane
                    {-166.713, 61.8576, 0.038, 0.0372, 0.0152, 0.5307, 0.9298, 0.0, 0.1258},

                    // 95%
                    {-164.3765, 62.8656, 0.0348, 0.028, 0.0258, 1.5394, 0.6521, 0.0, 0.261},

            }
        };
    }

    //*****************************************************************************************************

    public BiometriaCustom() {
        // All arguments equal the field defaults, so a new object satisfies isEmpty.
        this(0, 0, 0, 0, false, GENDER_UNKNOWN);
    }

    //*****************************************************************************************************

    public BiometriaCustom(int fh, int mh, int mw, int race, boolean parous, char sex) {
        // Values are stored without range checks; a race or sex outside the constants simply
        // leaves the matching indicators at 0.
        fatherHeight = fh;
        motherHeight = mh;
        motherWeight = mw;
        this.race = race;
        this.parous = parous;
        childSex = sex;
    }

    //*****************************************************************************************************

    public int getFatherHeight() {
        return fatherHeight;
    }

    //*****************************************************************************************************

    public void setFatherHeight(int height) {
        this.fatherHeight = height;
    }

    //*****************************************************************************************************

    public int getMotherHeight() {
        return motherHeight;
    }

    //*****************************************************************************************************

    public void setMotherHeight(int height) {
        this.motherHeight = height;
    }

    //*****************************************************************************************************

    public int getMotherWeight() {
        return motherWeight;
    }

    //*****************************************************************************************************

    public void setMotherWeight(int weight) {
        motherWeight = weight;
    }

    //*****************************************************************************************************

    public int getRace() {
        return race;
    }

    //*****************************************************************************************************

    public void setRace(int race) {
        this.race = race;
    }

    //*****************************************************************************************************

    public boolean isParous() {
        return parous;
    }

    //*****************************************************************************************************

    public void setParous(boolean parous) {
        this.parous = parous;
    }

    //*****************************************************************************************************

    public char getChildSex() {
        return childSex;
    }

    //*****************************************************************************************************

    public void setChildSex(char childSex) {
        this.childSex = childSex;
    }

    //*****************************************************************************************************

    public boolean isEmpty() {
        // True only for the state the no-argument constructor gives; any change, even to
        // RACE_ORIENTAL or GENDER_MALE, which do not alter getBiometria, makes it false.
        return fatherHeight == 0 && motherHeight == 0 && motherWeight == 0 && race == RACE_CAUCASIAN &&
                !parous && childSex == GENDER_UNKNOWN;
    }

    //*****************************************************************************************************

    public BiometriaCustom copy() {
        BiometriaCustom nb;

        try {
            // Every field is primitive, so the shallow Object.clone already gives an independent
            // copy.
            nb = (BiometriaCustom)clone();
        }
        catch(CloneNotSupportedException e) {
            e.printStackTrace();
            // Not reached because the class implements Cloneable; it would return this same
            // object.
            nb = this;
        }

        return nb;
    }

    //*****************************************************************************************************

    @Override
    public boolean equals(Object obj) {
        // A null or other-typed argument fails instanceof and gives false; otherwise all six data
        // fields must match.
        if(obj instanceof BiometriaCustom) {
            BiometriaCustom other = (BiometriaCustom)obj;

            if(fatherHeight != other.fatherHeight)
                return false;

            if(motherHeight != other.motherHeight)
                return false;

            if(motherWeight != other.motherWeight)
                return false;

            if(race != other.race)
                return false;

            if(parous != other.parous)
                return false;

            if(childSex != other.childSex)
                return false;

            return true;
        }

        return false;
    }

    //*****************************************************************************************************

    public String[] getBiometria(int table, int week) {
        // table must be 0 to 3, or the CTables lookup throws ArrayIndexOutOfBoundsException; a new
        // result array is built on each call.
        String[] res = new String[3];
        double value, kv;

        // [Fattori indicatori (0 o 1)]
        double BC_FEMAL = (childSex == GENDER_FEMALE ? 1.0 : 0.0);

        // Each indicator is 1.0 or 0.0, so its coefficient is either added whole or left out.
        double BC_CENTRAL_AFRICAN = (race == RACE_BLACK ? 1.0 : 0.0);
        double BC_NORTH_AFRICAN = (race == RACE_NORTH_AFRICAN ? 1.0 : 0.0);

        double BC_PAROUS = (parous ? 1.0 : 0.0);

        // i walks the three percentile rows (5%, median, 95%) and fills res in the same order.
        for(int i = 0; i < 3; i++) {
            // Worked example, DBP median, week 20, father 180, mother 165, weight 60, other flags
            // off: -174.6133 + 69.5422*ln 20 (208.3298) + 0.0435*180 (7.83) + 0.044*165 (7.26) +
            // 0*60 = 48.8065, stored as "48.8".
            value = CTables.values[table][i][CTables.BC_INTERCEPT];

            // Math.log is the natural log; week must be positive, since 0 gives negative infinity
            // and a negative week gives NaN.
            kv = CTables.values[table][i][CTables.BC_LOGWEEK]*Math.log(week);
            value += kv;

            kv = CTables.values[table][i][CTables.BC_FH]*fatherHeight;
            value += kv;

            kv = CTables.values[table][i][CTables.BC_MH]*motherHeight;
            value += kv;

            kv = CTables.values[table][i][CTables.BC_MW]*motherWeight;
            value += kv;

            kv = CTables.values[table][i][CTables.BC_CENTRAL_AFRICAN]*BC_CENTRAL_AFRICAN;
            value += kv;

            kv = CTables.values[table][i][CTables.BC_NORTH_AFRICAN]*BC_NORTH_AFRICAN;
            value += kv;

            kv = CTables.values[table][i][CTables.BC_PAROUS]*BC_PAROUS;
            value += kv;

            kv = CTables.values[table][i][CTables.BC_FEMAL]*BC_FEMAL;
            value += kv;

            // Rounded to one decimal before conversion, so each string holds at most one decimal
            // digit.
            res[i] = String.valueOf(biometricRound(value));
        }

        return res;
    }

    //*****************************************************************************************************

    private static double biometricRound(double value) {
        // Scales by 10, rounds half up to a long and scales back: 48.8065 becomes 488 and then
        // 48.8, and 12.25 becomes 123 and then 12.3.
        double aux = (double)Math.round(value*10.0);
        return (aux/10.0);
    }

}
