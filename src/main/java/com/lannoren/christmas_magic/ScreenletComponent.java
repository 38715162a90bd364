/*
 * Holds one drawable part of a screenlet: its ID, its image, its bounds relative to the screenlet
 * and a table of extra string properties. Bounds are kept twice, the original scaled values in
 * old* and the current ones, so Screenlet.resizeComponent can always rescale from the original. A
 * component can be built directly from values or from the attributes of the current XML tag.
 */
package com.lannoren.christmas_magic;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class ScreenletComponent {
	private int cid;
	private Drawable bmp;
	private int oldx;
	private int oldy;
	private int oldw;
	private int oldh;
	private int x;
	private int y;
	private int w;
	private int h;
	
	private Screenlet screenlet;
	private Hashtable<String, String> prop;
	/**
	 * Scales the given values by the engine scale, so callers pass unscaled sizes.
	 */
	public ScreenletComponent(Screenlet screenlet, int cid, Drawable bmp, int oldx, int oldy, int oldw, int oldh){
		this.screenlet = screenlet;
		this.cid = cid;
		this.bmp = bmp;
		this.oldx = (int)(oldx * OSLWEngine.OSLW_SCALE);
		this.x = this.oldx;
		this.oldy = (int)(oldy * OSLWEngine.OSLW_SCALE);
		this.y = this.oldy;
		this.oldw = (int)(oldw * OSLWEngine.OSLW_SCALE);
		this.w = this.oldw;
		this.oldh = (int)(oldh * OSLWEngine.OSLW_SCALE);
		this.h = this.oldh;
		this.prop = new Hashtable<String, String>();
	}
	
	/**
	 * Attribute names are matched ignoring case. bmp is fetched through the screenlet's engine, so
	 * the engine must be set first, as Screenlet.init does. A non-integer position or size throws
	 * to the caller.
	 */
	public ScreenletComponent(Screenlet screenlet, int cid, XmlPullParser parser) throws Exception{
		this.screenlet = screenlet;
		this.cid = cid;
		this.prop = new Hashtable<String, String>();
		int count = parser.getAttributeCount();
		for(int i = 0; i < count; i++){
			String key = parser.getAttributeName(i);
			if("x".equalsIgnoreCase(key)){
				this.oldx = this.x = Integer.parseInt(parser.getAttributeValue(null, key));
			}else if("y".equalsIgnoreCase(key)){
				this.oldy = this.y = Integer.parseInt(parser.getAttributeValue(null, key));
			}else if("w".equalsIgnoreCase(key)){
				this.oldw = this.w = Integer.parseInt(parser.getAttributeValue(null, key));
			}else if("h".equalsIgnoreCase(key)){
				this.oldh = this.h = Integer.parseInt(parser.getAttributeValue(null, key));
			}else if("bmp".equalsIgnoreCase(key)){
				bmp = screenlet.getEngine().getBitmapStore().getBitmap(parser.getAttributeValue(null, key));
			}else{
				setValue(key, parser.getAttributeValue(null, key));
			}
		}
		//scaling for device
		this.oldx = this.x = (int)(this.x * OSLWEngine.OSLW_SCALE);
		this.oldy = this.y = (int)(this.y * OSLWEngine.OSLW_SCALE);
		this.oldw = this.w = (int)(this.w * OSLWEngine.OSLW_SCALE);
		this.oldh = this.h = (int)(this.h * OSLWEngine.OSLW_SCALE);
	}
	
	// get the id of the component
	public int getComponentID() {
		return this.cid;
	}
	
	// set the id of the component
	public void setComponentID(int cid) {
		this.cid = cid;
	}
	
	// get the bitmap of the component
	public Drawable getBitmap() {
		return this.bmp;
	}
	
	// set the bitmap of the component
	public void setBitmap(BitmapDrawable bmp) {
		this.bmp = bmp;
	}
	
	// get the orignal bounds of the component
	public Rect getOldBounds() {
		// Returns a new Rect on each call, so callers such as Screenlet.resizeComponent may change
		// it freely.
		return new Rect(this.oldx, this.oldy, this.oldx+this.oldw, this.oldy+this.oldh);
	}
	
	// get the bounds of the component
	public Rect getBounds() {
		return new Rect(this.x, this.y, this.x+this.w, this.y+this.h);
	}
	
	// set the bounds of the component
	public void setBounds(int left, int top, int width, int height) {
		this.x = left;
		this.y = top;
		this.w = width;
		this.h = height;
	}
	
	// set the bounds of the component
	public void setBounds(Rect newbounds) {
		this.x = newbounds.left;
		this.y = newbounds.top;
		this.w = newbounds.width();
		this.h = newbounds.height();
	}
	
	public void setValue(String key, String value){
		this.prop.put(key, value);
	}
	
	/**
	 * Returns null when the key was never set.
	 */
	public String getValue(String key){
		return this.prop.get(key);
	}
	
	public void setScreenlet(Screenlet screenlet){
		this.screenlet = screenlet;
	}
	
	public Screenlet getScreenlet(){
		return this.screenlet;
	}
}
