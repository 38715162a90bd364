package com.lannoren.christmas_magic;

import org.xmlpull.v1.XmlPullParser;

// SKELETON: to be written
public class SLBackground extends Screenlet {
	public SLBackground(String id) {
		super(id);
	}

	public boolean initComponent(String s, XmlPullParser node) {
		return false;
	}

}
