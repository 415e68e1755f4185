/*
 * Shows the list of patients loaded from the application object, sorted by last-period date or by
 * surname and name, ascending or descending, and optionally narrowed by a filter and archive
 * passed in the fragment arguments. reload() refills the list each time. It runs on resume, on
 * each sort-button press, after a successful add or edit returned from DatiPazienteFragment, and
 * when the OBApp.ACTION_PAZIENTI_UPDATED broadcast arrives while the fragment is attached. The
 * list adapter builds each row with a trimester indicator, due date, gestational age in weeks and
 * days, and optional external links. A tap on a row opens editing, and a long press opens a delete
 * confirmation.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norleria.iobstetrics.data.Paziente;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PazientiFragment extends BaseFragment {
	private static final String ORDER_BY_DATA = "ultima_mestruazione @ORD";
	private static final String ORDER_BY_NOME = "cognome @ORD, nome @ORD";
	private static final String ORDER_ASC = "ASC";
	private static final String ORDER_DESC = "DESC";
	
	/**
	 * Current direction, always ORDER_ASC or ORDER_DESC. Both sort buttons share it, and it is not
	 * reset when the sort column changes.
	 */
	private String orderType;

	private ArrayAdapter<Paziente> pazientiAdapter = null;
	private List<Paziente> pazienti = null;
	private ListView pazientiListView = null;
	private Button buttonData = null, buttonNome = null;
	private UpdateReceiver updateReceiver;
	/**
	 * Only the fragment arguments set the filter. Without arguments it keeps its previous value,
	 * which is null on first creation, and archivio stays PAZIENTI_CORRENTI.
	 */
	private String filter;
	private String orderBy;
	private String filterDescription;
	private int archivio;
	/**
	 * True when arguments were supplied; onBackPressed then returns to the statistics screen
	 * instead of using the default back handling.
	 */
	private boolean openFromStatistiche;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		updateReceiver = new UpdateReceiver();
		// The receiver is registered here and unregistered in onDetach, so updates arrive only
		// while the fragment is attached. onReceive still checks the adapter because the view may
		// not exist yet.
		activity.registerReceiver(updateReceiver, new IntentFilter(OBApp.ACTION_PAZIENTI_UPDATED));
	}
	
	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(updateReceiver);
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Defaults are reset on every view creation: date ascending, archivio PAZIENTI_CORRENTI, and no filter
		// description shown.
		archivio = OBApp.PAZIENTI_CORRENTI;
		orderBy = ORDER_BY_DATA;
		orderType = ORDER_ASC;
		openFromStatistiche = false;
		View view = inflater.inflate(R.layout.fragment_pazienti, container, false);
		buttonData = (Button) view.findViewById(R.id.button_pazienti_data);
		buttonNome = (Button) view.findViewById(R.id.button_pazienti_nome);
		Bundle args = getArguments();
		// Any arguments bundle marks the fragment as opened from statistics, even one that carries
		// no filter.
		if (args != null) {
			filter = args.getString("filter");
			archivio = args.getInt("filter.archivio", OBApp.PAZIENTI_CORRENTI);
			filterDescription = args.getString("filter.description");
			openFromStatistiche = true;
		}
		
		TextView filter_description = (TextView) view.findViewById(R.id.pazienti_filter_description);
		String text = filterDescription != null ? filterDescription : "";
		filter_description.setText(text);
		filter_description.setVisibility(filterDescription != null ? View.VISIBLE : View.GONE);
		
		view.findViewById(R.id.buttonAdd).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// A new patient starts with today as last menstruation date. REQUEST_NEW lets
				// onSecondaryFragmentResult reload when the form returns RESULT_OK.
				Paziente paziente = new Paziente();
				paziente.setUltimaMestruazione(Utils.today());
				args.putSerializable("paziente", paziente);
				startSecondaryFragmenForResult(DatiPazienteFragment.class, DatiPazienteFragment.REQUEST_NEW, args);
			}});

		
		buttonData.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The identity comparison matches because orderBy is only ever assigned one of the
				// two constants. Pressing the active column flips the direction; pressing the
				// other column switches column and keeps the current direction.
				if (orderBy == ORDER_BY_DATA) {
					orderType = orderType.equals(ORDER_ASC) ? ORDER_DESC : ORDER_ASC;
				} else {
					orderBy = ORDER_BY_DATA;
				}
				reload();
			}

		});

		buttonNome.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (orderBy == ORDER_BY_NOME) {
					orderType = orderType.equals(ORDER_ASC) ? ORDER_DESC : ORDER_ASC;
				} else {
					orderBy = ORDER_BY_NOME;
				}
				reload();
			}
		});
		
		// The adapter starts empty; reload() fills it, first when onResume calls it.
		pazientiAdapter = new PazientiListAdapter(getActivity(), R.layout.row_pazienti);
		pazientiListView = (ListView) view.findViewById(R.id.pazienti_listview);
		pazientiListView.setAdapter(pazientiAdapter);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reload();
	}
	
	@Override
	public boolean onBackPressed() {
		// se sono arrivato qui dalla schermata statistiche, torno a quella schermata
		if (openFromStatistiche) {
			getMainActivity().startBaseFragment(MainActivity.STATISTICHE);
			return true;
		} else
			return super.onBackPressed();
	}
	
	@Override
	protected void onSecondaryFragmentResult(Class<? extends SecondaryFragment> fragmentClass, int requestCode, int resultCode, Intent data) {
		if (requestCode == DatiPazienteFragment.REQUEST_NEW || requestCode == DatiPazienteFragment.REQUEST_EDIT) {
			// Only a saved form triggers a reload, so a cancelled form leaves the list as it is.
			// The base class still receives every result.
			if (resultCode == Activity.RESULT_OK)
				reload();
		}
		super.onSecondaryFragmentResult(fragmentClass, requestCode, resultCode, data);
	}
	
	private void reload() {
		// Both buttons show the same direction arrow whichever column is active; setSelected then
		// marks the active column.
		buttonData.setBackgroundResource(orderType.equals(ORDER_DESC) ? R.drawable.buttongroup_left_up_selector : R.drawable.buttongroup_left_down_selector);
		buttonNome.setBackgroundResource(orderType.equals(ORDER_DESC) ? R.drawable.buttongroup_right_up_selector : R.drawable.buttongroup_right_down_selector);
		buttonData.setSelected(orderBy.equals(ORDER_BY_DATA));
		buttonNome.setSelected(orderBy.equals(ORDER_BY_NOME));
		// Example: in the default state the order clause is "ultima_mestruazione ASC".
		pazienti = ((OBApp) getActivity().getApplication()).getPazienti(filter, orderBy.replaceAll("@ORD", orderType), archivio);
		// The adapter is emptied and then refilled item by item from the fresh query result.
		pazientiAdapter.clear();
		for (int i=0; i<pazienti.size(); i++) {
			Paziente p = pazienti.get(i);
			pazientiAdapter.add(p);
		}
	}
	
	/**
	 * Replaces the entry in the list last loaded by reload and asks the adapter to redraw. Before
	 * the first reload pazienti is null, and only the redraw happens.
	 */
	private void updateRow(int position, Paziente paziente) {
		if (pazienti != null) {
			pazienti.set(position, paziente);
		}
		pazientiAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reloads on each patient-update broadcast, once the view and adapter exist.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BROADCAST", "BROADCAST PAZIENTI RECEIVED");
			if (pazientiAdapter != null) {
				reload();
			}
		}
	}


	private class PazientiListAdapter extends ArrayAdapter<Paziente> implements Filterable {
		public PazientiListAdapter(Context context, int resourceId) {
			super(context, resourceId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // A new row view is inflated on every call, without using convertView, so listeners
	        // are attached afresh for each row.
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.row_pazienti, null);
	        	        	        
	        final ImageView palliniTrimestre = (ImageView) view.findViewById(R.id.pazienti_row_pallini_trimestre);
	        TextView nome = (TextView) view.findViewById(R.id.pazienti_row_nome);
	        TextView data = (TextView) view.findViewById(R.id.pazienti_row_data);
	        ImageView logoSorgente = (ImageView) view.findViewById(R.id.pazienti_row_logo_sorgente);
			ImageView logoAurora = (ImageView) view.findViewById(R.id.pazienti_row_logo_aurora);
	        TextView settimanaGestazione = (TextView) view.findViewById(R.id.pazienti_row_settimana);
	        
	        final Paziente paziente = getItem(position);
	        
	        // Dates are formatted in UTC as day/month/two-digit year, using the device locale.
	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
	        // epoca is counted in days, since the label below splits it into weeks (epoca/7) and
	        // leftover days (epoca%7). For example, 100 gives 14 weeks 2 days, and the
	        // second-trimester image because 100 > 92.
	        int epoca = paziente.getEpocaGestazionale();
	        
	        // From 259 days (37 weeks) with tipoParto 0 the blinking third-trimester image is
	        // used. Otherwise the image follows the day thresholds 184 and 92.
	        if (epoca >= 259 && paziente.getTipoParto() == 0)
	        	palliniTrimestre.setImageResource(R.drawable.pallini_trimestre3_blinking);
	        else if (epoca > 184)
	        	palliniTrimestre.setImageResource(R.drawable.pallini_trimestre3);
	        else if (epoca > 92)
	        	palliniTrimestre.setImageResource(R.drawable.pallini_trimestre2);
	        else
	        	palliniTrimestre.setImageResource(R.drawable.pallini_trimestre1);
	        
	        Drawable d = palliniTrimestre.getDrawable();
	        // Only an AnimationDrawable is started. Below HONEYCOMB_MR1 the start is posted to the
	        // view's queue at once. Later versions post it each time the row is attached to a
	        // window.
	        if (d instanceof AnimationDrawable) {
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
		        	palliniTrimestre.post(new Runnable() {
		                @Override
		                public void run() {
		                    ((AnimationDrawable)palliniTrimestre.getDrawable()).start();
		                }
		            });
		        } else {
		        	palliniTrimestre.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
						@Override
						public void onViewAttachedToWindow(View v) {
							palliniTrimestre.post(new Runnable() {
				                @Override
				                public void run() {
				                    ((AnimationDrawable)palliniTrimestre.getDrawable()).start();
				                }
				            });
						}

						@Override
						public void onViewDetachedFromWindow(View v) {
						}
		        		
		        	});
		        }
	        }
	        
	        nome.setText(paziente.getCognome()+" "+paziente.getNome());
	        data.setText(sdf.format(paziente.getDataParto().getTimeInMillis()));
	        settimanaGestazione.setText(""+(epoca/7)+" "+getResources().getString(R.string.weeks_short)+" "+(epoca%7)+" "+getResources().getString(R.string.days_short));
	        // A redated patient's due date is shown in red.
	        data.setTextColor(paziente.isRedated() ? Color.RED : Color.BLACK);
	        // External links appear only in the free edition with Italian language.
	        boolean showExternalLinks = getApplication().isFreeEdition() && getApplication().isItalianLanguage(); 
			// weeks is counted from getInizioGestazione to today, apart from epoca. The first logo
			// needs at least 28 such weeks, and its image depends on isStaminaliInfo.
			int weeks = Utils.weeksToToday(paziente.getInizioGestazione());
			if (showExternalLinks && weeks >= 28) {
				logoSorgente.setImageResource(paziente.isStaminaliInfo() ? R.drawable.logo_dati_paz : R.drawable.logo_dati_paz_sel);
				logoSorgente.setVisibility(View.VISIBLE);
				logoSorgente.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getMainActivity().openExternalLink("http://guide.example/form/RequestGuide.aspx");
					}});
			} else
				logoSorgente.setVisibility(View.GONE);

			// Shown when epoca is from 50 to 104 days, that is strictly between 7 and 15 weeks.
			if (showExternalLinks && epoca > (7*7) && epoca < (15*7)) {
				logoAurora.setVisibility(View.VISIBLE);
				logoAurora.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getMainActivity().openExternalLink("http://prenatal-test.example/form/exams.html");
					}});
			} else
				logoAurora.setVisibility(View.GONE);
			
			// Tapping a row opens this patient object for editing with REQUEST_EDIT, and a
			// RESULT_OK return reloads the list.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putSerializable("paziente", paziente);
					startSecondaryFragmenForResult(DatiPazienteFragment.class, DatiPazienteFragment.REQUEST_EDIT, args);
				}});
			
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.pazienti_conferma_eliminazione , paziente))
					.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The row is removed from the adapter only when the application
							// reports that the deletion succeeded. The list is not queried again
							// here.
							if (getApplication().deletePaziente(paziente.getId())) {
								pazientiAdapter.remove(paziente);
							}
						}})
						.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
					.show();
					return true;
				}
			});

			return view;
		}
	}
	
	@Override
	protected String getBannerNameSpace() {
		return "pazienti";
	}
}
