/*
 * Serializable pair of a banner image resource id and an optional link. The String constructor
 * parses the link into a Uri and keeps null as null.
 */
package com.norleria.iobstetrics.banner;

import android.net.Uri;

import java.io.Serializable;

public class BannerInfo implements Serializable {

	private int imageResource;
	private Uri link;
	
	public BannerInfo(int imageResource, String link) {
		this(imageResource, (link != null) ? Uri.parse(link) : null);
	}
	
	public BannerInfo(int imageResource, Uri link) {
		super();
		this.imageResource = imageResource;
		this.link = link;
	}
	
	public int getImageResource() {
		return imageResource;
	}
	
	public Uri getLink() {
		return link;
	}
}
