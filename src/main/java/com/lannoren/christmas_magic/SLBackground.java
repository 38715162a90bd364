package com.lannoren.christmas_magic;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/** Still images, each "image" element a component drawn in the order given. */
public class SLBackground extends Screenlet {
	public SLBackground(String name) {
		super(name);
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		try {
			if ("image".equalsIgnoreCase(nodeName)) {
				// Each image gets the next id, its place in the list, so images draw in file
				// order.
				addComponent(new ScreenletComponent(this, getComponentSize(), parser));
				return true;
			}
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "SLBackground.initComponent() <" + nodeName + "> exception: " + e.toString());
		}
		// A failed or unknown element is logged and reported as not handled.
		return false;
	}
}
