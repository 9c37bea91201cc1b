// Stand-in for Google Play services' UserRecoverableAuthException, written for this app.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen that lets the user fix the problem, started for a result. */
    public Intent getIntent() {
        return mIntent;
    }
}
