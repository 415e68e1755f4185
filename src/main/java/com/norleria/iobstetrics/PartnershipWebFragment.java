/*
 * Web screen for one partner page, whose title and URL come from the "titolo" and "url" arguments
 * set by PartnershipFragment. It is marked closeable at creation, and each resume enables wide
 * viewport, overview mode and zoom.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;

public class PartnershipWebFragment extends WebFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCloseable(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// These settings are applied again on each resume, after super.onResume().
		getWebSettings().setUseWideViewPort(true);
		getWebSettings().setLoadWithOverviewMode(true);
		getWebSettings().setSupportZoom(true);		
	}

	@Override
	public String getTitle() {
		// Bundle.getString returns null if "titolo" was not supplied.
		return getArguments().getString("titolo");
	}

	@Override
	public String getHomeUrl() {
		return getArguments().getString("url");
	}

	@Override
	protected String getBannerNameSpace() {
		return ObAdsConst.ADVICE_NAMESPACE_PARTNERSHIP_WEB;
	}
}
