/*
 * Base class for the app's fragments, which expects the host to be MainActivity and the
 * application to be OBApp. Each fragment adds itself to the activity's fragment stack on attach
 * and removes itself on detach. On resume it makes the view opaque and touch-absorbing, hides the
 * menu button on tablets, and fills an optional banner using getBannerNameSpace. The start helpers
 * build a secondary fragment by reflection, tag it with the caller's class name, a request code
 * and data, and hand it to MainActivity; subclasses receive results by overriding
 * onSecondaryFragmentResult.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norleria.iobstetrics.widget.AdviceView;

public abstract class BaseFragment extends Fragment {
	
	private boolean bannerClicked = false;
	
	/*
	 * Lifecycle methods
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Opaque background for the main view
		getView().setBackgroundColor(Color.WHITE);
		// A clickable view consumes touches, so taps on empty areas do not fall through to views
		// underneath.
		getView().setClickable(true);
		
		if ( getMainActivity().isTablet() ) {
			View buttonMenu = getView().findViewById(R.id.buttonMenu);
			if ( buttonMenu != null ) {
				buttonMenu.setVisibility(View.INVISIBLE);
			}
		}
		
		// Banner pubblicitario, se presente
		AdviceView banner = (AdviceView) getView().findViewById(R.id.banner);
		// Layouts without a banner view skip this step.
		if ( banner != null ) {
			banner.showAdvices(getApplication().getObAds(), getBannerNameSpace());
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast in getMainActivity fails with ClassCastException if the host is not
		// MainActivity.
		getMainActivity().addFragmentInStack(this);
	}
	
	@Override
	public void onDetach() {
		getMainActivity().removeFragmentFromStack(this);
		super.onDetach();
	}
	
	public void onShow() {}
	
	public void onHide() {}
	
	/*
	 * Helpers
	 */
	
	protected void startSecondaryFragment(Class<? extends SecondaryFragment> fragment) {
		// Request code 0 is used for starts that expect no particular result.
		startSecondaryFragmenForResult(fragment, 0);
	}
	
	protected void startSecondaryFragment(Class<? extends SecondaryFragment> fragment, Bundle data) {
		startSecondaryFragmenForResult(fragment, 0, data);
	}

	protected void startSecondaryFragmenForResult(Class<? extends SecondaryFragment> fragment, int requestCode) {
		startSecondaryFragmenForResult(fragment, requestCode, null);
	}

	protected void startSecondaryFragmenForResult(Class<? extends SecondaryFragment> fragment, int requestCode, Bundle data) {
		
		// This is the runtime class of the calling subclass, and it is passed to the new fragment
		// along with the request code.
		String className = getClass().getName();
		
		SecondaryFragment sf;

        try {
        	// newInstance needs an accessible no-argument constructor; if that fails, the stack
        	// trace is printed and nothing opens.
        	sf = fragment.newInstance();
        	sf.setRequestData(className, requestCode, data);
        	getMainActivity().openSecondaryFragment(sf);
        } 
        catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} 
        catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        
	}
	
    /**
     * No-op by default; subclasses override it to react to the code they passed when starting.
     */
    protected void onSecondaryFragmentResult(Class<? extends SecondaryFragment> fragment, int requestCode, int resultCode, Intent data) {
    	
    }
    
    public boolean onBackPressed() {
    	return false;
    }
    
    protected final OBApp getApplication() {
		return (OBApp) getActivity().getApplication();
	}
    
	protected final MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}
	
	public final String getTruncateString(int resId, int maxLen) {
		String finalText = getString(resId);
		// Truncates only when the text is more than 2 characters longer than maxLen, so a string
		// that exceeds it by 1 or 2 is kept whole. For example, with maxLen 10 a 12-character text
		// stays as it is, and a 13-character text becomes its first 10 characters plus "...".
		if ( (finalText != null) && (finalText.length() > maxLen + 2) ) {
			finalText= finalText.substring(0, maxLen) + "...";
		}
		return finalText;
	}
	
	public final String getTruncateString(int resId, int maxLen, Object... formatArgs) {
		String finalText = getString(resId, formatArgs);
		if ( (finalText != null) && (finalText.length() > maxLen + 2) ) {
			finalText= finalText.substring(0, maxLen) + "...";
		}
		return finalText;
	}
	
    /**
     * Used to trigger AdviceView behaviour.
     * Override if you plan to user a banner of type AdviceView
     * 
     * @return namespace friendly id
     */
	protected String getBannerNameSpace() {
		// null unless a subclass names a namespace for its AdviceView banner.
		return null;
	}
}
