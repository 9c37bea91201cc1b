/*
 * Lets a caller attach HTTP headers to a Volley image request: addHeader fills a map that
 * getHeaders returns when Volley performs the request, so headers should be added before the
 * request is queued.
 */
package tm.kono.assistant.util.network;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * ImageRequest whose headers are added with addHeader.
 */
public class CustomImageRequest extends ImageRequest {

    /**
     * Starts empty, so a request without addHeader calls sends no extra headers; a repeated key
     * keeps only its last value.
     */
    private Map<String, String> mHeaders = new HashMap<>();

    public CustomImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                              Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}
