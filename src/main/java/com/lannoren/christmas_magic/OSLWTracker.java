package com.lannoren.christmas_magic;

/**
 * Stands in for the analytics service the app reported to: that service is not part of this
 * program, so every event and page view is only written to the debug log through OSLWUtil.logd.
 */
public class OSLWTracker {

	public static void trackEvent(String category, String action, String label, int value) {
		OSLWUtil.logd("(track) event " + category + "/" + action + "/" + label + "/" + value);
	}

	public static void trackPageView(String path) {
		OSLWUtil.logd("(track) page " + path);
	}

	/**
	 * Nothing is sent anywhere: dispatch only writes a log line, so it may be called at any time.
	 */
	public static void dispatch() {
		OSLWUtil.logd("(track) dispatch");
	}
}
