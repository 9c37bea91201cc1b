/*
 * Shows one day at a time as a scrollable timeline, with a swipeable list of week rows above it, a
 * strip of all-day events, a date header, a side drawer and a bottom button bar. onCreate wires
 * the views, builds 48 week rows around today, draws once with an empty event list, and 300 ms
 * later loads device-calendar and stored events into mEventList. Every redraw reads that one
 * shared list. updateWeekListView shifts all-day entries and sets the week dots, and updateView
 * rebuilds the timeline, the all-day strip and the header. The pair mDisplayedDay and
 * mDisplayedDayDate is kept in step by day-view swipes and week-cell taps, and an update broadcast
 * clears and reloads everything.
 */
package tm.kono.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.custom.CustomOnClickListener;
import tm.kono.assistant.custom.SingleScrollListView;
import tm.kono.assistant.custom.WeekView;
import tm.kono.assistant.custom.WeekViewEvent;
import tm.kono.assistant.model.CalendarEventUtils;
import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.WeekDateEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.DateAscCompare;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.ViewUtils;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;
import tm.kono.assistant.util.network.CustomStringRequest;

/**
 * The progress dialog calls used below are not declared here, so they come from the superclass
 * chain.
 */
public class CalendarDayViewActivity extends BaseActivity {
    private String                                  TAG = CalendarDayViewActivity.class.getName();
    /**
     * Same object as this, set first in onCreate, so listeners can use it for resources, inflaters
     * and intents.
     */
    private Context                                 mContext;

    private WeekDateArrayAdapter                    mListAdapter;
    /**
     * Backing list shared with the adapter, which is given it in its constructor and also reads it
     * directly by index in getView. Rows are replaced by index and never reordered, so a row's
     * position stays tied to its week.
     */
    private ArrayList<WeekDateEntry>                mWeekDateEntries = new ArrayList<WeekDateEntry>();

    /**
     * Captured once, when the activity object is built. The week rows, the today highlight and the
     * today and tomorrow prefixes are all anchored on it.
     */
    private LocalDate                               mTodayDate = new LocalDate();
    /**
     * LocalDate twin of mDisplayedDay. Both fields must change together, as they do in the
     * day-view callback and the week-cell tap, because the header and all-day strip read this one
     * while the add button reads the Calendar.
     */
    private LocalDate mDisplayedDayDate = new LocalDate();

    /**
     * Merged entries from the device calendar and the local store. getDeviceCalendarEvent may
     * replace the list object, so code reads it through the field each time instead of keeping a
     * reference.
     */
    private ArrayList<EventDataEntry>               mEventList = new ArrayList<EventDataEntry>();

    /**
     * Starts at the current time. Its time of day feeds the add button's draft start when the
     * shown day is today.
     */
    private Calendar                                mDisplayedDay = Calendar.getInstance();
    private SingleScrollListView                    mListview;
    /**
     * Created in onCreate and read for the network request headers, the calendar id and the access
     * token.
     */
    private CommonPreferenceManager mCommonPreferenceManager;
    private DrawerLayout mDrawer;

    /**
     * Mirrors the drawer state through the drawer listener, so the menu button knows whether to
     * open or close.
     */
    private boolean isOpenedMenu = false;
    private LinearLayout mBottomButtonLayout;
    /**
     * Starts true, so the first call that hides the bar animates and a matching show call does
     * nothing.
     */
    private boolean isBottomButtonLayoutVisible = true;
    /**
     * One shared instance is reused for every bottom bar animation.
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Shows the month and year of the displayed day, set through updateTitleDate.
     */
    private TextView mTitleDateText;
    private WeekView                                mDayView;
    /**
     * Header above the all-day strip. It is also the touch target that expands or collapses the
     * week list.
     */
    private TextView mTodayDateText;
    /**
     * Builds the screen, fills the week rows, starts the deferred event load and then listens for
     * update broadcasts.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_dayview);

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        // setView must run first, because prepareWeekListData scrolls mListview and initEventData
        // draws into mDayView and mTodayDateText, all of which setView looks up.
        setView();
        // The rows must exist before initEventData, since updateWeekListView sets dots on whatever
        // rows are in mWeekDateEntries.
        prepareWeekListData();
        initEventData();

        // Registered last. onDestroy unregisters the same receiver object.
        registBroadcastReceiver();
    }

    /**
     * Draws once with the current, initially empty, mEventList so the header, the week list and
     * the timeline appear before any data loads.
     */
    private void initEventData() {
        updateWeekListView();
        updateView();
        mDayView.setVisibility(View.VISIBLE);

        // The Handler is bound to the main looper, so getEventData runs on the main thread 300 ms
        // later rather than inside onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getEventData();
            }
        }, 300);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    private void registBroadcastReceiver() {
        setEventUpdateReceiver();
    }

    /**
     * Listens for the app's event-update action. The receiver object is the field declared further
     * down.
     */
    private void setEventUpdateReceiver() {
        IntentFilter eventUpdateFilter = new IntentFilter();
        eventUpdateFilter.addAction("tm.kono.assistant.intent_action_event_update");
        registerReceiver(mEventUpdateBroadcastReceiver, eventUpdateFilter);
    }

    /**
     * With the refresh_event extra set, it only asks the application's calendar sync manager for a
     * regular sync. It does not touch mEventList; this screen reloads through the update
     * broadcast.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent ==>> ");
        Log.printMethodName();
        if ( intent.getBooleanExtra("refresh_event", false)) {
            DateTime oneMonthAgo = (new DateTime()).minusMonths(1);
            DateTime threeMonthLater = (new DateTime()).plusMonths(3);
            ((KonoApplication)getApplication()).getCalendarSyncManager().regularSync();

        }
    }

    /**
     * Unregisters before the superclass teardown, pairing with the registration made in onCreate.
     */
    @Override protected void onDestroy() {
        unregisterReceiver(mEventUpdateBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Order matters. setListView and setDayView assign mListview, mDayView and mTodayDateText,
     * which setViewExpandHandler and setFlickAnimation then attach listeners to. Swapping them
     * would dereference null fields.
     */
    private void setView() {
        setDrawerMenu();
        setListView();
        setDayView();
        setViewExpandHandler();
        setFlickAnimation();
        setBottomButtonView();
        setTitleLayout();
    }
    /**
     * The back button goes through the overridden finish, so it gets the slide transition. The add
     * button opens the editor with a one-hour draft.
     */
    private void setTitleLayout() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        mTitleDateText = (TextView) findViewById(R.id.title_date_text);
        findViewById(R.id.add_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((KonoApplication)getApplication()).getMixpanelApi().track("Click Add Event", new JSONObject());
                EventDataEntry event = new EventDataEntry();
                // For today, the draft starts at the next whole hour after mDisplayedDay's time.
                // For example, 14:37 gives 15:00–16:00, and 23:20 gives a start of 00:00 on the
                // following day.
                if ( isToday()) {
                    DateTime dtStart = new DateTime(mDisplayedDay);
                    dtStart = dtStart.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).plusHours(1);
                    DateTime dtEnd = dtStart.plusHours(1);
                    event.setStartDtm(dtStart.getMillis());
                    event.setEndDtm(dtEnd.getMillis());
                } else {
                    // For any other day, the draft always covers 12:00–13:00 on that date in the
                    // default zone.
                    DateTime dtStart = (new DateTime(mDisplayedDay))
                            .withHourOfDay(12)
                            .withMinuteOfHour(0)
                            .withSecondOfMinute(0)
                            .withMillisOfSecond(0);
                    DateTime dtEnd = dtStart.plusHours(1);
                    event.setStartDtm(dtStart.getMillis());
                    event.setEndDtm(dtEnd.getMillis());
                }

                // A draft built this way has placeholder title text, is not an invitee entry and
                // has the "KONO" data type. The editor is told it came from the normal calendar.
                event.setTitle("Create Event");
                event.setInviteeFlag(false);
                event.setDataType("KONO");
                Intent intent = new Intent();
                intent.setClass(mContext, EventEditActivity.class);
                intent.putExtra("EventDataEntry", event);
                intent.putExtra("fromNormalCalendar", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Compares the year and the day of the year of the two dates.
     */
    private boolean isToday() {
        // Both values use the default zone, so the check compares local calendar days, not 24-hour
        // spans.
        DateTime dtDisplayedDay = new DateTime(mDisplayedDay);
        DateTime dtToday = new DateTime();
        return dtDisplayedDay.getYear() == dtToday.getYear() && dtDisplayedDay.getDayOfYear() == dtToday.getDayOfYear();
    }

    /**
     * A null argument leaves the previous title in place.
     */
    private void updateTitleDate(String dateText) {
        if ( dateText != null) {
            mTitleDateText.setText(dateText);
        }
    }

    /**
     * Each touch flips isListMinimized and animates the list between one row's height and the full
     * calendar height.
     */
    private void setViewExpandHandler() {
        mTodayDateText.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if ( isListMinimized) {
                    isListMinimized = (isListMinimized) ? false : true;
                    int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
                    int targetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_height);
                    ViewUtils.expand(mListview, minHeight, targetHeight);
                } else {
                    isListMinimized = (isListMinimized) ? false : true;
                    int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
                    ViewUtils.collapse(mListview, minHeight);
                    // The 500 ms wait lets the collapse run before scrolling, so the single
                    // remaining row shows the displayed week.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            scrollToCurrentWeek();
                        }
                    }, 500);
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });
    }

    /**
     * The detail screen for an event, as the day view and the home open it.
     */
    static Intent getEventDetailIntent(Context context, EventDataEntry eventEntry) {
        Intent intent = new Intent();
        // Unconfirmed "KONO" entries go to one of the two unconfirmed screens, chosen by the
        // invitee flag. Confirmed entries and entries of any other data type go to the confirmed
        // screen. equals is called on getDataType(), so it must not be null here.
        if ( eventEntry.isConfirmFlag() == false && eventEntry.getDataType().equals("KONO")) {
            if ( eventEntry.isInviteeFlag() == true) {
                intent.setClass(context, UnconfirmedInviteeEventDetailActivity.class);
            } else {
                intent.setClass(context, UnconfirmedEventDetailActivity.class);
            }
        } else {
            intent.setClass(context, ConfirmedEventDetailActivity.class);
            // Device entries are replaced by the result of getInviteeFromDeviceEventId before
            // being put in the intent, so the detail screen gets that entry rather than the one
            // passed in.
            if ( eventEntry.getDataType().equals("DEVICE")) {
                eventEntry = CalendarEventUtils.getInviteeFromDeviceEventId(context, eventEntry);
            }
        }
        intent.putExtra("EventDataEntry", eventEntry);
        return intent;
    }

    /**
     * The menu button opens or closes the drawer by the state the drawer listener keeps. Each menu
     * item then closes the drawer, finishes or starts another screen.
     */
    private void setDrawerMenu() {
        findViewById(R.id.menu_drawer).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if ( isOpenedMenu) {
                    mDrawer.closeDrawer(Gravity.START);
                } else {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });

        // Looked up after the button's listener is set, but before any click can run, so the
        // listener never sees a null drawer.
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerStateChanged(int newState) {
            }

            @Override public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override public void onDrawerOpened(View drawerView) {
                isOpenedMenu = true;
            }

            @Override public void onDrawerClosed(View drawerView) {
                isOpenedMenu = false;

            }
        });


        // Setting even a null click listener makes the panel clickable, so taps on its empty areas
        // are consumed instead of reaching the views beneath.
        findViewById(R.id.side_menu_layout).setOnClickListener(null);
        findViewById(R.id.menu_home).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.START);
                // Finishing returns to the screen below. The fade set right after finish replaces
                // the slide set inside finish, because the later override wins.
                finish();
                CalendarDayViewActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });
        findViewById(R.id.menu_make_kono).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.START);
                Intent intent = new Intent();
                intent.setClass(mContext, RecommendRequestActivity.class);
                CalendarDayViewActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                startActivity(intent);
            }
        });
        // This item is the current screen, so it only closes the drawer.
        findViewById(R.id.menu_calendar).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.START);
            }
        });
        // The notification and settings items start their screens without closing the drawer
        // first.
        findViewById(R.id.menu_notification).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, NotificationActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The kono button opens the recommend request screen. The calendar button finishes this screen
     * with the slide transition.
     */
    private void setBottomButtonView() {
        mBottomButtonLayout = (LinearLayout)findViewById(R.id.bottom_button_layout);
        findViewById(R.id.bottom_kono_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, RecommendRequestActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.bottom_calendar_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Couples the two scrollers. Dragging the week list while it is minimized expands it, and
     * scrolling the timeline vertically collapses it. The timeline's scroll position also shows or
     * hides the bottom bar.
     */
    private void setFlickAnimation() {
        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                listScrollState = scrollState;
                Log.e(TAG, "scrollState ==>> " + scrollState);
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requiring the last state to be a touch scroll keeps setSelection calls and
                // flings from expanding the list. Only a finger drag on the minimized list does.
                if ( listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && isListMinimized) {
                    isListMinimized = (isListMinimized) ? false : true;
                    int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
                    int targetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_height);
                    ViewUtils.expand(mListview, minHeight, targetHeight);
                }
            }
        });


        mDayView.setVerticalScrollListener(new WeekView.VerticalScrollListener() {
            @Override public void onVerticalScrolled() {
                if ( !isListMinimized) {
                    // The ternary always yields true here, so the list is marked minimized before
                    // the collapse starts.
                    isListMinimized = (!isListMinimized) ? true : false;
                    int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
                    ViewUtils.collapse(mListview, minHeight);
                    // Same 500 ms wait as the header-touch collapse, so the single remaining row
                    // lands on the displayed week.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            scrollToCurrentWeek();
                        }
                    }, 500);
                }
            }

            @Override public void onVerticalScrolledOnTop() {
                // The visibility guard on each callback keeps repeated scroll callbacks from
                // restarting the animation.
                if ( !isBottomButtonLayoutVisible) {
                    showBottomKonoButton();
                }
            }

            @Override public void onVerticalScrolledOnMiddle() {
                if ( !isBottomButtonLayoutVisible) {
                    showBottomKonoButton();
                }
            }

            // Reaching the bottom of the timeline slides the bar away so the last hours are not
            // covered.
            @Override public void onVerticalScrolledOnBottom() {
                if ( isBottomButtonLayoutVisible) {
                    hideBottomKonoButton();
                }
            }
        });
    }

    private void showBottomKonoButton() {
        toggleBottomButtonLayoutVisible(true, true);
    }

    private void hideBottomKonoButton() {
        toggleBottomButtonLayoutVisible(false, true);
    }

    /**
     * visible is the target state. Calls that ask for the current state return at once without
     * touching the view.
     */
    private void toggleBottomButtonLayoutVisible(final boolean visible, final boolean animate) {
        if ( isBottomButtonLayoutVisible != visible) {
            final int height = mBottomButtonLayout.getHeight();
            // A height of 0 means the layout has not been measured yet. The pre-draw listener
            // removes itself, so it runs at most once. The state is stored only when the layout
            // moves, so the deferred call still sees the change.
            if ( height == 0) {
                final ViewTreeObserver vto = mBottomButtonLayout.getViewTreeObserver();
                if ( vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override public boolean onPreDraw() {
                            ViewTreeObserver currentVto = mBottomButtonLayout.getViewTreeObserver();
                            if ( currentVto.isAlive()) {
                                currentVto.removeOnPreDrawListener(this);
                            }
                            toggleBottomButtonLayoutVisible(visible, animate);
                            return true;
                        }
                    });
                    return;
                }
            }
            isBottomButtonLayoutVisible = visible;
            // Hiding moves the bar down by its own height, so a 150 px bar gets translationY 150
            // and sits just below its place. Showing returns it to 0.
            int translationY = visible ? 0 : height;
            if ( animate) {
                // A 200 ms animation through the nineoldandroids helpers, using the shared
                // interpolator.
                ViewPropertyAnimator.animate(mBottomButtonLayout)
                        .setInterpolator(mInterpolator)
                        .setDuration(200)
                        .translationY(translationY);
            } else {
                // With animate false, the offset is applied at once with no animation.
                ViewHelper.setTranslationY(mBottomButtonLayout, translationY);
            }
        }
    }

    /**
     * Builds the header text from the displayed day in the default locale, adds a today or
     * tomorrow prefix, uppercases it and also refreshes the month-year title.
     */
    private void updateTodayDateText() {
        // The "EEE, MMM dd" pattern gives the weekday, the short month name and a two-digit day of
        // month. In a Korean locale a day suffix is appended.
        String dateText = mDisplayedDayDate.toString("EEE, MMM dd");
        if ( Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
            dateText += "일";
        }
        DateTime todayDt = new DateTime();
        DateTimeFormatter format = ISODateTimeFormat.basicDate();
        int todayBasicDate = Integer.parseInt(format.print(todayDt));
        // Tomorrow is printed from plusDays(1) rather than computed as today plus one. At a
        // month's or year's end, the next day's yyyyMMdd number is not one greater.
        int tomorrowBasicDate = Integer.parseInt(format.print(todayDt.plusDays(1)));
        int entryBasicDate = Integer.parseInt(format.print(mDisplayedDayDate));
        mTodayDateText.setTextColor(mContext.getResources().getColor(R.color.dayview_top_text_color));
        // All dates are printed as yyyyMMdd and parsed as ints, so the same day gives a
        // difference of 0 and the following day equals tomorrowBasicDate. The TODAY prefix also
        // switches to the header text color. That color is reset first on every call.
        if ( entryBasicDate - todayBasicDate == 0) {
            String prefixText = mContext.getResources().getString(R.string.today_uppercase) + "・";
            dateText = prefixText+dateText;
            mTodayDateText.setTextColor(mContext.getResources().getColor(R.color.event_list_item_header_text_color));
        } else if ( entryBasicDate == tomorrowBasicDate) {
            String prefixText = mContext.getResources().getString(R.string.tomorrow_uppercase) + "・";
            dateText = prefixText+dateText;
        }
        mTodayDateText.setText(dateText.toUpperCase());
        // The title follows the displayed day, not today.
        updateTitleDate(mDisplayedDayDate.toString("MMM yyyy"));
    }
    /**
     * False means the week list is at full calendar height. True means it is collapsed to one row.
     * The header touch, a list drag and a timeline scroll all flip it.
     */
    private boolean isListMinimized = false;
    /**
     * -1 until the first scroll-state callback, so onScroll cannot expand the list before any real
     * touch scroll.
     */
    private int listScrollState = -1;
    /**
     * Looks up the timeline and header and registers the timeline's listeners: day change, event
     * tap, empty-slot long press. It then schedules the initial hour scroll.
     */
    private void setDayView() {
        // Get a reference for the week view in the layout.
        mDayView = (WeekView) findViewById(R.id.weekView);
        if ( mEventList.size() > 0) {
            mDayView.setVisibility(View.VISIBLE);
        }
        mTodayDateText = (TextView)findViewById(R.id.dayview_date_text);
        // Follow the day shown in the day view.
        mDayView.setEventDayDisplayedListener(new WeekView.EventDayDisplayedListener() {
            @Override public void onEventDayDisplayed(Calendar firstVisibleCalendar, Calendar lastVisibleCalendar) {
                // Acts only when the first visible day differs by year or day of year, so repeated
                // callbacks for the same day cause no redraw.
                if ( firstVisibleCalendar.get(Calendar.YEAR) != mDisplayedDay.get(Calendar.YEAR)
                        || firstVisibleCalendar.get(Calendar.DAY_OF_YEAR) != mDisplayedDay.get(Calendar.DAY_OF_YEAR)) {
                    // Cloned so this field does not share the Calendar object the day view handed
                    // over.
                    mDisplayedDay = (Calendar)firstVisibleCalendar.clone();
                    // Calendar.MONTH is zero-based and LocalDate's month is 1-based, so a Calendar
                    // month of 0 becomes LocalDate month 1.
                    mDisplayedDayDate = new LocalDate(mDisplayedDay.get(Calendar.YEAR)
                            , mDisplayedDay.get(Calendar.MONTH) + 1
                            , mDisplayedDay.get(Calendar.DAY_OF_MONTH));
                    Log.e(TAG, "mDisplayedDayDate.toString() ==>> " + mDisplayedDayDate.toString());
                    // Redraws the week rows to move the selected circle, scrolls the list to the
                    // new week and refreshes the header and the all-day strip for the new day.
                    mListAdapter.notifyDataSetChanged();
                    scrollToCurrentWeek();
                    updateTodayDateText();
                    updateAllDayEventView();
                }
            }
        });

        // Set an action when any event is clicked.
        mDayView.setOnEventClickListener(new WeekView.EventClickListener() {
            @Override public void onEventClick(WeekViewEvent event, RectF eventRect) {
                showProgressLoadingDialog();
                // Matching needs both the string event id and the start millis. updateDayView
                // builds each WeekViewEvent's start from its entry's getStartDtm, so the entry
                // that produced the tapped event satisfies both. If none matches, the dialog is
                // dismissed and nothing opens.
                for(EventDataEntry eventEntry : mEventList) {
                    if ( eventEntry.getGoogleEventId().equals(event.getEventid()) && eventEntry.getStartDtm() == event.getStartTime().getTimeInMillis()) {
                        Intent intent = getEventDetailIntent(mContext, eventEntry);
                        dismissProgressDialog();
                        startActivity(intent);
                        return;
                    }
                }
                dismissProgressDialog();
            }
        });

        // Set an action when any event is long pressed.
        mDayView.setEventLongPressListener(new WeekView.EventLongPressListener() {
            // A long press on an existing event does nothing.
            @Override public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
            }
        });

        // A tap on an empty slot only logs.
        mDayView.setEmptyViewClickListener(new WeekView.EmptyViewClickListener() {
            @Override public void onEmptyViewClicked(Calendar time) {
                Log.e(TAG, "onEmptyViewClicked ==>> ");
            }
        });

        mDayView.setEmptyViewLongPressListener(new WeekView.EmptyViewLongPressListener() {
            @Override public void onEmptyViewLongPress(DateTime startTime, DateTime endTime) {
                Log.e(TAG, "onEmptyViewLongPress ==>> ");
                ((KonoApplication)getApplication()).getMixpanelApi().track("Click Add Event", new JSONObject());

                // A placeholder with id "temp" is put at the front of mEventList so the pressed
                // slot can show as a new event. The runnable below removes that placeholder, which
                // a reload during those 1500 ms may already have dropped.
                final EventDataEntry event = new EventDataEntry();
                event.setStartDtm(startTime.getMillis());
                event.setEndDtm(endTime.getMillis());
                event.setGoogleEventId("temp");
                event.setTitle(mContext.getResources().getString(R.string.new_event));
                event.setInviteeFlag(false);
                event.setDataType("KONO");
                // Inserted at index 0 and drawn right away, so the pressed slot shows as a new
                // event before the editor opens.
                mEventList.add(0, event);
                mDayView.invalidate();

                // After 1500 ms, the editor opens with the same draft object, which is then
                // removed from the list. The timeline reloads through the month listener.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        Intent intent = new Intent();
                        intent.setClass(mContext, EventEditActivity.class);
                        intent.putExtra("EventDataEntry", event);
                        intent.putExtra("fromNormalCalendar", true);
                        startActivity(intent);
                        mEventList.remove(event);
                        mDayView.notifyDatasetChanged();

                    }
                }, 1500);
            }
        });

        // 500 ms after setup, the timeline scrolls to the current hour. From 22:00 on it goes
        // three hours earlier, so at 23:00 it scrolls to 20:00. Any exception from goToHour is
        // printed and ignored.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                DateTime dt = new DateTime();
                try {
                    double d = dt.getHourOfDay();
                    if ( d >= 22) {
                        d -= 3;
                    }
                    mDayView.goToHour(d);
                } catch ( Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Rebuilds the per-day event dots of every week row from mEventList, after shifting all-day
     * entries in place.
     */
    private void updateWeekListView() {
        ArrayList<EventDataEntry> removeList = new ArrayList<EventDataEntry>();

        // An index loop is used so each all-day copy can be put back at the same position it
        // replaced.
        for(int i = 0; i < mEventList.size(); i++) {
            EventDataEntry entry = mEventList.get(i);
            if (entry.isAllDay()) {
                // All-day entries are moved back by the default zone's standard offset at that
                // instant, so daylight saving is not included. At +09:00, for example, each value
                // drops by 32,400,000 ms. updateDayView and updateAllDayEventView then place these
                // entries by their shifted start. The store's cache hands out the same entries on
                // every query, so the shift goes on this screen's own copy.
                entry = entry.copy();
                mEventList.set(i, entry);
                // Each end uses the standard offset at its own instant. For an entry that starts
                // at UTC midnight in a -05:00 zone, the raw local time is 19:00 on the previous
                // day. Subtracting -18,000,000 ms moves it to 00:00 local on the UTC date, the day
                // the dot and the all-day strip then use.
                entry.setStartDtm(entry.getStartDtm() - DateTimeZone.getDefault().getStandardOffset(entry.getStartDtm()));
                entry.setEndDtm(entry.getEndDtm() - DateTimeZone.getDefault().getStandardOffset(entry.getEndDtm()));

            }
        }

        for(EventDataEntry entry : removeList) {
            mEventList.remove(entry);
        }

        // Sets one event dot per weekday on each week row whose week contains the entry's local
        // start date. Each row is first rebuilt without dots, so a day whose events are gone
        // loses its dot.
        for (int i = 0; i < mWeekDateEntries.size(); i++) {
            mWeekDateEntries.set(i, new WeekDateEntry(mWeekDateEntries.get(i).getSundayDate()));
        }
        for(EventDataEntry eventDataEntry : mEventList) {
            // The LocalDate comes from the millis in the default zone. For all-day entries these
            // are the shifted millis, so the dot goes on the day computed above.
            LocalDate date = new LocalDate(eventDataEntry.getStartDtm());
            for (WeekDateEntry weekDateEntry : mWeekDateEntries) {
                if (weekDateEntry.isThisWeek(date)) {
                    // Joda numbers days Monday = 1 through Sunday = 7. Each value maps to its own
                    // setter, so one entry sets exactly one dot in each row whose week contains
                    // it.
                    if (date.getDayOfWeek() == DateTimeConstants.MONDAY) {
                        weekDateEntry.setHasEventMonday(true);
                    } else if (date.getDayOfWeek() == DateTimeConstants.TUESDAY) {
                        weekDateEntry.setHasEventTuesday(true);
                    } else if (date.getDayOfWeek() == DateTimeConstants.WEDNESDAY) {
                        weekDateEntry.setHasEventWednesday(true);
                    } else if (date.getDayOfWeek() == DateTimeConstants.THURSDAY) {
                        weekDateEntry.setHasEventThursday(true);
                    } else if (date.getDayOfWeek() == DateTimeConstants.FRIDAY) {
                        weekDateEntry.setHasEventFriday(true);
                    } else if (date.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                        weekDateEntry.setHasEventSaturday(true);
                    } else if (date.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                        weekDateEntry.setHasEventSunday(true);
                    }
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Redraws the three parts that read mEventList and mDisplayedDayDate. The week list is left
     * alone, so callers run updateWeekListView as well.
     */
    private void updateView() {
        if ( mEventList.size() > 0) {
            mDayView.setVisibility(View.VISIBLE);
        }
        updateDayView();
        updateAllDayEventView();
        updateTodayDateText();
    }
    /**
     * Installs a fresh month loader that builds timeline events from the current mEventList, then
     * makes the timeline request its events again.
     */
    private void updateDayView() {
        mDayView.setMonthChangeListener(new WeekView.MonthChangeListener() {
            @Override public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

                for(EventDataEntry eventDataEntry : mEventList) {
                    DateTime startDt = new DateTime(eventDataEntry.getStartDtm());
                    // newMonth is compared with Joda's 1-based month. An event counts only for the
                    // month it starts in, and all-day entries are left to the all-day strip.
                    if ( startDt.getYear() == newYear && startDt.getMonthOfYear() == newMonth && eventDataEntry.isAllDay() == false) {
                        Calendar startTime = startDt.toGregorianCalendar();
                        DateTime endDt = new DateTime(eventDataEntry.getEndDtm());
                        Calendar endTime = endDt.toGregorianCalendar();
                        // The numeric id is the string id's hashCode and can collide. The event
                        // tap handler matches on the string set by setEventid and on the start
                        // time instead.
                        WeekViewEvent event = new WeekViewEvent(eventDataEntry.getGoogleEventId().hashCode(), eventDataEntry.getTitle(), startTime, endTime);
                        event.setColorIndex(0);
                        // DEVICE entries use their own calendar color. GOOGLE entries use the
                        // background color stored for their calendar id. "KONO" entries use one
                        // fixed color. Other data types get no setColor call.
                        if ( "DEVICE".equals(eventDataEntry.getDataType())) {
                            event.setColor(eventDataEntry.getCalendarColor());
                        } else if ( "GOOGLE".equals(eventDataEntry.getDataType())) {
                            int calColor = ((KonoApplication) getApplication()).getLocalDBManager().getCalendarBGColor(eventDataEntry.getGoogleCalendarId());
                            event.setColor(calColor);
                        } else if ( "KONO".equals(eventDataEntry.getDataType())) {
                            event.setColor(Color.parseColor("#00d289"));
                        }
                        event.setEventid(eventDataEntry.getGoogleEventId());
                        event.setEventDataEntry(eventDataEntry);
                        events.add(event);
                    }

                }

                return events;
            }
        });
        // Without this call, the timeline would keep the events it built through the previous
        // listener.
        mDayView.notifyDatasetChanged();

    }

    /**
     * Clears the all-day strip and adds one inflated row per all-day entry whose shifted start
     * falls on the displayed date. A multi-day all-day entry is listed only on its first day.
     */
    private void updateAllDayEventView() {
        int year = mDisplayedDayDate.getYear();
        int month = mDisplayedDayDate.getMonthOfYear();
        int day = mDisplayedDayDate.getDayOfMonth();

        LinearLayout alldayLayout = (LinearLayout)findViewById(R.id.allday_layout);
        alldayLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);

        for(int i=0;i<mEventList.size();i++) {
            EventDataEntry entry = mEventList.get(i);
            DateTime date = new DateTime(entry.getStartDtm());
            if ( entry.isAllDay() && (year == date.getYear() && month == date.getMonthOfYear() && day == date.getDayOfMonth())) {// both are same day
                View view = inflater.inflate(R.layout.view_allday_single_line, null);
                TextView tv = (TextView)view.findViewById(R.id.event_title);
                tv.setText(entry.getTitle());
                alldayLayout.addView(view);
            }
        }
    }
    /**
     * The adapter gets mWeekDateEntries itself, so row replacements in updateWeekListView show up
     * on the next notify. A cache color hint of 0 and a zero-height, null divider remove the
     * list's own background and separators.
     */
    private void setListView() {
        mListAdapter = new WeekDateArrayAdapter(mContext, R.layout.view_week_list_item_layout, mWeekDateEntries, mOnCustomClickListener);
        mListview = (SingleScrollListView) findViewById(R.id.week_listview);
        mListview.setCacheColorHint(0);
        mListview.setDivider(null);
        mListview.setDividerHeight(0);
        mListview.setAdapter(mListAdapter);
        mListview.setSingleScroll(true);
    }

    private void prepareWeekListData() {
        // Builds 48 rows, for i from -8 to 39: eight weeks before today's, today's week at index
        // 8, then 39 weeks after. Entries outside this span get no dot.
        for ( int i=-8; i<40; i++) {
            WeekDateEntry entry = null;
            if ( i < 0) {
                entry = new WeekDateEntry(mTodayDate.minusWeeks(-i));
            } else if ( i == 0) {
                entry = new WeekDateEntry(mTodayDate);
            } else if ( i > 0) {
                entry = new WeekDateEntry(mTodayDate.plusWeeks(i));
            }
            mWeekDateEntries.add(entry);
        }
        // mListview must already exist here, which onCreate ensures by calling setView first.
        scrollToCurrentWeek();
    }

    private CustomOnClickListener.OnCustomClickListener mOnCustomClickListener = new CustomOnClickListener.OnCustomClickListener() {
        // Tapping the day already displayed does nothing. Any other date moves the timeline to the
        // start of that day, updates both displayed-day fields and redraws the row circle, the
        // header and the all-day strip.
        @Override public void OnCustomClick(View aView, int position, LocalDate localDate) {
            Log.e(TAG, "position ==>> " + position);
            Log.e(TAG, "localDate.toString() ==>> " + localDate.toString());
            Log.e(TAG, "localDate.toDate().toString() ==>> " + localDate.toDate().toString());
            if ( localDate.equals(mDisplayedDayDate) == false) {
                // Midnight in the default zone, so mDisplayedDay's time becomes 00:00. A later
                // add-button press for today then gets a 01:00 start.
                Calendar c = localDate.toDateTimeAtStartOfDay().toGregorianCalendar();
                Log.e(TAG, "c.toString() ==>> " + c.toString());
                mDayView.goToDate(c);

                mDisplayedDay = c;
                mDisplayedDayDate = localDate;
                mListAdapter.notifyDataSetChanged();
                updateTodayDateText();
                updateAllDayEventView();
            }
        }
    };

    /**
     * Only the first day of a month gets a label. Korean locales use the full month text, and
     * other locales use its first three letters uppercased, so "March" shows as "MAR".
     */
    private void setMonthNameToView(View dayLayout, LocalDate localDate) {
        TextView monthName = (TextView)dayLayout.findViewById(R.id.month_name_text);
        if ( localDate.getDayOfMonth() == 1) {
            LocalDate.Property property = localDate.monthOfYear();
            if ( Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
                monthName.setText(property.getAsText());
            } else {
                if ( property.getAsText().length() > 2) {
                    monthName.setText(property.getAsText().toUpperCase().substring(0, 3));
                } else {
                    monthName.setText(property.getAsText());
                }
            }
        } else {
            // Cleared explicitly because row views are recycled and could otherwise keep a label
            // from another week.
            monthName.setText("");
        }

    }

    /**
     * Scrolls the week list only when the row holding the displayed date is outside the visible
     * range, so a visible week does not jump.
     */
    private void scrollToCurrentWeek() {

        for(int i=0; i< mWeekDateEntries.size(); i++) {
            if ( mWeekDateEntries.get(i).isThisWeek(mDisplayedDayDate)) {
                if ( mListview.getFirstVisiblePosition() > i || mListview.getLastVisiblePosition() < i) {
                    // When expanded, the previous row goes on top, leaving one week of context. A
                    // displayed week at index 10 selects 9 expanded and 10 minimized. Row 0 has no
                    // previous row, so it is selected in both states.
                    if ( i > 0) {
                        if ( isListMinimized) {
                            mListview.setSelection(i);
                        } else {
                            mListview.setSelection(i-1);
                        }
                    } else {
                        if ( isListMinimized) {
                            mListview.setSelection(i);
                        } else {
                            mListview.setSelection(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds one row per week with seven day cells. Rows are read from mWeekDateEntries by
     * position, and every property is reset on each bind so recycled views carry nothing over.
     */
    private class WeekDateArrayAdapter extends ArrayAdapter<WeekDateEntry> {
        private LayoutInflater layoutInflater;
        private CustomOnClickListener.OnCustomClickListener onClickListener;
        private Context context;

        public WeekDateArrayAdapter(Context context, int textViewResourceId, List<WeekDateEntry> objects, CustomOnClickListener.OnCustomClickListener clickListener) {
            super(context, textViewResourceId, objects);
            layoutInflater = LayoutInflater.from(context);
            onClickListener = clickListener;
            this.context = context;
        }

        @Override public int getPosition(WeekDateEntry item) {
            // Looks the row up in the shared list with WeekDateEntry's own equals.
            return mWeekDateEntries.indexOf(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null){
                // only inflate the view if it's null
                view = layoutInflater.inflate(R.layout.view_week_list_item_layout, null);
            }

            WeekDateEntry weekEntry = mWeekDateEntries.get(position);
            FrameLayout sundayLayout = (FrameLayout)view.findViewById(R.id.sunday);
            TextView sundayNumText = (TextView)sundayLayout.findViewById(R.id.day_number_text);
            sundayNumText.setText(weekEntry.getSundayDate().toString("d"));
            setMonthNameToView(sundayLayout, weekEntry.getSundayDate());
            // A new listener on each bind carries this row's position and date, so a recycled cell
            // never reports the week it showed before.
            sundayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getSundayDate()));
            sundayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventSunday()) ? View.VISIBLE : View.GONE);

            FrameLayout mondayLayout = (FrameLayout)view.findViewById(R.id.monday);
            TextView mondayNumText = (TextView)mondayLayout.findViewById(R.id.day_number_text);
            mondayNumText.setText(weekEntry.getMondayDate().toString("d"));
            setMonthNameToView(mondayLayout, weekEntry.getMondayDate());
            mondayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getMondayDate()));
            mondayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventMonday()) ? View.VISIBLE : View.GONE);

            FrameLayout tuesdayLayout = (FrameLayout)view.findViewById(R.id.tuesday);
            TextView tuesdayNumText = (TextView)tuesdayLayout.findViewById(R.id.day_number_text);
            tuesdayNumText.setText(weekEntry.getTuesdayDate().toString("d"));
            setMonthNameToView(tuesdayLayout, weekEntry.getTuesdayDate());
            tuesdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getTuesdayDate()));
            tuesdayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventTuesday()) ? View.VISIBLE : View.GONE);

            FrameLayout wednesdayLayout = (FrameLayout)view.findViewById(R.id.wednesday);
            TextView wednesdayNumText = (TextView)wednesdayLayout.findViewById(R.id.day_number_text);
            wednesdayNumText.setText(weekEntry.getWednesdayDate().toString("d"));
            setMonthNameToView(wednesdayLayout, weekEntry.getWednesdayDate());
            wednesdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getWednesdayDate()));
            wednesdayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventWednesday()) ? View.VISIBLE : View.GONE);

            FrameLayout thursdayLayout = (FrameLayout)view.findViewById(R.id.thursday);
            TextView thursdayNumText = (TextView)view.findViewById(R.id.thursday).findViewById(R.id.day_number_text);
            thursdayNumText.setText(weekEntry.getThursdayDate().toString("d"));
            setMonthNameToView(view.findViewById(R.id.thursday), weekEntry.getThursdayDate());
            thursdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getThursdayDate()));
            thursdayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventThursday()) ? View.VISIBLE : View.GONE);

            FrameLayout fridayLayout = (FrameLayout)view.findViewById(R.id.friday);
            TextView fridayNumText = (TextView)fridayLayout.findViewById(R.id.day_number_text);
            fridayNumText.setText(weekEntry.getFridayDate().toString("d"));
            setMonthNameToView(fridayLayout, weekEntry.getFridayDate());
            fridayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getFridayDate()));
            fridayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventFriday()) ? View.VISIBLE : View.GONE);

            FrameLayout saturdayLayout = (FrameLayout)view.findViewById(R.id.saturday);
            TextView saturdayNumText = (TextView)view.findViewById(R.id.saturday).findViewById(R.id.day_number_text);
            saturdayNumText.setText(weekEntry.getSaturdayDate().toString("d"));
            setMonthNameToView(view.findViewById(R.id.saturday), weekEntry.getSaturdayDate());
            saturdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener, position, weekEntry.getSaturdayDate()));
            saturdayLayout.findViewById(R.id.event_exist_dot).setVisibility((weekEntry.isHasEventSaturday()) ? View.VISIBLE : View.GONE);

            // Ordered Monday to Sunday so that index equals Joda getDayOfWeek() - 1. Monday 1 maps
            // to 0 and Sunday 7 maps to 6.
            int [] dayLayoutIdArray = new int[] {
                    R.id.monday,
                    R.id.tuesday,
                    R.id.wednesday,
                    R.id.thursday,
                    R.id.friday,
                    R.id.saturday,
                    R.id.sunday
            };

            // Only the row holding today colors one cell as today. Every other row resets all
            // seven cells to the normal color, which clears a highlight left in a recycled view.
            if ( weekEntry.isThisWeek(mTodayDate)) {
                for(int dayIndex = 0;dayIndex<dayLayoutIdArray.length; dayIndex++) {
                    FrameLayout dayLayout = (FrameLayout) view.findViewById(dayLayoutIdArray[dayIndex]);
                    TextView todayText = (TextView) dayLayout.findViewById(R.id.day_number_text);
                    if (dayIndex == mTodayDate.getDayOfWeek() - 1) {
                        todayText.setTextColor(mContext.getResources().getColor(R.color.calendar_today_text_color));
                    } else {
                        todayText.setTextColor(mContext.getResources().getColor(R.color.calendar_normal_text_color));

                    }
                }
            } else {
                for(int i=0; i<dayLayoutIdArray.length; i++) {
                    FrameLayout dayLayout = (FrameLayout)view.findViewById(dayLayoutIdArray[i]);
                    TextView todayText = (TextView)dayLayout.findViewById(R.id.day_number_text);
                    todayText.setTextColor(context.getResources().getColor(R.color.calendar_normal_text_color));
                }
            }

            // The selected circle marks the displayed day in its row. All other rows hide every
            // circle, for the same recycling reason.
            if ( weekEntry.isThisWeek(mDisplayedDayDate)) {
                for(int i=0; i<dayLayoutIdArray.length; i++) {
                    FrameLayout dayLayout = (FrameLayout)view.findViewById(dayLayoutIdArray[i]);
                    if ( i == mDisplayedDayDate.getDayOfWeek() - 1) {
                        dayLayout.findViewById(R.id.selected_circle_bg).setVisibility(View.VISIBLE);
                    } else {
                        dayLayout.findViewById(R.id.selected_circle_bg).setVisibility(View.GONE);
                    }
                }
            } else {
                for(int i=0; i<dayLayoutIdArray.length; i++) {
                    FrameLayout dayLayout = (FrameLayout)view.findViewById(dayLayoutIdArray[i]);
                    dayLayout.findViewById(R.id.selected_circle_bg).setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Formats a two-digit hour and minute, then the 1-based month and the day of month.
     */
    private String getEventTitle(Calendar time) {
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH)+1, time.get(Calendar.DAY_OF_MONTH));
    }
    /**
     * The device load comes first and replaces mEventList. The store load then appends, sorts and
     * redraws. The device step does no drawing of its own.
     */
    private void getEventData() {
        getDeviceCalendarEvent();
        getKonoCalendarEventFromEventStorage();
    }

    private void getDeviceCalendarEvent() {
        // The current list is handed in and the returned list becomes the field's value.
        mEventList = CalendarEventUtils.getDeviceCalendarEvent(mContext, mEventList);
    }

    /**
     * Reloads everything from scratch on an event update broadcast. The list is cleared first so
     * the reload does not add the same entries twice. The week list is redrawn even when no
     * entries are left, so cleared dots go.
     */
    private BroadcastReceiver mEventUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            mEventList.clear();
            getEventData();
            mDayView.notifyDatasetChanged();
            mListAdapter.notifyDataSetChanged();
        }
    };
    private void getKonoCalendarEventFromEventStorage() {
        // Covers from two months back to three months ahead. withZone(UTC) does not change the
        // instant, so the bounds are plain epoch millis passed as strings.
        DateTime startDt = (new DateTime()).minusMonths(2);
        DateTime endDt = (new DateTime()).plusMonths(3);
        ArrayList<EventDataEntry> data = ((KonoApplication)getApplication()).getLocalDBManager()
                .rangeQuery(String.valueOf(startDt.withZone(DateTimeZone.UTC).getMillis()), String.valueOf(endDt.withZone(DateTimeZone.UTC).getMillis()));
        // Both branches redraw. Sorting happens only when stored entries were added, so a
        // device-only list keeps the order it came back in.
        if ( data.size() > 0) {
            mEventList.addAll(data);
            Collections.sort(mEventList, new DateAscCompare());
            updateWeekListView();
            updateView();
        } else {
            updateWeekListView();
            updateView();
        }
    }

    /**
     * Posts a range query for now to one month ahead, with ISO timestamps under FROM and TO and
     * credential headers from preferences. Results are merged into mEventList. On an error, the
     * existing list is sorted and redrawn as is.
     */
    private void getKonoCalendarEvent() {
        DateTime dt = new DateTime();
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        String minTime = fmt.print(dt);
        String maxTime = fmt.print(dt.plusMonths(1));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FROM", minTime);
            jsonObject.put("TO", maxTime);
        } catch ( JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "KONA_API_URL_EVENT_RANGE_QUERY jsonObject.toString() ==>> "+ jsonObject.toString());
        showProgressLoadingDialog();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, "https://api.assistant.example/v1/Event/rangeQuery", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        ArrayList<EventDataEntry> data = EventDataListResponseParser.getKonaEventDataList(mContext, response);

                        if ( data.size() > 0) {
                            mEventList.addAll(data);
                            Collections.sort(mEventList, new DateAscCompare());
                            updateWeekListView();
                            updateView();
                        } else {
                            updateWeekListView();
                            updateView();
                        }
                        dismissProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissProgressDialog();
                error.printStackTrace();
                Collections.sort(mEventList, new DateAscCompare());
                updateWeekListView();
                updateView();
                dismissProgressDialog();
            }
        });
        // Caching is off, so every call goes to the network.
        request.setShouldCache(false);

        request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());

        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Requests events of the stored calendar id from the Google Calendar API, for two months back
     * to ten months ahead with at most 2500 results. A bearer token from preferences is sent. The
     * results merge into mEventList the same way as the range query.
     */
    private void getGoogleCalendarEvent() {
        DateTime dt = new DateTime();
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        String minTime = fmt.print(dt.minusMonths(2));
        String maxTime = fmt.print(dt.plusMonths(10));
        // Uri.encode escapes the colons and the offset sign in the ISO timestamps so they survive
        // as query values.
        String url = String.format("https://www.googleapis.com/calendar/v3/calendars/%s/events?alwaysIncludeEmail=true&maxResults=2500&timeMin=%s&timeMax=%s"
                , mCommonPreferenceManager.getKonoCalendarId(), Uri.encode(minTime), Uri.encode(maxTime));
        Log.e(TAG, "url ==>> "+ url);
        showProgressLoadingDialog();

        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url
        , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                ArrayList<EventDataEntry> data = new ArrayList<EventDataEntry>();

                // A body that is not valid JSON leaves data empty, so the list is only redrawn
                // without new entries.
                try {
                    data = EventDataListResponseParser.getKonaEventDataList(mContext, new JSONObject(response));

                } catch (JSONException  e) {
                    e.printStackTrace();
                }

                if ( data.size() > 0) {
                    mEventList.addAll(data);
                    Collections.sort(mEventList, new DateAscCompare());
                    updateWeekListView();
                    updateView();
                } else {
                    updateWeekListView();
                    updateView();
                }
                dismissProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Collections.sort(mEventList, new DateAscCompare());
                updateWeekListView();
                updateView();
                dismissProgressDialog();

            }
        });

        String accessToken = new CommonPreferenceManager(mContext).getGoogleAccessToken();
        final String value = "Bearer " + accessToken;
        request.setShouldCache(false);
        request.addHeader("Authorization", value);

        VolleySingleton.getInstance(mContext).addToRequestQueue(request);

    }

    /**
     * Every path that finishes this screen gets the slide-right transition, unless a caller
     * overrides it again after finish, as the home menu item does.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
