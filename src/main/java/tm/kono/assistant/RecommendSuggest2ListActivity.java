/*
 * Shows a list of suggested time slots with places, parsed from the "response" intent extra, and
 * lets the user check slots, move a slot on a three-day calendar or pick another place for it.
 * When the user is done, it posts the checked slots as an invitation or an event. Each page change
 * flips mViewFlipper, shows the target panel and hides the others. mViewMode records the current
 * page, and the shared bottom back and next buttons branch on it. Both list adapters and the edit
 * pages read and write the same Suggest2ResponseEntry objects in mSuggest2ResponseList, and
 * mSelectedSuggestIndex names the row being edited. Home and office popups and dialogs post an
 * address to the profile location endpoint. The dialog path then rewrites the matching location
 * entries.
 */
package tm.kono.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.common.Constants;
import tm.kono.assistant.custom.DateTimeInterpreter;
import tm.kono.assistant.custom.ExpandableLayout;
import tm.kono.assistant.custom.FloatingWeekView;
import tm.kono.assistant.custom.FloatingWeekViewEvent;
import tm.kono.assistant.custom.GlideCircleTransform;
import tm.kono.assistant.dialog.SetAsMyLocationDialog;
import tm.kono.assistant.dialog.UserDetailDialog;
import tm.kono.assistant.model.CalendarEventUtils;
import tm.kono.assistant.model.RecommendSuggestResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.LocationListEntry;
import tm.kono.assistant.model.entry.PlaceEntry;
import tm.kono.assistant.model.entry.Suggest2ResponseEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.Utils;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomImageRequest;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

public class RecommendSuggest2ListActivity extends BaseActivity {
    private static final String TAG = RecommendSuggest2ListActivity.class.getName();
    /**
     * Request code for opening PlaceSearchDialogActivity from a row. onNewIntent reuses it so that
     * a newly added row's place goes through the same onActivityResult branch.
     */
    private static final int REQUEST_CODE_EDIT_PLACE = 1001;

    private Context mContext;
    private ViewFlipper mViewFlipper;
    private TextSwitcher mTextSwitcher;
    /**
     * Holds the home or office popup so that the button listeners built in showKonoPopup can
     * dismiss it. Each call to showKonoPopup replaces it with a new window.
     */
    private PopupWindow konoPopupWindow;

    private TextView textBottomNextButton;

    private CommonPreferenceManager mCommonPreferenceManager;

    private ListView mListView;
    private Suggest2ExpandableListAdapter mAdapter;

    /**
     * Entries picked before this screen, read from the "selectedWhatWhoEntry" extra. WHAT and
     * UNKNOWN_WHAT entries give the title text. WHO entries give the invitees, the profile row and
     * the WHO field of the request.
     */
    private ArrayList<WhatWhoEntry> mSelectedWhatWhoList = new ArrayList<>();
    /**
     * Rebuilt from the checked rows by checkSendInvitation each time next is pressed on the list
     * page. showSendInvitationLayout and sendInvitation read it, so they only see selections made
     * before the last press of next.
     */
    private ArrayList<Suggest2ResponseEntry> mSelectedSuggestResponseList = new ArrayList<>();
    /**
     * Suggestion rows parsed from the "response" extra. Suggest2ExpandableListAdapter is given
     * this same list object, so changes to an entry here show after mAdapter.notifyDataSetChanged,
     * and an index here equals the adapter position.
     */
    private ArrayList<Suggest2ResponseEntry> mSuggest2ResponseList = new ArrayList<>();
    /**
     * Busy events from the device calendar and the local database, refilled by getEvents on each
     * calendar visit. mMonthChangeListener turns them into background blocks.
     */
    private ArrayList<EventDataEntry> mEventList = new ArrayList<>();

    private LinearLayout layoutSuggestList;
    private LinearLayout layoutCalendar;
    private LinearLayout layoutLocationList;
    private ScrollView layoutSendInvitation;

    private Animation mAnimSlideLeftOut;
    private Animation mAnimSlideLeftIn;
    private Animation mAnimSlideRightOut;
    private Animation mAnimSlideRightIn;
    private FloatingWeekView mWeekView;
    private PopupWindow popupWindow;

    /**
     * Cleared each time the list page is shown. mMonthChangeListener adds the editable chosen
     * block only while this is false and then sets it, so each calendar visit adds the block once.
     */
    private boolean isChosenEvent = false;
    private boolean isExpanded = false;
    /**
     * True until the first recommendation text is replaced. While it is true,
     * setKonoRecommendTextLayout shows the highlighted recommendation string, and the delayed swap
     * in selectVisibleLayout checks it before writing the count text. Opening any other page and
     * every selection change set it to false.
     */
    private boolean isKonoRecommendationText = true;
    
    private int mCurrentLayoutType = -1;
    /**
     * Row being edited on the calendar or location page, and -1 while the list page is shown. The
     * calendar listener and the save buttons of both edit pages index mSuggest2ResponseList with
     * it, so they rely on selectVisibleLayout having stored a valid row first.
     */
    private int mSelectedSuggestIndex = -1;
    
    private EditText mEditInvitationMessage;
    private TextView mTextSubject;

    private ListView mLocationListView;
    private Suggest2LocationListAdapter mLocationAdapter;

    /**
     * Supplies the blocks that the week view shows for a year and month. Each non-all-day event in
     * mEventList whose start falls in that year and month becomes a translucent block. Its id is
     * the hash of its event id, so two events with the same id share an id.
     */
    private FloatingWeekView.MonthChangeListener mMonthChangeListener = new FloatingWeekView.MonthChangeListener() {
        @Override
        public List<FloatingWeekViewEvent> onMonthChange(int newYear, int newMonth) {
            List<FloatingWeekViewEvent> events = new ArrayList<FloatingWeekViewEvent>();
            for (EventDataEntry eventDataEntry : mEventList) {

                DateTime startDt = new DateTime(eventDataEntry.getStartDtm());
                // Only the start month is compared. An event that starts in one month and ends in
                // the next is returned only when the view asks for the month it starts in.
                if (startDt.getYear() == newYear && startDt.getMonthOfYear() == newMonth && !eventDataEntry.isAllDay()) {
                    Calendar startTime = startDt.toGregorianCalendar();
                    DateTime endDt = new DateTime(eventDataEntry.getEndDtm());
                    Calendar endTime = endDt.toGregorianCalendar();

                    FloatingWeekViewEvent event = new FloatingWeekViewEvent(eventDataEntry.getGoogleEventId().hashCode(), eventDataEntry.getTitle(), startTime, endTime);
                    event.setColor(Color.parseColor("#15000000"));
                    events.add(event);
                }
            }

            // Only the first month list returned after isChosenEvent is cleared contains the
            // chosen block. Later requests, including those for other months, leave it out. On
            // save, its dragged times are read back through getChosenEvent.
            if (!isChosenEvent) {
                DateTime startDtm = new DateTime(mSuggest2ResponseList.get(mSelectedSuggestIndex).getStartDtm());
                DateTime endDtm = new DateTime(mSuggest2ResponseList.get(mSelectedSuggestIndex).getEndDtm());

                Calendar startTime = startDtm.toGregorianCalendar();
                Calendar endTime = endDtm.toGregorianCalendar();

                // The chosen block gets a fixed id and a fixed name. Its start and end come from
                // the selected row, so mSelectedSuggestIndex must be a valid row whenever the view
                // asks for events.
                FloatingWeekViewEvent.Chosen chosenEvent = new FloatingWeekViewEvent.Chosen(4, "core dumped", startTime, endTime);
                chosenEvent.setColor(Color.parseColor("#c8c8c8"));
                events.add(chosenEvent);
                isChosenEvent = true;
            }
            return events;
        }
    };

    /**
     * Holds one of the VIEW_MODE_ values. The bottom back and next handlers branch on it.
     * selectVisibleLayout flips back to the list only when the mode is not already
     * VIEW_MODE_SUGGEST_LIST, which is why the first call from onCreate does not flip.
     */
    private int mViewMode = 0;

    private int expandedIndex = -1;

    /**
     * Only showSendInvitationLayout enters VIEW_MODE_SEND_INVITATION. selectVisibleLayout sets the
     * other three modes. These values differ from the LAYOUT_ constants below.
     */
    private static final int VIEW_MODE_SUGGEST_LIST = 0;
    private static final int VIEW_MODE_SEND_INVITATION = 1;
    private static final int VIEW_MODE_LOCATION_LIST = 2;

    private static final int VIEW_MODE_CALENDAR = 3;

    /**
     * Receives the address typed into SetAsMyLocationDialog and posts it to the profile location
     * endpoint with a MY_HOME or MY_OFFICE type. Only a successful response calls
     * updateListAddressData to rewrite the list. On an error the progress dialog closes and no
     * entry changes.
     */
    private SetAsMyLocationDialog.OnSetButtonClickListener mSetMyLocationClickListener = new SetAsMyLocationDialog.OnSetButtonClickListener() {
        @Override
        public void onClick(String address, final int type) {
            showProgressLoadingDialog();

            JSONObject locationObject = new JSONObject();
            try {
                // If the type matches neither dialog constant, no TYPE key is added and the body
                // carries only ADDR.
                if (type == SetAsMyLocationDialog.TYPE_HOME) {
                    locationObject.put("TYPE", "MY_HOME");
                } else if (type == SetAsMyLocationDialog.TYPE_WORK) {
                    locationObject.put("TYPE", "MY_OFFICE");
                }
                locationObject.put("ADDR", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "locationObject.toString() ==>> " + locationObject.toString());

            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/KID/Profile/Location/setFromAddress", locationObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, "response.toString() ==>> " + response.toString());
                    dismissProgressDialog();

                    // Dialog types 1001/1002 map to the list's home (4) and office (5) types
                    updateListAddressData(type == SetAsMyLocationDialog.TYPE_HOME ? 4 : type == SetAsMyLocationDialog.TYPE_WORK ? 5 : type, address);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    dismissProgressDialog();
                }
            });
            // Caching is turned off and the stored account id and token headers are added before
            // queueing. Every POST in this class repeats this setup.
            request.setShouldCache(false);
            request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
            request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());

            VolleySingleton.getInstance(mContext).addToRequestQueue(request);
        }
    };

    /**
     * Arguments to selectVisibleLayout. They are not VIEW_MODE_ values: LAYOUT_CALENDAR is 1 while
     * VIEW_MODE_CALENDAR is 3, so the two sets must not be swapped.
     */
    private static final int LAYOUT_SUGGEST_LIST = 0;
    private static final int LAYOUT_CALENDAR = 1;
    private static final int LAYOUT_LOCATION_LIST = 2;


    private LinearLayout layoutSuggestSendInvitationBottom;

    /**
     * Rows of the location page, rebuilt by showLocationSuggestList. Suggest2LocationListAdapter
     * is given this same object, so its check changes land here.
     */
    private ArrayList<LocationListEntry> mLocationListArrayList = new ArrayList<>();

    /**
     * The order matters. Both lists are filled from the intent before setView, because setView
     * builds the list adapter and the title text from them. selectVisibleLayout runs after
     * setView, because it uses the flipper, the bottom button and the panels that setView looks
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = RecommendSuggest2ListActivity.this;

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        setContentView(R.layout.activity_recommend_suggest2_list);

        String response = getIntent().getStringExtra("response");
        mSuggest2ResponseList = RecommendSuggestResponseParser.getRecommendSuggest2List(response);

        // This extra is required, since the loops in setView and later methods iterate this list
        // without a null check.
        mSelectedWhatWhoList = (ArrayList<WhatWhoEntry>) getIntent().getSerializableExtra("selectedWhatWhoEntry");

        setView();
        // Opens the list page with no edited row. mViewMode is already VIEW_MODE_SUGGEST_LIST
        // here, so the flipper does not move and the delayed recommendation-to-count swap is
        // scheduled.
        selectVisibleLayout(LAYOUT_SUGGEST_LIST, -1);
        checkCoachMark();
    }

    /**
     * Shows the full-screen coach-mark overlay only while its preference flag is unset. The flag
     * is set right after show, so the overlay does not appear again however it is closed, until
     * that preference is cleared.
     */
    private void checkCoachMark() {
        if (!mCommonPreferenceManager.isVisibleRecommendSuggestCoachMark()) {
            CoachMarkDialog dialog = new CoachMarkDialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.8f);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            mCommonPreferenceManager.setVisibleRecommendSuggestCoachMark();
        }
    }

    /**
     * setTextSwitcher must run before setKonoRecommendTextLayout writes into the switcher.
     * setBottomView assigns mViewFlipper, the four slide animations and textBottomNextButton,
     * which selectVisibleLayout and updateKonoRecommendComment use later.
     */
    private void setView() {
        layoutSuggestList = (LinearLayout) findViewById(R.id.layout_suggest_list);
        layoutCalendar = (LinearLayout) findViewById(R.id.layout_calendar);
        layoutLocationList = (LinearLayout) findViewById(R.id.layout_location_list);
        layoutSendInvitation = (ScrollView) findViewById(R.id.layout_send_invitation);
        layoutSuggestSendInvitationBottom = (LinearLayout) findViewById(R.id.layout_suggest_send_invitation_bottom);

        setTextSwitcher();
        setWhatTextToView();
        setWhoView();
        setKonoRecommendTextLayout(getResources().getString(R.string.its_kono_reco), true);

        setBottomView();
        setListView();
    }

    /**
     * New text slides in from the bottom while the old text slides out at the top. The factory
     * inflates each child from view_text_kono_recommend. setKonoRecommendTextLayout casts children
     * to TextView, so that layout's root must be a TextView.
     */
    private void setTextSwitcher() {
        mTextSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_kono_recommendatino);
        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.slide_bottom_in);
        Animation out = AnimationUtils.loadAnimation(mContext, R.anim.slide_top_out);

        // set the animation type of textSwitcher
        mTextSwitcher.setInAnimation(in);
        mTextSwitcher.setOutAnimation(out);

        mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView view = (TextView) LayoutInflater.from(RecommendSuggest2ListActivity.this.mContext).inflate(R.layout.view_text_kono_recommend, null);
                return view;
            }
        });
    }

    /**
     * With isAnimation, setText moves to the other child and animates. Without it, the current
     * child is rewritten in place with no animation, which suits repeated count updates. Outside
     * Korean locales, while isKonoRecommendationText is true, the text just set is replaced by
     * its_kono_reco with the kono_text part in green, whatever text was passed in.
     */
    private void setKonoRecommendTextLayout(String text, boolean isAnimation) {

        if (isAnimation) {
            mTextSwitcher.setText(text);

            if (isKonoRecommendationText && !Locale.getDefault().equals(Locale.KOREA) && !Locale.getDefault().equals(Locale.KOREAN)) {
                // After setText the current view is the child that just got the text, so the span
                // replaces the text the user sees. its_kono_reco must contain kono_text; otherwise
                // startIndex is -1 and setSpan rejects the range.
                TextView view = (TextView) mTextSwitcher.getCurrentView();
                String textOrigin = mContext.getResources().getString(R.string.its_kono_reco);
                String textKono = getResources().getString(R.string.kono_text);
                int startIndex = textOrigin.indexOf(textKono);
                int endIndex = startIndex + textKono.length();

                SpannableStringBuilder sp = new SpannableStringBuilder(textOrigin);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#00d289"));
                sp.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText("");
                view.append(sp);
            }
        } else {
            TextView view = (TextView) mTextSwitcher.getCurrentView();
            view.setText(text);
        }
    }

    /**
     * Counts the checked rows and shows one of two strings without animation. With rows checked,
     * the next button turns green. Example: with 3 rows and 2 checked, select_up_to gets "3", "2",
     * "3". With none checked, select_up_to_normal gets "3" and the button turns grey.
     */
    private void updateKonoRecommendComment() {
        isKonoRecommendationText = false;
        int checkedCount = 0;
        for (Suggest2ResponseEntry e : mSuggest2ResponseList) {
            if (e.isChecked()) {
                checkedCount++;
            }
        }

        if (checkedCount > 0) {
            String t = String.format(mContext.getResources().getString(R.string.select_up_to), String.valueOf(mSuggest2ResponseList.size()), String.valueOf(checkedCount), String.valueOf(mSuggest2ResponseList.size()));
            setKonoRecommendTextLayout(t, false);

            textBottomNextButton.setTextColor(Color.rgb(0, 210, 137));
        } else {
            String t = String.format(mContext.getResources().getString(R.string.select_up_to_normal), String.valueOf(mSuggest2ResponseList.size()));
            setKonoRecommendTextLayout(t, false);
            textBottomNextButton.setTextColor(Color.parseColor("#c8c8c8"));
        }
    }

    /**
     * Switches pages. The layout type and row index are stored first because setWeekView,
     * mMonthChangeListener and showLocationSuggestList read mSelectedSuggestIndex. Callers going
     * back to the list pass -1, which clears the edited row.
     */
    private void selectVisibleLayout(int layoutType, int selectedIndex) {
        mCurrentLayoutType = layoutType;
        mSelectedSuggestIndex = selectedIndex;

        switch (layoutType) {
            case LAYOUT_SUGGEST_LIST:
                // Clearing this lets the next calendar visit add the chosen block again.
                isChosenEvent = false;
                
                // Leaving the calendar or location page uses showNext with the right-side
                // animations, not showPrevious.
                if (mViewMode != VIEW_MODE_SUGGEST_LIST) {
                    mViewFlipper.setInAnimation(mAnimSlideRightIn);
                    mViewFlipper.setOutAnimation(mAnimSlideRightOut);
                    mViewFlipper.showNext();
                }
                mViewMode = VIEW_MODE_SUGGEST_LIST;

                layoutSuggestList.setVisibility(View.VISIBLE);
                layoutCalendar.setVisibility(View.GONE);
                layoutLocationList.setVisibility(View.GONE);
                
                layoutSuggestSendInvitationBottom.setVisibility(View.VISIBLE);


                textBottomNextButton.setText(mContext.getResources().getString(R.string.next));

                if (isKonoRecommendationText) {
                    // Only the first time the list is shown: the recommendation text stays for 3
                    // seconds and is then replaced by the selection count. The swap is skipped if
                    // the activity is closing by then, or if another text has replaced it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && isKonoRecommendationText) {
                                isKonoRecommendationText = false;
                                String t = String.format(mContext.getResources().getString(R.string.select_up_to_normal), String.valueOf(mSuggest2ResponseList.size()));
                                setKonoRecommendTextLayout(t, true);
                            }
                        }
                    }, 3000);
                } else {
                    // Later visits show the general text at once, even when rows are checked. The
                    // calendar and location save handlers call updateKonoRecommendComment right
                    // after this to show the checked count instead. The back buttons do not, so
                    // the general text stays after going back.
                    String t = String.format(mContext.getResources().getString(R.string.select_up_to_normal), String.valueOf(mSuggest2ResponseList.size()));
                    setKonoRecommendTextLayout(t, true);
                }

                break;
            // Records a tracking event, hides the other panels and the list's bottom bar, and
            // fills the week view before flipping, so the calendar has its blocks when it slides
            // in. selectedIndex must be a valid row.
            case LAYOUT_CALENDAR:
                ((KonoApplication) getApplication()).getMixpanelApi().track("Change Time", new JSONObject());

                mViewMode = VIEW_MODE_CALENDAR;

                isKonoRecommendationText = false;

                layoutCalendar.setVisibility(View.VISIBLE);
                layoutLocationList.setVisibility(View.GONE);
                layoutSendInvitation.setVisibility(View.GONE);

                layoutSuggestSendInvitationBottom.setVisibility(View.GONE);

                setKonoRecommendTextLayout(mContext.getResources().getString(R.string.drag_around_to_edit), true);

                // Runs after mSelectedSuggestIndex has been stored at the top of this method,
                // because it reads that row's start time.
                setWeekView();

                mViewFlipper.setInAnimation(mAnimSlideLeftIn);
                mViewFlipper.setOutAnimation(mAnimSlideLeftOut);
                mViewFlipper.showNext();


                break;
            // Builds the location rows for the chosen row before flipping in. The bottom bar is
            // hidden because the location page has its own save and back buttons.
            case LAYOUT_LOCATION_LIST:
                ((KonoApplication) getApplication()).getMixpanelApi().track("Change Location", new JSONObject());

                mViewMode = VIEW_MODE_LOCATION_LIST;

                isKonoRecommendationText = false;

                layoutCalendar.setVisibility(View.GONE);
                layoutLocationList.setVisibility(View.VISIBLE);
                layoutSendInvitation.setVisibility(View.GONE);

                layoutSuggestSendInvitationBottom.setVisibility(View.GONE);

                setKonoRecommendTextLayout(mContext.getResources().getString(R.string.best_matches_in_current_location), true);

                showLocationSuggestList(selectedIndex);

                mViewFlipper.setInAnimation(mAnimSlideLeftIn);
                mViewFlipper.setOutAnimation(mAnimSlideLeftOut);
                mViewFlipper.showNext();
                break;
            default:
                break;
        }
    }

    private void setWeekView() {
        getEvents();
        mWeekView = (FloatingWeekView) findViewById(R.id.weekView);
        // Sizes are given in dp and converted to pixels. For example, 2 dp at a density of 3.0
        // gives 6 px. The cast truncates any fraction.
        mWeekView.setNumberOfVisibleDays(3);
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        mWeekView.setMonthChangeListener(mMonthChangeListener);

        // The row's start millis are read in the default time zone, so goToDate and goToHour use
        // the local date and hour.
        DateTime d = new DateTime(mSuggest2ResponseList.get(mSelectedSuggestIndex).getStartDtm());
        mWeekView.goToDate(d.toGregorianCalendar());
        mWeekView.goToHour(d.getHourOfDay());
        setupDateTimeInterpreter(false);

        View.OnClickListener onSaveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dragged block's times are written back as epoch millis. Moving the block one
                // hour later adds 3,600,000 to both the start and the end.
                DateTime startDtm = new DateTime(mWeekView.getChosenEvent().event.getStartTime());
                DateTime endDtm = new DateTime(mWeekView.getChosenEvent().event.getEndTime());

                mSuggest2ResponseList.get(mSelectedSuggestIndex).setStartDtm(startDtm.getMillis());
                mSuggest2ResponseList.get(mSelectedSuggestIndex).setEndDtm(endDtm.getMillis());

                // The adapter wraps mSuggest2ResponseList, so getItem and get return the same
                // entry here. Saving a new time checks that row.
                mAdapter.getItem(mSelectedSuggestIndex).setIsChecked(true);
                mSuggest2ResponseList.get(mSelectedSuggestIndex).setIsChecked(true);

                // The writes above must come before this call, because it resets
                // mSelectedSuggestIndex to -1. notifyDataSetChanged and the count update then
                // redraw the list with the saved row.
                selectVisibleLayout(LAYOUT_SUGGEST_LIST, -1);
                mAdapter.notifyDataSetChanged();
                updateKonoRecommendComment();
            }
        };
        findViewById(R.id.bottom_calendar_save_button).setOnClickListener(onSaveClickListener);
        findViewById(R.id.bottom_calendar_save_button_layout).setOnClickListener(onSaveClickListener);

        findViewById(R.id.bottom_calendar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectVisibleLayout(LAYOUT_SUGGEST_LIST, -1);
            }
        });
    }

    /**
     * Replaces mEventList with the device calendar events returned by CalendarEventUtils. It then
     * appends the local database rows whose range falls from one month before now to three months
     * after. The bounds are passed as strings of epoch millis.
     */
    private void getEvents() {
        mEventList.clear();
        mEventList = CalendarEventUtils.getDeviceCalendarEvent(mContext, mEventList);

        DateTime startDt = new DateTime().minusMonths(1);
        DateTime endDt = new DateTime().plusMonths(3);

        // withZone changes only the zone used for display, not the instant, so getMillis gives the
        // same epoch value as without it.
        ArrayList<EventDataEntry> data = ((KonoApplication) getApplication()).getLocalDBManager().rangeQuery(String.valueOf((startDt.withZone(DateTimeZone.UTC)).getMillis()), String.valueOf((endDt.withZone(DateTimeZone.UTC)).getMillis()));
        if (data.size() > 0) {
            mEventList.addAll(data);
        }
    }

    /**
     * Formats a calendar time as a fixed title. For example, hour 9, minute 5, month index 2 and
     * day 7 give "Event of 09:05 3/7", because the month is shifted from zero-based.
     */
    private String getEventTitle(Calendar time) {
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Date labels are the locale's weekday abbreviation in upper case, a comma, and then the month
     * abbreviation and day in the " MMM d" pattern. With shortDate, only the first letter of the
     * weekday is kept. setWeekView passes false.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" MMM d", Locale.getDefault());

                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase() + "," + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // 0 gives "12 AM", 9 gives "9 AM", 12 gives "12 PM" and 15 gives "3 PM".
                return hour > 11 ? (hour == 12 ? 12 : hour - 12) + " PM" : (hour == 0 ? "12 AM" : hour + " AM");
            }
        });
    }

    /**
     * Headers and footers are added before setAdapter. The count checks keep a second call from
     * stacking extra copies. The adapter is built on mSuggest2ResponseList itself rather than on a
     * copy.
     */
    private void setListView() {
        mListView = (ListView) findViewById(R.id.listview_suggest);

        if (mListView.getHeaderViewsCount() == 0) {
            View header = getLayoutInflater().inflate(R.layout.view_suggest2_list_header, null, false);
            mListView.addHeaderView(header);
        }

        if (mListView.getFooterViewsCount() == 0) {
            View footer = getLayoutInflater().inflate(R.layout.view_suggest2_list_footer, null, false);
            mListView.addFooterView(footer);
        }

        mAdapter = new Suggest2ExpandableListAdapter(mContext, mSuggest2ResponseList);
        mListView.setAdapter(mAdapter);

        mListView.setCacheColorHint(0);
        mListView.setSelector(getResources().getDrawable(R.drawable.drawable_ripple_selector_5000d289));
    }

    private void setWhoView() {
        setMyProfileView();
        // Posting defers the invitee row until the current main-thread message, onCreate included,
        // has finished. The own-profile request sent just before completes asynchronously.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setOtherProfileView();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setBottomView() {
        findViewById(R.id.bottom_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the calendar and location modes this handler does nothing, because those
                // pages set their own back buttons. On the list page it closes the activity.
                if (mViewMode == VIEW_MODE_SUGGEST_LIST) {
                    finish();
                } else if (mViewMode == VIEW_MODE_SEND_INVITATION) {
                    // This path does not go through selectVisibleLayout. It flips with
                    // showPrevious and leaves mSelectedSuggestIndex, isChosenEvent and the panel
                    // visibility as they were.
                    mViewMode = VIEW_MODE_SUGGEST_LIST;

                    mViewFlipper.setInAnimation(mAnimSlideRightIn);
                    mViewFlipper.setOutAnimation(mAnimSlideRightOut);
                    mViewFlipper.showPrevious();

                    String t = String.format(mContext.getResources().getString(R.string.select_up_to_normal), String.valueOf(mSuggest2ResponseList.size()));
                    setKonoRecommendTextLayout(t, true);

                    textBottomNextButton.setText(mContext.getResources().getString(R.string.next));
                }
            }
        });

        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        mAnimSlideLeftOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out);
        mAnimSlideLeftIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in);
        mAnimSlideRightOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);
        mAnimSlideRightIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in);

        textBottomNextButton = (TextView) findViewById(R.id.bottom_next_button);
        View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same listener is set on the button text and on its surrounding layout, so a
                // tap on either acts the same. In the calendar and location modes it does nothing.
                if (mViewMode == VIEW_MODE_SUGGEST_LIST) {
                    ((KonoApplication) getApplication()).getMixpanelApi().track("Done In Recommend", new JSONObject());
                    checkSendInvitation();
                } else if (mViewMode == VIEW_MODE_SEND_INVITATION) {
                    sendInvitation(Constants.INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE);
                }
            }
        };
        textBottomNextButton.setOnClickListener(nextButtonClickListener);
        findViewById(R.id.bottom_next_button_layout).setOnClickListener(nextButtonClickListener);

        mEditInvitationMessage = (EditText) findViewById(R.id.edit_invitation_message);
        mTextSubject = (TextView) findViewById(R.id.text_subject);
    }

    /**
     * Rebuilds mSelectedSuggestResponseList and then chooses the next step. With 0 rows checked it
     * only shows a prompt. With 1 row and invitees it asks whether to confirm or invite. With 1
     * row and no invitees it offers a personal event. With 2 or more rows and invitees it goes
     * straight to the form, or sends if "never ask again" is set. With 2 or more rows and no
     * invitees it shows a notice that only closes.
     */
    private void checkSendInvitation() {
        mSelectedSuggestResponseList.clear();
        // Adapter positions start at the first data row, not at the list header, so index i
        // matches mSuggest2ResponseList.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).isChecked()) {
                mSelectedSuggestResponseList.add(mAdapter.getItem(i));
            }
        }

        // The popup is built before the branch is known. Paths that return early either call
        // dismiss on this not-yet-shown window or never show it.
        View popupView = getLayoutInflater().inflate(R.layout.popup_kono_mention_0, null);
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        TextView tvMention = (TextView) popupView.findViewById(R.id.mention_text);
        TextView tvNegativeButton = (TextView) popupView.findViewById(R.id.negative_button);
        TextView tvPositiveButton = (TextView) popupView.findViewById(R.id.positive_button);

        // An empty string means the text from the popup layout is kept, because the checks below
        // only set non-empty text. positiveButtonText is empty on every path, so the positive
        // button always shows its layout label.
        String mentionText = "";
        String positiveButtonText = "";
        String negativeButtonText = "";
        View.OnClickListener positiveClickListener = null;
        View.OnClickListener negativeClickListener = null;
        if (mSelectedSuggestResponseList.size() >= 2) {
            ArrayList<WhatWhoEntry> whoList = new ArrayList<>();
            for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                    whoList.add(entry);
                }
            }

            // With two or more slots and at least one invitee, no popup is shown. The stored
            // "never ask again" preference decides between sending an unconfirmed group invitation
            // at once and opening the message form.
            if (whoList.size() > 0) {
                popupWindow.dismiss();
                
                if (mCommonPreferenceManager.getInvitationNeverAskAgain()) {
                    sendInvitation(Constants.INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE);
                } else {
                    showSendInvitationLayout();
                }
                return;
            } else {
                mentionText = mContext.getResources().getString(R.string.kono_dialogue_script_7);
                positiveButtonText = "";
                negativeButtonText = "";
                positiveClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                };
                negativeClickListener = null;

                tvNegativeButton.setVisibility(View.GONE);
            }
        } else {
            // With nothing checked, the hint text asks for a selection and no popup or request
            // follows.
            if (mSelectedSuggestResponseList.size() == 0) {
                isKonoRecommendationText = false;
                String t = mContext.getResources().getString(R.string.please_select_at_least_1_option);
                setKonoRecommendTextLayout(t, true);

                return;
            } else if (mSelectedSuggestResponseList.size() == 1) {
                ArrayList<WhatWhoEntry> whoList = new ArrayList<>();
                for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                    if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                        whoList.add(entry);
                    }
                }

                // The positive button sends a confirmed group schedule. The negative button falls
                // back to the two-or-more path: it sends unconfirmed or opens the form, depending
                // on the preference.
                if (whoList.size() > 0) {
                    mentionText = mContext.getResources().getString(R.string.kono_dialogue_script_5);
                    positiveButtonText = "";
                    negativeButtonText = mContext.getResources().getString(R.string.kono_dialogue_script_5_no);
                    positiveClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            sendInvitation(Constants.INVITATION_TYPE_CONFIRMED_GROUP_SCHEDULE);
                        }
                    };
                    negativeClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();

                            if (mCommonPreferenceManager.getInvitationNeverAskAgain()) {
                                sendInvitation(Constants.INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE);
                            } else {
                                showSendInvitationLayout();
                            }
                        }
                    };
                } else {
                    // Without invitees, one slot becomes a personal schedule, and the negative
                    // button is hidden.
                    mentionText = mContext.getResources().getString(R.string.kono_dialogue_script_4);
                    positiveButtonText = "";
                    positiveClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            sendInvitation(Constants.INVITATION_TYPE_PERSONAL_SCHEDULE);
                        }
                    };
                    tvNegativeButton.setVisibility(View.GONE);
                }
            }
        }

        if (!mentionText.isEmpty()) {
            tvMention.setText(mentionText);
        }

        if (!positiveButtonText.isEmpty()) {
            tvPositiveButton.setText(positiveButtonText);
        }

        if (!negativeButtonText.isEmpty()) {
            tvNegativeButton.setText(negativeButtonText);
        }

        if (positiveClickListener != null) {
            tvPositiveButton.setOnClickListener(positiveClickListener);
        }

        if (negativeClickListener != null) {
            tvNegativeButton.setOnClickListener(negativeClickListener);
        }

        // The transparent background, outside touch and focus together let a tap outside close the
        // popup. The size is the view's measured natural size. An animation style of -1 keeps the
        // platform default animation.
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(popupView.getMeasuredWidth());
        popupWindow.setHeight(popupView.getMeasuredHeight());
        popupWindow.setAnimationStyle(-1);

        // The popup is centred at the bottom and raised by the navigation bar height so that it
        // sits above the soft keys. It is skipped while the activity is finishing.
        int softkeyHeight = Utils.getNavigationBarHeight(mContext, 1);
        if (!isFinishing()) {
            popupWindow.showAtLocation(textBottomNextButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, softkeyHeight);
        }
    }

    /**
     * Fills the invitation page and flips to it. It reads the what text that setWhatTextToView
     * wrote, uses the stored first name or, if that is empty, the full name, and lists up to three
     * selected slots. mSelectedSuggestResponseList must hold at most three entries, because
     * layoutIDs has only three slots.
     */
    private void showSendInvitationLayout() {
        isKonoRecommendationText = false;

        layoutCalendar.setVisibility(View.GONE);
        layoutLocationList.setVisibility(View.GONE);
        layoutSendInvitation.setVisibility(View.VISIBLE);

        mViewMode = VIEW_MODE_SEND_INVITATION;

        mViewFlipper.setInAnimation(mAnimSlideLeftIn);
        mViewFlipper.setOutAnimation(mAnimSlideLeftOut);
        mViewFlipper.showNext();

        setKonoRecommendTextLayout(mContext.getResources().getString(R.string.send_invitation), true);
        textBottomNextButton.setText(mContext.getResources().getString(R.string.send));

        // The what text is read back from the header view, so it is the first WHAT word or else
        // the unknown-what message chosen in setWhatTextToView.
        String whatText = ((TextView) findViewById(R.id.what_text)).getText().toString();
        String firstName = "";
        if (mCommonPreferenceManager.getUserFirstName().isEmpty()) {
            firstName = mCommonPreferenceManager.getUserName();
        } else {
            firstName = mCommonPreferenceManager.getUserFirstName();
        }
        String message = String.format(mContext.getResources().getString(R.string.send_invitation_mail_body_text), whatText, firstName);
        mEditInvitationMessage.setText(message);
        // Selecting from the end to the end puts the cursor after the prefilled message without
        // selecting any text.
        mEditInvitationMessage.setSelection(mEditInvitationMessage.getText().toString().length(), mEditInvitationMessage.getText().toString().length());


        String title = String.format(mContext.getResources().getString(R.string.send_invitation_mail_title_text), firstName, whatText);
        mTextSubject.setText(title);

        // All three slot layouts are hidden first, so a previous visit with more slots leaves no
        // stale rows shown.
        int[] layoutIDs = {R.id.layout_suggest_item_0, R.id.layout_suggest_item_1, R.id.layout_suggest_item_2};
        for (int i : layoutIDs) {
            findViewById(i).setVisibility(View.GONE);
        }

        for (int i = 0; i < mSelectedSuggestResponseList.size(); i++) {
            Suggest2ResponseEntry entry = mSelectedSuggestResponseList.get(i);
            LinearLayout ll = (LinearLayout) findViewById(layoutIDs[i]);
            ll.setVisibility(View.VISIBLE);

            // The slot millis are read as UTC and moved into the device zone, so the times shown
            // are local. A slot at 14:30 local time prints "2:30" with the "h:mm" pattern and "PM"
            // with "aa".
            DateTime startDtm = new DateTime(entry.getStartDtm(), DateTimeZone.UTC);
            startDtm = startDtm.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime endDtm = new DateTime(entry.getEndDtm(), DateTimeZone.UTC);
            endDtm = endDtm.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTimeFormatter dtf = DateTimeFormat.forPattern(mContext.getResources().getString(R.string.suggest_response_detail_dialog_date_time_formatter));
            String textDayDate = dtf.print(startDtm);
            // In Korean locales the Korean day suffix is appended after the date pattern. The list
            // rows in the adapter use the same rule.
            if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
                textDayDate = textDayDate + "일";
            }
            ((TextView) ll.findViewById(R.id.text_day_date)).setText(textDayDate);
            dtf = DateTimeFormat.forPattern("h:mm");
            ((TextView) ll.findViewById(R.id.text_start_time)).setText(dtf.print(startDtm));
            ((TextView) ll.findViewById(R.id.text_end_time)).setText(dtf.print(endDtm));
            dtf = DateTimeFormat.forPattern("aa");
            ((TextView) ll.findViewById(R.id.text_start_ampm)).setText(dtf.print(startDtm));
            ((TextView) ll.findViewById(R.id.text_end_ampm)).setText(dtf.print(endDtm));

            ((TextView) ll.findViewById(R.id.text_location)).setText(entry.getSelectedLocationList().getLocationEntry().getName());
        }
    }

    /**
     * Builds one JSON body from the WHAT/WHO entries, the stored settings and the selected slots,
     * and posts it to the invitation endpoint. On success it returns to MainActivity after a short
     * delay. On an error it only closes the progress dialog.
     */
    private void sendInvitation(int invitationType) {
        if (invitationType == Constants.INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE) {
            ((KonoApplication) getApplication()).getMixpanelApi().track("Send Invitation", new JSONObject());
        } else if (invitationType == Constants.INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE || invitationType == Constants.INVITATION_TYPE_PERSONAL_SCHEDULE) {
            JSONObject prptObj = new JSONObject();
            try {
                prptObj.put("PATH", "RMD");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((KonoApplication) getApplication()).getMixpanelApi().track("Create Event", prptObj);
        }

        showProgressLoadingDialog();
        String whatCode = "";
        String whatMessage = "";
        String unknownWhatMessage = "";

        String whoTextList = "";

        // The last WHAT or UNKNOWN_WHAT entry in the list wins. WHO names are joined with commas
        // and no spaces, using first plus last name when inviteeName is empty. For example, names
        // "X" and an entry with first "Y" and last "Z" give "X,Y Z".
        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            if (entry.getType() == WhatWhoEntry.TYPE_WHAT || (entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT)) {
                whatCode = entry.getWhatCode();
                whatMessage = entry.getWhatWord();
                unknownWhatMessage = entry.getUnknownMessage();
            } else if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                if (whoTextList.length() == 0) {
                    if (entry.getInviteeName().length() == 0) {
                        whoTextList = entry.getInviteeFirstName() + " " + entry.getInviteeLastName();
                    } else {
                        whoTextList = entry.getInviteeName();
                    }
                } else {
                    if (entry.getInviteeName().length() == 0) {
                        whoTextList += "," + entry.getInviteeFirstName() + " " + entry.getInviteeLastName();
                    } else {
                        whoTextList += "," + entry.getInviteeName();
                    }
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        String[] nuance = mContext.getResources().getStringArray(R.array.nuance_code);
        String[] language = mContext.getResources().getStringArray(R.array.language_code);
        try {
            boolean isUnknownWhat = false;

            // parseInt throws NumberFormatException on an empty, null or non-numeric code, and
            // WHAT_CODE then becomes -1. For example, "12" gives 12 and "" gives -1.
            try {
                jsonObject.put("WHAT_CODE", Integer.parseInt(whatCode));

            } catch (NumberFormatException e) {
                jsonObject.put("WHAT_CODE", -1);
            }

            // A WHAT_CODE of -1, parsed or defaulted, marks the what as unknown, so WHAT carries
            // the unknown message. Any other code sends the what word under WHAT.
            if (jsonObject.has("WHAT_CODE") && !jsonObject.isNull("WHAT_CODE") && jsonObject.optInt("WHAT_CODE") == -1) {
                isUnknownWhat = true;
            }

            if (!isUnknownWhat) {
                unknownWhatMessage = whatMessage;
            }

            jsonObject.put("WHAT", unknownWhatMessage);

            // Only an unconfirmed group schedule gets a message built from a template. The
            // language index must be 0 or 1 here. For any other value the array stays empty, and
            // the lookup below throws an exception that the JSONException catch does not handle.
            if (invitationType == Constants.INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE) {
                String[] inviteScriptArray = new String[]{};
                int languageIndex = mCommonPreferenceManager.getSettingLanguageValue();
                if (languageIndex == 0) {
                    inviteScriptArray = mContext.getResources().getStringArray(R.array.invite_script_array_by_nuance_en);
                } else if (languageIndex == 1) {
                    inviteScriptArray = mContext.getResources().getStringArray(R.array.invite_script_array_by_nuance_kr);
                }

                String whatText = "";
                // Unlike the loop above, only TYPE_WHAT entries count here, and the last one wins.
                // With only an unknown what, the template gets an empty string.
                for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                    if (entry.getType() == WhatWhoEntry.TYPE_WHAT) {
                        whatText = entry.getWhatWord();
                    }
                }
                String message = String.format(inviteScriptArray[mCommonPreferenceManager.getSettingNuanceIndex()], whatText);
                jsonObject.put("MESSAGE", message);
            } else {
                jsonObject.put("MESSAGE", "");
            }

            jsonObject.put("TZ_NAME", mCommonPreferenceManager.getSettingTimeZoneValue());
            // Both the language and the nuance settings are used as indices into resource arrays,
            // so the stored values must lie within those arrays.
            jsonObject.put("LANG", language[mCommonPreferenceManager.getSettingLanguageValue()]);

            jsonObject.put("WHO", whoTextList);
            // TYPE: 0 - 내가 생성만함, 1 - 확정필요하여 확정메일 필요, 2 - 초대필요하여 RSVP 있는 초대장 발송
            jsonObject.put("TYPE", invitationType);
            jsonObject.put("FORMALITY", nuance[mCommonPreferenceManager.getSettingNuanceIndex()]);

            // Each selected slot becomes one event with ISO-8601 start and end in the default
            // zone, including the offset, and ALL_DAY set to false. Slots whose selected location
            // has type 8 are sent without a LOCATION object.
            JSONArray eventArray = new JSONArray();
            for (Suggest2ResponseEntry entry : mSelectedSuggestResponseList) {
                JSONObject eventObject = new JSONObject();

                DateTime startDateTime = new DateTime(entry.getStartDtm());
                DateTimeFormatter format = ISODateTimeFormat.dateTime();
                String start = format.print(startDateTime);
                eventObject.put("START_DTM", start);

                DateTime endDateTime = new DateTime(entry.getEndDtm());
                String end = format.print(endDateTime);
                eventObject.put("END_DTM", end);
                eventObject.put("ALL_DAY", false);

                if (entry.getSelectedLocationList().getType() != 8) {
                    JSONObject locationInfo = new JSONObject();
                    locationInfo.put("NAME", entry.getSelectedLocationList().getLocationEntry().getName());
                    locationInfo.put("ADDR", entry.getSelectedLocationList().getLocationEntry().getAddr());
                    locationInfo.put("LON", entry.getSelectedLocationList().getLocationEntry().getLon());
                    locationInfo.put("LAT", entry.getSelectedLocationList().getLocationEntry().getLat());
                    locationInfo.put("IMG_URL", entry.getSelectedLocationList().getLocationEntry().getImgUrl());
                    locationInfo.put("KEY_ID", entry.getSelectedLocationList().getLocationEntry().getKeyId());
                    if (!entry.getSelectedLocationList().getLocationEntry().getSource().isEmpty()) {
                        if (entry.getSelectedLocationList().getLocationEntry().getSource().equals("T")) {
                            locationInfo.put("SOURCE", "T");
                        } else if (entry.getSelectedLocationList().getLocationEntry().getSource().equals("Y")) {
                            locationInfo.put("SOURCE", "Y");
                        }

                    }
                    locationInfo.put("DISPLAY_PHONE", entry.getSelectedLocationList().getLocationEntry().getDisplayPhone());
                    // RATING is sent only when it is above -2, and PRICE only when it is above -1.
                    // SOURCE is added only for the values "T" and "Y", so any other source leaves
                    // the key out.
                    if (entry.getSelectedLocationList().getLocationEntry().getRating() > -2) {
                        locationInfo.put("RATING", entry.getSelectedLocationList().getLocationEntry().getRating());
                    }

                    if (entry.getSelectedLocationList().getLocationEntry().getPrice() > -1) {
                        locationInfo.put("PRICE", entry.getSelectedLocationList().getLocationEntry().getPrice());
                    }

                    locationInfo.put("CATEGORY", entry.getSelectedLocationList().getLocationEntry().getCategory());
                    locationInfo.put("REVIEW_COUNT", entry.getSelectedLocationList().getLocationEntry().getReviewCount());
                    locationInfo.put("SOURCE_URL", entry.getSelectedLocationList().getLocationEntry().getSourceUrl());
                    eventObject.put("LOCATION", locationInfo);
                }

                eventArray.put(eventObject);
            }
            jsonObject.put("EVENTS", eventArray);


            // Each WHO entry becomes one invitee: a phone number with TO_TYPE "P" when the email
            // is empty, otherwise the email with "E". A non-empty list with no WHO entries still
            // sends an empty INVITEES array.
            if (mSelectedWhatWhoList.size() > 0) {
                JSONArray inviteeArray = new JSONArray();
                for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                    if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                        JSONObject inviteeObject = new JSONObject();
                        if (entry.getEmail().isEmpty()) {
                            inviteeObject.put("TO_TYPE", "P");
                            inviteeObject.put("TO_ID", entry.getPhoneNumber());
                        } else {
                            inviteeObject.put("TO_TYPE", "E");
                            inviteeObject.put("TO_ID", entry.getEmail());
                        }

                        String name = "";
                        if (entry.getInviteeName().isEmpty()) {
                            name = entry.getInviteeFirstName() + " " + entry.getInviteeLastName();
                        } else {
                            name = entry.getInviteeName();
                        }

                        inviteeObject.put("NAME", name);

                        inviteeArray.put(inviteeObject);
                    }
                }
                jsonObject.put("INVITEES", inviteeArray);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "jsonObject.toString() ==>> " + jsonObject.toString());

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/Invitation/create", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress dialog is closed and shown again, and then closed after 500 ms.
                // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
                // MainActivity, this one included, and hands the intent to that instance instead
                // of creating a new one.
                dismissProgressDialog();

                showProgressLoadingDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }, 500);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                dismissProgressDialog();
            }
        });
        request.setShouldCache(false);
        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Binds each suggestion row. The checkbox marks the slot and expands the row, the date area
     * and handle toggle the check, the arrow opens the calendar, the location area opens the
     * location page, and the edit button opens place search. Its dataList is the activity's
     * mSuggest2ResponseList object.
     */
    class Suggest2ExpandableListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Suggest2ResponseEntry> dataList = new ArrayList<Suggest2ResponseEntry>();

        public Suggest2ExpandableListAdapter(Context context, ArrayList<Suggest2ResponseEntry> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Suggest2ResponseEntry getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder in the tag. Every listener is set again on each
         * bind, so the listeners capture this call's position and holder rather than those of an
         * earlier row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.view_recommend_suggest2_expandable_list_item, null);

                holder.expandableLayoutItem = (ExpandableLayout) convertView.findViewById(R.id.expandable_layout);

                holder.layoutCheckBox = (LinearLayout) convertView.findViewById(R.id.expand_handler);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.select_button);

                holder.layoutEditDate = (LinearLayout) convertView.findViewById(R.id.layout_edit_date);
                holder.textDayDate = (TextView) convertView.findViewById(R.id.text_day_date);
                holder.textStartTime = (TextView) convertView.findViewById(R.id.text_start_time);
                holder.textStartAMPM = (TextView) convertView.findViewById(R.id.text_start_ampm);
                holder.textEndTime = (TextView) convertView.findViewById(R.id.text_end_time);
                holder.textEndAMPM = (TextView) convertView.findViewById(R.id.text_end_ampm);
                holder.textDateTimeDash = (TextView) convertView.findViewById(R.id.text_datetime_dash);

                holder.layoutLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_location_info);
                holder.textlocationName = (TextView) convertView.findViewById(R.id.loc_name);

                holder.layoutCustomLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_custom);
                holder.textLocationAddress = (TextView) convertView.findViewById(R.id.loc_addr);

                holder.layoutYelpLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_yelp);
                holder.imageRatingStar = (ImageView) convertView.findViewById(R.id.rating_star);
                holder.textReviewCount = (TextView) convertView.findViewById(R.id.review);
                holder.textLocationInfo = (TextView) convertView.findViewById(R.id.loc_info);

                holder.layoutLocationEdit = (LinearLayout) convertView.findViewById(R.id.layout_location_edit);
                holder.layoutMoreArrow = (LinearLayout) convertView.findViewById(R.id.layout_more_arrow);

                holder.layoutRatingReview = (LinearLayout) convertView.findViewById(R.id.layout_rating_review);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Suggest2ResponseEntry entry = getItem(position);

            holder.expandableLayoutItem.setPosition(position);

            holder.expandableLayoutItem.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
                @Override
                public void onExpand(int position) {
                }

                @Override
                public void onCollapse(int position) {
                }
            });



            // This listener is in place before the setChecked call at the end of getView. If a
            // recycled checkbox's state differs from the entry, binding fires it: the entry is set
            // to its own value, updateKonoRecommendComment runs, and a checked row may open the
            // home or office popup.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        getItem(position).setIsChecked(true);
                        mSuggest2ResponseList.get(position).setIsChecked(true);
                        updateKonoRecommendComment();

                        // Expanding on check and collapsing on uncheck keep isOpened in step with
                        // the check state. The handle and date tap handlers below rely on that.
                        holder.expandableLayoutItem.show();

                        holder.textDayDate.setTextColor(Color.parseColor("#00d289"));
                        holder.textStartTime.setTextColor(Color.parseColor("#00d289"));
                        holder.textStartAMPM.setTextColor(Color.parseColor("#00d289"));
                        holder.textEndTime.setTextColor(Color.parseColor("#00d289"));
                        holder.textEndAMPM.setTextColor(Color.parseColor("#00d289"));
                        holder.textDateTimeDash.setTextColor(Color.parseColor("#00d289"));

                        // isExpanded is only ever set to true, never reset. The home/office popup
                        // therefore appears at most once per activity, on the first check of any
                        // row. Which popup appears depends on the selected location type of the
                        // first suggestion: 4 opens the home popup, 5 the office popup, and any
                        // other type opens none. The popup offers that first suggestion's address.
                        if (!isExpanded) {
                            if (mSuggest2ResponseList.get(0).getSelectedLocationList().getType() == 4) {
                                showKonoPopup(4, 0);
                            } else if (mSuggest2ResponseList.get(0).getSelectedLocationList().getType() == 5) {
                                showKonoPopup(5, 0);
                            }
                            isExpanded = true;
                        }
                    } else {
                        getItem(position).setIsChecked(false);
                        mSuggest2ResponseList.get(position).setIsChecked(false);
                        updateKonoRecommendComment();

                        holder.expandableLayoutItem.hide();

                        holder.textDayDate.setTextColor(Color.parseColor("#000000"));
                        holder.textStartTime.setTextColor(Color.parseColor("#000000"));
                        holder.textStartAMPM.setTextColor(Color.parseColor("#000000"));
                        holder.textEndTime.setTextColor(Color.parseColor("#000000"));
                        holder.textEndAMPM.setTextColor(Color.parseColor("#000000"));
                        holder.textDateTimeDash.setTextColor(Color.parseColor("#000000"));
                    }
                }
            });


            // The toggle is based on whether the expanded part is open, not on the checkbox value.
            // The check listener above then sets the entry, the colours and the expansion.
            holder.layoutCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.expandableLayoutItem.isOpened()) {
                        holder.checkbox.setChecked(false);
                    } else {
                        holder.checkbox.setChecked(true);
                    }
                }
            });

            // The row shows the same local date and time formatting as the invitation page, so a
            // slot reads the same on both.
            DateTime startDtm = new DateTime(entry.getStartDtm(), DateTimeZone.UTC);
            startDtm = startDtm.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime endDtm = new DateTime(entry.getEndDtm(), DateTimeZone.UTC);
            endDtm = endDtm.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTimeFormatter dtf = DateTimeFormat.forPattern(context.getResources().getString(R.string.suggest_response_detail_dialog_date_time_formatter));
            String textDayDate = dtf.print(startDtm);
            if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
                textDayDate = textDayDate + "일";
            }
            holder.textDayDate.setText(textDayDate);
            dtf = DateTimeFormat.forPattern("h:mm");
            holder.textStartTime.setText(dtf.print(startDtm));
            holder.textEndTime.setText(dtf.print(endDtm));
            dtf = DateTimeFormat.forPattern("aa");
            holder.textStartAMPM.setText(dtf.print(startDtm));
            holder.textEndAMPM.setText(dtf.print(endDtm));

            // The date area toggles the check like the handle. Its visibility follows the location
            // type below.
            holder.layoutEditDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.expandableLayoutItem.isOpened()) {
                        holder.checkbox.setChecked(false);                        
                    } else {
                        holder.checkbox.setChecked(true);
                    }
                }
            });

            // Opens the calendar page for this row, which stores position as
            // mSelectedSuggestIndex.
            holder.layoutMoreArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectVisibleLayout(LAYOUT_CALENDAR, position);
                }
            });

            // Type 8 shows the location_tbd text and hides the date edit area. Every other type
            // shows the place name and makes the area visible again on a recycled row.
            if (entry.getSelectedLocationList().getType() == 8) {
                holder.textlocationName.setText(context.getResources().getString(R.string.location_tbd));
                holder.layoutEditDate.setVisibility(View.GONE);
            } else {
                holder.textlocationName.setText(entry.getSelectedLocationList().getLocationEntry().getName());
                holder.layoutEditDate.setVisibility(View.VISIBLE);
            }

            // Type 1 uses the rated-place layout. Any other type shows only the address in the
            // custom layout.
            if (entry.getSelectedLocationList().getType() == 1) {
                holder.layoutYelpLocationInfo.setVisibility(View.VISIBLE);
                holder.layoutCustomLocationInfo.setVisibility(View.GONE);

                // The rating is doubled and truncated to choose a star image, so 4.5 gives
                // ico_rating_9 and 3.2 gives ico_rating_6. A result of 0 or less hides the stars
                // and shows the address, and also hides the rated layout when the category is
                // empty. Results above 10 change neither the visibility nor the image of the star
                // row.
                int rating = (int) (entry.getSelectedLocationList().getLocationEntry().getRating() * 2);
                if (rating <= 0) {
                    holder.layoutRatingReview.setVisibility(View.GONE);
                    holder.layoutCustomLocationInfo.setVisibility(View.VISIBLE);

                    String address = entry.getSelectedLocationList().getLocationEntry().getAddr();
                    holder.textLocationAddress.setText(address);

                    if (entry.getSelectedLocationList().getLocationEntry().getCategory().isEmpty()) {
                        holder.layoutYelpLocationInfo.setVisibility(View.GONE);
                    }
                } else if (1 <= rating && rating <= 10) {
                    holder.layoutRatingReview.setVisibility(View.VISIBLE);
                    holder.imageRatingStar.setImageResource(Utils.getResourceIdByName(context, "ico_rating_" + rating));
                }

                // The review count is passed both as the plural quantity and as the format
                // argument, so the resource picks the singular or plural form.
                if (entry.getSelectedLocationList().getLocationEntry().getReviewCount() > 0) {
                    String reviewsOn = context.getResources().getQuantityString(R.plurals.review_text, entry.getSelectedLocationList().getLocationEntry().getReviewCount(), entry.getSelectedLocationList().getLocationEntry().getReviewCount());
                    holder.textReviewCount.setText(reviewsOn);
                } else {
                    holder.textReviewCount.setText("");
                }

                String locationInfo = "";
                /*
                distance:.#(km), #(mile)
                distance 500 미만 .##
                 */
                if (entry.getSelectedLocationList().getDistance() > 0) {
                    // The distance is treated as metres. With setting 1, 2345 gives "2.3" km.
                    // Otherwise it is converted to miles, for example 2345 gives "1.5". At 500 or
                    // less "#.##" is used, so 400 gives ".25", because these patterns require no
                    // integer digit.
                    if (mCommonPreferenceManager.getSettingDistanceValue() == 1) {
                        float dFloat = (entry.getSelectedLocationList().getDistance()) / 1000.0f;
                        DecimalFormat format = new DecimalFormat("#.#");
                        locationInfo = format.format(dFloat);
                        locationInfo = locationInfo + " " + context.getResources().getString(R.string.km);
                    } else {
                        float dFloat = (entry.getSelectedLocationList().getDistance()) * 0.000621371f;
                        String decimalFormatText = "#.#";
                        if (entry.getSelectedLocationList().getDistance() > 500) {
                            decimalFormatText = "#.#";
                        } else {
                            decimalFormatText = "#.##";
                        }
                        DecimalFormat format = new DecimalFormat(decimalFormatText);

                        locationInfo = format.format(dFloat);
                        locationInfo = locationInfo + " " + context.getResources().getString(R.string.mile);
                    }
                }

                // The price becomes that many "$" signs. Distance, price and category are joined
                // with ", ", for example "1.5 mile, $$, Cafe". The "mile" part is the mile string
                // resource.
                int price = entry.getSelectedLocationList().getLocationEntry().getPrice();
                if (price > 0) {
                    String priceText = "";
                    for (int i = 0; i < price; i++) {
                        priceText = priceText + "$";
                    }

                    if (locationInfo.isEmpty()) {
                        locationInfo = priceText;
                    } else {
                        locationInfo = locationInfo + ", " + priceText;
                    }
                }

                if (!entry.getSelectedLocationList().getLocationEntry().getCategory().isEmpty()) {
                    String category = entry.getSelectedLocationList().getLocationEntry().getCategory();

                    if (locationInfo.isEmpty()) {
                        locationInfo = category;
                    } else {
                        locationInfo = locationInfo + ", " + category;
                    }
                }

                holder.textLocationInfo.setText(locationInfo);
            } else {
                holder.layoutYelpLocationInfo.setVisibility(View.GONE);
                holder.layoutCustomLocationInfo.setVisibility(View.VISIBLE);

                String address = entry.getSelectedLocationList().getLocationEntry().getAddr();
                holder.textLocationAddress.setText(address);
            }

            // Opens the location page for this row. The page is filled from this row's selected
            // location and its alternatives.
            holder.layoutLocationInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectVisibleLayout(LAYOUT_LOCATION_LIST, position);
                }
            });

            // The row index goes out with the request. onActivityResult expects it back as "index"
            // with a "PlaceEntry" extra to know which row to update.
            holder.layoutLocationEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((KonoApplication) getApplication()).getMixpanelApi().track("Change Location", new JSONObject());

                    Intent intent = new Intent();
                    intent.setClass(mContext, PlaceSearchDialogActivity.class);
                    intent.putExtra("index", position);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_PLACE);
                }
            });

            // The final state always comes from the entry, so a recycled row does not keep the
            // previous row's check, expansion or colours.
            if (entry.isChecked()) {
                holder.expandableLayoutItem.show();
                holder.checkbox.setChecked(true);
                holder.textDayDate.setTextColor(Color.parseColor("#00d289"));
                holder.textStartTime.setTextColor(Color.parseColor("#00d289"));
                holder.textStartAMPM.setTextColor(Color.parseColor("#00d289"));
                holder.textEndTime.setTextColor(Color.parseColor("#00d289"));
                holder.textEndAMPM.setTextColor(Color.parseColor("#00d289"));
                holder.textDateTimeDash.setTextColor(Color.parseColor("#00d289"));
            } else {
                holder.expandableLayoutItem.hide();
                holder.checkbox.setChecked(false);
                holder.textDayDate.setTextColor(Color.parseColor("#000000"));
                holder.textStartTime.setTextColor(Color.parseColor("#000000"));
                holder.textStartAMPM.setTextColor(Color.parseColor("#000000"));
                holder.textEndTime.setTextColor(Color.parseColor("#000000"));
                holder.textEndAMPM.setTextColor(Color.parseColor("#000000"));
                holder.textDateTimeDash.setTextColor(Color.parseColor("#000000"));
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            ExpandableLayout expandableLayoutItem;

            LinearLayout layoutCheckBox;
            CheckBox checkbox;

            LinearLayout layoutEditDate;
            TextView textDayDate;
            TextView textStartTime;
            TextView textStartAMPM;
            TextView textEndTime;
            TextView textEndAMPM;
            TextView textDateTimeDash;

            LinearLayout layoutLocationInfo;
            TextView textlocationName;

            LinearLayout layoutCustomLocationInfo;
            TextView textLocationAddress;

            LinearLayout layoutYelpLocationInfo;
            ImageView imageRatingStar;
            TextView textReviewCount;
            TextView textLocationInfo;

            LinearLayout layoutLocationEdit, layoutMoreArrow, layoutRatingReview;            
        }
    }

    /**
     * A full-screen dialog over the list. A tap on either of the two coach-mark views closes it.
     */
    private class CoachMarkDialog extends Dialog {
        private Context context;

        public CoachMarkDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_coach_mark_recommend_suggest);

            findViewById(R.id.coach_mark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();
                }
            });

            findViewById(R.id.coach_mark_0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();
                }
            });
        }
    }
    /**
     * Builds a popup that offers to save the row's address as home (type 4) or, for any other
     * type, as office. The popup appears 500 ms later, unless the activity is finishing. The list
     * adapter always passes row 0, and only types 4 and 5 reach here.
     */
    private void showKonoPopup(final int type, int position) {
        // expandedIndex records the row whose unset home or office opened the popup. The popup
        // text and the upper button both read that row's address.
        expandedIndex = position;
        final View view = findViewById(R.id.layout_bottom);

        View popupView;
        if (type == 4) {
            popupView = getLayoutInflater().inflate(R.layout.popup_kono_set_your_home, null);
        } else {
            popupView = getLayoutInflater().inflate(R.layout.popup_kono_set_your_office, null);
        }

        konoPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        konoPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        konoPopupWindow.setOutsideTouchable(true);
        konoPopupWindow.setFocusable(true);
        konoPopupWindow.setWidth(popupView.getMeasuredWidth());
        konoPopupWindow.setHeight(popupView.getMeasuredHeight());
        konoPopupWindow.setAnimationStyle(-1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 63 dp is converted to pixels at show time, for example 126 px at a density of
                // 2.0, and raises the popup above the bottom area.
                int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 63, getResources().getDisplayMetrics());
                if (!isFinishing()) {
                    konoPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, bottomMargin);
                }
            }
        }, 500);

        TextView textAddress = (TextView) popupView.findViewById(R.id.text_address);
        // The address is read when the popup is built. The upper button reads it again from
        // expandedIndex when clicked.
        textAddress.setText(mSuggest2ResponseList.get(expandedIndex).getSelectedLocationList().getLocationEntry().getAddr());

        // Posts the row's address directly as MY_HOME or MY_OFFICE. Unlike
        // mSetMyLocationClickListener, its success handler only closes the progress dialog and
        // does not call updateListAddressData.
        popupView.findViewById(R.id.upper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                konoPopupWindow.dismiss();
                showProgressLoadingDialog();

                JSONObject locationObject = new JSONObject();
                try {
                    if (type == 4) {
                        locationObject.put("TYPE", "MY_HOME");
                    } else if (type == 5) {
                        locationObject.put("TYPE", "MY_OFFICE");
                    }
                    locationObject.put("ADDR", mSuggest2ResponseList.get(expandedIndex).getSelectedLocationList().getLocationEntry().getAddr());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "locationObject.toString() ==>> " + locationObject.toString());

                CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/KID/Profile/Location/setFromAddress", locationObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "response.toString() ==>> " + response.toString());
                        dismissProgressDialog();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        dismissProgressDialog();
                    }
                });
                request.setShouldCache(false);
                request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
                request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());

                VolleySingleton.getInstance(mContext).addToRequestQueue(request);

            }
        });

        // Opens SetAsMyLocationDialog with an empty prefill. The address entered there comes back
        // through mSetMyLocationClickListener, which saves it and then updates the list.
        popupView.findViewById(R.id.lower_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                konoPopupWindow.dismiss();

                if (type == 4) {
                    SetAsMyLocationDialog dialog = new SetAsMyLocationDialog(mContext, mSetMyLocationClickListener, SetAsMyLocationDialog.TYPE_HOME, "");
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.getWindow().setDimAmount(0.7f);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else if (type == 5) {
                    SetAsMyLocationDialog dialog = new SetAsMyLocationDialog(mContext, mSetMyLocationClickListener, SetAsMyLocationDialog.TYPE_WORK, "");
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.getWindow().setDimAmount(0.7f);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        });

        popupView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                konoPopupWindow.dismiss();
            }
        });
    }

    /**
     * Adds one profile view per WHO entry to who_layout, or hides the layout when there are none.
     * Tapping a picture opens UserDetailDialog for that entry.
     */
    private void setOtherProfileView() {
        final LinearLayout whoLayout = (LinearLayout) findViewById(R.id.who_layout);
        final ArrayList<WhatWhoEntry> whoList = new ArrayList<>();

        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                whoList.add(entry);
            }
        }

        if (whoList.size() == 0) {
            whoLayout.setVisibility(View.GONE);
        } else {
            int maxIndex = whoList.size();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (int i = 0; i < maxIndex; i++) {
                View view = inflater.inflate(R.layout.view_recommend_suggest_list_membser_group_imageview, null);
                final WhatWhoEntry e = whoList.get(i);


                LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
                profileLayout.setVisibility(View.VISIBLE);

                TextView tv = (TextView) profileLayout.findViewById(R.id.who_text);

                // The label prefers the first name and then inviteeName. When both are empty, the
                // inflated view's own text stays.
                if (!e.getInviteeFirstName().isEmpty()) {
                    tv.setText(e.getInviteeFirstName());
                } else if (!e.getInviteeName().isEmpty()) {
                    tv.setText(e.getInviteeName());
                }

                tv.setTextColor(Color.WHITE);

                final ImageView iv = (ImageView) profileLayout.findViewById(R.id.who_image);
                String url = e.getProfileUri();
                int dataType = e.getContactDataType();
                // With an empty photo URL no image is loaded, and the layout's default image
                // stays. Each load is cropped to a circle and uses img_profile as the placeholder.
                if (!url.isEmpty()) {
                    if (dataType == Constants.DATA_TYPE_DEVICE) {
                        Glide.with(mContext)
                                .load(url)
                                .transform(new GlideCircleTransform(mContext))
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    } else if (dataType == Constants.DATA_TYPE_GOOGLE) {
                        // Type 0 photos are loaded with the Google access token
                        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                                .addHeader("Authorization", new LazyHeaderFactory() {
                                    @Override
                                    public String buildHeader() {
                                        return "Bearer " + mCommonPreferenceManager.getGoogleAccessToken();
                                    }
                                })
                                .build());
                        Glide.with(mContext)
                                .load(glideUrl)
                                .transform(new GlideCircleTransform(mContext))
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    } else {
                        // Any other data type with a URL loads the img_profile drawable and does
                        // not fetch the URL.
                        Glide.with(mContext)
                                .load(R.drawable.img_profile)
                                .transform(new GlideCircleTransform(mContext))
                                .crossFade()
                                .placeholder(R.drawable.img_profile)
                                .into(iv);
                    }
                }

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserDetailDialog dialog = new UserDetailDialog(mContext, e);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.getWindow().setDimAmount(0.7f);
                        dialog.show();
                    }
                });


                whoLayout.addView(view);
            }
        }
    }

    /**
     * Requests the user's FIRST_NM, NAME and PHOTO_URL. The returned name goes to the "me" label
     * and is stored as the user first name, which the invitation form later uses. The photo is
     * shown from the memory cache, or requested and then cached.
     */
    private void setMyProfileView() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FIELDS", new JSONArray(new String[]{"FIRST_NM", "NAME", "PHOTO_URL"}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "jsonObject.toString() ==>> " + jsonObject.toString());

        String url = String.format("https://api.assistant.example/v1/KID/Profile/get", new CommonPreferenceManager(mContext).getGoogleAccessToken());

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                Log.e(TAG, "response.toString() ==>> " + response.toString());

                // FIRST_NM is used when present and not null. Otherwise NAME is used when present.
                // JSONObject.isNull also returns true for a missing key, so the last branch covers
                // a response without FIRST_NM.
                if (response.has("FIRST_NM")) {
                    if (!response.isNull("FIRST_NM")) {
                        String firstName = response.optString("FIRST_NM");
                        TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.who_text_me);
                        tv.setText(firstName);

                        mCommonPreferenceManager.setUserFirstName(firstName);
                    } else if (response.has("NAME") && response.isNull("FIRST_NM")) {
                        String firstName = response.optString("NAME");
                        TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.who_text_me);
                        tv.setText(firstName);

                        mCommonPreferenceManager.setUserFirstName(firstName);
                    }
                } else if (response.has("NAME") && response.isNull("FIRST_NM")) {
                    String firstName = response.optString("NAME");
                    TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.who_text_me);
                    tv.setText(firstName);

                    mCommonPreferenceManager.setUserFirstName(firstName);
                }

                if (response.has("PHOTO_URL") && !response.isNull("PHOTO_URL")) {
                    final String url = response.optString("PHOTO_URL");
                    final ImageView iv = (ImageView) ((Activity) mContext).findViewById(R.id.who_image_me);

                    // The memory cache is checked by URL first. On a miss, the photo is requested
                    // with 200 by 200 and ARGB_8888 arguments, sent with the Google bearer token,
                    // and cached on success. A failure leaves the current image.
                    if (!VolleySingleton.getInstance(mContext).isBitmapCachedFromMemory(url)) {
                        CustomImageRequest request = new CustomImageRequest(url, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                iv.setImageBitmap(response);
                                VolleySingleton.getInstance(mContext).putBitmapCacheToMemory(url, response);
                            }
                        }, 200, 200,
                                Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        request.addHeader("Authorization", "Bearer " + mCommonPreferenceManager.getGoogleAccessToken());
                        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
                    } else {
                        iv.setImageBitmap(VolleySingleton.getInstance(mContext).getBitmapFromMemoryCached(url));
                    }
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

    /**
     * The first TYPE_WHAT entry wins. Only if there is none, or its word is empty, the first
     * TYPE_UNKNOWN_WHAT message is used. This differs from sendInvitation, where the last matching
     * entry wins.
     */
    private void setWhatTextToView() {
        TextView whatView = (TextView) findViewById(R.id.what_text);
        String whatText = "";
        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            if (entry.getType() == WhatWhoEntry.TYPE_WHAT) {
                whatText = entry.getWhatWord();
                whatView.setText(whatText);
                break;
            }
        }

        if (whatText.isEmpty()) {
            for (WhatWhoEntry entry : mSelectedWhatWhoList) {
                if (entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT) {
                    whatText = entry.getUnknownMessage();
                    whatView.setText(whatText);
                    break;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The time slot made in CreateCustomEventActivity joins the list; its place is applied as
        // a place picked for that row.
        Suggest2ResponseEntry entry = new Suggest2ResponseEntry();
        // The "dtStart" and "dtEnd" extras must hold joda DateTime objects, since they are cast
        // and unboxed without a check.
        entry.setStartDtm(((DateTime) intent.getSerializableExtra("dtStart")).getMillis());
        entry.setEndDtm(((DateTime) intent.getSerializableExtra("dtEnd")).getMillis());
        mSuggest2ResponseList.add(entry);
        // The forwarded result names the new last index. If "placeEntry" is absent,
        // onActivityResult skips the row, no location is set here and no list refresh happens.
        onActivityResult(REQUEST_CODE_EDIT_PLACE, RESULT_OK, new Intent().putExtra("index", mSuggest2ResponseList.size() - 1)
                .putExtra("PlaceEntry", intent.getSerializableExtra("placeEntry")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_CANCELED is handled, not only RESULT_OK.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_PLACE: {
                    if (data != null) {
                        if (data.getSerializableExtra("PlaceEntry") != null) {
                            // A missing "index" gives -1, and the result is then ignored.
                            int indexOfSelectedListItem = data.getIntExtra("index", -1);

                            if (indexOfSelectedListItem >= 0) {
                                PlaceEntry placeEntry = (PlaceEntry) data.getSerializableExtra("PlaceEntry");

                                // The picked place becomes a type 1 entry with source "G", so the
                                // row shows it in the rated-place layout and sendInvitation sends
                                // its details.
                                LocationListEntry locationListEntry = new LocationListEntry();
                                locationListEntry.setType(1);

                                LocationEntry locationEntry = new LocationEntry();
                                locationEntry.setAddr(placeEntry.getAddress());
                                locationEntry.setName(placeEntry.getName());
                                locationEntry.setSource("G");
                                locationEntry.setDisplayPhone(placeEntry.getPhoneNumber());
                                locationEntry.setMemo(placeEntry.getDescription());

                                // If either coordinate does not parse, the remaining lines still
                                // run, and the entry keeps whatever coordinates were set before
                                // the failure.
                                try {
                                    locationEntry.setLat(Double.parseDouble(placeEntry.getLocLat()));
                                    locationEntry.setLon(Double.parseDouble(placeEntry.getLocLng()));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                locationListEntry.setLocationEntry(locationEntry);

                                // The new entry becomes the row's selection and is also appended
                                // to its alternatives, so it is offered again on the location
                                // page.
                                mSuggest2ResponseList.get(indexOfSelectedListItem).setSelectedLocationList(locationListEntry);

                                mSuggest2ResponseList.get(indexOfSelectedListItem).getLocationListArrayList().add(locationListEntry);

                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            }


        }
    }

    /**
     * After the home or office address is saved, unset entries of that type are turned into set
     * ones: 4 becomes 2 and 5 becomes 3. This applies to the selected location and to every alternative, so the
     * popup trigger in the list no longer matches them. All updated entries share one
     * LocationEntry instance. Types other than 4 and 5 give an empty name.
     */
    private void updateListAddressData(int type, String address) {
        // Only types 4 and 5 get a name. The same LocationEntry object is put into every matching
        // entry below.
        String textName = "";
        if (type == 4) {
            textName = "My Home";
        } else if (type == 5) {
            textName = "My Office";
        }

        LocationEntry locationEntry = new LocationEntry();
        locationEntry.setName(textName);
        locationEntry.setAddr(address);

        for (Suggest2ResponseEntry e : mSuggest2ResponseList) {
            if (e.getSelectedLocationList().getType() == type) {
                e.getSelectedLocationList().setLocationEntry(locationEntry);
                // The ternary reads the type before it changes. Only entries equal to the passed
                // type reach this line, so a call with 4 gives 2 and one with 5 gives 3.
                e.getSelectedLocationList().setType(e.getSelectedLocationList().getType() == 4 ? 2 : 3);
            }

            for (LocationListEntry lle : e.getLocationListArrayList()) {
                if (lle.getType() == type) {
                    lle.setLocationEntry(locationEntry);
                    lle.setType(lle.getType() == 4 ? 2 : 3);
                }
            }

        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the location choices for one row: the current selection first, then its alternatives
     * except the current one, then a new type-8 entry last. Only the first choice is checked. The
     * adapter and the save listener are created anew on each visit.
     */
    private void showLocationSuggestList(int selectedIndex) {
        mLocationListArrayList.clear();

        Suggest2ResponseEntry entry = mSuggest2ResponseList.get(selectedIndex);
        LocationListEntry current = entry.getSelectedLocationList();

        mLocationListArrayList.add(current);

        // contains and equals rely on LocationListEntry's equals. When the current entry is among
        // the alternatives, every alternative equal to it is left out, so it appears only once, at
        // the top.
        if (entry.getLocationListArrayList().contains(current)) {
            for (LocationListEntry e : entry.getLocationListArrayList()) {
                if (!e.equals(current)) {
                    mLocationListArrayList.add(e);
                }
            }
        } else {
            mLocationListArrayList.addAll(1, entry.getLocationListArrayList());
        }

        // A fresh type-8 entry is added on each visit. Saving it makes the row show location_tbd
        // and leaves LOCATION out of the request.
        LocationListEntry tbd = new LocationListEntry();
        tbd.setType(8);
        mLocationListArrayList.add(tbd);
        
        // Exactly one choice starts checked. The radio handlers in the adapter keep exactly one
        // checked afterwards.
        for (int i = 0; i < mLocationListArrayList.size(); i++) {
            if (i == 0) {
                mLocationListArrayList.get(0).setIsChecked(true);
            } else {
                mLocationListArrayList.get(i).setIsChecked(false);
            }
        }


        mLocationListView = (ListView) findViewById(R.id.listview_location);

        if (mLocationListView.getHeaderViewsCount() == 0) {
            View header = getLayoutInflater().inflate(R.layout.view_suggest2_location_list_header, null, false);
            mLocationListView.addHeaderView(header);
        }

        if (mLocationListView.getFooterViewsCount() == 0) {
            View footer = getLayoutInflater().inflate(R.layout.view_suggest2_location_list_footer, null, false);
            mLocationListView.addFooterView(footer);
        }

        // A new adapter over mLocationListArrayList replaces the one from any earlier visit.
        mLocationAdapter = new Suggest2LocationListAdapter(mContext, mLocationListArrayList);
        mLocationListView.setAdapter(mLocationAdapter);

        mLocationListView.setCacheColorHint(0);
        mLocationListView.setSelector(getResources().getDrawable(R.drawable.drawable_ripple_selector_5000d289));

        mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        // The first checked entry becomes the row's selection. mSelectedSuggestIndex is read
        // before selectVisibleLayout resets it to -1, and this order must stay.
        findViewById(R.id.bottom_location_list_save_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (LocationListEntry e : mLocationAdapter.getDataList()) {
                    if (e.isChecked()) {
                        mSuggest2ResponseList.get(mSelectedSuggestIndex).setSelectedLocationList(e);

                        selectVisibleLayout(LAYOUT_SUGGEST_LIST, -1);
                        mAdapter.notifyDataSetChanged();
                        updateKonoRecommendComment();
                        break;
                    }
                }
            }
        });
        
        findViewById(R.id.bottom_location_list_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectVisibleLayout(LAYOUT_SUGGEST_LIST, -1);
            }
        });
    }

    /**
     * Draws the location choices with three row layouts: a top row at position 0, a bottom row at
     * the last position, and middle rows for the rest. Each call inflates a new view and ignores
     * convertView. Tapping a check area marks only that entry and redraws the list.
     */
    class Suggest2LocationListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<LocationListEntry> dataList = new ArrayList<LocationListEntry>();

        public Suggest2LocationListAdapter(Context context, ArrayList<LocationListEntry> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        public ArrayList<LocationListEntry> getDataList() {
            return dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public LocationListEntry getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            ViewHolder holder = new ViewHolder();
            // The top row then falls through to the same binding as the middle rows. Only the
            // bottom row returns early.
            if (position == 0) {
                convertView = inflater.inflate(R.layout.view_recommend_suggest2_location_list_item_top, null);
            } else if (position == getCount() - 1) {
                // The bottom row binds only the radio image and its two tap areas. Its name view
                // keeps the text from the layout.
                convertView = inflater.inflate(R.layout.view_recommend_suggest2_location_list_item_bottom, null);

                holder.imageCheckButton = (ImageView) convertView.findViewById(R.id.image_check_box);
                holder.textlocationName = (TextView) convertView.findViewById(R.id.loc_name);
                holder.layoutCheckButton = (LinearLayout) convertView.findViewById(R.id.layout_check_box);
                holder.layoutLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_location_info);

                final LocationListEntry entry = getItem(position);
                if (entry.isChecked()) {
                    holder.imageCheckButton.setImageResource(R.drawable.btn_radiobox_on);
                } else {
                    holder.imageCheckButton.setImageResource(R.drawable.btn_radiobox);
                }
                // Marks only the entry equal to this row as checked and clears all others.
                // notifyDataSetChanged then redraws every radio image.
                holder.layoutCheckButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (LocationListEntry e : dataList) {
                            if (e.equals(entry)) {
                                e.setIsChecked(true);
                            } else {
                                e.setIsChecked(false);
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
                holder.layoutLocationInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (LocationListEntry e : dataList) {
                            if (e.equals(entry)) {
                                e.setIsChecked(true);
                            } else {
                                e.setIsChecked(false);
                            }
                        }
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            } else {
                convertView = inflater.inflate(R.layout.view_recommend_suggest2_location_list_item_middle, null);
            }

            holder.imageCheckButton = (ImageView) convertView.findViewById(R.id.image_check_box);
            holder.layoutCheckButton = (LinearLayout) convertView.findViewById(R.id.layout_check_box);
            holder.layoutLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_location_info);

            holder.textlocationName = (TextView) convertView.findViewById(R.id.loc_name);

            holder.layoutCustomLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_custom);
            holder.textLocationAddress = (TextView) convertView.findViewById(R.id.loc_addr);

            holder.layoutYelpLocationInfo = (LinearLayout) convertView.findViewById(R.id.layout_yelp);
            holder.imageRatingStar = (ImageView) convertView.findViewById(R.id.rating_star);
            holder.textReviewCount = (TextView) convertView.findViewById(R.id.review);
            holder.textLocationInfo = (TextView) convertView.findViewById(R.id.loc_info);

            holder.imageLaunchMapView = (ImageView) convertView.findViewById(R.id.image_launch_map_view);
            holder.textDistance = (TextView) convertView.findViewById(R.id.text_distance);

            holder.layoutRatingReview = (LinearLayout) convertView.findViewById(R.id.layout_rating_review);

            final LocationListEntry entry = getItem(position);

            if (entry.isChecked()) {
                holder.imageCheckButton.setImageResource(R.drawable.btn_radiobox_on);
            } else {
                holder.imageCheckButton.setImageResource(R.drawable.btn_radiobox);
            }
            holder.layoutCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (LocationListEntry e : dataList) {
                        if (e.equals(entry)) {
                            e.setIsChecked(true);
                        } else {
                            e.setIsChecked(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });


            // Tapping the underlined name opens its source URL with ACTION_VIEW. Nothing happens
            // when the URL is empty.
            holder.textlocationName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!entry.getLocationEntry().getSourceUrl().isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getLocationEntry().getSourceUrl()));
                        startActivity(intent);
                    }
                }
            });

            holder.layoutLocationInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (LocationListEntry e : dataList) {
                        if (e.equals(entry)) {
                            e.setIsChecked(true);
                        } else {
                            e.setIsChecked(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            holder.textlocationName.setText(entry.getLocationEntry().getName());
            holder.textlocationName.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            // This uses the same rating, review, price and category rules as the list adapter.
            // Here, though, the distance goes to its own text view and is not joined into the info
            // line.
            if (entry.getType() == 1) {
                holder.layoutYelpLocationInfo.setVisibility(View.VISIBLE);
                holder.layoutCustomLocationInfo.setVisibility(View.GONE);

                int rating = (int) (entry.getLocationEntry().getRating() * 2);
                if (rating <= 0) {
                    holder.layoutRatingReview.setVisibility(View.GONE);
                    holder.layoutCustomLocationInfo.setVisibility(View.VISIBLE);

                    String address = entry.getLocationEntry().getAddr();
                    holder.textLocationAddress.setText(address);

                    if (entry.getLocationEntry().getCategory().isEmpty()) {
                        holder.layoutYelpLocationInfo.setVisibility(View.GONE);
                    }
                } else if (1 <= rating && rating <= 10) {
                    holder.layoutRatingReview.setVisibility(View.VISIBLE);
                    holder.imageRatingStar.setImageResource(Utils.getResourceIdByName(context, "ico_rating_" + rating));
                }

                if (entry.getLocationEntry().getReviewCount() > 0) {
                    String reviewsOn = context.getResources().getQuantityString(R.plurals.review_text, entry.getLocationEntry().getReviewCount(), entry.getLocationEntry().getReviewCount());
                    holder.textReviewCount.setText(reviewsOn);
                } else {
                    holder.textReviewCount.setText("");
                }


                /*
                distance:.#(km), #(mile)
                distance 500 미만 .##
                 */
                String distanceText = "";
                // The distance is in metres: with setting 1 it is divided by 1000 under "#.#".
                // Otherwise it is converted to miles, with "#.##" at 500 or less. For example,
                // 1200 gives "1.2" km or ".75" miles.
                if (entry.getDistance() > 0) {
                    if (mCommonPreferenceManager.getSettingDistanceValue() == 1) {
                        float dFloat = (entry.getDistance()) / 1000.0f;
                        DecimalFormat format = new DecimalFormat("#.#");
                        distanceText = format.format(dFloat);
                        distanceText = distanceText + " " + context.getResources().getString(R.string.km);
                    } else {
                        float dFloat = (entry.getDistance()) * 0.000621371f;
                        String decimalFormatText = "#.#";
                        if (entry.getDistance() > 500) {
                            decimalFormatText = "#.#";
                        } else {
                            decimalFormatText = "#.##";
                        }
                        DecimalFormat format = new DecimalFormat(decimalFormatText);

                        distanceText = format.format(dFloat);
                        distanceText = distanceText + " " + context.getResources().getString(R.string.mile);
                    }
                }
                holder.textDistance.setText(distanceText);

                String locationInfo = "";

                int price = entry.getLocationEntry().getPrice();
                if (price > 0) {
                    String priceText = "";
                    for (int i = 0; i < price; i++) {
                        priceText = priceText + "$";
                    }

                    if (locationInfo.isEmpty()) {
                        locationInfo = priceText;
                    } else {
                        locationInfo = locationInfo + ", " + priceText;
                    }
                }

                if (!entry.getLocationEntry().getCategory().isEmpty()) {
                    String category = entry.getLocationEntry().getCategory();

                    if (locationInfo.isEmpty()) {
                        locationInfo = category;
                    } else {
                        locationInfo = locationInfo + ", " + category;
                    }
                }

                holder.textLocationInfo.setText(locationInfo);
            } else {
                holder.layoutYelpLocationInfo.setVisibility(View.GONE);
                holder.layoutCustomLocationInfo.setVisibility(View.VISIBLE);

                String address = entry.getLocationEntry().getAddr();
                holder.textLocationAddress.setText(address);
            }

            // Builds a geo query. For source "Y" the query is the address with the name in
            // parentheses. Otherwise it is the address when one is set, or else the coordinates as
            // lat,lon. The intent is bound to the Google Maps package, so it resolves only to that
            // app.
            holder.imageLaunchMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String geoParam = "";
                    if (entry.getLocationEntry().getSource().equals("Y")) {
                        geoParam = "geo:0,0?q=" + entry.getLocationEntry().getAddr() + "(" + entry.getLocationEntry().getName() + ")";
                    } else if (entry.getLocationEntry().getAddr() != null && !entry.getLocationEntry().getAddr().isEmpty()) {
                        geoParam = "geo:0,0?q=" + entry.getLocationEntry().getAddr();
                    } else {
                        geoParam = "geo:0,0?q=" + entry.getLocationEntry().getLat() + "," + entry.getLocationEntry().getLon();
                    }

                    Log.e(TAG, "geoParam ==>> " + geoParam);

                    Uri gmmIntentUri = Uri.parse(geoParam);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    context.startActivity(mapIntent);
                }
            });

            return convertView;
        }

        /**
         * Holds the child views for one getView call. It is created on each call and never stored
         * in a tag.
         */
        private class ViewHolder {
            ImageView imageCheckButton;
            LinearLayout layoutCheckButton;
            LinearLayout layoutLocationInfo;

            LinearLayout layoutCustomLocationInfo;
            TextView textlocationName;

            LinearLayout layoutYelpLocationInfo;
            ImageView imageRatingStar;
            TextView textReviewCount;
            TextView textLocationInfo;

            TextView textDistance;
            TextView textLocationAddress;

            ImageView imageLaunchMapView;

            LinearLayout layoutRatingReview;

        }
    }
}
