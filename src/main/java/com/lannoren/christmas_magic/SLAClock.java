package com.lannoren.christmas_magic;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

/**
 * Analogue clock: the hands, drawn pointing at 12, turn around the centre by the time. The centre
 * is the "center" element, else the dial's middle, else the screenlet's.
 */
public class SLAClock extends SLGauge {
	private static final int CID_DIAL = 0;

	private Point center;
	/**
	 * Indexed by component id; dial and cover stay at 0 degrees.
	 */
	private float[] angles;

	public SLAClock(String name) {
		super(name, new String[] { "dial", "hour", "minute", "second", "cover" });
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		if ("center".equalsIgnoreCase(nodeName)) {
			// Given in package units and scaled by OSLW_SCALE as it is read.
			center = new Point((int) (Integer.parseInt(parser.getAttributeValue(null, "x")) * OSLWEngine.OSLW_SCALE),
					(int) (Integer.parseInt(parser.getAttributeValue(null, "y")) * OSLWEngine.OSLW_SCALE));
			return true;
		}
		return super.initComponent(nodeName, parser);
	}

	public void initDone() {
		ScreenletComponent dial = getComponent(CID_DIAL);
		// The "center" element wins, then the dial's middle, then the screenlet's.
		if (center == null && dial != null) {
			Rect r = dial.getBounds();
			center = new Point(r.centerX(), r.centerY());
		} else if (center == null) {
			center = new Point(w / 2, h / 2);
		}
	}

	protected void update() {
		Calendar cal = now();
		int minute = cal.get(Calendar.MINUTE);
		// HOUR runs 0 to 11. At 3:30 the hour hand is 90 + 15 = 105 degrees and the minute hand
		// 180.
		angles = new float[] { 0, cal.get(Calendar.HOUR) * 30 + minute / 2f, minute * 6,
				cal.get(Calendar.SECOND) * 6, 0 };
	}

	protected void drawPart(ScreenletComponent c, Canvas canvas, boolean isGlobalRegionLocked) {
		canvas.save();
		// the centre scales with the screenlet; a pinned one is placed by its pin alone
		canvas.rotate(angles[c.getComponentID()], (isPined() ? pin.x : x + OSLWEngine.OSLW_XOFFSET) + center.x * scale,
				(isPined() ? pin.y : y + OSLWEngine.OSLW_YOFFSET) + center.y * scale);
		drawComponent(c, canvas, isGlobalRegionLocked);
		canvas.restore();
	}
}
