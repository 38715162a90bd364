/*
 * Holds one wallpaper entry for OSLWStoreAdapter: key, display name, host, owner, age, rating
 * totals, download count and a preview bitmap. The Bitmap constructor serves installed wallpapers
 * whose preview is already decoded. The URL constructor serves store entries, whose preview the
 * adapter's loader fetches later and stores with setBmp.
 */
package com.lannoren.christmas_magic;

import android.content.Context;
import android.graphics.Bitmap;

public class OSLWStoreItem {
	/**
	 * Set by the adapter when a preview request is queued; cleared by its loader thread, or when
	 * the request is dropped or cleared.
	 */
	public boolean isfetchingbmp = false;
	private String key;
	private String name;
	private String host;
	private String owner;
	private int ago;
	private int ratecount;
	private int totalRating;
	private int download;
	private Bitmap bmp;
	private String bmpurl;
	
	public OSLWStoreItem( String key, String name, String host, String owner, int ago, int ratecount, int totalRating, int download, Bitmap bmp ) {
		this.key = key;
		this.name = name;
		this.host = host;
		this.owner = owner;
		this.ago = ago;
		this.ratecount = ratecount;
		this.totalRating = totalRating;
		this.download = download;
		this.bmp = bmp;
	}
	
	public OSLWStoreItem( String key, String name, String host, String owner, int ago, int ratecount, int totalRating, int download, String bmpurl ) {
		this.key = key;
		this.name = name;
		this.host = host;
		this.owner = owner;
		this.ago = ago;
		this.ratecount = ratecount;
		this.totalRating = totalRating;
		this.download = download;
		this.bmpurl = bmpurl;
	}	
	
	public String getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public int getAgo() {
		return ago;
	}
	
	public int getDownload() {
		return download;
	}
	
	public int getRateCount() {
		return ratecount;
	}
	
	public int getTotalRating() {
		return totalRating;
	}
	
	/**
	 * Float average, e.g. a total of 17 over 4 ratings gives 4.25; with a rate count of 0 the
	 * division yields NaN or infinity.
	 */
	public float getRating() {
	  return (float)getTotalRating() / getRateCount();	
	}
	
	public String getBmpURL() {
		return bmpurl;
	}
	
	/**
	 * The context is unused; the stored bitmap is returned as is, so it may be null or recycled.
	 */
	public Bitmap getBmp(Context ctx) {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
}
