/*
 * Builds a statistics screen that counts patients by delivery date (data_parto) and lets each row
 * open the patient list with the same condition. onCreateView works out the current and previous
 * year once and fills each TextView with OBApp.countPazienti, passing a SQL condition string and
 * sometimes an archive mode. It then attaches a click listener per row. Each listener puts that
 * condition under "filter", a readable label under "filter.description" and, for some rows, an
 * archive mode under "filter.archivio", then calls startBaseFragment. The three private helpers
 * build every condition, so each count and the list it opens come from the same helper call.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The counts are written once, when the view is created; nothing here refreshes them afterwards,
 * so they reflect the data as it was when onCreateView ran.
 */
public class StatisticheFragment extends BaseFragment {
    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * even though it does nothing.
     */
    public StatisticheFragment() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_statistiche, container, false);
        
        // Utils.today() is read once here for the year labels and year filters, while
        // getFilterTrimestre calls it again each time it builds a condition.
        Calendar today = Utils.today();
        // These are final because the anonymous click listeners below capture them, so a listener
        // clicked later still uses the year the screen was built with.
        final int currentYear = today.get(Calendar.YEAR);
        final int previousYear = currentYear - 1;
        
        // The cast requires the application class to be OBApp, and getActivity() is available here
        // because onCreateView runs while the fragment is attached.
        final OBApp app = (OBApp) getActivity().getApplication();
        
        TextView text;
        
        text = (TextView) view.findViewById(R.id.statistiche_annocorrente_titolo);
        // The two year headings use the same variables as the year filters below, so a heading and
        // the count beneath it refer to the same year.
        text.setText(String.valueOf(currentYear));
        
        text = (TextView) view.findViewById(R.id.statistiche_annoprecedente_titolo);
        text.setText(String.valueOf(previousYear));
        
        text = (TextView) view.findViewById(R.id.statistiche_pazienti);
        // This uses the overload with no arguments, matching the patient row, which opens the list
        // with an empty bundle.
        text.setText(String.valueOf(app.countPazienti()));
        
        text = (TextView) view.findViewById(R.id.statistiche_primo_trimestre);
        // Trimester and month counts use the one-argument overload with no archive mode, and their
        // click handlers likewise send no "filter.archivio" key.
        text.setText(String.valueOf(app.countPazienti(getFilterTrimestre(1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_secondo_trimestre);
        text.setText(String.valueOf(app.countPazienti(getFilterTrimestre(2))));
        
        text = (TextView) view.findViewById(R.id.statistiche_terzo_trimestre);
        text.setText(String.valueOf(app.countPazienti(getFilterTrimestre(3))));
        
        text = (TextView) view.findViewById(R.id.statistiche_gennaio);
        // Calendar month constants start at zero (JANUARY is 0), so adding 1 gives the 1–12 number
        // getFilterMese expects, and JANUARY + 1 becomes a condition matching '01'.
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.JANUARY + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_febbraio);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.FEBRUARY + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_marzo);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.MARCH + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_aprile);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.APRIL + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_maggio);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.MAY + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_giugno);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.JUNE + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_luglio);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.JULY + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_agosto);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.AUGUST + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_settembre);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.SEPTEMBER + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_ottobre);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.OCTOBER + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_novembre);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.NOVEMBER + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_dicembre);
        text.setText(String.valueOf(app.countPazienti(getFilterMese(Calendar.DECEMBER + 1))));
        
        text = (TextView) view.findViewById(R.id.statistiche_annoprossimo);
        // The archive argument PAZIENTI_TUTTI here is repeated as "filter.archivio" in the matching
        // click handler, so the list opened matches this count.
        text.setText(String.valueOf(app.countPazienti(getFilterAnno("=", currentYear + 1), OBApp.PAZIENTI_TUTTI)));
        
        text = (TextView) view.findViewById(R.id.statistiche_annocorrente);
        text.setText(String.valueOf(app.countPazienti(getFilterAnno("=", currentYear), OBApp.PAZIENTI_TUTTI)));
        
        text = (TextView) view.findViewById(R.id.statistiche_annoprecedente);
        text.setText(String.valueOf(app.countPazienti(getFilterAnno("=", previousYear), OBApp.PAZIENTI_TUTTI)));
        
        text = (TextView) view.findViewById(R.id.statistiche_anniprecedenti);
        // "<=" with currentYear - 2 takes every earlier year at once, so with the three
        // single-year rows above, each delivery year up to currentYear + 1 falls in exactly one
        // row and later years fall in none.
        text.setText(String.valueOf(app.countPazienti(getFilterAnno("<=", currentYear - 2), OBApp.PAZIENTI_TUTTI)));
        
        text = (TextView) view.findViewById(R.id.statistiche_archiviati);
        // A null filter counts by PAZIENTI_ARCHIVIATI alone, with no date condition; the click
        // handler sends the same value without a "filter" key.
        text.setText(String.valueOf(app.countPazienti(null, OBApp.PAZIENTI_ARCHIVIATI)));
        
        // The listeners run later on the UI thread and rebuild their condition strings when
        // clicked, rather than reusing the string used for the count.
        view.findViewById(R.id.statistiche_row_pazienti).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The bundle is empty, so the target receives no filter keys. Every row opens the
                // same target PAZIENTI, and only the bundle contents differ.
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_primo_trimestre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // getFilterTrimestre reads today's date again at click time, so the window is
                // measured from the moment of the click, not from when the count was drawn.
                bundle.putString("filter", getFilterTrimestre(1));
                // The description joins the section title and the row title with ": ", and every
                // row handler here uses the same key names, so renaming a key means changing all
                // of them.
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_trimestre)
                    + ": " + getString(R.string.statistiche_primo_trimestre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_secondo_trimestre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter", getFilterTrimestre(2));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_trimestre)
                    + ": " + getString(R.string.statistiche_secondo_trimestre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_terzo_trimestre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter", getFilterTrimestre(3));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_trimestre)
                    + ": " + getString(R.string.statistiche_terzo_trimestre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_gennaio).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The month condition has no year part, so the list opened holds deliveries in
                // that month of any year, which is the same set counted above.
                bundle.putString("filter",
                    getFilterMese(Calendar.JANUARY + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_gennaio));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_febbraio).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.FEBRUARY + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_febbraio));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_marzo).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.MARCH + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_marzo));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_aprile).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.APRIL + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_aprile));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_maggio).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.MAY + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_maggio));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_giugno).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.JUNE + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_giugno));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_luglio).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.JULY + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_luglio));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_agosto).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.AUGUST + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_agosto));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_settembre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.SEPTEMBER + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_settembre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });

        view.findViewById(R.id.statistiche_row_ottobre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.OCTOBER + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_ottobre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });

        view.findViewById(R.id.statistiche_row_novembre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.NOVEMBER + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_novembre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });

        view.findViewById(R.id.statistiche_row_dicembre).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterMese(Calendar.DECEMBER + 1));
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_mese)
                    + ": " + getString(R.string.statistiche_dicembre));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_annoprossimo).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // currentYear + 1 is the value captured when the view was created, so this row
                // means the year after the one shown in the current-year heading.
                bundle.putString("filter",
                    getFilterAnno("=", currentYear + 1));
                bundle.putInt("filter.archivio",
                    OBApp.PAZIENTI_TUTTI);
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_anno)
                    + ": " + getString(R.string.statistiche_anno_prossimo));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_annocorrente).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterAnno("=", currentYear));
                bundle.putInt("filter.archivio",
                    OBApp.PAZIENTI_TUTTI);
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_anno)
                    + ": " + getString(R.string.statistiche_anno, currentYear));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_annoprecedente).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("filter",
                    getFilterAnno("=", previousYear));
                bundle.putInt("filter.archivio",
                    OBApp.PAZIENTI_TUTTI);
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_anno)
                    + ": " + getString(R.string.statistiche_anno, previousYear));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_anniprecedenti).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // This repeats the count's "<=" currentYear - 2 condition, so the list merges all
                // those years into one view.
                bundle.putString("filter",
                    getFilterAnno("<=", currentYear - 2));
                bundle.putInt("filter.archivio",
                    OBApp.PAZIENTI_TUTTI);
                bundle.putString("filter.description",
                    getString(R.string.statistiche_sez_pazienti_per_anno)
                    + ": " + getString(R.string.statistiche_anni_precedenti));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        view.findViewById(R.id.statistiche_row_archiviati).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("filter.archivio",
                    OBApp.PAZIENTI_ARCHIVIATI);
                bundle.putString("filter.description",
                    getString(R.string.statistiche_pazienti_archiviati));
                getMainActivity().startBaseFragment(MainActivity.PAZIENTI, bundle);
            }
        });
        
        // Pulsante info pagina
        view.findViewById(R.id.buttonInfo).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog takes the hosting activity as its context, and its title and body
                // come from string resources.
                new InfoDialog(getActivity(),
                    getString(R.string.statistiche_info_title),
                    getString(R.string.statistiche_info_content)).show();
            }
        });

        return view;
    }
    
    /**
     * Crea un filtro di ricerca per trimestre (solo per le data parto).
     * 
     * @param trimestre numero del trimestre (ad esempio 2 per il secondo)
     * 
     * @return il filtro di ricerca
     */
    private String getFilterTrimestre(int trimestre) {
        // This is the due date of a pregnancy starting today: today plus
        // DURATA_GESTAZIONE_IN_GIORNI days, in epoch milliseconds like data_parto. The L suffixes
        // force long arithmetic, because 86,400,000 ms per day would overflow an int after about
        // 24 days.
        long dueDateFromToday = Utils.today().getTimeInMillis() + Utils.DURATA_GESTAZIONE_IN_GIORNI * 24L * 60L * 60L * 1000L;
        // Each trimester is a 92-day window: 92 × 86,400,000 = 7,948,800,000 ms, well beyond the
        // int range.
        long milliSecondsInTrimestre = 92L * 24L * 60L * 60L * 1000L;
        StringBuilder builder = new StringBuilder();
        // Trimester n keeps due dates below dueDateFromToday minus (n − 1) windows. For n = 1 the
        // bound is dueDateFromToday itself, so it covers pregnancies that began before today.
        builder.append("data_parto < ")
            .append(dueDateFromToday - (trimestre - 1) * milliSecondsInTrimestre);
        // Trimesters 1 and 2 add a lower bound one window further back, giving for n = 2 the
        // half-open range from due − 184 days up to due − 92 days. Trimester 3 gets no lower
        // bound, so every data_parto below due − 184 days counts there, however far back it lies.
        if(trimestre < 3) {
            builder.append(" AND ")
                .append("data_parto >= ")
                .append(dueDateFromToday - (trimestre) * milliSecondsInTrimestre);
        }
        return builder.toString();
    }
    
    /**
     * Crea un filtro di ricerca per mese (solo per le data parto).
     * 
     * @param mese numero del mese (ad esempio 2 per febbraio)
     * 
     * @return il filtro di ricerca
     */
    private String getFilterMese(int mese) {
        StringBuilder builder = new StringBuilder();
        // data_parto is in milliseconds, so it is divided by 1000 before SQLite's strftime reads
        // it as Unix seconds ('unixepoch', UTC). "%m" yields a two-digit string, which is why the
        // month is padded with %02d: mese 2 gives = '02'.
        builder.append("strftime('%m', data_parto/1000, 'unixepoch') = '")
            .append(String.format("%02d", mese)).append("'");
        return builder.toString();
    }
    
    /**
     * Crea un filtro di ricerca per anno (solo per le data parto).
     * 
     * @param operator operatore di confronto da usare (= <= ecc..)
     * @param anno anno di riferimento
     * 
     * @return il filtro di ricerca
     */
    private String getFilterAnno(String operator, int anno) {
        StringBuilder builder = new StringBuilder();
        // The year is compared as a quoted string, and for four-digit years text order matches
        // numeric order, so "<=" works as well as "=". With "<=" and year Y the result is
        // strftime('%Y', data_parto/1000, 'unixepoch') <='Y'. The operator is inserted verbatim,
        // so only a comparison operator fits.
        builder.append("strftime('%Y', data_parto/1000, 'unixepoch') ")
            .append(operator).append("'").append(anno).append("'");
        return builder.toString();
    }

    /**
     * Each call returns the same constant, so the namespace does not depend on any view or date
     * state.
     */
    @Override
    protected String getBannerNameSpace() {
        return "statistiche";
    }
}
