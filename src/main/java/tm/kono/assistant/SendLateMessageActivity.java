/*
 * Lists lateness choices built from MINUTES, and a tap posts the pushed event's id with the chosen
 * minutes and the session headers from preferences. A progress dialog shows while the request
 * runs; success and failure each dismiss it, show a toast and finish the activity. The intent must
 * carry PUSH_ENTRY, because sendLateMessage reads the event id from it.
 */
package tm.kono.assistant;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.entry.PushEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

/**
 * Lets the user say how many minutes late they will be for the "PUSH_ENTRY" event, sends it as
 * NotificationActivity's 20-minute reply does, shows the result and closes.
 */
public class SendLateMessageActivity extends BaseActivity {

    private static final String TAG = SendLateMessageActivity.class.getName();

    /**
     * The rows are built in this order, so a row position indexes this array directly; adding a
     * value here adds a row.
     */
    private static final int[] MINUTES = {5, 10, 15, 20, 30, 45, 60};

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;
    private PushEntry pushEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_send_late_message);
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        pushEntry = (PushEntry) getIntent().getSerializableExtra("PUSH_ENTRY");

        ArrayList<String> items = new ArrayList<>();
        for (int minutes : MINUTES) {
            // The row text is the string resource formatted with the number, one row for each
            // entry of MINUTES.
            items.add(getResources().getString(R.string.send_late_message_minutes, minutes));
        }
        ListView listView = (ListView) findViewById(R.id.send_late_message_listview);
        listView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2, for example, sends 15 minutes.
                sendLateMessage(MINUTES[position]);
            }
        });
    }

    private void sendLateMessage(int minutes) {
        JSONObject jsonObject = new JSONObject();
        // If a put fails, the error is only printed and the request is still sent with the fields
        // already set.
        try {
            jsonObject.put("EVENT_ID", pushEntry.getEventId());
            jsonObject.put("MINUTES", minutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown before the request is queued; each listener dismisses it.
        showProgressLoadingDialog();

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.planner-service.example/v1/Invitation/replyLateMessage", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.message_has_been_sent),
                        Toast.LENGTH_LONG).show();
                // The screen closes after success; the toast stays up on its own.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissProgressDialog();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.send_late_message_failed),
                        Toast.LENGTH_LONG).show();
                // Failure closes the screen as well, so another try means opening it again.
                finish();
            }
        });

        // Caching is off and the session headers come from preferences, as for the other Kono
        // requests.
        request.setShouldCache(false);
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }
}
