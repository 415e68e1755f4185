/*
 * Rotates the ad images of one space in an ImageSwitcher and tracks each ad's first show and its
 * click. showAdvices(ads, cellTitle) loads the list and shows the current ad. The private
 * showAdvices puts that ad's image into the switcher's hidden child and switches to it. When the
 * ad has a positive duration and there is more than one ad, it posts animationRunnable, which
 * advances the index and repeats. Attaching restarts the cycle and detaching cancels it. A click
 * opens the ad's landing page, hides the view and stops all further rotation for the life of the
 * view.
 */
package com.norleria.iobstetrics.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.norleria.ads.ObAds;
import com.norleria.ads.ObAdvice;

import java.util.ArrayList;
import java.util.List;

public class AdviceView extends ImageSwitcher {

	private ObAds ads = null;
	
	private List<ObAdvice> advices = null;
	/**
	 * Ads already reported through trackShow, so each is counted once per view even as the
	 * rotation repeats.
	 */
	private List<ObAdvice> adviceShownList = new ArrayList<ObAdvice> ();
	
	/**
	 * Index into advices; the runnable wraps it with modulo, e.g. with three ads 2 becomes 0.
	 */
	private int currentAdvice;
	
	/**
	 * Set by a click and never cleared, after which showAdvices returns at once.
	 */
	private boolean bannerClicked;
	
	private Handler animationHandler = new Handler();
	private Runnable animationRunnable = new Runnable() {
		public void run() {
			if (advices != null) {
				currentAdvice = (currentAdvice + 1) % advices.size();
				showAdvices();
			}
		}
	};
	
	
	
	public AdviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AdviceView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * An ImageSwitcher alternates between two children, so both are added here at full width and
	 * wrapped height.
	 */
	private void init () {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		
		AdviceImageView view1 = new AdviceImageView(getContext());
		AdviceImageView view2 = new AdviceImageView(getContext());
		
		view1.setAdjustViewBounds(true);
		view2.setAdjustViewBounds(true);
		
		addView(view1, layoutParams);
		addView(view2, layoutParams);
	}
	
	public void showAdvices (ObAds ads, String cellTitle) {
		this.ads = ads;
		advices = ads.getSpaceAds(cellTitle);
		// A list shorter than the last one starts again from its first ad.
		if (currentAdvice >= advices.size()) {
			currentAdvice = 0;
		}
		// Drops a pending advance so the new list doesn't run two timers.
		animationHandler.removeCallbacks(animationRunnable);
		
		showAdvices();
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts again the rotation stopped on detach; a rotation already pending is dropped first.
		animationHandler.removeCallbacks(animationRunnable);
		showAdvices();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		animationHandler.removeCallbacks(animationRunnable);
		super.onDetachedFromWindow();
	}
	
	
	private void showAdvices() {
		if (getContext () == null || advices == null || advices.size () <= 0 || bannerClicked) {
			return;
		}

		final ObAdvice advice = advices.get(currentAdvice);
		
		if (advice != null) {
			
			// getNextView is the hidden child; it is filled before showNext makes it visible.
			AdviceImageView imageView = (AdviceImageView) getNextView();
			
			imageView.setImageURI(advice.getImageUri());
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					Uri uri = Uri.parse(advice.getLandingUrl());
					if (uri != null) {
						Intent openPageIntent = new Intent(Intent.ACTION_VIEW);
						openPageIntent.setData(uri);
						getContext().startActivity(openPageIntent);
					}
					
					bannerClicked = true;
					
					AdviceView.this.setVisibility(View.GONE);
					
					if (AdviceView.this.ads != null) {
						AdviceView.this.ads.trackClick(advice);
					}
				}
			});

			showNext();
			
			// trackShow is called the first time an ad is shown; later rounds skip it.
			if (!adviceShownList.contains(advice)) {
				if (ads != null) {
					ads.trackShow(advice);
					adviceShownList.add(advice);
				}
			}
		}
		
		// The delay adds both animations' duration and start offset to the ad's duration in
		// seconds, e.g. 300 ms in, 300 ms out and a 5 s ad give 5600 ms before the next ad.
		if (advice.getDuration() > 0 && advices.size() > 1) {
			long animationDuration = 0;
			if (getInAnimation() != null) {
				animationDuration += getInAnimation().getDuration() + getInAnimation().getStartOffset();
			}
			if (getOutAnimation() != null) {
				animationDuration += getOutAnimation().getDuration() + getOutAnimation().getStartOffset();
			}
			
			animationHandler.postDelayed(animationRunnable, animationDuration + advice.getDuration()*1000);
		} else if (advices.size () == 0) {
			setVisibility(GONE);
		}
	}
	
	
	
	class AdviceImageView extends ImageView {
		public AdviceImageView(Context context) {
			super(context);
		}

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        Drawable d = getDrawable();

	        if (d!=null) {
	            // keep the drawable's aspect ratio across the full width
	            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	            // Height is width times intrinsic height over intrinsic width, rounded up: 1080
	            // wide with a 640x100 image gives ceil(168.75) = 169.
	            int height = (int) Math.ceil((float) widthSize * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	            setMeasuredDimension(widthSize, height);
	        } else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    }
	}
}
