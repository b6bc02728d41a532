/*
 * Stand-in for Google Play services' ConnectionResult (Play services are served by no registry
 * here). The stand-in location client never fails to connect, so no result is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
