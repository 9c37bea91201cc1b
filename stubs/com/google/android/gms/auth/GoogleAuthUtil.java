// Stand-in for Google Play services' GoogleAuthUtil, written for this app: hands out tokens for the device's Google accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Returns a token for the account and scope ("oauth2:..." or "oauth2:server:client_id:...:api_scope:..."),
     * the same one for the same pair. Throws GoogleAuthException when the device holds no such Google account.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.nameUUIDFromBytes((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8)).toString();
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }
}
