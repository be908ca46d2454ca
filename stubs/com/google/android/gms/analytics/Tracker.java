/*
 * Stand-in for Google Play services (analytics), written for this project: send() logs the hit's
 * fields with android.util.Log (tag "Tracker") instead of sending them to a server.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		// The stand-in has no advertising ID to collect.
	}

	public void send(Map<String, String> params) {
		Log.i("Tracker", "hit: " + params);
	}
}
