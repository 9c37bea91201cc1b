package tm.kono.assistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.KonoServer;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.VolleySingleton;

/**
 * Runs each test against a fresh stand-in server on 127.0.0.1, with a Google account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String ANN = "ann@example.com";
    protected static final String BO = "bo@example.com";

    protected KonoServer server;
    protected KonoApplication app;

    @Before
    public void startServer() throws Exception {
        server = KonoServer.start(0, new File("stubs/server/seed.json"));
        System.setProperty("kono.server", "http://127.0.0.1:" + server.port());
        // The request queue is app-wide and static: each test gets one bound to its own application.
        ReflectionHelpers.setStaticField(VolleySingleton.class, "mInstance", null);
        app = (KonoApplication) RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ANN, "com.google"));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("kono.server");
    }

    /** Runs the main looper until cond holds; the server answers on Volley's own threads. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers the account with the server and stores what sign-in stores, as IntroActivity does. */
    protected void signIn(String account) throws Exception {
        String token = GoogleAuthUtil.getToken(app, account, "oauth2:test");
        JSONObject body = new JSONObject().put("KID", account).put("IDP", "G")
                .put("AUTH_CODE", "code-" + account).put("OAUTH_TKN", token);
        JSONObject answer = post("/v1/KID/register", body, null);
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        prefs.setGoogleAccountName(account);
        prefs.setGoogleAccessToken(token);
        prefs.setKToken(answer.getString("KTOKEN"));
        prefs.setIDProvider("G");
    }

    /** A call to the server from outside the app, e.g. as a second user. */
    protected JSONObject post(String path, JSONObject body, String[] kidAndToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (kidAndToken != null) {
            c.setRequestProperty("X-Kona-KID", kidAndToken[0]);
            c.setRequestProperty("X-Kona-KTOKEN", kidAndToken[1]);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a second user straight with the server; returns its KID and KTOKEN. */
    protected String[] registerOther(String account) throws Exception {
        JSONObject answer = post("/v1/KID/register", new JSONObject().put("KID", account).put("IDP", "G")
                .put("AUTH_CODE", "code-" + account).put("OAUTH_TKN", "token-" + account), null);
        return new String[]{account, answer.getString("KTOKEN")};
    }

    /** Caches the what-code list for the device language as IntroActivity does on every launch. */
    protected void cacheWhatCodes() throws Exception {
        String lang = java.util.Locale.getDefault().getLanguage();
        JSONObject codes = post("/v1/Code/What/get2", new JSONObject().put("LANG", lang).put("VERSION", 0), null);
        new CommonPreferenceManager(app).setWhatCodeList(codes, lang);
    }

    /** Runs the app's regular sync into the local store and waits for its event update broadcast. */
    protected void syncLocalStore() {
        int[] updates = {0};
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                updates[0]++;
            }
        }, new android.content.IntentFilter("tm.kono.assistant.intent_action_event_update"));
        app.getCalendarSyncManager().regularSync();
        waitFor(() -> updates[0] > 0);
    }
}
