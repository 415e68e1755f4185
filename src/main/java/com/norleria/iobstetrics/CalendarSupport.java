/*
 * Reads and opens events of the device calendar through its content provider and the calendar
 * app's intents. A static block fills in URIs, column names and extra keys once: the
 * CalendarContract constants from Ice Cream Sandwich on, otherwise literal strings for the older
 * provider paths. getDailyEvents queries the instances table for one day and turns each row into
 * an EventInfo. showCalendar, showEvent and insertEvent build view or insert intents from the same
 * URIs, and insertEvent falls back to showCalendar when no app handles the insert.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarSupport {
    
    /**
     * Public and mutable, but assigned only in the static block when the class is first used.
     */
    public static Uri CALENDAR_CONTENT_URI;
    public static Uri EVENTS_CONTENT_URI;
    public static Uri INSTANCES_CONTENT_URI;
    public static String EVENT_TITLE;
    public static String INSTANCE_EVENT_ID;
    public static String INSTANCE_BEGIN;
    public static String INSTANCE_END;
    public static String INSTANCE_QUERY_ORDER;
    public static String EXTRA_EVENT_BEGIN_TIME;
    public static String EXTRA_EVENT_END_TIME;
    
    static {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

    		CALENDAR_CONTENT_URI = android.provider.CalendarContract.CONTENT_URI;
    		EVENTS_CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;
    		INSTANCES_CONTENT_URI = android.provider.CalendarContract.Instances.CONTENT_URI;
    		EVENT_TITLE = android.provider.CalendarContract.Events.TITLE;
    		EXTRA_EVENT_BEGIN_TIME = android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME;
    		EXTRA_EVENT_END_TIME = android.provider.CalendarContract.EXTRA_EVENT_END_TIME;
    		INSTANCE_EVENT_ID = android.provider.CalendarContract.Instances.EVENT_ID;
    		INSTANCE_BEGIN = android.provider.CalendarContract.Instances.BEGIN;
    		INSTANCE_END = android.provider.CalendarContract.Instances.END;
    		INSTANCE_QUERY_ORDER = INSTANCE_BEGIN + " ASC";
            
    	} else {
    		
    		// From Froyo the provider lives under com.android.calendar; before that its authority
    		// is plain calendar.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    			CALENDAR_CONTENT_URI = Uri.parse("content://com.android.calendar");
    			EVENTS_CONTENT_URI = Uri.parse("content://com.android.calendar/events");
    			INSTANCES_CONTENT_URI = Uri.parse("content://com.android.calendar/instances/when");    			
    		} else {
    			CALENDAR_CONTENT_URI = Uri.parse("content://calendar");
    			EVENTS_CONTENT_URI = Uri.parse("content://calendar/events");
    			INSTANCES_CONTENT_URI = Uri.parse("content://calendar/instances/when");    			
    		}
    		
    		EVENT_TITLE = "title";
    		INSTANCE_EVENT_ID = "event_id";
    		INSTANCE_BEGIN = "begin";
    		INSTANCE_END = "end";
    		INSTANCE_QUERY_ORDER = INSTANCE_BEGIN + " ASC";
    		EXTRA_EVENT_BEGIN_TIME = "beginTime";
    		EXTRA_EVENT_END_TIME = "endTime";
    	}
    }

    /**
     * Returns instances that overlap the calendar day of the given time, sorted by begin time; an
     * empty list when there are none or the query gives no cursor.
     */
    public static List<EventInfo> getDailyEvents(Context context, Calendar calendar) {
        // Query all events in this date range.
    	
    	List<EventInfo> events = new ArrayList<EventInfo>();
    	
    	// The clone leaves the caller's Calendar unchanged by the conversions.
    	calendar = Utils.toDateOnly(Utils.toUTC((Calendar) calendar.clone()));
    	// The window runs from one millisecond after the day's start to one millisecond before the
    	// next day: a day starting at 0 gives 1 to 86,399,999.
    	final long startMillis = calendar.getTimeInMillis() + 1;
    	final long endMillis = startMillis + DateUtils.DAY_IN_MILLIS - 2;
    	
    	final String[] columns = new String[] {
                INSTANCE_EVENT_ID,
                EVENT_TITLE,
                INSTANCE_BEGIN,
                INSTANCE_END
        };
    	
    	Uri.Builder builder = INSTANCES_CONTENT_URI.buildUpon();
    	// The begin and end millis become two path segments after instances/when, which is how
    	// this table takes its time range.
    	ContentUris.appendId(builder, startMillis);
    	ContentUris.appendId(builder, endMillis);
    	Uri uriEventsByStartDateRange = builder.build();
    	
    	Cursor cur = context.getContentResolver().query(uriEventsByStartDateRange, columns, null, null, INSTANCE_QUERY_ORDER);
    	while (cur != null && cur.moveToNext()) {
    		// Indices follow the columns array: 0 event id, 1 title, 2 begin, 3 end; a null end
    		// gives an EventInfo without an end time.
    		if (cur.isNull(3)) {
    			events.add(new EventInfo(cur.getLong(0), cur.getString(1), cur.getLong(2)));
    		} else {
    			events.add(new EventInfo(cur.getLong(0), cur.getString(1), cur.getLong(2), cur.getLong(3)));
    		}
    	}   
    	if (cur != null)
    		cur.close();
    	
    	return events;
    }
    
    public static void showCalendar(Activity activity) {
    	showCalendar(activity, null);
    }
    
    /**
     * A null timeSpec opens the calendar at the current time.
     */
    public static void showCalendar(Activity activity, Calendar timeSpec) {
    	if (timeSpec == null)
    		timeSpec = Calendar.getInstance();
        	
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	
    	// Builds a URI of the form calendar root, then time, then the millis; no handler is caught
    	// here, so a missing calendar app raises ActivityNotFoundException.
    	Uri uri = CALENDAR_CONTENT_URI.buildUpon().appendPath("time").build();    	
    	intent.setData(ContentUris.withAppendedId(uri, timeSpec.getTimeInMillis()));
    	activity.startActivity(intent);
    }
    
    public static void showEvent(Activity activity, CalendarSupport.EventInfo event) {
    	try {
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	
	        Uri uri = ContentUris.withAppendedId(EVENTS_CONTENT_URI, event.getEventId());
	        intent.setData(uri);
	        intent.putExtra(EXTRA_EVENT_BEGIN_TIME, event.getBeginTime().getTimeInMillis());
	        // The end extra is sent only when the event has an end time.
	        if (event.getEndTime() != null)
	        	intent.putExtra(EXTRA_EVENT_END_TIME, event.getEndTime().getTimeInMillis());
	        activity.startActivity(intent);
    	} catch (ActivityNotFoundException e) {}
    }
    
    public static void insertEvent(Activity activity, Calendar timeSpec) {
        try {
        	Intent intent = new Intent(Intent.ACTION_INSERT);
        	intent.setData(EVENTS_CONTENT_URI);
        	// timeSpec must be non-null, as its millis are read directly.
        	intent.putExtra(EXTRA_EVENT_BEGIN_TIME, timeSpec.getTimeInMillis());
        	activity.startActivity(intent);
        	
        } catch (ActivityNotFoundException e) {
        	// When no app can insert events, the calendar is opened at the same time instead.
        	showCalendar(activity, timeSpec);
        }
    }
    
    /**
     * One event instance read from the provider; endTime is null when the row had no end.
     */
    public static class EventInfo implements Serializable {
        
    	private long eventId;
        private String title;
        private Calendar beginTime;
        private Calendar endTime;
        
        public EventInfo(long eventId, String title, long beginTime) {
        	this(eventId, title, createCalendar(beginTime), null);
        }
        
        public EventInfo(long eventId, String title, long beginTime, long endTime) {
        	this(eventId, title, createCalendar(beginTime), createCalendar(endTime));
        }
        
        private EventInfo(long eventId, String title, Calendar beginTime, Calendar endTime) {
            this.eventId = eventId;
            this.title = title;
            this.beginTime = beginTime;
            this.endTime = endTime;
        }
        
        public long getEventId() {
			return eventId;
		}

		public String getTitle() {
			return title;
		}

		public Calendar getBeginTime() {
			return beginTime;
		}

		public Calendar getEndTime() {
			return endTime;
		}

		/**
		 * Converts epoch millis to a Calendar in the default time zone and locale.
		 */
		private static final Calendar createCalendar(long time) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			return calendar;
        }
    }
    
}
