/*
 * Stand-in for Google Play services' ConnectionResult (not on Maven Central): the codes that
 * GoogleApiAvailability's stand-in answers.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
