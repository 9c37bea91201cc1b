// Stand-in for Google Play services' ConnectionResult, written for this app.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final PendingIntent mResolution;
    private final Runnable mOnResolutionAsked;

    /** resolution: what the user can start to fix the failure, or null; onResolutionAsked runs when the app asks for it. */
    public ConnectionResult(PendingIntent resolution, Runnable onResolutionAsked) {
        mResolution = resolution;
        mOnResolutionAsked = onResolutionAsked;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public PendingIntent getResolution() {
        if (mResolution != null) mOnResolutionAsked.run();
        return mResolution;
    }
}
