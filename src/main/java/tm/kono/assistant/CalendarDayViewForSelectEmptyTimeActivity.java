/*
 * Shows a scrollable strip of week rows above a single-day timeline so the user can pick a free
 * time slot and pass it, with the what/who selection received in the intent, to
 * CreateCustomEventActivity. Events are gathered into mEventList from the device calendar and
 * local storage, sorted by start time, then used for the weekday dots in the week list, the timed
 * blocks in the WeekView and the all-day rows. Changing day, by swiping the timeline or tapping a
 * week cell, updates mDisplayedDay and mDisplayedDayDate together and then refreshes the list
 * selection, the date texts and the all-day rows. The week list shrinks to one row when the
 * timeline scrolls vertically and grows back on a drag or a tap on the date text. onCreate must
 * build the views before the week data and events, because those steps read mListview, mDayView
 * and mTodayDateText.
 */
package tm.kono.assistant;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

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
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.DateAscCompare;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.ViewUtils;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomStringRequest;

public class CalendarDayViewForSelectEmptyTimeActivity extends BaseActivity {
	private String TAG = CalendarDayViewForSelectEmptyTimeActivity.class.getName();
	private Context mContext;
	private SingleScrollListView mListview;
	private WeekDateArrayAdapter mListAdapter;
	private ArrayList<WeekDateEntry> mWeekDateEntries = new ArrayList<>();
	private LocalDate mTodayDate = new LocalDate();
	/**
	 * Day shown in the timeline, as a LocalDate; kept in step with mDisplayedDay, which holds the
	 * same day as a Calendar for the WeekView and for isToday.
	 */
	private LocalDate mDisplayedDayDate = new LocalDate();
	private ArrayList<EventDataEntry> mEventList = new ArrayList<>();
	/**
	 * Passed through unchanged to CreateCustomEventActivity with every slot the user picks.
	 */
	private ArrayList<WhatWhoEntry> mSelectedWhatWhoList = new ArrayList<>();
	private WeekView mDayView;
	private Calendar mDisplayedDay = Calendar.getInstance();
	private TextView mTitleDateText;
	private TextView mTodayDateText;
	private boolean isBottomButtonLayoutVisible = true;
	private LinearLayout mBottomButtonLayout;
	private CommonPreferenceManager mCommonPreferenceManager;
	
	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Shared by the date-text tap, the list drag and the timeline scroll handlers: true while the
	 * week list is collapsed to a single row; it also decides which row scrollToCurrentWeek
	 * selects.
	 */
	private boolean isListMinimized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_dayview_for_empty_time);
		mCommonPreferenceManager = new CommonPreferenceManager(mContext);
		mSelectedWhatWhoList = (ArrayList<WhatWhoEntry>) getIntent()
				.getSerializableExtra("SelectedWhatWhoList");
		// Order matters: setView creates the list and day views that prepareWeekListData (through
		// scrollToCurrentWeek) and getEventData (through updateView) use.
		setView();
		prepareWeekListData();
		getEventData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setView() {
		setListView();
		setDayView();
		setViewExpandHandler();
		setFlickAnimation();
		setBottomButtonView();
		setTitleLayout();
	}
	
	private void setTitleLayout() {
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleDateText = (TextView) findViewById(R.id.title_date_text);
		findViewById(R.id.add_button_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventDataEntry event = new EventDataEntry();
				// For today the slot starts at the top of the current hour, so 14:37 gives
				// 14:00–15:00. Any other day defaults to 12:00–13:00.
				if (isToday()) {
					DateTime dtStart = new DateTime();
					dtStart = dtStart.withMinuteOfHour(0)
							.withSecondOfMinute(0)
							.withMillisOfSecond(0);
					DateTime dtEnd = dtStart.plusHours(1);
					event.setStartDtm(dtStart.getMillis());
					event.setEndDtm(dtEnd.getMillis());
				} else {
					DateTime dtStart = new DateTime(mDisplayedDay)
							.withHourOfDay(12)
							.withMinuteOfHour(0)
							.withSecondOfMinute(0)
							.withMillisOfSecond(0);
					DateTime dtEnd = dtStart.plusHours(1);
					event.setStartDtm(dtStart.getMillis());
					event.setEndDtm(dtEnd.getMillis());
				}
				// The placeholder id "temp" and title mark the entry as a slot that does not exist
				// yet.
				event.setGoogleEventId("temp");
				event.setTitle("Create Event");
				event.setInviteeFlag(false);
				Intent intent = new Intent();
				intent.setClass(mContext, CreateCustomEventActivity.class);
				intent.putExtra("EventDataEntry", event);
				intent.putExtra("SelectedWhatWhoList", mSelectedWhatWhoList);
				startActivity(intent);
			}
		});		
	}

	/**
	 * Compares the year and day of year in the default zone, so only the same calendar date
	 * counts, whatever the time of day.
	 */
	private boolean isToday() {
		DateTime dtDisplayedDay = new DateTime(mDisplayedDay);
		DateTime dtToday = new DateTime();
		return dtDisplayedDay.getYear() == dtToday.getYear()
				&& dtDisplayedDay.getDayOfYear() == dtToday.getDayOfYear();
	}

	private void updateTitleDate(String dateText) {
		if (dateText != null)
			mTitleDateText.setText(dateText);
	}
	
	/**
	 * Tapping the date text flips the week list between full calendar height and a single row.
	 */
	private void setViewExpandHandler() {
		mTodayDateText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isListMinimized) {
					isListMinimized = isListMinimized ? false : true;
					int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
					int targetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_height);
					ViewUtils.expand(mListview, minHeight, targetHeight);					
				} else {
					isListMinimized = isListMinimized ? false : true;
					int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
					ViewUtils.collapse(mListview, minHeight);
					// scroll to current week
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToCurrentWeek();							
						}
					}, 500);
				}
				return false;
			}
		});
	}
	
	private void setBottomButtonView() {
		findViewById(R.id.bottom_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Last scroll state reported by the list, -1 until the first report; onScroll reads it to tell
	 * a user drag from other scrolling.
	 */
	private int listScrollState = -1;
	private void setFlickAnimation() {
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listScrollState = scrollState;
				Log.e(TAG, "scrollState ==>> " + scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// The list expands only while the user drags it. Flings and programmatic setSelection calls never
				// expand it.
				if (listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (isListMinimized) {
						isListMinimized = isListMinimized ? false : true;
						int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
						int targetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_height);
						ViewUtils.expand(mListview, minHeight, targetHeight);
					}
				}
			}
		});
		
		// Any vertical scroll of the timeline collapses an expanded week list; the top, middle and
		// bottom callbacks do nothing.
		mDayView.setVerticalScrollListener(new WeekView.VerticalScrollListener() {
			@Override
			public void onVerticalScrolled() {
				if (!isListMinimized) {
					isListMinimized = !isListMinimized;
					int minHeight = mContext.getResources().getDimensionPixelSize(R.dimen.calendar_week_one_row_height);
					ViewUtils.collapse(mListview, minHeight);
					// scroll to current week
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToCurrentWeek();							
						}
					}, 500);
				}
			}

			@Override
			public void onVerticalScrolledOnTop() {
			}

			@Override
			public void onVerticalScrolledOnMiddle() {
			}

			@Override
			public void onVerticalScrolledOnBottom() {
			}

		});
	}
	
	private void updateTodayDateText() {
		// Pattern gives text such as "Wed, Mar 05"; for the Korean locale the day suffix is added
		// after it.
		String dateText = mDisplayedDayDate.toString("EEE, MMM dd");
		if (Locale.getDefault().equals(Locale.KOREA)
				|| Locale.getDefault().equals(Locale.KOREAN)) {
			dateText = dateText + "일";
		}
		mTodayDateText.setText(dateText);
		// update title date
		updateTitleDate(mDisplayedDayDate.toString("MMM, yyyy"));
	}
	
	private void setDayView() {
		mDayView = (WeekView) findViewById(R.id.weekView);
		// mEventList is still empty when onCreate calls this, so here the view keeps its layout
		// visibility; updateView makes it visible once events exist.
		if (mEventList.size() > 0) {
			mDayView.setVisibility(View.VISIBLE);
		}
		mTodayDateText = (TextView) findViewById(R.id.dayview_date_text);
		
		mDayView.setEventDayDisplayedListener(new WeekView.EventDayDisplayedListener() {
			@Override
			public void onEventDayDisplayed(Calendar firstVisibleCalendar,
										Calendar lastVisibleCalendar) {
				// Acts only when the first visible day's date differs from mDisplayedDay, so
				// repeated callbacks for the same day do no work.
				if (firstVisibleCalendar.get(Calendar.YEAR) != mDisplayedDay.get(Calendar.YEAR)
						|| firstVisibleCalendar.get(Calendar.DAY_OF_YEAR) != mDisplayedDay.get(Calendar.DAY_OF_YEAR)) {
					// Cloned so the field does not share the Calendar object passed in by the
					// WeekView.
					mDisplayedDay = (Calendar) firstVisibleCalendar.clone();
					// Calendar months start at zero and LocalDate months at one: March is
					// Calendar.MONTH 2 and becomes month 3 here.
					mDisplayedDayDate = new LocalDate(
							mDisplayedDay.get(Calendar.YEAR),
							mDisplayedDay.get(Calendar.MONTH) + 1,
							mDisplayedDay.get(Calendar.DAY_OF_MONTH));
					mListAdapter.notifyDataSetChanged();
					scrollToCurrentWeek();
					updateTodayDateText();
					updateAllDayEventView();
				}
			}
		});
		mDayView.setOnEventClickListener(new WeekView.EventClickListener() {
			@Override
			public void onEventClick(WeekViewEvent event, RectF eventRect) {

			}
		});
		mDayView.setEventLongPressListener(new WeekView.EventLongPressListener() {
			@Override
			public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

			}
		});
		mDayView.setEmptyViewClickListener(new WeekView.EmptyViewClickListener() {
			@Override
			public void onEmptyViewClicked(Calendar time) {
				Log.e(TAG, "onEmptyViewClicked ==>> ");
			}
		});
		mDayView.setEmptyViewLongPressListener(new WeekView.EmptyViewLongPressListener() {
			@Override
			public void onEmptyViewLongPress(final DateTime startTime, final DateTime endTime) {
				Log.e(TAG, "onEmptyViewLongPress ==>> ");
				final EventDataEntry event = new EventDataEntry();
				event.setStartDtm(startTime.getMillis());
				event.setEndDtm(endTime.getMillis());
				event.setGoogleEventId("temp");
				event.setTitle("Create Event");
				// Inserts the chosen range at the front of mEventList so the timeline can draw it
				// as a block while the user waits.
				mEventList.add(0, event);
				mDayView.invalidate();
				// After 1.5 s the create screen opens and the entry at index 0 is removed; that
				// entry is the placeholder only while nothing else has been put at the front of
				// the list during the delay.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(mContext, CreateCustomEventActivity.class);
						intent.putExtra("SelectedWhatWhoList", mSelectedWhatWhoList);
						intent.putExtra("EventDataEntry", event);
						startActivity(intent);
						mEventList.remove(0);
						mDayView.notifyDatasetChanged();
					}
				}, 1500);
			}
		});
		// Posted so the scroll to the current hour runs after the current message, once the view
		// has been set up; any exception from goToHour is printed and ignored.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				DateTime dt = new DateTime();
				try {
					mDayView.goToHour(dt.getHourOfDay());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * For each event, marks its weekday in every week row that contains its start date, which
	 * drives the dots in getView; flags are only ever set to true, never cleared.
	 */
	private void updateWeekListView() {
		for (EventDataEntry eventDataEntry : mEventList) {
			// Start date is taken in the default zone, so an event's dot sits on its local start
			// day only, even if it runs past midnight.
			LocalDate date = new LocalDate(eventDataEntry.getStartDtm());
			for (WeekDateEntry weekDateEntry : mWeekDateEntries) {
				if (weekDateEntry.isThisWeek(date)) {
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
	 * Called after each load; the calls read mEventList and mDisplayedDayDate, so both must be
	 * current first.
	 */
	private void updateView() {
		if (mEventList.size() > 0) {
			mDayView.setVisibility(View.VISIBLE);
		}
		updateDayView();
		updateAllDayEventView();
		updateTodayDateText();
	}
	
	private void updateDayView() {
		// The WeekView asks for events month by month; this returns only timed events whose start
		// falls in the requested year and month, so an event crossing into the next month is
		// listed under its start month only.
		mDayView.setMonthChangeListener(new WeekView.MonthChangeListener() {
			@Override
			public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
				List<WeekViewEvent> events = new ArrayList<>();
				final int[] colorIds = new int[] {R.color.event_color_01, R.color.event_color_02};
				for (EventDataEntry eventDataEntry : mEventList) {
					DateTime startDt = new DateTime(eventDataEntry.getStartDtm());
					if (startDt.getYear() == newYear && startDt.getMonthOfYear() == newMonth) {
						if (!eventDataEntry.isAllDay()) {							
							Calendar startTime = startDt.toGregorianCalendar();
							DateTime endDt = new DateTime(eventDataEntry.getEndDtm());
							Calendar endTime = endDt.toGregorianCalendar();
							// The numeric id is the hash of the event id string, so every
							// placeholder with id "temp" gets the same number.
							WeekViewEvent event = new WeekViewEvent(eventDataEntry.getGoogleEventId().hashCode(), eventDataEntry.getTitle(), startTime, endTime);
							new Random();
							event.setColorIndex(0);
							// Block color comes from the event's own calendar color; the color
							// index is always 0.
							event.setColor(eventDataEntry.getCalendarColor());
							event.setEventid(eventDataEntry.getGoogleEventId());
							event.setEventDataEntry(eventDataEntry);
							events.add(event);							
						}
					}
				}
				return events;
			}
		});
		mDayView.invalidate();
	}
	
	/**
	 * Rebuilds the all-day strip from scratch: clears it, then adds one inflated row per all-day
	 * event whose start date, in the default zone, equals the displayed day.
	 */
	private void updateAllDayEventView() {
		int year = mDisplayedDayDate.getYear();
		int month = mDisplayedDayDate.getMonthOfYear();
		int day = mDisplayedDayDate.getDayOfMonth();
		LinearLayout alldayLayout = (LinearLayout) findViewById(R.id.allday_layout);
		alldayLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < mEventList.size(); i++) {
			EventDataEntry entry = mEventList.get(i);
			DateTime date = new DateTime(entry.getStartDtm());
			if (entry.isAllDay()) {
				if (year == date.getYear() && month == date.getMonthOfYear() && day == date.getDayOfMonth()) {
					View view = inflater.inflate(R.layout.view_allday_single_line, null);
					TextView tv = (TextView) view.findViewById(R.id.event_title);
					tv.setText(entry.getTitle());
					alldayLayout.addView(view);
				}
			}
		}
	}

	/**
	 * Each row is one week with a cell per day showing the day number, a month label on the first
	 * of a month, an event dot and today/selected styling; taps go to mOnCustomClickListener with
	 * the row position and date.
	 */
	private class WeekDateArrayAdapter extends ArrayAdapter<WeekDateEntry> {
		private LayoutInflater layoutInflater;
		private CustomOnClickListener.OnCustomClickListener onClickListener;
		private Context context;

		public WeekDateArrayAdapter(Context context, int id, List<WeekDateEntry> items,
									CustomOnClickListener.OnCustomClickListener onClickListener) {
			super(context, id, items);
			layoutInflater = LayoutInflater.from(context);
			this.onClickListener = onClickListener;
			this.context = context;
		}

		@Override
		public int getPosition(WeekDateEntry item) {
			return mWeekDateEntries.indexOf(item);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when given one, so every cell property is set again below
			// rather than relying on the inflated defaults.
			if (view == null) {
				view = layoutInflater.inflate(R.layout.view_week_list_item_layout, null);
			}
			WeekDateEntry weekEntry = mWeekDateEntries.get(position);
			// SUNDAY
			FrameLayout sundayLayout = (FrameLayout) view.findViewById(R.id.sunday);
			TextView textView = (TextView) sundayLayout.findViewById(R.id.day_number_text);
			textView.setText(weekEntry.getSundayDate().toString("d"));
			setMonthNameToView(sundayLayout, weekEntry.getSundayDate());
			sundayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getSundayDate()));
			sundayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventSunday() ? View.VISIBLE : View.GONE);

			// MONDAY
			FrameLayout mondayLayout = (FrameLayout) view.findViewById(R.id.monday);
			textView = (TextView) mondayLayout.findViewById(R.id.day_number_text);
			textView.setText(weekEntry.getMondayDate().toString("d"));
			setMonthNameToView(mondayLayout, weekEntry.getMondayDate());
			mondayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getMondayDate()));
			mondayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventMonday() ? View.VISIBLE : View.GONE);

			// TUESDAY
			FrameLayout tuesdayLayout = (FrameLayout) view.findViewById(R.id.tuesday);
			textView = (TextView) tuesdayLayout.findViewById(R.id.day_number_text);
			textView.setText(weekEntry.getTuesdayDate().toString("d"));
			setMonthNameToView(tuesdayLayout, weekEntry.getTuesdayDate());
			tuesdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getTuesdayDate()));
			tuesdayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventTuesday() ? View.VISIBLE : View.GONE);

			// WEDNESDAY
			FrameLayout wednesdayLayout = (FrameLayout) view.findViewById(R.id.wednesday);
			textView = (TextView) wednesdayLayout.findViewById(R.id.day_number_text);
			textView.setText(weekEntry.getWednesdayDate().toString("d"));
			setMonthNameToView(wednesdayLayout, weekEntry.getWednesdayDate());
			wednesdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getWednesdayDate()));
			wednesdayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventWednesday() ? View.VISIBLE : View.GONE);

			// THURSDAY
			FrameLayout thursdayLayout = (FrameLayout) view.findViewById(R.id.thursday);
			textView = (TextView) view.findViewById(R.id.thursday).findViewById(
					R.id.day_number_text);
			textView.setText(weekEntry.getThursdayDate().toString("d"));
			setMonthNameToView(view.findViewById(R.id.thursday), weekEntry.getThursdayDate());
			thursdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getThursdayDate()));
			thursdayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventThursday() ? View.VISIBLE : View.GONE);

			// FRIDAY
			FrameLayout fridayLayout = (FrameLayout) view.findViewById(R.id.friday);
			textView = (TextView) fridayLayout.findViewById(R.id.day_number_text);
			textView.setText(weekEntry.getFridayDate().toString("d"));
			setMonthNameToView(fridayLayout, weekEntry.getFridayDate());
			fridayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getFridayDate()));
			fridayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventFriday() ? View.VISIBLE : View.GONE);

			// SATURDAY
			FrameLayout saturdayLayout = (FrameLayout) view.findViewById(R.id.saturday);
			textView = (TextView) view.findViewById(R.id.saturday).findViewById(
					R.id.day_number_text);
			textView.setText(weekEntry.getSaturdayDate().toString("d"));
			setMonthNameToView(view.findViewById(R.id.saturday), weekEntry.getSaturdayDate());
			saturdayLayout.setOnClickListener(new CustomOnClickListener(onClickListener,
					position, weekEntry.getSaturdayDate()));
			saturdayLayout.findViewById(R.id.event_exist_dot).setVisibility(
					weekEntry.isHasEventSaturday() ? View.VISIBLE : View.GONE);

			// set today date text color
			final int[] resourceIds = new int[] { R.id.monday, R.id.tuesday, R.id.wednesday,
					R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday };
			// Only the row containing mTodayDate highlights a cell; other rows reset every cell to
			// the normal color because the view may be recycled.
			if (weekEntry.isThisWeek(mTodayDate)) {
				for (int i = 0; i < resourceIds.length; i++) {
					FrameLayout dayLayout = (FrameLayout) view.findViewById(resourceIds[i]);
					TextView todayText = (TextView) dayLayout.findViewById(R.id.day_number_text);
					if (i == mTodayDate.getDayOfWeek() - 1) {
						todayText.setTextColor(mContext.getResources().getColor(
								R.color.calendar_today_text_color));
					} else {
						todayText.setTextColor(mContext.getResources().getColor(
								R.color.calendar_normal_text_color));
					}
				}
			} else {
				for (int i = 0; i < resourceIds.length; i++) {
					FrameLayout dayLayout = (FrameLayout) view.findViewById(resourceIds[i]);
					TextView todayText = (TextView) dayLayout.findViewById(R.id.day_number_text);
					todayText.setTextColor(context.getResources().getColor(
							R.color.calendar_normal_text_color));
				}
			}

			// set day selected state
			if (weekEntry.isThisWeek(mDisplayedDayDate)) {
				for (int i = 0; i < resourceIds.length; i++) {
					FrameLayout dayLayout = (FrameLayout) view.findViewById(resourceIds[i]);
					if (i == mDisplayedDayDate.getDayOfWeek() - 1) {
						dayLayout.findViewById(R.id.selected_circle_bg).setVisibility(
								View.VISIBLE);
					} else {
						dayLayout.findViewById(R.id.selected_circle_bg).setVisibility(View.GONE);
					}
				}
			} else {
				for (int i = 0; i < resourceIds.length; i++) {
					FrameLayout dayLayout = (FrameLayout) view.findViewById(resourceIds[i]);
					dayLayout.findViewById(R.id.selected_circle_bg).setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	private CustomOnClickListener.OnCustomClickListener mOnCustomClickListener = new CustomOnClickListener.OnCustomClickListener() {
		@Override
		public void OnCustomClick(View v, int position, LocalDate localDate) {
			Log.e(TAG, "position ==>> " + position);
			Log.e(TAG, "localDate.toString() ==>> " + localDate.toString());
			Log.e(TAG, "localDate.toDate().toString() ==>> " + localDate.toDate().toString());
			// Tapping the day already shown does nothing; otherwise the timeline jumps to the
			// start of the tapped date and the list, date text and all-day rows are refreshed.
			if (!localDate.equals(mDisplayedDayDate)) {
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
	
	private void setListView() {
		mListAdapter = new WeekDateArrayAdapter(mContext,
				R.layout.view_week_list_item_layout, mWeekDateEntries, mOnCustomClickListener);
		mListview = (SingleScrollListView) findViewById(R.id.week_listview);
		// A transparent cache color hint, with no dividers and single-step scrolling set below,
		// keeps the week rows back to back.
		mListview.setCacheColorHint(0);
		mListview.setDivider(null);
		mListview.setDividerHeight(0);
		mListview.setAdapter(mListAdapter);
		mListview.setSingleScroll(true);
	}

	/**
	 * Builds 48 rows: i runs from -8 to 39, so eight past weeks, today's week at index 8 and 39
	 * later weeks, each built from today's date moved by whole weeks.
	 */
	private void prepareWeekListData() {
		for (int i = -8; i < 40; i++) {
			WeekDateEntry entry = null;
			if (i < 0) {
				entry = new WeekDateEntry(mTodayDate.minusWeeks(-i));
			} else if (i == 0) {
				entry = new WeekDateEntry(mTodayDate);
			} else if (i > 0) {
				entry = new WeekDateEntry(mTodayDate.plusWeeks(i));
			}
			mWeekDateEntries.add(entry);
		}
		scrollToCurrentWeek();
	}

	/**
	 * Month label appears only on the first day of a month; otherwise the text is cleared, which
	 * also matters for recycled rows.
	 */
	private void setMonthNameToView(View dayLayout, LocalDate localDate) {
		TextView monthName = (TextView) dayLayout.findViewById(R.id.month_name_text);
		if (localDate.getDayOfMonth() == 1) {
			LocalDate.Property property = localDate.monthOfYear();
			if (Locale.getDefault().equals(Locale.KOREA)
					|| Locale.getDefault().equals(Locale.KOREAN)) {
				monthName.setText(property.getAsText());
			} else {
				// Outside Korean the name is shortened to three upper-case letters, for example
				// "January" becomes "JAN"; the length check keeps substring within range.
				if (property.getAsText().length() > 2) {
					monthName.setText(property.getAsText().toUpperCase().substring(0, 3));
				} else {
					monthName.setText(property.getAsText());
				}
			}
		} else {
			monthName.setText("");
		}
	}

	/**
	 * Finds the row containing mDisplayedDayDate and scrolls only if that row is outside the
	 * visible range.
	 */
	private void scrollToCurrentWeek() {
		for (int i = 0; i < mWeekDateEntries.size(); i++) {
			if (mWeekDateEntries.get(i).isThisWeek(mDisplayedDayDate)) {
				if (mListview.getFirstVisiblePosition() > i
						|| mListview.getLastVisiblePosition() < i) {
					// With the list expanded, the row above is selected so the target week appears
					// second with the previous week above it; at index 0 there is no row above, so
					// row 0 itself is selected.
					if (i > 0) {
						if (isListMinimized) {
							mListview.setSelection(i);
						} else {
							mListview.setSelection(i - 1);
						}
					} else {
						if (isListMinimized) {
							mListview.setSelection(i);
						} else {
							mListview.setSelection(i);							
						}
					}
				}
			}
		}
	}

	private void getEventData() {
		getDeviceCalendarEvent();
		getKonoCalendarEventFromEventStorage();
	}
	
	private void getDeviceCalendarEvent() {
		// Replaces mEventList with the list returned, which holds the device calendar events.
		mEventList = CalendarEventUtils.getDeviceCalendarEvent(mContext, mEventList);
	}
	
	/**
	 * Loads stored events from one month back to three months ahead, passing the bounds as epoch
	 * milliseconds in string form.
	 */
	private void getKonoCalendarEventFromEventStorage() {
		DateTime startDt = new DateTime().minusMonths(1);
		DateTime endDt = new DateTime().plusMonths(3);
		ArrayList<EventDataEntry> data = ((KonoApplication) getApplication())
				.getLocalDBManager().rangeQuery(
						String.valueOf(startDt.withZone(DateTimeZone.UTC).getMillis()),
						String.valueOf(endDt.withZone(DateTimeZone.UTC).getMillis()));
		// Both branches refresh the week dots and the views, so device events loaded earlier are
		// shown even when storage returns nothing.
		if (data.size() > 0) {
			mEventList.addAll(data);
			// Sorted after merging so the combined list stays in ascending start order.
			Collections.sort(mEventList, new DateAscCompare());
			updateWeekListView();
			updateView();
		} else {
			updateWeekListView();
			updateView();
		}
	}
	
	/**
	 * Requests events from the Google Calendar API for the stored calendar id, two months back to
	 * ten months ahead, with ISO timestamps URI-encoded for the query string.
	 */
	private void getGoogleCalendarEvent() {
		DateTime dt = new DateTime();
		DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
		String minTime = fmt.print(dt.minusMonths(2));
		String maxTime = fmt.print(dt.plusMonths(10));
		String url = String.format(
				"https://www.googleapis.com/calendar/v3/calendars/%s/events?" +
				"alwaysIncludeEmail=true&maxResults=2500&timeMin=%s&timeMax=%s",
				mCommonPreferenceManager.getKonoCalendarId(),
				Uri.encode(minTime),
				Uri.encode(maxTime));
		Log.e(TAG, "url ==>> " + url);
		showProgressLoadingDialog();
		CustomStringRequest request = new CustomStringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dismissProgressDialog();
						ArrayList<EventDataEntry> data = new ArrayList<>();
						// If the body is not valid JSON the exception is printed, data stays empty
						// and the views are refreshed with what is already loaded.
						try {
							data = EventDataListResponseParser.getKonaEventDataList(mContext,
									new JSONObject(response));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (data.size() > 0) {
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
				},
				new Response.ErrorListener() {
					// On a network error the events already in mEventList are still sorted and
					// shown, so the screen is refreshed rather than left blank.
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Collections.sort(mEventList, new DateAscCompare());
						updateWeekListView();
						updateView();
						dismissProgressDialog();
					}
				});
		// The stored Google access token is sent as a Bearer Authorization header, and caching is
		// turned off so each call goes to the network.
		String accessToken = new CommonPreferenceManager(mContext).getGoogleAccessToken();
		String value = "Bearer " + accessToken;
		request.setShouldCache(false);
		request.addHeader("Authorization", value);
		VolleySingleton.getInstance(mContext).addToRequestQueue(request);
	}

}
