/*
 * Runs the sign-in entry screen: it plays a splash animation, posts a language and version request
 * for a code list to the backend, and connects a GoogleApiClient carrying the Plus API and five
 * scopes. When connecting fails, the ConnectionResult is kept, and two seconds later the sign-in
 * buttons and a four-page tutorial pager appear. Tapping sign-in launches the stored resolution,
 * and a successful result reconnects. On connect, a fresh sign-in fetches an access token, then a
 * server auth code, and registers the user with the backend; any other connect only refreshes the
 * stored access token and opens MainActivity if a KToken is stored. The flags mSignInClicked,
 * mIntentInProgress, isAfterGoogleSignIn and isReceivedToken are shared by the callbacks and reset
 * on the failure paths, so a later tap restarts the flow.
 */
package tm.kono.assistant;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.entry.PushEntry;
import tm.kono.assistant.service.ContactUpdateService;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.Utils;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

public class IntroActivity extends BaseActivity {

    private static final String TAG = IntroActivity.class.getName();
    /**
     * Request code for the sign-in resolution intent, started both from signInGoogleAccount and
     * from the connection-failed listener; onActivityResult reconnects on RESULT_OK.
     */
    private static final int REQUEST_CODE_SIGN_IN = 0;
    /**
     * Request code for the consent screen raised by UserRecoverableAuthException while fetching
     * the server code; an OK result carries the code in the "authtoken" extra.
     */
    private static final int REQUEST_CODR_RECOVERABLE = 1;
    /**
     * Request code handed to the Play services error dialog; onActivityResult answers any result
     * under it with a toast and a wipe of app data.
     */
    private static final int REQUEST_CODR_GOOGLEPLAYSERVICE_IS_NOT_AVAILABLE = 2;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last connection failure, or null before the first one. With null or no resolution,
     * signInGoogleAccount only closes the progress dialog.
     */
    private ConnectionResult mConnectionResult;
    /**
     * True from launching a resolution intent until its result arrives; while true, further
     * failures do not overwrite mConnectionResult.
     */
    private boolean mIntentInProgress;
    /**
     * Set when the user taps sign-in while disconnected. onConnected reads it to choose the full
     * token fetch over a plain refresh, then clears it.
     */
    private boolean mSignInClicked;
    /**
     * Set from getAccessToken's background work once a token returns; while true, onConnected
     * takes the refresh path even after a tap.
     */
    private boolean isReceivedToken = false;

    private CommonPreferenceManager mCommonPreferenceManager;

    private ViewPager mViewPager;
    private TutorialPagerAdapter mViewPagerAdapter;

    /**
     * Starts as an empty entry and is replaced only when the launching intent carries
     * "PUSH_ENTRY".
     */
    private PushEntry mPushEntry = new PushEntry();
    /**
     * The launching intent, kept so updateAccessToken can copy its other push extras into the
     * MainActivity intent.
     */
    private Intent mPushIntent;
    private boolean hasPushData = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the no-title feature has to come before setContentView, or Android rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);
        mContext = IntroActivity.this;
        // Created before the calls below, since sendTrackEvent, getWhatCodeListFromKona and the
        // token paths all read or write these preferences.
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        // 처음 구동 확인 해서 메쉬패널에 이벤트 등록
        sendTrackEvent();
        setIntroSplash();

        // 캘린더 읽기 전용 상태 설정
        Utils.setCalendarReadOnlyState(mContext);

        // 구글플레이스 서비스 설치되어있는지 확인
        checkGooglePlayServiceAvailable();

        // 코나서버에서 what code리스트를 가져온다.
        getWhatCodeListFromKona();

        // The client has to exist before the sign-in listener can run and before connect() further
        // down. The first connect normally ends in onConnectionFailed for a signed-out user, which
        // is what reveals the buttons.
        createGoogleApiClient();

        // 로그인 버튼 셋팅하고 하단 링크 셋팅
        setGoogleSignButton();
        setBottomLayout();

        // 구글 api client connect시킴 = 구글 계정인증
        mGoogleApiClient.connect();

        showTestToast("액티비티 시작과 동시에 커넥트 시도");

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // 푸시를 받고 들어온 경우 처리
        ////////////////////////////////////////////////////////////////////////////////////////////////
        if (getIntent().hasExtra("PUSH_ENTRY")) {
            // The cast assumes the extra was stored as a PushEntry; a different Serializable under
            // this key throws ClassCastException.
            mPushEntry = (PushEntry) getIntent().getSerializableExtra("PUSH_ENTRY");
            hasPushData = true;
            mPushIntent = getIntent();

            /////////////////////////////////////////////////////////
            // 푸시로 들어온 각각의 noti 를 삭제한다.
            ////////////////////////////////////////////////////////
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under the entry's sequence number, so the shade no
            // longer shows it once the app has opened from it.
            manager.cancel(mPushEntry.getSeq());
        }
    }

    /**
     * Any nonzero status means Play services is missing or unusable. getErrorDialog returns null
     * for codes the user cannot resolve, so the dialog is shown only when one exists. Its outcome
     * comes back under request code 2.
     */
    private void checkGooglePlayServiceAvailable() {
        final int ret;
        if ((ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext)) != 0) {
            try {
                // google play 서비스가 설치가 안되어 있으면, 다운받도록 유도한다.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(ret, (Activity) mContext, REQUEST_CODR_GOOGLEPLAYSERVICE_IS_NOT_AVAILABLE);
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendTrackEvent() {
        // 첫 구동 확인테스트 하는거임!
        if(mCommonPreferenceManager.isFirstAppRun()) {
            mCommonPreferenceManager.setFirstAppRun();
            ((KonoApplication) getApplication()).getMixpanelApi().track("First Run", new JSONObject());
        }
    }

    /**
     * Both links open SimpleWebviewActivity with a "web_url" and a "title_text" extra, each taken
     * from string resources.
     */
    private void setBottomLayout() {
        findViewById(R.id.privacy_policy_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mContext.getResources().getString(R.string.privacy_policy_link);
                Log.e(TAG, "url ==>> " + url);

                Intent intent = new Intent();
                intent.setClass(mContext, SimpleWebviewActivity.class);
                intent.putExtra("web_url", url);
                intent.putExtra("title_text", mContext.getResources().getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });

        findViewById(R.id.terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mContext.getResources().getString(R.string.terms_of_service_link);
                Log.e(TAG, "url ==>> " + url);

                Intent intent = new Intent();
                intent.setClass(mContext, SimpleWebviewActivity.class);
                intent.putExtra("web_url", url);
                intent.putExtra("title_text", mContext.getResources().getString(R.string.terms_of_use));
                startActivity(intent);
            }
        });
    }

    private void setGoogleSignButton() {
        findViewById(R.id.sign_in_button).setOnClickListener(mOnClickListener);
    }

    /**
     * The splash view's background must be an AnimationDrawable; any other drawable makes the cast
     * throw ClassCastException during onCreate.
     */
    private void setIntroSplash() {
        ImageView splash = (ImageView) findViewById(R.id.splash);
        AnimationDrawable splashAnimation = (AnimationDrawable) splash.getBackground();
        splashAnimation.start();
    }

    /**
     * The same five scopes appear again, space separated, in the token requests of
     * updateAccessToken, getAccessToken and getAccessTokenForBackend. Changing one list without
     * the others leaves the tokens covering different scopes than the connected client.
     */
    private void createGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .addApi(Plus.API)
                .addScope(new Scope(Scopes.PLUS_LOGIN))
                .addScope(new Scope("https://www.googleapis.com/auth/calendar"))
                .addScope(new Scope("https://www.googleapis.com/auth/contacts.readonly"))
                .addScope(new Scope("https://mail.google.com"))
                .addScope(new Scope("email"))
                .build();
    }

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int i) {
            // A suspended connection is reconnected right away, which leads to onConnected again,
            // or to onConnectionFailed.
            mGoogleApiClient.connect();
        }

        @Override
        public void onConnected(Bundle bundle) {
            showTestToast("구글 로그인 됨!");

            Log.e(TAG, "onConnected ==>> ");
            if (!Utils.isNetworkAvailable(mContext)) {
                Utils.showNetworkIsNotAvailableDialog(mContext, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!((Activity) mContext).isFinishing()) {
                            dialog.dismiss();
                            finish();
                        }
                    }
                });
            } else {
                mCommonPreferenceManager.setGoogleAccountName(Plus.AccountApi.getAccountName(mGoogleApiClient));

                // A launch-time connect has mSignInClicked false and goes to updateAccessToken.
                // After a tap with no token yet, for example mSignInClicked true and
                // isReceivedToken false, getAccessToken runs and the tap flag is cleared so later
                // reconnects only refresh.
                if (!isReceivedToken && mSignInClicked) {
                    showTestToast("로그인 후 액세스토큰 발급 시작");
                    getAccessToken();
                    mSignInClicked = false;
                } else {
                    showTestToast("로그인 후 액세스 토큰 업데이트 시작");
                    updateAccessToken();
                }
            }
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            showTestToast("구글 로그인 실패");

            /*
             * Google Play Services 에 연결하려 할 때 몇 가지 오류가 날 수 있습니다.
             * 문제를 해결할 수 있는 방법을 사용자가 해결할 수 있습니다.
             */
            if (!mIntentInProgress) {
                /*
                 * 실패에 대한 결과를 저장하고, Google Play Services 에 연결할 때 사용자가
                 * 로그인을 클릭했을 경우, resolving 을 시도하기위해 주요 노드를 해결해야합니다.
                 */
                mConnectionResult = connectionResult;
            }

            // Only a reconnect that follows a successful sign-in result relaunches the stored
            // resolution immediately; at launch the user must tap first.
            if (isAfterGoogleSignIn) {
                showTestToast("구글 사인인 했는데 fail 떨어져서 커넥션 재시도");
                try {
                    // If mConnectionResult is null or has no resolution, this line throws
                    // NullPointerException, which the last catch turns into the end of this retry
                    // flow.
                    startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), REQUEST_CODE_SIGN_IN, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    /*
                     * 그래서 무엇인가 잘못되었다. 그래서 onConnectionFailed 메서드를 다시
                     * 호출하려면 connect() 를 호출.
                     */
                    mGoogleApiClient.connect();
                } catch (NullPointerException e) {
                    // mConnectionResult can be null or carry no resolution, and getResolution()
                    // then yields null. Retrying would fail the same way, so the flow ends here and
                    // the sign-in button shows again.
                    isAfterGoogleSignIn = false;
                }
            }

            // The delayed reveal runs on every failure, not just the first. Each run builds a new
            // tutorial adapter, and the two-second wait lets the splash animation play before the
            // buttons show.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.facebook_sign_in_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

                    showTutorialViewPager();
                }
            }, 2000);
        }
    };

    /**
     * GoogleAuthUtil.getToken blocks and may not be called on the main thread, so the fetch runs
     * on a plain Thread and the result is handed back through runOnUiThread.
     */
    private void updateAccessToken() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String token = "";
                try {
                    String accountName = mCommonPreferenceManager.getGoogleAccountName();
                    // Falls back to the connected client's account name when preferences hold
                    // none, for example when onConnected was skipped.
                    if(accountName == null || accountName.length() == 0) {
                        accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    }

                    // The "oauth2:" prefix followed by space-separated scopes asks for an OAuth
                    // access token covering all five scopes.
                    token = GoogleAuthUtil.getToken(mContext, accountName, "oauth2:" + Scopes.PLUS_LOGIN + " "
                                    + "https://www.googleapis.com/auth/calendar" + " "
                                    + "https://www.googleapis.com/auth/contacts.readonly" + " "
                                    + "https://mail.google.com" + " "
                                    + "email"
                            );
                } catch (IOException transientEx) {
                    Log.e(TAG, transientEx.toString());
                    _testToast("액세스토큰 업데이트 > IOException");
                } catch (UserRecoverableAuthException e) {
                    Log.e(TAG, e.toString());
                    _testToast("액세스토큰 업데이트 > 오프라인액세스 승인받기");
                } catch (GoogleAuthException authEx) {
                    Log.e(TAG, authEx.toString());
                    _testToast("액세스토큰 업데이트 > GoogleAuthException");
                }

                // On any failure token is still "", and the earlier stored token is kept.
                final String receivedToken = token;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "@@@@updateAccessToken@@@@ token received ==>> " + (receivedToken != null && receivedToken.length() > 0));
                        // Only a non-empty token replaces the stored one. For example, a timeout
                        // leaves token as "" and the preference keeps its previous value.
                        if (receivedToken.length() > 0) {
                            mCommonPreferenceManager.setGoogleAccessToken(receivedToken);
                        }
                        showTestToast("액세스토큰 업데이트 결과(값이없으면 잘못된것임) > " + receivedToken);

                        Intent intent = new Intent();

                        // Navigation needs a stored KToken, which only the backend registration
                        // writes. Without one, the activity stays put and the user has to go
                        // through the sign-in button.
                        if (mCommonPreferenceManager.getKToken() != null && mCommonPreferenceManager.getKToken().length() > 0) {
                            intent.setClass(mContext, MainActivity.class);
                            // Push extras are forwarded only on this path. Registration in
                            // registerUserToKona opens MainActivity without them.
                            if (hasPushData) {
                                intent.putExtra("PUSH_ENTRY", mPushEntry);
                                // Each optional extra is copied under the same key it arrived
                                // with, and only when the launching intent had it.
                                if (mPushIntent.hasExtra("CONTENT_INTENT")) {
                                    intent.putExtra("CONTENT_INTENT", mPushIntent.getBooleanExtra("CONTENT_INTENT", false));
                                }

                                if (mPushIntent.hasExtra("ACTIOIN_TYPE")) {
                                    intent.putExtra("ACTIOIN_TYPE", mPushIntent.getStringExtra("ACTIOIN_TYPE"));
                                }
                            }

                            showTestToast("MainActivity 시작");
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            startActivity(intent);
                            finish();
                        } else {
                            showTestToast("ktoken이 없어서 액티비티 실행 못함,");
                        }
                    }
                });
            }

            // The body is empty, so the calls above leave only the Log.e output behind.
            private void _testToast(String s) {
            }
        });
        t.start();
    }

    /**
     * Runs for a fresh sign-in: it fetches an access token in the background and, when one
     * arrives, continues into getAccessTokenForBackend on the main thread.
     */
    private void getAccessToken() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String token = "";
                try {
                    String accountName = mCommonPreferenceManager.getGoogleAccountName();
                    Log.e(TAG, "accountName ==>> " + accountName);
                    Account account = new Account(accountName, "com.google");
                    token = GoogleAuthUtil.getToken(mContext, accountName, "oauth2:" + Scopes.PLUS_LOGIN + " "
                                    + "https://www.googleapis.com/auth/calendar" + " "
                                    + "https://www.googleapis.com/auth/contacts.readonly" + " "
                                    + "https://mail.google.com" + " "
                                    + "email"
                    );
                    // Reached only when getToken returned without throwing; every catch below
                    // leaves the flag unchanged and the token as "".
                    isReceivedToken = true;
                } catch (IOException transientEx) {
                    Log.e(TAG, transientEx.toString());
                    transientEx.printStackTrace();
                } catch (UserRecoverableAuthException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();

                    showTestToast("액세스 토큰 받다가 UserRecoverableAuthException 입셉션 발생 ");
                } catch (GoogleAuthException authEx) {
                    Log.e(TAG, authEx.toString());
                    authEx.printStackTrace();

                    showTestToast("액세스 토큰 받다가 Google Auth Exception 입셉션 발생 ");
                }
                return token;
            }

            @Override
            protected void onPostExecute(String s) {
                // Closes the progress dialog opened by the sign-in tap or by signInGoogleAccount.
                dismissProgressDialog();
                Log.e(TAG, "getAccessToken token received ==>> " + (s != null && s.length() > 0));
                showTestToast("액세스토큰 받음 :" + s);

                // An empty token resets all four flags, so the next tap runs the whole sign-in
                // again. A non-empty one is stored, since registerUserToKona sends the stored
                // value as OAUTH_TKN.
                if(s.isEmpty()) {
                    isReceivedToken = false;
                    mSignInClicked = false;
                    mIntentInProgress = false;
                    isAfterGoogleSignIn = false;
                } else {
                    mCommonPreferenceManager.setGoogleAccessToken(s);

                    // 서버에서 사용할 오프라인 액세스 토큰을 요청한다.
                    getAccessTokenForBackend();
                }
            }
        };
        task.execute();
    }


    /**
     * Asks for a one-time authorization code for the backend, not an access token, then hands a
     * non-empty code to registerUserToKona.
     */
    private void getAccessTokenForBackend() {
        showTestToast("오프라인액세스 토큰 요청시작");
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                showProgressLoadingDialog();
            }
            @Override
            protected String doInBackground(Void... params) {
                String token = "";
                try {
                    String accountName = mCommonPreferenceManager.getGoogleAccountName();
                    Log.e(TAG, "accountName ==>> " + accountName);

                    String app_id = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
                    // The "oauth2:server:client_id:<id>:api_scope:<scopes>" form makes getToken
                    // return a server auth code bound to that client id, instead of an access
                    // token.
                    token = GoogleAuthUtil.getToken(mContext, accountName, "oauth2:server:client_id:" + app_id + ":api_scope:" + Scopes.PLUS_LOGIN + " "
                                    + "https://www.googleapis.com/auth/calendar" + " "
                                    + "https://www.googleapis.com/auth/contacts.readonly" + " "
                                    + "https://mail.google.com" + " "
                                    + "email"
                    );
                    showTestToast("오프라인액세스 토큰 받은것 : " + token);
                } catch (IOException transientEx) {
                    Log.e(TAG, transientEx.toString());
                    transientEx.printStackTrace();
                    showTestToast("오프라인액세스 토큰 받다가 IOexception  ");
                } catch (UserRecoverableAuthException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();

                    // 오프라인 접근 허용을 사용자에게 요청한다.
                    showTestToast("오프라인액세스 토큰 받기위해 오프라인 접근허용 승인요청  ");
                    // Launches the consent screen, whose result comes back under request code 1.
                    // Token is still "" here, so onPostExecute also takes its empty branch; the
                    // consent result continues the flow separately through onActivityResult.
                    startActivityForResult(e.getIntent(), REQUEST_CODR_RECOVERABLE);
                } catch (GoogleAuthException authEx) {
                    Log.e(TAG, authEx.toString());
                    showTestToast("오프라인액세스 토큰 받다가 구글인증 에러남 ");
                    authEx.printStackTrace();
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                dismissProgressDialog();
                Log.e(TAG, "getAccessTokenBackend token received ==>> " + (token != null && token.length() > 0));
                showTestToast("오프라인키 받음(뒤에 토큰값없으면 에러) = " + token);

                // Registration runs only with a non-empty code. An empty one ends the flow here,
                // with the progress dialog closed and the flags reset so that signing in again
                // fetches the tokens again.
                if (token != null && token.length() > 0) {
                    registerUserToKona(token);
                } else {
                    isReceivedToken = false;
                    isAfterGoogleSignIn = false;
                }
            }
        };
        task.execute();
    }

    /**
     * Posts the account name as KID, the fixed provider "G", the server auth code and the stored
     * access token. Success stores the returned tokens and opens MainActivity; failure shows a
     * dialog whose confirm button wipes the app's data.
     */
    private void registerUserToKona(final String auth_code) {
        showTestToast("kona 한테 사용자등록 요청함");
        showTestToast("auth code : " + auth_code);

        showProgressDialog(getResources().getString(R.string.loading_progress_dialog_text));
        JSONObject jsonObject = new JSONObject();
        try {
            String kid = mCommonPreferenceManager.getGoogleAccountName() ;

            String idp = "G";

            String accessToken = mCommonPreferenceManager.getGoogleAccessToken();

            Log.e(TAG, "kid ==>> " + kid);
            Log.e(TAG, "idp ==>> " + idp);


            jsonObject.put("KID", kid);
            jsonObject.put("IDP", idp);
            jsonObject.put("AUTH_CODE", auth_code);
            jsonObject.put("OAUTH_TKN", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.service.example/v1/KID/register";
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showTestToast("코나에 사용자 등록 성공 ");

                Log.e(TAG, "regist ok user info");
                // optString yields "" for a missing key. A response without KTOKEN therefore
                // stores an empty KToken, and a later launch's updateAccessToken will not navigate
                // onward.
                String KToken = response.optString("KTOKEN");
                String Reissue = response.optString("REISSUE");

                mCommonPreferenceManager.setKToken(KToken);
                mCommonPreferenceManager.setReissue(Reissue);

                // kona 로 등록했음 idprovider = G 로 셋킹한다.
                mCommonPreferenceManager.setIDProvider("G");

                dismissProgressDialog();
                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                startActivity(intent);
                finish();
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showTestToast("코나에 사용자 등록 실패 ");
                dismissProgressDialog();
                error.printStackTrace();

                Log.e(TAG, "regist fail user info ERROR!!!!!!!!!!!!!!! ==>> ");
                AlertDialog dialog;
                AlertDialog.Builder builder;
                try {
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog));
                    builder.setMessage(mContext.getResources().getString(R.string.register_failed));
                    builder.setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!((IntroActivity) mContext).isFinishing()) {
                                dialog.dismiss();
                            }
                            ((ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                        }
                    });
                    dialog = builder.create();
                    // Showing a dialog on a finishing activity would fail to attach a window, so
                    // the dialog appears only while the activity is alive.
                    if (!((IntroActivity) mContext).isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        request.setShouldCache(false);
        // The headers carry whatever KID and KToken the preferences hold at that moment, before
        // this response stores the new KToken.
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Swaps the splash for the tutorial area and attaches a new four-page adapter. The first dot
     * is highlighted directly, since no page-selected event fires for the initial page.
     */
    private void showTutorialViewPager() {
        findViewById(R.id.splash).setVisibility(View.GONE);
        findViewById(R.id.layout_tutorial).setVisibility(View.VISIBLE);

        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPagerAdapter = new TutorialPagerAdapter(mContext);
        mViewPager.setAdapter(mViewPagerAdapter);

        updatePagerDot(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int index) {
                updatePagerDot(index);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
    }

    /**
     * Only the selected dot and its direct neighbours are restyled. For example, index 2 gives
     * dot2 the 717171 shape and dot1 and dot3 the 000000 shape, and leaves dot0 as it was.
     */
    private void updatePagerDot(int index) {
        ImageView dot0 = (ImageView)findViewById(R.id.pager_dot_0);
        ImageView dot1 = (ImageView)findViewById(R.id.pager_dot_1);
        ImageView dot2 = (ImageView)findViewById(R.id.pager_dot_2);
        ImageView dot3 = (ImageView)findViewById(R.id.pager_dot_3);

        if(index == 0) {
            dot0.setBackground(getResources().getDrawable(R.drawable.shape_circle_717171));
            dot1.setBackground(getResources().getDrawable(R.drawable.shape_circle_000000));

        } else if(index == 1) {
            dot0.setBackground(getResources().getDrawable(R.drawable.shape_circle_000000));
            dot1.setBackground(getResources().getDrawable(R.drawable.shape_circle_717171));
            dot2.setBackground(getResources().getDrawable(R.drawable.shape_circle_000000));

        } else if(index == 2) {
            dot1.setBackground(getResources().getDrawable(R.drawable.shape_circle_000000));
            dot2.setBackground(getResources().getDrawable(R.drawable.shape_circle_717171));
            dot3.setBackground(getResources().getDrawable(R.drawable.shape_circle_000000));

        } else if(index == 3) {
            dot2.setBackground(getResources().getDrawable(R.drawable.shape_circle_000000));
            dot3.setBackground(getResources().getDrawable(R.drawable.shape_circle_717171));

        }

    }


    /**
     * Has an empty body, so every showTestToast call in this class does nothing.
     */
    final void showTestToast(String msg) {
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sign_in_button:
                    if (!Utils.isNetworkAvailable(mContext)) {
                        Utils.showNetworkIsNotAvailableDialog(mContext, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!((Activity) mContext).isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    } else {
                        JSONObject properties = new JSONObject();
                        ((KonoApplication) getApplication()).getMixpanelApi().track("Google Sign-in", properties);

                        // When already connected, the default account is cleared and the client
                        // reconnected. mSignInClicked stays unset on this path, so the sign-in is
                        // only requested after the user taps again.
                        if (mGoogleApiClient.isConnected()) {
                            showTestToast("현재 구글 로그인 되있는 상태임, 로그인 버튼 눌렀음");
                            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                            mGoogleApiClient.disconnect();
                            mGoogleApiClient.connect();
                        } else {
                            showTestToast("현재 구글 로그인 안 되있는 상태임, 로그인 버튼 눌렀음");
                            // google api client not connected so we handle it
                            if (!mGoogleApiClient.isConnecting()) {
                                showProgressDialog("Sign in...");
                                mSignInClicked = true;
                                signInGoogleAccount();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private boolean isAfterGoogleSignIn = false;
    /**
     * Needs a failure recorded by onConnectionFailed; before the first failure arrives, a tap only
     * opens and closes the progress dialog.
     */
    private void signInGoogleAccount() {
        // 처음 구글 로그인 버튼을 눌렀을때는, 이곳으로 이동.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                showTestToast("구글한테 사인 요청함");
                startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), REQUEST_CODE_SIGN_IN, null, 0, 0, 0);
                showProgressLoadingDialog();
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, reconnecting produces a new
                // ConnectionResult through onConnectionFailed.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else {
            // 해결 방법이 없으면 진행 다이얼로그만 닫는다.
            dismissProgressDialog();
        }
    }

    /**
     * Set by the first back press and cleared two seconds later; a second press while it is set
     * leaves the screen.
     */
    private boolean isBackPressed = false;
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Every result closes the progress dialog, whatever the request code.
        dismissProgressDialog();

        // Check which request we are responding to
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // 구글 로그인 시도 후, onActivityResult 에서 responseCode가 RESULT_OK 일경우에는
            // 커넥션 다시 시작한다.
            // 그렇게 되면 onConnected 로 다시 들어오게 되는 것임.
            if (responseCode != RESULT_OK) {
                // 로그인 시도에 대한 실패.
                mSignInClicked = false;
                mIntentInProgress = false;

                showTestToast("구글 사인 취소");
            } else {
                // 로그인 시도에 대한 성공. 다시 connect 시킨다.
                mIntentInProgress = false;
                showTestToast("구글한테 사인성공 ");
                // isAfterGoogleSignIn is raised only when a new connect actually starts, so that
                // the failure listener can relaunch the resolution if this connect fails too.
                if (!mGoogleApiClient.isConnecting()) {
                    showTestToast("구글한테 사인성공했으니 커넥트 시도 ");
                    isAfterGoogleSignIn = true;
                    mGoogleApiClient.connect();
                }
            }
        } else if(requestCode == REQUEST_CODR_RECOVERABLE) {
            if(responseCode == RESULT_OK) {
                // 오프라인액세스 허용에 대한 요청값.
                /**
                 * 코나 서버에 사용자를 등록한다.
                 */
                String auth_code = intent.getExtras().getString("authtoken");
                dismissProgressDialog();

                showTestToast("서버용 authtoken 발급받음 : " + auth_code);
                Log.e(TAG, "RECOVERABLE_REQUEST_CODE auth_code received");
                registerUserToKona(auth_code);

            } else if(responseCode == RESULT_CANCELED) {
                // 사용자가 오프라인 액세스 승인을 취소한 경우
                mSignInClicked = false;
                mIntentInProgress = false;
                isAfterGoogleSignIn = false;
                isReceivedToken = false;
                mGoogleApiClient.disconnect();
                showTestToast("구글 사인 취소");
            }
        } else if(requestCode == REQUEST_CODR_GOOGLEPLAYSERVICE_IS_NOT_AVAILABLE) {
            // Reached for any result of the Play services dialog, and ends by wiping the app's
            // data.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.google_play_service_is_not_available), Toast.LENGTH_LONG).show();
            ((ActivityManager)mContext.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        }
    }

    /**
     * Parses json and returns the string under key, or null when parsing fails or the key is
     * absent, since getString throws JSONException for a missing key. For example, key "a" on
     * {"a":"b"} gives "b", and key "c" gives null.
     */
    public String trimMessage(String json, String key){
        String trimmedString;

        try{
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects only a connected client. onStart does not reconnect; connects happen in
        // onCreate, the sign-in button, onConnectionSuspended and the result handlers.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    /**
     * Sends the device language and the version stored for that language. A response without a
     * "result" key is stored as that language's code list; one with a "result" key changes
     * nothing.
     */
    private void getWhatCodeListFromKona() {
        JSONObject jsonObject = new JSONObject();
        try {
            String localeDefaultLanguage = Locale.getDefault().getLanguage();
            jsonObject.put("LANG", localeDefaultLanguage);
            jsonObject.put("VERSION", mCommonPreferenceManager.getWhatCodeVersion(localeDefaultLanguage));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "jsonObject.toString() ==>> " + jsonObject.toString());

        String url = String.format("https://api.service.example/v1/Code/What/get2", new CommonPreferenceManager(mContext).getGoogleAccessToken());

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if(jsonObject.has("result")) {
                    int resultCode = jsonObject.optInt("result");

                    // data가 리턴되지 않은 경우
                    switch (resultCode) {
                        default:
                            break;
                    }

                } else {
                    // result가 없는 경우 - 정상적
                    mCommonPreferenceManager.setWhatCodeList(jsonObject, Locale.getDefault().getLanguage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        }, true);
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }
    /**
     * Starts ContactUpdateService with a "command" extra. The first-update date is recorded only
     * while isFirstContactUpdate reports true.
     */
    private void startContactUpdateService() {
        Intent intent = new Intent("tm.kono.assistant.service.ContactUpdateService");
        intent.putExtra("command", "tm.kono.assistant.service.ContactUpdateService");
        intent.setClass(mContext, ContactUpdateService.class);
        startService(intent);

        if(mCommonPreferenceManager.isFirstContactUpdate()) {
            mCommonPreferenceManager.setLastContactUpdateDate();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // First press arms a two-second window. For example, presses at 0 s and 1.5 s leave the
        // screen, while a second press at 2.5 s only arms the window again.
        if (!isBackPressed) {
            isBackPressed = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;
                }
            }, 2000);
        } else {
            // With no calendar id stored, leaving the screen wipes the app's data first, which
            // also stops the process.
            if(mCommonPreferenceManager.getKonoCalendarId().isEmpty()) {
                ((ActivityManager)mContext.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Serves four tutorial pages, each an inflated layout whose image is looked up by name from
     * the page position.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        private Context context;

        public TutorialPagerAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent and then added to the container here, which destroyItem
            // undoes by removing the same view.
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_tutorial_pager_item, null);
            ImageView iv = (ImageView) view.findViewById(R.id.image_tutorial);

            // The name is built from the position, so position 2 looks up "img_tutorial_2";
            // getCount of 4 limits positions to 0 through 3.
            int resourceId = Utils.getResourceIdByName(context, "img_tutorial_" + String.valueOf(position));

            iv.setImageResource(resourceId);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            // instantiateItem returns the page view itself as its key object, so a plain identity
            // comparison matches a page to its view.
            return pager == obj;
        }


    }
}
