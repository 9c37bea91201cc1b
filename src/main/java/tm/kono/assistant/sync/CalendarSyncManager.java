/*
 * Keeps the local calendar database in step with the server through three paged sync streams: the
 * Google calendar list, Google calendar events and Kono calendar events. It also sends one-off
 * POST requests to create, update or delete events and to set up the Kono calendar. A Handler runs
 * regularSync once when startRegularSync is called, then every 30 minutes. Each stream keeps its
 * own SyncControl so that only one request chain per stream is in flight. Each page's next query
 * token is saved to preferences, and the parsed data plus token go to the local DB manager. DB
 * writes and the final update broadcast run on a worker thread through BQueue between onStart and
 * onPause, and run inline on the caller's thread otherwise.
 */
package tm.kono.assistant.sync;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.KonoApplication;
import tm.kono.assistant.MainActivity;
import tm.kono.assistant.R;
import tm.kono.assistant.common.Constants;
import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.SyncCalendarDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

public class CalendarSyncManager {
    private static final String TAG = CalendarSyncManager.class.getName();
    /**
     * 1 * 1000 * 1800 = 1,800,000 ms, which is 30 minutes between the end of one regularSync call
     * and the next handled message.
     */
    private static final int REGULAR_SYNC_INTERVAL = 1 * 1000 * 1800; // 주기적 sync 간격 (30분)
    /**
     * Page sizes sent as MAX_RESULT by regularSync and by every follow-up page request: 250 for
     * the two event streams and 100 for the calendar list.
     */
    public static final int EVENT_LIST_SYNC_AMOUNT = 250;
    public static final int CALENDAR_LIST_SYNC_AMOUNT = 100;

    /**
     * The Handler's only message code; it is used both for the first trigger and for every
     * rescheduled one.
     */
    private static final int SYNC_HANDLER_REGULAR = 1001;

    /**
     * Set once by startRegularSync, so repeated calls do not start a second chain of handler
     * messages.
     */
    private boolean isStartRegularSync = false;

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;
    /**
     * Created in onStart and set to null in onPause; it carries DB-apply and broadcast runnables
     * to mThread while isRunning is true.
     */
    private BQueue<Runnable> mQueue;


    /**
     * One control object per sync stream, so a busy calendar-list chain does not block the two
     * event streams. Each request*List method may replace its field with a fresh object when the
     * old one is stale.
     */
    private SyncControl mGoogleCalendarListSyncControl = new SyncControl();
    private SyncControl mGoogleCalendarEventSyncControl = new SyncControl();
    private SyncControl mKonoCalendarEventSyncControl = new SyncControl();

    // 동기화 요청의 진행 상태 (진행 중인 요청 수, 대기 여부, 마지막 요청 시각)
    class SyncControl {
        /**
         * 60 * 1000 * 60 = 3,600,000 ms, so one hour. A stream whose last page request went out
         * more than an hour ago counts as stale even if its worker count is still above zero.
         */
        public static final long TOLERANCE = 60 * 1000 * 60;
        /**
         * Raised by enter just before a page request is queued and lowered by exit when that
         * request answers or fails. A value above zero means a chain for this stream is in flight.
         */
        public int workerCount = 0;
        public boolean queued = false;
        public long lastSync = 0L;

        /**
         * Each page request calls this, so lastSync follows the most recent page rather than the
         * start of the chain. Clearing queued here means that a pending re-run triggers at most
         * one extra request.
         */
        public void enter() {
            ++workerCount;
            lastSync = System.currentTimeMillis();
            queued = false;
        }

        public void exit() {
            --workerCount;
        }

        /**
         * Returns false while lastSync is 0, so a control that never sent a request is never
         * stale. Example: lastSync 1,000,000 ms is stale once the clock passes 4,600,000 ms.
         */
        public boolean isTooOldExpired() {
            return (lastSync != 0 && (lastSync + TOLERANCE) < System.currentTimeMillis());
        }

        public boolean isQueued() {
            return queued;
        }
    }

    /**
     * Callback given to the event set and delete requests. Exactly one of the two methods is
     * called per request, and the listener must not be null, because both branches call it without
     * a check.
     */
    public interface OnResponseListener {
        void onResponse();
        void onError();
    }
    // region 주기적 캘린더, Event Sync 를 위한 thread 관련 선언부
    private Thread mThread = null;
    /**
     * The Handler is created with its default constructor when the manager is constructed, so its
     * messages run on that thread's Looper.
     */
    private Handler mRegularSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SYNC_HANDLER_REGULAR:
                    // The sync starts first, and only then are any pending messages removed and
                    // the next one posted. So there is always at most one message waiting, and the
                    // 30-minute wait counts from this point.
                    regularSync();
                    Message syncMsg = new Message();
                    syncMsg.what = SYNC_HANDLER_REGULAR;
                    /*
                    * 기존에 생성된 handler message 가 있다면, regular sync interval 을 reset 하기 위해
                    * 기존에 등록된 message 를 처리하지 않고 폐기한 뒤 새로운 message 를 등록함
                    * */
                    mRegularSyncHandler.removeMessages(SYNC_HANDLER_REGULAR);
                    /*
                    * sync 가 끝난 이후에 다음 message handling 이 예약되도록, 여기서 handling 되는
                    * message 를 등록함
                    * */
                    mRegularSyncHandler.sendMessageDelayed(syncMsg, REGULAR_SYNC_INTERVAL);
                    break;
            }
        }
    };
    // endregion

    private long curMills = 0L;
    /**
     * Decides between queueing and running inline in _enqueueOrRun and enqueue. It is true only
     * between onStart and onPause.
     */
    private boolean isRunning = false;

    /**
     * Only the preference manager is built here. The worker queue and thread wait until onStart,
     * so runnables run inline until then.
     */
    public CalendarSyncManager(Context context){
        mContext = context;
        mCommonPreferenceManager = new CommonPreferenceManager(context);
    }

    // region 주기적 캘린더, Event Sync 를 위한 thread 관련 메서드
    /**
     * startRegularSync 메서드 설명
     * Handler 를 통해 반복 sync 시작 (최초 1회만 시작됨)
     */
    public void startRegularSync() {
        // The first message is sent with no delay, so a sync runs as soon as the Handler processes
        // it. After that the Handler reschedules itself.
        if (!isStartRegularSync) {
            isStartRegularSync = true;
            Message startRegularSyncMessage = new Message();
            startRegularSyncMessage.what = SYNC_HANDLER_REGULAR;
            mRegularSyncHandler.sendMessage(startRegularSyncMessage);
        }
    }
    // endregion

    /**
     * requestForceSyncGoogleCalendar 메서드 설명
     * Debug 용, Google Calendar force sync 를 요청하는 테스트 함수
     */
    public void requestForceSyncGoogleCalendar() {
        // Posts an empty JSON body. Success is ignored and errors are only logged.
        CustomJsonObjectRequest forceSyncGoogleCalendarRequest = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/debugForceSync",
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        forceSyncGoogleCalendarRequest.setShouldCache(false);
        // Every request in this class sends the same two X-Kona headers, filled from getKID and
        // getKToken of the preference manager at the time the request is built.
        forceSyncGoogleCalendarRequest.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        forceSyncGoogleCalendarRequest.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(forceSyncGoogleCalendarRequest);
    }

    /**
     * requestInitializeKonoCalendar 메서드 설명
     * Kono 캘린더를 초기화하는 API 호출, 응답으로 받은 캘린더 ID 를 저장
     */
    @Deprecated
    public void requestInitializeKonoCalendar() {
        // Stores the returned KONO_CAL_ID in preferences only when result equals
        // Constants.SERVER_RESPONSE_CODE_SUCCESS and the id is present and not null.
        CustomJsonObjectRequest initializeKonoCalendarRequest = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/initializeKonoCalendar",
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("result") && (!response.isNull("result"))) {
                        // getInt throws JSONException when result is not numeric; the catch below
                        // logs it, and nothing is stored.
                        if (response.getInt("result") == Constants.SERVER_RESPONSE_CODE_SUCCESS) {
                            if (response.has("KONO_CAL_ID") && (!response.isNull("KONO_CAL_ID"))) {
                                mCommonPreferenceManager.setKonoCalendarId(response.optString("KONO_CAL_ID"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        initializeKonoCalendarRequest.setShouldCache(false);
        initializeKonoCalendarRequest.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        initializeKonoCalendarRequest.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(initializeKonoCalendarRequest);
    }

    /**
     * requestRegisterSyncGoogleCalendar 메서드 설명
     * 사용자 구글 캘린더 동기화 등록을 서버에 요청하는 API 호출
     */
    @Deprecated
    public void requestRegisterSyncGoogleCalendar() {
        // Posts an empty JSON body and reads the result field. Errors are only printed.
        CustomJsonObjectRequest registerSyncGoogleCalendarRequest = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/registerSync",
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has("result") && (!response.isNull("result"))) {
                    final int httpResult = response.optInt("result");
                    if (httpResult == HttpURLConnection.HTTP_OK) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        registerSyncGoogleCalendarRequest.setShouldCache(false);
        registerSyncGoogleCalendarRequest.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        registerSyncGoogleCalendarRequest.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(registerSyncGoogleCalendarRequest);
    }

    /**
     * Does the same server work as the two deprecated calls in one request and stores KONO_CAL_ID
     * the same way. On failure it shows a dialog on the given context, which must be a
     * MainActivity.
     */
    public void requestInitializeKonoCalendarAndRegisterSync(final Context context) {
        CustomJsonObjectRequest initializeKonoCalendarRequest = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/initializeKonoCalendarAndRegisterSync",
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("result") && (!response.isNull("result"))) {
                        if (response.getInt("result") == Constants.SERVER_RESPONSE_CODE_SUCCESS) {
                            if (response.has("KONO_CAL_ID") && (!response.isNull("KONO_CAL_ID"))) {
                                mCommonPreferenceManager.setKonoCalendarId(response.optString("KONO_CAL_ID"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                try {

                    // The dialog is built on the context passed in, not on mContext, because
                    // showing a dialog needs an activity window. A context that is not a
                    // MainActivity throws ClassCastException at the isFinishing check, which the
                    // catch below absorbs, so no dialog appears.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
                    final String title = context.getResources().getString(R.string.register_failed);
                    builder.setMessage(title);
                    final String confirm = context.getResources().getString(R.string.confirm);
                    builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed only if the activity is still alive, but the
                            // data wipe below runs in either case.
                            boolean isFinishing = ((MainActivity) context).isFinishing();
                            if (!isFinishing)
                                dialog.dismiss();

                            // clearApplicationUserData erases all of the app's local data,
                            // including preferences and databases, and ends the app's process.
                            // After a failed registration the user starts again from a clean
                            // install state.
                            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            am.clearApplicationUserData();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    // The dialog is not shown on an activity that is finishing, because a dialog
                    // on a closing window can throw.
                    boolean isFinishing = ((MainActivity) context).isFinishing();
                    if (!isFinishing)
                        dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        // Volley's policy arguments are a 10,000 ms initial timeout, a retry count of -1 and a
        // backoff multiplier of 1. A negative count leaves no retry attempts, so a timeout reaches
        // the error listener and its dialog after one try.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, -1, 1.f);
        initializeKonoCalendarRequest.setRetryPolicy(defaultRetryPolicy);
        initializeKonoCalendarRequest.setShouldCache(false);
        initializeKonoCalendarRequest.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        initializeKonoCalendarRequest.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(initializeKonoCalendarRequest);
    }

    /**
     * Each stream reads its own next query token from preferences, so a sync picks up where the
     * last saved page stopped. All three requests start together and share one counter.
     */
    public void regularSync() {

        // Each of the three sync streams lowers this counter exactly once. It does so either right
        // away when it is skipped because a request is already in flight, or through
        // sendBroadcastEventUpdate after its last page or a failed request. The update broadcast
        // fires only when the count reaches 0.
        AtomicInteger notifyCounter = new AtomicInteger(3);
        requestGetGoogleCalendarList(mCommonPreferenceManager.getGoogleCalendarNextQueryToken()
                , CALENDAR_LIST_SYNC_AMOUNT, notifyCounter);
        requestGetGoogleCalendarEventList(mCommonPreferenceManager.getGoogleCalendarEventNextQueryToken()
                , EVENT_LIST_SYNC_AMOUNT, notifyCounter);
        requestGetKonoCalendarEventList(mCommonPreferenceManager.getKonoCalendarEventNextQueryToken()
                , EVENT_LIST_SYNC_AMOUNT, notifyCounter);
    }

    /**
     * requestGetGoogleCalendarList 메서드 설명
     * 구글로 부터 캘린더 리스트 동기화
     *
     * @param queryToken                    이전 동기화 당시 Server로 부터 수신한 마지막 NEXT_QUERY_TOKEN 값
     * @param maxResult                     반환 받고자 하는 최대 결과 값
     */
    public void requestGetGoogleCalendarList(final String queryToken, final int maxResult,
                                             final AtomicInteger notifyCounter) {
        // A new chain starts only when no request for this stream is in flight, or when the one in
        // flight has gone stale.
        if (mGoogleCalendarListSyncControl.workerCount > 0) {
            if (mGoogleCalendarListSyncControl.isTooOldExpired()) {
                // A fresh control is used for a stale stream. The old request's callbacks still
                // hold the old object and call exit on it, so they do not disturb the new chain's
                // count.
                mGoogleCalendarListSyncControl = new SyncControl();
            } else {
                // The running chain is told to send one more page request when its current
                // response arrives. The skipped call lowers the counter directly, because it will
                // never reach sendBroadcastEventUpdate.
                mGoogleCalendarListSyncControl.queued = true;
                notifyCounter.decrementAndGet();
                return;
            }
        }
        // The control passed down is the one in the field now. Every later page of this chain uses
        // that same object, even if the field is replaced afterwards.
        _requestGetGoogleCalendarList(queryToken, maxResult, mGoogleCalendarListSyncControl, notifyCounter);
    }
    private void _requestGetGoogleCalendarList(final String queryToken, final int maxResult,
                                      final SyncControl syncControl, final AtomicInteger notifyCounter) {
        JSONObject calendarListData = new JSONObject();
        try {
            // With no token the server is asked without QUERY_TOKEN; a null or empty token is
            // treated the same way.
            if (queryToken != null && !queryToken.isEmpty()) {
                calendarListData.put("QUERY_TOKEN", queryToken);
            }
            // A maxResult of zero or less falls back to the calendar page size of 100.
            if (maxResult > 0) {
                calendarListData.put("MAX_RESULT", maxResult);
            } else {

                calendarListData.put("MAX_RESULT", CALENDAR_LIST_SYNC_AMOUNT);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest requestGoogleCalendarList = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/getList",
                calendarListData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The worker count is lowered before any follow-up request, so the next page's
                // enter brings it back to 1 and never stacks above it.
                syncControl.exit();
                final String nextQueryToken = response.optString("NEXT_QUERY_TOKEN");
                // optString above returns an empty string when the key is missing. The token is
                // saved only when the key is present and not null, so an absent token leaves the
                // saved one unchanged.
                if (response.has("NEXT_QUERY_TOKEN") &&(!response.isNull("NEXT_QUERY_TOKEN"))) {
                    mCommonPreferenceManager.setGoogleCalendarNextQueryToken(nextQueryToken);
                }
                // Without a CALENDARS array no DB work is queued for this page, although the token
                // above may already have been saved.
                if (response.has("CALENDARS") && (!response.isNull("CALENDARS"))) {
                    final JSONArray calendarListJsonArray = response.optJSONArray("CALENDARS");
                    final ArrayList<SyncCalendarDataEntry> calendarList = new ArrayList<>();

                    int calendarListJsonArrayLen = calendarListJsonArray.length();
                    for (int i = 0; i < calendarListJsonArrayLen; i++) {
                        try {
                            JSONObject calendarJsonobject = calendarListJsonArray.getJSONObject(i);
                            SyncCalendarDataEntry calendarDataEntry = new SyncCalendarDataEntry();

                            if (calendarJsonobject.has("CAL_ID") && (!calendarJsonobject.isNull("CAL_ID"))) {
                                calendarDataEntry.setGoogleCalendarId(calendarJsonobject.optString("CAL_ID"));
                            }

                            // region GoogleCalendarList
                            if (calendarJsonobject.has("FG_COLOR") && (!calendarJsonobject.isNull("FG_COLOR"))) {
                                calendarDataEntry.setFgColor(calendarJsonobject.optString("FG_COLOR"));
                            }
                            if (calendarJsonobject.has("TITLE") && (!calendarJsonobject.isNull("TITLE"))) {
                                calendarDataEntry.setTitle(calendarJsonobject.optString("TITLE"));
                            }
                            if (calendarJsonobject.has("ACCESS_ROLE") && (!calendarJsonobject.isNull("ACCESS_ROLE"))) {
                                calendarDataEntry.setAccessRole(calendarJsonobject.optString("ACCESS_ROLE"));
                            }
                            if (calendarJsonobject.has("TZ_NAME") && (!calendarJsonobject.isNull("TZ_NAME"))) {
                                calendarDataEntry.setTimezoneName(calendarJsonobject.optString("TZ_NAME"));
                            }
                            if (calendarJsonobject.has("PRIMARY") && (!calendarJsonobject.isNull("PRIMARY"))) {
                                calendarDataEntry.setIsPrimary(calendarJsonobject.optBoolean("PRIMARY"));
                            }
                            if (calendarJsonobject.has("_deleted") && (!calendarJsonobject.isNull("_deleted"))) {
                                // Any non-zero _deleted value becomes true. For example, 1 gives
                                // true and 0 gives false.
                                calendarDataEntry.setDeleted(calendarJsonobject.optInt("_deleted") == 0 ? false : true);
                            }
                            if (calendarJsonobject.has("COLOR_ID") && (!calendarJsonobject.isNull("COLOR_ID"))) {
                                calendarDataEntry.setColorId(calendarJsonobject.optInt("COLOR_ID"));
                            }
                            if (calendarJsonobject.has("BG_COLOR") && (!calendarJsonobject.isNull("BG_COLOR"))) {
                                calendarDataEntry.setBgColor(calendarJsonobject.optString("BG_COLOR"));
                            }
                            // Because this runs after the CAL_ID check, an id field overwrites the
                            // Google calendar id set from CAL_ID, and it also becomes the entry's
                            // own id.
                            if (calendarJsonobject.has("id") && (!calendarJsonobject.isNull("id"))) {
                                calendarDataEntry.setId(calendarJsonobject.optString("id"));
                                calendarDataEntry.setGoogleCalendarId(calendarJsonobject.optString("id"));
                            }
                            if (calendarJsonobject.has("HIDDEN") && (!calendarJsonobject.isNull("HIDDEN"))) {
                                calendarDataEntry.setHidden(calendarJsonobject.optBoolean("HIDDEN"));
                            }
                            if (calendarJsonobject.has("DESC") && (!calendarJsonobject.isNull("DESC"))) {
                                calendarDataEntry.setDesc(calendarJsonobject.optString("DESC"));
                            }
                            // endregion

                            if (calendarJsonobject.has("DELETED") && (!calendarJsonobject.isNull("DELETED"))) {
                                deleteGoogleCalendar(calendarDataEntry);
                            } else {
                                calendarList.add(calendarDataEntry);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The page's calendars and its token go to the DB together. The runnable is
                    // queued before this page's possible broadcast, so in queue mode the broadcast
                    // always runs after these writes.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ((KonoApplication)mContext).getLocalDBManager().applyCalendarList(calendarList, nextQueryToken);
                        }
                    };
                    _enqueueOrRun(r);

                }

                // Another page is requested when PAGE_END is present and false, or when a skipped
                // sync marked this chain as queued. A missing PAGE_END ends the chain unless it
                // was queued. Follow-up pages use the token just saved and the fixed page size.
                if ((response.has("PAGE_END") && (!response.isNull("PAGE_END")) &&
                        !response.optBoolean("PAGE_END")) || syncControl.isQueued()) {
                    _requestGetGoogleCalendarList(mCommonPreferenceManager.getGoogleCalendarNextQueryToken()
                            , CALENDAR_LIST_SYNC_AMOUNT, syncControl, notifyCounter);
                } else {
                    sendBroadcastEventUpdate(notifyCounter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed page ends the chain. The worker count is lowered and the counter is
                // lowered through sendBroadcastEventUpdate, so the other streams can still trigger
                // the broadcast.
                syncControl.exit();
                error.printStackTrace();
                sendBroadcastEventUpdate(notifyCounter);
            }
        }, false);

        requestGoogleCalendarList.setShouldCache(false);
        requestGoogleCalendarList.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        requestGoogleCalendarList.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        // enter runs before the request is queued, so workerCount is already above zero if another
        // sync checks this stream before the response arrives.
        syncControl.enter();
        VolleySingleton.getInstance(mContext).addToRequestQueue(requestGoogleCalendarList);
    }

    /**
     * deleteGoogleCalendar 메서드 설명
     * 로컬 db 에서 캘린더 삭제
     *
     */

    private void deleteGoogleCalendar(SyncCalendarDataEntry entry) {
        ((KonoApplication)mContext).getLocalDBManager().deleteCalendar(
                entry.getGoogleCalendarId().isEmpty()?
                        entry.getId():entry.getGoogleCalendarId());
    }

    /**
     * requestGetGoogleCalendarEventList 메서드 설명
     * 구글로 부터 일정 동기화
     *
     * @param queryToken        이전 동기화 당시 Server로 부터 수신한 마지막 NEXT_QUERY_TOKEN 값
     * @param maxResult         반환 받고자 하는 최대 결과 값
     */
    public void requestGetGoogleCalendarEventList(final String queryToken, final int maxResult,
                                                  final AtomicInteger notifyCounter) {
        // The same gate as the calendar list, on the Google event control: a stale chain is
        // replaced, and a live one is marked queued while the counter is lowered.
        if (mGoogleCalendarEventSyncControl.workerCount > 0) {
            if (mGoogleCalendarEventSyncControl.isTooOldExpired()) {
                mGoogleCalendarEventSyncControl = new SyncControl();
            } else {
                mGoogleCalendarEventSyncControl.queued = true;
                notifyCounter.decrementAndGet();
                return;
            }
        }
        _requestGetGoogleCalendarEventList(queryToken, maxResult, mGoogleCalendarEventSyncControl, notifyCounter);
    }

    /**
     * In queue mode the work runs on mThread in the order it was handed in. Otherwise it runs at
     * once on the calling thread, so DB writes block the response callback.
     */
    private void _enqueueOrRun(Runnable r) {
        if (isRunning) {
            enqueue(r);
        } else { // no queue
            r.run();
        }
    }
    private void _requestGetGoogleCalendarEventList(final String queryToken, final int maxResult,
                                                    final SyncControl syncControl, final AtomicInteger notifyCounter) {
        JSONObject eventListData = new JSONObject();
        try {
            // The very first event sync, with no saved token, asks only for events after a cutoff.
            // The cutoff is the current time minus two months, printed in ISO-8601 with
            // milliseconds and offset.
            if (queryToken != null && !queryToken.isEmpty()) {
                eventListData.put("QUERY_TOKEN", queryToken);

            }
            else {
                DateTime dtSyncStart = new DateTime();
                DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
                eventListData.put("FILTER_AFTER", fmt.print(dtSyncStart.minusMonths(2)));
            }

            // Unlike the calendar list, the event streams fall back to 100 rather than to their
            // own page size of 250.
            if (maxResult > 0) {
                eventListData.put("MAX_RESULT", maxResult);
            } else {
                eventListData.put("MAX_RESULT", 100);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonObjectRequest requestGoogleCalendarEventList = new CustomJsonObjectRequest(Request.Method.POST,
                    "https://api.calendar-assistant.example/v1/GoogleCalendar/Event/getList",
                    eventListData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                    // curMills holds the time at which the request was queued, and here it becomes
                    // the elapsed milliseconds. "#.##" keeps at most two decimals, so 1234 ms is
                    // logged as 1.23.
                    DecimalFormat format = new DecimalFormat("#.##");
                    curMills = (System.currentTimeMillis() - curMills);
                    Log.e(TAG, "request 종료, 걸린시간(초) : " + format.format((float) curMills/1000));

                    syncControl.exit();
                    final String nextQueryToken = response.optString("NEXT_QUERY_TOKEN");
                    if (response.has("NEXT_QUERY_TOKEN") && (!response.isNull("NEXT_QUERY_TOKEN"))) {
                        mCommonPreferenceManager.setGoogleCalendarEventNextQueryToken(nextQueryToken);
                    }

                    Log.e(TAG, "-----------------------------------");
                    Log.e(TAG, "이벤트 수신, 파싱 시작");
                    long currentMills = System.currentTimeMillis();

                    // The shared parser is used with the "GOOGLE" label. The Kono stream calls it
                    // with "KONO".
                    final ArrayList<EventDataEntry> eventList =
                            EventDataListResponseParser.getKonaEventDataList(mContext, response, "GOOGLE");

                    currentMills = System.currentTimeMillis() - currentMills;
                    Log.e(TAG, "이벤트 파싱 완료, 걸린시간(초) : " + format.format((float) currentMills/1000));

                    currentMills = System.currentTimeMillis();
                    Log.e(TAG, "이벤트 DB insert 시작");
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ((KonoApplication)mContext).getLocalDBManager().applyEventList(eventList, "GEV", nextQueryToken);
                        }
                    };

                    // When the worker queue is running, the time logged after this covers only
                    // handing the runnable over, not the DB insert itself.
                    _enqueueOrRun(r);
                    currentMills = System.currentTimeMillis() - currentMills;
                    Log.e(TAG, "이벤트 DB insert 종료, 걸린시간(초) : " + format.format((float) currentMills/1000));

                    // 성공 처리
                    boolean page_end = response.optBoolean("PAGE_END");
                    Log.e(TAG, "page_end : " + page_end);
                    // The paging rule is the same as for the calendar list: continue while
                    // PAGE_END is explicitly false, or once more if a sync was skipped while this
                    // page was in flight.
                    if ((response.has("PAGE_END") && (!response.isNull("PAGE_END")) &&
                            !response.optBoolean("PAGE_END")) || syncControl.isQueued()) {
                        _requestGetGoogleCalendarEventList(mCommonPreferenceManager.getGoogleCalendarEventNextQueryToken()
                                , EVENT_LIST_SYNC_AMOUNT, syncControl, notifyCounter);
                    } else {
                        sendBroadcastEventUpdate(notifyCounter);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    syncControl.exit();
                    error.printStackTrace();
                    sendBroadcastEventUpdate(notifyCounter);
                }
            }, false);


        requestGoogleCalendarEventList.setShouldCache(false);
        requestGoogleCalendarEventList.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        requestGoogleCalendarEventList.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        syncControl.enter();
        // Stamped after enter and just before queueing; the response listener turns it into an
        // elapsed time.
        curMills = System.currentTimeMillis();
        Log.e(TAG, "---------------------------------------------------------");
        Log.e(TAG, "---------------------------------------------------------");
        Log.e(TAG, "add to request queue EVENT/GET_LIST");
        VolleySingleton.getInstance(mContext).addToRequestQueue(requestGoogleCalendarEventList);

    }

    /**
     * requestSetGoogleCalendarEvent 메서드 설명
     * 일정 생성/수정
     *
     * @param id                (필수) 내부적으로 지정한 일정 id
     * @param googleCalendarId  (필수) Google API에서 사용하는 캘린더 ID
     * @param what              옵션, 일정 이름
     * @param memo              옵션, 일정 메모
     * @param allDay            옵션, 종일 일정 여부
     * @param startDtm          옵션, 일정 시작일 및 시작 시간
     * @param startTimezone     옵션, 일정 시작 시간대(TimeZone)
     * @param endDtm            옵션, 일정 종료일 및 종료 시간
     * @param endTimezone       옵션, 일정 종료 시간대
     * @param locationName      옵션, 장소
     * @param confirmFlag       옵션, 확인 필요 여부
     * @param reminderFlag      옵션, 알림 여부
     */
    public void requestSetGoogleCalendarEvent(String id,
                                              String googleCalendarId,
                                              String what,
                                              String memo,
                                              String allDay,
                                              String startDtm,
                                              String startTimezone,
                                              String endDtm,
                                              String endTimezone,
                                              String locationName,
                                              String confirmFlag,
                                              String reminderFlag,
                                              final OnResponseListener onResponseListener) {
        // id and CAL_ID are always sent. Each optional field is added only when its string is
        // non-null and non-empty, so an empty string leaves that field untouched on the server
        // rather than clearing it.
        JSONObject setEventData = new JSONObject();
        try {

            // Required Items
            setEventData.put("id", id);
            setEventData.put("CAL_ID", googleCalendarId);

            // Optional Items
            if (what != null && !what.isEmpty()) {setEventData.put("WHAT", what);}
            if (memo != null && !memo.isEmpty()) {setEventData.put("MEMO", memo);}
            // Boolean.parseBoolean gives true only for "true", ignoring case. Any other non-empty
            // text sends false.
            if (allDay != null && !allDay.isEmpty()) {setEventData.put("ALL_DAY", Boolean.parseBoolean(allDay));}

            if (startDtm != null && !startDtm.isEmpty()) {
                // startDtm and endDtm are epoch milliseconds given as text. They are printed in
                // the default time zone in basic ISO form without milliseconds, such as
                // yyyyMMdd'T'HHmmssZ. A non-numeric value throws NumberFormatException out of this
                // method, since only JSONException is caught.
                DateTime sd = new DateTime(Long.parseLong(startDtm));
                setEventData.put("START_DTM", ISODateTimeFormat.basicDateTimeNoMillis().print(sd));
            }
            if (startTimezone != null && !startTimezone.isEmpty()) {setEventData.put("START_TZ", startTimezone);}
            if (endDtm != null && !endDtm.isEmpty()) {
                DateTime sd = new DateTime(Long.parseLong(endDtm));
                setEventData.put("END_DTM", ISODateTimeFormat.basicDateTimeNoMillis().print(sd));
            }
            if (endTimezone != null && !endTimezone.isEmpty()) {setEventData.put("END_TZ", endTimezone);}

            // The place name is sent as a nested object with a single NAME field.
            if (locationName != null && !locationName.isEmpty()) {
                JSONObject location = new JSONObject();
                location.put("NAME", locationName);
                setEventData.put("LOCATION", location);
            }
            if (confirmFlag != null && !confirmFlag.isEmpty()) {setEventData.put("CONFIRM_FLAG", Boolean.parseBoolean(confirmFlag));}
            if (reminderFlag != null && !reminderFlag.isEmpty()) {setEventData.put("REMINDER_FLAG", Boolean.parseBoolean(reminderFlag));}

        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonObjectRequest requestSetEvent = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/Event/set",
                setEventData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // 성공 처리
                onResponseListener.onResponse();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Both callbacks pass no data on. Callers learn only whether the request
                // succeeded.
                onResponseListener.onError();
            }
        }, true);
        requestSetEvent.setShouldCache(false);
        requestSetEvent.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        requestSetEvent.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(requestSetEvent);
    }

    /**
     * requestDeleteGoogleCalendarEvent 메서드 설명
     * 일정 삭제 요청
     *
     * @param id                (필수) 내부적으로 지정한 일정 id
     * @param googleCalendarId  (필수) Google API에서 사용하는 캘린더 ID
     */
    public void requestDeleteGoogleCalendarEvent(String id, String googleCalendarId
            , final OnResponseListener onResponseListener) {
        // Sends only the event id and its calendar id. The outcome reaches the caller through the
        // listener, as in requestSetGoogleCalendarEvent.
        JSONObject deleteEventData = new JSONObject();
        try {
            deleteEventData.put("id", id);
            deleteEventData.put("CAL_ID", googleCalendarId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest requestDeleteEvent = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/GoogleCalendar/Event/delete",
                deleteEventData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // 성공 처리
                onResponseListener.onResponse();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                onResponseListener.onError();
            }
        }, true);
        requestDeleteEvent.setShouldCache(false);
        requestDeleteEvent.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        requestDeleteEvent.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(requestDeleteEvent);
    }

    /**
     * requestGetKonoCalendarEventList 메서드 설명
     * Kono 캘린더 일정 동기화
     *
     * @param queryToken        이전 동기화 당시 Server로 부터 수신한 마지막 NEXT_QUERY_TOKEN 값
     * @param maxResult         반환 받고자 하는 최대 결과 값
     */
    public void requestGetKonoCalendarEventList(final String queryToken, final int maxResult,
                                                final AtomicInteger notifyCounter) {
        // The same gate again, on the Kono event control.
        if (mKonoCalendarEventSyncControl.workerCount > 0) {
            if (mKonoCalendarEventSyncControl.isTooOldExpired()) {
                mKonoCalendarEventSyncControl = new SyncControl();
            } else {
                mKonoCalendarEventSyncControl.queued = true;
                notifyCounter.decrementAndGet();
                return;
            }
        }
        _requestGetKonoCalendarEventList(queryToken, maxResult, mKonoCalendarEventSyncControl, notifyCounter);
    }

    private void _requestGetKonoCalendarEventList(final String queryToken, final int maxResult,
                                                  final SyncControl syncControl, final AtomicInteger notifyCounter) {
        JSONObject eventListData = new JSONObject();
        try {
            // With no token the Kono request carries no date filter, unlike the Google event
            // stream.
            if (queryToken != null && !queryToken.isEmpty()) {
                eventListData.put("QUERY_TOKEN", queryToken);
            }
            if (maxResult > 0) {
                eventListData.put("MAX_RESULT", maxResult);
            } else {
                eventListData.put("MAX_RESULT", 100);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonObjectRequest requestKonoCalendarEventList = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.calendar-assistant.example/v1/Event/getList", eventListData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                syncControl.exit();
                final String nextQueryToken = response.optString("NEXT_QUERY_TOKEN");
                if (response.has("NEXT_QUERY_TOKEN") && (!response.isNull("NEXT_QUERY_TOKEN"))) {
                    mCommonPreferenceManager.setKonoCalendarEventNextQueryToken(nextQueryToken);
                }

                // The DB apply below uses the "KEV" tag, which is the tag
                // onRestoreLastSyncTokenToPreference reads back.
                final ArrayList<EventDataEntry> eventList =
                        EventDataListResponseParser.getKonaEventDataList(mContext, response, "KONO");

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ((KonoApplication)mContext).getLocalDBManager().applyEventList(eventList, "KEV", nextQueryToken);
                    }
                };
                // In queue mode this runnable goes ahead of the broadcast runnable queued below,
                // so the update broadcast follows this page's DB writes.
                _enqueueOrRun(r);

                // 성공 처리
                if ((response.has("PAGE_END") && (!response.isNull("PAGE_END")) &&
                        !response.optBoolean("PAGE_END")) || syncControl.isQueued()) {
                    // Follow-up pages read the token just saved to preferences, not the
                    // nextQueryToken local, so an absent token repeats the previous one.
                    _requestGetKonoCalendarEventList(mCommonPreferenceManager.getKonoCalendarEventNextQueryToken()
                            , EVENT_LIST_SYNC_AMOUNT, syncControl, notifyCounter);
                } else {
                    sendBroadcastEventUpdate(notifyCounter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                syncControl.exit();
                error.printStackTrace();
                sendBroadcastEventUpdate(notifyCounter);
            }
        }, false);

        requestKonoCalendarEventList.setShouldCache(false);
        requestKonoCalendarEventList.addHeader("X-Kona-KID",  mCommonPreferenceManager.getKID());
        requestKonoCalendarEventList.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        syncControl.enter();
        VolleySingleton.getInstance(mContext).addToRequestQueue(requestKonoCalendarEventList);
    }

    // 동기화 요청들이 모두 끝났을 때(counter 가 0 이 될 때) 한 번만 event update broadcast 를 보냄
    public void sendBroadcastEventUpdate(final AtomicInteger notifyCounter) {
        // The decrement runs inside the runnable, so in queue mode it happens after every runnable
        // queued earlier, including each stream's last DB write.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Only the call that brings the counter from 1 to 0 sends the broadcast. Example:
                // with one stream skipped, the counter goes 3 to 2 at once, then 1 and 0 as the
                // other two finish, and the second of those broadcasts.
                if(notifyCounter.decrementAndGet() == 0) {
                    Intent updateEventIntent = new Intent("tm.kono.assistant.intent_action_event_update");
                    mContext.sendBroadcast(updateEventIntent);
                }
            }
        };
        _enqueueOrRun(r);
    }

    /**
     * Each call builds a new queue with room for 32 runnables and a new worker thread. Runnables
     * handed in before this ran inline.
     */
    public void onStart() {
        mQueue = new BQueue<Runnable>(32);
        isRunning = true;
        mQueue.startup();
        mThread = new Thread() {
            public void run() {
                // The loop ends when isRunning turns false, or when get returns null after the
                // queue has shut down.
                while (isRunning) {
                    Runnable r = mQueue.get();
                    // A null from get means the queue has shut down or the wait was interrupted,
                    // so the thread exits.
                    if (r == null) break;
                    r.run();
                }
            }
        };
        mThread.start();
    }

    /**
     * Returns false without queueing once isRunning is false. A put on a full queue blocks the
     * caller until the worker frees a slot or the queue shuts down.
     */
    private boolean enqueue(Runnable r) {
        return isRunning? mQueue.put(r): false;
    }

    /**
     * isRunning is cleared first, so new work runs inline. The queue is then shut down to wake the
     * worker, and the worker thread is joined before the queue is dropped.
     */
    public void onPause() {
        isRunning = false;
        try {
            if (mQueue != null)
                mQueue.shutdown();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        try
        {
            // Waits for the worker to leave its loop. Shutdown makes get return null, so a thread
            // waiting on an empty queue wakes up and ends.
            mThread.join();
            if(mThread!=null && mThread.isAlive())
            {
                while(mThread.isInterrupted()) mThread.interrupt();
            }
        }
        catch(InterruptedException e){}
        // Dropping the queue here means the next onStart builds a fresh one.
        mQueue = null;
    }

    // 크기가 제한된 blocking queue, shutdown 되면 대기 중인 put/get 이 깨어나 실패를 반환함
    public class BQueue<T>
    {
        /**
         * Guarded by lock; every read and write happens inside put, get, isEmpty and isFull under
         * that lock.
         */
        private Queue<T> q = new LinkedList<T>();

        /**
         * Maximum number of items; put waits while the size equals it, so the size never goes past
         * it.
         */
        private int limit;
        private Lock lock;
        private Condition condData;
        private Condition condSlot;

        /**
         * Cleared by shutdown. Once it is false, put returns false and get returns null, even if
         * items are still queued, so leftover runnables are not run.
         */
        private boolean running = true;

        public BQueue(int limit)
        {
            this.limit = limit;

            lock = new ReentrantLock();
            condData = lock.newCondition();
            condSlot = lock.newCondition();
            running  = true;
        }
        public void startup() {
            running = true;
        }
        /**
         * Both conditions are signalled under the lock, so every thread waiting in put or get
         * wakes up, rechecks running and leaves.
         */
        public void shutdown()
        {
            // Set before taking the lock so that a waiter woken by the signal sees it already
            // false.
            running = false;

            lock.lock();
            try {
                condData.signalAll();
                condSlot.signalAll();
            }finally {
                lock.unlock();
            }
        }

        /**
         * Returns true once the item is stored and a waiting get is signalled. It returns false if
         * the queue is shut down before or during the wait, or if the thread is interrupted.
         */
        public boolean put(T t)
        {
            lock.lock();
            try
            {
                // A stopped queue rejects at once, without waiting for a slot.
                if(!running) return false;

                // A loop rather than an if, because a wake-up may be spurious or caused by
                // shutdown. Each wake rechecks both running and whether the queue is still full.
                while(isFull()) { condSlot.await(); if(!running) return false; }
                q.offer(t);
                condData.signal();
                return true;
            }catch(InterruptedException e) { return false;}
            finally { lock.unlock(); }
        }
        /**
         * Blocks until an item arrives. Taking one signals a waiting put that a slot is free. It
         * returns null on shutdown or interruption.
         */
        public T get()
        {
            lock.lock();
            try
            {
                if(!running) return null;

                // running is rechecked after every wake, so shutdown stops the wait even while the
                // queue is empty.
                while(isEmpty()) { condData.await(); if(!running) return null; }
                T t = q.poll();
                condSlot.signal();

                return t;
            }catch(InterruptedException e){ return null; }
            finally { lock.unlock(); }
        }

        private boolean isEmpty()
        {
            return q.size() == 0;
        }
        /**
         * Uses equality; since put is the only way to add and it checks this first, the size can
         * never pass the limit.
         */
        private boolean isFull()
        {
            return q.size() == limit;
        }
    }

    /**
     * Copies the query tokens held by the local DB under "CAL", "GEV" and "KEV" back into
     * preferences. The next regularSync then resumes from what the DB recorded, not from tokens
     * saved before a page's DB apply ran.
     */
    public void onRestoreLastSyncTokenToPreference() {
        String googleCalendarToken = ((KonoApplication)mContext).getLocalDBManager().getQueryToken("CAL");
        String googleCalendarEventToken = ((KonoApplication)mContext).getLocalDBManager().getQueryToken("GEV");
        String konoCalendarEventToken = ((KonoApplication)mContext).getLocalDBManager().getQueryToken("KEV");
        mCommonPreferenceManager.setGoogleCalendarNextQueryToken(googleCalendarToken);
        mCommonPreferenceManager.setGoogleCalendarEventNextQueryToken(googleCalendarEventToken);
        mCommonPreferenceManager.setKonoCalendarEventNextQueryToken(konoCalendarEventToken);
    }
}
