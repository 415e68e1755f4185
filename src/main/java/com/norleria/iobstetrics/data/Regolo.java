/*
 * Holds the dates and crl value from which a due date and day counts are derived, with
 * ultimaMestruazione as the fallback source. getDataParto picks its source in order: an explicit
 * dataParto, else a date worked back from crl and dataCrl when both are set and crl is positive,
 * else ultimaMestruazione. getEpocaGestazionale, getDifferenzaEcografica and getInizioGestazione
 * all build on that choice. Every count is measured against Utils.today(), so results change as
 * days pass.
 */
package com.norleria.iobstetrics.data;

import com.norleria.iobstetrics.Utils;

import java.io.Serializable;
import java.util.Calendar;

public class Regolo implements Serializable {
    protected Calendar ultimaMestruazione;
    protected Calendar dataCrl;
    protected float crl;
    protected Calendar dataParto;

    public Regolo() {
        this.ultimaMestruazione = Utils.today();
        this.dataCrl = null;
        this.crl = 0;
        this.dataParto = null;
    }

    public Calendar getUltimaMestruazione() {
        return ultimaMestruazione;
    }

    public void setUltimaMestruazione(Calendar ultimaMestruazione) {
        // A null argument resets to today, so ultimaMestruazione never becomes null;
        // getEpocaAmenorrea and getDifferenzaEcografica read it without a check.
        this.ultimaMestruazione = ultimaMestruazione != null ? ultimaMestruazione : Utils.today();
    }

    public Calendar getDataCrl() {
        return dataCrl;
    }

    public void setDataCrl(Calendar dataCrl) {
        this.dataCrl = dataCrl;
    }

    public float getCrl() {
        // The stored crl is used only once dataCrl is set; otherwise it is computed from the
        // current day count split into weeks and days, e.g. 65 days gives 9 weeks and 2 days.
        if (dataCrl != null) {
            return crl;
        } else {
            int epocaAmenorrea = getEpocaAmenorrea();
            return Utils.getCrl(epocaAmenorrea / 7, epocaAmenorrea % 7);
        }
    }

    public void setCrl(float crl) {
        this.crl = crl;
    }

    public Calendar getDataParto() {
        if (isDataPartoCalculated()) {
            Calendar dataTemp;
            // A dataCrl with crl still at its default 0 does not count, so the date falls back to
            // ultimaMestruazione.
            if (dataCrl != null && crl > 0) {
                dataTemp = Utils.getUltimaMestruazioneFromCrl(crl, dataCrl);
            } else {
                dataTemp = ultimaMestruazione;
            }
            return Utils.calculateDataParto(dataTemp);
        } else {
            return dataParto;
        }
    }

    public void setDataParto(Calendar dataParto) {
        // Passing null returns the object to computed mode, where getDataParto derives the date
        // again.
        if (dataParto != this.dataParto) {
            this.dataParto = dataParto;
        }
    }

    public boolean isRedated() {
        // A dataCrl without a positive crl does not make it redated, matching the source choice in
        // getDataParto.
        return dataParto != null || (dataCrl != null && crl > 0);
    }

    public boolean isDataPartoCalculated() {
        return dataParto == null;
    }

    public int getEpocaAmenorrea() {
        return Utils.daysBetweenDates(ultimaMestruazione, Utils.today());
    }

    public int getEpocaGestazionale() {
        if (isRedated()) {
            // When redated, the start is worked back from the chosen due date, so this can differ
            // from getEpocaAmenorrea.
            return Utils.daysBetweenDates(Utils.getUltimaMestruazioneFromDataParto(getDataParto()), Utils.today());
        } else {
            return getEpocaAmenorrea();
        }
    }

    public int getDifferenzaEcografica() {
        // When not redated, getDataParto is built from ultimaMestruazione too, so both arguments
        // come from the same date.
        return Utils.daysBetweenDates(getDataParto(), Utils.calculateDataParto(ultimaMestruazione));
    }

    public Calendar getInizioGestazione() {
        return Utils.getUltimaMestruazioneFromDataParto(getDataParto());
    }
}
