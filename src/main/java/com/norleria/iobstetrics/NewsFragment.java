/*
 * Web screen whose title and start URL come from the titolo_news and url_news string resources,
 * under the "news" banner namespace.
 */
package com.norleria.iobstetrics;

public class NewsFragment extends WebFragment {

	@Override
	public String getTitle() {
		return getResources().getString(R.string.titolo_news);
	}

	@Override
	public String getHomeUrl() {
		return getResources().getString(R.string.url_news);
	}

	@Override
	protected String getBannerNameSpace() {
		return ObAdsConst.ADVICE_NAMESPACE_NEWS;
	}
}
