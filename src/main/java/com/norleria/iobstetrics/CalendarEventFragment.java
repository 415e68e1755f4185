/*
 * Edits one calendar event. The title and description fields write into the event as the user
 * types. The two date fields open a wheel picker of day, hour and minute instead of the soft
 * keyboard. bindDatePicker rebuilds the three wheel adapters around the chosen field's date and
 * attaches a listener that writes the wheels' value back to the begin or end time, then redraws
 * every field through refreshView. The Done button validates the title, copies trimmed text into
 * the event and saves it through the application object.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.norleria.iobstetrics.data.CalendarEvent;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CalendarEventFragment extends SecondaryFragment {

	public static final String EXTRA_EVENT = "event";
	public static final int REQUEST_NEW = 0;
	public static final int REQUEST_EDIT = 1;
	
	/**
	 * The single instance that the text watchers, the wheel listener, refreshView and saveEvent
	 * all read and write.
	 */
	private CalendarEvent event = null;	
	/**
	 * Day, month and four-digit year, then 24-hour time; used by refreshView for both date fields.
	 */
	private String dateFormat = "dd/MM/yyyy HH:mm";
	
	/**
	 * The three wheels are shared by the begin and end fields, and are bound to one of them at a
	 * time.
	 */
	private WheelView days = null;
	private WheelView hours = null;
	private WheelView minutes = null;
	
	private EditText titolo = null;
	private EditText descrizione = null;
	private EditText dataInizio = null;
	private EditText dataFine = null;
	
	private TextView lastBoundDatepicker = null;
	/**
	 * Kept so that the next bind can detach this listener before it attaches its own.
	 */
	private OnWheelChangedListener dateChangeListener = null;
	/**
	 * Loaded once here and played each time setDatePickerVisibility shows the picker.
	 */
	private Animation dateKeyboardInAnimation;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dateKeyboardInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.keyboard_in);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The fragment needs an arguments bundle; when it holds no event under EXTRA_EVENT, a new
		// blank event is edited instead.
		event = (CalendarEvent) getArguments().getSerializable(EXTRA_EVENT);
		
		if (event == null)
			event = new CalendarEvent();
				
		View view = inflater.inflate(R.layout.fragment_calendar_event, container, false);
		
		days = (WheelView) view.findViewById(R.id.dkWheelDays);
		hours = (WheelView) view.findViewById(R.id.dkWheelHours);
		minutes = (WheelView) view.findViewById(R.id.dkWheelMinutes);
		
		titolo = (EditText) view.findViewById(R.id.calendar_event_title);
		descrizione = (EditText) view.findViewById(R.id.calendar_event_descrizione);
		
		dataInizio = (EditText) view.findViewById(R.id.calendar_event_data_start);
		dataFine = (EditText) view.findViewById(R.id.calendar_event_data_end);
		
		view.findViewById(R.id.buttonAnnulla).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		view.findViewById(R.id.buttonFatto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The screen closes only when the save reports success; after a validation error
				// it stays open and shows the error on the field.
				if (saveEvent()) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});		

		// The event stays in step with every keystroke because refreshView, run after each wheel
		// move, rewrites the fields from the event; without this, typed text would be replaced by
		// the old value.
		descrizione.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				event.setDescription(s.toString());				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		titolo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				event.setTitle(s.toString());				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The click and focus handlers both open the picker: tapping a field that already has
		// focus brings no focus change, so the click is what reopens a picker hidden by Back.
		dataInizio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMainActivity().closeSoftKeyboard();
				setDatePickerVisibility(true);
				// Passing 365 days before and after gives a day wheel of 731 entries centred on
				// the begin time.
				bindDatePicker(dataInizio, 365, 365, event.getBeginTime());
			}
		});
        
        dataInizio.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getMainActivity().closeSoftKeyboard();
					setDatePickerVisibility(true);
					bindDatePicker(dataInizio, 365, 365, event.getBeginTime());
				} else {
					// Moving focus away from the field hides the picker.
					setDatePickerVisibility(false);
				}
			}
			
		});
        
        // With no input type the field accepts no typing, so its value comes only from the wheels.
        dataInizio.setInputType(InputType.TYPE_NULL);
        
        dataFine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMainActivity().closeSoftKeyboard();
				setDatePickerVisibility(true);
				bindDatePicker(dataFine, 365, 365, event.getEndTime());
			}
		});

        dataFine.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getMainActivity().closeSoftKeyboard();
					setDatePickerVisibility(true);
					bindDatePicker(dataFine, 365, 365, event.getEndTime());
				} else {
					setDatePickerVisibility(false);
				}
			}

		});
        
        dataFine.setInputType(InputType.TYPE_NULL);
        
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fills all four fields from the event each time the fragment comes back to the
		// foreground.
		refreshView();
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns true only when a visible picker was hidden, so the press is consumed just in
		// that case.
		return setDatePickerVisibility(false);
	}
	
	/**
	 * Copies the text with surrounding spaces removed, unlike the watchers' untrimmed copies;
	 * saveEvent calls this just before saving.
	 */
	public void setEvent() {
		event.setTitle(titolo.getText().toString().trim());
		event.setDescription(descrizione.getText().toString().trim());
	}
	
	/**
	 * Both begin and end times must be set, since each is formatted through getTime().
	 */
	private void refreshView() {
		DateFormat df = Utils.getDateFormat(dateFormat);
		titolo.setText(event.getTitle());
		descrizione.setText(event.getDescription());
		dataInizio.setText(df.format(event.getBeginTime().getTime()));
		dataFine.setText(df.format(event.getEndTime().getTime()));
	}
	
	/**
	 * Returns whether the visibility changed; the slide-in animation plays only when showing, and
	 * hiding is immediate.
	 */
	private boolean setDatePickerVisibility(boolean visible) {
		View datepicker = getView().findViewById(R.id.calendar_datepicker);
		if (visible && datepicker.getVisibility() != View.VISIBLE) {
			datepicker.startAnimation(dateKeyboardInAnimation);
			datepicker.setVisibility(View.VISIBLE);
			return true;
		} else if (!visible && datepicker.getVisibility() != View.GONE) {
			datepicker.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the three wheels around value for the given field, and the day wheel spans daysBefore
	 * + daysAfter + 1 days.
	 */
	private void bindDatePicker(final TextView view, int daysBefore, int daysAfter, Calendar value) {
		if (view == lastBoundDatepicker)
			return;
		
		// A field without a time starts the wheels on today.
		if (value == null)
			value = Utils.today();
		
		// The listener of the previous bind goes first: its start day is stale, and the wheels'
		// moves below would write that old date back.
		days.removeChangingListener(dateChangeListener);
		hours.removeChangingListener(dateChangeListener);
		minutes.removeChangingListener(dateChangeListener);
		
		// A clone, so clearing its time fields and moving it back does not change the event's own
		// Calendar.
		final Calendar startDate = (Calendar) value.clone();
		startDate.set(Calendar.HOUR, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		// With daysBefore 365 the first wheel item is 365 days before value, so value itself falls
		// on index 365.
		startDate.add(Calendar.DAY_OF_MONTH, -daysBefore);
		days.setViewAdapter(new DaysWheelAdapter(getActivity(), startDate, daysBefore + daysAfter + 1));
		// setCurrentDay both highlights the item and returns its index, which becomes the wheel's
		// position.
		days.setCurrentItem(((DaysWheelAdapter)(days.getViewAdapter())).setCurrentDay(value));
		
		hours.setViewAdapter(new HoursWheelAdapter(getActivity()));
		// The hour and minute wheels start at 0, so the item index equals the hour or minute
		// value.
		hours.setCurrentItem(((HoursWheelAdapter)(hours.getViewAdapter())).setCurrentHours(value.get(Calendar.HOUR_OF_DAY)));
		
		minutes.setViewAdapter(new MinutesWheelAdapter(getActivity()));
		minutes.setCurrentItem(((MinutesWheelAdapter)(minutes.getViewAdapter())).setCurrentMinutes(value.get(Calendar.MINUTE)));
		
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				
				// Only the field that has the focus takes the wheels' date.
				if (!view.hasFocus())
					return;
					
				// The date is rebuilt from scratch on every move: for example day index 365, hour
				// 14 and minute 30 give the starting day plus 365 days, at 14:30:00.000.
				Calendar date = (Calendar) startDate.clone();
				date.add(Calendar.DAY_OF_MONTH, days.getCurrentItem());
				date.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
				date.set(Calendar.MINUTE, minutes.getCurrentItem());
				date.set(Calendar.SECOND, 0);
				date.set(Calendar.MILLISECOND, 0);
				
				// The bound field decides whether the new date becomes the begin or the end time.
				if (view == dataInizio)
					event.setBeginTime(date);
				if (view == dataFine)
					event.setEndTime(date);
				
				refreshView();
			}
		};
		
		days.addChangingListener(listener);
		hours.addChangingListener(listener);
		minutes.addChangingListener(listener);
		// Stored so that the next bind can remove this listener from all three wheels.
		dateChangeListener = listener;
	}
	
	/**
	 * Only the title is required: when it is empty the field gets an error and focus, nothing is
	 * saved and false is returned. Otherwise the result is whatever the application's save
	 * returns.
	 */
	private boolean saveEvent() {
		boolean cancel = false;
		View focusView = null;
		if (TextUtils.isEmpty(titolo.getText().toString())) {
			titolo.setError(getString(R.string.dati_paziente_input_not_valid));
			focusView = titolo;
			cancel = true;
		}
		
		if (cancel) {
			focusView.requestFocus();
			return false;
		} else {
			setEvent();
			return ((OBApp) getActivity().getApplication()).saveCalendarEvent(event);
		}
	}
	
	/**
	 * Day wheel labels for a run of consecutive days, with the item chosen by setCurrentDay drawn
	 * in the highlight colour.
	 */
	private static class DaysWheelAdapter extends ArrayWheelAdapter<String> {
		
		/**
		 * Static and shared by every instance; shows the day, abbreviated month name and year.
		 */
		private static DateFormat df = Utils.getDateFormat("dd MMM yyyy");
		private long startDate;
		private int highlightItem;
		private int drawingItem;
		int highlightColor;
		
		public DaysWheelAdapter(Context context, Calendar startDate, int count) {
			super(context, createItems(startDate, count));
			this.startDate = startDate.getTimeInMillis();
			highlightItem = -1;
			drawingItem = -1;
			highlightColor = context.getResources().getColor(R.color.wheel_highlight_text);
			setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}
		
		/**
		 * Label i is startDate plus i whole days of milliseconds; the long cast matters because in
		 * int arithmetic i times 86,400,000 overflows once i passes 24.
		 */
		private static String []createItems(Calendar startDate, int count) {
			String[] items = new String[count];
			long offset = startDate.getTimeInMillis();
			for (int i = 0; i < count; ++i)
				items[i] = df.format(new Date((long)i * 24L * 60L * 60L * 1000L + offset)); 
			return items;
		}
		
		public int setCurrentDay(Calendar day) {			
			// Whole days between startDate and day, rounded toward zero and clamped to the first
			// and last items: a day 365 days and 14 hours after startDate gives 365, and one
			// before startDate gives 0.
			highlightItem = Math.min(Math.max((int)((day.getTimeInMillis() - startDate) / (1000L * 60L * 60L * 24L)), 0), getItemsCount() - 1);
			notifyDataChangedEvent();
			return highlightItem;
		}
		
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
			// drawingItem holds the index being drawn only while getItem runs, so only the
			// highlighted item's label gets the colour.
			if (drawingItem == highlightItem)
				view.setTextColor(highlightColor);
		}
		
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The base getItem styles the view through configureTextView, which reads this index,
			// then it is set back to -1.
			drawingItem = index;
			View view = super.getItem(index, cachedView, parent);
			drawingItem = -1;
			return view;
		}
	}
	
	/**
	 * Hour wheel from 0 to 23, where item index and hour are the same number.
	 */
	private static class HoursWheelAdapter extends NumericWheelAdapter {
		
		private int highlightItem;
		private int drawingItem;
		int highlightColor;
		
		public HoursWheelAdapter(Context context) {
			super(context, 0 , 23);
			highlightItem = -1;
			drawingItem = -1;
			highlightColor = context.getResources().getColor(R.color.wheel_highlight_text);
			setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}
		
		/**
		 * Highlights the given hour and returns it unchanged, as it is also the wheel position.
		 */
		public int setCurrentHours(int hour) {
			highlightItem = hour;
			notifyDataChangedEvent();
			return highlightItem;
		}
		
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
			if (drawingItem == highlightItem)
				view.setTextColor(highlightColor);
		}
		
		public View getItem(int index, View cachedView, ViewGroup parent) {
			drawingItem = index;
			View view = super.getItem(index, cachedView, parent);
			drawingItem = -1;
			return view;
		}
	}
	
	/**
	 * Minute wheel from 0 to 59, where item index and minute are the same number.
	 */
	private static class MinutesWheelAdapter extends NumericWheelAdapter {
		
		private int highlightItem;
		private int drawingItem;
		int highlightColor;
		
		public MinutesWheelAdapter(Context context) {
			super(context, 0 , 59);
			highlightItem = -1;
			drawingItem = -1;
			highlightColor = context.getResources().getColor(R.color.wheel_highlight_text);
			setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}
		
		/**
		 * Highlights the given minute and returns it unchanged, as it is also the wheel position.
		 */
		public int setCurrentMinutes(int minute) {
			highlightItem = minute;
			notifyDataChangedEvent();
			return highlightItem;
		}
		
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
			if (drawingItem == highlightItem)
				view.setTextColor(highlightColor);
		}
		
		public View getItem(int index, View cachedView, ViewGroup parent) {
			drawingItem = index;
			View view = super.getItem(index, cachedView, parent);
			drawingItem = -1;
			return view;
		}
	}
	
}
