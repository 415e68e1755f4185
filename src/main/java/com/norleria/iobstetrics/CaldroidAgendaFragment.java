package com.norleria.iobstetrics;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.HashMap;

public class CaldroidAgendaFragment extends CaldroidFragment {

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) { 
	    // Makes every month page use CaldroidAgendaAdapter, so days with events get their icons.
	    return new CaldroidAgendaAdapter(getActivity(), month, year, (HashMap) getCaldroidData(), (HashMap) getExtraData());		
	}
	
}
