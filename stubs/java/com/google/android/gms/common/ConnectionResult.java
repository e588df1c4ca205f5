// Stand-in for Google Play services' ConnectionResult: the one result code the SDK reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * No instances can be made here, unlike Play services' public constructors.
     */
    private ConnectionResult() {
    }
}
