/*
 * Shows a splash image for three seconds, then opens either PinCodeActivity or MainActivity
 * directly, and this activity finishes in both cases. The image is the first ad of the
 * "splashScreen" space when one exists, otherwise a bundled drawable chosen by edition and
 * language. On first creation it also reads patient records packed as text in the launching intent
 * and stores each one through the app. A Handler delay triggers start(); onBackPressed skips the
 * wait, onDestroy cancels it, and the PIN outcome comes back through onActivityResult.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.norleria.ads.ObAds;
import com.norleria.ads.ObAdvice;
import com.norleria.iobstetrics.data.Paziente;

import java.util.List;

public class SplashActivity extends Activity {

    /**
     * Set in onCreate before anything reads it; start and handleImammaIntent use it.
     */
    private OBApp app;

    // Durata in millisecondi della visualizzazione dello splash screen
    private static int SPLASH_TIME_OUT = 3000;

    /**
     * The Handler and Runnable are kept as fields so the pending start can be removed again in
     * onDestroy and onBackPressed.
     */
    private Handler timer = null;
    private Runnable runnable = null;

    private static final String[] preloadedFiles = new String[]{"LineeGuida2015.pdf"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before isTablet and loadImage, which look up views inside it.
        setContentView(R.layout.activity_splash);
        app = (OBApp) getApplication();

        // aggiorno le pubblicità
        app.getObAds().update(new ObAds.UpdateListener() {
            // The result is ignored. loadImage runs right after update is requested and reads
            // whatever ads getObAds holds at that moment, without waiting for this callback.
            @Override
            public void onComplete(int result) {

            }
        });
        // gestisco intent arrivati da imamma, una sola volta e non a ogni ricreazione
        if (savedInstanceState == null)
            handleImammaIntent();
        // setto landscape se tablet
        if(isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // setto lo splashscreen
        loadImage();

        runnable = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };

        timer = new Handler();
        // After 3000 ms start() runs on this thread's looper, unless the callback is removed
        // first.
        timer.postDelayed(runnable, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // l'istanza ricreata ha il suo timer
        timer.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // loadFilesFromAssets runs on every resume, including when control returns from
        // PinCodeActivity, not just once.
        super.onResume();

        // carico i file dagli assets
        ((OBApp)getApplication()).loadFilesFromAssets();
    }

    private void start(){
        // When a PIN is needed, this activity stays open and waits for onActivityResult. Otherwise
        // it opens MainActivity with a fade and finishes at once.
        if (app.isNeedPinCode()) {
            startActivityForResult(new Intent(this, PinCodeActivity.class), 0);
        } else {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is examined; the one request made here uses request code 0.
        switch(resultCode){
            case PinCodeActivity.RESULT_SUCCESS: // pin corretto
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            case PinCodeActivity.RESULT_FAILED: // pin errato
                Toast.makeText(this, R.string.pincode_errato, Toast.LENGTH_LONG).show();
                break;
        }

        // finish runs for every result. That includes a code matching neither case, which closes
        // the splash without opening MainActivity.
        finish();
    }

    @Override
    public void onBackPressed(){
        // Removing the pending callback first stops start from running a second time when the
        // delay would have expired.
        timer.removeCallbacks(runnable);
        start();
    }

    private boolean isTablet(){
        // Tablet mode is inferred from the layout: it is true only when the inflated layout
        // contains the tabletSplashscreen view, so it depends on setContentView having already
        // run.
        return findViewById(R.id.tabletSplashscreen)!=null;
    }

    private void loadImage(){
        OBApp app = (OBApp)getApplication();

        // The same layout check picks which ImageView to fill.
        int id = isTablet() ? R.id.tabletSplashscreen : R.id.splashscreen;
        ImageView splashScreen = (ImageView) findViewById(id);
        splashScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);

        List<ObAdvice> listAd = app.getObAds().getSpaceAds("splashScreen");
        // A null list and an empty list both fall back to the bundled images.
        if (listAd!=null && listAd.size()>0){
            // Only the first ad is shown, and only that one is passed to trackShow.
            splashScreen.setImageBitmap(Utils.getObAdviceBitmap(listAd.get(0)));
            // traccio la visualizzazione
            app.getObAds().trackShow(listAd.get(0));
        }else {
            /* carico l'immagine */
            if(app.isFreeEdition()) {
                // The free edition picks its image by language; any other edition uses the pro
                // image whatever the language.
                if(app.isItalianLanguage()) { // lingua italiana
                    splashScreen.setImageResource(R.drawable.splashscreen_it);
                }else { // altra lingua
                    splashScreen.setImageResource(R.drawable.splashscreen);
                }
            }else {
                splashScreen.setImageResource(R.drawable.splashscreen_pro);
            }
        }
    }

    /**
     * Gestisce l'intent arrivato da imamma
     */
    private void handleImammaIntent(){
        Intent intent = getIntent();
        if (intent==null)
            return;

        String datiPazienti = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A missing or empty EXTRA_TEXT means there is nothing to import. Returning here also
        // avoids split turning "" into one empty record.
        if (datiPazienti==null || datiPazienti.isEmpty())
            return;

        // Records are separated by "ç", fields within a record by "§", and a field's name from its
        // value by "|". For example, "name|A§crl|12.5çname|B" gives two records: the first with
        // nome "A" and crl 12.5, the second with only nome "B". An empty record between two "ç"
        // still yields a Paziente with nothing set.
        String [] pazienti = datiPazienti.split("ç");
        for(String s: pazienti){
            String [] campi = s.split("§");
            // A new Paziente is made per record, so fields not present in the text keep whatever
            // the Paziente constructor leaves.
            Paziente paz = new Paziente();
            for(String campo : campi){
                String nome, valore;
                // The "|" is escaped because split takes a regex, where a bare "|" matches the
                // empty string and would split between every character.
                String [] c = campo.split("\\|");
                nome = c[0];
                // A value is taken only when there are exactly two parts. "note|" splits into one
                // part because split drops the trailing empty string, and "note|a|b" splits into
                // three, so both give "".
                if(c.length == 2)
                    valore = c[1];
                else
                    valore = "";

                // Names matching no case are skipped. A name repeated within one record calls its
                // setter again, so the last value wins.
                switch (nome){
                    case "name":
                        paz.setNome(valore);
                        break;
                    case "surname":
                        paz.setCognome(valore);
                        break;
                    case "cellphoneNumber":
                        paz.setTelefono(valore);
                        break;
                    case "email":
                        paz.setEmail(valore);
                        break;
                    case "nationalInsuranceNumber":
                        paz.setCodfisc(valore);
                        break;
                    case "birthDatePatient":
                        // Dates arrive as millisecond strings for
                        // Utils.getCalendarFromMillisString, and an empty value leaves the setter
                        // uncalled. A NumberFormatException is printed and skips only this field,
                        // while the rest of the record is still parsed.
                        if(!valore.isEmpty())
                            try {
                                paz.setDataNascita(Utils.getCalendarFromMillisString(valore));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "lastMenstruation":
                        if(!valore.isEmpty())
                            try {
                                paz.setUltimaMestruazione(Utils.getCalendarFromMillisString(valore));
                            }catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "crlDate":
                        if(!valore.isEmpty())
                            try {
                                paz.setDataCrl(Utils.getCalendarFromMillisString(valore));
                            }catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "crl":
                        if(!valore.isEmpty())
                            try {
                                // crl is the only float field: "12.5" becomes 12.5f, while "" or
                                // text that is not a number leaves it unset.
                                paz.setCrl(Float.parseFloat(valore));
                            }catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "birthDate":
                        if(!valore.isEmpty())
                            try {
                                paz.setDataParto(Utils.getCalendarFromMillisString(valore));
                            }catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "note":
                        paz.setNote(valore);
                        break;
                    case "isAllergiesCheck":
                        // A flag is false only for exactly "0"; any other value, including "" or
                        // "false", sets it to true.
                        if("0".contentEquals(valore))
                            paz.setAllergieCheck(false);
                        else
                            paz.setAllergieCheck(true);
                        break;
                    case "allergies":
                        paz.setAllergie(valore);
                        break;
                    case "isInterventionsCheck":
                        if("0".contentEquals(valore))
                            paz.setInterventiCheck(false);
                        else
                            paz.setInterventiCheck(true);
                        break;
                    case "interventions":
                        paz.setInterventi(valore);
                        break;
                    case "isDiseasesCheck":
                        // The operands are reversed here, but that is harmless because valore
                        // comes from split or the "" default and is never null.
                        if(valore.contentEquals("0"))
                            paz.setPatologieCheck(false);
                        else
                            paz.setPatologieCheck(true);
                        break;
                    case "diseases":
                        paz.setPatologie(valore);
                        break;
                    case "menarca":
                        if(!valore.isEmpty())
                            try {
                                // The integer counts use Integer.parseInt, so values such as "2.0"
                                // or " 2" throw and that count is left unset.
                                paz.setMenarca(Integer.parseInt(valore));
                            }catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "noteMenarca":
                        paz.setNoteMenarca(valore);
                        break;
                    case "cycles":
                        paz.setCicli(valore);
                        break;
                    case "spontaneousBirth":
                        if(!valore.isEmpty())
                            try {
                                paz.setPartiSpontanei(Integer.parseInt(valore));
                            }catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "spontaneousBirthNote":
                        paz.setNotePartiSpontanei(valore);
                        break;
                    case "caesareanSections":
                        if(!valore.isEmpty())
                            try {
                                paz.setPartiCesarei(Integer.parseInt(valore));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "caesareanSectionsNote":
                        paz.setNotePartiCesarei(valore);
                        break;
                    case "abortions":
                        if(!valore.isEmpty())
                            try {
                                paz.setAborti(Integer.parseInt(valore));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "abortionsNote":
                        paz.setNoteAborti(valore);
                        break;
                    case "ivg":
                        if(!valore.isEmpty())
                            try {
                                paz.setIvg(Integer.parseInt(valore));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "ivgNote":
                        paz.setNoteIvg(valore);
                        break;
                    case "pregnancyNote":
                        paz.setNoteGravidanze(valore);
                        break;
                    case "isStemCellsInfo": // staminali informazioni
                        if(valore.contentEquals("0"))
                            paz.setStaminaliInfo(false);
                        else
                            paz.setStaminaliInfo(true);
                        break;
                    case "isStemCellsDonor": // staminali disposizione donazione
                        if(valore.contentEquals("0"))
                            paz.setStaminaliDonazione(false);
                        else
                            paz.setStaminaliDonazione(true);
                        break;
                    case "isStemCellsStorage": // staminali disposizione conservazione
                        if(valore.contentEquals("0"))
                            paz.setStaminaliConservazione(false);
                        else
                            paz.setStaminaliConservazione(true);
                        break;
                    case "kindChildbirth":
                        if(!valore.isEmpty())
                            try {
                                paz.setTipoParto(Integer.parseInt(valore));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "effectiveBirthDate":
                        if(!valore.isEmpty())
                            try {
                                paz.setDataPartoEffettiva(Utils.getCalendarFromMillisString(valore));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        break;
                    case "birthNote":
                        paz.setNoteParto(valore);
                        break;
                }
            }
            // Every record is passed to insertPaziente, even one with no recognised field, and
            // this method does nothing to detect a patient sent twice.
            app.insertPaziente(paz);
        }
    }
}
