package tm.kono.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.common.Constants;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;
import tm.kono.assistant.util.network.CustomStringRequest;

/**
 * Signs in with a Google account through GoogleApiClient, fetches a plain access token and then a
 * server token, registers both with the backend, and opens MainActivity once that succeeds.
 */
public class SignUpActivity extends BaseActivity {

	private static final String TAG = SignUpActivity.class.getName();

	private GoogleApiClient mGoogleApiClient;
	private Context mContext;
	private CommonPreferenceManager mCommonPreferenceManager;

	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_SIGN_IN = 0;
	private static final int REQUEST_CODR_RECOVERABLE = 1;

	/* A flag indicating that a PendingIntent is in progress and prevents
	 * us from starting further intents.
	 */
	private boolean mIntentInProgress;

	/* Track whether the sign-in button has been clicked so that we know to resolve
	 * all issues preventing sign-in without waiting.
	 */
	private boolean mSignInClicked;
	private int retryCount = 0;

	/* Store the connection result from onConnectionFailed callbacks so that we can
	 * resolve them when the user clicks sign-in.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * Set when onConnected starts the token fetch, so later reconnects do not start a second one;
	 * cleared when a token fetch or the registration fails, so the next onConnected tries again.
	 */
	private boolean isReceivedToken = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(0, 0);

		mContext = this;

		setContentView(R.layout.activity_login);

		mCommonPreferenceManager = new CommonPreferenceManager(mContext);

		setGoogleSignButton();

		createGoogleApiClient();
	}

	private void setGoogleSignButton() {

		findViewById(R.id.sign_in_button).setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.sign_in_button:

				// A connected client already has an account; clearing the default account and
				// reconnecting makes Play services ask which account to use again.
				if (mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					mGoogleApiClient.disconnect();
					mGoogleApiClient.connect();
				} else {
					// Taps made while a connect attempt is running are ignored. Otherwise the
					// click is recorded so that later connection failures are resolved right away
					// instead of only stored.
					if (!mGoogleApiClient.isConnecting()) {

						showProgressDialog("Sign in...");
						mSignInClicked = true;
						signInGoogleAccount();

					}
				}

				break;
			}
		}
	};

	/* Creates a new Api Client */

	private void createGoogleApiClient() {

		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(mConnectionCallbacks)
				.addOnConnectionFailedListener(mOnConnectionFailedListener)
				.addApi(Plus.API)
				.addScope(
						new Scope(
								"https://www.googleapis.com/auth/plus.login"))
				.addScope(new Scope("https://www.googleapis.com/auth/calendar"))
				.addScope(
						new Scope(
								"https://www.googleapis.com/auth/contacts.readonly"))
				.addScope(new Scope("https://mail.google.com"))
				.addScope(new Scope("email")).build();
	}

	// Sign In


	private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {


		@Override
		public void onConnectionSuspended(int cause) {
			// Reconnects at once after a suspension; onConnected then skips the token fetch if a
			// token was already received.
			mGoogleApiClient.connect();
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			// We've resolved any connection errors.  mGoogleApiClient can be used to
			// access Google APIs on behalf of the user.
			
			mSignInClicked = false;

			// Both token requests and the registration body read this stored account name, so it
			// has to be saved before getAccessToken runs.
			mCommonPreferenceManager.setGoogleAccountName(Plus.AccountApi.getAccountName(mGoogleApiClient));

			if (!isReceivedToken) {

				isReceivedToken = true;
				getAccessToken();
				
			}

		}
	};

	private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// Failures that arrive while a resolution screen is open are ignored, so at most one
			// resolution intent runs at a time.
			if (!mIntentInProgress) {


				// Store the ConnectionResult so that we can use it later when the user clicks
				// 'sign-in'.
				mConnectionResult = result;

				if (mSignInClicked) {
					// The user has already clicked 'sign-in' so we attempt to resolve all
					// errors until the user is signed in, or they cancel.
					signInGoogleAccount();
				}
			}
		}
	};

	/**
	 * A helper method to resolve the current ConnectionResult error.
	 */
	private void signInGoogleAccount() {
		// With no stored failure, or one that has no resolution, there is nothing to show, so only
		// the progress dialog is closed.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				// Set before launching so that failures arriving while the resolution screen is
				// open do not start a second one.
				mIntentInProgress = true;
				startIntentSenderForResult(mConnectionResult.getResolution()
						.getIntentSender(), REQUEST_CODE_SIGN_IN, null, 0, 0, 0);
				showProgressLoadingDialog();
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		} else {
			dismissProgressDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		dismissProgressDialog();

		// A cancelled resolution clears mSignInClicked, so the next failure is only stored and not
		// resolved again. The client reconnects in either case to pick up the new state.
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			if (responseCode != RESULT_OK) {
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		} else if (requestCode == REQUEST_CODR_RECOVERABLE && responseCode != RESULT_OK) {
			// The user declined, so no server token came; the next onConnected fetches again.
			isReceivedToken = false;
		} else if (requestCode == REQUEST_CODR_RECOVERABLE && responseCode == RESULT_OK) {


			// code means the auth token 
			String auth_code = intent.getExtras().getString("authtoken");

			dismissProgressDialog();
			Log.e(TAG, "RECOVERABLE_REQUEST_CODE auth_code received");

			// Only reached when the user approved the recovery screen; the token it returns is
			// posted as AUTH_CODE.
			registerUserToKona(auth_code);


		}
	}

	// Get Google OAuth2 access token

	private void getAccessToken() {
		// GoogleAuthUtil.getToken() needs be called from background thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {



			@Override
			protected String doInBackground(Void... params) {

				// Stays empty when getToken throws, and onPostExecute then stops the flow.
				String token = "";

				try {
					String accountName = mCommonPreferenceManager.getGoogleAccountName();

					Log.e(TAG, "accountName ==>> " + accountName);

					Bundle bundle = new Bundle();

					bundle.putString("request_visible_actions", "http://schemas.google.com/AddActivity");

					// The "oauth2:" prefix followed by space-separated scopes asks for a plain
					// access token; the list matches the scopes the client was built with.
					String scope = "oauth2:"
							+ "https://www.googleapis.com/auth/plus.login" + " "
							+ "https://www.googleapis.com/auth/calendar" + " "
							+ "https://www.googleapis.com/auth/contacts.readonly" + " "
							+ "https://mail.google.com" + " "
							+ "email";

					token = GoogleAuthUtil.getToken(mContext, accountName, scope);

				} catch (IOException transientEx) {

					Log.e(TAG, transientEx.toString());
					transientEx.printStackTrace();

				} catch (UserRecoverableAuthException e) {

					Log.e(TAG, e.toString());
					e.printStackTrace();

				} catch (GoogleAuthException authEx) {
					// The call is not ever expected to succeed
					// assuming you have already verified that 
					// Google Play services is installed.

					Log.e(TAG, authEx.toString());
					authEx.printStackTrace();
				}

				return token;
			}

			@Override
			protected void onPostExecute(String token) {

				dismissProgressDialog();

				Log.e(TAG, "getAccessToken token received");

				// Without a token nothing is stored or sent; the next onConnected tries again.
				if (token.isEmpty()) {
					isReceivedToken = false;
					return;
				}

				mCommonPreferenceManager.setGoogleAccessToken(token);

				getAccessTokenForBackend();


			}

		};
		task.execute();
	}

	private void getAccessTokenForBackend() {
		// GoogleAuthUtil.getToken() needs be called from background thread.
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

					Bundle bundle = new Bundle();

					bundle.putString("request_visible_actions", "http://schemas.google.com/AddActivity");

					// The "oauth2:server:client_id:...:api_scope:" form asks for a one-time code
					// meant for a server rather than an access token; it is posted to the backend
					// as AUTH_CODE.
					String scope = "oauth2:server:"
							+ "client_id:"
							+ "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
							+ ":api_scope:"
					
							+ "https://www.googleapis.com/auth/plus.login" + " "
							+ "https://www.googleapis.com/auth/calendar" + " "
							+ "https://www.googleapis.com/auth/contacts.readonly" + " "
							+ "https://mail.google.com" + " "
							+ "email";


					token = GoogleAuthUtil.getToken(mContext, accountName, scope);

				} catch (IOException transientEx) {

					Log.e(TAG, transientEx.toString());
					transientEx.printStackTrace();
					isReceivedToken = false;

				} catch (UserRecoverableAuthException e) {
					// Recover (with e.getIntent())

					Log.e(TAG, e.toString());
					e.printStackTrace();

					// The recovery screen's result comes back in onActivityResult under
					// REQUEST_CODR_RECOVERABLE, and registration then continues from there.
					startActivityForResult(e.getIntent(),  REQUEST_CODR_RECOVERABLE);

				} catch (GoogleAuthException authEx) {
					// The call is not ever expected to succeed
					// assuming you have already verified that 
					// Google Play services is installed.

					Log.e(TAG, authEx.toString());
					authEx.printStackTrace();
					isReceivedToken = false;
				}

				return token;
			}

			@Override
			protected void onPostExecute(String token) {

				dismissProgressDialog();

				Log.e(TAG, "getAccessTokenBackend token received");

				// An empty token means getToken threw, so registration here is skipped. After a
				// recoverable error it goes on from onActivityResult instead.
				if (token != null && token.length() > 0) {

					registerUserToKona(token);
				}


			}

		};
		task.execute();
	}

	private void registerUserToKona(String auth_code) {

		showProgressDialog(getResources().getString(R.string.loading_progress_dialog_text));

		JSONObject jsonObject = new JSONObject();

		try {

			String kid = mCommonPreferenceManager.getGoogleAccountName();
			String idp = "G";
			String accessToken = mCommonPreferenceManager.getGoogleAccessToken();


			Log.e(TAG, "kid ==>> " + kid);
			Log.e(TAG, "idp ==>> " + idp);
			Log.e(TAG, "auth_code set");
			Log.e(TAG, "accessToken set");

			// KID is the Google account name, IDP "G" marks Google as the provider, AUTH_CODE is
			// the server token, and OAUTH_TKN is the access token stored earlier.
			jsonObject.put("KID", kid);
			jsonObject.put("IDP", idp);
			jsonObject.put("AUTH_CODE", auth_code);
			jsonObject.put("OAUTH_TKN", accessToken);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		CustomJsonObjectRequest jsonObjectRequest = 
				new CustomJsonObjectRequest(Request.Method.POST, 
						"https://api.signup-service.example/v1/KID/register",
						jsonObject,   
						new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						Log.e(TAG, "regist ok user info");

						JSONObject object = response;

						// optString gives "" for a missing key, so a response without KTOKEN or
						// REISSUE stores empty strings instead of throwing.
						String kToken = object.optString("KTOKEN");
						String reissue = object.optString("REISSUE");

						mCommonPreferenceManager.setKToken(kToken);
						mCommonPreferenceManager.setReissue(reissue);
						mCommonPreferenceManager.setIDProvider("G");

						dismissProgressDialog();

						{
							Intent intent = new Intent();
							intent.setClass(mContext, MainActivity.class);
							startActivity(intent);
							// finish() takes the sign-up screen off the back stack, so Back from
							// MainActivity does not return here.
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						dismissProgressDialog();
						// Tells the user, and lets the next onConnected fetch and register again.
						Toast.makeText(mContext, R.string.register_failed, Toast.LENGTH_LONG).show();
						isReceivedToken = false;

						error.printStackTrace();

						Log.e(TAG, "regist fail user info ERROR!!!!!!!!!!!!!!! ==>> ");

						Log.e(TAG, "error.networkResponse.data ==>> " + (error.networkResponse != null ? error.networkResponse.data : null));


						NetworkResponse response = error.networkResponse;
						if (response != null && response.data != null) {
							// Only a 400 with a body is parsed, and only its "message" field is
							// logged; other statuses end after the stack trace.
							switch (response.statusCode) {
							case Constants.SERVER_RESPONSE_CODE_BAD_REQUEST:

								String json = new String(response.data);
								json = trimMessage(json, "message");
								if (json != null) {

									Log.e(TAG, "json.toString() ==>> " + json.toString());

								}
								break;
							}
						}

					}
				});


		// Caching is turned off so that every registration attempt reaches the server.
		jsonObjectRequest.setShouldCache(false);

		VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
	}

	/**
	 * Returns the string under key, or null when json is not a JSON object or has no such key,
	 * because getString throws in that case.
	 */
	public String trimMessage(String json, String key){
		String trimmedString = null;

		try {
			JSONObject obj = new JSONObject(json);
			trimmedString = obj.getString(key);

		} catch(JSONException e){
			e.printStackTrace();
			return null;
		}

		return trimmedString;
	}


	private void sendUserInfoToKona(JSONObject userInfo) {

	}


	/*
	 * Get user profile information
	 */
	private void getUserProfileFromGoogle() {

		showProgressDialog(getResources().getString(R.string.loading_progress_dialog_text));


		CustomStringRequest stringRequest = 
				new CustomStringRequest(Request.Method.GET, 
						"https://www.googleapis.com/plus/v1/people/me",
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.e(TAG, "response ==>> " + response);


						try {
							JSONObject object = new JSONObject(response);

							sendUserInfoToKona(object);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						dismissProgressDialog();

					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();

						dismissProgressDialog();

					}
				}) ;


		// Reads the token stored by getAccessToken; if that token is empty, the header is just
		// "Bearer ".
		String accessToken = new CommonPreferenceManager(mContext).getGoogleAccessToken();

		String bearerToken = "Bearer " + accessToken;

		stringRequest.addHeader("Authorization", bearerToken);

		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);


	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting ends in either onConnected or onConnectionFailed. A failure is only resolved
		// once the sign-in button has been clicked.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			} 
		}
	}
}
