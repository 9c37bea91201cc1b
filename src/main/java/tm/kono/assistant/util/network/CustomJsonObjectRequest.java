package tm.kono.assistant.util.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * JsonObjectRequest whose headers are added with addHeader. The trailing boolean of the 6-argument
 * form is true for requests a screen or the user waits on (HIGH priority) and false for the paged
 * background sync lists (LOW priority); the 5-argument form keeps Volley's NORMAL priority.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    private Map<String, String> mHeaders = new HashMap<>();
    private Priority mPriority = Priority.NORMAL;

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                   boolean isUrgent) {
        super(method, url, jsonRequest, listener, errorListener);
        mPriority = isUrgent ? Priority.HIGH : Priority.LOW;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }
}
