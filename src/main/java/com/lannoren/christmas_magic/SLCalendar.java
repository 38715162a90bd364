package com.lannoren.christmas_magic;

import org.xmlpull.v1.XmlPullParser;

// SKELETON: to be written
public class SLCalendar extends Screenlet {
	public SLCalendar(String id) {
		super(id);
	}

	public boolean initComponent(String s, XmlPullParser node) {
		return false;
	}

}
