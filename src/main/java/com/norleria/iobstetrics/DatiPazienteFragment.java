/*
 * Shows an editable form for one patient record and stores it through the application object.
 * onCreateView works on a copy of the "paziente" argument, or on a new Paziente, and wires every
 * field. Two methods move data between the form and that copy: setPaziente reads the widgets into
 * the copy, and refreshView writes the copy back to the widgets. Most handlers call setPaziente,
 * change the copy and then call refreshView, so typed text survives each redraw. Three wheels
 * share one date picker, which is rebound to whichever date field is tapped. Child screens are
 * opened for a result, and their results are merged back in onSecondaryFragmentResult.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norleria.iobstetrics.data.BiometriaCustom;
import com.norleria.iobstetrics.data.Paziente;
import com.norleria.iobstetrics.data.Regolo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DatiPazienteFragment extends SecondaryFragment {
	
	/**
	 * Request codes that other screens can use when they open this one. REQUEST_EDIT is also the
	 * code for the re-dating screen started by showRidatazione, and onSecondaryFragmentResult
	 * reads its result under that code.
	 */
	public static final int REQUEST_NEW = 0;
	public static final int REQUEST_EDIT = 1;
	
	/**
	 * Private request codes for the two custom-biometry screens. onSecondaryFragmentResult uses
	 * them to decide whether to reopen the viewer after an edit.
	 */
	private static final int REQUEST_SHOW_BIOMETRIA = 100;
	private static final int REQUEST_EDIT_BIOMETRIA = 101;
	
	/**
	 * The working copy the form edits. It is replaced in onCreateView and only reaches storage
	 * through savePaziente.
	 */
	private Paziente paziente = null;
	/**
	 * One pattern for both parsing (setPaziente, the wheel listener) and display (refreshView).
	 * The wheel listener builds text as "%02d/%02d/%4d", which matches this pattern, so its output
	 * parses back.
	 */
	private String dateFormat = "dd/MM/yyyy"; //$NON-NLS-1$

	/**
	 * The day, month and year wheels of the shared date picker. bindDatePicker fills them for the
	 * tapped field, and updateDays rebuilds the day wheel.
	 */
	private WheelView day = null;
	private WheelView month = null;
	private WheelView year = null;
	private EditText nome = null;
	private EditText cognome = null;
	private EditText telefono = null;
	private EditText email = null;
	private EditText codfisc = null;
	/**
	 * The date fields below get TYPE_NULL input in onCreateView, so they change only through the
	 * wheel picker.
	 */
	private EditText dataNascita = null;
	private EditText ultimaMestruazione = null;
	private EditText dataParto = null;
	/**
	 * Read-only text, filled from the copy's CRL data. Tapping it opens the re-dating screen.
	 */
	private TextView diffEcografica = null;
	private EditText note = null;
	private CheckBox allergieCheck = null;
	private EditText allergie = null;
	private CheckBox interventiCheck = null;
	private EditText interventi = null;
	private CheckBox patologieCheck = null;
	private EditText patologie = null;
	private EditText menarca = null;
	private EditText noteMenarca = null;
	private EditText cicli = null;
	private EditText partiSpontanei = null;
	private EditText notePartiSpontanei = null;
	private EditText partiCesarei = null;
	private EditText notePartiCesarei = null;
	private EditText aborti = null;
	private EditText noteAborti = null;
	private EditText ivg = null;
	private EditText noteIvg = null;
	private EditText noteGravidanze = null;
	
	private View staminaliInfoTitle;
	private CheckBox staminaliInfoCheck = null;
	private CheckBox staminaliDonazioneCheck = null;
	private CheckBox staminaliConservazioneCheck = null;
	
	private CheckBox testpreAneuploidieNonRilevate = null;
	private CheckBox testpreAneuploidieRilevate = null;
	private EditText testpreNote = null;
	private RadioGroup testpreSessoFetale = null;
	private RadioGroup testpreIndagineInvasiva = null;
	private RadioGroup testpreRisultatoConfermato = null;
	
	private View categoriaEsitoGravidanza;
	
	/**
	 * The four outcome buttons work like a radio set through their selected state: refreshView
	 * selects only the one matching getTipoParto (0 to 3), and setPaziente reads them back.
	 */
	private Button tipoPartoInCorso = null;
	private Button tipoPartoNaturale = null;
	private Button tipoPartoCesareo = null;
	private Button tipoPartoAborto = null;
	private EditText dataPartoEffettiva = null;
	private EditText noteParto = null;
	
	/**
	 * Loaded in onActivityCreated and played each time setDatePickerVisibility makes the picker
	 * appear.
	 */
	private Animation dateKeyboardInAnimation;
	private View datePicker;
	
	/**
	 * Compared with the tapped field at the start of bindDatePicker so that a field already bound
	 * is not bound again.
	 */
	private TextView lastBoundDatepicker = null;
	
	/**
	 * Both flags are read from the application once in onCreateView. Together they control the
	 * prenatal test section, the sponsor link and the stem-cell title colour.
	 */
	private boolean freeEdition = false;
	private boolean italianLanguage = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The animation needs an Activity, so it is loaded here and not in a field initializer.
		super.onActivityCreated(savedInstanceState);
		
		dateKeyboardInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.keyboard_in);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A null argument means a new patient. Otherwise edits go to the object returned by
		// copy(), not to the instance passed in, so Annulla can finish without saving anything.
		Paziente p = (Paziente)getArguments().getSerializable("paziente"); //$NON-NLS-1$
		paziente = p != null ? p.copy() : new Paziente();
		
		View view = inflater.inflate(R.layout.fragment_dati_paziente, container, false);
		
		day			= (WheelView) view.findViewById(R.id.dati_paziente_input_day);
		month 		= (WheelView) view.findViewById(R.id.dati_paziente_input_month);
		year 		= (WheelView) view.findViewById(R.id.dati_paziente_input_year);
		nome 		= (EditText)view.findViewById(R.id.dettaglio_paziente_nome); 
		cognome 	= (EditText)view.findViewById(R.id.dettaglio_paziente_cognome); 
		telefono 	= (EditText)view.findViewById(R.id.dettaglio_paziente_telefono); 
		email 		= (EditText)view.findViewById(R.id.dettaglio_paziente_email); 
		codfisc 	= (EditText)view.findViewById(R.id.dettaglio_paziente_codicefiscale); 
		dataNascita = (EditText)view.findViewById(R.id.dettaglio_paziente_data_nascita); 
		ultimaMestruazione = (EditText)view.findViewById(R.id.dettaglio_paziente_ultimamestruazione); 
		dataParto 	= (EditText)view.findViewById(R.id.dettaglio_paziente_dataparto);
		note 		= (EditText)view.findViewById(R.id.dettaglio_paziente_note);
		allergieCheck = (CheckBox)view.findViewById(R.id.dettaglio_paziente_allergie_check);
		allergie 	= (EditText)view.findViewById(R.id.dettaglio_paziente_allergie);
		interventiCheck = (CheckBox)view.findViewById(R.id.dettaglio_paziente_interventi_check);
		interventi 	= (EditText)view.findViewById(R.id.dettaglio_paziente_interventi);
		patologieCheck = (CheckBox)view.findViewById(R.id.dettaglio_paziente_patologie_check);
		patologie 	= (EditText)view.findViewById(R.id.dettaglio_paziente_patologie);
		menarca 	= (EditText)view.findViewById(R.id.dettaglio_paziente_menarca);
		noteMenarca	= (EditText)view.findViewById(R.id.dettaglio_paziente_note_menarca); 
		cicli 		= (EditText)view.findViewById(R.id.dettaglio_paziente_cicli);  
		partiSpontanei = (EditText)view.findViewById(R.id.dettaglio_paziente_parti_spontanei); 
		notePartiSpontanei = (EditText)view.findViewById(R.id.dettaglio_paziente_note_p_spontanei);
		partiCesarei = (EditText)view.findViewById(R.id.dettaglio_paziente_parti_cesarei); 
		notePartiCesarei = (EditText)view.findViewById(R.id.dettaglio_paziente_note_p_cesarei); 
		aborti 		= (EditText)view.findViewById(R.id.dettaglio_paziente_aborti); 
		noteAborti 	= (EditText)view.findViewById(R.id.dettaglio_paziente_note_aborti); 
		ivg 		= (EditText)view.findViewById(R.id.dettaglio_paziente_ivg);
		noteIvg 	= (EditText)view.findViewById(R.id.dettaglio_paziente_note_ivg); 
		noteGravidanze = (EditText)view.findViewById(R.id.dettaglio_paziente_note_gravidanze);

		staminaliInfoCheck = (CheckBox)view.findViewById(R.id.dettaglio_paziente_staminali_info_check);
		staminaliDonazioneCheck = (CheckBox)view.findViewById(R.id.dettaglio_paziente_staminali_donazione_check);
		staminaliConservazioneCheck = (CheckBox)view.findViewById(R.id.dettaglio_paziente_staminali_conservazione_check);
		
		testpreAneuploidieNonRilevate = (CheckBox)view.findViewById(R.id.dettaglio_paziente_test_prenatale_aneuploidie_non_rilevate_check);
		testpreAneuploidieRilevate = (CheckBox)view.findViewById(R.id.dettaglio_paziente_test_prenatale_aneuploidie_rilevate_check);
		testpreNote = (EditText)view.findViewById(R.id.dettaglio_paziente_note_test_prenatale);
		testpreSessoFetale = (RadioGroup)view.findViewById(R.id.dettaglio_paziente_sesso_fetale);
		testpreIndagineInvasiva = (RadioGroup)view.findViewById(R.id.dettaglio_paziente_aneuploidie_indagine_invasiva);
		testpreRisultatoConfermato = (RadioGroup)view.findViewById(R.id.dettaglio_paziente_aneuploidie_esito_confermato);
		
		tipoPartoInCorso = (Button)view.findViewById(R.id.dettaglio_paziente_tipo_parto_in_corso);
		tipoPartoNaturale = (Button)view.findViewById(R.id.dettaglio_paziente_tipo_parto_naturale);
		tipoPartoCesareo = (Button)view.findViewById(R.id.dettaglio_paziente_tipo_parto_cesareo);
		tipoPartoAborto = (Button)view.findViewById(R.id.dettaglio_paziente_tipo_parto_aborto);
		dataPartoEffettiva = (EditText)view.findViewById(R.id.dettaglio_paziente_data_parto_effettiva);
		noteParto = (EditText)view.findViewById(R.id.dettaglio_paziente_note_parto);
		diffEcografica = (TextView)view.findViewById(R.id.dettaglio_paziente_diff_ecografica);
		
		staminaliInfoTitle = view.findViewById(R.id.dettaglio_paziente_categoria_staminali);
		datePicker = view.findViewById(R.id.dati_paziente_datepicker);

		categoriaEsitoGravidanza = view.findViewById(R.id.dettaglio_paziente_categoria_esito_gravidanza);
		
		// The exam entry and its separator show only for Italian. The prenatal test section needs
		// both the free edition and Italian.
		italianLanguage = getApplication().isItalianLanguage();
		
		View esami = view.findViewById(R.id.dettaglio_paziente_esami);
		esami.setVisibility(italianLanguage ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.dettaglio_paziente_esami_lineseparator).setVisibility(italianLanguage ? View.VISIBLE : View.GONE);
		
		freeEdition = getApplication().isFreeEdition();
		view.findViewById(R.id.dati_paziente_test_prenatale).setVisibility(freeEdition && italianLanguage ? View.VISIBLE : View.GONE);

		
		View linkStaminali = view.findViewById(R.id.dettaglio_paziente_staminali_info_link);
		
		// The stem-cell info link also needs both flags. Its click opens a fixed external page
		// through the main activity.
		if (freeEdition && italianLanguage) {
			linkStaminali.setVisibility(View.VISIBLE);
			linkStaminali.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getMainActivity()
						.openExternalLink("http://www.sponsor.example/info/InfoGinecologo.aspx"); //$NON-NLS-1$
				}
			});
		} else {
			linkStaminali.setVisibility(View.GONE);
		}
		
		// Fills every widget from the copy before the listeners below are attached, so setting the
		// initial values does not run those handlers.
		refreshView();
		
		// Each pair of minus and plus buttons steps a counter field and clamps it: menarca to
		// 0..99, the birth and abortion counters to 0..20. These are the same ranges that
		// savePaziente checks. Text that is not a number is passed through Utils.toIntValue, so
		// its result is the starting point of the step.
		view.findViewById(R.id.dettaglio_paziente_menarca_prec).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(menarca.getText().toString()) - 1;
				menarca.setText(String.valueOf((m < 0 ? 0 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_menarca_succ).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(menarca.getText().toString()) + 1;
				menarca.setText(String.valueOf((m > 99 ? 99 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_parti_spont_prec).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(partiSpontanei.getText().toString()) - 1;
				partiSpontanei.setText(String.valueOf((m < 0 ? 0 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_parti_spont_succ).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(partiSpontanei.getText().toString()) + 1;
				partiSpontanei.setText(String.valueOf((m > 20 ? 20 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_parti_cesarei_prec).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(partiCesarei.getText().toString()) - 1;
				partiCesarei.setText(String.valueOf((m < 0 ? 0 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_parti_cesarei_succ).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(partiCesarei.getText().toString()) + 1;
				partiCesarei.setText(String.valueOf((m > 20 ? 20 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_aborti_prec).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(aborti.getText().toString()) - 1;
				aborti.setText(String.valueOf((m < 0 ? 0 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_aborti_succ).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(aborti.getText().toString()) + 1;
				aborti.setText(String.valueOf((m > 20 ? 20 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_ivg_prec).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(ivg.getText().toString()) - 1;
				ivg.setText(String.valueOf((m < 0 ? 0 : m)));
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_ivg_succ).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int m = Utils.toIntValue(ivg.getText().toString()) + 1;
				ivg.setText(String.valueOf((m > 20 ? 20 : m)));
			}
		});
		
		// Finishes with RESULT_OK only when validation and the store call both succeed. If either
		// fails, the form stays open and shows the marked errors.
		view.findViewById(R.id.buttonFatto).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (savePaziente()) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		
		view.findViewById(R.id.buttonAnnulla).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_diff_ecografica).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRidatazione();
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_monitoring).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMonitoring();
			}
		});
		
		// Saves the form into the copy first, because the emptiness check and both screens read
		// the copy. With no custom biometry yet, the data-entry screen opens. Otherwise the viewer
		// opens.
		view.findViewById(R.id.dettaglio_paziente_biometria_custom).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPaziente();
				if (paziente.getBiometriaCustom().isEmpty()) {
					showDatiBiometriaCustom();
				} else {
					showBiometriaCustom();
				}
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_biometria).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBiometria();
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_doppler).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDoppler();
			}
		});
		
		view.findViewById(R.id.dettaglio_paziente_esami).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEsami();
			}
		});
		
		
		// Each date field gets the same pair of handlers, a click and a focus gain. Both close the
		// soft keyboard, show the picker and bind it with that field's year range. Birth date
		// allows 100 years back and 1 ahead. Last period allows 2 back and 1 ahead. The two
		// delivery dates allow 10 back and 10 ahead. Losing focus hides the picker.
		dataNascita.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getMainActivity().closeSoftKeyboard();
				
				setDatePickerVisibility(true);
				
				bindDatePicker((TextView)v, 100, 1, paziente.getDataNascita());
			}
		});
		
		dataNascita.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					
					getMainActivity().closeSoftKeyboard();
					
					setDatePickerVisibility(true);
					
					bindDatePicker((TextView)view, 100, 1, paziente.getDataNascita());
					
				} else {
					setDatePickerVisibility(false);
				}
				
			}
		});
		
		// TYPE_NULL keeps the soft keyboard from appearing for this field, so the wheels are the
		// only way to enter the date.
		dataNascita.setInputType(InputType.TYPE_NULL);
		
		ultimaMestruazione.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getMainActivity().closeSoftKeyboard();
				
				setDatePickerVisibility(true);
				
				bindDatePicker((TextView)v, 2, 1, paziente.getUltimaMestruazione());
			}
		});
		
		ultimaMestruazione.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					
					getMainActivity().closeSoftKeyboard();
					setDatePickerVisibility(true);
					
					bindDatePicker((TextView)view, 2, 1, paziente.getUltimaMestruazione());
					
				} else {
					setDatePickerVisibility(false);
				}
				
			}
		});
		
		ultimaMestruazione.setInputType(InputType.TYPE_NULL);
		
		dataParto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getMainActivity().closeSoftKeyboard();
				
				setDatePickerVisibility(true);
				bindDatePicker((TextView)v, 10, 10, paziente.getDataParto());
			}
		});
		
		dataParto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					
					getMainActivity().closeSoftKeyboard();
					
					setDatePickerVisibility(true);
					bindDatePicker((TextView)view, 10, 10, paziente.getDataParto());
				} else {
					setDatePickerVisibility(false);
				}
			}
		});
		
		dataParto.setInputType(InputType.TYPE_NULL);
		
		view.findViewById(R.id.dettaglio_paziente_informativa).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Builds an email with the "message/rfc822" type and the bundled PDF form
				// attached. A recipient is added only when the email field is not blank.
				// getPdfFile copies the PDF out of the app's resources on first use.
				Intent intent = new Intent(Intent.ACTION_SEND);
				
				String email = DatiPazienteFragment.this.email.getText().toString();
				if (!TextUtils.isEmpty(email.trim())) {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
				}	
				File modulo = getPdfFile();
				
				intent.setType("message/rfc822"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.test_prenatale_mail_oggetto));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.test_prenatale_mail_messaggio));
				
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(modulo));
				
				startActivity(intent);
			}
		});
		
		// The two aneuploidy boxes exclude each other: checking one unchecks the other. Both can
		// still be unchecked, and setPaziente stores that as 0.
		testpreAneuploidieNonRilevate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					testpreAneuploidieRilevate.setChecked(false);
				}
			}
		});
		
		testpreAneuploidieRilevate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					testpreAneuploidieNonRilevate.setChecked(false);
				}
			}
		});
		
		// Saves the form and redraws so that the stem-cell title colour follows the box. When
		// refreshView sets the box to the value it already has, Android does not fire this
		// listener again.
		staminaliInfoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPaziente();
				refreshView();
			}
		});
		
		// Setting the outcome back to 0 also clears the actual delivery date and the delivery
		// notes. refreshView then shows "------" and disables both fields.
		tipoPartoInCorso.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPaziente();
				paziente.setTipoParto(0);
				paziente.setDataPartoEffettiva(null);
				paziente.setNoteParto(""); //$NON-NLS-1$
				refreshView();
			}
		});
		
		// The other three outcome buttons only change the code. Existing date and notes stay, and
		// refreshView enables those fields because the code is no longer 0.
		tipoPartoNaturale.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPaziente();
				paziente.setTipoParto(1);
				refreshView();
			}
		});
		
		tipoPartoCesareo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPaziente();
				paziente.setTipoParto(2);
				refreshView();
			}
		});
		
		tipoPartoAborto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPaziente();
				paziente.setTipoParto(3);
				refreshView();
			}
		});
		
		dataPartoEffettiva.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMainActivity().closeSoftKeyboard();
				
				setDatePickerVisibility(true);
				bindDatePicker((TextView)v, 10, 10, paziente.getDataPartoEffettiva());
			}
		});
		
		dataPartoEffettiva.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					getMainActivity().closeSoftKeyboard();
					
					setDatePickerVisibility(true);
					bindDatePicker((TextView)view, 10, 10, paziente.getDataPartoEffettiva());
				} else {
					setDatePickerVisibility(false);
				}
			}
		});
		
		dataPartoEffettiva.setInputType(InputType.TYPE_NULL);
		
		// Touching the scroll area or the form hides the picker. Returning false lets the touch go
		// on to scrolling and to the touched field.
		view.findViewById(R.id.dati_paziente_scrollview).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setDatePickerVisibility(false);
				return false;
			}
		});
		
		view.findViewById(R.id.dati_paziente_form).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setDatePickerVisibility(false);
				return false;
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Repopulates the widgets from the copy. onPause below saves the widgets into the copy
		// first, so edits made before a pause are not overwritten here.
		refreshView();
	}
	
	@Override
	public void onPause() {
		
		// Keeps unsaved edits in the working copy across pauses, including while a child screen is
		// in front.
		setPaziente();
		
		super.onPause();
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when the picker was showing and has just been hidden. The back press
		// is consumed in that case, and otherwise it goes on to the default handling.
		return setDatePickerVisibility(false);
	}

	@Override
	protected void onSecondaryFragmentResult(Class<? extends SecondaryFragment> fragmentClass, int requestCode, int resultCode, Intent data) {
		// Result of the re-dating screen. CRL, CRL date and last period are copied from the
		// returned object. The due date is set to null when that object calculated it, and to its
		// value otherwise.
		if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
			Regolo regolo = (Regolo)data.getSerializableExtra("regolo"); //$NON-NLS-1$
			paziente.setCrl(regolo.getCrl());
			paziente.setDataCrl(regolo.getDataCrl());
			paziente.setDataParto(regolo.isDataPartoCalculated() ? null : regolo.getDataParto());
			paziente.setUltimaMestruazione(regolo.getUltimaMestruazione());
			refreshView();
		}
		
		// After custom biometry is edited and the result is OK, the returned data (when present)
		// replaces the copy's, and the viewer opens on it at once.
		if (requestCode == REQUEST_EDIT_BIOMETRIA && resultCode == Activity.RESULT_OK) {
			BiometriaCustom b = (BiometriaCustom)data.getSerializableExtra("com.norleria.iobstetrics.EXTRA_BIOMETRIA_CUSTOM"); //$NON-NLS-1$
			if (b != null) {
				paziente.setBiometriaCustom(b);
			}
			refreshView();
			showBiometriaCustom();
		}
		
		// The viewer's OK result only stores the returned data and redraws.
		if (requestCode == REQUEST_SHOW_BIOMETRIA && resultCode == Activity.RESULT_OK) {
			BiometriaCustom b = (BiometriaCustom)data.getSerializableExtra("com.norleria.iobstetrics.EXTRA_BIOMETRIA_CUSTOM"); //$NON-NLS-1$
			if (b != null) {
				paziente.setBiometriaCustom(b);
			}
			refreshView();
		}
	}
	
	@Override
	protected String getBannerNameSpace() {
		return "datipaziente"; //$NON-NLS-1$
	}
	
	private void showRidatazione() {
		Bundle args = new Bundle();
		// Passes the working copy itself under the "regolo" key. setPaziente is not called first,
		// so the re-dating screen sees the copy as of the last save into it.
		args.putSerializable("regolo", paziente); //$NON-NLS-1$
		startSecondaryFragmenForResult(RidatazioneFragment.class, REQUEST_EDIT, args);
	}
	
	private void showMonitoring() {
		setPaziente();
		
		Bundle args = new Bundle();
		// Passes the gestation start as epoch milliseconds under the "ultimamestruazione" key.
		args.putLong("ultimamestruazione", paziente.getInizioGestazione().getTimeInMillis()); //$NON-NLS-1$
		startSecondaryFragmenForResult(MonitoringFragment.class, REQUEST_NEW, args);
	}
	
	private void showDatiBiometriaCustom() {
		Bundle args = new Bundle();
		args.putSerializable("com.norleria.iobstetrics.EXTRA_BIOMETRIA_CUSTOM", paziente.getBiometriaCustom()); //$NON-NLS-1$
		startSecondaryFragmenForResult(DatiBiometriaCustomFragment.class, REQUEST_EDIT_BIOMETRIA, args);
	}
	
	private void showBiometriaCustom() {
		
		Bundle args = new Bundle();
		args.putSerializable("com.norleria.iobstetrics.EXTRA_FROM_PAZIENTE", true); //$NON-NLS-1$
		// Sends the copy's current custom biometry, with a flag telling the viewer it was opened
		// from a patient.
		args.putSerializable("com.norleria.iobstetrics.EXTRA_BIOMETRIA_CUSTOM", paziente.getBiometriaCustom()); //$NON-NLS-1$
		
		// Rounds elapsed days up to whole weeks. For example 15 days gives 15/7 = 2, remainder 1,
		// so 3 weeks. 14 days gives exactly 2.
		int gg = Utils.daysToToday(paziente.getInizioGestazione());
		int ww = gg/7 + (gg % 7 > 0 ? 1 : 0);
		
		args.putInt("week", ww); //$NON-NLS-1$
		
		startSecondaryFragmenForResult(BiometriaCustomFragment.class, REQUEST_SHOW_BIOMETRIA, args);
	}
	
	private void showBiometria() {
		
		setPaziente();
		
		Bundle args = new Bundle();
		// Same week rounding as showBiometriaCustom. setPaziente runs first so that the
		// calculation uses the last-period date shown on screen.
		int gg = Utils.daysToToday(paziente.getInizioGestazione());
		int ww = gg/7 + (gg % 7 > 0 ? 1 : 0);
		args.putInt("week", ww); //$NON-NLS-1$
		
		startSecondaryFragmenForResult(BiometriaFragment.class, REQUEST_NEW, args);
	}
	
	private void showDoppler() {
		
		setPaziente();
		
		Bundle args = new Bundle();
		int gg = Utils.daysToToday(paziente.getInizioGestazione());
		int ww = gg/7 + (gg % 7 > 0 ? 1 : 0);
		args.putInt("week", ww); //$NON-NLS-1$
		
		startSecondaryFragmenForResult(DopplerFragment.class, REQUEST_NEW, args);
	}
	
	private void showEsami() {
		
		setPaziente();
		
		Bundle args = new Bundle();
		
		// The trimester, gestation start and email are all taken after setPaziente, so unsaved
		// edits on the form are used.
		int trimestre = Utils.getTrimestre(paziente.getInizioGestazione());
		
		args.putInt("trimestre", trimestre); //$NON-NLS-1$
		args.putLong("ultimamestruazione", paziente.getInizioGestazione().getTimeInMillis()); //$NON-NLS-1$
		args.putString("mailto", paziente.getEmail()); //$NON-NLS-1$
		
		startSecondaryFragmenForResult(EsamiFragment.class, REQUEST_NEW, args);
	}
	
	/**
	 * Copies every widget into the working copy. Text fields are trimmed, counters are turned into
	 * numbers by Utils.toIntValue, and dates are parsed with dateFormat. The due date is not read
	 * here. The wheel listener and the re-dating result set it directly on the copy.
	 */
	private void setPaziente() {
		paziente.setNome(nome.getText().toString().trim());
		paziente.setCognome(cognome.getText().toString().trim());
		paziente.setTelefono(telefono.getText().toString().trim());
		paziente.setEmail(email.getText().toString().trim());
		paziente.setCodfisc(codfisc.getText().toString().trim());
		
		// The birth date field shows "------" when unset. Whatever Utils.parseDate returns for
		// that text is what gets stored.
		paziente.setDataNascita( Utils.parseDate(dataNascita.getText().toString(), dateFormat) );
		paziente.setUltimaMestruazione( Utils.parseDate(ultimaMestruazione.getText().toString(), dateFormat) );

		paziente.setNote(note.getText().toString().trim());
		paziente.setAllergieCheck(allergieCheck.isChecked());
		paziente.setAllergie(allergie.getText().toString().trim());
		paziente.setInterventiCheck(interventiCheck.isChecked());
		paziente.setInterventi(interventi.getText().toString().trim());
		paziente.setPatologieCheck(patologieCheck.isChecked());
		paziente.setPatologie(patologie.getText().toString().trim());
		
		paziente.setMenarca(Utils.toIntValue(menarca.getText().toString().trim()));
		paziente.setNoteMenarca(noteMenarca.getText().toString().trim());
		paziente.setCicli(cicli.getText().toString().trim());
		
		paziente.setPartiSpontanei(Utils.toIntValue(partiSpontanei.getText().toString().trim()));
		paziente.setNotePartiSpontanei(notePartiSpontanei.getText().toString().trim());
		paziente.setPartiCesarei(Utils.toIntValue(partiCesarei.getText().toString().trim()));
		paziente.setNotePartiCesarei(notePartiCesarei.getText().toString().trim());
		
		paziente.setAborti(Utils.toIntValue(aborti.getText().toString().trim()));
		paziente.setNoteAborti(noteAborti.getText().toString().trim());
		paziente.setIvg(Utils.toIntValue(ivg.getText().toString().trim()));
		paziente.setNoteIvg(noteIvg.getText().toString().trim());
		
		paziente.setNoteGravidanze(noteGravidanze.getText().toString().trim());
		
		paziente.setStaminaliInfo(staminaliInfoCheck.isChecked());
		paziente.setStaminaliConservazione(staminaliConservazioneCheck.isChecked());
		paziente.setStaminaliDonazione(staminaliDonazioneCheck.isChecked());
		
		// Stores -1 when the "non rilevate" box is checked, 1 when the "rilevate" box is checked,
		// and 0 when neither is. The boxes exclude each other, so the order of these tests only
		// matters in theory.
		paziente.setTestpreAneuploidie(
				testpreAneuploidieNonRilevate.isChecked() ? -1 :
					testpreAneuploidieRilevate.isChecked() ? 1 : 0
				);
		paziente.setTestpreNoteAneuploidie(testpreNote.getText().toString().trim());
		
		// Maps the checked radio button to 1 or 2. No selection, or any other id, stores 0.
		paziente.setTestpreSessoFetale(
				testpreSessoFetale.getCheckedRadioButtonId() == R.id.dettaglio_paziente_sesso_fetale_maschio ? 1 :
					testpreSessoFetale.getCheckedRadioButtonId() == R.id.dettaglio_paziente_sesso_fetale_femmina ? 2 : 0
				);
		
		// Only the "si" button gives true. Both "no" and no selection give false.
		paziente.setTestpreIndagineInvasiva(testpreIndagineInvasiva.getCheckedRadioButtonId() == R.id.dettaglio_paziente_aneuploidie_indagine_invasiva_si);
		paziente.setTestpreRisultatoConfermato(testpreRisultatoConfermato.getCheckedRadioButtonId() == R.id.dettaglio_paziente_aneuploidie_esito_confermato_si);
		
		// Tests the selected buttons from 3 down to 1 and falls back to 0 when none is selected,
		// so the first selected button found in that order sets the code.
		paziente.setTipoParto(
				tipoPartoAborto.isSelected() ? 3 :
				tipoPartoCesareo.isSelected() ? 2 : 
				tipoPartoNaturale.isSelected() ? 1 : 0 );
		paziente.setDataPartoEffettiva( Utils.parseDate(dataPartoEffettiva.getText().toString(), dateFormat) );
		paziente.setNoteParto(noteParto.getText().toString().trim());
		
	}
	
	/**
	 * Writes the working copy into every widget, then recomputes the derived display: the
	 * echographic difference, the due-date colour, the enabled state of the delivery fields, and
	 * the outcome section background.
	 */
	private void refreshView() {
		
		// Formats in UTC, so the day shown for each stored Calendar does not move with the device
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		nome.setText(paziente.getNome());
		cognome.setText(paziente.getCognome());
		telefono.setText(paziente.getTelefono());
		email.setText(paziente.getEmail());
		codfisc.setText(paziente.getCodfisc());
		// A missing birth date or actual delivery date shows "------". The last-period date and
		// the due date are formatted without a null check.
		dataNascita.setText(paziente.getDataNascita() != null ? format.format(paziente.getDataNascita().getTimeInMillis()) : "------"); //$NON-NLS-1$
		ultimaMestruazione.setText(format.format(paziente.getUltimaMestruazione().getTimeInMillis()));
		dataParto.setText(format.format(paziente.getDataParto().getTimeInMillis()));
		note.setText(paziente.getNote());
		allergieCheck.setChecked(paziente.isAllergieCheck());
		allergie.setText(paziente.getAllergie());
		interventiCheck.setChecked(paziente.isInterventiCheck());
		interventi.setText(paziente.getInterventi());
		patologieCheck.setChecked(paziente.isPatologieCheck());
		patologie.setText(paziente.getPatologie());
		menarca.setText(String.valueOf(paziente.getMenarca()));
		noteMenarca.setText(paziente.getNoteMenarca());
		cicli.setText(paziente.getCicli());
		
		partiSpontanei.setText(String.valueOf(paziente.getPartiSpontanei()));
		notePartiSpontanei.setText(paziente.getNotePartiSpontanei());
		partiCesarei.setText(String.valueOf(paziente.getPartiCesarei()));
		notePartiCesarei.setText(paziente.getNotePartiCesarei());
		
		aborti.setText(String.valueOf(paziente.getAborti()));
		noteAborti.setText(paziente.getNoteAborti());
		ivg.setText(String.valueOf(paziente.getIvg()));
		noteIvg.setText(paziente.getNoteIvg());
		noteGravidanze.setText(paziente.getNoteGravidanze());
		
		staminaliInfoCheck.setChecked(paziente.isStaminaliInfo());
		staminaliConservazioneCheck.setChecked(paziente.isStaminaliConservazione());
		staminaliDonazioneCheck.setChecked(paziente.isStaminaliDonazione());
		
		testpreAneuploidieNonRilevate.setChecked(paziente.getTestpreAneuploidie() == -1);
		testpreAneuploidieRilevate.setChecked(paziente.getTestpreAneuploidie() == 1);
		testpreNote.setText(paziente.getTestpreNoteAnauploidie());
		
		// check(-1) clears the radio group, so a stored sex code of 0 shows nothing selected.
		testpreSessoFetale.check(paziente.getTestpreSessoFetale() == 1 ? R.id.dettaglio_paziente_sesso_fetale_maschio :
								paziente.getTestpreSessoFetale() == 2 ? R.id.dettaglio_paziente_sesso_fetale_femmina : -1);
		
		testpreIndagineInvasiva.check(paziente.isTestpreIndagineInvasiva() ? R.id.dettaglio_paziente_aneuploidie_indagine_invasiva_si : R.id.dettaglio_paziente_aneuploidie_indagine_invasiva_no);
		testpreRisultatoConfermato.check(paziente.isTestpreRisultatoConfermato() ? R.id.dettaglio_paziente_aneuploidie_esito_confermato_si : R.id.dettaglio_paziente_aneuploidie_esito_confermato_no);
		
		tipoPartoInCorso.setSelected(paziente.getTipoParto() == 0);
		tipoPartoNaturale.setSelected(paziente.getTipoParto() == 1);
		tipoPartoCesareo.setSelected(paziente.getTipoParto() == 2);
		tipoPartoAborto.setSelected(paziente.getTipoParto() == 3);
		
		dataPartoEffettiva.setText(paziente.getDataPartoEffettiva() != null ? format.format(paziente.getDataPartoEffettiva().getTimeInMillis()) : "------"); //$NON-NLS-1$
		noteParto.setText(paziente.getNoteParto());
		
		// The difference is shown only when a CRL greater than zero is stored. A red due date
		// marks a copy that getRedated reports as re-dated.
		diffEcografica.setText( paziente.getCrl() > 0f ? Utils.formattedPeriod(getActivity(), paziente.getDifferenzaEcografica()) : "------"); //$NON-NLS-1$
		dataParto.setTextColor(paziente.isRedated() ? Color.RED : getResources().getColor(R.color.testi_blu));
		dataPartoEffettiva.setEnabled(paziente.getTipoParto() != 0);
		noteParto.setEnabled(paziente.getTipoParto() != 0);
		
		if (freeEdition) {
			// In the free edition the stem-cell title takes one colour when the info box is
			// checked and the sponsor colour when it is not.
			staminaliInfoTitle.setBackgroundColor(getResources().getColor(paziente.isStaminaliInfo() ? R.color.dettaglio_titlerow : R.color.sponsor_sorgente));
		}
		
		// Chooses the outcome section background from the gestational age getEpocaGestazionale
		// returns. At 259 or more with outcome 0 it uses a blinking drawable. Above 184 it uses
		// the third colour, above 92 the second, and otherwise the first. The first branch goes
		// before the 184 test, so an open case at 259 blinks rather than taking the plain third
		// colour.
		int eg = paziente.getEpocaGestazionale();
		
		if (eg >= 259 && paziente.getTipoParto() == 0) {
			categoriaEsitoGravidanza.setBackgroundResource(R.drawable.dettaglio_titlerow_trimestre3_blinking);
		} else if (eg > 184){
			categoriaEsitoGravidanza.setBackgroundResource(R.color.dettaglio_titlerow_trimestre3);
		} else if (eg > 92) {
			categoriaEsitoGravidanza.setBackgroundResource(R.color.dettaglio_titlerow_trimestre2);
		} else {
			categoriaEsitoGravidanza.setBackgroundResource(R.color.dettaglio_titlerow_trimestre1);
		}
		
		// An animation drawable set as background does not run by itself, so it is started here
		// after each redraw.
		if (categoriaEsitoGravidanza.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable)categoriaEsitoGravidanza.getBackground()).start();
		}
	}
	
	/**
	 * Shows the picker with the slide-in animation, or hides it without animation. Returns whether
	 * the visibility actually changed, and onBackPressed relies on that value.
	 */
	private boolean setDatePickerVisibility(boolean show) {
		
		if (show && datePicker.getVisibility() != View.VISIBLE) {
			datePicker.startAnimation(dateKeyboardInAnimation);
			datePicker.setVisibility(View.VISIBLE);
			return true;
		} else if (!show && datePicker.getVisibility() != View.GONE) {
			datePicker.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
	
	/**
	 * Fills the wheels from initialDate, or from today when it is null, and attaches a listener
	 * that writes the chosen date into the given field. The year wheel counts from the current
	 * year minus rangeBefore. For rangeBefore 100 and a date 30 years back, its index is 100 - 30
	 * = 70.
	 */
	private void bindDatePicker(final TextView view, final int rangeBefore, final int rangeAfter, Calendar initialDate) {
		
		if (view == lastBoundDatepicker) {
			return;
		}
		
		if (initialDate == null) {
			initialDate = Utils.today();
		}
		
		// The day index of the initial date, captured so that each later rebuild of the day wheel
		// keeps highlighting the original day.
		final int currentDayForOnChangeUpdateDays = initialDate.get(Calendar.DAY_OF_MONTH)-1;
		OnWheelChangedListener dateChangeListener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The day wheel is rebuilt on every change, so switching month or year updates the
				// number of days, even while the field is not focused.
				updateDays(currentDayForOnChangeUpdateDays, rangeBefore);

				// Wheel changes made during binding, or while another field has focus, change only
				// the wheels and not the field text.
				if (!view.hasFocus()) {
					return;
				}
				
				// Turns wheel indexes back into text. For day index 4, month index 0 and year
				// index 70 with rangeBefore 100, the day is 05, the month is 01, and the year is
				// the current year plus 70 minus 100, which is 30 years back.
				String s = String.format("%02d/%02d/%4d", (day.getCurrentItem()+1), (month.getCurrentItem()+1), Utils.today().get(Calendar.YEAR) + year.getCurrentItem() - rangeBefore); //$NON-NLS-1$
				
				view.setText(s);
				
				// setPaziente never reads the due date field, so it is stored here. Without this
				// line, refreshView below would put the old due date back into the field.
				if (view == dataParto) {
					paziente.setDataParto(Utils.parseDate(dataParto.getText().toString(), dateFormat));
				}
				
				if (view == dataPartoEffettiva) {
					paziente.setDataPartoEffettiva(Utils.parseDate(dataPartoEffettiva.getText().toString(), dateFormat));
				}	
				
				// Saves everything and redraws, so values derived from the new date, such as
				// gestational age and colours, update at once.
				setPaziente();
				refreshView();
			}
		};
		
		// The month adapter highlights the initial month. The listener is attached before
		// setCurrentItem, so setting the initial position already triggers it. It only writes text
		// if the field has focus.
		int currentMonth = initialDate.get(Calendar.MONTH);
		month.setViewAdapter(new DateArrayAdapter(getActivity(), getResources().getStringArray(R.array.mesi), currentMonth));
		month.addChangingListener(dateChangeListener);
		month.setCurrentItem(currentMonth);
		
		int currentYear = Utils.today().get(Calendar.YEAR);
		// The year adapter's range runs from currentYear - rangeBefore to currentYear +
		// rangeAfter, and this index puts the wheel on the initial year within that range.
		int currentValue = initialDate.get(Calendar.YEAR) - currentYear + rangeBefore;
		year.setViewAdapter(new DateNumericAdapter(getActivity(), currentYear - rangeBefore, currentYear + rangeAfter, currentValue));
		year.addChangingListener(dateChangeListener);
		year.setCurrentItem(initialDate.get(Calendar.YEAR)-currentYear+rangeBefore);
		
		// The day wheel is built only after month and year are set, because updateDays reads both
		// to find the month length.
		updateDays(initialDate.get(Calendar.DAY_OF_MONTH)-1, rangeBefore);
		day.addChangingListener(dateChangeListener);
		day.setCurrentItem(initialDate.get(Calendar.DAY_OF_MONTH)-1);
	}
	
	private interface OnDatePickerChangedListener {
		void onChange();
	}
	
	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	void updateDays(int selectedDayValue, int rangeBefore) {
		// The calendar starts at the current year and is shifted by the year wheel's offset from
		// rangeBefore, the same way the listener computes the year. For month index 1,
		// getActualMaximum then gives 28 or 29 depending on that year.
		Calendar calendar = Calendar.getInstance();
		// From the 1st, so a 30th of today does not roll February into March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem() - rangeBefore);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, maxDays, selectedDayValue));
	}
	
	
	/**
	 * Validates the form, marking each failing field with an error. The last failing check in this
	 * order takes focus, so an empty nome wins over everything else. When all checks pass, the
	 * widgets are saved into the copy and the application either updates the stored record or
	 * inserts a new one. Its boolean result is returned.
	 */
	private boolean savePaziente() {
		
		boolean error = false;
		View focus = null;
		
		// The counters allow the same ranges as the minus and plus buttons: 0..20, and 0..99 for
		// menarca.
		int v = Utils.toIntValue(ivg.getText().toString().trim());
		if (v < 0 || v > 20) {
			ivg.setError(getString(R.string.dati_paziente_input_not_valid));
			focus = ivg;
			error = true;
		}
		
		v = Utils.toIntValue(aborti.getText().toString().trim());
		if (v < 0 || v > 20) {
			aborti.setError(getString(R.string.dati_paziente_input_not_valid));
			focus = aborti;
			error = true;
		}
		v = Utils.toIntValue(partiCesarei.getText().toString().trim());
		if (v < 0 || v > 20) {
			partiCesarei.setError(getString(R.string.dati_paziente_input_not_valid));
			focus = partiCesarei;
			error = true;
		}
		
		v = Utils.toIntValue(partiSpontanei.getText().toString().trim());
		if (v < 0 || v > 20) {
			partiSpontanei.setError(getString(R.string.dati_paziente_input_not_valid));
			focus = partiSpontanei;
			error = true;
		}
		
		v = Utils.toIntValue(menarca.getText().toString().trim());
		if (v < 0 || v > 99) {
			menarca.setError(getString(R.string.dati_paziente_input_not_valid));
			focus = menarca;
			error = true;
		}
		
		// Due date and last period are only checked for non-empty text. The wheels produce them in
		// the right format.
		if (TextUtils.isEmpty(dataParto.getText().toString().trim())) {
			dataParto.setError(getString(R.string.dati_paziente_input_required));
			focus = dataParto;
			error = true;
		}
		
		if (TextUtils.isEmpty(ultimaMestruazione.getText().toString().trim())) {
			ultimaMestruazione.setError(getString(R.string.dati_paziente_input_required));
			focus = ultimaMestruazione;
			error = true;
		}
		
		if (TextUtils.isEmpty(cognome.getText().toString().trim())) {
			cognome.setError(getString(R.string.dati_paziente_input_required));
			focus = cognome;
			error = true;
		}
		
		if (TextUtils.isEmpty(nome.getText().toString().trim())) {
			nome.setError(getString(R.string.dati_paziente_input_required));
			focus = nome;
			error = true;
		}
		
		// focus is never null here, because every check that sets error also sets focus.
		if (error) {
			focus.requestFocus();
			return false;
		}
		
		setPaziente();
		
		OBApp app = (OBApp)getActivity().getApplication();
		
		// isStored decides between update and insert, so one form serves both new and existing
		// patients.
		if (paziente.isStored()) {
			return app.updatePaziente(paziente);
		}
		
		return app.insertPaziente(paziente);
		
	}
	
	private boolean deletePaziente() {
		
		return false;
	}
	
	/**
	 * The raw PDF is copied once into the app's external files directory, and an existing file is
	 * reused. IO errors are only printed, and the File is returned either way; a partial copy is
	 * deleted, so the next call copies it again.
	 */
	private File getPdfFile() {
		// Copied to a fixed name in the app-specific external directory so that the mail app can
		// read it through a file Uri.
		File pdf = new File(getActivity().getExternalFilesDir(null) + "/modulo_aurora_gestante.pdf"); //$NON-NLS-1$
		if (!pdf.exists()) {
			InputStream pdfAsset = getResources().openRawResource(R.raw.modulo_aurora_gestante);
			
			try {
				FileOutputStream outPdf = new FileOutputStream(pdf);
				
				int size = 0;
				byte[] buffer = new byte[1024];
				
				// Copies in 1024-byte chunks until read returns a value of 0 or less, which ends
				// the loop at end of stream.
				while ((size = pdfAsset.read(buffer)) > 0 ) {
					outPdf.write(buffer, 0, size);
				}
				
				pdfAsset.close();
				
				outPdf.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				pdf.delete();
			}
		} 
		
		return pdf;
	}

	/**
	 * Adapter for numeric wheels. Highlights the current value.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter implements OnWheelChangedListener {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;
		
		int highlightColor;
	
		/**
		 * current is an index into the adapter's range, not a value. For example the year wheel
		 * passes the initial year's offset, and updateDays passes the zero-based day.
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			highlightColor = context.getResources().getColor(R.color.wheel_highlight_text);
			setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}
		
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(highlightColor);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}
	
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the index before delegating, so that configureTextView, when the base class
			// calls it while building this item, compares the right index.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			
		}
	}
	
	/**
	 * Month names come from the "mesi" string array, and the highlighted index is the initial
	 * month from bindDatePicker.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;
		
		int highlightColor;
	
		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			highlightColor = context.getResources().getColor(R.color.wheel_highlight_text);
			setTextSize(context.getResources().getDimensionPixelSize(R.dimen.wheel_text_size));
		}
		
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Only the item drawn at the highlighted index gets the highlight colour. Other items
			// keep the default style set by the base class.
			if (currentItem == currentValue) {
				view.setTextColor(highlightColor);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}
	
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
}
