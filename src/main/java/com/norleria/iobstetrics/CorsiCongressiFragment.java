/*
 * Web fragment showing the url_corsi_congressi page, titled from a string resource, with its own
 * banner namespace.
 */
package com.norleria.iobstetrics;

public class CorsiCongressiFragment extends WebFragment {
	@Override
	public String getTitle() {
		return getResources().getString(R.string.titolo_corsicongressi);
	}

	@Override
	public String getHomeUrl() {
		return getResources().getString(R.string.url_corsi_congressi);
	}
	
	@Override
	protected String getBannerNameSpace() {
		return "corsicongressi";
	}
}
