/*
 * Stand-in for Google Play services (common), written for this project: names an access scope
 * added to a GoogleApiClient. The stand-in's user is signed in and grants every scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
