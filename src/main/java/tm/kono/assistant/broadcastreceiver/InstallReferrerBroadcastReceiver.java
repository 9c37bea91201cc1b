/*
 * Forwards each non-null install referrer broadcast, with its context and intent unchanged, to a
 * Mixpanel InstallReferrerReceiver so Mixpanel can record the referrer.
 */
package tm.kono.assistant.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

/**
 * Forwards install referrer broadcasts to Mixpanel's receiver.
 *
 */
public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = InstallReferrerBroadcastReceiver.class.getName();

    public InstallReferrerBroadcastReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent is dropped here, so Mixpanel's receiver is never called without one.
        if (intent != null) {
            // A new Mixpanel receiver is created for every broadcast, and none is kept between
            // calls.
            final InstallReferrerReceiver mixpanelReceiver = new InstallReferrerReceiver();
            mixpanelReceiver.onReceive(context, intent);
        }
    }
}
