/*
 * Shows the options of one invitation that the user has not yet confirmed, and lets the user
 * confirm one of them or cancel the whole invitation. onCreate reads the passed EventDataEntry,
 * builds the title bar, the delete button and the list, and then queries the server for that
 * invitation's entries. The query response is appended to mEventDataList, which is the same list
 * object the adapter holds, so a notifyDataSetChanged is enough to show it. The adapter's radio
 * buttons set the checked and answer flags on those shared entries, and requestInvitationConfirm
 * reads the answer flags back to decide what to send. After a confirm or cancel succeeds, a
 * calendar sync is started and the screen closes; if the query fails or returns nothing, the
 * screen closes at once.
 */
package tm.kono.assistant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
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
 * Activity that owns the network calls and the Realm instance, while its inner adapter renders
 * each option row from the shared entry list.
 */
public class UnconfirmedEventDetailActivity extends BaseActivity {

    private static final String TAG = UnconfirmedEventDetailActivity.class.getName();

    private Context mContext;

    private CommonPreferenceManager mCommonPreferenceManager;

    /**
     * Entry passed in the launching intent; it supplies the invitation id for every request and
     * the title text, so it must be read before setView runs.
     */
    private EventDataEntry eventDataEntry;

    /**
     * Backing list handed to the adapter by reference; entries are only ever appended to it here,
     * and the adapter flips their flags in place.
     */
    private ArrayList<EventDataEntry> mEventDataList = new ArrayList<>();

    private ListView mListView;

    private UnconfirmedEventListAdapter mAdapter;

    /**
     * Opened lazily by the first row that is drawn and kept for the life of the activity, so
     * onDestroy has exactly one instance to close.
     */
    private Realm mRealm;

    /**
     * Kept in a field so the dialog's own confirm listener, which is created before the dialog
     * exists, can dismiss it; each tap on the delete button replaces it.
     */
    private DeleteEventDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_unconfirmed_event_detail);

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        // Cast of the serializable extra; a missing extra yields null, and setTitleLayout
        // dereferences it right away.
        eventDataEntry = (EventDataEntry) getIntent().getSerializableExtra("EventDataEntry");
        // Views are built first so the adapter exists before any query response can call
        // notifyDataSetChanged on it.
        setView();
        getInvitationData();

    }

    /**
     * POSTs the invitation id and turns the JSON reply into entries with the shared parser. Both
     * an empty result and any Volley error are treated as a deleted invitation: a toast is shown
     * and the activity finishes. Otherwise the entries are appended to the shared list and the
     * adapter is refreshed.
     */
    private void getInvitationData() {
        showProgressLoadingDialog();
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("INVITATION_ID", eventDataEntry.getInvitationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/Invitation/query",
                requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "response.toString() ==>> " + response.toString());
                dismissProgressDialog();
                ArrayList<EventDataEntry> dataList = EventDataListResponseParser.getKonaEventDataList(mContext, response);
                if (dataList.size() == 0) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.already_deleted_invitation), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    mEventDataList.addAll(dataList);
                    Log.e(TAG, "mEventDataList.size() ==>> " + mEventDataList.size());
                    mAdapter.notifyDataSetChanged();
                    Log.e(TAG, "mAdapter.isEmpty() ==>> " + mAdapter.isEmpty());
                    Log.e(TAG, "mAdapter.getCount() ==>> " + mAdapter.getCount());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissProgressDialog();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.already_deleted_invitation), Toast.LENGTH_LONG).show();
                finish();
            }
        }, true);

        // Caching is off so every query reaches the server and reflects the invitation's current
        // state rather than an earlier reply.
        request.setShouldCache(false);
        // Both requests in this class authenticate with the same two headers, whose values are
        // read from the preference manager when the request is built.
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    private void setView() {
        setTitleLayout();
        setBottomLayout();
        setListView();
    }

    /**
     * Wires the adapter to the shared list and removes the row dividers, since each row draws its
     * own footer separator. The list footer repeats the confirm and delete actions below the rows;
     * unlike the bottom delete button, the footer's lower button cancels without asking for
     * confirmation.
     */
    private void setListView() {
        mListView = (ListView) findViewById(R.id.unconfirmed_listview);
        mAdapter = new UnconfirmedEventListAdapter(mContext, mEventDataList);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        View footerView = LayoutInflater.from(mContext).inflate(R.layout.view_unconfirmed_event_detail_footer, null);
        footerView.findViewById(R.id.upper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInvitationConfirm();
            }
        });
        footerView.findViewById(R.id.lower_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDeleteInvitation();
            }
        });
        mListView.addFooterView(footerView);
    }

    /**
     * The bottom delete button asks first: it builds a dimmed, untitled DeleteEventDialog whose
     * positive click closes the dialog and then sends the cancel request. Tapping outside the
     * dialog dismisses it with no request.
     */
    private void setBottomLayout() {
        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog = new DeleteEventDialog(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        requestDeleteInvitation();
                    }
                });
                deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                deleteDialog.getWindow().setDimAmount(0.7f);
                deleteDialog.setCanceledOnTouchOutside(true);
                deleteDialog.show();
            }
        });
    }

    /**
     * POSTs the invitation id to the cancel endpoint. On success it starts the application's
     * regular calendar sync and finishes so the caller sees the change. On error only the progress
     * dialog is dismissed and the user stays on this screen and can try again.
     */
    private void requestDeleteInvitation() {
        showProgressLoadingDialog();

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("INVITATION_ID", eventDataEntry.getInvitationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/Invitation/cancel",
                requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                DateTime startTime = (new DateTime()).minusMonths(2);
                DateTime endTime = (new DateTime()).plusMonths(3);
                ((KonoApplication) getApplication()).getCalendarSyncManager().regularSync();
                finish();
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

    /**
     * The title bar's confirm button runs the same check and request as the footer's upper button.
     */
    private void setTitleLayout() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInvitationConfirm();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText(eventDataEntry.getTitle());
    }

    /**
     * Confirms exactly one option. It counts entries whose answer flag is set and remembers the
     * last index that was counted. For example, flags on indices 0 and 2 give a count of 2 and the
     * "just 1" toast, no flags give the "at least 1" toast, and a single flag on index 1 sends
     * that entry's id. The adapter's radio handler normally keeps at most one flag set, so the
     * count of more than one only occurs if flags were set elsewhere.
     */
    private void requestInvitationConfirm() {
        ArrayList<EventDataEntry> list = mAdapter.getEventDataList();
        int checkedCount = 0;
        int checkedIndex = -1;
        for (int i = 0; i < list.size(); i ++) {
            EventDataEntry e = list.get(i);
            if (e.isAnswerFlag()) {
                checkedCount++;
                checkedIndex = i;
            }
        }
        if (checkedCount > 1) {
            Toast.makeText(mContext, getResources().getString(R.string.please_select_just_1_item), Toast.LENGTH_LONG).show();
        } else if (checkedCount <= 0) {
            Toast.makeText(mContext, getResources().getString(R.string.please_select_at_least_1_item), Toast.LENGTH_LONG).show();
        } else {
            showProgressLoadingDialog();

            JSONObject requestObject = new JSONObject();
            try {
                // The chosen option's own id is sent here, not the invitation id that the query
                // and cancel requests use.
                requestObject.put("ID", list.get(checkedIndex).getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/Invitation/confirm",
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, "response.toString() ==>> " + response.toString());
                    dismissProgressDialog();
                    ((KonoApplication) getApplication()).getMixpanelApi().track("Final Confirm", new JSONObject());
                    // A second progress dialog covers the 1500 ms wait. The Handler is created on
                    // the thread that delivers Volley responses, the main thread by default, so
                    // the sync and finish also run there.
                    showProgressLoadingDialog();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            DateTime startTime = (new DateTime()).minusMonths(2);
                            DateTime endTime = (new DateTime()).plusMonths(3);
                            ((KonoApplication) getApplication()).getCalendarSyncManager().regularSync();
                            finish();
                        }
                    }, 1500);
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
    }


    /**
     * Adapter over the activity's shared entry list; each row shows one option's time range,
     * location, invitees and reply counts, plus a radio button for single selection.
     */
    public class UnconfirmedEventListAdapter extends BaseAdapter {

        private ArrayList<EventDataEntry> dataList = new ArrayList<>();

        private Context context;

        /**
         * Stores the caller's list itself, so later additions made by the activity show up after
         * notifyDataSetChanged.
         */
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
            // Row ids are the entry's invitation id.
            return dataList.get(position).getInvitationId();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        /**
         * Private, yet reachable from the enclosing activity, which reads the selection flags
         * through it.
         */
        private ArrayList<EventDataEntry> getEventDataList() {
            return dataList;
        }

        /**
         * Holds one row's child views so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            TextView startTime;
            TextView startTimeAmPm;
            TextView endTime;
            TextView endTimeAmPm;
            TextView endTimeDate;
            TextView address;
            TextView checkedCount;
            TextView totalCount;
            LinearLayout whoLayout;
            LinearLayout footerLayout;
            ImageView selectButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.unconfirmed_invitor_event_list_item_layout, null);
                holder.selectButton = (ImageView) convertView.findViewById(R.id.select_button);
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

            // The row's bottom separator is hidden only on the last row, so separators appear
            // between rows and not after the final one.
            if (position == dataList.size() - 1) {
                holder.footerLayout.setVisibility(View.GONE);
            } else {
                holder.footerLayout.setVisibility(View.VISIBLE);
            }

            final EventDataEntry entry = dataList.get(position);

            // The radio image follows the entry's checked flag, which the click handler below
            // rewrites for every entry.
            if (entry.isChecked()) {
                holder.selectButton.setImageResource(R.drawable.btn_radiobox_on);
            } else {
                holder.selectButton.setImageResource(R.drawable.btn_radiobox);
            }
            // Single selection: the tapped entry gets both checked and answer flags and every
            // other entry has both cleared, then all rows are redrawn. Entries are matched with
            // equals, so an entry equal to the tapped one would also be selected.
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (EventDataEntry e : dataList) {
                        if (e.equals(entry)) {
                            e.setChecked(true);
                            e.setAnswerFlag(true);
                        } else {
                            e.setChecked(false);
                            e.setAnswerFlag(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Stored times are read as UTC instants and shown in the device's default zone; 13:05
            // UTC on a device at UTC+9 becomes 22:05 local.
            DateTime dtStart = new DateTime(entry.getStartDtm(), DateTimeZone.UTC);
            dtStart = dtStart.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime dtEnd = new DateTime(entry.getEndDtm(), DateTimeZone.UTC);
            dtEnd = dtEnd.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

            // With "h:mm" that 22:05 prints as "10:05", and "aa" then supplies the AM/PM marker in
            // a separate view.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");
            holder.startTime.setText(dtf.print(dtStart));
            holder.endTime.setText(dtf.print(dtEnd));
            dtf = DateTimeFormat.forPattern("aa");
            holder.startTimeAmPm.setText(dtf.print(dtStart));
            holder.endTimeAmPm.setText(dtf.print(dtEnd));
            // Only the end date is printed, using a pattern taken from string resources so it can
            // vary by locale.
            dtf = DateTimeFormat.forPattern(context.getResources().getString(R.string.suggest_response_detail_dialog_date_time_formatter));
            holder.endTimeDate.setText(dtf.print(dtEnd));

            holder.address.setText(entry.getLocationEntry().getName());
            ArrayList<WhatWhoEntry> whoList = new ArrayList<>();
            ArrayList<InviteeEntry> attendeeEntries = entry.getInviteeEntries();
            // Reuse one Realm instance so that onDestroy closes everything that was opened
            if (mRealm == null) {
                mRealm = getRealm();
            }
            // All stored contacts are loaded once per row and searched for each invitee below.
            RealmResults<Contact> results = mRealm.where(Contact.class).findAll();
            // Builds exactly one WhatWhoEntry per invitee, in invitee order: either from the first
            // contact that owns a matching address, or from the invitee's own fields. This
            // one-to-one order is what lets the drawing loop below index attendeeEntries with the
            // same i as whoList.
            for (InviteeEntry inviteeEntry : attendeeEntries) {
                int count = whoList.size();
                for (Contact contact : results) {
                    int contactCount = whoList.size();
                    for (EmailAddress emailAddress : contact.getEmailAddressList()) {
                        // An invitee matches a contact address by either its email or its
                        // recipient id.
                        if (inviteeEntry.getEmail().equals(emailAddress.getEmailAddress()) ||
                                inviteeEntry.getToId().equals(emailAddress.getEmailAddress())) {
                            WhatWhoEntry whoEntry = new WhatWhoEntry();
                            whoEntry.setContactDataType(contact.getDataType());
                            whoEntry.setEmail(emailAddress.getEmailAddress());
                            // Name preference is the contact's full name, then given name, then
                            // family name, and only then the name the invitee carries.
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
                            // Stops at the first matching address of this contact; the size check
                            // below then stops the contact scan too, so one contact is added at
                            // most.
                            break;
                        }
                    }
                    if (contactCount < whoList.size()) {
                        // Match Found
                        break;
                    }
                }
                // An unchanged size means no contact matched, so the entry is filled from the
                // invitee data alone.
                if (count == whoList.size()) {
                    // Match Not Found
                    WhatWhoEntry whoEntry = new WhatWhoEntry();
                    whoEntry.setContactDataType(inviteeEntry.getContactDataType());
                    // Email choice depends on the data type: device invitees use their email and
                    // fall back to the recipient id for types "K" and "E" when it is empty; Google
                    // invitees use the recipient id only for those types; any other type uses the
                    // recipient id for "K" and "E" and the email otherwise.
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
                    // Name falls back from name to display name, then to the recipient id for "K"
                    // and "E", and otherwise to the email, or to the phone number when the email
                    // is empty.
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
                    // For type "P" the recipient id is kept as the phone number.
                    if (inviteeEntry.getToType().equals("P")) {
                        whoEntry.setPhoneNumber(inviteeEntry.getToId());
                    }
                    whoEntry.setProfileUri(inviteeEntry.getProfileUri());
                    whoList.add(whoEntry);
                }
            }

            int maxIndex = whoList.size();
            // A reused row view still holds the members of the row it showed before, so they are
            // dropped and this row's members are added.
            holder.whoLayout.removeAllViews();
            for (int i = 0; i < maxIndex; i++) {
                // Each member view is freshly inflated, so its text and image start from the
                // layout defaults; with no first name and no full name the text is left as
                // inflated.
                View view = inflater.inflate(R.layout.view_recommend_suggest_list_membser_group, null);
                final WhatWhoEntry e = whoList.get(i);

                LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
                profileLayout.setVisibility(View.VISIBLE);
                TextView tv = (TextView) profileLayout.findViewById(R.id.who_text);
                if (! e.getInviteeFirstName().isEmpty()) {
                    tv.setText(e.getInviteeFirstName());
                } else if (!e.getInviteeName().isEmpty()) {
                    tv.setText(e.getInviteeName());
                }
                ImageView iv = (ImageView) profileLayout.findViewById(R.id.who_image);
                String url = e.getProfileUri();
                // An empty profile URI loads nothing and the inflated image stays. Device contacts
                // load the URI directly, while any type other than device or Google loads the
                // placeholder drawable.
                if (! url.isEmpty()) {
                    if (e.getContactDataType() == Constants.DATA_TYPE_DEVICE) {
                        Glide.with(mContext)
                                .load(url)
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    } else if (e.getContactDataType() == Constants.DATA_TYPE_GOOGLE) {
                        // Google images need an Authorization bearer header; the lazy factory
                        // reads the access token when Glide builds the request rather than when
                        // the row is drawn. These images are also cropped to a circle.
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
                        Glide.with(mContext)
                                .load(R.drawable.img_profile)
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    }
                }
                // Invitees whose answer is not "Y" are drawn at 30% opacity; this indexes the
                // invitee list directly and relies on the one-entry-per-invitee order built above.
                if (!attendeeEntries.get(i).getAnswer().equals("Y")) {
                    profileLayout.setAlpha(0.3f);
                }
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a member's picture opens a dimmed, untitled detail dialog for
                        // that member's entry.
                        UserDetailDialog dialog = new UserDetailDialog(mContext, e);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.getWindow().setDimAmount(0.7f);
                        dialog.show();
                    }
                });
                holder.whoLayout.addView(view);
            }
            // The two counters show accepted invitees over all invitees; four invitees with three
            // "Y" answers show 3 and 4.
            holder.totalCount.setText(String.valueOf(attendeeEntries.size()));
            int count = 0;
            for (InviteeEntry inviteeEntry : attendeeEntries) {
                if (inviteeEntry.getAnswer().equals("Y")) {
                    count ++;
                }
            }
            holder.checkedCount.setText(String.valueOf(count));

            return convertView;
        }
    }

    private Realm getRealm() {
        return Realm.getInstance(mContext);
    }

    /**
     * Closes the Realm instance opened by getView, if any row was ever drawn, before the activity
     * is torn down.
     */
    @Override
    protected void onDestroy() {
        if (mRealm != null) {
            mRealm.close();
        }
        super.onDestroy();
    }
}
