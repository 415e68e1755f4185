/*
 * Holds one patient's record: personal and contact data, medical history as pairs of a flag and a
 * text, counts and notes of earlier pregnancies, stem-cell choices, prenatal test answers, the
 * delivery outcome and the BiometriaCustom used for personalized growth values. Almost every
 * member is a plain getter or setter that stores its argument without checks. The logic sits in
 * three places. getBiometriaCustom never returns null, copy clones the record and gives the copy
 * its own BiometriaCustom, and getEpocaGestazionale replaces the inherited Regolo result once
 * tipoParto is no longer TIPO_PARTO_IN_CORSO.
 */
package com.norleria.iobstetrics.data;

import com.norleria.iobstetrics.Utils;

import java.util.Calendar;

/**
 * Regolo supplies getDataParto and the default getEpocaGestazionale; implementing Cloneable lets
 * copy call Object.clone without getting the exception.
 */
public class Paziente extends Regolo implements Cloneable {

    /**
     * Three-state answer kept in testpreAneuploidie: the sign gives the result, and 0, the
     * default, means no answer yet.
     */
    public final static int ANEUPLOIDIE_NON_RILEVATE = -1;  // Aneuploidie non rilevate
    public final static int ANEUPLOIDIE_NON_SELEZIONATO = 0; // Non ancora specificato
    public final static int ANEUPLOIDIE_RILEVATE = 1;       // Aneuploidie rilevate

    /**
     * Codes for testpreSessoFetale; they are ints 0 to 2, unlike the char codes 'M', 'F' and 0 of
     * BiometriaCustom, so moving a sex value between the two needs an explicit mapping.
     */
    public final static int SESSO_FETALE_NON_SELEZIONATO = 0;  // Non ancora specificato
    public final static int SESSO_FETALE_MASCHIO = 1;
    public final static int SESSO_FETALE_FEMMINA = 2;

    /**
     * Only TIPO_PARTO_IN_CORSO keeps the inherited gestational age; every other value, abortion
     * included, makes getEpocaGestazionale work from the delivery dates.
     */
    public final static int TIPO_PARTO_IN_CORSO = 0;        // Paziente in dolce attesa (non ancora partorita)
    public final static int TIPO_PARTO_NATURALE = 1;        // Parto naturale
    public final static int TIPO_PARTO_CESAREO = 2;         // Parto cesareo
    public final static int TIPO_PARTO_ABORTO = 3;          // Gravidanza interrotta (aborto o simile)

    /**
     * isStored checks for a value above zero, so negative ids also count as unsaved.
     */
    private long id = 0L;           // Id (ZERO=paziente temporaneo)
    /**
     * Text fields start empty rather than null, but the setters accept null, and toString would
     * then show the word null.
     */
    private String nome = "";
    private String cognome = "";
    private String telefono = "";
    private String email = "";
    private String codfisc = "";
    private String note = "";
    /**
     * Null until set, and getDataNascita returns it as it is, so callers must handle null.
     */
    private Calendar dataNascita = null;
    /**
     * Each flag and its text are set apart: turning a flag off leaves its text as it was.
     */
    private boolean allergieCheck = false;  // Vero se ci sono allergie
    private String allergie = "";           // Campo allergie (opzionale)
    private boolean interventiCheck = false; // Vero se ci sono interventi subiti
    private String interventi = "";          // Campo interventi subiti (opzionale)
    private boolean patologieCheck = false; // Vero se ci sono patologie familiari
    private String patologie = "";          // Campo patologie (opzionale)
    /**
     * Starts at 0 and is stored without range checks.
     */
    private int menarca = 0;                // Anni in cui ha avuto il menarca
    private String noteMenarca = "";        // Note menarca (opzionale)
    private String cicli = "";              // Cicli mestruali (opzionali)

    /**
     * Counts start at 0; the setters store any int, negatives included, without checks.
     */
    private int partiSpontanei = 0;         // Numero partiSpontanei precedenti
    private String notePartiSpontanei = ""; // Note partiSpontanei
    private int partiCesarei = 0;           // Numero di tagli cesarei
    private String notePartiCesarei = "";   // Note tagli cesarei
    private int aborti = 0;                 // Numero aborti
    private String noteAborti = "";         // Note aborti
    private int ivg = 0;                    // Numero di IVG
    private String noteIvg = "";            // Note IVG
    private String noteGravidanze = "";     // Note gravidanze precedenti (opzionali)

    /**
     * Three independent flags; this class does not tie donazione and conservazione to each other.
     */
    private boolean staminaliInfo = false;          // Vero se e' stata richiesta l'informazione su staminali fetali
    private boolean staminaliDonazione = false;     // Vero se se vanno donate a scopo di ricerca
    private boolean staminaliConservazione = false; // Vero se se vanno conservate in privato
    /**
     * A new record reads as not yet answered.
     */
    private int testpreAneuploidie = ANEUPLOIDIE_NON_SELEZIONATO;   // Rischio di aneuploidie
    private String testpreNoteAneuploidie = "";     // Note aneuploidie (opzionali)
    /**
     * Holds a SESSO_FETALE_ code, with 0 meaning not specified.
     */
    private int testpreSessoFetale = SESSO_FETALE_NON_SELEZIONATO;  // Il paziente vuole conoscere il sesso fetale?
    private boolean testpreIndagineInvasiva = false;        // E disposta ad indagini invasive?
    private boolean testpreRisultatoConfermato = false;     // E' stato confermato il risultato?

    private int tipoParto = TIPO_PARTO_IN_CORSO;
    /**
     * Null until set; while it is null, getEpocaGestazionale falls back to getDataParto for the
     * end date.
     */
    private Calendar dataPartoEffettiva = null;
    private String noteParto = "";

    /**
     * Starts as an object whose isEmpty is true; it can later be set to null, which
     * getBiometriaCustom repairs.
     */
    private BiometriaCustom biometriaCustom = new BiometriaCustom();        // I parametri per il calcolo delle biometrie personalizzate

    // **********************************************************************************************************

    public long getId() {
        return id;
    }

    // **********************************************************************************************************

    public void setId(long id) {
        this.id = id;
    }

    // **********************************************************************************************************

    public String getNome() {
        return nome;
    }

    // **********************************************************************************************************

    public void setNome(String nome) {
        this.nome = nome;
    }

    // **********************************************************************************************************

    public String getCognome() {
        return this.cognome;
    }

    // **********************************************************************************************************

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    // **********************************************************************************************************

    public String getTelefono() {
        return this.telefono;
    }

    // **********************************************************************************************************

    public void setTelefono(String tel) {
        this.telefono = tel;
    }

    // **********************************************************************************************************

    public String getEmail() {
        return this.email;
    }

    // **********************************************************************************************************

    public void setEmail(String mail) {
        this.email = mail;
    }

    // **********************************************************************************************************

    public String getCodfisc() {
        return this.codfisc;
    }

    // **********************************************************************************************************

    public void setCodfisc(String codfisc) {
        this.codfisc = codfisc;
    }

    // **********************************************************************************************************

    public String getNote() {
        return this.note;
    }

    // **********************************************************************************************************

    public void setNote(String note) {
        this.note = note;
    }

    // **********************************************************************************************************

    public Calendar getDataNascita() {
        // Returns the stored Calendar itself or null; changing the returned object changes this
        // record.
        return dataNascita;
    }

    // **********************************************************************************************************

    public void setDataNascita(Calendar dataNascita) {
        // Keeps the caller's Calendar object, not a copy; null clears the date.
        this.dataNascita = dataNascita;
    }

    // **********************************************************************************************************

    public boolean isAllergieCheck() {
        return allergieCheck;
    }

    // **********************************************************************************************************

    public void setAllergieCheck(boolean check) {
        // Leaves allergie untouched, so the text may stay set while the flag is false.
        this.allergieCheck = check;
    }

    // **********************************************************************************************************

    public String getAllergie() {
        return allergie;
    }

    // **********************************************************************************************************

    public void setAllergie(String allergie) {
        this.allergie = allergie;
    }

    // **********************************************************************************************************

    public boolean isInterventiCheck() {
        return interventiCheck;
    }

    // **********************************************************************************************************

    public void setInterventiCheck(boolean check) {
        // Follows the same rule as the allergy flag: interventi keeps its text.
        interventiCheck = check;
    }

    // **********************************************************************************************************

    public String getInterventi() {
        return interventi;
    }

    // **********************************************************************************************************

    public void setInterventi(String interventi) {
        this.interventi = interventi;
    }

    // **********************************************************************************************************

    public boolean isPatologieCheck() {
        return this.patologieCheck;
    }

    // **********************************************************************************************************

    public void setPatologieCheck(boolean check) {
        this.patologieCheck = check;
    }

    // **********************************************************************************************************

    public String getPatologie() {
        return this.patologie;
    }

    // **********************************************************************************************************

    public void setPatologie(String patologie) {
        this.patologie = patologie;
    }

    // **********************************************************************************************************

    public int getMenarca() {
        return menarca;
    }

    // **********************************************************************************************************

    public void setMenarca(int menarca) {
        // Any int is accepted; 0 is also the initial value.
        this.menarca = menarca;
    }

    // **********************************************************************************************************

    public String getNoteMenarca() {
        return noteMenarca;
    }

    // **********************************************************************************************************

    public void setNoteMenarca(String noteMenarca) {
        this.noteMenarca = noteMenarca;
    }

    // **********************************************************************************************************

    public String getCicli() {
        return this.cicli;
    }

    // **********************************************************************************************************

    public void setCicli(String cicli) {
        this.cicli = cicli;
    }

    // **********************************************************************************************************

    public int getPartiSpontanei() {
        return partiSpontanei;
    }

    // **********************************************************************************************************

    public void setPartiSpontanei(int partiSpontanei) {
        this.partiSpontanei = partiSpontanei;
    }

    // **********************************************************************************************************

    public String getNotePartiSpontanei() {
        return notePartiSpontanei;
    }

    // **********************************************************************************************************

    public void setNotePartiSpontanei(String note) {
        notePartiSpontanei = note;
    }

    // **********************************************************************************************************

    public int getPartiCesarei() {
        return partiCesarei;
    }

    // **********************************************************************************************************

    public void setPartiCesarei(int partiCesarei) {
        this.partiCesarei = partiCesarei;
    }

    // **********************************************************************************************************

    public String getNotePartiCesarei() {
        return notePartiCesarei;
    }

    // **********************************************************************************************************

    public void setNotePartiCesarei(String note) {
        notePartiCesarei = note;
    }

    // **********************************************************************************************************

    public int getAborti() {
        return aborti;
    }

    // **********************************************************************************************************

    public void setAborti(int aborti) {
        this.aborti = aborti;
    }

    // **********************************************************************************************************

    public String getNoteAborti() {
        return noteAborti;
    }

    // **********************************************************************************************************

    public void setNoteAborti(String note) {
        noteAborti = note;
    }

    // **********************************************************************************************************

    public int getIvg() {
        return ivg;
    }

    // **********************************************************************************************************

    public void setIvg(int ivg) {
        this.ivg = ivg;
    }

    // **********************************************************************************************************

    public String getNoteIvg() {
        return noteIvg;
    }

    // **********************************************************************************************************

    public void setNoteIvg(String note) {
        noteIvg = note;
    }

    // **********************************************************************************************************

    public String getNoteGravidanze() {
        return noteGravidanze;
    }

    // **********************************************************************************************************

    public void setNoteGravidanze(String note) {
        noteGravidanze = note;
    }

    // **********************************************************************************************************

    public boolean isStaminaliInfo() {
        return staminaliInfo;
    }

    // **********************************************************************************************************

    public void setStaminaliInfo(boolean info) {
        staminaliInfo = info;
    }

    // **********************************************************************************************************

    public boolean isStaminaliDonazione() {
        return staminaliDonazione;
    }

    // **********************************************************************************************************

    public void setStaminaliDonazione(boolean donazione) {
        staminaliDonazione = donazione;
    }

    // **********************************************************************************************************

    public boolean isStaminaliConservazione() {
        return staminaliConservazione;
    }

    // **********************************************************************************************************

    public void setStaminaliConservazione(boolean conservazione) {
        staminaliConservazione = conservazione;
    }

    // **********************************************************************************************************

    public int getTestpreAneuploidie() {
        return testpreAneuploidie;
    }

    // **********************************************************************************************************

    public void setTestpreAneuploidie(int aneuploidie) {
        // Expects one of the ANEUPLOIDIE_ constants; any other int is stored unchanged.
        testpreAneuploidie = aneuploidie;
    }

    // **********************************************************************************************************

    public String getTestpreNoteAnauploidie() {
        // Returns the note set by setTestpreNoteAneuploidie.
        return testpreNoteAneuploidie;
    }

    // **********************************************************************************************************

    public void setTestpreNoteAneuploidie(String note) {
        testpreNoteAneuploidie = note;
    }

    // **********************************************************************************************************

    public int getTestpreSessoFetale() {
        return testpreSessoFetale;
    }

    // **********************************************************************************************************

    public void setTestpreSessoFetale(int val) {
        // Expects a SESSO_FETALE_ constant; the value is stored unchecked.
        testpreSessoFetale = val;
    }

    // **********************************************************************************************************

    public boolean isTestpreIndagineInvasiva() {
        return testpreIndagineInvasiva;
    }

    // **********************************************************************************************************

    public void setTestpreIndagineInvasiva(boolean indagine) {
        testpreIndagineInvasiva = indagine;
    }

    // **********************************************************************************************************

    public boolean isTestpreRisultatoConfermato() {
        return testpreRisultatoConfermato;
    }

    // **********************************************************************************************************

    public void setTestpreRisultatoConfermato(boolean conferma) {
        testpreRisultatoConfermato = conferma;
    }

    // **********************************************************************************************************

    public int getTipoParto() {
        return tipoParto;
    }

    // **********************************************************************************************************

    public void setTipoParto(int tipo) {
        // Moving this away from TIPO_PARTO_IN_CORSO, or back to it, switches how
        // getEpocaGestazionale computes its result.
        tipoParto = tipo;
    }

    // **********************************************************************************************************

    public Calendar getDataPartoEffettiva() {
        // Null by default and after setDataPartoEffettiva(null).
        return dataPartoEffettiva;
    }

    // **********************************************************************************************************

    public void setDataPartoEffettiva(Calendar date) {
        // Stored by reference; null makes getEpocaGestazionale use getDataParto instead.
        dataPartoEffettiva = date;
    }

    // **********************************************************************************************************

    public String getNoteParto() {
        return noteParto;
    }

    // **********************************************************************************************************

    public void setNoteParto(String note) {
        noteParto = note;
    }

    // **********************************************************************************************************

    public BiometriaCustom getBiometriaCustom() {
        // A null left by setBiometriaCustom(null) is replaced with a default object, so this
        // getter, and copy, which calls it, never get null.
        if(biometriaCustom == null)
            biometriaCustom = new BiometriaCustom();

        return biometriaCustom;
    }

    // **********************************************************************************************************

    public void setBiometriaCustom(BiometriaCustom custom) {
        // Stores the given object, not a copy, so later changes through the caller's reference
        // reach this patient; null is accepted.
        biometriaCustom = custom;
    }

    // **********************************************************************************************************

    public boolean isStored() {
        // Zero and negative ids both mean not saved, the same rule CalendarEvent uses.
        return id > 0L;
    }

    // **********************************************************************************************************

    @Override
    public String toString() {
        // Surname comes first; trim drops the space left when one part is empty, so an empty
        // surname gives just the first name, and two empty parts give an empty string.
        return (cognome + " " + nome).trim();
    }

    // **********************************************************************************************************

    public Paziente copy() {
        Paziente np;

        try {
            // Object.clone copies every field, inherited ones included, by value: Strings are
            // immutable, but dataNascita and dataPartoEffettiva still point to the same Calendar
            // objects in both patients.
            np = (Paziente)clone();
            // Gives the copy its own BiometriaCustom, so setters on one do not reach the other.
            np.setBiometriaCustom(np.getBiometriaCustom().copy());
        }
        catch(CloneNotSupportedException e) {
            e.printStackTrace();
            // Not reached because the class implements Cloneable; it would return this same
            // patient.
            np = this;
        }

        return np;
    }

    // **********************************************************************************************************

    @Override
    public int getEpocaGestazionale() {
        // Any delivery type other than in progress: the result is Utils.daysBetweenDates between
        // two stored dates, and super's calculation is not used.
        if(tipoParto != TIPO_PARTO_IN_CORSO) {
            // Paziente gia' partorita: l'epoca gestazionale arriva fino alla dataPartoEffettiva (se presente, altrimenti alla data parto)
            Calendar dum = Utils.getUltimaMestruazioneFromDataParto(getDataParto());  // Data della mestruale
            // With no actual date, both ends of the span come from getDataParto(), so the result
            // depends on that date alone.
            Calendar dp = (dataPartoEffettiva == null ? getDataParto() : dataPartoEffettiva);
            return Utils.daysBetweenDates(dum, dp);
        }

        // Gravidanza in corso, lascia inalterato il risultato del calcolo
        return super.getEpocaGestazionale();
    }

}
