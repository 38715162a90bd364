/*
 * Draws a compass from components parsed from layout XML: a dial and a cover drawn as they are,
 * and a pointer rotated about a centre point by the latest orientation-sensor azimuth.
 * initComponent fixes the centre. initDone scales the centre and starts the sensor listener.
 * resize rescales the centre from its unresized value, and draw reads whatever values the listener
 * last stored.
 */
package com.lannoren.christmas_magic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import org.xmlpull.v1.XmlPullParser;

public class SLCompass extends Screenlet {
	private static final int CID_DIAL = 0;
	private static final int CID_POINTER = 1;
	private static final int CID_COVER = 2;

	private String[] cname = { "dial", "pointer", "cover" };
	private SensorManager mSensorManager;
	/**
	 * Holds the array from the last sensor callback; it starts as a single zero so the pointer
	 * draws unrotated before any reading arrives.
	 */
	private float[] mValues = new float[] { 0 };
	private final SensorListener mListener = new SensorListener() {

		public void onSensorChanged(int sensor, float[] values) {
			mValues = values;
		}

		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	};
	private int oldcx;
	private int oldcy;
	/**
	 * -1 marks the centre as unset. An explicit center element wins whichever order it appears in,
	 * then the dial's midpoint, then half the screenlet's w and h.
	 */
	private int cx = -1;
	private int cy = -1;

	public SLCompass(String name) {
		super(name);
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		try {
			if ("center".equalsIgnoreCase(nodeName)) {
				cx = Integer.parseInt(parser.getAttributeValue(null, "x"));
				cy = Integer.parseInt(parser.getAttributeValue(null, "y"));
				oldcx = cx;
				oldcy = cy;
				return true;
			}
			int cid = OSLWUtil.findMatchItem(nodeName, cname);
			if (cid >= 0) {
				ScreenletComponent sc = new ScreenletComponent(this, cid,
						parser);
				addComponent(sc);
				if (cid == CID_DIAL) {
					if(cx<0 || cy<0){
						Rect r = sc.getBounds();
						// The dial midpoint is used only while no centre is set; for a dial
						// spanning x 10 to 110, cx = 50 + 10 = 60.
						cx = (r.right-r.left)/2+r.left;
						cy = (r.bottom-r.top)/2+r.top;
						oldcx = cx;
						oldcy = cy;
					}
				}
				return true;
			}

		} catch (Exception e) {
		}
		// Reached for an unknown node name or when parsing throws, such as a missing x attribute,
		// since the exception is swallowed.
		return false;
	}

	public void initDone() {
		if (cx < 0 || cy < 0) {
			oldcx = w / 2;
			oldcy = h / 2;
			cx = oldcx;
			cy = oldcy;
		}
		// oldcx and oldcy keep the centre at the device scale, before any resize, so that resize
		// scales from it rather than compounding earlier scaling.
		oldcx *= OSLWEngine.OSLW_SCALE;
		oldcy *= OSLWEngine.OSLW_SCALE;
		cx *= OSLWEngine.OSLW_SCALE;
		cy *= OSLWEngine.OSLW_SCALE;

		mSensorManager = (SensorManager) engine.getContext()
				.getSystemService(Context.SENSOR_SERVICE);
		// The sensor manager stays null until this runs, so onVisibilityChange does nothing before
		// initDone.
		mSensorManager.registerListener(mListener, SensorManager.SENSOR_ORIENTATION,  SensorManager.SENSOR_DELAY_GAME);
	}

	public boolean resize(float scale) {
		boolean ok = super.resize(scale);
		if (ok) {
			cx = (int) (oldcx * scale);
			cy = (int) (oldcy * scale);
		}
		return ok;
	}

	public void draw(Canvas canvas, boolean isGlobalRegionLocked) {
		if (!status)
			return;
		int csize = getComponentSize();
		ScreenletComponent c;
		for (int i = 0; i < csize; i++) {
			c = getComponentIdx(i);
			switch (c.getComponentID()) {
			case CID_DIAL:
			case CID_COVER:
				drawComponent(c, canvas, isGlobalRegionLocked);
				break;
			case CID_POINTER:
				drawPointer(c, canvas, isGlobalRegionLocked);
				break;
			}
		}
	}

	private void drawPointer(ScreenletComponent c, Canvas canvas, boolean isGlobalRegionLocked) {
		// The rotation applies only between save and restore, so the dial and cover stay upright.
		// The azimuth is negated so the pointer turns against the device heading. The pivot is the
		// centre offset by the pin when pinned, and otherwise by the screenlet position plus the
		// engine's global offsets.
		canvas.save();
		if (isPined()) {
			canvas.rotate(-mValues[0], pin.x + cx, pin.y + cy);
		} else {
			canvas.rotate(-mValues[0], x + cx + OSLWEngine.OSLW_XOFFSET, y
					+ cy + OSLWEngine.OSLW_YOFFSET);
		}
		drawComponent(c, canvas, isGlobalRegionLocked);
		canvas.restore();
	}

	public void close() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mListener);
		}
	}

	public void onVisibilityChange(boolean visible) {
		if (mSensorManager != null) {
			if (visible) {
				mSensorManager.registerListener(mListener,
						SensorManager.SENSOR_ORIENTATION,
						SensorManager.SENSOR_DELAY_GAME);
			} else {
				mSensorManager.unregisterListener(mListener);
			}
		}
	}

}
