/*
 * Non-navigable, closeable web fragment showing the crediti.html asset from the folder named by
 * the lang string resource. A link to action:dlsolutions opens an external site through the main
 * activity instead of loading in the web view; other URLs keep the base handling.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;
import android.webkit.WebView;

public class CreditiFragment extends WebFragment {

	private static final String ACTION_DLSOLUTION = "action:dlsolutions";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNavigable(false);
		setCloseable(true);
	}
	
	@Override
	public String getTitle() {
		return getResources().getString(R.string.titolo_crediti);
	}

	@Override
	public String getHomeUrl() {
		// The lang resource picks a per-language folder under the app's assets.
		return "file:///android_asset/" + getResources().getString(R.string.lang) + "/crediti.html";
	}	
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		if (url.equals(ACTION_DLSOLUTION)) {
			getMainActivity().openExternalLink("http://www.developer.example");
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}		
	}

	@Override
	protected String getBannerNameSpace() {
		return "crediti";
	}
}
