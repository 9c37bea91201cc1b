// Stand-in for Google Play services' Plus, written for this app: the account is one the device's AccountManager holds.
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api();

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        /** The account the last connect signed in with; null until then and after clearDefaultAccount. */
        private volatile String mChosen;
        private volatile Context mContext;

        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return mChosen;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            mChosen = null;
            if (mContext != null) prefs(mContext).edit().remove("account").commit();
        }

        /**
         * Used by the stand-in's connect: the signed-in account, kept across starts; null when none is.
         * picked: the user has been through the chooser that this client's failed connect offered.
         */
        public String signedIn(Context context, boolean picked) {
            mContext = context.getApplicationContext();
            String name = prefs(context).getString("account", null);
            android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (name == null && picked && accounts.length > 0) {
                name = accounts[0].name;
                prefs(context).edit().putString("account", name).commit();
            }
            mChosen = name;
            return name;
        }

        /** Used by the stand-in's connect: the account chooser to start, or null when the device has no Google account. */
        public PendingIntent signInIntent(Context context) {
            if (AccountManager.get(context).getAccountsByType("com.google").length == 0) return null;
            Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
            return PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
        }

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
        }
    }
}
