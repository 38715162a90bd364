package com.lannoren.christmas_magic;

import org.xmlpull.v1.XmlPullParser;

/**
 * Frame animation that answers a tap and a shake with the sound its "singletap" and "shake"
 * elements name, when the user's sound settings allow it.
 */
public class SLActor extends SLWallpaper {
	private String tapSound;
	private String shakeSound;

	public SLActor(String name) {
		super(name);
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		if ("singletap".equalsIgnoreCase(nodeName)) {
			// getSoundId gives null for a file that can't be loaded, and then the actor has no tap
			// event.
			tapSound = engine.getSoundStore().getSoundId(parser.getAttributeValue(null, "sound"));
			return true;
		} else if ("shake".equalsIgnoreCase(nodeName)) {
			shakeSound = engine.getSoundStore().getSoundId(parser.getAttributeValue(null, "sound"));
			return true;
		}
		return super.initComponent(nodeName, parser);
	}

	public boolean hasSingleTapEvent() {
		return tapSound != null;
	}

	public boolean onSingleTapConfirmed(int x, int y) {
		if (tapSound == null)
			return false;
		// With sound off the tap is still taken, so it returns true.
		if ((OSLWEngine.OSLW_SOUND & 1) != 0)
			engine.getSoundStore().play(tapSound);
		return true;
	}

	public boolean onShake() {
		if (shakeSound == null)
			return false;
		if ((OSLWEngine.OSLW_SOUND & 4) != 0)
			engine.getSoundStore().play(shakeSound);
		return true;
	}
}
