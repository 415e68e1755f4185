/*
 * Holds one ad as parsed from the service: id, space, local image URI, image version, landing
 * link, display duration and the begin/end window that getSpaceAds filters on. ObAds creates
 * instances and sends id and imageVer with tracking events.
 */
package com.norleria.ads;

import android.net.Uri;

import java.io.Serializable;
import java.util.Calendar;

public class ObAdvice implements Serializable {
	
	private long id;
	private String spaceName;
	private Uri imageUri;
	private int imageVer;
	private String landingUrl;
	private int duration;
	/**
	 * The Calendars are returned as they are, so changing one changes this ad's window.
	 */
	private Calendar beginTime;
	private Calendar endTime;
	
	public ObAdvice(long id, String spaceName, Uri imageUri, int imageVer,
			String landingUrl, int duration, Calendar beginTime, Calendar endTime) {
		this.id = id;
		this.spaceName = spaceName;
		this.imageUri = imageUri;
		this.imageVer = imageVer;
		this.landingUrl = landingUrl;
		this.duration = duration;
		this.beginTime = beginTime;
		this.endTime = endTime;
	}

	public long getId() {
		return id;
	}


	public String getSpaceName() {
		return spaceName;
	}


	public Uri getImageUri() {
		return imageUri;
	}


	public int getImageVer() {
		return imageVer;
	}


	public String getLandingUrl() {
		return landingUrl;
	}


	public int getDuration() {
		return duration;
	}


	public Calendar getBeginTime() {
		return beginTime;
	}


	public Calendar getEndTime() {
		return endTime;
	}
	
	
}
