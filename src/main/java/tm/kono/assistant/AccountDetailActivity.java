/*
 * Shows the Google account name stored in preferences at once, then posts an empty JSON body to
 * the profile endpoint and fills the name, email and organization views from the parsed reply.
 * onCreate must create mCommonPreferenceManager before getProfile runs, since the request headers
 * read the KID and token from it. On an error only the stack trace is printed, so the profile
 * views keep the text the layout gives them.
 */
package tm.kono.assistant;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import tm.kono.assistant.model.UserInfoResponseParser;
import tm.kono.assistant.model.entry.UserInfoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

/**
 * Shows the stored Google account name, then the profile from KID/Profile/get as read by
 * UserInfoResponseParser.
 */
public class AccountDetailActivity extends BaseActivity {

    private static final String TAG = AccountDetailActivity.class.getName();

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and the helper objects can reach the activity as a
        // Context.
        mContext = this;
        setContentView(R.layout.activity_account_detail);
        // Created before getProfile, whose request headers are read from it.
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        ((TextView) findViewById(R.id.account_name)).setText(mCommonPreferenceManager.getGoogleAccountName());
        getProfile();
    }

    private void getProfile() {
        // No FIELDS: the whole profile, which UserInfoResponseParser reads by its own keys
        // (displayName, name, emails, organizations, ...).
        JSONObject jsonObject = new JSONObject();

        // The views are filled only inside this listener, when the server answers; until then only
        // the account name shows.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.scheduler.example/v1/KID/Profile/get", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "response.toString() ==>> " + response.toString());
                UserInfoEntry entry = UserInfoResponseParser.getUserInfoEntry(mContext, response);

                // An empty display name falls back to first and last name joined by a space and
                // trimmed, so a missing part leaves no stray space: first "" and last "Lee" give
                // "Lee".
                String name = entry.getName();
                if (name.isEmpty()) {
                    name = (entry.getFirstName() + " " + entry.getLastName()).trim();
                }
                ((TextView) findViewById(R.id.profile_name)).setText(name);
                ((TextView) findViewById(R.id.profile_email)).setText(TextUtils.join("\n", entry.getEmailList()));
                // Organization and position are joined with ", " only when both are non-empty:
                // "Sales" and "Lead" give "Sales, Lead", an empty organization gives "Lead", and
                // an empty position leaves the organization as it is.
                String org = entry.getOrg();
                if (!entry.getPosition().isEmpty()) {
                    org = org.isEmpty() ? entry.getPosition() : org + ", " + entry.getPosition();
                }
                ((TextView) findViewById(R.id.profile_org)).setText(org);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No retry and no message to the user.
                error.printStackTrace();
            }
        });

        // Caching is off, so each opening of the screen asks the server again instead of reusing a
        // stored reply.
        request.setShouldCache(false);
        // Both session values are read from preferences when the request is built.
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        // Queuing returns at once; the reply comes later through the listeners above.
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }
}
