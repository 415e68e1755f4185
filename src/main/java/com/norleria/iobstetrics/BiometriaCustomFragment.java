/*
 * Shows a fetal biometry table for one pregnancy week from 17 to 42, with 5th, 50th and 95th
 * values for four measurements taken from a BiometriaCustom object. The week is picked with a
 * vertical seek bar whose progress is the week minus 17, or with prev and next buttons. Each
 * change redraws the numbered thumb, the fetus picture and the table through updateBiometria. When
 * the EXTRA_FROM_PAZIENTE argument is true, the values can be edited in
 * DatiBiometriaCustomFragment, and the current object is returned as an OK result on close or
 * back.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norleria.iobstetrics.data.BiometriaCustom;
import com.norleria.iobstetrics.widget.VerticalSeekBar;

public class BiometriaCustomFragment extends SecondaryFragment {

	/**
	 * Bundle extras
	 */
	public static final String EXTRA_BIOMETRIA_CUSTOM = "com.norleria.iobstetrics.EXTRA_BIOMETRIA_CUSTOM";
	/**
	 * Argument flag that turns on editing and returning the result.
	 */
	public static final String EXTRA_FROM_PAZIENTE = "com.norleria.iobstetrics.EXTRA_FROM_PAZIENTE";
	
	/**
	 * Request IDs
	 */
	private static final int REQUEST_EDIT_BIOMETRIA = 100;
	
	/**
	 * Constants
	 */
	private static final int FIRST_WEEK = 17;
	/**
	 * The range 17..42 gives a seek bar maximum of 25, which means 26 positions.
	 */
	private static final int LAST_WEEK = 42;
	
	/**
	 * UI components
	 */
	private VerticalSeekBar seekbar = null;
	
	/**
	 * Biometry data
	 */
	private BiometriaCustom biometria;
	
	/**
	 * Tracks current week of pregnancy
	 */
	private int week;
	
	/**
	 * From paziente flag: when set, the biometry can be edited and
	 * is returned as result on close
	 */
	private boolean fromPaziente;
	
	/*
	 * Lifecycle methods
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
        // Defaults to read-only when the fragment is created without arguments.
        fromPaziente = false;
		
        if ( args != null ) {
        	fromPaziente = args.getBoolean(EXTRA_FROM_PAZIENTE, false);
        	biometria = (BiometriaCustom) args.getSerializable(EXTRA_BIOMETRIA_CUSTOM);
        }
        
        // Falls back to an empty object, so updateBiometria always has data to read.
        if ( biometria == null )
        	biometria = new BiometriaCustom();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Reset on each view creation, then taken from the "week" argument and clamped to the
		// range: 12 becomes 17, 45 becomes 42, and 30 stays 30.
		week = FIRST_WEEK;
        if ( hasRequest() ) {
            Bundle args = getArguments();
            int settimana = args.getInt("week", FIRST_WEEK);
            week = Math.min(Math.max(settimana, FIRST_WEEK), LAST_WEEK);
        }
		
		View view = inflater.inflate(R.layout.fragment_biometria_custom, container, false);
		
		seekbar = (VerticalSeekBar) view.findViewById(R.id.biometria_seekbar);
		seekbar.setMax(LAST_WEEK-FIRST_WEEK);
		// This offset is read back and restored in updateThumb each time the thumb image is
		// replaced.
		seekbar.setThumbOffset((int) getResources().getDimension(R.dimen.seekbar_thumb_offset));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Maps progress to a week: 0 gives 17 and 25 gives 42.
				week = progress + FIRST_WEEK;
				updateBiometria(week);
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
		});
		
		view.findViewById(R.id.biometria_prev).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changes only the week and the seek bar position; the table itself is redrawn
				// through updateBiometria.
				if ( week > FIRST_WEEK ) {
					week--;
					seekbar.setProgressAndThumb(week-FIRST_WEEK);
				}
			}
			
		});
		
		view.findViewById(R.id.biometria_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( week < LAST_WEEK ) {
					week++;
					seekbar.setProgressAndThumb(week-FIRST_WEEK);
				}
			}
			
		});
		
		// Info button
		view.findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InfoDialog info = new InfoDialog(getActivity(), getString(R.string.biometria_custom_info_title),
						getString(R.string.biometria_custom_info_content));
				info.show();
			}
		});
		
		// Exit button
		view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// A result is set only in patient mode; otherwise the screen closes without one.
				if ( fromPaziente ) {
					Intent data = new Intent();
					data.putExtra(EXTRA_BIOMETRIA_CUSTOM, biometria);
					setResult(Activity.RESULT_OK, data);
				}
				
				finish();
			}
		});
		
		// Edit button
		if ( fromPaziente ) {
			view.findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putSerializable(EXTRA_BIOMETRIA_CUSTOM, biometria);
					startSecondaryFragmenForResult(DatiBiometriaCustomFragment.class, REQUEST_EDIT_BIOMETRIA, data);
				}
			});
		}
		else {
			view.findViewById(R.id.buttonEdit).setVisibility(View.GONE);
		}
		
		// The info button starts hidden here, and onResume shows it again only for a request
		// outside patient mode.
		view.findViewById(R.id.buttonInfo).setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if ( hasRequest() ) {
            getView().findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
            if ( !fromPaziente ) {
            	getView().findViewById(R.id.buttonInfo).setVisibility(View.VISIBLE);
            }
        }
		
		// Redrawn here rather than in onCreateView because updateBiometria reads views through
		// getView, which returns null until onCreateView has returned.
		updateBiometria(week);
		seekbar.setProgressAndThumb(week-FIRST_WEEK);
		
	}
	
	/*
	 * Activity Result
	 */
	@Override
	protected void onSecondaryFragmentResult(Class<? extends SecondaryFragment> fragment, int requestCode, int resultCode,
            Intent data) {
		super.onSecondaryFragmentResult(fragment, requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case REQUEST_EDIT_BIOMETRIA:
			if ( resultCode == Activity.RESULT_OK ) {
				// Replaces the data only when the result carries a non-null object, and keeps the
				// current week.
				BiometriaCustom bio = (BiometriaCustom) data.getSerializableExtra(EXTRA_BIOMETRIA_CUSTOM);
				if ( bio != null ) {
					biometria = bio;
					updateBiometria(week);
				}
			}
			break;
		}
	}
	
	@Override
    public boolean onBackPressed() {
	    
	    // Sets the same result as the close button, so leaving with back also returns the edits.
	    if ( fromPaziente ) {
            Intent data = new Intent();
            data.putExtra(EXTRA_BIOMETRIA_CUSTOM, biometria);
            setResult(Activity.RESULT_OK, data);
        }
	    
	    return super.onBackPressed();
	}
	
	/*
	 * UI
	 */
	
	private void updateBiometria(int settimana) {
		
		// Clamps again, so callers outside the seek bar cannot go outside 17..42.
		if ( settimana < FIRST_WEEK ) {
			settimana = FIRST_WEEK;
		}
		if ( settimana > LAST_WEEK ) {
			settimana = LAST_WEEK;
		}
		
		updateThumb(settimana);
		updateFeto(settimana);
		
		// Numero settimana
		TextView tNSettimana = (TextView) getView().findViewById(R.id.biometria_numerosettimana);
		String tesoSettimana = getString(R.string.biometria_ennesima_settimana, settimana);
		tNSettimana.setText(tesoSettimana);
		
		// CC
		String[] cc = biometria.getBiometria(1, settimana);
		
		// The cc array came from getBiometria(1, ...). For each measurement, array elements 0, 1
		// and 2 fill the 5th, 50th and 95th columns; index 0 gives DBP, 2 gives CA and 3 gives FL
		// in the blocks below.
		TextView tCc5 = (TextView) getView().findViewById(R.id.biometria_cc_5gradi);
		tCc5.setText(cc[0]);
		
		TextView tCc50 = (TextView) getView().findViewById(R.id.biometria_cc_50gradi);
		tCc50.setText(cc[1]);
		
		TextView tCc95 = (TextView) getView().findViewById(R.id.biometria_cc_95gradi);
		tCc95.setText(cc[2]);
		
		// DBP
		String[] dbp = biometria.getBiometria(0, settimana);
		TextView tDbp5 = (TextView) getView().findViewById(R.id.biometria_dbp_5gradi);
		tDbp5.setText(dbp[0]);
		
		TextView tDbp50 = (TextView) getView().findViewById(R.id.biometria_dbp_50gradi);
		tDbp50.setText(dbp[1]);
		
		TextView tDbp95 = (TextView) getView().findViewById(R.id.biometria_dbp_95gradi);
		tDbp95.setText(dbp[2]);
		
		// CA
		String[] ca = biometria.getBiometria(2, settimana);
		TextView tCa5 = (TextView) getView().findViewById(R.id.biometria_ca_5gradi);
		tCa5.setText(ca[0]);
		
		TextView tCa50 = (TextView) getView().findViewById(R.id.biometria_ca_50gradi);
		tCa50.setText(ca[1]);
		
		TextView tCa95 = (TextView) getView().findViewById(R.id.biometria_ca_95gradi);
		tCa95.setText(ca[2]);
		
		// FL
		String[] fl = biometria.getBiometria(3, settimana);
		TextView tFl5 = (TextView) getView().findViewById(R.id.biometria_fl_5gradi);
		tFl5.setText(fl[0]);
		
		TextView tFl50 = (TextView) getView().findViewById(R.id.biometria_fl_50gradi);
		tFl50.setText(fl[1]);
		
		TextView tFl95 = (TextView) getView().findViewById(R.id.biometria_fl_95gradi);
		tFl95.setText(fl[2]);
	}
	
	private void updateThumb(int settimana) {
		
		// The resource is decoded again on each call and copied into a mutable ARGB_8888 bitmap,
		// because Canvas can draw only into a mutable bitmap.
		Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.cursore_biometria);
		Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copy);
		
		String text = Integer.toString(settimana);
		Paint textPaint = new Paint();
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(getResources().getDimension(R.dimen.seekbar_thumb_text_size));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		int x = canvas.getWidth() / 2;
        // The baseline is centred by subtracting half of descent plus ascent; ascent is negative,
        // so the glyphs sit in the middle of the bitmap.
        int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
        
        canvas.save();
        // The text is rotated 90 degrees about the bitmap centre, and save/restore confines the
        // rotation to this single draw.
        canvas.rotate(90, canvas.getWidth()/2, canvas.getHeight()/2);
        canvas.drawText(text, x, y, textPaint);
        canvas.restore();
		
		// setThumb recomputes the thumb offset from the new drawable, so the offset is saved first
		// and put back afterwards.
		int offset = seekbar.getThumbOffset();
		BitmapDrawable thumb = new BitmapDrawable(getResources(), copy);
		seekbar.setThumb(thumb);
		seekbar.setThumbOffset(offset);
	}
	
	private void updateFeto(int settimana) {
		ImageView imgFetoBiometria = (ImageView) getView().findViewById(R.id.biometria_ico_feto);
		
		// Picture by week: 17–18 feto09, 19–20 feto10, 21–36 feto11, and 37 and above feto12.
		switch (settimana) {
		case 17:
		case 18:
			imgFetoBiometria.setImageResource(R.drawable.feto09);
			break;
		case 19:
		case 20:
			imgFetoBiometria.setImageResource(R.drawable.feto10);
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			imgFetoBiometria.setImageResource(R.drawable.feto11);
			break;
		default:
			imgFetoBiometria.setImageResource(R.drawable.feto12);
			break;
		}
	}
	
	@Override
    protected String getBannerNameSpace() {
        // Namespace used by BaseFragment to pick the banner advices for this screen.
        return "biometriacustom";
    }

}
