/*
 * Lets the user type an invitee and builds a combined contact list from the signed-in user's
 * Google contacts and from the device's contacts. On the first onResume, a progress dialog opens
 * and two loads start at once: a Volley GET to the Google Contacts feed and a background task that
 * reads local contacts. Both append to mContactEntryList under a lock on that list, so the two
 * kinds of entries end up in whatever order the loads finish. Only the Google response or its
 * error closes the dialog.
 */
package tm.kono.assistant;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.ContactResponseParser;
import tm.kono.assistant.model.entry.ContactEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomStringRequest;

public class InvitationActivity extends BaseActivity {

    private static final String TAG = InvitationActivity.class.getName();

    private EditText mEditText;

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;

    private ArrayList<ContactEntry> mContactEntryList = new ArrayList<ContactEntry>();
    private ArrayList<ContactEntry> mSearchREesultEntryList = new ArrayList<ContactEntry>();
    /**
     * Set on the first onResume so that returning to this screen does not load and append the
     * contacts a second time.
     */
    private boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_invitation);

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        setViews();
        setButtonClickListeners();
    }


    private void setViews() {
        mEditText = (EditText) findViewById(R.id.invitation_input_text);
    }

    private void setButtonClickListeners() {

        findViewById(R.id.back_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.clear_text_button).setOnClickListener(mOnClickListener);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isLoaded) {
            showProgressLoadingDialog();
            // Flipped before the loads start, so a resume that comes while they are still running
            // does not start them again.
            isLoaded = !isLoaded;
            // The Google answer closes the dialog; the device's contacts are added beside it.
            getGoogleContactList();
            getLocalContactList();
        }
    }

    private void getLocalContactList() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                ArrayList<ContactEntry> localList = ContactResponseParser.getLocalContactEntryList(mContext);
                // Locked because this runs on a worker thread, while the Volley callback appends
                // on the main thread.
                synchronized (mContactEntryList) {
                    mContactEntryList.addAll(localList);
                }
                Log.e(TAG, "getLocalContactList().mContactEntryList.size() ==>> " + mContactEntryList.size());
                return null;
            }
        };
        task.execute();
    }

    private void getGoogleContactList() {

        // Asks the feed for up to 2500 entries in JSON form. Contacts beyond that count are not
        // fetched.
        String url = "https://www.google.com/m8/feeds/contacts/default/full?max-results=2500&alt=json";

        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            synchronized (mContactEntryList) {
                                mContactEntryList.addAll(ContactResponseParser.getGoogleContactEntryList(mContext, jsonObject));
                            }
                            // The dialog closes on success, on a parse failure and on a network
                            // error, so it never stays open after the request ends.
                            dismissProgressDialog();
                            Log.e(TAG, "getGoogleContactList().mContactEntryList.size() ==>> " + mContactEntryList.size());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        dismissProgressDialog();
                    }
                }
        );
        // The feed needs the OAuth access token stored in preferences, sent as a Bearer token. The
        // GData-Version header selects version 3.0 of the feed protocol.
        request.addHeader("Authorization", "Bearer " + mCommonPreferenceManager.getGoogleAccessToken());
        request.addHeader("GData-Version", "3.0");
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.back_button:
                    finish();
                    break;

                case R.id.clear_text_button:
                    // Any text still being composed by the keyboard is dropped before the field is
                    // emptied.
                    mEditText.clearComposingText();
                    mEditText.setText("");
                    break;
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
