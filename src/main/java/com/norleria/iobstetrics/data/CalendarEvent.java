/*
 * Represents one calendar appointment with an id, a title, a description, a start time and an
 * optional end time. The constructors start from Utils.today() and may copy a given day's date and
 * time or the current hour and minute. The setters keep the start no later than the end by moving
 * the other Calendar in place. When no end is stored, getEndTime computes start plus
 * DEFAULT_DURATION minutes on every call, and copy gives a clone with its own Calendar objects.
 */
package com.norleria.iobstetrics.data;

import com.norleria.iobstetrics.Utils;

import java.io.Serializable;
import java.util.Calendar;

public class CalendarEvent implements Cloneable, Serializable {

    public final static int DEFAULT_DURATION = 30;  // Durata default di un evento (minuti)

    private long id = 0L;               // Id dell'evento (se maggiore di zero, alrimenti e' un evento temporaneo e non ancora salvato sul database)
    private String title = "";          // Titolo dell'evento
    private String description = "";    // Descrizione dell'evento (facoltativo)
    private Calendar beginTime;         // Quando comincia l'evento (NON puo' essere null)
    private Calendar endTime = null;    // Quando finisce l'evento (puo' essere null: in quel caso e' uguale a beginTime + DEFAULT_DURATION)

    //**********************************************************************************************

    public CalendarEvent() {
        // Starts from Utils.today() with no day to copy and without the current time of day.
        this(null);
    }

    //**********************************************************************************************

    public CalendarEvent(Calendar day) {
        this(day, false);
    }

    //**********************************************************************************************

    public CalendarEvent(Calendar day, boolean now) {
        // Fields not set below, such as seconds, keep whatever Utils.today() gave them.
        beginTime = Utils.today();

        // Copies year, month, day, hour and minute into beginTime, so later changes to day do not
        // reach the event.
        if(day != null)
            beginTime.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE));

        // Runs after the day copy, so when both are given the date comes from day and the hour and
        // minute from the clock.
        if(now) {
            Calendar today = Calendar.getInstance();
            beginTime.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY));
            beginTime.set(Calendar.MINUTE, today.get(Calendar.MINUTE));
        }
    }

    //**********************************************************************************************

    public long getId() {
        return id;
    }

    //**********************************************************************************************

    public void setId(long id) {
        this.id = id;
    }

    //**********************************************************************************************

    public String getTitle() {
        return title;
    }

    //**********************************************************************************************

    public void setTitle(String title) {
        this.title = title;
    }

    //**********************************************************************************************

    public String getDescription() {
        return description;
    }

    //**********************************************************************************************

    public void setDescription(String description) {
        this.description = description;
    }

    //**********************************************************************************************

    public Calendar getBeginTime() {
        return beginTime;
    }

    //**********************************************************************************************

    public void setBeginTime(Calendar day) {
        if(day == null)
            day = Utils.today();    // Se e' null assegna una data oggi

        // Keeps the caller's Calendar object, not a copy, so later changes to it move the event's
        // start.
        beginTime = day;

        // Only a stored end earlier than the new start is touched; that end object is set in place
        // to the start, which gives zero duration.
        if(endTime != null && endTime.before(beginTime))
            endTime.setTimeInMillis(beginTime.getTimeInMillis());
    }

    //**********************************************************************************************

    public Calendar getEndTime() {
        // A stored end is returned as the same object, so changes to it change the event.
        if(endTime != null)
            return endTime;

        // Calcola default
        Calendar res = (Calendar)beginTime.clone();
        // The default is a fresh clone on each call, e.g. a 10:00 start gives 10:30, and changing
        // it does not alter the event.
        res.add(Calendar.MINUTE, DEFAULT_DURATION);

        return res;
    }

    //**********************************************************************************************

    public void setEndTime(Calendar day) {
        // null is accepted and brings back the computed default end.
        endTime = day;

        // A start later than the new end is set in place to the end; beginTime is never null here,
        // because the constructors and setBeginTime always give it a value.
        if(endTime != null && beginTime.after(endTime))
            beginTime.setTimeInMillis(endTime.getTimeInMillis());
    }

    //**********************************************************************************************

    public boolean isStored() {
        // Zero and negative ids both count as not stored.
        return id > 0L;
    }

    //**********************************************************************************************

    public CalendarEvent copy() {
        CalendarEvent nce;

        try {
            // Object.clone is shallow, so beginTime and endTime are cloned too. In-place changes,
            // like those made by setBeginTime and setEndTime, then reach only one event.
            nce = (CalendarEvent)clone();
            nce.beginTime = (Calendar)beginTime.clone();
            if(endTime != null)
                nce.endTime = (Calendar)endTime.clone();
        }
        catch(CloneNotSupportedException e) {
            e.printStackTrace();
            // Not reached because the class implements Cloneable; it would hand back this same
            // event.
            nce = this;
        }

        return nce;
    }

}
