package com.norleria.iobstetrics.data;

import java.io.Serializable;

/**
 * Days are numbered from 1, and every day starts with zero events.
 */
public abstract class CalendarMonthData implements Serializable {

    // Classe che contiene le informazioni dei giorni di un singolo mese di un anno, cioe' se ci sono dati
    // (eventi) per un certo giorno. Questa classe supporta la visualizzazione della vista calendario mensile.
    // E' astratta e deve essere implementata da una classe derivata, poiche' questa non e' in grado di costruire
    // questi dati, ma puo' solo memorizzarli una volta costruiti.

    public static class DayData implements Serializable {
        private int numberOfEvents = 0;     // Numero di eventi in questo giorno

        /**
         * Private, so only this class creates DayData. The constructor creates one for every day.
         */
        private DayData() {
        }

        public int getNumberOfEvents() {
            return numberOfEvents;
        }

        public void setNumberOfEvents(int e) {
            numberOfEvents = e;
        }
    }

    //**********************************************************************************************

    private DayData items[];

    //**********************************************************************************************

    public CalendarMonthData(int numDays) {
        // numDays must not be negative; a negative value throws NegativeArraySizeException.
        items = new DayData[numDays];

        for(int i = 0; i < numDays; i++)
            items[i] = new DayData();
    }

     //**********************************************************************************************

    public DayData getDayData(int day) {
        // day runs from 1 to getDayCount() and maps to items[day - 1]. Anything else returns null
        // rather than throwing.
        if(day > 0 && day <= items.length)
            return items[day - 1];

        return null;
    }

    //**********************************************************************************************

    public int getDayCount() {
        return items.length;
    }

}
