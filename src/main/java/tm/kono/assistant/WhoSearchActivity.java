/*
 * Lets the user build a list of people as tokens in a completion field, with suggestions drawn
 * from Realm Contact records and from the typed text. onCreate reads existing attendees from
 * "WhoList", builds the views, and loads contacts into mWhoList. It then shows the default
 * suggestions and adds the existing attendees as tokens. The token listener keeps
 * mSelectedWhatWhoList in step with the tokens, and the text watcher refills mWhatWhoList, which
 * SuggestListAdapter displays. Three lock flags let a list click rebuild the field through
 * synthetic key events without those listeners reacting. Save returns mSelectedWhatWhoList under
 * "WhoList".
 */
package tm.kono.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import tm.kono.assistant.adapter.SuggestListAdapter;
import tm.kono.assistant.custom.CustomCompletionView;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.model.realm.Contact;
import tm.kono.assistant.util.CommonPreferenceManager;

/**
 * The class who search
 * 
 */
public class WhoSearchActivity extends BaseActivity {

    private final static String TAG = WhoSearchActivity.class.getName();

    private Context mContext;

    private SuggestListAdapter mAdapter;

    /**
     * mWhatWhoList is the list bound to mAdapter, so it is always cleared and refilled rather than
     * replaced.
     */
    private ArrayList<WhatWhoEntry> mWhatWhoList = new ArrayList<WhatWhoEntry>();
    // Contacts
    private ArrayList<WhatWhoEntry> mWhoList = new ArrayList<WhatWhoEntry>();
    // SelectedWhatWhoList (Token)
    private ArrayList<WhatWhoEntry> mSelectedWhatWhoList = new ArrayList<WhatWhoEntry>();
    // Existing  attendees
    private ArrayList<WhatWhoEntry> mPrevWhatWhoList = new ArrayList<WhatWhoEntry>();

    private CustomCompletionView mCompletionView;

    /**
     * This stays empty, so the field's own drop-down has nothing to offer and suggestions appear
     * only in mListView.
     */
    private WhatWhoEntry[] people;

    private ListView mListView;

    /**
     * The full text length from the last unlocked watcher call, including token text. A list click
     * presses delete this many times to empty the field.
     */
    private int originTextLength = 0;

    /**
     * While true, the text watcher ignores changes, so the deletes made during a list click do not
     * refilter suggestions.
     */
    private boolean tempLockEditView = false;

    /**
     * While true, onTokenRemoved leaves mSelectedWhatWhoList alone, so tokens deleted during a
     * list click stay selected.
     */
    private boolean tempLockTokenRemove = false;

    /**
     * While true, onTokenAdded skips tokens that are being restored after the field was cleared.
     */
    private boolean tempLockTokenAdd = false;

    /**
     * Ensures the attendees passed in are turned into tokens only on the first
     * suggestDefaultWhatWho call.
     */
    private boolean isAddPrevWhoList = false;

    private String mQueryText = "";

    /**
     * Kept in a field so onDestroy can close the instance that getWhoList opened.
     */
    private Realm mRealm;
    
    private CommonPreferenceManager mCommonPreferenceManager;

    /**
     * on create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_who_search);

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        // The caller must supply a list under "WhoList", since suggestDefaultWhatWho reads its
        // size.
        mPrevWhatWhoList = (ArrayList<WhatWhoEntry>) getIntent()
                .getSerializableExtra("WhoList");

        // Views come first, because suggestDefaultWhatWho uses mAdapter and mCompletionView, which
        // setView creates.
        setView();

        prepareSuggestionBaseData();

        suggestDefaultWhatWho();
    }

    /**
     * set view
     */
    private void setView() {

        // title layout
        setTitleLayout();
        // input what/who
        setWhatWhoInputField();

        // list view
        setListView();
    }

    /**
     * set title layout.
     */
    private void setTitleLayout() {

        // set back button
        findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });

        // set save button
        findViewById(R.id.save_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("WhoList", mSelectedWhatWhoList);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /**
     * prepare suggestion base data
     */
    private void prepareSuggestionBaseData() {
        // The contact load runs synchronously on this thread, between showing and dismissing the
        // progress dialog.
        showProgressLoadingDialog();

        getWhoList();

        dismissProgressDialog();
    }

    /**
     * Update additional data list for CompletionView that does not include data
     * existing SelectedWhatWhoList.
     */
    private void suggestDefaultWhatWho() {
        // Starts again from all contacts and then takes out entries already selected, so tokens in
        // the field are not offered twice.
        mWhatWhoList.clear();
        mWhatWhoList.addAll(mWhoList);

        // Remove Existing data
        Iterator<WhatWhoEntry> it = mSelectedWhatWhoList.iterator();
        while (it.hasNext()) {
            WhatWhoEntry entry = it.next();
            // contains and remove use WhatWhoEntry.equals, and remove(Object) drops only the first
            // equal entry.
            if (mWhatWhoList.contains(entry)) {
                mWhatWhoList.remove(entry);
            }
        }
        mAdapter.notifyDataSetChanged();

        // add prev who list.
        if (!isAddPrevWhoList) {

            // On the first call only, each attendee passed in is added to the field as a token.
            if (mPrevWhatWhoList.size() > 0) {
                // add token.
                it = mPrevWhatWhoList.iterator();
                while (it.hasNext()) {
                    WhatWhoEntry entry = it.next();
                    mCompletionView.addObject(entry);
                }
            }

            isAddPrevWhoList = true;
        }
    }

    /**
     * Get the WhoList.
     * 
     */
    private void getWhoList() {
        // Every Contact in the Realm is read, with no filter or sort, so the suggestion order is
        // the query's order.
        mRealm = getRealm();
        RealmQuery<Contact> query = mRealm.where(Contact.class);
        RealmResults<Contact> result = query.findAll();
        
        ArrayList<WhatWhoEntry> tempWhoList = new ArrayList<WhatWhoEntry>();
        
        for (Contact contact : result) {
            WhatWhoEntry whatWhoEntry = new WhatWhoEntry();
            whatWhoEntry.setType(WhatWhoEntry.TYPE_WHO);
            // Only the first email and the first phone number are kept. The family name is stored
            // only when it differs from the given name.
            if (contact.getEmailAddressList().size() > 0){
                whatWhoEntry.setEmail(contact.getEmailAddressList().get(0).getEmailAddress());
            }
            whatWhoEntry.setInviteeFirstName(contact.getGivenName());
            if (!contact.getGivenName().equals(contact.getFamilyName())){
                whatWhoEntry.setInviteeLastName(contact.getFamilyName());
            }
            whatWhoEntry.setInviteeName(contact.getName());
            if (contact.getPhoneNumberList().size() > 0){
                whatWhoEntry.setPhoneNumber(contact.getPhoneNumberList().get(0).getPhoneNumber());
            }
            whatWhoEntry.setProfileUri(contact.getImageLink());
            whatWhoEntry.setContactDataType(contact.getDataType());
            tempWhoList.add(whatWhoEntry);
        }

        for (WhatWhoEntry entry : tempWhoList) {
            // Contacts whose full, given and family names are all empty are dropped, so every
            // suggestion has some name to show.
            if (!(entry.getInviteeName().isEmpty()
                    && entry.getInviteeFirstName().isEmpty() && entry
                        .getInviteeLastName().isEmpty())) {
                mWhoList.add(entry);
            }
        }
    }

    /**
     * set what/who input filed
     */
    private void setWhatWhoInputField() {

        people = new WhatWhoEntry[] {};

        ArrayAdapter<WhatWhoEntry> adapter = new ArrayAdapter<WhatWhoEntry>(
                this, android.R.layout.simple_list_item_1, people);

        mCompletionView = (CustomCompletionView) findViewById(R.id.input_field);
        mCompletionView.setType(CustomCompletionView.TYPE_WHO_SEARCH);
        mCompletionView.setAdapter(adapter);

        // The view accepts duplicate tokens; onTokenAdded decides what enters mSelectedWhatWhoList
        // by using contains.
        mCompletionView.allowDuplicates(true); // allow duplicate tokens

        mCompletionView.setTokenListener(mTokenListener);

        mCompletionView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes are ignored while a list click is clearing the field.
                if (!tempLockEditView) {

                    Log.e(TAG, "s.toString() ==>> " + s.toString());
                    Log.e(TAG,
                            "s.toString().length() ==>> "
                                    + s.toString().length());

                    originTextLength = s.toString().length();
                    String queryText = s.toString()
                            .replace("\u00a7", "").replace(",", "").trim();

                    Log.e(TAG, "queryText ==>> " + queryText);
                    mQueryText = queryText;
                    Log.e(TAG, "mQueryText.length() ==>> " + mQueryText.length());
                    // An empty query shows the full contact list without a typed-text row.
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
        // Typing a comma ends the current token.
        mCompletionView.setSplitChar(",".toCharArray()[0]);

        // Set the max number of lines to display
        mCompletionView.setMaxLines(4);

        findViewById(R.id.recommend_request_input_field_text_clear)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Presses delete once per selected token, once per query character, and
                        // ten more times. For example, two tokens and "jo" give 14 presses. The
                        // remove listener is not locked here, so removed tokens leave
                        // mSelectedWhatWhoList.
                        int tempIndex = mSelectedWhatWhoList.size()
                                + mQueryText.length() + 10;
                        // delete all tokens and typed text
                        for (int i = 0; i < tempIndex; i++) {
                            mCompletionView.dispatchKeyEvent(new KeyEvent(
                                    KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_DEL));
                        }
                    }
                });


        // Prevent "Enter" key press.
        mCompletionView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The Go action is consumed so it does nothing; every other action returns
                        // false and gets the default handling.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * update suggestion list. 
     *  
     * @param queryText
     */
    private void updateSuggestList(String queryText) {

        mWhatWhoList.clear();

        // entry for the typed text itself
        WhatWhoEntry typedEntry = new WhatWhoEntry();
        // Text containing "@" becomes a person entry whose email and name are both the text. Any
        // other text becomes an unknown entry carrying it as its message. Either way it is row 0.
        if (queryText.contains("@")) {
            typedEntry.setType(WhatWhoEntry.TYPE_WHO);
            typedEntry.setEmail(queryText);
            typedEntry.setInviteeName(queryText);
            typedEntry.setType(WhatWhoEntry.TYPE_WHO);
        } else {
            typedEntry.setType(WhatWhoEntry.TYPE_UNKNOWN);
            typedEntry.setUnknownMessage(queryText);
        }
        mWhatWhoList.add(typedEntry);

        for (WhatWhoEntry entry : mWhoList) {

            // A contact matches when its first name, last name, full name, phone or email starts
            // with the query, ignoring case. For example, "an" matches given name "Anna" and email
            // "andy@…".
            String f = queryText.toLowerCase();

            String firstName = entry.getInviteeFirstName().toLowerCase();
            String lastName = entry.getInviteeLastName().toLowerCase();
            String name = entry.getInviteeName().toLowerCase();
            String pNumber = entry.getPhoneNumber().toLowerCase();
            String email = entry.getEmail().toLowerCase();

            if (firstName.startsWith(f) || lastName.startsWith(f)
                    || name.startsWith(f) || pNumber.startsWith(f)
                    || email.startsWith(f)) {
                mWhatWhoList.add(entry);
            }
        }

        // Remove already selected entries
        for (WhatWhoEntry selectedEntry : mSelectedWhatWhoList) {
            if (mWhatWhoList.contains(selectedEntry)) {
                mWhatWhoList.remove(selectedEntry);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * set list view
     */
    private void setListView() {
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new SuggestListAdapter(mContext, mWhatWhoList); 

        mListView.setAdapter(mAdapter);
        // A cache color hint of 0 makes the list draw with a transparent background while
        // scrolling.
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.e(TAG, "position ==>> " + position);
                WhatWhoEntry selectedEntry = mAdapter.getItem(position);

                // If you have input text, you have to first delete, then add.
                if (mQueryText.length() > 0) {

                    // Dismiss auto complete
                    mCompletionView.dispatchKeyEvent(new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));

                    Log.e(TAG, "mQueryText ==>> " + mQueryText);
                    Log.e(TAG,
                            "mQueryText.length() ==>> " + mQueryText.length());

                    // Temporary Lock editText.
                    tempLockEditView = true;

                    // Temporary lock when removing token
                    tempLockTokenRemove = true;

                    // delete the whole text
                    for (int i = 0; i < originTextLength; i++) {
                        // Each press removes one character or one token, so originTextLength
                        // presses clear everything typed at the last unlocked change.
                        mCompletionView.dispatchKeyEvent(new KeyEvent(
                                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }

                    // Temporary un Lock editText.
                    tempLockEditView = false;
                    // Temporary un lock when removing token
                    tempLockTokenRemove = false;

                    // Temporary lock when adding token
                    tempLockTokenAdd = true;

                    // recovery Token
                    for (int i = 0; i < mSelectedWhatWhoList.size(); i++) {
                        WhatWhoEntry entry = mSelectedWhatWhoList.get(i);
                        mCompletionView.addObject(entry);
                    }

                    // Temporary un lock when adding token
                    tempLockTokenAdd = false;

                    // last token
                    mCompletionView.addObject(selectedEntry);
                } else {

                    mCompletionView.addObject(selectedEntry); // add a token
                }

                // Re-registers the same listener object after the rebuild.
                mCompletionView.setTokenListener(mTokenListener);
            }
        });
    }

    /**
     * Keeps mSelectedWhatWhoList matching the tokens in the field and refreshes the suggestions
     * after each change, unless a list click has locked it.
     */
    private TokenCompleteTextView.TokenListener mTokenListener = new TokenCompleteTextView.TokenListener() {

        @Override
        public void onTokenRemoved(Object token) {
            if (!tempLockTokenRemove) {
                Log.e(TAG,
                        "remove token ==>> " + ((WhatWhoEntry) token).getEqualValue());
                // First drops the first entry equal to the token. The loop below then drops the
                // last remaining entry with the same getEqualValue. For example, [A1, B, A2] with
                // both A entries valued "x" and a token equal to A1 becomes [B, A2], and then [B].
                mSelectedWhatWhoList.remove(((WhatWhoEntry) token));

                // Also remove a remaining entry with the same value.
                WhatWhoEntry tokenEntry = (WhatWhoEntry) token;

                // Finds the last remaining entry whose getEqualValue() matches, at any index.
                int removeIndex = -1;
                for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                    if (tokenEntry.getEqualValue().equals(entry.getEqualValue())) {
                        removeIndex = mSelectedWhatWhoList.indexOf(entry);
                    }
                }
                if (removeIndex >= 0){
                    mSelectedWhatWhoList.remove(removeIndex);
                }
                // Recovery Suggest list
                suggestDefaultWhatWho();
            }
        }

        @Override
        public void onTokenAdded(Object token) {
            if (!tempLockTokenAdd) {
                Log.e(TAG,
                        "add token ==>> " + ((WhatWhoEntry) token).getEqualValue());
                // A token already in the list is not added again, which keeps duplicates out even
                // though the view allows duplicate tokens. A new token is added and then removed
                // from the suggestions.
                if (!mSelectedWhatWhoList.contains(token)) {
                    mSelectedWhatWhoList.add((WhatWhoEntry) token);
                    // Recovery Suggest list
                    suggestDefaultWhatWho();
                }
            }
        }
    };

    /**
     * get realm.
     * @return realm instance
     */
    private Realm getRealm() {
        // Each call opens a Realm instance for this context, and that instance has to be closed
        // again.
        return Realm.getInstance(mContext);
    }
    
    /**
     * on destroy.
     */
    @Override
    protected void onDestroy() {          
        // Closes the instance that getWhoList opened; it stays null if getWhoList never ran.
        if(mRealm != null){
            mRealm.close();
        }

        super.onDestroy();
    }
    
    /**
     * on pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The class date asc compare.
     * 
     */
    class DateAscCompare implements Comparator<EventDataEntry> {

        @Override
        public int compare(EventDataEntry object1, EventDataEntry object2) {

            // Orders entries by ascending start time using comparisons instead of subtraction, so
            // large time values cannot overflow; equal start times give 0.
            return object1.getStartDtm() < object2.getStartDtm() ? -1 : object1
                    .getStartDtm() > object2.getStartDtm() ? 1 : 0;
        }

    }
}
