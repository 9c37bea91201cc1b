// Stand-in for Google Play services' ConnectionResult, written for this app.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final PendingIntent mResolution;

    /** resolution: what the user can start to fix the failure, or null. */
    public ConnectionResult(PendingIntent resolution) {
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public PendingIntent getResolution() {
        if (mResolution != null) com.google.android.gms.plus.Plus.AccountApi.chooserStarted();
        return mResolution;
    }
}
