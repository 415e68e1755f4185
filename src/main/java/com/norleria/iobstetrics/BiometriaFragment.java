/*
 * Displays, for one week from 17 to 42, three values per row read from Biometria for eight measure
 * codes, an image chosen by week range, and the week number drawn on the slider thumb. The week
 * field is the shared state: onCreateView seeds it from the request, the slider listener and the
 * previous/next buttons change it, and onResume redraws from it. Slider progress is always the
 * week minus FIRST_WEEK, so the two are kept in step whenever either one moves. Every redraw goes
 * through updateBiometria, which needs getView() to be non-null.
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

import com.norleria.iobstetrics.data.Biometria;
import com.norleria.iobstetrics.widget.VerticalSeekBar;

public class BiometriaFragment extends SecondaryFragment {

	/**
	 * Inclusive week range; the slider spans LAST_WEEK - FIRST_WEEK steps, that is 25.
	 */
	private static final int FIRST_WEEK = 17;
	private static final int LAST_WEEK  = 42;

	/**
	 * The week currently shown, kept inside FIRST_WEEK..LAST_WEEK by the clamp below, the slider
	 * range and the button guards.
	 */
	private int week;
	private VerticalSeekBar seekbar = null;

	private Biometria biometria;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Settimana opzionale passata nella richiesta
		if (hasRequest()) {
			int request_week = getArguments().getInt("week", FIRST_WEEK);
			// Clamps the requested week, so 50 becomes 42 and 10 becomes 17; a missing key falls
			// back to 17.
			week = Math.min(Math.max(request_week, FIRST_WEEK), LAST_WEEK);
		} else {
			week = FIRST_WEEK;
		}

		// Layout
		View view = inflater.inflate(R.layout.fragment_biometria, container, false);

		// DB
		biometria = Biometria.getInstance( this.getActivity() );

		// Slider
		seekbar = (VerticalSeekBar) view.findViewById(R.id.biometria_seekbar);
		// Progress runs from 0 to 25, one step per week.
		seekbar.setMax( LAST_WEEK - FIRST_WEEK );
		seekbar.setThumbOffset( (int) getResources().getDimension(R.dimen.seekbar_thumb_offset) );
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps progress back to a week, so progress 8 gives week 25. fromUser is ignored,
				// so progress set in code redraws the screen too.
				week = progress + FIRST_WEEK;
				updateBiometria(week);
			}
		} );

		// Bottone settimana precedente
		view.findViewById(R.id.biometria_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard stops at the first week; the slider is then moved to the new position
				// so it matches the field.
				if (week > FIRST_WEEK) {
					week--;
					seekbar.setProgressAndThumb(week - FIRST_WEEK);
				}
			}
		});

		// Bottone settimana successiva
		view.findViewById(R.id.biometria_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard stops at the last week, so 42 never becomes 43.
				if (week < LAST_WEEK) {
					week++;
					seekbar.setProgressAndThumb(week - FIRST_WEEK);
				}
			}
		});

		// Bottone informazioni
		view.findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new InfoDialog( getActivity(), getString(R.string.biometria_info_title), getString(R.string.biometria_info_content) ).show();
			}
		});

		// Bottone chiudi
		view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the screen is opened with a request, the close button takes the place of the info
		// button.
		if (hasRequest()) {
			getView().findViewById(R.id.buttonInfo).setVisibility(View.GONE);
			getView().findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
		}
		// Redraws for the stored week, then moves the slider to the same position, so both show
		// the requested or last chosen week.
		updateBiometria(week);
		seekbar.setProgressAndThumb(week - FIRST_WEEK);
	}

	/**
	 * Clamps its argument again, so an out-of-range value shows the nearest end week; the
	 * parameter shadows the field, which stays unchanged.
	 */
	private void updateBiometria(int week) {

		// Limita all'intervallo di settimane valido
		week = (week < FIRST_WEEK ? FIRST_WEEK : week);
		week = (week > LAST_WEEK  ? LAST_WEEK  : week);

		// Aggiornamento grafico
		updateThumb( week );
		updateFeto( week );
		((TextView) getView().findViewById(R.id.biometria_numerosettimana)).setText( getString(R.string.biometria_ennesima_settimana, week) );

		// Aggiornamento valori
		String[] value;

		// Each call returns a row for one measure code and week. Entries 1 to 3 fill the three
		// columns and entry 0 is not shown. The codes do not follow view order: code 1 fills the
		// cc row and code 0 fills the dbp row.
		value = biometria.getBiometria( 1, week );
		((TextView) getView().findViewById(R.id.biometria_cc_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_cc_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_cc_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 0, week );
		((TextView) getView().findViewById(R.id.biometria_dbp_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_dbp_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_dbp_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 2, week );
		((TextView) getView().findViewById(R.id.biometria_ca_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_ca_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_ca_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 3, week );
		((TextView) getView().findViewById(R.id.biometria_fl_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_fl_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_fl_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 4, week );
		((TextView) getView().findViewById(R.id.biometria_tl_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_tl_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_tl_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 5, week );
		((TextView) getView().findViewById(R.id.biometria_hl_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_hl_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_hl_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 6, week );
		((TextView) getView().findViewById(R.id.biometria_ul_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_ul_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_ul_95gradi)).setText(value[3]);

		value = biometria.getBiometria( 7, week );
		((TextView) getView().findViewById(R.id.biometria_rl_5gradi)).setText(value[1]);
		((TextView) getView().findViewById(R.id.biometria_rl_50gradi)).setText(value[2]);
		((TextView) getView().findViewById(R.id.biometria_rl_95gradi)).setText(value[3]);
	}

	/**
	 * Rebuilds the thumb drawable on each week change. Decoded resource bitmaps can be immutable,
	 * so a mutable ARGB_8888 copy is made before the Canvas draws the week number on it in white
	 * bold, centred.
	 */
	private void updateThumb(int week) {

		// Estrae immagine da disegnare
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursore_biometria);

		// Copia modificabile su cui disegnare
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		// Prepara canvas e oggetto testo
		Canvas canvas = new Canvas(bitmap);
		String text = Integer.toString(week);

		// Estrae proprietà
		Paint paint = new Paint();
		paint.setTypeface( Typeface.DEFAULT_BOLD );
		paint.setTextSize( getResources().getDimension(R.dimen.seekbar_thumb_text_size) );
		paint.setColor( Color.WHITE );
		paint.setTextAlign( Paint.Align.CENTER );

		// Trova baseline
		int yPos = (int) ( (canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2) ) ;

		// Disegna testo e ruota
		canvas.save();
		// yPos puts the baseline so the text is vertically centred: ascent is negative, so
		// subtracting half of descent plus ascent moves the baseline down by about half the text
		// height. The 90 degree turn about the bitmap centre makes the number read along the
		// vertical slider.
		canvas.rotate(90, canvas.getWidth()/2, canvas.getHeight()/2);
		canvas.drawText(text,canvas.getWidth()/2, yPos, paint);
		// setThumb recomputes the thumb offset from the new drawable, so the offset set in
		// onCreateView is saved first and put back afterwards.
		canvas.restore();

		// Memorizza offset corrente
		int offset = seekbar.getThumbOffset();

		// Imposta il thumb finalmente
		seekbar.setThumb( new BitmapDrawable( getResources(), bitmap) );

		// Ripristina offset dopo il cambio del thumb
		seekbar.setThumbOffset(offset);
	}

	/**
	 * Picks the image by week range: 17-18, 19-20 and 21-36 each have their own image, and any
	 * other week uses the last one, which after clamping means 37-42.
	 */
	private void updateFeto(int week) {
		ImageView image_ico = (ImageView) getView().findViewById(R.id.biometria_ico_feto);
		switch (week) {
			case 17 : case 18 :
				image_ico.setImageResource(R.drawable.feto09);
				break;
			case 19: case 20:
				image_ico.setImageResource(R.drawable.feto10);
				break;
			case 21: case 22: case 23: case 24: case 25: case 26:
			case 27: case 28: case 29: case 30: case 31: case 32:
			case 33: case 34: case 35: case 36:
				image_ico.setImageResource(R.drawable.feto11);
				break;
			default:
				image_ico.setImageResource(R.drawable.feto12);
				break;
		}
	}

	@Override
	protected String getBannerNameSpace() {
		return "biometria";
	}

}
