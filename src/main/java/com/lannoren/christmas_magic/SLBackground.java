package com.lannoren.christmas_magic;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/** Still images, each "image" element a component drawn in the order given. */
public class SLBackground extends Screenlet {
	public SLBackground(String id) {
		super(id);
	}

	public boolean initComponent(String s, XmlPullParser node) {
		try {
			if ("image".equalsIgnoreCase(s)) {
				addComponent(new ScreenletComponent(this, getComponentSize(), node));
				return true;
			}
		} catch (Exception e) {
			Log.e("OSLW1.8.5", "SLBackground.initComponent() <" + s + "> exception: " + e.toString());
		}
		return false;
	}
}
