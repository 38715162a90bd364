package com.lannoren.christmas_magic;

import android.graphics.Canvas;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * A dial whose parts show a value: component ids are indexes in cname, "bitmap" elements map keys
 * to image names and an optional "gmt" element (minutes) shifts the time shown to that zone.
 */
public abstract class SLGauge extends Screenlet {
	private String[] cname;
	private Hashtable<String, String> bmps = new Hashtable<String, String>();
	private int diffgmt = 0;
	/**
	 * Per component id, the key of the bitmap a part shows this frame: null draws the part as it
	 * is, "" hides it.
	 */
	protected String[] keys;

	public SLGauge(String name, String[] cname) {
		super(name);
		this.cname = cname;
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		try {
			if ("bitmap".equalsIgnoreCase(nodeName)) {
				bmps.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "bmp"));
				return true;
			} else if ("gmt".equalsIgnoreCase(nodeName)) {
				// Minutes from the device zone: value 60 on a device at raw offset 0 adds 60. The
				// raw offset leaves daylight saving out.
				diffgmt = Integer.parseInt(parser.getAttributeValue(null, "value"))
						- TimeZone.getDefault().getRawOffset() / 1000 / 60;
				return true;
			}
			// A component's id is its index in cname, and keys is indexed the same way.
			int cid = OSLWUtil.findMatchItem(nodeName, cname);
			if (cid >= 0) {
				addComponent(new ScreenletComponent(this, cid, parser));
				return true;
			}
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, getClass().getSimpleName() + ".initComponent() <" + nodeName + "> exception: " + e.toString());
		}
		return false;
	}

	protected Calendar now() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, diffgmt);
		return cal;
	}

	/** Takes the values this frame shows, before its parts are drawn. */
	protected abstract void update();

	public void draw(Canvas canvas, boolean isGlobalRegionLocked) {
		if (!status)
			return;
		// update runs first so that every part of the frame shows the same moment.
		update();
		for (int i = 0; i < getComponentSize(); i++) {
			drawPart(getComponentIdx(i), canvas, isGlobalRegionLocked);
		}
	}

	protected void drawPart(ScreenletComponent c, Canvas canvas, boolean isGlobalRegionLocked) {
		// keys must have an entry for every component id.
		String key = keys[c.getComponentID()];
		if (key != null) {
			if (key.length() == 0)
				return;
			// The bitmap stays set on the component for later frames.
			c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(key)));
		}
		drawComponent(c, canvas, isGlobalRegionLocked);
	}
}
