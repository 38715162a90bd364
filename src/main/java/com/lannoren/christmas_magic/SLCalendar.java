package com.lannoren.christmas_magic;

import java.util.Calendar;

/** Date: two digits each for month and day, and the weekday, from "0".."9" and "sun".."sat" keys. */
public class SLCalendar extends SLGauge {
	private static final String[] WEEKDAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

	public SLCalendar(String name) {
		super(name, new String[] { "dial", "month10", "month1", "day10", "day1", "weekday", "cover" });
	}

	protected void update() {
		Calendar cal = now();
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK 1 is Sunday. March 5 gives "0", "3", "0", "5", so the leading zeros are
		// shown.
		keys = new String[] { null, "" + month / 10, "" + month % 10, "" + day / 10, "" + day % 10,
				WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1], null };
	}
}
