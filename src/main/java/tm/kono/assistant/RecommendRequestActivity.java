/*
 * Lets the user build a recommendation request as a row of tokens in a completion field: first one
 * activity word (a known what code or free text), then people drawn from the local contact
 * database or typed email addresses. Two master lists are built once in onCreate, mWhatList from
 * stored what codes and mWhoList from Realm contacts, and each text or token change refilters them
 * into mWhatWhoList, the list the suggestion ListView shows. The token listener keeps
 * mSelectedWhatWhoList in step with the tokens, and the tempLock flags mute the text and token
 * callbacks while the code edits the field itself. Sending reads device and locally stored
 * calendar events, posts them with the selection and current location as JSON, and after a
 * response opens the suggestion list activity.
 */
package tm.kono.assistant;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tokenautocomplete.TokenCompleteTextView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.adapter.SuggestListAdapter;
import tm.kono.assistant.custom.CustomCompletionView;
import tm.kono.assistant.model.CalendarEventUtils;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.WhatCodeEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.model.entry.WordEntry;
import tm.kono.assistant.model.realm.Contact;
import tm.kono.assistant.model.realm.EmailAddress;
import tm.kono.assistant.model.realm.PhoneNumber;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.StringAscCompare;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

/**
 * The suggestion phase follows from the selection: while no TYPE_WHAT or TYPE_UNKNOWN_WHAT token
 * is chosen, suggestions come from what words, and afterwards from contacts.
 */
public class RecommendRequestActivity extends BaseActivity {
    private final static String TAG = RecommendRequestActivity.class.getName();
    private Realm mRealm;
    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;
    /**
     * Backing list of mAdapter; it is only cleared and refilled in place, never reassigned, so the
     * adapter sees each change once notifyDataSetChanged is called.
     */
    private ArrayList<WhatWhoEntry> mWhatWhoList = new ArrayList<WhatWhoEntry>();
    /**
     * Every word of every stored what code as a TYPE_WHAT entry; filled once by getWhatCodeList
     * and never cleared.
     */
    private ArrayList<WhatWhoEntry> mWhatList = new ArrayList<WhatWhoEntry>();
    /**
     * Contacts flattened to one entry per reachable address and sorted; rebuilt by getWhoList on
     * create and on each contact-update broadcast.
     */
    private ArrayList<WhatWhoEntry> mWhoList = new ArrayList<WhatWhoEntry>();
    /**
     * The entries behind the current tokens, in the order onTokenAdded saw them; it decides the
     * suggestion phase and fills the request body.
     */
    private ArrayList<WhatWhoEntry> mSelectedWhatWhoList = new ArrayList<WhatWhoEntry>();
    /**
     * Empty array behind the field's own dropdown adapter, so that dropdown has nothing to offer
     * and suggestions come only from the ListView.
     */
    private WhatWhoEntry[] people;

    private CustomCompletionView mCompletionView;
    private SuggestListAdapter mAdapter;

    /**
     * True when the selection holds a TYPE_WHAT or TYPE_UNKNOWN_WHAT entry; recomputed at the top
     * of both list builders.
     */
    private boolean isSelectedWhatEntry = false;
    private ListView mListView;
    /**
     * Length of the whole field text at the last unmuted change, token text included; onItemClick
     * sends this many delete presses to wipe the field.
     */
    private int originTextLength = 0;

    /**
     * While set, afterTextChanged does nothing, so the delete presses sent by onItemClick do not
     * refilter the list on every character.
     */
    private boolean tempLockEditView = false;
    /**
     * While set, onTokenRemoved leaves mSelectedWhatWhoList alone, so tokens deleted only to be
     * re-added stay selected.
     */
    private boolean tempLockTokenRemove = false;
    /**
     * While set, onTokenAdded ignores tokens, so re-adding entries that are already selected does
     * not append them a second time.
     */
    private boolean tempLockTokenAdd = false;

    private CustomLoadingProgressDialog mCustomLoadingProgressDialog;

    /**
     * Fired when the contact sync finishes: rebuilds mWhoList and refilters with the last query,
     * so new contacts appear without retyping. With an empty query every entry passes the filters,
     * so the list then matches the default list.
     */
    private BroadcastReceiver mContactUpdateFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getWhoList();
            updateSuggestList(mQueryText);
        }
    };

    /**
     * Field text with the token marker § and the split comma removed and trimmed; read by the
     * receiver, the clear button and onItemClick.
     */
    private String mQueryText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the list view and its adapter must exist before
        // suggestDefaultWhatWho calls notifyDataSetChanged, and both base lists must be filled
        // before it copies from them.
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_recommend_request);

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        setWhatWhoInputField();
        setListView();
        setBottomView();
        prepareSuggestionBaseData();
        suggestDefaultWhatWho();
        registBroadcastReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down d-pad keys are consumed on both press and release, so they never move focus
        // out of the token field; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void registBroadcastReceiver() {
        setContactUpdateFinishReceiver();
    }

    private void setContactUpdateFinishReceiver() {
        // Registered for the activity's lifetime and unregistered in onDestroy.
        IntentFilter contactUpdateFilter = new IntentFilter();
        contactUpdateFilter.addAction("tm.kono.assistant.intent_contact_update_finish");
        registerReceiver(mContactUpdateFinishReceiver, contactUpdateFilter);
    }

    private void prepareSuggestionBaseData() {
        // Both lists are read synchronously on the main thread, so when this returns mWhatList and
        // mWhoList are ready for suggestDefaultWhatWho.
        showProgressLoadingDialog();
        getWhatCodeList();
        getWhoList();
        dismissProgressDialog();
    }

    private void setBottomView() {
        // Each bottom action is wired to both the button and its surrounding layout, so a tap on
        // either behaves the same.
        findViewById(R.id.bottom_back_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bottom_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.request_recommend_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap is ignored. Otherwise the loading dialog is shown
                // and the calendar read is posted to the main-thread queue rather than run inline,
                // so the dialog gets a chance to draw before the synchronous event reads start.
                if (mSelectedWhatWhoList.size() > 0) {
                    ((KonoApplication)getApplication()).getMixpanelApi().track("Request Recommend", new JSONObject());
                    showCustomLoadingProgressDialog();
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getDeviceCalendarEvent();
                        }
                    });
                }
            }
        });
        findViewById(R.id.request_recommend_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the request button above: ignored with an empty selection,
                // otherwise dialog first and a posted calendar read.
                if (mSelectedWhatWhoList.size() > 0) {
                    ((KonoApplication)getApplication()).getMixpanelApi().track("Request Recommend", new JSONObject());
                    showCustomLoadingProgressDialog();
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getDeviceCalendarEvent();
                        }
                    });
                }
            }
        });
    }

    private void requestRecommendSuggest() {
        // Builds the request body from the selection, location, current time and mEventList, which
        // getGoogleCalendarEvent fills and sorts before calling here.
        DateTime dt = new DateTime();
        // Current time in ISO-8601 with zone offset and without milliseconds, the same format used
        // for event times below.
        DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
        String currentTime = fmt.print(dt);
        Log.e(TAG, "currentTime ==>> " + currentTime);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred; the network provider's last known location is the fallback.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        double latitude = 0.0;
        double longitude = 0.0;
        // If neither provider has a last known location, location is null, the call throws, the
        // exception is caught and both coordinates are sent as 0.0.
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "latitude ==>> " + latitude);
        Log.e(TAG, "longitude ==>> " + longitude);

        String whatCode = "";
        // When several what entries are selected, the last one's code is the one sent.
        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            // type 0: known what entry
            if (entry.getType() == WhatWhoEntry.TYPE_WHAT) {
                whatCode = entry.getWhatCode();
            }
        }
        ArrayList<String> unknownList = new ArrayList<String>();
        // Free texts are sent only when no known what code is selected, and WHAT_CODE is then -1.
        // Example: a free-text token plus a contact gives WHAT_CODE -1 and UNKNOWN holding that
        // text; with a known what token instead, its code is sent and UNKNOWN is an empty array.
        if (TextUtils.isEmpty(whatCode)) {
            whatCode = "-1";
            for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                // types -1 and -2: free text typed by the user
                if (entry.getType() == WhatWhoEntry.TYPE_UNKNOWN || entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT) {
                    unknownList.add(entry.getUnknownMessage());
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("WHAT_CODE", Integer.parseInt(whatCode));
            jsonObject.put("UNKNOWN", new JSONArray(unknownList.toArray(new String[unknownList.size()])));
            jsonObject.put("CUR_LAT", latitude);
            jsonObject.put("CUR_LON", longitude);
            jsonObject.put("CUR_TIME", currentTime);
            JSONArray inviteeArray = new JSONArray();
            for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                // type 1: who entry
                if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                    JSONObject inviteeObject = new JSONObject();
                    String name = "";
                    // Entries with an empty display name are sent under first and last name joined
                    // by one space.
                    if (entry.getInviteeName().isEmpty()) {
                        name = entry.getInviteeFirstName() + " " + entry.getInviteeLastName();
                    } else {
                        name = entry.getInviteeName();
                    }
                    inviteeObject.put("NAME", name);
                    // TO_TYPE is E or P as chosen in getWhoList or updateSuggestList, and TO_ID is
                    // the matching email or phone number.
                    inviteeObject.put("TO_TYPE", entry.getToType());
                    inviteeObject.put("TO_ID", entry.getToId());
                    inviteeArray.put(inviteeObject);
                }
            }
            jsonObject.put("INVITEES", inviteeArray);
            JSONArray eventArray = new JSONArray();
            for (EventDataEntry entry : mEventList) {
                JSONObject eventObject = new JSONObject();
                // Each event's start and end epoch millis are printed in the same ISO format as
                // CUR_TIME.
                DateTime dateTime = new DateTime(entry.getStartDtm());
                DateTimeFormatter format = ISODateTimeFormat.dateTimeNoMillis();
                String start = format.print(dateTime);
                DateTime endDateTime = new DateTime(entry.getEndDtm());
                String end = format.print(endDateTime);
                String title = entry.getTitle();
                String desc = entry.getMemo();
                String loc = entry.getLocationEntry().getAddr();
                boolean allday = entry.isAllDay();
                boolean status = entry.isConfirmFlag();
                eventObject.put("START", start);
                eventObject.put("END", end);
                eventObject.put("TITLE", title);
                eventObject.put("DESC", desc);
                JSONObject locationObject = new JSONObject();
                // DEVICE events only have a free-text location, sent as both name and address;
                // KONO events carry a full place record; any other data type gets an empty
                // LOCATION object.
                if (entry.getDataType().equals("DEVICE")) {
                    locationObject.put("NAME", loc);
                    locationObject.put("ADDR", loc);
                } else if (entry.getDataType().equals("KONO")) {
                    locationObject.put("NAME", entry.getLocationEntry().getName());
                    locationObject.put("ADDR", entry.getLocationEntry().getAddr());
                    locationObject.put("LON", entry.getLocationEntry().getLon());
                    locationObject.put("LAT", entry.getLocationEntry().getLat());
                    locationObject.put("IMG_URL", entry.getLocationEntry().getImgUrl());
                    locationObject.put("KEY_ID", entry.getLocationEntry().getKeyId());
                    locationObject.put("SOURCE", entry.getLocationEntry().getSource());
                    locationObject.put("DISPLAY_PHONE", entry.getLocationEntry().getDisplayPhone());
                    locationObject.put("RATING", entry.getLocationEntry().getRating());
                    locationObject.put("PRICE", entry.getLocationEntry().getPrice());
                    locationObject.put("CATEGORY", entry.getLocationEntry().getCategory());
                }
                eventObject.put("LOCATION", locationObject);
                eventObject.put("ALLDAY", allday);
                eventObject.put("STATUS", status);
                eventObject.put("WHAT_CODE", entry.getWhatCode());
                eventArray.put(eventObject);
            }
            Log.e(TAG, "jsonObject.toString() before add event ==>> " + jsonObject.toString());
            // EVENTS is put after the log line, so that line shows the body without the event
            // list.
            jsonObject.put("EVENTS", eventArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "jsonObject.toString() ==>> " + jsonObject.toString());

        final String url = "https://api.assistant.example/v1/Recommender/suggest2";
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url,
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The result screen opens 2500 ms after the response arrives, so the loading
                // animation stays up that long; both dialogs are dismissed just before. The
                // selected entries travel as an extra together with the raw response text.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        dismissCustomLoadingProgressDialog();
                        Log.e(TAG, "response.toString() ==>> " + response.toString());
                        Intent intent = new Intent();
                        intent.setClass(mContext, RecommendSuggest2ListActivity.class);
                        intent.putExtra("response", response.toString());
                        intent.putExtra("selectedWhatWhoEntry", mSelectedWhatWhoList);
                        startActivity(intent);
                    }
                }, 2500);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure both dialogs close and the user stays here with the tokens and
                // selection unchanged.
                error.printStackTrace();
                dismissProgressDialog();
                dismissCustomLoadingProgressDialog();
            }
        }, true);
        // Caching is off so every tap posts again; the two headers carry the KID and token kept in
        // CommonPreferenceManager.
        request.setShouldCache(false);
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    private void suggestDefaultWhatWho() {
        // Default suggestions when no query is typed: all what words while no what entry is
        // selected, otherwise all contacts, minus entries already selected.
        mWhatWhoList.clear();
        isSelectedWhatEntry = false;

        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            if (entry.getType() == WhatWhoEntry.TYPE_WHAT || entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT) {
                isSelectedWhatEntry = true;
            }
        }

        if (!isSelectedWhatEntry) {
            mWhatWhoList.addAll(mWhatList);
        } else {
            mWhatWhoList.addAll(mWhoList);
        }
        // contains and remove go by WhatWhoEntry.equals, and remove drops only the first equal
        // match for each selected entry.
        for (WhatWhoEntry selectedEntry : mSelectedWhatWhoList) {
            if (mWhatWhoList.contains(selectedEntry)) {
                mWhatWhoList.remove(selectedEntry);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies only the who fields; what fields stay at their defaults. getWhoList mutates one
     * working entry per contact across its loops, so each stored element must be a separate
     * snapshot.
     */
    private WhatWhoEntry cloneWhatWhoEntry(WhatWhoEntry entry) {
        WhatWhoEntry newEntry = new WhatWhoEntry();
        newEntry.setType(entry.getType());
        newEntry.setInviteeName(entry.getInviteeName());
        newEntry.setInviteeFirstName(entry.getInviteeFirstName());
        newEntry.setInviteeLastName(entry.getInviteeLastName());
        newEntry.setProfileUri(entry.getProfileUri());
        newEntry.setContactDataType(entry.getContactDataType());
        newEntry.setEmail(entry.getEmail());
        newEntry.setPhoneNumber(entry.getPhoneNumber());
        newEntry.setToType(entry.getToType());
        newEntry.setToId(entry.getToId());
        return newEntry;
    }

    private void getWhoList() {
        startProcessTime();
        // Any previous Realm instance is closed before opening a new one, so repeated calls from
        // the broadcast receiver leave one instance held here, which onDestroy closes.
        if (mRealm != null) {
            mRealm.close();
        }
        mRealm = getRealm();
        printProcessTime("db 인스턴스 생성완료");
        RealmQuery<Contact> query = mRealm.where(Contact.class);
        printProcessTime("db 쿼리생성");
        RealmResults<Contact> result = query.findAll();
        printProcessTime("db에 쿼리 후 결과값 받음 ");
        // The HashSet drops entries equal under WhatWhoEntry's equals and hashCode, for example a
        // contact listing the same address twice; order is lost here and restored by the sort
        // below.
        Set<WhatWhoEntry> tempWhoList = new HashSet<WhatWhoEntry>();
        // One entry per reachable address: with emails and phones, one per email and phone pair,
        // so two emails and three phones give six entries; a contact with neither gives none.
        for (Contact contact : result) {
            WhatWhoEntry whatWhoEntry = new WhatWhoEntry();
            whatWhoEntry.setType(WhatWhoEntry.TYPE_WHO);
            whatWhoEntry.setInviteeName(contact.getName());
            whatWhoEntry.setInviteeFirstName(contact.getGivenName());
            // The last name is set only when it differs from the given name, so a contact with the
            // same text in both fields is not shown with a doubled name.
            if (!contact.getGivenName().equals(contact.getFamilyName())) {
                whatWhoEntry.setInviteeLastName(contact.getFamilyName());
            }
            whatWhoEntry.setProfileUri(contact.getImageLink());
            whatWhoEntry.setContactDataType(contact.getDataType());
            if (contact.getEmailAddressList().size() > 0) {
                for (EmailAddress e : contact.getEmailAddressList()) {
                    whatWhoEntry.setEmail(e.getEmailAddress());
                    if (contact.getPhoneNumberList().size() > 0) {
                        for (PhoneNumber p : contact.getPhoneNumberList()) {
                            whatWhoEntry.setPhoneNumber(p.getPhoneNumber());
                            // In the paired case the email is the target, so TO_TYPE is E unless
                            // this email is empty; the phone then serves only for matching and
                            // display.
                            if (!whatWhoEntry.getEmail().isEmpty()) {
                                whatWhoEntry.setToType("E");
                                whatWhoEntry.setToId(whatWhoEntry.getEmail());
                            } else if (whatWhoEntry.getEmail().isEmpty() && !whatWhoEntry.getPhoneNumber().isEmpty()) {
                                whatWhoEntry.setToType("P");
                                whatWhoEntry.setToId(whatWhoEntry.getPhoneNumber());
                            }
                            // A contact with no name in any field is shown under its email
                            // address.
                            if (contact.getName().trim().isEmpty() && whatWhoEntry.getInviteeFirstName().trim().isEmpty() && whatWhoEntry.getInviteeLastName().trim().isEmpty()) {
                                whatWhoEntry.setInviteeName(whatWhoEntry.getEmail());
                            }
                            tempWhoList.add(cloneWhatWhoEntry(whatWhoEntry));
                        }
                    }
                    // 이메일 주소는 있고 핸드폰 번호는 없는 경우 이메일 주소로 contact 만듬
                    else {
                        whatWhoEntry.setToType("E");
                        whatWhoEntry.setToId(whatWhoEntry.getEmail());
                        if (contact.getName().trim().isEmpty() && whatWhoEntry.getInviteeFirstName().trim().isEmpty() && whatWhoEntry.getInviteeLastName().trim().isEmpty()) {
                            whatWhoEntry.setInviteeName(whatWhoEntry.getEmail());
                        }
                        tempWhoList.add(cloneWhatWhoEntry(whatWhoEntry));
                    }
                }
            }
            // 이메일 주소는 없고 핸드폰 번호만 있는 경우
            else if (contact.getPhoneNumberList().size() > 0) {
                for (PhoneNumber p : contact.getPhoneNumberList()) {
                    whatWhoEntry.setPhoneNumber(p.getPhoneNumber());
                    whatWhoEntry.setToType("P");
                    whatWhoEntry.setToId(whatWhoEntry.getPhoneNumber());
                    // A nameless phone-only contact is shown under its phone number.
                    if (contact.getName().trim().isEmpty() && whatWhoEntry.getInviteeFirstName().trim().isEmpty() && whatWhoEntry.getInviteeLastName().trim().isEmpty()) {
                        whatWhoEntry.setInviteeName(whatWhoEntry.getPhoneNumber());
                    }
                    tempWhoList.add(cloneWhatWhoEntry(whatWhoEntry));
                }
            }
        }
        printProcessTime("db에서 꺼낸걸로 최초 arraylist 생성, sorting 안됨");
        mWhoList.clear();
        printProcessTime("who list 초기화");
        ArrayList<WhatWhoEntry> normalList = new ArrayList<WhatWhoEntry>();
        ArrayList<WhatWhoEntry> specialCharacterList = new ArrayList<WhatWhoEntry>();
        // Entries whose first character is not a digit, Latin letter, Hangul jamo or Hangul
        // syllable go to a second list placed after the first, so names starting with symbols end
        // up last. With an empty display name the first character of first name plus space plus
        // last name is tested, so an empty first name yields a space and lands in the second list.
        for (WhatWhoEntry e : tempWhoList) {
            String firstCharacter = "";
            if (e.getInviteeName().length() > 0) {
                firstCharacter = e.getInviteeName().substring(0, 1);
            } else {
                String fullName = e.getInviteeFirstName() + " " + e.getInviteeLastName();
                firstCharacter = fullName.substring(0, 1);
            }
            if (!firstCharacter.matches("[0-9|a-z|A-Z|ㄱ-ㅎ|ㅏ-ㅣ|가-힝]*")) {
                specialCharacterList.add(e);
            } else {
                normalList.add(e);
            }
        }
        printProcessTime("특수문자는 뒤로 이동시킴, arraylist 생성");
        // Each group is sorted with StringAscCompare on its own, so the groups never mix.
        Collections.sort(normalList, new StringAscCompare());
        Collections.sort(specialCharacterList, new StringAscCompare());

        printProcessTime("arraylist 정렬 종료");
        mWhoList.clear();
        mWhoList.addAll(normalList);
        mWhoList.addAll(specialCharacterList);
        printProcessTime("mWhoList에 add 종료");
    }

    private void getWhatCodeList() {
        // Flattens the what codes stored for the device language into one entry per word; all
        // words of a code share that code. If reading throws JSONException, mWhatList keeps
        // whatever entries were added before it.
        try {
            ArrayList<WhatCodeEntry> whatCodeList = mCommonPreferenceManager.getWhatCodeList(Locale.getDefault().getLanguage());
            for (int i = 0; i < whatCodeList.size(); i++) {
                WhatCodeEntry whatCodeEntry = whatCodeList.get(i);
                for (int j = 0; j < whatCodeEntry.getWords().size(); j++) {
                    WordEntry wordEntry = whatCodeEntry.getWords().get(j);
                    WhatWhoEntry whatWhoEntry = new WhatWhoEntry();
                    whatWhoEntry.setType(WhatWhoEntry.TYPE_WHAT);
                    whatWhoEntry.setWhatWord(wordEntry.getWord());
                    whatWhoEntry.setWhatDescription(wordEntry.getDescription());
                    whatWhoEntry.setWhatCode(whatCodeEntry.getWhatCode());
                    mWhatList.add(whatWhoEntry);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setWhatWhoInputField() {
        // Configures the token field: the view allows duplicate tokens, but onTokenAdded's
        // contains check keeps mSelectedWhatWhoList free of equal entries; a comma splits tokens
        // and one typed character is enough to start completion.
        people = new WhatWhoEntry[] {};
        final ImageView clearImgae = (ImageView) findViewById(R.id.recommend_request_input_field_text_clear);
        ArrayAdapter<WhatWhoEntry> adapter = new ArrayAdapter<WhatWhoEntry>(this, android.R.layout.simple_list_item_1, people);
        mCompletionView = (CustomCompletionView)findViewById(R.id.input_field);
        mCompletionView.setType(CustomCompletionView.TYPE_RECOMMEND_REQUEST);
        mCompletionView.setAdapter(adapter);
        mCompletionView.allowDuplicates(true);
        mCompletionView.setTokenListener(mTokenListener);

        mCompletionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while tempLockEditView is set. The clear icon is hidden only when the
                // field is empty and nothing is selected. Example: text "ki, " loses the comma, is
                // trimmed to "ki" and goes to updateSuggestList; text that reduces to nothing
                // shows the default list.
                if (!tempLockEditView) {
                    Log.e(TAG, "s.toString() ==>> " + s.toString());
                    Log.e(TAG, "s.toString().length() ==>> " + s.toString().length());
                    originTextLength = s.toString().length();
                    if (originTextLength == 0 && mSelectedWhatWhoList.size() == 0) {
                        clearImgae.setVisibility(View.GONE);
                    } else {
                        clearImgae.setVisibility(View.VISIBLE);
                    }
                    String queryText = s.toString().replace("§", "").replace(",", "").trim();
                    Log.e(TAG, "queryText ==>> " + queryText);
                    mQueryText = queryText;
                    Log.e(TAG, "mQueryText.length() ==>> " + mQueryText.length());
                    if (queryText.length() == 0) {
                        suggestDefaultWhatWho();
                    } else {
                        updateSuggestList(queryText);
                    }
                }
            }
        });
        mCompletionView.performBestGuess(false);
        mCompletionView.setThreshold(1);
        mCompletionView.setSplitChar(",".toCharArray()[0]);
        mCompletionView.setMaxLines(4);

        findViewById(R.id.recommend_request_input_field_text_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one delete per token, one per query character and ten more, all unmuted,
                // so each removed token reaches onTokenRemoved and the selection empties as well.
                // Example: two tokens and query "ab" give 14 presses.
                int tempIndex = mSelectedWhatWhoList.size() + mQueryText.length() + 10;
                for (int i = 0; i < tempIndex; i++) {
                    mCompletionView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        });

        // The keyboard Go action sends the request like the bottom button but runs the calendar
        // read directly instead of posting it; the action is consumed even with nothing selected.
        mCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (mSelectedWhatWhoList.size() > 0) {
                        showCustomLoadingProgressDialog();
                        getDeviceCalendarEvent();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Rebuilds mWhatWhoList for a typed query. The first row is always the typed text itself: a
     * who entry addressed to it as email when it contains "@", otherwise unknown-what text before
     * a what is chosen and plain unknown text after. Then what words are matched by
     * case-insensitive prefix, or contacts by case-insensitive substring of first, last or display
     * name, phone or email.
     */
    private void updateSuggestList(String queryText) {
        mWhatWhoList.clear();
        isSelectedWhatEntry = false;

        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            if (entry.getType() == WhatWhoEntry.TYPE_WHAT || entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT) {
                isSelectedWhatEntry = true;
            }
        }

        if (queryText.trim().length() > 0) {
            WhatWhoEntry typedEntry = new WhatWhoEntry();
            if (queryText.contains("@")) {
                typedEntry.setType(WhatWhoEntry.TYPE_WHO);
                typedEntry.setEmail(queryText);
                typedEntry.setInviteeName(queryText);
                typedEntry.setToType("E");
                typedEntry.setToId(queryText);
            } else {
                if (!isSelectedWhatEntry) {
                    typedEntry.setType(WhatWhoEntry.TYPE_UNKNOWN_WHAT);
                    typedEntry.setUnknownWhat(true);
                } else {
                    typedEntry.setType(WhatWhoEntry.TYPE_UNKNOWN);
                    typedEntry.setUnknownWhat(false);
                }
                typedEntry.setUnknownMessage(queryText);
            }
            mWhatWhoList.add(typedEntry);
        }

        if (!isSelectedWhatEntry) {
            for (WhatWhoEntry entry : mWhatList) {
                // The typed row was added before lowering, so it keeps the user's casing. Example:
                // query "Din" lists a row "Din" first, then every what word starting with "din".
                queryText = queryText.toLowerCase();
                String whatWord = entry.getWhatWord().toLowerCase();
                if (whatWord.startsWith(queryText)) {
                    mWhatWhoList.add(entry);
                }
            }
        } else {
            // Example: query "ann" matches a contact whose display name contains "Joanne" as well
            // as one whose email contains "ann".
            for (WhatWhoEntry entry : mWhoList) {
                queryText = queryText.toLowerCase();
                String firstName = entry.getInviteeFirstName().toLowerCase();
                String lastName = entry.getInviteeLastName().toLowerCase();
                String name = entry.getInviteeName().toLowerCase();
                String pNumber = entry.getPhoneNumber().toLowerCase();
                String email = entry.getEmail().toLowerCase();
                if (firstName.startsWith(queryText) || firstName.contains(queryText) ||
                        lastName.startsWith(queryText) || lastName.contains(queryText) ||
                        name.startsWith(queryText) || name.contains(queryText) ||
                        pNumber.startsWith(queryText) || pNumber.contains(queryText) ||
                        email.startsWith(queryText) || email.contains(queryText)) {
                    mWhatWhoList.add(entry);
                }
            }
        }
        // Already selected entries are dropped by equals, as in suggestDefaultWhatWho.
        for (WhatWhoEntry selectedEntry : mSelectedWhatWhoList) {
            if (mWhatWhoList.contains(selectedEntry)) {
                mWhatWhoList.remove(selectedEntry);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void setListView() {
        mListView = (ListView) findViewById(R.id.listview);
        // The adapter holds mWhatWhoList itself, which is why both list builders refill that list
        // in place.
        mAdapter = new SuggestListAdapter(mContext, mWhatWhoList);
        mListView.setAdapter(mAdapter);
        mListView.setCacheColorHint(0);
        mListView.setSelector(getResources().getDrawable(R.drawable.drawable_ripple_selector_5000d289));
        // 스크롤이 있을때만 빠른 스크롤 사용가능하게
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mListView.getLastVisiblePosition() < mListView.getCount() - 1) {
                    mListView.setFastScrollAlwaysVisible(true);
                    mListView.setFastScrollEnabled(true);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "---------------------------Current method ==>> " + Log.printMethodName());
                Log.e(TAG, "position ==>> " + position);
                Log.e(TAG, "mQueryText ==>> " + mQueryText);
                Log.e(TAG, "mQueryText.length() ==>> " + mQueryText.length());
                Log.e(TAG, "mCompletionView.getObjects().size() ==>> " + mCompletionView.getObjects().size());
                Log.e(TAG, "mSelectedWhatWhoList.size() ==>> " + mSelectedWhatWhoList.size());
                // A row counts as a what entry when it has a non-empty what code or is
                // unknown-what text; all others count as who entries, and the choice is tracked as
                // an analytics event.
                final WhatWhoEntry selectedEntry = mAdapter.getItem(position);
                boolean isWhatEntry;
                if ((selectedEntry.getWhatCode() != null && selectedEntry.getWhatCode().length() > 0) || selectedEntry.isUnknownWhat()) {
                    ((KonoApplication)getApplication()).getMixpanelApi().track("Select What", new JSONObject());
                    isWhatEntry = true;
                } else {
                    ((KonoApplication)getApplication()).getMixpanelApi().track("Select Who", new JSONObject());
                    isWhatEntry = false;
                }
                // When text was typed, or a what entry is chosen, the field is rebuilt: a space is
                // sent, then as many delete presses as the field held at the last change, with the
                // text and removal callbacks muted so mSelectedWhatWhoList survives.
                if (mQueryText.length() > 0 || isWhatEntry) {
                    mCompletionView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
                    Log.e(TAG, "mQueryText ==>> " + mQueryText);
                    Log.e(TAG, "mQueryText.length() ==>> " + mQueryText.length());
                    tempLockEditView = true;
                    tempLockTokenRemove = true;
                    for (int i = 0; i < originTextLength; i++) {
                        mCompletionView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                    tempLockEditView = false;
                    tempLockTokenRemove = false;
                    // A what entry goes in front: remove all tokens, add it, then add the selected ones back
                    if (isWhatEntry) {
                        // The cursor moves right once per selected entry, then the same number of
                        // muted delete presses follow; mSelectedWhatWhoList is left as it was, so
                        // it still lists the entries to add back.
                        for (int i = 0; i < mSelectedWhatWhoList.size(); i++) {
                            mCompletionView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                        }
                        tempLockEditView = true;
                        tempLockTokenRemove = true;
                        for (int i = 0; i < mSelectedWhatWhoList.size(); i++) {
                            mCompletionView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        }
                        tempLockEditView = false;
                        tempLockTokenRemove = false;
                        // The what entry is added unmuted, so onTokenAdded appends it to the
                        // selection and refreshes suggestions; the earlier entries come back muted
                        // because they are already selected.
                        mCompletionView.addObject(selectedEntry);
                        tempLockTokenAdd = true;
                        for(int i=0; i<mSelectedWhatWhoList.size(); i++) {
                            WhatWhoEntry entry = mSelectedWhatWhoList.get(i);
                            mCompletionView.addObject(entry);
                        }
                        tempLockTokenAdd = false;
                    } else {
                        // Who branch: earlier tokens come back muted, then the chosen entry is
                        // added unmuted and so is appended to the selection.
                        tempLockTokenAdd = true;
                        for (int i = 0; i < mSelectedWhatWhoList.size(); i++) {
                            WhatWhoEntry entry = mSelectedWhatWhoList.get(i);
                            mCompletionView.addObject(entry);
                        }
                        tempLockTokenAdd = false;
                        mCompletionView.addObject(selectedEntry);
                    }
                } else {
                    // With no typed text and a who entry, the token is simply appended and
                    // onTokenAdded handles the rest.
                    mCompletionView.addObject(selectedEntry);
                }
                mCompletionView.setTokenListener(mTokenListener);
                Log.e(TAG, "---------------------------END Current method ==>> " + Log.printMethodName());
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger drag hides the keyboard; flings and the idle state leave it open.
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null){
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Keeps mSelectedWhatWhoList in step with tokens the user adds or deletes; each handled change
     * reruns suggestDefaultWhatWho.
     */
    private TokenCompleteTextView.TokenListener mTokenListener = new TokenCompleteTextView.TokenListener() {
        @Override
        public void onTokenRemoved(Object token) {
            // The token is removed by equals first. A further entry with the same getEqualValue is
            // then also removed, wherever it sits.
            if (!tempLockTokenRemove) {
                Log.e(TAG, "remove token ==>> " + ((WhatWhoEntry) token).getEqualValue());
                mSelectedWhatWhoList.remove((WhatWhoEntry) token);
                int removeIndex = -1;
                WhatWhoEntry tokenEntry = (WhatWhoEntry) token;
                for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                    if (tokenEntry.getEqualValue().equals(entry.getEqualValue())) {
                        removeIndex = mSelectedWhatWhoList.indexOf(entry);
                    }
                }
                if (removeIndex >= 0) {
                    mSelectedWhatWhoList.remove(removeIndex);
                }
                // The list resets to the phase the remaining selection implies, so removing the
                // what token brings the what words back.
                suggestDefaultWhatWho();
            }
        }
        @Override
        public void onTokenAdded(Object token) {
            if (!tempLockTokenAdd) {
                Log.e(TAG, "add token ==>> " + ((WhatWhoEntry) token).getEqualValue());
                // Equal entries are not added twice; a duplicate token still shows in the field
                // but leaves the selection and suggestions unchanged.
                if (!mSelectedWhatWhoList.contains(token)) {
                    mSelectedWhatWhoList.add((WhatWhoEntry) token);
                    suggestDefaultWhatWho();
                }
            }
        }
    };

    private Realm getRealm() {
        return Realm.getInstance(mContext);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver set up in onCreate and closes the Realm instance left open by
        // the last getWhoList call.
        if (mContactUpdateFinishReceiver != null) {
            unregisterReceiver(mContactUpdateFinishReceiver);
        }
        if (mRealm != null) {
            mRealm.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Any loading dialog still open when the activity returns to the foreground is closed
        // here.
        super.onResume();
        dismissCustomLoadingProgressDialog();
    }

    /**
     * Events sent with the request: device events first, then locally stored ones, sorted together
     * by start time.
     */
    private ArrayList<EventDataEntry> mEventList = new ArrayList<EventDataEntry>();
    private void getDeviceCalendarEvent() {
        // The helper receives the current list and its return value replaces mEventList.
        mEventList = CalendarEventUtils.getDeviceCalendarEvent(mContext, mEventList, CalendarEventUtils.MODE_RECOMMEND_REQUEST);
        getGoogleCalendarEvent();
    }

    private void getGoogleCalendarEvent() {
        // Queries the local database over the window, appends the result, sorts everything by
        // start and sends the request; both branches end the same way, so an empty result still
        // sends. Bounds are printed as ISO strings, parsed back to epoch millis and passed as
        // decimal strings.
        DateTime dt = new DateTime();
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        // Events from now until two weeks ahead
        String minTime = fmt.print(dt);
        String maxTime = fmt.print(dt.plusWeeks(2));
        ArrayList<EventDataEntry> data = ((KonoApplication)getApplication()).getLocalDBManager().rangeQuery(String.valueOf(new DateTime(minTime).getMillis()), String.valueOf(new DateTime(maxTime).getMillis()));
        if (data.size() > 0) {
            mEventList.addAll(data);
            Collections.sort(mEventList, new DateAscCompare());
            requestRecommendSuggest();
        } else {
            Collections.sort(mEventList, new DateAscCompare());
            requestRecommendSuggest();
        }
    }

    /**
     * Orders events by start time ascending, comparing the long values directly so no difference
     * has to be narrowed to int; equal starts keep their order because Collections.sort is stable.
     */
    class DateAscCompare implements Comparator<EventDataEntry> {
        @Override
        public int compare(EventDataEntry object1, EventDataEntry object2) {
            return object1.getStartDtm() < object2.getStartDtm() ? -1 : object1.getStartDtm() > object2.getStartDtm() ? 1 : 0;
        }
    }

    private void showCustomLoadingProgressDialog() {
        // A new dialog is made on every call and replaces the reference, so
        // dismissCustomLoadingProgressDialog only reaches the one created last. Back dismisses it,
        // touches outside do not.
        mCustomLoadingProgressDialog = new CustomLoadingProgressDialog(mContext);
        mCustomLoadingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCustomLoadingProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mCustomLoadingProgressDialog.getWindow().setDimAmount(0.8f); //Dim level. 0.0 - no dim, 1.0 - completely opaque
        mCustomLoadingProgressDialog.setCanceledOnTouchOutside(false);
        mCustomLoadingProgressDialog.setCancelable(true);
        mCustomLoadingProgressDialog.show();
    }

    private void dismissCustomLoadingProgressDialog() {
        // Does nothing when no dialog was made or it is already closed.
        if (mCustomLoadingProgressDialog != null && mCustomLoadingProgressDialog.isShowing()) {
            mCustomLoadingProgressDialog.dismiss();
        }
    }

    /**
     * Full-width translucent dialog that plays a frame animation; the layout's image must have an
     * AnimationDrawable background, or the cast in setView throws.
     */
    class CustomLoadingProgressDialog extends Dialog {
        private Context context;

        public CustomLoadingProgressDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.context = context;
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_recommend_request_loading_progress);
            setView();
        }

        private void setView() {
            ImageView imageSequenceDrawable = (ImageView) findViewById(R.id.image_sequence_drawable);
            AnimationDrawable splashAnimation = (AnimationDrawable) imageSequenceDrawable.getBackground();
            splashAnimation.start();
        }
    }

}
