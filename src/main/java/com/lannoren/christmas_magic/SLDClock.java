/*
 * Renders a digital clock from per-digit image components. Each draw formats the current time into
 * six digits, maps each digit to a bitmap name through the table filled by bitmap elements, and
 * draws that image in its component. A style element picks the 24-hour or 12-hour pattern. A gmt
 * element sets a UTC offset in minutes, applied as a shift from the system's raw offset.
 * Separators blink on even seconds, and an AM/PM component shows the matching image.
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

public class SLDClock extends Screenlet {

	public static final int CID_DIAL = 0;
	public static final int CID_HOUR10 = 1;
	public static final int CID_HOUR1 = 2;
	public static final int CID_S1 = 3;
	public static final int CID_MINUTE10 = 4;
	public static final int CID_MINUTE1 = 5;
	public static final int CID_S2 = 6;
	public static final int CID_SECOND10 = 7;
	public static final int CID_SECOND1 = 8;
	public static final int CID_AMPM = 9;
	public static final int CID_COVER = 10;

	private String[] cname = { "dial", "hour10", "hour1", "s1", "minute10",
			"minute1", "s2", "second10", "second1", "ampm", "cover" };
	private String style = "hhmmss";
	private Hashtable<String, String> bmps = new Hashtable<String, String>();
	private int gmt=0;
	/**
	 * getRawOffset gives milliseconds without daylight saving; dividing by 1000 and 60 yields
	 * minutes, e.g. 3600000 becomes 60.
	 */
	private int sysgmt=TimeZone.getDefault().getRawOffset() / 1000 / 60;
	/**
	 * Minutes added to the current time at each draw; for a system offset of 60 and a gmt value of
	 * 330 it is 270.
	 */
	private int diffgmt=0;

	public SLDClock(String name) {
		super(name);
		gmt = sysgmt;
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		try {
			if ("style".equalsIgnoreCase(nodeName)) {
				style = parser.getAttributeValue(null, "value");
				// Only "24" selects the 24-hour pattern; any other value, or a missing attribute,
				// gives 12-hour hours.
				if ("24".equals(style))
					style = "HHmmss";
				else
					style = "hhmmss";
				return true;
			} else if ("bitmap".equalsIgnoreCase(nodeName)) {
				String key = parser.getAttributeValue(null, "key");
				String bmp = parser.getAttributeValue(null, "bmp");
				// The draw helpers look up keys "0" to "9" for digits and "am" or "pm" for the
				// meridiem image.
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
			Log.e(OSLWEngine.OSLW, "SLDClock.initComponent() <" + nodeName + "> exception: " +e.toString());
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
			case CID_HOUR10:
				drawDigit(c, canvas, hour10,ihour,10, isGlobalRegionLocked);
				break;
			case CID_HOUR1:
				drawDigit(c, canvas, hour1,ihour,1, isGlobalRegionLocked);
				break;
			case CID_MINUTE10:
				drawDigit(c, canvas, minute10,iminute,10, isGlobalRegionLocked);
				break;
			case CID_MINUTE1:
				drawDigit(c, canvas, minute1,iminute,1, isGlobalRegionLocked);
				break;
			case CID_SECOND10:
				drawDigit(c, canvas, second10,isecond,10, isGlobalRegionLocked);
				break;
			case CID_SECOND1:
				drawDigit(c, canvas, second1,isecond,1, isGlobalRegionLocked);
				break;
			case CID_AMPM:
				drawAMPM(c,canvas, isGlobalRegionLocked);
				break;
			case CID_S1:
			case CID_S2:
				// Separators show on even seconds and hide on odd ones, so they blink every two
				// seconds.
				if ((Integer.parseInt(second1) % 2) == 0)
					drawComponent(c, canvas, isGlobalRegionLocked);
				break;
			}
		}
	}
	
	private void drawDigit(ScreenletComponent c, Canvas canvas,String digit,int v,int unit,boolean isGlobalRegionLocked){
		// A zero digit is hidden unless showzero is "1" or v is above unit: a tens zero and the
		// ones zero of 0 are hidden, and the ones zero of 10, 20, ... is shown.
		if (!"0".equalsIgnoreCase(digit) || "1".equalsIgnoreCase(c.getValue("showzero")) || v>unit){
			// One component is reused for every draw, and its image is replaced each time to show
			// whichever digit the current time gives.
			c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(digit)));
			drawComponent(c, canvas, isGlobalRegionLocked);
		}
	}

	private void drawAMPM(ScreenletComponent c, Canvas canvas, boolean isGlobalRegionLocked) {
		c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(isAM ? "am" : "pm")));
		drawComponent(c, canvas, isGlobalRegionLocked);
	}

	private String hour10;
	private String hour1;
	private String minute10;
	private String minute1;
	private String second10;
	private String second1;
	private boolean isAM;
	private int ihour;
	private int iminute;
	private int isecond;

	private void updateTime() {
		// Locale.US keeps the output to ASCII digits, so every substring below parses as a number.
		SimpleDateFormat df = new SimpleDateFormat(style, Locale.US);
		Calendar cal = Calendar.getInstance();
		if(diffgmt!=0){
			// Shifting the calendar itself also shifts the AM_PM field read at the end, so isAM
			// matches the shown hour.
			cal.add(Calendar.MINUTE, diffgmt);
		}
		Date now = cal.getTime();

		String s = df.format(now);
		// With pattern hhmmss at 21:07:05, s is "090705", giving hour10 "0", hour1 "9", ihour 9,
		// iminute 7 and isecond 5.
		hour10 = s.substring(0, 1);
		hour1 = s.substring(1, 2);
		minute10 = s.substring(2, 3);
		minute1 = s.substring(3, 4);
		second10 = s.substring(4, 5);
		second1 = s.substring(5, 6);
		ihour = Integer.parseInt(s.substring(0, 2));
		iminute = Integer.parseInt(s.substring(2, 4));
		isecond = Integer.parseInt(s.substring(4, 6));

		isAM = cal.get(Calendar.AM_PM) == Calendar.AM;
	}
}
