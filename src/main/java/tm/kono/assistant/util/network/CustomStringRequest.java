/*
 * Lets a caller attach HTTP headers to a Volley string request; addHeader fills the map that
 * getHeaders gives Volley when it performs the request.
 */
package tm.kono.assistant.util.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * StringRequest whose headers are added with addHeader.
 */
public class CustomStringRequest extends StringRequest {

    /**
     * Empty until addHeader is called; putting a key twice replaces its earlier value.
     */
    private Map<String, String> mHeaders = new HashMap<>();

    public CustomStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}
