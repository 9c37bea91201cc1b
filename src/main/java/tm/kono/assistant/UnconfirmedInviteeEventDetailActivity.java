/*
 * Shows an invitation the user has not answered yet and lets them answer it. onCreate reads the
 * EventDataEntry passed in the intent, builds the title bar, deny button and list, and then posts
 * the invitation id to the query endpoint. The reply fills the inviter header and the event rows.
 * The adapter shares mEventDataList with the activity, so each row's checkbox writes its answer
 * flag straight into the list that requestInvitationConfirm later reads. Three POST calls answer
 * the invitation (selected events, no events, or deny all), and each finishes the activity on
 * success. One lazily opened Realm instance serves both the header and every row, and onDestroy
 * closes it.
 */
package tm.kono.assistant;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.common.Constants;
import tm.kono.assistant.custom.GlideCircleTransform;
import tm.kono.assistant.dialog.DeleteEventDialog;
import tm.kono.assistant.dialog.UserDetailDialog;
import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.model.realm.Contact;
import tm.kono.assistant.model.realm.EmailAddress;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

/**
 * Every network call here sends the id and token headers read from CommonPreferenceManager and
 * turns off Volley's response cache, so each answer reaches the server instead of being served
 * from a stored reply.
 */
public class UnconfirmedInviteeEventDetailActivity extends BaseActivity {

    private static final String TAG = UnconfirmedInviteeEventDetailActivity.class.getName();

    /**
     * The adapter is handed this same list object, so rows appear by adding to it and calling
     * notifyDataSetChanged. Replacing the field with a new list would leave the adapter showing
     * the old one.
     */
    private ArrayList<EventDataEntry> mEventDataList = new ArrayList<>();
    private UnconfirmedEventListAdapter mAdapter;
    /**
     * The entry passed in through the intent. Only its invitation id is used, as INVITATION_ID in
     * every request.
     */
    private EventDataEntry eventDataEntry;
    private CommonPreferenceManager mCommonPreferenceManager;
    /**
     * Opened on first use by getRealm and shared by setInviterProfile and every getView call.
     */
    private Realm mRealm;
    private ListView mListView;
    private Context mContext;
    /**
     * Starts as an empty entry and is replaced only when a stored contact's first email equals the
     * inviter email from the query reply, so the header image and dialog fall back to these
     * defaults when nothing matches.
     */
    private WhatWhoEntry inviterEntry = new WhatWhoEntry();
    private DeleteEventDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_unconfirmed_invitee_event_detail);
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        // The intent must carry a serialized EventDataEntry under this key, because every request
        // reads its invitation id.
        eventDataEntry = (EventDataEntry) getIntent().getSerializableExtra("EventDataEntry");
        // setView runs before the request so that mAdapter already exists when the reply calls
        // notifyDataSetChanged on it.
        setView();

        getInvitationData();
    }

    /**
     * Asks the server for the invitation's events. Both an empty event list and any network or
     * server error are treated as an invitation that no longer exists: a toast is shown and the
     * screen closes.
     */
    private void getInvitationData() {
        showProgressLoadingDialog();
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("INVITATION_ID", eventDataEntry.getInvitationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.app.example/v1/Invitation/query",
                requestObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "response.toString() ==>> " + response.toString());
                        // The header is filled before the parse. It is shown even when the parsed
                        // list turns out empty, in which case the activity finishes right after.
                        dismissProgressDialog();

                        setInviterProfile(response);

                        ArrayList<EventDataEntry> dataList = EventDataListResponseParser.getKonaEventDataList(mContext, response);

                        if (dataList.size() == 0) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.already_deleted_invitation), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // Appends rather than replaces, adding to the list the adapter already
                            // holds.
                            mEventDataList.addAll(dataList);
                            Log.e(TAG, "mEventDataList.size() ==>> " + mEventDataList.size());
                            mAdapter.notifyDataSetChanged();
                            Log.e(TAG, "mAdapter.isEmpty() ==>> " + mAdapter.isEmpty());
                            Log.e(TAG, "mAdapter.getCount() ==>> " + mAdapter.getCount());
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        dismissProgressDialog();

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.already_deleted_invitation), Toast.LENGTH_LONG).show();
                        finish();

                    }
                },
                true);
        request.setShouldCache(false);
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Missing and JSON-null inviter fields both end up as empty strings, so the comparison with
     * contact emails below never meets a null inviter email.
     */
    private void setInviterProfile(JSONObject response) {
        String inviterName = "";
        String inviterEmail = "";
        if (response.has("INVITER_NAME") && !response.isNull("INVITER_NAME")) {
            inviterName = response.optString("INVITER_NAME");
        }
        if (response.has("INVITER_EMAIL") && !response.isNull("INVITER_EMAIL")) {
            inviterEmail = response.optString("INVITER_EMAIL");
        }

        TextView tvName = (TextView) findViewById(R.id.inviter_name);
        tvName.setText(inviterName);

        // getRealm keeps the instance in mRealm, and the assignment just stores the same reference
        // again.
        mRealm = getRealm();
        RealmQuery<Contact> query = mRealm.where(Contact.class);
        RealmResults<Contact> result = query.findAll();
        ArrayList<WhatWhoEntry> tempWhoList = new ArrayList<>();
        // Turns every stored contact into a who entry. The email is the contact's first address,
        // left unset when the contact has none.
        for (Contact contact : result) {
            WhatWhoEntry whatWhoEntry = new WhatWhoEntry();
            whatWhoEntry.setType(WhatWhoEntry.TYPE_WHO);
            if (contact.getEmailAddressList().size() > 0) {
                whatWhoEntry.setEmail(contact.getEmailAddressList().get(0).getEmailAddress());
            }
            whatWhoEntry.setInviteeFirstName(contact.getGivenName());
            // The family name is copied only when it differs from the given name, so a contact
            // stored with the same text in both fields does not show that text twice.
            if (!contact.getGivenName().equals(contact.getFamilyName())) {
                whatWhoEntry.setInviteeLastName(contact.getFamilyName());
            }
            whatWhoEntry.setInviteeName(contact.getName());
            whatWhoEntry.setProfileUri(contact.getImageLink());
            whatWhoEntry.setContactDataType(contact.getDataType());
            tempWhoList.add(whatWhoEntry);
        }

        // The loop has no break, so when several contacts share the inviter email, the last one in
        // the Realm result order becomes inviterEntry.
        for (WhatWhoEntry whoEntry : tempWhoList) {
            if (inviterEmail.equals(whoEntry.getEmail())) {
                inviterEntry = whoEntry;
            }
        }

        ImageView iv = (ImageView) findViewById(R.id.who_image);
        String url = inviterEntry.getProfileUri();
        Log.e(TAG, "url ==>> " + url);
        // The image source depends on the contact's data type. Device contacts load the URL as is.
        // Google contacts need an authorized request and are cropped to a circle. Any other type,
        // including the default of an unmatched inviter, shows the placeholder drawable.
        if (inviterEntry.getContactDataType() == Constants.DATA_TYPE_DEVICE) {
            Glide.with(mContext)
                    .load(url)
                    .crossFade()
                    .placeholder(R.drawable.img_profile)
                    .into(iv);
        } else if (inviterEntry.getContactDataType() == Constants.DATA_TYPE_GOOGLE) {
            // LazyHeaderFactory builds the Authorization value only when Glide makes the request,
            // so it uses the Google access token stored at that moment.
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Authorization", new LazyHeaderFactory() {
                        @Override
                        public String buildHeader() {
                            return "Bearer " + mCommonPreferenceManager.getGoogleAccessToken();
                        }
                    })
                    .build());
            Glide.with(mContext)
                    .load(glideUrl)
                    .transform(new GlideCircleTransform(mContext))
                    .crossFade()
                    .placeholder(R.drawable.img_profile)
                    .into(iv);
        } else {
            Glide.with(mContext)
                    .load(R.drawable.img_profile)
                    .crossFade()
                    .placeholder(R.drawable.img_profile)
                    .into(iv);
        }
        // The listener reads inviterEntry when clicked, so the dialog shows whatever entry the
        // field holds at that time.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailDialog dialog = new UserDetailDialog(mContext, inviterEntry);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Dims the activity behind the dialog to 70 percent, matching the dialogs opened
                // from the rows.
                dialog.getWindow().setDimAmount((float) 0.7);
                dialog.show();
            }
        });

    }

    /**
     * The title, bottom and list setup only attach views and listeners; none of them need the
     * server data.
     */
    private void setView() {
        setTitleLayout();
        setBottomLayout();
        setListView();
    }

    private void setListView() {
        mListView = (ListView) findViewById(R.id.unconfirmed_listview);
        // The adapter receives the activity's own list, which starts empty here and is filled by
        // the query reply.
        mAdapter = new UnconfirmedEventListAdapter(mContext, mEventDataList);
        mListView.setAdapter(mAdapter);
        //以下２行でListViewの境界線を消す
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        //下２行でListViewを選択しても反応しない
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            }
        });
        // The footer repeats the two answer actions under the last event: the upper button sends
        // the checked events, and the lower one denies the whole invitation.
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.view_unconfirmed_invitee_event_detail_footer, null);
        footerView.findViewById(R.id.upper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInvitationConfirm();
            }
        });
        footerView.findViewById(R.id.lower_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDenyAllInvitation();
            }
        });
        mListView.addFooterView(footerView);
    }

    /**
     * The deny button answers the invitation with an empty EVENT_IDS array, meaning no event is
     * accepted. This is the same payload requestInvitationConfirm sends when no checkbox is
     * ticked.
     */
    private void setBottomLayout() {
        findViewById(R.id.deny_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressLoadingDialog();
                JSONObject requestObject = new JSONObject();
                try {
                    requestObject.put("INVITATION_ID", eventDataEntry.getInvitationId());
                    requestObject.put("EVENT_IDS", new JSONArray(new String[]{}));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                        "https://api.app.example/v1/Invitation/answer",
                        requestObject,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e(TAG, "response.toString() ==>> " + response.toString());
                                dismissProgressDialog();
                                // After success the progress dialog is shown again for 1500 ms
                                // before finish, so the screen stays busy briefly after the
                                // answer. On error only the dialog is dismissed and the user stays
                                // on the screen.
                                showProgressLoadingDialog();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        finish();
                                    }
                                }, 1500);

                            }
                        },
                        new Response.ErrorListener() {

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
        });
    }

    /**
     * Sends the invitation id to the deny-all endpoint. On success it starts a regular calendar
     * sync through the application's CalendarSyncManager before closing. On error it only hides
     * the progress dialog.
     */
    private void requestDenyAllInvitation() {
        showProgressLoadingDialog();
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("INVITATION_ID", eventDataEntry.getInvitationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.app.example/v1/Invitation/denyAll",
                requestObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        ((KonoApplication) getApplication()).getCalendarSyncManager().regularSync();
                        finish();
                    }
                },
                new Response.ErrorListener() {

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

    private void setTitleLayout() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title bar's confirm area and the footer's upper button both lead to the same confirm
        // request.
        findViewById(R.id.confirm_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInvitationConfirm();
            }
        });
    }

    /**
     * Collects the ids of the checked events in two passes: the first counts the flags to size the
     * array exactly, and the second fills it in list order. For example, flags true, false, true
     * on three events give a two-slot array holding the first and third ids. With none checked the
     * array is empty.
     */
    private void requestInvitationConfirm() {
        // This is the same list object the row checkboxes write their flags into, so it reflects
        // every tick and untick made so far.
        ArrayList<EventDataEntry> list = mAdapter.getEventDataList();
        int checkedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            EventDataEntry e = list.get(i);
            if (e.isAnswerFlag()) {
                checkedCount++;
            }
        }
        String[] arrIDs = new String[checkedCount];
        int j = 0;
        for (int i = 0; i < list.size(); i++) {
            EventDataEntry e = list.get(i);
            if (e.isAnswerFlag()) {
                arrIDs[j] = e.getId();
                j++;
            }
        }
        showProgressLoadingDialog();
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("INVITATION_ID", eventDataEntry.getInvitationId());
            requestObject.put("EVENT_IDS", new JSONArray(arrIDs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.app.example/v1/Invitation/answer",
                requestObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "response.toString() ==>> " + response.toString());
                        dismissProgressDialog();
                        // As in the deny button's handler, a fresh progress dialog covers a fixed
                        // 1500 ms delay before the activity closes.
                        showProgressLoadingDialog();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                finish();
                            }
                        }, 1500);

                    }
                },
                new Response.ErrorListener() {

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

    private Realm getRealm() {
        // One instance serves the inviter profile and every row, so onDestroy closes all that was opened.
        if (mRealm == null) {
            // The activity itself is passed as the context used to open the instance.
            mRealm = Realm.getInstance(mContext);
        }
        return mRealm;
    }

    @Override
    protected void onDestroy() {
        // getRealm opens the one instance held in mRealm, so closing it releases everything opened here.
        if (mRealm != null) {
            mRealm.close();
        }
        super.onDestroy();
    }

    /**
     * Renders one row per event: its time span, its location, and one profile per invitee, plus a
     * checkbox whose state is kept in the event's answer flag rather than in the view.
     */
    public class UnconfirmedEventListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<EventDataEntry> dataList = new ArrayList<>();

        public UnconfirmedEventListAdapter(Context context, ArrayList<EventDataEntry> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        @Override
        public EventDataEntry getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the entry's invitation id, not from its position.
            return dataList.get(position).getInvitationId();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        class ViewHolder {
            LinearLayout selectButtonLayout;
            CheckBox selectButton;
            TextView startTime, startTimeAmPm, endTime, endTimeAmPm, endTimeDate, address, totalCount, checkedCount;
            LinearLayout whoLayout, footerLayout;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.unconfirmed_event_list_item_layout, null);
                holder.selectButton = (CheckBox) convertView.findViewById(R.id.select_button);
                holder.selectButtonLayout = (LinearLayout) convertView.findViewById(R.id.select_button_layout);
                holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
                holder.startTimeAmPm = (TextView) convertView.findViewById(R.id.start_time_ampm);
                holder.endTime = (TextView) convertView.findViewById(R.id.end_time);
                holder.endTimeAmPm = (TextView) convertView.findViewById(R.id.end_time_ampm);
                holder.endTimeDate = (TextView) convertView.findViewById(R.id.end_time_date);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.whoLayout = (LinearLayout) convertView.findViewById(R.id.who_layout);
                holder.checkedCount = (TextView) convertView.findViewById(R.id.checked_count);
                holder.totalCount = (TextView) convertView.findViewById(R.id.total_count);
                holder.footerLayout = (LinearLayout) convertView.findViewById(R.id.footer_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The divider-like footer inside the row is hidden only on the last row. With three
            // events, rows 0 and 1 show it and row 2 does not.
            if (position == dataList.size() - 1) {
                holder.footerLayout.setVisibility(View.GONE);
            } else {
                holder.footerLayout.setVisibility(View.VISIBLE);
            }
            final EventDataEntry entry = dataList.get(position);
            // A reused row still carries the listener of the row it showed before; it must not see this setChecked.
            holder.selectButton.setOnCheckedChangeListener(null);
            holder.selectButton.setChecked(dataList.get(position).isAnswerFlag());
            holder.selectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is captured when the row is bound, so the flag is written into
                    // the entry this row currently shows.
                    dataList.get(position).setAnswerFlag(isChecked);
                }
            });
            holder.selectButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere in the wider layout toggles the checkbox the same way a
                    // direct tap does, and that fires the listener set above.
                    holder.selectButton.performClick();
                }
            });

            // Start and end are read as UTC instants and shifted into the device's default zone
            // before formatting. For example, 13:05 UTC in a zone at +09:00 becomes 22:05, printed
            // as "10:05" with the half-day text "PM".
            DateTime dtStart = new DateTime(entry.getStartDtm(), DateTimeZone.UTC);
            dtStart = dtStart.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime dtEnd = new DateTime(entry.getEndDtm(), DateTimeZone.UTC);
            dtEnd = dtEnd.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

            DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");
            holder.startTime.setText(dtf.print(dtStart));
            holder.endTime.setText(dtf.print(dtEnd));
            dtf = DateTimeFormat.forPattern("aa");
            holder.startTimeAmPm.setText(dtf.print(dtStart));
            holder.endTimeAmPm.setText(dtf.print(dtEnd));
            // The date under the end time uses a pattern taken from string resources, so its
            // layout can differ by locale.
            dtf = DateTimeFormat.forPattern(context.getResources().getString(R.string.suggest_response_detail_dialog_date_time_formatter));
            holder.endTimeDate.setText(dtf.print(dtEnd));
            holder.address.setText(entry.getLocationEntry().getName());

            // whoList gets exactly one entry per invitee, in invitee order: either the first
            // matching contact or a fallback built from the invitee. Profile i below therefore
            // belongs to attendeeEntries.get(i), which the answer check relies on.
            ArrayList<WhatWhoEntry> whoList = new ArrayList<>();
            // An identity set marks the entries that came from stored contacts. Membership goes by
            // object reference rather than equals, so an invitee-built entry that compares equal
            // is still not treated as a contact.
            Set<WhatWhoEntry> contactEntries = Collections.newSetFromMap(new IdentityHashMap<WhatWhoEntry, Boolean>());
            ArrayList<InviteeEntry> attendeeEntries = entry.getInviteeEntries();

            // Match each invitee against stored contacts; fall back to the invitee's own data
            mRealm = getRealm();
            RealmResults<Contact> results = mRealm.where(Contact.class).findAll();
            for (InviteeEntry inviteeEntry : attendeeEntries) {
                int count = whoList.size();
                // A contact matches when any of its addresses equals either the invitee's email or
                // its to-id.
                for (Contact contact : results) {
                    int contactCount = whoList.size();
                    for (EmailAddress emailAddress : contact.getEmailAddressList()) {
                        // The inner break stops at the first matching address. The check on
                        // contactCount then stops the contact scan, so at most one contact entry
                        // is added per invitee.
                        if (inviteeEntry.getEmail().equals(emailAddress.getEmailAddress()) || inviteeEntry.getToId().equals(emailAddress.getEmailAddress())) {
                            WhatWhoEntry whoEntry = new WhatWhoEntry();
                            whoEntry.setContactDataType(contact.getDataType());
                            whoEntry.setEmail(emailAddress.getEmailAddress());
                            // The display name falls back in order: the contact's full name, its
                            // given name, its family name, and finally the name the invitee came
                            // with.
                            if (contact.getName().length() > 0) {
                                whoEntry.setInviteeName(contact.getName());
                            } else if (contact.getGivenName().length() > 0) {
                                whoEntry.setInviteeName(contact.getGivenName());
                            } else if (contact.getFamilyName().length() > 0) {
                                whoEntry.setInviteeName(contact.getFamilyName());
                            } else {
                                whoEntry.setInviteeName(inviteeEntry.getName());
                            }
                            if (contact.getPhoneNumberList().size() > 0) {
                                whoEntry.setPhoneNumber(contact.getPhoneNumberList().get(0).getPhoneNumber());
                            }
                            whoEntry.setProfileUri(contact.getImageLink());

                            whoList.add(whoEntry);
                            contactEntries.add(whoEntry);
                            break;
                        }
                    }
                    if (contactCount < whoList.size()) {
                        break;
                    }
                }
                // No entry was added for this invitee, so one is built from the invitee's own
                // fields.
                if (count == whoList.size()) {
                    WhatWhoEntry whoEntry = new WhatWhoEntry();
                    whoEntry.setContactDataType(inviteeEntry.getContactDataType());
                    // How the email is chosen depends on the data type. Device entries take the
                    // invitee email, or the to-id when that email is empty and the to-type is K or
                    // E. Google entries take the to-id only for to-type K or E. Other types take
                    // the to-id for K or E, and the invitee email otherwise.
                    if (whoEntry.getContactDataType() == Constants.DATA_TYPE_DEVICE) {
                        whoEntry.setEmail(inviteeEntry.getEmail());
                        if (whoEntry.getEmail().isEmpty() && (inviteeEntry.getToType().equals("K") || inviteeEntry.getToType().equals("E"))) {
                            whoEntry.setEmail(inviteeEntry.getToId());
                        }
                    } else if (whoEntry.getContactDataType() == Constants.DATA_TYPE_GOOGLE) {
                        if (inviteeEntry.getToType().equals("K") || inviteeEntry.getToType().equals("E")) {
                            whoEntry.setEmail(inviteeEntry.getToId());
                        }
                    } else {
                        if (inviteeEntry.getToType().equals("K") || inviteeEntry.getToType().equals("E")) {
                            whoEntry.setEmail(inviteeEntry.getToId());
                        } else {
                            whoEntry.setEmail(inviteeEntry.getEmail());
                        }
                    }
                    // The name falls back from the invitee name to its display name, then to the
                    // to-id for to-type K or E, and otherwise to the email, or to the phone number
                    // when the email is empty.
                    if (inviteeEntry.getName().length() > 0) {
                        whoEntry.setInviteeName(inviteeEntry.getName());
                    } else if (inviteeEntry.getDisplayName().length() > 0) {
                        whoEntry.setInviteeName(inviteeEntry.getDisplayName());
                    } else {
                        if (inviteeEntry.getToType().equals("K") || inviteeEntry.getToType().equals("E")) {
                            whoEntry.setInviteeName(inviteeEntry.getToId());
                        } else {
                            whoEntry.setInviteeName(inviteeEntry.getEmail().isEmpty() ? inviteeEntry.getPhoneNumber() : inviteeEntry.getEmail());
                        }
                    }
                    // Only to-type P supplies a phone number, taken from the to-id.
                    if (inviteeEntry.getToType().equals("P")) {
                        whoEntry.setPhoneNumber(inviteeEntry.getToId());
                    }
                    whoEntry.setProfileUri(inviteeEntry.getProfileUri());
                    whoList.add(whoEntry);
                }
            }
            // Rows are reused, so profiles left by the event the row showed before are cleared
            // first.
            holder.whoLayout.removeAllViews();
            int maxIndex = whoList.size();
            for (int i = 0; i < maxIndex; i++) {
                // A new profile view is inflated for each entry on every bind, so the faded alpha
                // set below never carries over to another invitee.
                View view = inflater.inflate(R.layout.view_recommend_suggest_list_membser_group, null);
                final WhatWhoEntry e = whoList.get(i);
                LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
                profileLayout.setVisibility(View.VISIBLE);
                TextView tv = (TextView) profileLayout.findViewById(R.id.who_text);
                // The label prefers the first name and then the full name. When both are empty the
                // text is left as the layout sets it.
                if (!e.getInviteeFirstName().isEmpty()) {
                    tv.setText(e.getInviteeFirstName());
                } else if (!e.getInviteeName().isEmpty()) {
                    tv.setText(e.getInviteeName());
                }

                ImageView iv = (ImageView) profileLayout.findViewById(R.id.who_image);
                String url = e.getProfileUri();
                // With an empty profile URL no image load starts, and the view keeps the image its
                // layout declares.
                if (!url.isEmpty()) {
                    if (e.getContactDataType() == Constants.DATA_TYPE_DEVICE) {
                        Glide.with(mContext)
                                .load(url)
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    } else if (e.getContactDataType() == Constants.DATA_TYPE_GOOGLE) {
                        // Only Google images taken from stored contacts get the bearer header. An
                        // invitee's own Google URL is loaded plainly, though it is still cropped
                        // to a circle.
                        if (contactEntries.contains(e)) {
                            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                                    .addHeader("Authorization", new LazyHeaderFactory() {
                                        @Override
                                        public String buildHeader() {
                                            return "Bearer " + mCommonPreferenceManager.getGoogleAccessToken();
                                        }
                                    })
                                    .build());
                            Glide.with(context)
                                    .load(glideUrl)
                                    .transform(new GlideCircleTransform(context))
                                    .crossFade()
                                    .placeholder(R.drawable.img_profile)
                                    .into(iv);
                        } else {
                            Glide.with(context)
                                    .load(url)
                                    .transform(new GlideCircleTransform(context))
                                    .crossFade()
                                    .placeholder(R.drawable.img_profile)
                                    .into(iv);
                        }
                    } else {
                        Glide.with(mContext)
                                .load(R.drawable.img_profile)
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    }
                }

                // Invitees whose answer is anything other than "Y" are faded to 30 percent
                // opacity.
                if (!attendeeEntries.get(i).getAnswer().equals("Y")) {
                    profileLayout.setAlpha((float) 0.3);
                }

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each listener captures its own entry e, so tapping a profile opens the
                        // dialog for that invitee.
                        UserDetailDialog dialog = new UserDetailDialog(mContext, e);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.getWindow().setDimAmount((float) 0.7);
                        dialog.show();
                    }
                });

                holder.whoLayout.addView(view);
            }

            // The row shows the number of invitees who answered "Y" beside the total. For example,
            // four invitees with two answers of "Y" show 2 and 4.
            holder.totalCount.setText(String.valueOf(attendeeEntries.size()));
            int count = 0;
            for (InviteeEntry attendee : attendeeEntries) {
                if (attendee.getAnswer().equals("Y")) {
                    count++;
                }
            }
            holder.checkedCount.setText(String.valueOf(count));

            return convertView;
        }

        /**
         * Returns the adapter's backing list itself, not a copy, which is how
         * requestInvitationConfirm sees the flags the checkboxes set.
         */
        private ArrayList<EventDataEntry> getEventDataList() {
            return dataList;
        }

    }

}
