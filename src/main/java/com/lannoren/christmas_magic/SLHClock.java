/*
 * Shows the current hour as a single image. Each draw formats the time with a 24-hour pattern,
 * shifted by an optional gmt offset in minutes relative to the system's raw offset. It then draws
 * the bitmap whose key equals the hour number. Dial and cover components draw unchanged, and
 * bitmap elements fill the key-to-name table.
 */
package com.lannoren.christmas_magic;

import android.graphics.Canvas;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class SLHClock extends Screenlet {

	public static final int CID_DIAL = 0;
	public static final int CID_HOUR = 1;
	public static final int CID_COVER = 2;

	private String[] cname = { "dial", "hour", "cover" };
	private String style = "HHmmss";
	private Hashtable<String, String> bmps = new Hashtable<String, String>();
	private int gmt=0;
	private int sysgmt=TimeZone.getDefault().getRawOffset() / 1000 / 60;
	private int diffgmt=0;

	public SLHClock(String name) {
		super(name);
		gmt = sysgmt;
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		try {
			if ("bitmap".equalsIgnoreCase(nodeName)) {
				String key = parser.getAttributeValue(null, "key");
				String bmp = parser.getAttributeValue(null, "bmp");
				bmps.put(key, bmp);
				return true;
			} else if ("gmt".equalsIgnoreCase(nodeName)) {
				gmt = Integer.parseInt(parser.getAttributeValue(null, "value"));
				diffgmt = gmt - sysgmt;
				return true;
			} else {
				int cid = OSLWUtil.findMatchItem(nodeName, cname);
				if (cid >= 0) {
					addComponent(new ScreenletComponent(this, cid, parser));
					return true;
				}
			}

		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "SLHClock.initComponent() <" + nodeName + "> exception: " + e.toString());
		}
		return false;
	}

	public void draw(Canvas canvas, boolean isGlobalRegionLocked) {
		if (!status)
			return;
		int csize = getComponentSize();
		ScreenletComponent c;
		updateTime();
		for (int i = 0; i < csize; i++) {
			c = getComponentIdx(i);
			switch (c.getComponentID()) {
			case CID_DIAL:
			case CID_COVER:
				drawComponent(c, canvas, isGlobalRegionLocked);
				break;
			case CID_HOUR:
				// The key is the hour without a leading zero, from "0" to "23"; nine o'clock looks
				// up "9", not "09".
				drawDigit(c, canvas, ""+ihour, isGlobalRegionLocked);
				break;
			}
		}
	}
	
	private void drawDigit(ScreenletComponent c, Canvas canvas,String digit,boolean isGlobalRegionLocked){
		// The component's image is replaced on every draw, so the same component follows the hour
		// as it changes.
		c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(digit)));
		drawComponent(c, canvas, isGlobalRegionLocked);
	}

	private int ihour;

	private void updateTime() {
		SimpleDateFormat df = new SimpleDateFormat(style,Locale.US);
		Calendar cal = Calendar.getInstance();
		if(diffgmt!=0){
			// diffgmt stays zero unless a gmt element gave an offset different from the system
			// one, so by default the clock follows local standard offset time.
			cal.add(Calendar.MINUTE, diffgmt);
		}
		Date now = cal.getTime();

		String s = df.format(now);
		// Only the first two characters, the hour, are read; the minutes and seconds in the
		// pattern are not used.
		ihour = Integer.parseInt(s.substring(0,2));
	}
}
