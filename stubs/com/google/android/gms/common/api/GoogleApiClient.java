// Stand-in for Google Play services' GoogleApiClient, written for this app: signs in with the device's Google account once the user has started the account chooser.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

/**
 * Builds a client whose connect, in a later main-thread message, calls onConnected if
 * Plus.AccountApi.signedIn finds an account, and otherwise gives the failed listener a
 * ConnectionResult holding a hook that marks the next connect as picked. Here addApi and addScope
 * ignore their arguments, whereas in Play services they choose the APIs and scopes the client
 * connects with.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    /** Reports to the callbacks on the main thread, later, never from inside this call. */
    public abstract void connect();

    public abstract void disconnect();

    public static final class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new Client(mContext, mCallbacks, mFailedListener);
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private boolean mConnected;
        private boolean mConnecting;
        /** The app asked this client's failed connect for its chooser, as only a tap on sign-in does. */
        private boolean mPicked;

        Client(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public boolean isConnecting() {
            return mConnecting;
        }

        @Override
        public void connect() {
            if (mConnected || mConnecting) return;
            mConnecting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A disconnect() before this runs cancels the attempt.
                if (!mConnecting) return;
                mConnecting = false;
                boolean picked = mPicked;
                mPicked = false;
                if (Plus.AccountApi.signedIn(mContext, picked) != null) {
                    mConnected = true;
                    if (mCallbacks != null) mCallbacks.onConnected(null);
                } else if (mFailedListener != null) {
                    mFailedListener.onConnectionFailed(new ConnectionResult(Plus.AccountApi.signInIntent(mContext), () -> mPicked = true));
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
            mConnecting = false;
        }
    }
}
