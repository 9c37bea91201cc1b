/*
 * Synchronises contacts into a Realm database in two passes that run one after the other. The
 * Google pass fetches the contacts feed over HTTP through Volley and upserts each entry by its
 * "id" into the service's main-thread Realm. Its callback then starts the device pass, which reads
 * local contacts on an AsyncTask and upserts them through its own Realm instance. Two boolean
 * flags record which passes have completed. stopService acts only once both are set: it records
 * the update in preferences, broadcasts a finish intent and stops the service.
 */
package tm.kono.assistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.common.Constants;
import tm.kono.assistant.model.ContactResponseParser;
import tm.kono.assistant.model.entry.ContactEntry;
import tm.kono.assistant.model.realm.Contact;
import tm.kono.assistant.model.realm.EmailAddress;
import tm.kono.assistant.model.realm.PhoneNumber;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomStringRequest;

/**
 * <pre>
 * Contact Update Service
 * 
 * </pre>
 */
public class ContactUpdateService extends Service {
	/** Log Tag */
	private static final String TAG = ContactUpdateService.class.getName();

	/** Context */
	private Context mContext;

	/** Realm */
	private Realm mRealm;

	/** Google Contact Update Finish */
	private boolean isFinishGoogleContactUpdate = false;

	/** Local Contact Update Finish */
	private boolean isFinishLocalContactUpdate = false;

	/** CommonPreferenceManager */
	private CommonPreferenceManager mCommonPreferenceManager;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The service itself is the context here; onStartCommand later replaces it with the
		// application context.
		mContext = this;
		mRealm = getRealm();
		mCommonPreferenceManager = new CommonPreferenceManager(mContext);
	}

	/**
	 * get Realm DB Instance
	 */
	private Realm getRealm() {
		return Realm.getInstance(mContext);
	}

	/**
	 * onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand ==>> ");
		mContext = getApplicationContext();
		// Closes the Realm opened in onCreate (or by an earlier start) and opens a fresh one, so
		// each start command works on a new main-thread instance.
		mRealm.close();
		mRealm = getRealm();
		mCommonPreferenceManager = new CommonPreferenceManager(mContext);
		// The intent and its extras must be non-null. A null intent, missing extras or a null
		// "command" value (the string switch) throws a NullPointerException.
		String command = intent.getExtras().getString("command");
		Log.e(TAG, "command ==>> " + command);

		// Only this one command value starts any work; any other value falls through and returns
		// without syncing.
		switch (command) {
		case "tm.kono.assistant.service.ContactUpdateService":
			Log.e(TAG, "isFinishGoogleContactUpdate ==>> " + isFinishGoogleContactUpdate);
			Log.e(TAG, "isFinishLocalContactUpdate ==>> " + isFinishLocalContactUpdate);

			// Work starts only while neither pass has completed in this service instance. After
			// the Google pass sets its flag, further starts do nothing.
			if (!isFinishGoogleContactUpdate && !isFinishLocalContactUpdate) {
				getGoogleContactList();
			}

			break;
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, so an
		// interrupted sync is not resumed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * stopService
	 */
	private void stopService() {
		// Both passes call this when they finish, but only the call that sees both flags true does
		// anything. Because the device pass is started from the Google callbacks, that is normally
		// the device pass's call.
		if (isFinishGoogleContactUpdate && isFinishLocalContactUpdate) {
			mCommonPreferenceManager.setLastContactUpdateDate();
			mCommonPreferenceManager.setFirstContactUpdate();

			// 動作完了 BroadCast送信
			Intent intent = new Intent();
			intent.setAction("tm.kono.assistant.intent_contact_update_finish");
			sendBroadcast(intent);

			// Service 終了
			stopSelf();
		}
	}

	/**
	 * getLocalContactList
	 */
	private void getLocalContactList() {
		// doInBackground runs off the main thread and does the parsing and database writes.
		// onPostExecute runs back on the main thread, where the flag is set and stopService is
		// checked.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				ArrayList<ContactEntry> contactEntryList = new ArrayList<ContactEntry>();
				Log.e(TAG, "create start contactEntryList LOCAL ==>> ");
				contactEntryList = ContactResponseParser.getLocalContactEntryList(mContext);
				Log.e(TAG, "create end contactEntryList LOCAL ==>> ");


				// A Realm instance may only be used and closed on the thread that opened it, so
				// this background thread opens its own instead of reusing the one from onCreate,
				// and closes it here.
				Realm realm = getRealm();
				realm.beginTransaction();

				Log.e(TAG, "insert start DB LOCAL ==>> ");

				// Each entry is upserted: it is looked up by "id", then updated if found or
				// created if not, all inside one transaction.
				for (int i=0; i<contactEntryList.size(); i++) {
					ContactEntry entry = contactEntryList.get(i);

					Contact queryContactResult = realm.where(Contact.class).equalTo("id", entry.getId()).findFirst();

					if(queryContactResult != null && queryContactResult.getId().length()>0) {
						// In the device pass, a scalar field is overwritten only when the new
						// value is non-null and non-empty. For example, a device entry without an
						// image link keeps the link stored earlier by the Google pass.
						queryContactResult.setDataType(Constants.DATA_TYPE_DEVICE);
						if(entry.getId() != null && !entry.getId().isEmpty())
							queryContactResult.setId(entry.getId());
						if(entry.getUpdated() != null && !entry.getUpdated().isEmpty())
							queryContactResult.setUpdated(entry.getUpdated());
						if(entry.getGivenName() != null && !entry.getGivenName().isEmpty())
							queryContactResult.setGivenName(entry.getGivenName());
						if(entry.getFamilyName() != null && !entry.getFamilyName().isEmpty())
							queryContactResult.setFamilyName(entry.getFamilyName());
						if(entry.getName() != null && !entry.getName().isEmpty())
							queryContactResult.setName(entry.getName());
						if(entry.getImageLink() != null && !entry.getImageLink().isEmpty())
							queryContactResult.setImageLink(entry.getImageLink());

						// The new child objects are created first. Then the old EmailAddress
						// objects are deleted from the database, not just unlinked, and the new
						// list is assigned. An entry with no addresses leaves the stored list
						// untouched.
						if(entry.getEmailAddress() != null && entry.getEmailAddress().size() > 0) {
							RealmList<EmailAddress> emailList = new RealmList<>();
							for(String emailAddress : entry.getEmailAddress()) {
								EmailAddress e = realm.createObject(EmailAddress.class);
								e.setEmailAddress(emailAddress);
								emailList.add(e);
							}
							queryContactResult.getEmailAddressList().deleteAllFromRealm();
							queryContactResult.setEmailAddressList(emailList);
						}

						if(entry.getPhoneNumberText() != null && entry.getPhoneNumberText().size() > 0) {
							RealmList<PhoneNumber> phoneNumberList = new RealmList<>();
							for(String phoneNumber : entry.getPhoneNumberText()) {
								PhoneNumber p = realm.createObject(PhoneNumber.class);
								p.setPhoneNumber(phoneNumber);
								phoneNumberList.add(p);
							}
							// Same replace-only-when-present rule as the email list: stale
							// PhoneNumber rows are deleted before the new list is set.
							queryContactResult.getPhoneNumberList().deleteAllFromRealm();
							queryContactResult.setPhoneNumberList(phoneNumberList);
						}
					} else {
						// New records get the device data type. Fields whose values are null or
						// empty are simply left unset.
						Contact contactRecord = realm.createObject(Contact.class);
						contactRecord.setDataType(Constants.DATA_TYPE_DEVICE);
						if(entry.getId() != null && !entry.getId().isEmpty())
							contactRecord.setId(entry.getId());
						if(entry.getUpdated() != null && !entry.getUpdated().isEmpty())
							contactRecord.setUpdated(entry.getUpdated());
						if(entry.getGivenName() != null && !entry.getGivenName().isEmpty())
							contactRecord.setGivenName(entry.getGivenName());
						if(entry.getFamilyName() != null && !entry.getFamilyName().isEmpty())
							contactRecord.setFamilyName(entry.getFamilyName());
						if(entry.getName() != null && !entry.getName().isEmpty())
							contactRecord.setName(entry.getName());
						if(entry.getImageLink() != null && !entry.getImageLink().isEmpty())
							contactRecord.setImageLink(entry.getImageLink());

						if(entry.getEmailAddress() != null && entry.getEmailAddress().size() > 0) {
							RealmList<EmailAddress> emailList = new RealmList<>();
							for(String emailAddress : entry.getEmailAddress()) {
								EmailAddress e = realm.createObject(EmailAddress.class);
								e.setEmailAddress(emailAddress);
								emailList.add(e);
							}
							contactRecord.setEmailAddressList(emailList);
						}

						if(entry.getPhoneNumberText() != null && entry.getPhoneNumberText().size() > 0) {
							RealmList<PhoneNumber> phoneNumberList = new RealmList<>();
							for(String phoneNumber : entry.getPhoneNumberText()) {
								PhoneNumber p = realm.createObject(PhoneNumber.class);
								p.setPhoneNumber(phoneNumber);
								phoneNumberList.add(p);
							}
							contactRecord.setPhoneNumberList(phoneNumberList);
						}
					}
				}

				// Commit must come before close; closing this thread-local instance after the loop
				// releases it on the same background thread that opened it.
				realm.commitTransaction();
				realm.close();

				Log.e(TAG, "insert end DB LOCAL ==>> ");

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Set on the main thread in onPostExecute, the same thread that reads both flags
				// in stopService.
				isFinishLocalContactUpdate = true;

				stopService();
			}

		};

		task.execute();
	}

	/**
	 * getGoogleContactList
	 */
	private void getGoogleContactList() {
		// max-results=2500 caps how many contacts one request returns, and alt=json asks for a
		// JSON body, which the listener parses with JSONObject.
		String url = "https://www.google.com/m8/feeds/contacts/default/full?max-results=2500&alt=json";

		// リクエスト
		CustomStringRequest request = new CustomStringRequest(
				Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);

							ArrayList<ContactEntry> contactEntryList = new ArrayList<ContactEntry>();
							contactEntryList.addAll(ContactResponseParser.getGoogleContactEntryList(mContext, jsonObject));

							// Reopens the shared Realm on the main thread before writing, since
							// this callback runs later than onStartCommand.
							mRealm.close();
							mRealm = getRealm();
							mRealm.beginTransaction();

							Log.e(TAG, "insert start DB GOOGLE==>> ");

							for (int i=0; i<contactEntryList.size(); i++) {
								ContactEntry entry = contactEntryList.get(i);

								Contact queryContactResult = mRealm.where(Contact.class).equalTo("id", entry.getId()).findFirst();

								// Unlike the device pass, the Google pass overwrites every scalar
								// field with whatever the entry holds, even empty values. Email
								// and phone lists still follow the replace-only-when-present rule.
								if(queryContactResult != null && queryContactResult.getId().length()>0) {

									queryContactResult.setDataType(Constants.DATA_TYPE_GOOGLE);
									queryContactResult.setId(entry.getId());
									queryContactResult.setUpdated(entry.getUpdated());
									queryContactResult.setGivenName(entry.getGivenName());
									queryContactResult.setFamilyName(entry.getFamilyName());
									queryContactResult.setName(entry.getName());
									queryContactResult.setImageLink(entry.getImageLink());

									if(entry.getEmailAddress() != null && entry.getEmailAddress().size() > 0) {
										RealmList<EmailAddress> emailList = new RealmList<EmailAddress>();
										for(String emailAddress : entry.getEmailAddress()) {
											EmailAddress e = mRealm.createObject(EmailAddress.class);
											e.setEmailAddress(emailAddress);
											emailList.add(e);
										}
										queryContactResult.getEmailAddressList().deleteAllFromRealm();
										queryContactResult.setEmailAddressList(emailList);
									}

									if(entry.getPhoneNumberText() != null && entry.getPhoneNumberText().size() > 0) {
										RealmList<PhoneNumber> phoneNumberList = new RealmList<PhoneNumber>();
										for(String phoneNumber : entry.getPhoneNumberText()) {
											PhoneNumber p = mRealm.createObject(PhoneNumber.class);
											p.setPhoneNumber(phoneNumber);
											phoneNumberList.add(p);
										}
										queryContactResult.getPhoneNumberList().deleteAllFromRealm();
										queryContactResult.setPhoneNumberList(phoneNumberList);
									}
								} else {
									// New Google records are created with the Google data type;
									// the device pass later switches a matching record to the
									// device type.
									Contact contactRecord = mRealm.createObject(Contact.class);

									contactRecord.setDataType(Constants.DATA_TYPE_GOOGLE);
									contactRecord.setId(entry.getId());
									contactRecord.setUpdated(entry.getUpdated());
									contactRecord.setGivenName(entry.getGivenName());
									contactRecord.setFamilyName(entry.getFamilyName());
									contactRecord.setName(entry.getName());
									contactRecord.setImageLink(entry.getImageLink());

									if(entry.getEmailAddress() != null && entry.getEmailAddress().size() > 0) {
										RealmList<EmailAddress> emailList = new RealmList<EmailAddress>();
										for(String emailAddress : entry.getEmailAddress()) {
											EmailAddress e = mRealm.createObject(EmailAddress.class);
											e.setEmailAddress(emailAddress);
											emailList.add(e);
										}
										contactRecord.setEmailAddressList(emailList);
									}

									if(entry.getPhoneNumberText() != null && entry.getPhoneNumberText().size() > 0) {
										RealmList<PhoneNumber> phoneNumberList = new RealmList<PhoneNumber>();
										for(String phoneNumber : entry.getPhoneNumberText()) {
											PhoneNumber p = mRealm.createObject(PhoneNumber.class);
											p.setPhoneNumber(phoneNumber);
											phoneNumberList.add(p);
										}
										contactRecord.setPhoneNumberList(phoneNumberList);
									}
								}
							}

							// The transaction is committed but mRealm stays open; onStartCommand,
							// a later response or onDestroy closes it.
							mRealm.commitTransaction();

							Log.e(TAG, "insert end DB GOOGLE==>> ");

						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "e.getMessage() ==>> " + e.getMessage());

							// Rolls back only if a transaction was actually begun, so a
							// JSONException thrown before beginTransaction needs no rollback.
							if(mRealm != null && mRealm.isInTransaction()) {
								mRealm.cancelTransaction();
							}
						}

						// After success or a JSONException, the Google pass counts as done and the
						// device pass starts. Other exception types skip this line.
						isFinishGoogleContactUpdate = true;
						getLocalContactList();
					}
				}, new Response.ErrorListener() {
			// On a network error the Google pass also counts as finished, so the local pass
			// still runs and the finish broadcast is sent.
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// On a network error the Google pass also counts as finished, so the local pass
				// still runs and the finish broadcast is sent.
				isFinishGoogleContactUpdate = true;
				getLocalContactList();
			}
		});

		//OAuthトークンを入れる
		request.addHeader("Authorization", "Bearer " + mCommonPreferenceManager.getGoogleAccessToken());
		// The feed is requested with the bearer token from preferences, set above, and with
		// protocol version header 3.0.
		request.addHeader("GData-Version", "3.0");

		// The request is queued asynchronously. Volley delivers onResponse or onErrorResponse
		// later on the main thread, which is what lets them use mRealm.
		VolleySingleton.getInstance(mContext).addToRequestQueue(request);
	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy ==>> ");

		// Only the main-thread Realm is closed here; the background instance is always closed
		// inside doInBackground.
		if(mRealm != null)
			mRealm.close();

		super.onDestroy();
	}

	/**
	 * onBind
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "onBind ==>> ");
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
}
