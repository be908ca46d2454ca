/*
 * Stand-in for Google Play services (analytics), written for this project: hands out trackers
 * that log their hits on this device instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics sInstance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return sInstance;
	}

	/** The configuration resource is not read: the stand-in has nothing to configure. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
