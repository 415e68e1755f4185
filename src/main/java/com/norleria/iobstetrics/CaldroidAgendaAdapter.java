/*
 * Fills each Caldroid day cell with the day number and colours, and marks days for which OBApp
 * reports calendar events with a circle icon. Days outside the shown month get the other-month
 * style, today gets its own selector, and every other day gets the default one. Selection state
 * comes from Caldroid's selectedDatesMap, and the icon for a normal day follows that state.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norleria.iobstetrics.widget.CalendarCellView;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class CaldroidAgendaAdapter extends CaldroidGridAdapter {

	private Activity context;
	/**
	 * Application object queried once per cell for the event mark.
	 */
	private OBApp app;
			
	public CaldroidAgendaAdapter(Activity context, int month, int year,	HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
		this.context = context;
		this.app = (OBApp) context.getApplication();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Riuso della cella
	    if (convertView == null)
	        convertView = LayoutInflater.from(context).inflate(R.layout.calendar_cell, null);

	    // Data
	    DateTime dateTime = this.datetimeList.get(position);
	    CalendarCellView cellView = (CalendarCellView) convertView.findViewById(R.id.cell);
	    cellView.setText("" + dateTime.getDay());
	    // A reused cell drops the mark of the day it showed before.
	    cellView.setIconImageResource(0);

	    // month is the month the grid shows; leading and trailing days from other months take the
	    // dimmer style.
	    if (dateTime.getMonth() != month) {
	        cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_bg_other_month));
	        cellView.setTextColor(context.getResources().getColor(R.color.calendar_text_other_month));
	        Calendar c = Calendar.getInstance();
	        // date4j months start at 1 and Calendar months start at 0, hence the minus one.
	        c.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
	        if (app.hasCalendarEvents(c))
	        	cellView.setIconImageResource(R.drawable.calendar_circle_other_month);
	    } else {
	    	if ( DateUtils.isToday(dateTime.getMilliseconds(TimeZone.getDefault())) ) {
	            cellView.setBackgroundResource(R.drawable.calendar_cell_selector_today);
	            // selectedDates is checked for null before the map lookup.
	            cellView.setSelected(selectedDates != null && selectedDatesMap.containsKey(dateTime));
	            cellView.setTextColor(context.getResources().getColorStateList(R.drawable.calendar_text_today_selector));
		        Calendar c = Calendar.getInstance();
		        c.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
		        if (app.hasCalendarEvents(c))
		        	cellView.setIconImageResource(R.drawable.calendar_circle_selected);
	        } else {
	            cellView.setBackgroundResource(R.drawable.calendar_cell_selector_default);
	            cellView.setSelected(selectedDates != null && selectedDatesMap.containsKey(dateTime));
	            cellView.setTextColor(context.getResources().getColorStateList(R.drawable.calendar_text_selector));
		        Calendar c = Calendar.getInstance();
		        c.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
		        // The circle follows the selection state set just above, so a selected day gets
		        // the selected circle.
		        if (app.hasCalendarEvents(c))
		        	cellView.setIconImageResource(cellView.isSelected() ? R.drawable.calendar_circle_selected : R.drawable.calendar_circle_unselected);
	        }
	    }

	    // Runs last, so Caldroid's custom per-date resources override the defaults set here.
	    setCustomResources(dateTime, convertView, cellView);
	    return convertView;
	}	
	
}
