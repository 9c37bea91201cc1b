package tm.kono.assistant;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import tm.kono.assistant.sync.CalendarSyncManager;
import tm.kono.assistant.sync.LocalDBManager;

/**
 * Holds the app-wide LocalDBManager and CalendarSyncManager. Sync is started by MainActivity, not
 * here.
 */
public class KonoApplication extends Application {

    private static final String DB_NAME = "kono.db";
    /**
     * No Mixpanel token exists for this app; this is a placeholder, not a real project token.
     */
    private static final String MIXPANEL_TOKEN = "PLACEHOLDER_NOT_A_REAL_MIXPANEL_TOKEN";

    private LocalDBManager mLocalDBManager;
    private CalendarSyncManager mCalendarSyncManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalDBManager = new LocalDBManager(this, DB_NAME);
        // Built here on the main thread, because its Handler binds to the constructing thread's
        // Looper.
        mCalendarSyncManager = new CalendarSyncManager(this);
    }

    public LocalDBManager getLocalDBManager() {
        return mLocalDBManager;
    }

    public CalendarSyncManager getCalendarSyncManager() {
        return mCalendarSyncManager;
    }

    public MixpanelAPI getMixpanelApi() {
        return MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
    }
}
