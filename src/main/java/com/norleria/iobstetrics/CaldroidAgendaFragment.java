/*
 * Caldroid calendar fragment that builds every month grid with CaldroidAgendaAdapter and keeps its
 * child fragment manager set across detach.
 */
package com.norleria.iobstetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CaldroidAgendaFragment extends CaldroidFragment {

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) { 
	    // The raw HashMap casts match the adapter constructor's parameter types.
	    return new CaldroidAgendaAdapter(getActivity(), month, year, (HashMap) getCaldroidData(), (HashMap) getExtraData());		
	}

	@Override
	public void onDetach() {
		// Caldroid's onDetach clears the child fragment manager, which androidx's detach still uses.
		FragmentManager childFragmentManager = getChildFragmentManager();
		// The manager is read before super.onDetach clears it and written back through reflection
		// afterwards; any reflection failure is rethrown unchecked.
		super.onDetach();
		try {
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, childFragmentManager);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
