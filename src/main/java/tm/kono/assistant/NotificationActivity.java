/*
 * Shows the user's recent notifications from the server as a list, and sends a tap on a row, or a
 * push handed in through the start intent, to the screen for its event or invitation. onCreate
 * builds the list, starts the first fetch, sets the launcher badge to zero, cancels the app's
 * shown system notifications and registers two receivers. Either receiver clears the list and
 * fetches again. getData parses the response on a worker thread and marks each entry by whether
 * its event or invitation is still in the local database. It then swaps the entries into
 * notificationList on the UI thread and posts to the setReadAll endpoint. The adapter reads that
 * same list object and styles each row by its handler string, while handlePushData and
 * handlePushActionButton turn a handler into a local event lookup or an invitation query.
 */
package tm.kono.assistant;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.Notification;
import tm.kono.assistant.model.entry.PushEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

/**
 * Progress dialogs come from showProgressLoadingDialog and dismissProgressDialog, which this class
 * calls but does not define. getData and setReadAll each show one, and their listeners dismiss it.
 */
public class NotificationActivity extends BaseActivity {

    private static final String TAG = NotificationActivity.class.getName();

    /**
     * Set to the activity itself in onCreate. Listeners and the adapter use it for resources,
     * toasts, intents and the Volley queue, so nothing that reads it may run before onCreate.
     */
    private Context mContext;

    private NotiListArrayAdapter mListAdapter;
    private ListView mListView;

    /**
     * Created in onCreate. It supplies the X-Kona-KID and X-Kona-KTOKEN header values attached to
     * every request this class sends.
     */
    private CommonPreferenceManager mCommonPreferenceManager;
    /**
     * One list object for the activity's whole life. The adapter holds this same reference, so
     * refreshes clear and refill it in place; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<Notification> notificationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_notification);
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        // setView must run before getData, because the fetch callback and both receivers call
        // notifyDataSetChanged on mListAdapter, which setListView creates.
        setView();
        getData();
        setAppBadge();
        clearNotification();
        // Registered after the view exists for the same reason. onDestroy unregisters both
        // receivers.
        registBroadcastReceiver();

        // A push that MainActivity hands on opens its screen as the same notification does here:
        // an action button by its ACTIOIN_TYPE, the notification itself by its handler.
        if (getIntent().hasExtra("PUSH_ENTRY")) {
            PushEntry pushEntry = (PushEntry) getIntent().getSerializableExtra("PUSH_ENTRY");
            if (getIntent().hasExtra("ACTIOIN_TYPE")) {
                handlePushActionButton(pushEntry, getIntent().getStringExtra("ACTIOIN_TYPE"));
            } else {
                handlePushData(pushEntry);
            }
        }
    }

    private void registBroadcastReceiver() {
        setBadgeUpdateReceiver();
        setEventUpdateReceiver();
    }

    /**
     * Refetches when the event update action is broadcast. The list is emptied and redrawn at
     * once, then getData refills it. onReceive runs on the main thread, so touching the list and
     * adapter here needs no thread switch.
     */
    private final BroadcastReceiver mEventUpdateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            notificationList.clear();
            mListAdapter.notifyDataSetChanged();
            getData();
        }
    };

    private void setEventUpdateReceiver() {
        IntentFilter eventUpdateFilter = new IntentFilter();
        eventUpdateFilter.addAction("tm.kono.assistant.intent_action_event_update");
        registerReceiver(mEventUpdateBroadcastReceiver, eventUpdateFilter);
    }

    /**
     * Does the same refresh as the event receiver, started by the badge update action instead. The
     * two receivers differ only in the action they listen for.
     */
    private final BroadcastReceiver mBadgeUpdateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            notificationList.clear();
            mListAdapter.notifyDataSetChanged();
            getData();
        }
    };

    private void setBadgeUpdateReceiver() {
        IntentFilter badgeUpdateFilter = new IntentFilter();
        badgeUpdateFilter.addAction("tm.kono.assistant.intent_action_badgeup_update");
        registerReceiver(mBadgeUpdateBroadcastReceiver, badgeUpdateFilter);
    }

    /**
     * Cancels every notification this app has posted in the status bar, so they do not stay shown
     * while this screen lists them.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Broadcasts a badge count of 0 for the launcher entry named by package and class, so the app
     * icon's unread count is cleared when this screen opens. Only launchers that listen for this
     * action react to it.
     */
    private void setAppBadge() {
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count_package_name", "tm.kono.assistant");
        badgeIntent.putExtra("badge_count_class_name", "tm.kono.assistant.IntroActivity");
        badgeIntent.putExtra("badge_count", 0);

        mContext.sendBroadcast(badgeIntent);
    }

    /**
     * Posts an empty JSON body to getRecent with the session headers and caching turned off, so
     * each call reaches the server. The dialog shown here is dismissed by the UI-thread step after
     * parsing, or by the error listener.
     */
    private void getData() {
        JSONObject jsonObject = new JSONObject();
        showProgressLoadingDialog();

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.planner-service.example/v1/Notification/getRecent", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing and the local database lookups run on a new plain thread. This keeps
                // them off the main thread, where Volley delivers onResponse.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Filled here and handed to the adapter's list on the UI thread only, so a
                        // second load running at the same time cannot mix its entries in.
                        final ArrayList<Notification> entries = new ArrayList<>();
                        try {

                            JSONArray notiObjectArray = response.optJSONArray("NOTIFICATIONS");

                            // A JSONException on any element ends the loop early. Entries already
                            // added stay in entries, and the UI update below still shows that
                            // partial list.
                            for (int i = 0; i < notiObjectArray.length(); i++) {
                                Notification entry = new Notification();
                                JSONObject object = (JSONObject) notiObjectArray.get(i);

                                // A field is set only when its key is present and not JSON null,
                                // so missing keys leave the Notification's own defaults.
                                // optBoolean, optInt and optString also convert compatible values;
                                // for example, the string "true" gives true and the string "42"
                                // gives 42.
                                if (object.has("READ_FLAG") && !object.isNull("READ_FLAG")) {
                                    entry.setReadFlag(object.optBoolean("READ_FLAG"));
                                }
                                if (object.has("user_id") && !object.isNull("user_id")) {
                                    entry.setUserId(object.optInt("user_id"));
                                }
                                if (object.has("SEQ") && !object.isNull("SEQ")) {
                                    entry.setSeq(object.optInt("SEQ"));
                                }
                                if (object.has("LEVEL") && !object.isNull("LEVEL")) {
                                    entry.setLevel(object.optString("LEVEL"));
                                }
                                if (object.has("EVENT_ID") && !object.isNull("EVENT_ID")) {
                                    entry.setEventId(object.optString("EVENT_ID"));
                                }
                                if (object.has("CAL_ID") && !object.isNull("CAL_ID")) {
                                    entry.setCalId(object.optString("CAL_ID"));
                                }
                                if (object.has("HANDLER") && !object.isNull("HANDLER")) {
                                    entry.setHandler(object.optString("HANDLER"));
                                }
                                if (object.has("REG_DTM") && !object.isNull("REG_DTM")) {
                                    entry.setRegDateTime(object.optString("REG_DTM"));
                                }
                                if (object.has("INVITATION_ID") && !object.isNull("INVITATION_ID")) {
                                    entry.setInvitatinoId(object.optInt("INVITATION_ID"));
                                }

                                if (object.has("MESSAGE") && !object.isNull("MESSAGE")) {
                                    entry.setMessage(object.optString("MESSAGE"));
                                }

                                // An event counts as present if the local database finds it by id
                                // with an empty calendar id or, failing that, by id with the
                                // entry's CAL_ID. Either hit sets existEvent. An empty EVENT_ID
                                // skips both lookups and gives false.
                                if (!entry.getEventId().isEmpty() && ((KonoApplication) getApplication())
                                        .getLocalDBManager().getEvent(entry.getEventId(), "") != null) {
                                    entry.setExistEvent(true);
                                } else if (!entry.getEventId().isEmpty() && ((KonoApplication) getApplication())
                                        .getLocalDBManager().getEvent(entry.getEventId(), entry.getCalId()) != null) {
                                    entry.setExistEvent(true);
                                } else {
                                    entry.setExistEvent(false);
                                }

                                // An invitation id below 0 means there is no invitation. For
                                // example, -1 gives false without a database call, while 15 gives
                                // true only if invitationExist(15) does.
                                if (entry.getInvitatinoId() > -1 && ((KonoApplication) getApplication()).getLocalDBManager().invitationExist(entry.getInvitatinoId())) {
                                    entry.setExistInvitation(true);
                                } else {
                                    entry.setExistInvitation(false);
                                }

                                if (object.has("ARGUMENT") && !object.isNull("ARGUMENT")) {
                                    // Only a location object under ARGUMENT is read. Each key
                                    // inside it is guarded by isNull alone, which is also true for
                                    // a missing key, so absent keys are skipped as well as null
                                    // ones.
                                    JSONObject argObj = object.optJSONObject("ARGUMENT");

                                    if (argObj.has("location") && !argObj.isNull("location")) {
                                        JSONObject locObj = argObj.optJSONObject("location");

                                        LocationEntry locationEntry = new LocationEntry();

                                        if (!locObj.isNull("NAME"))
                                            locationEntry.setName(locObj.optString("NAME"));
                                        if (!locObj.isNull("ADDR"))
                                            locationEntry.setAddr(locObj.optString("ADDR"));
                                        if (!locObj.isNull("LON"))
                                            locationEntry.setLon(locObj.optDouble("LON"));
                                        if (!locObj.isNull("LAT"))
                                            locationEntry.setLat(locObj.optDouble("LAT"));
                                        if (!locObj.isNull("IMG_URL"))
                                            locationEntry.setImgUrl(locObj.optString("IMG_URL"));
                                        if (!locObj.isNull("KEY_ID"))
                                            locationEntry.setKeyId(locObj.optString("KEY_ID"));
                                        if (!locObj.isNull("SOURCE"))
                                            locationEntry.setSource(locObj.optString("SOURCE"));

                                        if (!locObj.isNull("DISPLAY_PHONE"))
                                            locationEntry.setDisplayPhone(locObj.optString("DISPLAY_PHONE"));
                                        // RATING is read as a long, so a fractional rating such as
                                        // 4.5 is stored as 4.
                                        if (!locObj.isNull("RATING"))
                                            locationEntry.setRating(locObj.optLong("RATING"));
                                        if (!locObj.isNull("PRICE"))
                                            locationEntry.setPrice(locObj.optInt("PRICE"));
                                        if (!locObj.isNull("CATEGORY"))
                                            locationEntry.setCategory(locObj.optString("CATEGORY"));
                                        if (!locObj.isNull("REVIEW_COUNT"))
                                            locationEntry.setReviewCount(locObj.optInt("REVIEW_COUNT"));
                                        if (!locObj.isNull("SOURCE_URL"))
                                            locationEntry.setSourceUrl(locObj.optString("SOURCE_URL"));

                                        entry.setLocationEntry(locationEntry);
                                    }
                                }

                                // These notifications never lead to an event or invitation
                                if (entry.getHandler().equals("Invitation/04")
                                        || entry.getHandler().equals("Invitation/05")
                                        || entry.getHandler().equals("Confirmed/03")) {
                                    entry.setExistEvent(false);
                                    entry.setExistInvitation(false);
                                }

                                entries.add(entry);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The adapter's list is replaced and the adapter told on the UI thread.
                        // setReadAll is sent only after this fetch has rendered, so the fetched
                        // READ_FLAG values reflect the state before marking.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notificationList.clear();
                                notificationList.addAll(entries);
                                mListAdapter.notifyDataSetChanged();
                                setReadAll();
                                dismissProgressDialog();
                            }
                        });
                    }
                }).start();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the list keeps its previous contents, and
                // setReadAll is not sent.
                error.printStackTrace();
                dismissProgressDialog();
            }
        }, true);

        request.setShouldCache(false);
        // Every request in this class carries these two headers. The values are read from
        // preferences at the moment the request is built, so a KID or token saved later is used by
        // the next call.
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Posts an empty body to setReadAll and dismisses its dialog on either outcome. The response
     * is ignored and no local READ_FLAG is changed, so the new state appears only after the next
     * getData.
     */
    private void setReadAll() {
        JSONObject jsonObject = new JSONObject();
        showProgressLoadingDialog();

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.planner-service.example/v1/Notification/setReadAll", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissProgressDialog();
            }
        });

        request.setShouldCache(false);
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    private void setView() {
        setTitleButton();
        setListView();
    }

    private void setTitleButton() {
        findViewById(R.id.top_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setListView() {
        mListAdapter = new NotiListArrayAdapter(mContext, R.layout.noti_list_item_layout, notificationList);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mListAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setSelector(getResources().getDrawable(R.drawable.drawable_ripple_selector_5000d289));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "position ==>> " + position);

                // A row whose event and invitation are both gone does nothing on tap, which
                // matches the dimmed style getView gives it.
                if (!notificationList.get(position).isExistEvent() && !notificationList.get(position).isExistInvitation()) {
                    return;
                }

                // Only handler, event id, calendar id and invitation id are copied, and these are
                // the only fields that handlePushData and the methods it calls read from the
                // entry.
                PushEntry entry = new PushEntry();
                entry.setHandler(notificationList.get(position).getHandler());
                entry.setEventId(notificationList.get(position).getEventId());
                entry.setCalId(notificationList.get(position).getCalId());
                entry.setInvitationId(notificationList.get(position).getInvitatinoId());

                handlePushData(entry);
            }
        });

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fetch starts 500 ms after the pull, and the spinner stops at that moment
                // rather than when data arrives; getData's own progress dialog covers the wait.
                // isFinishing skips the fetch if the activity is closing during the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            getData();
                        }
                        refreshLayout.setRefreshing(false);
                    }
                }, 500);
            }
        });

        refreshLayout.setColorSchemeResources(R.color.color_00d289);
    }

    /**
     * Looks the event up in the local database by the push's event and calendar ids. The result
     * may be null, which moveToConfirmedEventDetail handles.
     */
    private EventDataEntry getEvent(PushEntry pushEntry) {
        String eventId = pushEntry.getEventId();
        String calendarId = pushEntry.getCalId();
        EventDataEntry eventDataEntry = ((KonoApplication) getApplication())
                .getLocalDBManager().getEvent(eventId, calendarId);
        return eventDataEntry;
    }

    /**
     * A null event shows the there_is_no_event toast and no screen opens. Otherwise the entry is
     * sent to ConfirmedEventDetailActivity under the EventDataEntry extra.
     */
    private void moveToConfirmedEventDetail(EventDataEntry eventDataEntry) {

        if (null == eventDataEntry) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.there_is_no_event),
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent();
            i.setClass(mContext, ConfirmedEventDetailActivity.class);
            i.putExtra("EventDataEntry", eventDataEntry);
            startActivity(i);
        }
    }

    /**
     * Maps a handler to what opening the notification does. Time2leave and Late handlers open the
     * confirmed event from the local database. Pending, Invitation and Confirmed handlers become
     * an action code for handlePushActionButton; for example, Invitation/01 becomes ACTION_3, an
     * invitation query, and Confirmed/03 becomes ACTION_7, which does nothing. A handler not
     * listed here has no effect.
     */
    private void handlePushData(PushEntry pushEntry) {
        String handler = pushEntry.getHandler();

        switch (handler) {
            case "Time2leave/01":
                EventDataEntry eventDataEntry = getEvent(pushEntry);
                moveToConfirmedEventDetail(eventDataEntry);
                break;
            case "Time2leave/02":
            case "Time2leave/03":
                eventDataEntry = getEvent(pushEntry);
                moveToConfirmedEventDetail(eventDataEntry);
                break;
            case "Time2leave/04":
                eventDataEntry = getEvent(pushEntry);
                moveToConfirmedEventDetail(eventDataEntry);
                break;
            case "Late/01":
            case "Late/02":
                eventDataEntry = getEvent(pushEntry);
                moveToConfirmedEventDetail(eventDataEntry);
                break;
            case "Pending/01":
            case "Pending/02":
                handlePushActionButton(pushEntry, "ACTION_2");
                break;
            case "Invitation/01":
                handlePushActionButton(pushEntry, "ACTION_3");
                break;
            case "Invitation/02":
                handlePushActionButton(pushEntry, "ACTION_1");
                break;
            case "Invitation/03":
                handlePushActionButton(pushEntry, "ACTION_2");
                break;
            case "Invitation/04":
            case "Invitation/05":
                handlePushActionButton(pushEntry, "ACTION_7");
                break;
            case "Confirmed/01":
            case "Confirmed/02":
                handlePushActionButton(pushEntry, "ACTION_1");
                break;
            case "Confirmed/03":
                handlePushActionButton(pushEntry, "ACTION_7");
                break;
        }
    }

    /**
     * Action codes come from a push's ACTIOIN_TYPE extra in onCreate or from handlePushData.
     * ACTION_0 and ACTION_1 open the local confirmed event, and ACTION_2 and ACTION_3 check the
     * invitation with the server. ACTION_5 opens the late-message screen with the whole PushEntry.
     * ACTION_4, ACTION_6 and ACTION_7 do nothing, as does any other code.
     */
    private void handlePushActionButton(PushEntry pushEntry, String action) {

        switch (action) {
            case "ACTION_0":
                EventDataEntry eventDataEntry = getEvent(pushEntry);
                moveToConfirmedEventDetail(eventDataEntry);
                break;
            case "ACTION_1":
                eventDataEntry = getEvent(pushEntry);
                moveToConfirmedEventDetail(eventDataEntry);
                break;
            case "ACTION_2":
                validateInvitation(pushEntry.getInvitationId(), action);
                break;
            case "ACTION_3":
                validateInvitation(pushEntry.getInvitationId(), action);
                break;
            case "ACTION_4":
                break;
            case "ACTION_5":
                Intent intent = new Intent();
                intent.setClass(mContext, SendLateMessageActivity.class);
                intent.putExtra("PUSH_ENTRY", pushEntry);
                startActivity(intent);
                break;
            case "ACTION_6":
                break;
            case "ACTION_7":
                break;
        }
    }

    /**
     * Asks the server for the invitation's events and picks the screen from the answer. actionType
     * matters only in the last branch of the response handler, where it chooses between the two
     * unconfirmed detail screens.
     */
    private void validateInvitation(final int invitationId, final String actionType) {
        final JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("INVITATION_ID", invitationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.planner-service.example/v1/Invitation/query", requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "response.toString() ==>> " + response.toString());
                ArrayList<EventDataEntry> dataList = EventDataListResponseParser.getKonaEventDataList(mContext, response);

                // There are three outcomes. No events shows the already_deleted_invitation toast.
                // Exactly one confirmed event opens the confirmed detail with the parsed entry.
                // Anything else, such as one unconfirmed event or two events, opens an unconfirmed
                // screen with a fresh EventDataEntry that carries only the invitation id.
                if (dataList.size() == 0) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.already_deleted_invitation),
                            Toast.LENGTH_LONG).show();
                } else if (dataList.size() == 1 && dataList.get(0).isConfirmFlag()) {
                    Intent i = new Intent();
                    i.setClass(mContext, ConfirmedEventDetailActivity.class);
                    i.putExtra("EventDataEntry", dataList.get(0));
                    startActivity(i);
                } else {
                    EventDataEntry eventDataEntry = new EventDataEntry();
                    eventDataEntry.setInvitationId(invitationId);

                    Intent intent = new Intent();
                    // ACTION_2 opens UnconfirmedEventDetailActivity and ACTION_3 opens
                    // UnconfirmedInviteeEventDetailActivity; these are the only two codes that
                    // reach validateInvitation in this class.
                    if (actionType.equals("ACTION_2"))
                        intent.setClass(mContext, UnconfirmedEventDetailActivity.class);
                    else if (actionType.equals("ACTION_3")) {
                        intent.setClass(mContext, UnconfirmedInviteeEventDetailActivity.class);
                    }

                    intent.putExtra("EventDataEntry", eventDataEntry);
                    startActivity(intent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error, from the network or the server, is reported with the
                // deleted-invitation toast, and finish() then closes this notification screen as
                // well.
                error.printStackTrace();
                dismissProgressDialog();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.already_deleted_invitation),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        });

        request.setShouldCache(false);
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Turns Joda's 1-based month number into the matching short month name resource; for example,
     * an entry in March gives getMonthOfYear() 3 and short_month_name_3. Any number outside 1 to
     * 12 returns an empty string.
     */
    private String getMonthName(int monthOfYear) {
        String monthName = "";
        switch (monthOfYear) {
            case 1:
                monthName = mContext.getResources().getString(R.string.short_month_name_1);
                break;
            case 2:
                monthName = mContext.getResources().getString(R.string.short_month_name_2);
                break;
            case 3:
                monthName = mContext.getResources().getString(R.string.short_month_name_3);
                break;
            case 4:
                monthName = mContext.getResources().getString(R.string.short_month_name_4);
                break;
            case 5:
                monthName = mContext.getResources().getString(R.string.short_month_name_5);
                break;
            case 6:
                monthName = mContext.getResources().getString(R.string.short_month_name_6);
                break;
            case 7:
                monthName = mContext.getResources().getString(R.string.short_month_name_7);
                break;
            case 8:
                monthName = mContext.getResources().getString(R.string.short_month_name_8);
                break;
            case 9:
                monthName = mContext.getResources().getString(R.string.short_month_name_9);
                break;
            case 10:
                monthName = mContext.getResources().getString(R.string.short_month_name_10);
                break;
            case 11:
                monthName = mContext.getResources().getString(R.string.short_month_name_11);
                break;
            case 12:
                monthName = mContext.getResources().getString(R.string.short_month_name_12);
                break;
            default:
                break;
        }

        return monthName;
    }

    /**
     * Shares the activity's notificationList instead of copying it. super is given no list, so
     * getCount and getItem are overridden to read dataList, and ArrayAdapter's own add, remove or
     * clear would not change what is shown.
     */
    private class NotiListArrayAdapter extends ArrayAdapter<Notification> {

        private ArrayList<Notification> dataList = new ArrayList<Notification>();
        private Context context;

        public NotiListArrayAdapter(Context context, int resource, ArrayList<Notification> mDataList) {
            super(context, resource);
            this.context = context;
            this.dataList = mDataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Notification getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through the ViewHolder stored in the view's tag. Text, colors,
            // visibility, clickability, icon and button listeners are therefore set on every call,
            // because any one left out would keep the previous row's value.
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the item layout's root layout parameters are not
                // applied. The resource id passed to the constructor is not used for inflating.
                convertView = inflater.inflate(R.layout.noti_list_item_layout, null);
                holder.line1 = (TextView) convertView.findViewById(R.id.message);
                holder.line2 = (TextView) convertView.findViewById(R.id.time);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
                holder.actionButtonLayout = (LinearLayout) convertView.findViewById(R.id.action_button_layout);
                holder.layoutNotiListItem = (LinearLayout) convertView.findViewById(R.id.layout_noti_list_item);
                holder.actionButton0 = (TextView) convertView.findViewById(R.id.action_button_0);
                holder.actionButton1 = (TextView) convertView.findViewById(R.id.action_button_1);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.line1.setText(dataList.get(position).getMessage());

            // REG_DTM is parsed by Joda's DateTime(Object) constructor as an ISO-8601 string. Its
            // fields are read in the device's default time zone, and weekday text uses the default
            // locale.
            DateTime entryDt = new DateTime(dataList.get(position).getRegDateTime());
            DateTime.Property dayOfWeekProperty = entryDt.dayOfWeek();
            String dayOfWeek = dayOfWeekProperty.getAsShortText();
            String monthName = getMonthName(entryDt.getMonthOfYear());
            String dayOfMonth = String.valueOf(entryDt.getDayOfMonth());

            String hourOfDay = String.valueOf(entryDt.getHourOfDay());
            // Minutes are zero-padded to two digits, so 7 becomes "07". Hours are not padded.
            String minOfDay = String.valueOf(entryDt.getMinuteOfHour());
            if (minOfDay.length() < 2)
                minOfDay = "0" + minOfDay;

            String ampm;
            // Converts 24-hour to 12-hour form. For example, 0:15 gives "12:15 AM", 9:07 gives
            // "9:07 AM", 12:30 gives "12:30 PM", and 13:05 gives "1:05 PM".
            if (12 > Integer.parseInt(hourOfDay)) {
                ampm = mContext.getResources().getString(R.string.am_uppercase);
                hourOfDay = String.valueOf(Integer.parseInt(hourOfDay) == 0 ? 12 : Integer.parseInt(hourOfDay));
            } else {
                ampm = mContext.getResources().getString(R.string.pm_uppercase);
                hourOfDay = String.valueOf(Integer.parseInt(hourOfDay) == 12 ? 12 : Integer.parseInt(hourOfDay) - 12);
            }

            // Joins time, weekday, month and day. For example, 13:05 on the third of a month in an
            // English locale gives "1:05 PM" plus a weekday such as "Mon", a comma, the month name
            // and "3".
            String dateTimeText = hourOfDay + ":" + minOfDay + " " + ampm + " " + dayOfWeek + ", " + monthName + " " + dayOfMonth;

            DateTime todayDt = new DateTime();
            // basicDate prints year, month and day with no separators, so equal strings mean the
            // entry falls on the current calendar day in the default zone. A match puts the
            // today_uppercase text in front.
            DateTimeFormatter format = ISODateTimeFormat.basicDate();
            Log.e(TAG, "format.print(entryDt) ==>> " + format.print(entryDt));
            Log.e(TAG, "format.print(todayDt) ==>> " + format.print(todayDt));
            if (format.print(entryDt).equals(format.print(todayDt))) {
                String prefixText = mContext.getResources().getString(R.string.today_uppercase);
                dateTimeText = prefixText + " " + dateTimeText;
            }

            // Only the exact default locales ko_KR and ko match. For them, the day_text resource
            // is added after the day number.
            if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
                dateTimeText = dateTimeText + mContext.getResources().getString(R.string.day_text);
            }

            holder.line2.setText(dateTimeText);

            // existEvent becomes false only when neither the event nor the invitation exists. In
            // that case setTypeIcon picks the dim icon.
            boolean existEvent = true;

            // Dimmed rows grey both lines and hide the buttons. Their row layout is made
            // clickable, so it takes the touch itself and the list's item click is not reached.
            // Live rows leave the layout unclickable, so taps reach onItemClick.
            if (!dataList.get(position).isExistEvent() && !dataList.get(position).isExistInvitation()) {
                holder.line1.setTextColor(Color.parseColor("#dcdcdc"));
                holder.line2.setTextColor(Color.parseColor("#dcdcdc"));
                existEvent = false;
                holder.actionButtonLayout.setVisibility(View.GONE);
                holder.layoutNotiListItem.setClickable(true);
            } else {
                holder.line1.setTextColor(Color.parseColor("#000000"));
                holder.line2.setTextColor(Color.parseColor("#b4b4b4"));
                holder.actionButtonLayout.setVisibility(View.VISIBLE);
                holder.layoutNotiListItem.setClickable(false);
            }

            setTypeIcon(holder.typeIcon, dataList.get(position), existEvent);

            setNotificationActionButton(dataList.get(position),
                    holder.actionButtonLayout, holder.actionButton0, holder.actionButton1);

            return convertView;
        }

        class ViewHolder {
            TextView line1;
            TextView line2;
            ImageView typeIcon;
            LinearLayout actionButtonLayout;
            LinearLayout layoutNotiListItem;
            TextView actionButton0;
            TextView actionButton1;
        }

        /**
         * Sets up the two action buttons for one row. Every case in the switch sets the layout's
         * visibility, overriding what getView just set, while a handler missing from the switch
         * keeps getView's choice. Listeners capture this row's entry and are attached again each
         * time the buttons are shown, because the views are recycled.
         */
        private void setNotificationActionButton(final Notification entry, LinearLayout buttonLayout,
                                                 TextView button0, TextView button1) {

            switch (entry.getHandler()) {
                case "Time2leave/01":
                    buttonLayout.setVisibility(View.GONE);
                    break;
                case "Time2leave/02":
                case "Time2leave/03":
                    // The event is fetched with an empty calendar id, and a missing event hides
                    // the buttons. Otherwise they show only while the current time is not past the
                    // start; for example, an event starting at 14:00 shows them at 13:59 and hides
                    // them at 14:01.
                    if (null == ((KonoApplication) getApplication()).getLocalDBManager()
                            .getEvent(String.valueOf(entry.getEventId()), "")) {
                        buttonLayout.setVisibility(View.GONE);
                    } else {
                        long currentDtmMills = new DateTime().getMillis();
                        long startDtmMills = ((KonoApplication) getApplication())
                                .getLocalDBManager().getEvent(String.valueOf(entry.getEventId()), "")
                                .getStartDtm();

                        if (currentDtmMills > startDtmMills) {
                            buttonLayout.setVisibility(View.GONE);
                        } else {
                            buttonLayout.setVisibility(View.VISIBLE);

                            button0.setText(context.getResources().getString(R.string.notification_action_button_text_0));
                            button0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends replyOnMyWay for the event and opens
                                    // ConfirmedEventDetailActivity straight away without waiting
                                    // for the reply; the listeners only print errors. The detail
                                    // screen gets a PushEntry under PUSH_ENTRY rather than an
                                    // EventDataEntry.
                                    JSONObject jsonObject = new JSONObject();

                                    try {
                                        jsonObject.put("EVENT_ID", entry.getEventId());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                                            "https://api.planner-service.example/v1/Invitation/replyOnMyWay", jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            error.printStackTrace();
                                        }
                                    });

                                    request.setShouldCache(false);
                                    request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
                                    request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
                                    VolleySingleton.getInstance(mContext).addToRequestQueue(request);

                                    Intent i = new Intent();
                                    i.setClass(mContext, ConfirmedEventDetailActivity.class);

                                    PushEntry pushEntry = new PushEntry();
                                    pushEntry.setEventId(entry.getEventId());
                                    pushEntry.setInvitationId(entry.getInvitatinoId());

                                    i.putExtra("PUSH_ENTRY", pushEntry);
                                    startActivity(i);
                                }
                            });

                            button1.setText(context.getResources().getString(R.string.notification_action_button_text_4));
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A location at exactly 0,0 is treated as having no place, and
                                    // the tap does nothing.
                                    if (entry.getLocationEntry().getLat() == 0 && entry.getLocationEntry().getLon() == 0)
                                        return;

                                    // With SOURCE "Y", the query is the address followed by the
                                    // name in parentheses. Otherwise it is the address alone if
                                    // that is non-empty, else the coordinates; for example, lat
                                    // 37.5 and lon 127.0 give geo:0,0?q=37.5,127.0.
                                    String geoParam = "";
                                    if (entry.getLocationEntry().getSource().equals("Y")) {
                                        geoParam = "geo:0,0?q=" + entry.getLocationEntry().getAddr() + "(" + entry.getLocationEntry().getName() + ")";
                                    } else if (entry.getLocationEntry().getAddr() != null && !entry.getLocationEntry().getAddr().isEmpty()) {
                                        geoParam = "geo:0,0?q=" + entry.getLocationEntry().getAddr();
                                    } else {
                                        geoParam = "geo:0,0?q=" + entry.getLocationEntry().getLat() + "," + entry.getLocationEntry().getLon();
                                    }

                                    Uri gmmIntentUri = Uri.parse(geoParam);
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    // setPackage limits the intent to the Google Maps app instead
                                    // of letting the user choose a map app.
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    startActivity(mapIntent);
                                }

                            });
                        }
                    }

                    break;
                case "Time2leave/04":
                    buttonLayout.setVisibility(View.GONE);
                    break;
                case "Late/01":
                    // Late/01 looks the Kono event up with calendar id "", as Time2leave/02 and /03
                    // do. The same id is used for both the null check and the end-time read
                    // below.
                    if (null == ((KonoApplication) getApplication()).getLocalDBManager()
                            .getEvent(String.valueOf(entry.getEventId()), "")) {
                        buttonLayout.setVisibility(View.GONE);
                    } else {
                        // Buttons stay while the current time is not past the event's end. This is
                        // the Late counterpart of the start-time check used for Time2leave.
                        long currentDtmMills = new DateTime().getMillis();
                        long endDtmMills = ((KonoApplication) getApplication())
                                .getLocalDBManager().getEvent(String.valueOf(entry.getEventId()), "")
                                .getEndDtm();

                        if (currentDtmMills > endDtmMills) {
                            buttonLayout.setVisibility(View.GONE);
                        } else {
                            buttonLayout.setVisibility(View.VISIBLE);

                            button0.setText(context.getResources().getString(R.string.notification_action_button_text_6));
                            button0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends replyLateMessage with a fixed MINUTES of 20 and shows
                                    // message_has_been_sent on success. Unlike the other button,
                                    // it opens no screen.
                                    JSONObject jsonObject = new JSONObject();

                                    try {
                                        jsonObject.put("EVENT_ID", entry.getEventId());
                                        jsonObject.put("MINUTES", 20);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                                            "https://api.planner-service.example/v1/Invitation/replyLateMessage", jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Toast.makeText(mContext, mContext.getResources().getString(R.string.message_has_been_sent),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            error.printStackTrace();
                                        }
                                    });

                                    request.setShouldCache(false);
                                    request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
                                    request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
                                    VolleySingleton.getInstance(mContext).addToRequestQueue(request);
                                }

                            });

                            button1.setText(context.getResources().getString(R.string.notification_action_button_text_5));
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens SendLateMessageActivity with a PushEntry that holds
                                    // only the event and invitation ids. This is the same extra
                                    // name ACTION_5 uses, but ACTION_5 passes the full push entry.
                                    Intent intent = new Intent();

                                    PushEntry pushEntry = new PushEntry();
                                    pushEntry.setEventId(entry.getEventId());
                                    pushEntry.setInvitationId(entry.getInvitatinoId());

                                    intent.putExtra("PUSH_ENTRY", pushEntry);
                                    intent.setClass(mContext, SendLateMessageActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    break;
                // These handlers have no row buttons; a tap on their row goes through the list's
                // item click only.
                case "Late/02":
                case "Pending/01":
                case "Pending/02":
                case "Confirmed/01":
                case "Confirmed/02":
                case "Confirmed/03":
                case "Invitation/01":
                case "Invitation/02":
                case "Invitation/03":
                case "Invitation/04":
                case "Invitation/05":
                    buttonLayout.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Handlers fall into two icon families: alert for Time2leave, Late, Pending and Confirmed,
         * and invite for Invitation. Each has a dim variant used when existEvent is false. A
         * handler outside both lists leaves the recycled ImageView showing its previous icon.
         */
        private void setTypeIcon(ImageView typeIcon, Notification notificationEntry, boolean existEvent) {

            switch (notificationEntry.getHandler()) {
                case "Time2leave/01":
                case "Time2leave/02":
                case "Time2leave/03":
                case "Time2leave/04":
                case "Late/01":
                case "Late/02":
                case "Pending/01":
                case "Pending/02":
                case "Confirmed/01":
                case "Confirmed/02":
                case "Confirmed/03":
                    if (existEvent)
                        typeIcon.setImageResource(R.drawable.ico_noti_alert);
                    else
                        typeIcon.setImageResource(R.drawable.ico_noti_alert_dim);
                    break;
                case "Invitation/01":
                case "Invitation/02":
                case "Invitation/03":
                case "Invitation/04":
                case "Invitation/05":
                    if (existEvent)
                        typeIcon.setImageResource(R.drawable.ico_noti_invite);
                    else
                        typeIcon.setImageResource(R.drawable.ico_noti_invite_dim);
                    break;
            }
        }
    }

    /**
     * Both receivers registered in onCreate are removed before super.onDestroy. unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered, so these calls must
     * stay paired with registBroadcastReceiver.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mBadgeUpdateBroadcastReceiver);
        unregisterReceiver(mEventUpdateBroadcastReceiver);
        super.onDestroy();
    }
}
