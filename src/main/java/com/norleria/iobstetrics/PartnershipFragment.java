/*
 * Lists four partners, a link for becoming a partner, and a close button. Tapping a partner puts a
 * "titolo" and a "url" into a Bundle and opens PartnershipWebFragment through
 * startSecondaryFragmenForResult with request code 0, and that fragment reads both keys back as
 * its title and start page. The become-a-partner link leaves the app through the main activity's
 * openExternalLink instead of opening a web fragment.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PartnershipFragment extends SecondaryFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_partnership, container, false);
		// Closes this screen through SecondaryFragment.finish().
		v.findViewById(R.id.buttonChiudi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		v.findViewById(R.id.partnership_fitofarma).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The "titolo" and "url" keys must match those read by
				// PartnershipWebFragment.getTitle and getHomeUrl.
				Bundle bundle = new Bundle();
				bundle.putString("titolo", "Partner One");
				bundle.putString("url", "http://www.partner-one.example/product.html");

				// All four partners use request code 0, so the code alone does not tell which
				// partner page was opened.
				startSecondaryFragmenForResult(PartnershipWebFragment.class, 0, bundle);
			}
		});
		v.findViewById(R.id.partnership_aurora).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("titolo", "Partner Two");
				bundle.putString("url", "http://www.partner-two.example");

				startSecondaryFragmenForResult(PartnershipWebFragment.class, 0, bundle);
			}
		});
		v.findViewById(R.id.partnership_bioil).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("titolo", "Partner Three");
				bundle.putString("url", "http://www.partner-three.example/prodotti/");

				startSecondaryFragmenForResult(PartnershipWebFragment.class, 0, bundle);
			}
		});
		v.findViewById(R.id.partnership_sorgente).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("titolo", "Partner Four");
				bundle.putString("url", "http://www.partner-four.example/");

				startSecondaryFragmenForResult(PartnershipWebFragment.class, 0, bundle);
			}
		});
		v.findViewById(R.id.partnership_diventa_partner).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the page outside the app, unlike the partner entries, which open in
				// PartnershipWebFragment.
				getMainActivity().openExternalLink("http://www.app-vendor.example/it/partners.html");
			}
		});

	return v;
	}

	@Override
	protected String getBannerNameSpace() {
		return ObAdsConst.ADVICE_NAMESPACE_PARTNERSHIP;
	}
}
