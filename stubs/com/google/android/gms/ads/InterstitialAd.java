/*
 * Stand-in for Google Play services (ads), written for this project: no ad is ever served, so
 * isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
		// No ad server: nothing ever loads.
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
