/*
 * Date and measurement helpers for pregnancy dating. Dates are normalized to midnight UTC through
 * today() and cloneUTC, so day counts come out as whole days. The due date and last-period date
 * are derived from each other with a fixed 280-day term, or from a CRL table indexed by week and
 * day. Most calculations work on clones of their inputs, but toDateOnly and toUTC change the
 * calendar they receive. toFloatValue, toIntValue and parseDate fall back to 0 or null instead of
 * throwing, while getCalendarFromMillisString lets its parse error propagate.
 */
package com.norleria.iobstetrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norleria.ads.ObAdvice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    /**
     * 280 days is DURATA_GESTAZIONE_IN_SETT weeks times 7; calculateDataParto adds it and
     * getUltimaMestruazioneFromDataParto subtracts it.
     */
    public static final int DURATA_GESTAZIONE_IN_GIORNI = 280;
    public static final int DURATA_GESTAZIONE_IN_SETT = 40;

    /**
     * Indexed [week][day 0 to 6]. A 0 entry means no value for that day, which covers weeks 0 to
     * 5, the first two days of week 6 and the last three days of week 13. Every row needs 7
     * columns because the reverse lookup loops j below 7.
     */
    private static final float crl[][] = {
            { 0,0,      0,0,    0,0,    0 },
            { 0,0,      0,0,    0,0,    0 },
            { 0,0,      0,0,    0,0,    0 },
            { 0,0,      0,0,    0,0,    0 },
            { 0,0,      0,0,    0,0,    0 },
            { 0,0,      0,0,    0,0,    0 },
            { 0,0,      6,6.5F, 6.7F,7, 8 },
            { 9.3F,10.3F, 11.8F,12.8F, 13.4F,15.4F, 15.4F },
            { 17,19.5F,  19.4F,20.4F, 20.9F,21.3F, 23.2F },
            { 25.4F,25.8F, 26.7F,27, 30,31.3F, 32.5F },
            { 33,33.8F,  35.2F,36, 37.3F,40.1F, 41.7F },
            { 43.4F,43.6F, 47.5F,48.8F, 49,54,  56.2F },
            { 56.8F,58.3F, 59.4F,62.6F, 63.5F,66.5F, 67.7F },
            { 69.7F,72.5F, 73,77,  0,0,    0 }
    };

    public static float getCrl(int settimana, int giorno) {
        // Out-of-range indices give 0, the same value as an undefined entry, so callers cannot
        // tell the two apart.
        if (settimana < 0 || giorno < 0 ||
                settimana >= crl.length || giorno >= crl[settimana].length)
            return 0; // Crl undefined
        return crl[settimana][giorno];
    }

    public static Calendar getCalendarFromMillisString(String millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Long.parseLong throws NumberFormatException for text that is not a decimal count of
        // epoch milliseconds, and the exception reaches the caller.
        calendar.setTimeInMillis(Long.parseLong(millis));
        return calendar;
    }

    public static Calendar getUltimaMestruazioneFromCrl(float crl) {
        return getUltimaMestruazioneFromCrl(crl, today());
    }

    /**
     * Finds the table cell equal to crl, or else the nearest one, and goes back from oggi by that
     * many days. For example, 20.4 matches week 8 day 3 exactly, so 7*8+3 = 59 days are
     * subtracted; 21.0 matches nothing, and its nearest cell is 20.9 at week 8 day 4, giving 60
     * days.
     */
    public static Calendar getUltimaMestruazioneFromCrl(float crl, Calendar oggi) {
        // Working on a clone leaves oggi unchanged, and a crl of 0 or below returns that day
        // itself.
        Calendar result = cloneUTC(oggi);
        if (crl <= 0)
            return result;

        boolean exactMatch = false;
        int settimana = 0, giorno = 0;
        // Because this starts at 100, a crl more than 100 away from every entry matches nothing
        // and keeps week 0 day 0, so the result is oggi unchanged.
        float minDelta = 100;
        for (int i = 0; i < Utils.crl.length; i++) {
            for (int j = 0; j < 7; j++) {
                // Undefined entries match nothing, so a CRL of 3 mm or less takes the first defined one.
                if (Utils.crl[i][j] == 0)
                    continue;
                if (Utils.crl[i][j] == crl) {
                    exactMatch = true;
                    settimana = i;
                    giorno = j;
                    break;
                }
                // Strict less-than keeps the earlier cell when two cells are equally near.
                if (Math.abs(Utils.crl[i][j] - crl) < minDelta) {
                    minDelta = Math.abs(Utils.crl[i][j] - crl);
                    settimana = i;
                    giorno = j;
                }
            }

            // The inner break only leaves the day loop; this check stops the week loop too.
            if (exactMatch)
                break;
        }

        int gestAlMomento = 7*settimana + giorno;
        result.add(Calendar.DAY_OF_MONTH, -gestAlMomento);
        return result;
    }

    public static Calendar getUltimaMestruazioneFromDataParto(Calendar dataParto) {
        Calendar result = cloneUTC(dataParto);
        result.add(Calendar.DAY_OF_MONTH, -DURATA_GESTAZIONE_IN_GIORNI);
        return result;
    }

    /**
     * Mutates and returns the given calendar, clearing the time in its own time zone; null is
     * passed through.
     */
    public static Calendar toDateOnly(Calendar dateTime) {
        if (dateTime != null) {
            dateTime.set(Calendar.HOUR_OF_DAY, 0);
            dateTime.set(Calendar.MINUTE, 0);
            dateTime.set(Calendar.SECOND, 0);
            dateTime.set(Calendar.MILLISECOND, 0);
        }
        return dateTime;
    }
    
    /**
     * Keeps the wall-clock fields but moves them into UTC, so the instant shifts by the zone's
     * offset: 10:00 at UTC+2 becomes 10:00 UTC. The argument is changed in place, and if reparsing
     * fails it is left as it was.
     */
    public static Calendar toUTC(Calendar calendar) {
    	if (calendar != null) {
    		TimeZone utc = TimeZone.getTimeZone("UTC");
    		SimpleDateFormat formatSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		formatSource.setTimeZone(calendar.getTimeZone());
    		SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		formatUTC.setTimeZone(utc);
    		
    		try {
				Date date = formatUTC.parse(formatSource.format(calendar.getTime()));				
				calendar.setTimeZone(utc);
				calendar.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}    	
    	return calendar;
    }

    public static DateFormat getDateFormat(String formatString) {
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Both dates are cut to midnight UTC of their calendar day, so the difference is a whole
     * number of days. The result is negative when c2 is before c1.
     */
    public static int daysBetweenDates(Calendar c1, Calendar c2) {
        Calendar dayCalendar1 = cloneUTC(c1);
        Calendar dayCalendar2 = cloneUTC(c2);
        long aux = dayCalendar2.getTimeInMillis() - dayCalendar1.getTimeInMillis();
        return (int) (aux / (1000 * 60 * 60 * 24));
    }

    public static int weeksBetweenDates(Calendar c1, Calendar c2) {
        // Integer division truncates toward zero, so 13 days give 1 week and -13 days give -1.
        return daysBetweenDates(c1, c2) / 7;
    }

    public static int daysToToday(Calendar calendar) {
        return daysBetweenDates(calendar, today());
    }

    public static int weeksToToday(Calendar calendar) {
        return weeksBetweenDates(calendar, today());
    }

    /**
     * Splits days into weeks and leftover days, so 17 gives "2 <weeks_short> 3 <days_short>". A
     * zero part is dropped, so 14 leaves a trailing space after the weeks, while 0 spells out both
     * zeros. Negative input gives negative parts: -10 gives -1 weeks and -3 days.
     */
    public static String formattedPeriod(Context context, int days) {
        int weeks = 0;
        int numDays = 0;
        String versoSettimane = "";
        String versoGiorni = "";

        weeks = days / 7;
        numDays = days % 7;

        if (weeks != 0) {
            versoSettimane = weeks + " " + context.getResources().getText(R.string.weeks_short) + " ";
        }
        if (numDays != 0) {
            versoGiorni = numDays + " " + context.getResources().getText(R.string.days_short);
        }

        if (weeks == 0 && numDays == 0)
            return 0 + " " + context.getResources().getText(R.string.weeks_short) + " " + 0 + " " + context.getResources().getText(R.string.days_short);
        else
            return versoSettimane + versoGiorni;
    }

    public static String formattedPeriodBetweenDates(Context context, Calendar c1, Calendar c2) {
        return formattedPeriod(context, daysBetweenDates(c1, c2));
    }

    /**
     * Sets local midnight, formats it in the default zone, then parses the same text as UTC, which
     * gives today's local date at midnight UTC. If parsing fails, local midnight in the default
     * zone is returned.
     */
    public static Calendar today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat formatSource = new SimpleDateFormat();
        SimpleDateFormat formatUTC = new SimpleDateFormat();
        formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = formatUTC.parse(formatSource.format(today.getTime()));
            today.setTimeZone(TimeZone.getTimeZone("UTC"));
            today.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return today;
    }

    /**
     * Adds 280 days after normalizing to midnight UTC, so the input calendar is not modified.
     */
    public static Calendar calculateDataParto(Calendar dataUltimaMestruazione) {
        Calendar result = cloneUTC(dataUltimaMestruazione);
        result.add(Calendar.DAY_OF_MONTH, DURATA_GESTAZIONE_IN_GIORNI);
        return result;
    }

    /**
     * The text is read as UTC; today() only supplies the Calendar object, and setTime replaces its
     * time. Returns null, not today, when the text does not match format.
     */
    public static Calendar parseDate(String time, String format) {
        Calendar calendar = today();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        Calendar result = null;
        try {
            date = sdf.parse(time);
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            result = calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts days from the start date to today: below 93 is trimester 1, 93 to 184 is 2, and 185
     * or more is 3, so 100 days gives 2. A future start date gives a negative count and so
     * trimester 1.
     */
    public static int getTrimestre(Calendar inizioGestazione) {
        int days = daysToToday(inizioGestazione);

        if (days < 93)
            return 1;
        else if (days < 185)
            return 2;
        else
            return 3;
    }

    /**
     * Null or unparseable text gives 0, which cannot be told apart from a real 0.
     */
    public static float toFloatValue(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same fallback to 0 as toFloatValue.
     */
    public static int toIntValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    // Will be at Midnight UTC  
    private static Calendar cloneUTC(Calendar source) {
        // Reads year, month and day as seen in source's own time zone and writes them onto a
        // calendar from today(), which carries UTC and zero milliseconds. The set call also zeroes
        // hours, minutes and seconds.
        Calendar utc = today();
        utc.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        return utc;
    }
    
    public static Bitmap getObAdviceBitmap(ObAdvice advice) {
        // BitmapFactory.decodeFile returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(advice.getImageUri().getPath());
    }
}
