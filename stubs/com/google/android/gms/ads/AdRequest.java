/*
 * Stand-in for Google Play services (ads), written for this project: an ad request carries
 * nothing, since the stand-in serves no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
