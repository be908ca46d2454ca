/*
 * Stand-in for Google Play services (common), written for this project: names an API added to a
 * GoogleApiClient. The stand-in client serves Drive only, so it needs nothing more.
 */
package com.google.android.gms.common.api;

public final class Api {
}
