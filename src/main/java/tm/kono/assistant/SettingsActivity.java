/*
 * Builds a settings screen. onCreate loads the layout, creates the preference manager, then
 * setView wires each row in a fixed order. The language, time zone, distance and nuance rows read
 * their saved value from CommonPreferenceManager and show it. Tapping one opens a single-choice
 * dialog that updates the label, the cached field and the stored preference in one step. The home
 * and office rows each send a profile request during setup to fill their label and cached text,
 * which SetAsMyLocationDialog receives as its starting value. The shared listener posts the
 * address the user picks, and other rows launch activities, a share intent or a sign-out
 * confirmation.
 */
package tm.kono.assistant;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.dialog.SetAsMyLocationDialog;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

public class SettingsActivity extends BaseActivity {
    /**
     * These codes do two jobs: each is passed to SetAsMyLocationDialog and comes back as the
     * listener's type argument, where 1001 selects MY_HOME and 1002 selects MY_OFFICE.
     */
    private final static int REQUEST_PLACE_PICKER_HOME = 1001;
    private final static int REQUEST_PLACE_PICKER_OFFICE = 1002;

    private static final String TAG = SettingsActivity.class.getName();
    /**
     * The cached indices mirror the saved choice so a reopened dialog shows that item checked.
     * Each one is written in the same click handler that stores the preference, so the field and
     * the stored value stay in step.
     */
    private int nuanceIndex = 0;
    private int languageIndex = 0;
    /**
     * Written when a zone is picked, but the time zone dialog finds its checked row by matching
     * selectedTimeZone against the ID list, not by reading this index.
     */
    private int timeZoneIndex = 0;
    private int distanceTypeIndex = 0;
    /**
     * Holds a zone ID string as stored by the preference manager. It is compared with
     * TimeZone.getAvailableIDs() each time the dialog opens.
     */
    private String selectedTimeZone = "";
    /**
     * Set to the activity itself in onCreate. Every listener uses it for resources, dialogs,
     * intents and the Volley queue, so it must be assigned before setView runs.
     */
    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;
    private TextView mTimeZone;
    private TextView mLanguage;
    private TextView mNuance;
    private TextView mDistanceType;
    /**
     * Filled from the profile response at setup and handed to SetAsMyLocationDialog as its
     * starting text. It stays empty if the request fails, has not answered yet, or returns a null
     * field.
     */
    private String textHomeAddress = "";
    private String textOfficeAddress = "";
    
    /**
     * A single listener serves both the home and office dialogs; the type argument carries the
     * request code that tells them apart.
     */
    private SetAsMyLocationDialog.OnSetButtonClickListener mSetMyLocationClickListener = new SetAsMyLocationDialog.OnSetButtonClickListener() {
        @Override
        public void onClick(String address, final int type) {
            // The loading dialog shown here is dismissed in both the success and error callbacks,
            // so every outcome of the request clears it.
            showProgressLoadingDialog();
            
            JSONObject locationObject = new JSONObject();
            try {
                // If type matches neither code, TYPE is left out and the body carries only ADDR.
                if (type == REQUEST_PLACE_PICKER_HOME) {
                    locationObject.put("TYPE", "MY_HOME");
                } else if (type == REQUEST_PLACE_PICKER_OFFICE) {
                    locationObject.put("TYPE", "MY_OFFICE");
                }
                
                //  1001  : HOME_LOCATION
                //  1002  : OFFICE_LOCATION
                locationObject.put("ADDR", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "locationObject.toString() ==>> " + locationObject.toString());
            
            // The POST body looks like {"TYPE":"MY_HOME","ADDR":"<chosen text>"}. The reply is
            // expected to echo the saved location under LOCATION.
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                    Request.Method.POST, "https://api.scheduler.example/v1/KID/Profile/Location/setFromAddress", locationObject, 
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, "response.toString() ==>> " + response.toString());
                    
                    dismissProgressDialog();
                    
                    // type is final so this inner listener can read it; it picks which label the
                    // reply updates.
                    if (type == REQUEST_PLACE_PICKER_HOME) {
                        // Each part of the chain must hold before the label changes: LOCATION must
                        // be present and non-null, and inside it ADDR must be present and
                        // non-null. Otherwise the label keeps its current text. Only the label is
                        // set here; textHomeAddress keeps the value from the setup request.
                        if (response.has("LOCATION") && 
                                !response.isNull("LOCATION") &&
                                response.optJSONObject("LOCATION").has("ADDR") &&
                                !response.optJSONObject("LOCATION").isNull("ADDR")) {
                            TextView tv = (TextView) findViewById(R.id.home_name);
                            tv.setText(response.optJSONObject("LOCATION").optString("ADDR"));
                        }
                        
                    } else if (type == REQUEST_PLACE_PICKER_OFFICE) {
                        if (response.has("LOCATION") && 
                                !response.isNull("LOCATION") &&
                                response.optJSONObject("LOCATION").has("ADDR") &&
                                !response.optJSONObject("LOCATION").isNull("ADDR")) {
                            // Same checks as the home branch, applied to the office label.
                            TextView tv = (TextView) findViewById(R.id.work_name);
                            tv.setText(response.optJSONObject("LOCATION").optString("ADDR"));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the labels are left as they were and only the loading dialog is
                    // cleared.
                    error.printStackTrace();
                    dismissProgressDialog();
                }
            });
            // With caching off, Volley neither stores this response nor answers a later identical
            // request from its cache, so each save goes to the server.
            request.setShouldCache(false);
            // Both headers come from stored credentials and are attached before the request is
            // queued; the other requests in this class send the same pair.
            request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
            request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
            VolleySingleton.getInstance(mContext).addToRequestQueue(request);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext and mCommonPreferenceManager are set before setView because setAccountLayout
        // and the address requests use the manager without a null check.
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_settings);
        
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        
        setView();
    }

    /**
     * The address setup methods fire their profile requests during this call, so two requests go
     * out each time the activity is created. The remaining methods only bind labels and click
     * listeners.
     */
    private void setView() {
        setTitleButton();
        setAccountLayout();
        setHomeAddressLayout();
        setWorkAddressLayout();
        setNuanceLayout();
        setTimeZoneLayout();
        setDistanceTypeLayout();
        setLanguageLayout();
        setCalendarsLayout();
        setSendFeedbackLayout();
        setSignOutLayout();
        setNewsLayout();
        setAboutKonoLayout();
        setTellFriendAboutKono();
    }

    /**
     * Sends a plain-text ACTION_SEND intent with a fixed promotional message, letting the system
     * route it to an app that handles shared text.
     */
    private void setTellFriendAboutKono() {
        findViewById(R.id.tell_friend_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "KONO\nTHE SMART SCHEDULER\n" +
                        "Schedule meet-ups of any kind with Kono, the world’s best virtual assistant.\n\n" +
                        "http://scheduler.example");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                
            }
        });
    }
    
    /**
     * Opens CalendarVisibleListActivity; nothing is passed and no result is read back.
     */
    private void setCalendarsLayout() {
        findViewById(R.id.calendar_visible_change).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, CalendarVisibleListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The about, news and feedback rows share one pattern: a URL from a string resource and a
     * title from another resource go to SimpleWebviewActivity as the "web_url" and "title_text"
     * extras.
     */
    private void setAboutKonoLayout() {
        findViewById(R.id.about_kono).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mContext.getResources().getString(R.string.about_kono_link);
                Log.e(TAG, "url ==>> " + url);
                
                Intent intent = new Intent();
                intent.setClass(mContext, SimpleWebviewActivity.class);
                intent.putExtra("web_url", url);
                intent.putExtra("title_text", mContext.getResources().getString(R.string.about));
                startActivity(intent);
            }
        });
    }

    /**
     * Same web view launch as the about row, using the news link and the whats_new title.
     */
    private void setNewsLayout() {
        findViewById(R.id.whats_new_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mContext.getResources().getString(R.string.news_link);
                Log.e(TAG, "url ==>> " + url);
                
                Intent intent = new Intent();
                intent.setClass(mContext, SimpleWebviewActivity.class);
                intent.putExtra("web_url", url);
                intent.putExtra("title_text", mContext.getResources().getString(R.string.whats_new));
                startActivity(intent);
            }
        });
    }

    /**
     * Same web view launch again, using the feedback link and the send_feedback title.
     */
    private void setSendFeedbackLayout() {
        findViewById(R.id.send_feedback).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String url = mContext.getResources().getString(R.string.feedback_link);
                Log.e(TAG, "url ==>> " + url);
                
                Intent intent = new Intent();
                intent.setClass(mContext, SimpleWebviewActivity.class);
                intent.putExtra("web_url", url);
                intent.putExtra("title_text", mContext.getResources().getString(R.string.send_feedback));
                startActivity(intent);
            }
        });
    }

    private void setSignOutLayout() {
        findViewById(R.id.sign_out_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressLoadingDialog();
                
                // The confirmation appears 1000 ms after the tap, with the loading dialog still
                // showing behind it. OK, or backing out of the confirmation, dismisses that
                // loading dialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // There is no negative button, so the only ways out of this dialog are OK
                        // or cancelling it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(getResources().getString(R.string.setting_disconnect_alert_dialoge_text));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialogs are closed before the delayed clear is scheduled,
                                // so the screen is free of dialogs when the data wipe starts 500
                                // ms later.
                                dialog.dismiss();
                                
                                dismissProgressDialog();
                                
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // clearApplicationUserData exists only from API 19
                                        // (KITKAT). On earlier versions pressing OK just closes
                                        // the dialogs. The call wipes the app's stored data,
                                        // including the preferences read on this screen, and ends
                                        // the app's process.
                                        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) { 
                                            ((ActivityManager)mContext.getSystemService(
                                                    Context.ACTIVITY_SERVICE)).clearApplicationUserData(); 
                                        }
                                    }
                                }, 500);
                            }
                        });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissProgressDialog();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }, 1000);
            }
        });
    }

    private void setLanguageLayout() {
        mLanguage = (TextView) findViewById(R.id.language_text);
        // onCreate has already created the manager, so this check matters only if the method is
        // reached another way. The time zone, distance and nuance setups repeat it.
        if (mCommonPreferenceManager == null) {
            mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        }
        // The stored index is used directly as an array position, so it must lie within
        // R.array.language; for example, with three entries the valid range is 0 to 2.
        languageIndex = mCommonPreferenceManager.getSettingLanguageValue();
        final String [] language = mContext.getResources().getStringArray(R.array.language);
        mLanguage.setText(language[languageIndex]);
        
        findViewById(R.id.language_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.NewDialog);
                builder.setTitle(R.string.language);

                // The row checked on open is languageIndex. Picking an item applies it at once and
                // closes the dialog, with no separate confirm button.
                builder.setSingleChoiceItems(language, languageIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLanguage.setText(language[which]);
                        languageIndex = which;
                        mCommonPreferenceManager.setSettingLanguageValue(which);
                        dialog.dismiss();
                    }
                });
                // Cancel only closes the dialog; the label, the field and the stored preference
                // keep their previous values.
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setTimeZoneLayout() {
        mTimeZone = (TextView) findViewById(R.id.time_zone_text);
        if (mCommonPreferenceManager == null) {
            mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        }
        // The label shows the stored ID as-is, with no lookup against the available IDs.
        selectedTimeZone = mCommonPreferenceManager.getSettingTimeZoneValue();
        mTimeZone.setText(selectedTimeZone);
        
        findViewById(R.id.time_zone_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID list is fetched each time the dialog opens, and the matching position is
                // searched again each time.
                final String[] timezones = TimeZone.getAvailableIDs();
                // -1 leaves no row checked, which happens whenever the stored value is not a known
                // ID, such as an empty string. The loop does not break early, but IDs are unique,
                // so at most one match is found.
                int selectedIndex = -1;
                for (int i = 0; i < timezones.length; i++) {
                    String timeZone = timezones[i];
                    if (selectedTimeZone.equals(timeZone)) {
                        selectedIndex = i;
                    }
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.NewDialog);
                builder.setTitle(R.string.time_zone);

                // which indexes the same timezones array that is shown, so the zone ID string is
                // stored rather than a position. For example, picking row 5 stores timezones[5].
                builder.setSingleChoiceItems(timezones, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimeZone.setText(timezones[which]);
                        timeZoneIndex = which;
                        selectedTimeZone = timezones[which];
                        mCommonPreferenceManager.setSettingTimeZoneValue(timezones[which]);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setDistanceTypeLayout() {
        mDistanceType = (TextView) findViewById(R.id.distance_type_name);
        
        // This array fills the label at setup. The click handler loads its own copy under the same
        // name, which shadows this one.
        final String [] distanceTypeArray = mContext.getResources().getStringArray(R.array.distances_type);
        if (mCommonPreferenceManager == null) {
            mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        }
        // Used directly as a position in distances_type, so the stored value must lie within that
        // array's length.
        distanceTypeIndex = mCommonPreferenceManager.getSettingDistanceValue();
        mDistanceType.setText(distanceTypeArray[distanceTypeIndex]);
        
        findViewById(R.id.distance_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String [] distanceTypeArray = mContext.getResources().getStringArray(R.array.distances_type);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.NewDialog);
                builder.setTitle(R.string.distances);

                builder.setSingleChoiceItems(distanceTypeArray, distanceTypeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDistanceType.setText(distanceTypeArray[which]);
                        distanceTypeIndex = which;
                        mCommonPreferenceManager.setSettingDistanceValue(which);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setNuanceLayout() {
        mNuance = (TextView) findViewById(R.id.nuance_text);
        // The displayed names come from R.array.nuance, while the value saved for use elsewhere
        // comes from R.array.nuance_code at the same position. The two arrays must stay the same
        // length and order.
        final String [] nuance = mContext.getResources().getStringArray(R.array.nuance);
        if (mCommonPreferenceManager == null) {
            mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        }
        // Only the index is read back for display; the stored code is written on selection but
        // never read on this screen.
        int index = mCommonPreferenceManager.getSettingNuanceIndex();
        nuanceIndex = index;
        mNuance.setText(nuance[index]);
        
        findViewById(R.id.nuance_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.NewDialog);
                builder.setTitle(R.string.nuance);

                builder.setSingleChoiceItems(nuance, nuanceIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNuance.setText(nuance[which]);
                        nuanceIndex = which;
                        mCommonPreferenceManager.setSettingNuanceIndex(which);
                        // Two preferences are written together. For example, picking item 2 stores
                        // index 2 and nuance_code[2], so the label position and the code always
                        // refer to the same entry.
                        mCommonPreferenceManager.setSettingNuanceValue(
                                mContext.getResources().getStringArray(R.array.nuance_code)[nuanceIndex]);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setWorkAddressLayout() {
        // The click listener is bound first, then the current office address is requested, so the
        // row works before the reply arrives, just with an empty starting text.
        findViewById(R.id.my_work_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the cached office text, which is empty until the setup request has
                // answered. The dialog calls mSetMyLocationClickListener with the office code.
                SetAsMyLocationDialog dialog = new SetAsMyLocationDialog(mContext, mSetMyLocationClickListener,
                        REQUEST_PLACE_PICKER_OFFICE, textOfficeAddress);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Dims the activity behind the dialog to 70 percent. Touching outside the dialog
                // cancels it without calling the listener.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.7f);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        
        JSONObject jsonObject = new JSONObject();
        try {
            // Asks the profile endpoint for only the MY_OFFICE field; the body is
            // {"FIELDS":["MY_OFFICE"]}.
            jsonObject.put("FIELDS", new JSONArray(new String[] {"MY_OFFICE"}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "jsonObject.toString() ==>> " + jsonObject.toString());

        String url = String.format("https://api.scheduler.example/v1/KID/Profile/get",
                new CommonPreferenceManager(mContext).getGoogleAccessToken());
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "response.toString() ==>> " + response.toString());
                
                // isNull is true both when the key is missing and when it holds JSON null, so the
                // label is set only when an office entry is returned.
                if(!response.isNull("MY_OFFICE")) {
                    TextView tv = (TextView) findViewById(R.id.work_name);
                    tv.setText(response.optJSONObject("MY_OFFICE").optString("ADDR"));
                    
                    // The cache is read back from the label so it holds exactly the text shown,
                    // including an empty string when ADDR is absent, since optString then returns
                    // "".
                    textOfficeAddress = tv.getText().toString();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged: the label keeps its layout default and textOfficeAddress
                // stays empty.
                error.printStackTrace();
            }
        });
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Mirrors setWorkAddressLayout: it uses the MY_HOME field, the home_name label,
     * textHomeAddress and the home request code.
     */
    private void setHomeAddressLayout() {
        findViewById(R.id.my_home_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetAsMyLocationDialog dialog = new SetAsMyLocationDialog(mContext, mSetMyLocationClickListener,
                        REQUEST_PLACE_PICKER_HOME, textHomeAddress);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.7f);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is {"FIELDS":["MY_HOME"]}, so the reply is read under the MY_HOME key.
            jsonObject.put("FIELDS", new JSONArray(new String[] {"MY_HOME"}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "jsonObject.toString() ==>> " + jsonObject.toString());

        String url = String.format("https://api.scheduler.example/v1/KID/Profile/get",
                new CommonPreferenceManager(mContext).getGoogleAccessToken());
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "response.toString() ==>> " + response.toString());
                
                // The label and textHomeAddress change only when MY_HOME is present and non-null;
                // the cache then takes the label's text.
                if(!response.isNull("MY_HOME")) {
                    TextView tv = (TextView) findViewById(R.id.home_name);
                    tv.setText(response.optJSONObject("MY_HOME").optString("ADDR"));
                    
                    textHomeAddress = tv.getText().toString();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    private void setAccountLayout() {
        TextView tvGoogleAccount = (TextView) findViewById(R.id.google_account);
        // Shows the stored account name when the screen is built; it is not refreshed when the
        // user returns from AccountDetailActivity.
        tvGoogleAccount.setText(mCommonPreferenceManager.getGoogleAccountName());
        findViewById(R.id.google_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, AccountDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setTitleButton() {
        // The close button finishes the activity. Choices have already been saved on each
        // selection, so there is nothing left to commit.
        findViewById(R.id.top_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
