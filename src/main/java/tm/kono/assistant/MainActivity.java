/*
 * Lists the local store's events from now to three months ahead, earliest first, and opens a
 * tapped event's detail or, from the bottom and menu buttons, the other screens. The list is
 * rebuilt by setEventList on create, on each new intent and whenever the event-update broadcast
 * arrives. onCreate also asks for the Kono calendar to be set up when no id is stored, restores
 * the last sync token, starts regular sync and the contact update service, and passes a push extra
 * on to NotificationActivity. The sync manager is the one held by KonoApplication; onResume and
 * onPause start and pause it.
 */
package tm.kono.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.adapter.StickyListAdapter;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.service.ContactUpdateService;
import tm.kono.assistant.sync.CalendarSyncManager;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.DateAscCompare;

/**
 * The home: the upcoming events of the local store, the ways on to the other screens, and the
 * start of the parts that run behind them (Kono calendar, regular sync, contact update).
 */
public class MainActivity extends BaseActivity {

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;
    private CalendarSyncManager mCalendarSyncManager;
    /**
     * The same list object backs the adapter, so a clicked position indexes exactly the event
     * shown in that row.
     */
    private final ArrayList<EventDataEntry> mEventList = new ArrayList<>();
    private StickyListHeadersListView mListView;

    /**
     * Any event-update broadcast rebuilds the list from the local store.
     */
    private final BroadcastReceiver mEventUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setEventList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        mCalendarSyncManager = ((KonoApplication) getApplication()).getCalendarSyncManager();
        // Registered here and unregistered in onDestroy, so the list follows updates for the whole
        // life of the activity, also while it is paused.
        registerReceiver(mEventUpdateBroadcastReceiver, new IntentFilter("tm.kono.assistant.intent_action_event_update"));
        // Must run before setEventList, which sets the adapter on the list view found in setView.
        setView();
        setEventList();

        // An empty stored id means the Kono calendar is not set up yet; only then are its setup
        // and sync registration requested.
        if (mCommonPreferenceManager.getKonoCalendarId().isEmpty()) {
            mCalendarSyncManager.requestInitializeKonoCalendarAndRegisterSync(this);
        }
        mCalendarSyncManager.onRestoreLastSyncTokenToPreference();
        mCalendarSyncManager.startRegularSync();
        startContactUpdateService();
        // Covers a launch that already carries a push; later pushes arrive through onNewIntent.
        openPushScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each flow that brings the home back may have changed events on the server, whether or
        // not it passes refresh_event (Kono's Event/set answers and a sent invitation do not).
        mCalendarSyncManager.regularSync();
        setEventList();
        openPushScreen(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCalendarSyncManager.onStart();
    }

    @Override
    protected void onPause() {
        // The pause is called before super.onPause, mirroring onResume, which starts the manager
        // after super.onResume.
        mCalendarSyncManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mEventUpdateBroadcastReceiver);
        super.onDestroy();
    }

    private void setView() {
        mListView = (StickyListHeadersListView) findViewById(R.id.event_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for mEventList because the adapter was built from that
                // same list in setEventList.
                startActivity(CalendarDayViewActivity.getEventDetailIntent(mContext, mEventList.get(position)));
            }
        });
        setOpenOnClick(R.id.bottom_calendar_button, CalendarDayViewActivity.class);
        setOpenOnClick(R.id.bottom_kono_button, RecommendRequestActivity.class);
        setOpenOnClick(R.id.menu_notification, NotificationActivity.class);
        setOpenOnClick(R.id.menu_setting, SettingsActivity.class);
    }

    /**
     * Each button opens its screen with a plain explicit intent and no extras.
     */
    private void setOpenOnClick(int viewId, final Class<?> screen) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, screen));
            }
        });
    }

    /**
     * Events from now on to three months ahead, earliest first.
     */
    private void setEventList() {
        // The range runs from now to three calendar months ahead, as millisecond strings; Joda
        // clamps the day, so 30 Nov 10:00 gives an upper bound of 28 (or 29) Feb 10:00.
        DateTime now = new DateTime();
        mEventList.clear();
        mEventList.addAll(((KonoApplication) getApplication()).getLocalDBManager()
                .rangeQuery(String.valueOf(now.getMillis()), String.valueOf(now.plusMonths(3).getMillis())));
        // Sorted here, in memory, with DateAscCompare.
        Collections.sort(mEventList, new DateAscCompare());
        // A new adapter is made on each rebuild instead of notifying the old one.
        mListView.setAdapter(new StickyListAdapter(mContext, mEventList));
        // The empty text shows only when the range holds no events.
        findViewById(R.id.empty_text).setVisibility(mEventList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A push forwarded by IntroActivity goes on to NotificationActivity, which opens the screen
     * the push names as it does for the same notification in its list.
     */
    private void openPushScreen(Intent pushIntent) {
        // Only intents that carry PUSH_ENTRY are passed on; others open nothing.
        if (pushIntent.hasExtra("PUSH_ENTRY")) {
            Intent intent = new Intent(mContext, NotificationActivity.class);
            // Every extra is copied, then refresh_event is removed, so NotificationActivity never
            // receives that flag from here.
            intent.putExtras(pushIntent);
            intent.removeExtra("refresh_event");
            startActivity(intent);
        }
    }

    private void startContactUpdateService() {
        // The intent carries the action and a "command" extra with the same text, and setClass
        // makes it explicit.
        Intent intent = new Intent("tm.kono.assistant.service.ContactUpdateService");
        intent.putExtra("command", "tm.kono.assistant.service.ContactUpdateService");
        intent.setClass(mContext, ContactUpdateService.class);
        startService(intent);
    }
}
