/*
 * Screen that edits a BiometriaCustom: the parents' heights, the mother's weight, a race index,
 * earlier births, and the fetus's sex. onCreate picks the mode. With a BiometriaCustom argument,
 * the screen edits that object and hands it back as a result. Without one, it starts from an empty
 * object, and Calcola opens BiometriaCustomFragment with it. onCreateView looks up the views and
 * fills them from the object through the refresh methods. It then attaches listeners that write
 * each change straight into the object and redraw the matching buttons.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norleria.iobstetrics.data.BiometriaCustom;

public class DatiBiometriaCustomFragment extends SecondaryFragment {
	
	/**
	 * Key for both the incoming argument and the extra in the OK result, and also for the argument
	 * passed to BiometriaCustomFragment.
	 */
	public static final String EXTRA_BIOMETRIA_CUSTOM = "com.norleria.iobstetrics.EXTRA_BIOMETRIA_CUSTOM";
	
	/**
	 * The one model every listener changes in place; Calcola passes on this object as edited.
	 */
	private BiometriaCustom datiBiometria;
	/**
	 * True when no object arrived in the arguments; it decides which of Menu and Annulla shows and
	 * what Calcola does.
	 */
	private boolean fromMenu;
	
	// Tutti i pulsanti
	private Button menuButton;
	private Button annulla;
	private Button calcola;
	private EditText altezzaPadre;
	private EditText altezzaMadre;
	private EditText pesoMadre;
	private Button razzaCaucasica;
	private Button razzaNordAfrica;
	private Button razzaOrientale;
	private Button razzaNera;
	private Button parousSi;
	private Button parousNo;
	private Button sessoFetoMaschio;
	private Button sessoFetoFemmina;
	private Button sessoFetoSconosciuto;
	
    public DatiBiometriaCustomFragment() {
    	super();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromMenu = false;
		// A missing Bundle and a Bundle without the key both leave the model null and so lead to
		// menu mode.
		if (getArguments() != null)
        	datiBiometria = (BiometriaCustom)getArguments().getSerializable(EXTRA_BIOMETRIA_CUSTOM);
		if (datiBiometria == null) {
			datiBiometria = new BiometriaCustom();
			fromMenu = true;
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_dati_biometria_custom, container, false);
        
        menuButton = (Button)rootView.findViewById(R.id.buttonMenu);
        annulla = (Button)rootView.findViewById(R.id.buttonAnnulla);
        calcola = (Button)rootView.findViewById(R.id.buttonCalcola);
        altezzaPadre = (EditText)rootView.findViewById(R.id.biometria_altezza_padre);
        altezzaMadre = (EditText)rootView.findViewById(R.id.biometria_altezza_madre);
        pesoMadre = (EditText)rootView.findViewById(R.id.biometria_peso_madre);
        razzaCaucasica = (Button)rootView.findViewById(R.id.biometria_razza_caucasica_button);
        razzaNordAfrica = (Button)rootView.findViewById(R.id.biometria_razza_nordafrica_button);
        razzaOrientale = (Button)rootView.findViewById(R.id.biometria_razza_orientale_button);
        razzaNera = (Button)rootView.findViewById(R.id.biometria_razza_nera_button);
        parousSi = (Button)rootView.findViewById(R.id.biometria_gravidanze_precedenti_yes);
        parousNo = (Button)rootView.findViewById(R.id.biometria_gravidanze_precedenti_no);
        sessoFetoMaschio = (Button)rootView.findViewById(R.id.biometria_sesso_maschio);
        sessoFetoFemmina = (Button)rootView.findViewById(R.id.biometria_sesso_femmina);
        sessoFetoSconosciuto = (Button)rootView.findViewById(R.id.biometria_sesso_sconosciuto);
        
        // Menu mode shows the Menu button and hides Annulla; with an incoming object it is the
        // reverse.
        menuButton.setVisibility(fromMenu ? View.VISIBLE : View.GONE);
        annulla.setVisibility(fromMenu ? View.GONE : View.VISIBLE);
        
        // Runs before the text watchers are attached, so filling the fields does not write back
        // into the model through afterTextChanged.
        refreshAll();
        
        annulla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMainActivity().closeSoftKeyboard();
				// Cancel finishes with RESULT_CANCELED and no data.
				setResult(Activity.RESULT_CANCELED);
				DatiBiometriaCustomFragment.this.finish();
			}
        });
        
        calcola.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMainActivity().closeSoftKeyboard();
				// Menu mode has no caller waiting for a result, so the data goes forward to the
				// calculation screen; otherwise it is returned with RESULT_OK under the same key.
				if (fromMenu) {
					Bundle arguments = new Bundle();
		        	arguments.putSerializable(EXTRA_BIOMETRIA_CUSTOM, datiBiometria);
		        	startSecondaryFragment(BiometriaCustomFragment.class, arguments);
				}
				else {
	        		Intent i = new Intent();
	        		i.putExtra(EXTRA_BIOMETRIA_CUSTOM, datiBiometria);
	            	setResult(Activity.RESULT_OK, i);
	            	DatiBiometriaCustomFragment.this.finish();
				}
			}
        });
        
        altezzaPadre.addTextChangedListener(new TextChangeListener() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text or any non-digit character, such as a sign or a decimal point, stores
				// 0, which refreshTexts shows as an empty field: "175" stores 175 while "17.5"
				// stores 0.
				if (TextUtils.isEmpty(s) || !TextUtils.isDigitsOnly(s.toString())) {
					datiBiometria.setFatherHeight(0);
				}
				else {
					datiBiometria.setFatherHeight(Integer.parseInt(s.toString()));
				}
			}
		});
        
        altezzaMadre.addTextChangedListener(new TextChangeListener() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same parsing as the father's height: empty or non-digit text stores 0.
				if (TextUtils.isEmpty(s) || !TextUtils.isDigitsOnly(s.toString())) {
					datiBiometria.setMotherHeight(0);
				}
				else {
					datiBiometria.setMotherHeight(Integer.parseInt(s.toString()));
				}
			}
		});
        
        pesoMadre.addTextChangedListener(new TextChangeListener() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same parsing again: empty or non-digit text stores 0.
				if (TextUtils.isEmpty(s) || !TextUtils.isDigitsOnly(s.toString())) {
					datiBiometria.setMotherWeight(0);
				}
				else {
					datiBiometria.setMotherWeight(Integer.parseInt(s.toString()));
				}
			}
		});
        
        // Indices 0 to 3 match the order refreshRace checks; any other stored value leaves all
        // four buttons unselected.
        razzaCaucasica.setOnClickListener(new RazzaClickListener(0));
        razzaNordAfrica.setOnClickListener(new RazzaClickListener(1));
        razzaOrientale.setOnClickListener(new RazzaClickListener(2));
        razzaNera.setOnClickListener(new RazzaClickListener(3));
        
        parousSi.setOnClickListener(new ParousClickListener(true));
        parousNo.setOnClickListener(new ParousClickListener(false));
        
        // '\0' is the value for the third button; refreshGender selects that button only when the
        // model's sex equals '\0'.
        sessoFetoMaschio.setOnClickListener(new GenderClickListener('M'));
        sessoFetoFemmina.setOnClickListener(new GenderClickListener('F'));
        sessoFetoSconosciuto.setOnClickListener(new GenderClickListener('\0'));

        return rootView;
    }
    
    /**
     * Redraws every control from the model; it needs the views already looked up, since each
     * refresh touches them.
     */
    private void refreshAll() {
    	refreshTexts();
    	refreshRace();
    	refreshParous();
    	refreshGender();
    }
    
    private void refreshTexts() {
    	// Values of 0 or less show as an empty field rather than a number: 0 gives "" and 170
    	// gives "170".
    	altezzaPadre.setText(datiBiometria.getFatherHeight() > 0 ? "" + datiBiometria.getFatherHeight() : "");
    	altezzaMadre.setText(datiBiometria.getMotherHeight() > 0 ? "" + datiBiometria.getMotherHeight() : "");
    	pesoMadre.setText(datiBiometria.getMotherWeight() > 0 ? "" + datiBiometria.getMotherWeight() : "");
    }
    
    private void refreshRace() {
    	razzaCaucasica.setSelected(datiBiometria.getRace() == 0);
    	razzaNordAfrica.setSelected(datiBiometria.getRace() == 1);
    	razzaOrientale.setSelected(datiBiometria.getRace() == 2);
    	razzaNera.setSelected(datiBiometria.getRace() == 3);
    }
    
    private void refreshParous() {
    	parousSi.setSelected(datiBiometria.isParous());
    	// Exactly one of the two buttons is selected, since both mirror one boolean.
    	parousNo.setSelected(!datiBiometria.isParous());
    }
    
    private void refreshGender() {
    	sessoFetoMaschio.setSelected(datiBiometria.getChildSex() == 'M');
    	sessoFetoFemmina.setSelected(datiBiometria.getChildSex() == 'F');
    	sessoFetoSconosciuto.setSelected(datiBiometria.getChildSex() == '\0');
    }
    
    /**
     * Adapter with empty before and on hooks, so each field listener supplies only
     * afterTextChanged.
     */
    private abstract class TextChangeListener implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
    
    /**
     * Each instance carries the index its button stores; a click saves it and redraws all four
     * race buttons so only the matching one stays selected.
     */
    private class RazzaClickListener implements View.OnClickListener
	{
		int race;
		
		public RazzaClickListener(int race)
		{
			this.race = race;
		}
		
		@Override
		public void onClick(View v) {
			datiBiometria.setRace(race);
			refreshRace();
		}
	}
    
    private class ParousClickListener implements View.OnClickListener
	{
		boolean parous;
		
		public ParousClickListener(boolean parous) {
			this.parous = parous;
			// Refreshes the parous buttons while being built, so those buttons must be looked up
			// before any instance is created, as onCreateView does.
			refreshParous();
		}
		
		@Override
		public void onClick(View v) {
			datiBiometria.setParous(parous);
			refreshParous();
		}
	}
    
    private class GenderClickListener implements View.OnClickListener
	{
		char gender;
		
		public GenderClickListener(char gender)
		{
			this.gender = gender;
		}
		
		@Override
		public void onClick(View v) {
			// Stores the button's character and redraws all three sex buttons so only the matching
			// one is selected.
			datiBiometria.setChildSex(gender);
			refreshGender();
		}
	}
    
    @Override
	protected String getBannerNameSpace() {
		return "datibiometriacustom";
	}
}
