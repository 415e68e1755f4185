/*
 * Shows, for a gestational week picked on a vertical seek bar, the 5th, 50th and 95th percentile
 * values of four Doppler pulsatility indices from the Doppler data object, plus a fetus icon and a
 * seek bar thumb labelled with the week. onCreateView fixes the starting week and wires the seek
 * bar and the prev/next buttons. The buttons only move the seek bar, and its progress listener
 * writes the week back and calls updateDoppler. onResume refreshes the display and syncs the bar.
 * updateDoppler must run after the view exists, because it finds every widget through getView().
 */
package com.norleria.iobstetrics;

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

import com.norleria.iobstetrics.data.Doppler;
import com.norleria.iobstetrics.widget.VerticalSeekBar;

public class DopplerFragment extends SecondaryFragment {

	/**
	 * Weeks 11 to 40 are the covered range; seek bar progress 0 to 29 maps onto them by adding
	 * FIRST_WEEK.
	 */
	private static final int FIRST_WEEK = 11;
	private static final int LAST_WEEK = 40;
	
	private VerticalSeekBar seekbar = null;
	/**
	 * Shown week, kept within FIRST_WEEK..LAST_WEEK by the entry clamp and by the bounds checks in
	 * the prev/next buttons.
	 */
	private int week;
	
	private Doppler doppler;
	
	@Override
	protected String getBannerNameSpace() {
		return "doppler";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// determina la settimana da visualizzare
		week = hasRequest() ? Math.min(Math.max(getArguments().getInt("week", FIRST_WEEK), FIRST_WEEK), LAST_WEEK) : FIRST_WEEK;
		
		View view = inflater.inflate(R.layout.fragment_doppler, container, false);
		doppler = Doppler.getInstance(getActivity());
		
		seekbar = (VerticalSeekBar)view.findViewById(R.id.doppler_seekbar);
		// A max of 29 makes progress + FIRST_WEEK span exactly 11 to 40.
		seekbar.setMax(LAST_WEEK-FIRST_WEEK);
		seekbar.setThumbOffset((int) getResources().getDimension(R.dimen.seekbar_thumb_offset));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 5 gives week 16.
				week = progress + FIRST_WEEK;
				updateDoppler(week);
			}
		});
		
		view.findViewById(R.id.doppler_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (week > FIRST_WEEK) {
					--week;
					// The display is not refreshed here directly; only the bar is moved, to
					// progress week - FIRST_WEEK.
					seekbar.setProgressAndThumb(week - FIRST_WEEK);
				}
			}
		});
		
		view.findViewById(R.id.doppler_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (week < LAST_WEEK) {
					++week;
					seekbar.setProgressAndThumb(week - FIRST_WEEK);
				}
			}
		});
		
		view.findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new InfoDialog(getActivity(),
							   getString(R.string.doppler_info_title),
							   getString(R.string.doppler_info_content)).show();
			}
		});
		
		view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// When opened with a request, a close button replaces the info button.
		if (hasRequest()) {
			getView().findViewById(R.id.buttonInfo).setVisibility(View.GONE);
			getView().findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
		}
		
		// Done here rather than in onCreateView because getView() only returns the layout after
		// onCreateView has returned.
		updateDoppler(week);
		seekbar.setProgressAndThumb(week - FIRST_WEEK);
	}
	
	private void updateDoppler(int week) {
		// Clamping again keeps the data lookup and the icon choice inside 11 to 40, whatever the
		// caller passes.
		if (week < FIRST_WEEK) week = FIRST_WEEK;
		if (week > LAST_WEEK) week = LAST_WEEK;
		
		// aggiorna la miniatura
		updateThumb(week);
		// aggiorna l'icona del feto
		updateFeto(week);
		// aggiorna il testo della settimana
		((TextView)getView().findViewById(R.id.doppler_numerosettimana)).setText(getString(R.string.doppler_ennesima_settimana, week));
		
		// aggiorna i valori doppler
		String[] values = doppler.getDoppler(Doppler.DOPPLER_DV_PI, week);
		((TextView)getView().findViewById(R.id.doppler_dv_pi_5gradi)).setText(values[Doppler.FIELD_5]);
		((TextView)getView().findViewById(R.id.doppler_dv_pi_50gradi)).setText(values[Doppler.FIELD_50]);
		((TextView)getView().findViewById(R.id.doppler_dv_pi_95gradi)).setText(values[Doppler.FIELD_95]);
		
		// Each getDoppler call returns strings indexed by FIELD_5, FIELD_50 and FIELD_95 for that
		// index and week.
		values = doppler.getDoppler(Doppler.DOPPLER_UA_PI, week);
		((TextView)getView().findViewById(R.id.doppler_ua_pi_5gradi)).setText(values[Doppler.FIELD_5]);
		((TextView)getView().findViewById(R.id.doppler_ua_pi_50gradi)).setText(values[Doppler.FIELD_50]);
		((TextView)getView().findViewById(R.id.doppler_ua_pi_95gradi)).setText(values[Doppler.FIELD_95]);
		
		values = doppler.getDoppler(Doppler.DOPPLER_MCA_PI, week);
		((TextView)getView().findViewById(R.id.doppler_mca_pi_5gradi)).setText(values[Doppler.FIELD_5]);
		((TextView)getView().findViewById(R.id.doppler_mca_pi_50gradi)).setText(values[Doppler.FIELD_50]);
		((TextView)getView().findViewById(R.id.doppler_mca_pi_95gradi)).setText(values[Doppler.FIELD_95]);
		
		values = doppler.getDoppler(Doppler.DOPPLER_UT_ART_PI, week);
		((TextView)getView().findViewById(R.id.doppler_ut_art_pi_5gradi)).setText(values[Doppler.FIELD_5]);
		((TextView)getView().findViewById(R.id.doppler_ut_art_pi_50gradi)).setText(values[Doppler.FIELD_50]);
		((TextView)getView().findViewById(R.id.doppler_ut_art_pi_95gradi)).setText(values[Doppler.FIELD_95]);
	}
	
	private void updateThumb(int week) {
        // A fresh mutable ARGB_8888 copy is made on each call, since a Canvas can only draw on a
        // mutable bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursore_biometria).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        // text in bitmap
        String text = Integer.toString(week);

        // week number text style
        Paint textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(getResources().getDimension(R.dimen.seekbar_thumb_text_size));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // text position
        int xPos = (canvas.getWidth() / 2);
        // Ascent is negative, so subtracting half of descent + ascent centres the text vertically;
        // with ascent -30 and descent 8 on a 100 px bitmap, yPos is 50 + 11 = 61.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

        canvas.save();
        // Rotating 90 degrees about the centre makes the number read correctly on the vertical
        // bar; restore() then drops the rotation.
        canvas.rotate(90f, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.drawText(text, xPos, yPos, textPaint);
        canvas.restore();
        
        // setThumb resets the thumb offset, so the offset set in onCreateView is saved and put
        // back.
        int offset = seekbar.getThumbOffset();
        seekbar.setThumb(new BitmapDrawable(getResources(), bitmap));
        seekbar.setThumbOffset(offset);
	}
	
	// Aggiorna l'icona feto
	private void updateFeto(int week) {
		ImageView feto = (ImageView)getView().findViewById(R.id.biometria_ico_feto);
		
		// seleziona in base all'età gestazionale l'immagine fetale appropriata
		switch(week) {
			case 11:
			case 12:
				feto.setImageResource(R.drawable.feto06);
			break;
			case 13:
			case 14:
				feto.setImageResource(R.drawable.feto07);
			break;
			case 15:
			case 16:
				feto.setImageResource(R.drawable.feto08);
			break;
			case 17:
			case 18:
				feto.setImageResource(R.drawable.feto09);
			break;
			case 19:
			case 20:
				feto.setImageResource(R.drawable.feto10);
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
				feto.setImageResource(R.drawable.feto11);
			break;
			default:
				feto.setImageResource(R.drawable.feto12);
			break;
		}
	}
}
