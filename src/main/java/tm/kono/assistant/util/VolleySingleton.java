package tm.kono.assistant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One RequestQueue for the whole app, plus an in-memory bitmap cache keyed by URL.
 * When the system property "kono.server" is set (e.g. http://127.0.0.1:8099), the scheme, host and
 * port of every request URL are replaced by it; unset, URLs are sent as they are.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;

    private RequestQueue mRequestQueue;
    private LruCache<String, Bitmap> mBitmapCache;

    private VolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = System.getProperty("kono.server");
                if (server == null || server.isEmpty()) {
                    return originalUrl;
                }
                int pathStart = originalUrl.indexOf('/', originalUrl.indexOf("://") + 3);
                return server + (pathStart < 0 ? "" : originalUrl.substring(pathStart));
            }
        }));
        // An eighth of the heap, counted in KB.
        mBitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public void addToRequestQueue(Request request) {
        mRequestQueue.add(request);
    }

    public boolean isBitmapCachedFromMemory(String url) {
        return mBitmapCache.get(url) != null;
    }

    public Bitmap getBitmapFromMemoryCached(String url) {
        return mBitmapCache.get(url);
    }

    public void putBitmapCacheToMemory(String url, Bitmap bitmap) {
        mBitmapCache.put(url, bitmap);
    }
}
