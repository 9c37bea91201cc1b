package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/**
 * Mixpanel keeps tracked events in its own database ("mixpanel", table events) until it sends them
 * (first after a minute); that queue is what a test can see of them.
 */
public class AnalyticsTest extends AppTestSupport {

    /** The queued events' JSON, oldest first; "" while Mixpanel has stored none. */
    private String queued() {
        File file = app.getDatabasePath("mixpanel");
        if (!file.exists()) return "";
        StringBuilder all = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
            while (c.moveToNext()) all.append(c.getString(0)).append('\n');
        } catch (SQLiteException e) {
            return "";  // the table is made with the first event
        }
        return all.toString();
    }

    @Test
    public void firstLaunchIsTrackedWithTheAppsToken() {
        Robolectric.buildActivity(IntroActivity.class).setup();
        waitFor(() -> queued().contains("\"event\":\"First Run\""));
        assertTrue(queued().contains("\"token\":\"PLACEHOLDER_NOT_A_REAL_MIXPANEL_TOKEN\""));
    }

    @Test
    public void installReferrerIsKeptByMixpanel() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=kono_test&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        // Mixpanel's receiver keeps the campaign here. MixpanelAPI adds it to each event, but opens this
        // store once per process (on the first test's application), so the events can't show it here.
        SharedPreferences referral = app.getSharedPreferences("com.mixpanel.android.mpmetrics.ReferralInfo", 0);
        assertEquals("kono_test", referral.getString("utm_source", null));
        assertEquals("banner", referral.getString("utm_medium", null));
    }
}
