/*
 * Shows a month calendar above a list of the events for the selected day, and opens a secondary
 * screen to add or edit an event. onCreateView builds the views and puts a CaldroidAgendaFragment
 * into the calendar container. A date tap stores the day in dataSelezionata and calls aggiornaUI,
 * which marks that date and rebuilds the list from the application's event store. The list is also
 * rebuilt on resume, after a secondary screen returns, and when a calendar-events-updated
 * broadcast arrives while the fragment is attached.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.norleria.iobstetrics.data.CalendarEvent;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AgendaFragment extends SecondaryFragment {
	
	/*
	 * Views
	 */
	View view;
	private Button addEvent;
	private LinearLayout containerAppuntamenti;
	/**
	 * A new instance is created on each onCreateView, and the field stays null until the first
	 * call, which is why the receiver checks it.
	 */
	private CaldroidAgendaFragment caldroidFragment;
	
	/*
	 * Tracking vars
	 */
	private Calendar dataSelezionata = Calendar.getInstance();
	
	/**
	 * Receiver to handles Calendar events updates
	 */
	private UpdateReceiver updateReceiver;
	
	/*
	 * Lifecycle Methods
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		updateReceiver = new UpdateReceiver();
		// The receiver lives for the whole attachment, so a broadcast can arrive before
		// onCreateView has built the views; UpdateReceiver guards against that.
		activity.registerReceiver(updateReceiver, new IntentFilter(OBApp.ACTION_CALENDAR_EVENTS_UPDATED));
	}
	
	@Override
	public void onDetach() {
		// Undoes the registration made in onAttach, before super.onDetach, while getActivity still
		// returns the host.
		getActivity().unregisterReceiver(updateReceiver);
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_agenda, container, false);
		containerAppuntamenti = (LinearLayout) view.findViewById(R.id.agenda_appuntamenti_lista);
		addEvent = (Button) view.findViewById(R.id.buttonAdd);		

	    caldroidFragment = new CaldroidAgendaFragment();
	    
	    Bundle args = new Bundle();
	    // Weeks start on Monday, and the grid shows only the rows the month needs instead of a
	    // fixed six.
	    args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
	    args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
	    
	    caldroidFragment.setArguments(args);
	    caldroidFragment.setCaldroidListener(new CaldroidListener(){
			@Override
			public void onSelectDate(Date date, View view) {
				System.out.println("CaldroidFragment calls onSelectDate(" + date + ")");
				// The tapped day is kept in the field so the add button and every later refresh
				// use it.
				dataSelezionata.setTime(date);
		        aggiornaUI();
			}
			@Override
			public void onLongClickDate(Date date, View view) {
				
			}
			@Override
			public void onChangeMonth(int month, int year) {
				System.out.println("CaldroidFragment calls onChangeMonth(" + month + ", " + year + ")");
			}
			@Override
			public void onCaldroidViewCreated() {
				System.out.println("CaldroidFragment calls onCaldroidViewCreated()");
			}
	    	
	    });
	    
	    // replace swaps out whatever calendar the container already holds, so re-creating the view
	    // does not stack a second one.
	    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();	    
	    transaction.replace(R.id.agenda_calendario_container, caldroidFragment);
	    transaction.commit();
		
		
		addEvent.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The new event is seeded with the selected day and handed to the editor under the
				// "event" key with REQUEST_NEW.
				CalendarEvent e = new CalendarEvent(dataSelezionata, true);
		        Bundle annotationData = new Bundle();
		        annotationData.putSerializable("event", e);
		        startSecondaryFragmenForResult(CalendarEventFragment.class, CalendarEventFragment.REQUEST_NEW, annotationData);
				
			}
			
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Rebuilding on every resume picks up changes made while another screen was in front.
		aggiornaUI();
		super.onResume();
	}

    @Override
    protected void onSecondaryFragmentResult(Class<? extends SecondaryFragment> fragment, int requestCode, int resultCode,
            Intent data) {
        
        // Refreshes whatever the request or result code is, so an add, an edit and a cancel all
        // redraw the calendar and list.
        aggiornaUI();
        
        super.onSecondaryFragmentResult(fragment, requestCode, resultCode, data);
    }
	
	private void aggiornaUI() {

	    caldroidFragment.clearSelectedDates();
	    // Passing the same date as both start and end marks a single day.
	    caldroidFragment.setSelectedDates(dataSelezionata.getTime(), dataSelezionata.getTime());
	    caldroidFragment.refreshView();
	    
	    aggiornaAppuntamenti(dataSelezionata);
	}
	
	private void aggiornaAppuntamenti(Calendar date) {
		
		// Drops the previous day's rows and dividers before the new ones are added.
		containerAppuntamenti.removeAllViews();
		
		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		List<CalendarEvent> eventi = getApplication().getCalendarEvents(dataSelezionata);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		DateFormat df = Utils.getDateFormat("HH:mm");
		
		// An event's start time turns orange only when this time lies strictly between its begin
		// and end. For example, with an event from 10:00 to 11:00, the time shows orange at 10:30,
		// but not at exactly 10:00, because after() is false there.
		Calendar utcCal = Utils.toUTC(Calendar.getInstance());
		
		for ( final CalendarEvent evento : eventi ) {
			View row = inflater.inflate(R.layout.row_appuntamento, containerAppuntamenti, false);
			TextView tOraInizio = (TextView) row.findViewById(R.id.agenda_row_ora_inizio);
			TextView tTitolo = (TextView) row.findViewById(R.id.agenda_row_titolo);
			
			tTitolo.setText(evento.getTitle());
			
			Calendar inizio = evento.getBeginTime();
			Calendar fine = evento.getEndTime();
			
			tOraInizio.setText(df.format(inizio.getTime()));
			if ( utcCal.after(inizio) && utcCal.before(fine) ) {
				tOraInizio.setTextColor(getResources().getColor(R.color.testi_arancioni));
			}
			
			// Only the title opens the editor, with this row's event and REQUEST_EDIT.
			tTitolo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Bundle annotationData = new Bundle();
			        annotationData.putSerializable("event", evento);
			        startSecondaryFragmenForResult(CalendarEventFragment.class, CalendarEventFragment.REQUEST_EDIT, annotationData);
				}
				
			});
			
			containerAppuntamenti.addView(row, rowLp);
			
			// A divider follows every row, the last one included.
			View divider = new View(getActivity());
			divider.setBackgroundColor(getResources().getColor(R.color.calendar_list_divider));
			LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	                (int) getResources().getDimension(R.dimen.calendario_divider_h));
			containerAppuntamenti.addView(divider, dividerLp);
		}
	}
	
	@Override
	protected String getBannerNameSpace() {
		return "agenda";
	}

	/**
	 * UpdateReceiver
	 * 
	 * Handles event updates
	 *
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the refresh when onCreateView has not yet set these views.
			if ( caldroidFragment != null && containerAppuntamenti != null ) {
				aggiornaUI();
			}
		}
		
	}
}
