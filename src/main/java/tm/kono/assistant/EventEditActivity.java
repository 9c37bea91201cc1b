/*
 * Shows one calendar event for editing, or a new event when the intent says it comes from the
 * normal calendar, and saves or deletes it through a back end chosen by the entry's data type.
 * KONO events go to a JSON web API through Volley, GOOGLE events through the application's
 * CalendarSyncManager, and DEVICE events straight to the Android calendar provider. onCreate reads
 * the EventDataEntry and then setView wires each screen section. Those click handlers and
 * onActivityResult keep the shared fields whatEntry, whoList, placeEntry, dtStart, dtEnd and
 * isSmartReminderOn current. Save reads those fields plus the title and memo views to build its
 * request, and each successful save or delete opens the main screen, or the day view after
 * creating.
 */
package tm.kono.assistant;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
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

import tm.kono.assistant.dialog.DeleteEventDialog;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.PlaceEntry;
import tm.kono.assistant.model.entry.WhatCodeEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.model.entry.WordEntry;
import tm.kono.assistant.sync.CalendarSyncManager;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

public class EventEditActivity extends BaseActionbarActivity {

	private static final String TAG = EventEditActivity
			.class.getName();

	private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;

	/**
	 * Request codes passed to startActivityForResult for the what, who and place searches;
	 * onActivityResult switches on them to know which extra to read back.
	 */
	private static final int RESULT_CODE_WHAT = 1001;
	private static final int RESULT_CODE_WHO = 1002;
	private static final int RESULT_CODE_PLACE = 1003;

	/**
	 * The entry from the intent; it is assigned only in onCreate, so its original what, location
	 * and all-day values stay available as fallbacks when saving.
	 */
	private EventDataEntry eventDataEntry;
	/**
	 * Selected what-word; it stays null until getWhatEntry finds a match in the stored what-code
	 * list or the what search returns one, and the save paths each handle the null case.
	 */
	private WhatWhoEntry whatEntry;
	/**
	 * Invitees behind the who row, seeded from the event's InviteeEntry list and replaced by the
	 * who search result; save requests turn each entry into an invitee object.
	 */
	private ArrayList<WhatWhoEntry> whoList = new ArrayList<>();
	/**
	 * Starts with the event's location name and address; a place chosen in the search replaces the
	 * whole object, and save paths treat a non-empty place ID as a newly chosen place.
	 */
	private PlaceEntry placeEntry = new PlaceEntry();
	/**
	 * Start and end being edited; the pickers keep start strictly before end by moving the other
	 * bound one hour away whenever a change would make them meet or cross.
	 */
	private DateTime dtStart;
	private DateTime dtEnd;
	/**
	 * Reminder choice sent with KONO and GOOGLE saves; setSmartReminderToggle overwrites this
	 * default with the event's stored flag before the user can touch it.
	 */
	private boolean isSmartReminderOn = true;
	/**
	 * True when the screen creates a new event instead of editing one; it hides delete and
	 * reminder, retitles the screen and routes save to requestCreateEvent.
	 */
	private boolean fromNormalCalendar = false;
	/**
	 * True only for a KONO event the user was invited to; it blocks the what, who, place and
	 * date/time editors, and save then sends only reminder and memo.
	 */
	private boolean isInvitee = false;

	/**
	 * Kept in a field so the confirm listener, created inside the dialog's constructor call, can
	 * dismiss the same dialog.
	 */
	private DeleteEventDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;
		setContentView(R.layout.activity_edit_event);
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

		// Get EventDataEntry
		eventDataEntry = (EventDataEntry) getIntent().getSerializableExtra("EventDataEntry");
		// A missing extra means the screen edits an existing event.
		fromNormalCalendar = getIntent().getBooleanExtra("fromNormalCalendar", false);

		// These field copies use the device's default zone; setDateTimeLayout builds its own local
		// copies for the first display, and from then on the pickers and every save read these
		// fields.
		dtStart = new DateTime(eventDataEntry.getStartDtm());
		dtEnd = new DateTime(eventDataEntry.getEndDtm());
		// The invitee flag belongs to Kono invitations; Google and device entries keep its default
		// (true) but are the user's own, so only a KONO entry can make this an invitee's event.
		isInvitee = eventDataEntry.getDataType().equals("KONO") && eventDataEntry.isInviteeFlag();

		// setView must run after the entry, dates and isInvitee are set, because the section
		// setters read all of them.
		setView();
	}

	/**
	 * Each setter fills one section; setWhatLayout calls getWhatEntry first, so whatEntry is known
	 * before the what label is chosen.
	 */
	private void setView() {
		setTitleLayout();
		setWhatLayout();
		setDateTimeLayout();
		setWhoLayout();
		setPlaceLayout();
		setMemoLayout();
		setSmartReminderToggle();
		setDeleteButton();
	}

	/**
	 * Puts the stored memo in the box with the cursor after its last character; the length check
	 * skips setSelection for an empty memo.
	 */
	private void setMemoLayout() {
		EditText memoText = (EditText) findViewById(R.id.memo_text);
		memoText.setText(eventDataEntry.getMemo());
		if(eventDataEntry.getMemo().length() > 0) {
			memoText.setSelection(eventDataEntry.getMemo().length());
		}

		// All-day events cannot give the memo focus by touch, so it cannot be typed into, in line
		// with the other editors that all-day events switch off.
		if(eventDataEntry.isAllDay()) {
			memoText.setFocusableInTouchMode(false);
		}
	}

	private void setSmartReminderToggle() {
		// The reminder row exists only for KONO or GOOGLE events that are not all-day and are not
		// being created. When it is hidden, the event's stored flag is still what save sends.
		isSmartReminderOn = eventDataEntry.isReminderFlag();
		if(fromNormalCalendar || !(eventDataEntry.getDataType().equals("KONO")
				|| eventDataEntry.getDataType().equals("GOOGLE")) || eventDataEntry.isAllDay()) {
			findViewById(R.id.smart_reminder_layout).setVisibility(View.GONE);
			return;
		}

		CheckBox toggleButton = (CheckBox) findViewById(R.id.smart_reminder_toggle);
		toggleButton.setChecked(isSmartReminderOn);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each change writes straight to isSmartReminderOn, which the KONO and GOOGLE save
				// requests read when the user presses save.
				isSmartReminderOn = isChecked;
			}
		});
	}

	private void setPlaceLayout() {
		// Default set place
		placeEntry.setAddress(eventDataEntry.getLocationEntry().getAddr());
		placeEntry.setName(eventDataEntry.getLocationEntry().getName());

		// The row shows the location name for every data type; only KONO and GOOGLE events
		// continue below to get a click handler.
		TextView tv = (TextView) findViewById(R.id.place_name);
		tv.setText(placeEntry.getName());

		if(!(eventDataEntry.getDataType().equals("KONO")) && !(eventDataEntry.getDataType().equals("GOOGLE")))
			return;

		// All-day events keep the place row read-only; for others the invitee check runs at click
		// time, so an invitee's tap does nothing.
		if(!eventDataEntry.isAllDay()) {
			findViewById(R.id.place_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// User can search place if it is not Invitee's event
					if (isInvitee == false) {
						Intent intent = new Intent(mContext, PlaceSearchActivity.class);
						// The current place is passed in, and the chosen one comes back under the
						// same extra key in onActivityResult.
						intent.putExtra("PlaceEntry", placeEntry);
						startActivityForResult(intent, RESULT_CODE_PLACE);
					}
				}
			});
		}
	}

	/**
	 * When creating, the delete button is removed because no stored event exists yet.
	 */
	private void setDeleteButton() {
		if(fromNormalCalendar) {
			findViewById(R.id.delete_button).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener given to DeleteEventDialog dismisses it and then picks the delete
				// path by data type; any type other than the three listed does nothing.
				deleteDialog = new DeleteEventDialog(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();

						if(eventDataEntry.getDataType().equals("KONO")) {
							requestDeleteKonoEvent();
						}
						else if(eventDataEntry.getDataType().equals("GOOGLE")) {
							requestDeleteGoogleEvent();
						}
						else if(eventDataEntry.getDataType().equals("DEVICE")) {
							requestDeleteDeviceEvent();
						}
					}
				});

				// No title, dimmed background and dismiss on outside touch, the same window setup
				// used for the title edit dialog.
				deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deleteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				deleteDialog.getWindow().setDimAmount(0.7f);
				deleteDialog.setCanceledOnTouchOutside(true);
				deleteDialog.show();
			}
		});
	}

	/**
	 * Deletion is done by CalendarSyncManager with the stored Google event and calendar IDs; on
	 * success the progress dialog stays up one more second before the main screen opens with
	 * refresh_event set.
	 */
	private void requestDeleteGoogleEvent() {
		showProgressLoadingDialog();

		((KonoApplication)getApplication()).getCalendarSyncManager().requestDeleteGoogleCalendarEvent(
				eventDataEntry.getGoogleEventId(),
				eventDataEntry.getGoogleCalendarId(),
				new CalendarSyncManager.OnResponseListener() {
					@Override
					public void onResponse() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
								Intent intent = new Intent();
								intent.setClass(mContext, MainActivity.class);
								intent.putExtra("refresh_event", true);
								// SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the
								// task and removes the activities above it, so that instance
								// receives this intent with the refresh flag instead of a second
								// copy being stacked.
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						}, 1000);
					}

					@Override
					public void onError() {
						dismissProgressDialog();
						// On error the user stays on this screen with the edits still in place and
						// can try again.
						Toast.makeText(mContext, "Fail to delete event.", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void requestDeleteDeviceEvent() {
		// The value from getGoogleEventId is used as the calendar provider's row ID; a non-numeric
		// value makes parseLong throw NumberFormatException.
		long eventID = Long.parseLong(eventDataEntry.getGoogleEventId());
		Uri deleteUri = null;
		deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);

		// The delete runs synchronously on the calling thread; the row count is only logged, so
		// navigation follows even when zero rows were removed.
		int rows = getContentResolver().delete(deleteUri, null, null);
		Log.e(TAG, "deleteUri: " + deleteUri);
		Log.e(TAG, "Rows deleted: " +rows);

		Intent intent = new Intent();
		intent.setClass(mContext, MainActivity.class);
		intent.putExtra("refresh_event", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void requestDeleteKonoEvent() {
		// The body carries only the event ID; a JSONException here is printed and the request
		// still goes out.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ID", eventDataEntry.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showProgressLoadingDialog();

		CustomJsonObjectRequest request = new CustomJsonObjectRequest(
				Request.Method.POST,
				"https://api.calendar-service.example/v1/Event/delete",
				jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, "response.toString() ==>> " + response.toString());

						dismissProgressDialog();
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivity.class);
						intent.putExtra("refresh_event", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed delete only hides the progress dialog, leaving the user on this
						// screen with no message.
						error.printStackTrace();
						dismissProgressDialog();
					}
				}
		);
		// Caching is off so Volley neither stores nor serves a cached response for this POST.
		request.setShouldCache(false);
		// Both headers are read from CommonPreferenceManager each time a request is built, so they
		// carry whatever ID and token are stored at that moment.
		request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
		request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
		VolleySingleton.getInstance(mContext).addToRequestQueue(request);
	}

	private void setWhoLayout() {
		TextView tv = (TextView) findViewById(R.id.who_text);

		// Label rule: an empty list gives an empty label; one invitee shows its display name, or
		// its toId when the name is empty; more show the first one's name or toId plus "+" and the
		// total, e.g. three invitees with first name X give "X+3".
		String attendeeName = "";
		if(!eventDataEntry.getInviteeEntries().isEmpty()) {
			if(eventDataEntry.getInviteeEntries().size() > 1) {
				if(eventDataEntry.getInviteeEntries().get(0).getDisplayName().length() > 0) {
					attendeeName = eventDataEntry.getInviteeEntries().get(0).getDisplayName()
							+ "+" + eventDataEntry.getInviteeEntries().size();
				}
				else {
					attendeeName = eventDataEntry.getInviteeEntries().get(0).getToId()
							+ "+" + eventDataEntry.getInviteeEntries().size();
				}
			}
			else {
				if(eventDataEntry.getInviteeEntries().get(0).getDisplayName().length() > 0) {
					attendeeName = eventDataEntry.getInviteeEntries().get(0).getDisplayName();
				}
				else {
					attendeeName = eventDataEntry.getInviteeEntries().get(0).getToId();
				}
			}
		}
		tv.setText(attendeeName);
		tv.setTextColor(Color.parseColor("#00d289"));

		// Each InviteeEntry is copied into a WhatWhoEntry of type TYPE_WHO, the type the who
		// search and the save requests work with; the invitee name falls back to getName when the
		// display name is empty.
		for(InviteeEntry attendeeEntry : eventDataEntry.getInviteeEntries()) {
			WhatWhoEntry whoEntry = new WhatWhoEntry();
			whoEntry.setContactDataType(attendeeEntry.getContactDataType());
			whoEntry.setEmail(attendeeEntry.getEmail());
			whoEntry.setInviteeName(attendeeEntry.getDisplayName());
			if(whoEntry.getInviteeName().isEmpty()) {
				whoEntry.setInviteeName(attendeeEntry.getName());
			}
			whoEntry.setPhoneNumber(attendeeEntry.getPhoneNumber());
			whoEntry.setProfileUri(attendeeEntry.getProfileUri());
			whoEntry.setType(WhatWhoEntry.TYPE_WHO);
			whoEntry.setToId(attendeeEntry.getToId());
			whoEntry.setToType(attendeeEntry.getToType());
			whoList.add(whoEntry);
		}

		// whoList is filled for every data type, but only KONO events get a clickable who row.
		if(!(eventDataEntry.getDataType().equals("KONO"))) return;

		if(!eventDataEntry.isAllDay()) {
			findViewById(R.id.who_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// User can search who if it is not Invitee's event
					if (isInvitee == false) {
						Intent intent = new Intent(mContext, WhoSearchActivity.class);
						// The whole list goes to the search, and the edited list replaces it in
						// onActivityResult.
						intent.putExtra("WhoList", whoList);
						startActivityForResult(intent, RESULT_CODE_WHO);
					}
				}
			});
		}
	}

	// Set date time layout clickable&default when activity loaded
	private void setDateTimeLayout() {
		// Pickers attach only when the user owns the event and it is not all-day; the labels below
		// are filled in either case.
		if(!isInvitee && !(eventDataEntry.isAllDay())) {
			findViewById(R.id.start_date_layout).setOnClickListener(mDateTimePickerListener);
			findViewById(R.id.start_time_layout).setOnClickListener(mDateTimePickerListener);
			findViewById(R.id.end_date_layout).setOnClickListener(mDateTimePickerListener);
			findViewById(R.id.end_time_layout).setOnClickListener(mDateTimePickerListener);
		}

		// These locals shadow the dtStart and dtEnd fields, so this first display reads the stored
		// times as UTC and shows them in the device zone without changing the fields.
		DateTime dtStart = new DateTime(eventDataEntry.getStartDtm(), DateTimeZone.UTC);
		dtStart = dtStart.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
		DateTime dtEnd = new DateTime(eventDataEntry.getEndDtm(), DateTimeZone.UTC);
		dtEnd = dtEnd.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

		// "h:mm" is a 12-hour clock without leading zero and "aa" the half-day text, so 14:05
		// shows as "2:05" and "PM", with the text following the default locale.
		DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");
		TextView tv = (TextView) findViewById(R.id.start_time);
		tv.setText(dtf.print(dtStart));
		tv = (TextView) findViewById(R.id.end_time);
		tv.setText(dtf.print(dtEnd));

		dtf = DateTimeFormat.forPattern("aa");
		tv = (TextView) findViewById(R.id.start_time_ampm);
		tv.setText(dtf.print(dtStart));
		tv = (TextView) findViewById(R.id.end_time_ampm);
		tv.setText(dtf.print(dtEnd));

		// The date pattern is read from a string resource, which can differ between locales.
		dtf = DateTimeFormat.forPattern(getResources().getString(
				R.string.suggest_response_detail_dialog_date_time_formatter));
		TextView dateTextView = (TextView) findViewById(R.id.start_date_layout);

		// The extra suffix is added only for the Korean locale and language, here and in
		// updateDateTimeLayout.
		if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
			dateTextView.setText(dtf.print(dtStart) + "\uc77c");
			dateTextView = (TextView) findViewById(R.id.end_date_layout);
			dateTextView.setText(dtf.print(dtEnd) + "\uc77c");
		} else {
			dateTextView.setText(dtf.print(dtStart));
			dateTextView = (TextView) findViewById(R.id.end_date_layout);
			dateTextView.setText(dtf.print(dtEnd));
		}
	}

	/**
	 * One listener serves all four rows; the view ID decides whether the date or the time picker
	 * opens and whether it edits start or end.
	 */
	private View.OnClickListener mDateTimePickerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.start_date_layout:
				case R.id.end_date_layout: {
					// The picker opens on the current date of whichever end was tapped; its month
					// is zero-based, hence the minus one in the arguments below.
					DatePickerDialog dialog = DatePickerDialog.newInstance(
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePickerDialog dialog,
									int year, int monthOfYear, int dayOfMonth) {
									//month parameter is begin from 0, so add it with 1
									monthOfYear += 1;

									// Example: start 10:00 and end 11:00 on one day; moving start
									// a day later puts it past end, so end becomes start plus one
									// hour.
									if (v.getId() == R.id.start_date_layout) {
										dtStart = dtStart.withYear(year)
												.withMonthOfYear(monthOfYear)
												.withDayOfMonth(dayOfMonth);

										// Using >= means equal times also push end forward, so
										// start is strictly before end after every change.
										if (dtStart.getMillis() >= dtEnd.getMillis()) {
											dtEnd = dtStart.plusHours(1);
										}
									}
									else {
										dtEnd = dtEnd.withYear(year)
												.withMonthOfYear(monthOfYear)
												.withDayOfMonth(dayOfMonth);

										// Moving end onto or before start pulls start to one hour
										// before the new end, e.g. end set to 09:00 with start
										// 10:00 gives start 08:00.
										if(dtEnd.getMillis() <= dtStart.getMillis()) {
											dtStart = dtEnd.minusHours(1);
										}
									}

									// Labels are redrawn from the updated fields, so they always
									// match what save will send.
									updateDateTimeLayout();
								}
							},
							v.getId() == R.id.start_date_layout ? dtStart.getYear()
									: dtEnd.getYear(),
							v.getId() == R.id.start_date_layout ? dtStart.getMonthOfYear() - 1
									: dtEnd.getMonthOfYear() - 1,
							v.getId() == R.id.start_date_layout ? dtStart.getDayOfMonth()
									: dtEnd.getDayOfMonth());
					dialog.show(getFragmentManager(), null);
					break;
				}
				case R.id.start_time_layout:
				case R.id.end_time_layout: {
					// The time picker opens in 24-hour mode at the tapped end's hour and minute;
					// only hour and minute change, the seconds stay as they were.
					TimePickerDialog dialog = TimePickerDialog.newInstance(
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(RadialPickerLayout view,
										int hourOfDay, int minute) {
									if (v.getId() == R.id.start_time_layout) {
										dtStart = dtStart.withHourOfDay(hourOfDay)
												.withMinuteOfHour(minute);

										// Same one-hour rule as the date picker: a start equal to
										// or later than end pushes end to start plus one hour.
										if(dtStart.getMillis() >= dtEnd.getMillis()) {
											dtEnd = dtStart.plusHours(1);
										}
									} else {
										dtEnd = dtEnd.withHourOfDay(hourOfDay).withMinuteOfHour(minute);

										if(dtEnd.getMillis() <= dtStart.getMillis()) {
											dtStart = dtEnd.minusHours(1);
										}
									}

									updateDateTimeLayout();
								}
							},
							v.getId() == R.id.start_time_layout ? dtStart.getHourOfDay()
									: dtEnd.getHourOfDay(),
							v.getId() == R.id.start_time_layout ? dtStart.getMinuteOfHour()
									: dtEnd.getMinuteOfHour(),
							true);
					dialog.show(getFragmentManager(), null);

					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Uses the same label formats as setDateTimeLayout but prints the dtStart and dtEnd fields
	 * directly, without the UTC-to-device-zone step used on first load.
	 */
	private void updateDateTimeLayout() {
		DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");
		TextView tv = (TextView) findViewById(R.id.start_time);
		tv.setText(dtf.print(dtStart));
		tv = (TextView) findViewById(R.id.end_time);
		tv.setText(dtf.print(dtEnd));

		dtf = DateTimeFormat.forPattern("aa");
		tv = (TextView) findViewById(R.id.start_time_ampm);
		tv.setText(dtf.print(dtStart));
		tv = (TextView) findViewById(R.id.end_time_ampm);
		tv.setText(dtf.print(dtEnd));

		dtf = DateTimeFormat.forPattern(getResources().getString(
				R.string.suggest_response_detail_dialog_date_time_formatter));
		// The same Korean day suffix as in setDateTimeLayout.
		String daySuffix = Locale.getDefault().equals(Locale.KOREA)
				|| Locale.getDefault().equals(Locale.KOREAN) ? "\uc77c" : "";
		TextView dateTextView = (TextView) findViewById(R.id.start_date_layout);
		dateTextView.setText(dtf.print(dtStart) + daySuffix);
		dateTextView = (TextView) findViewById(R.id.end_date_layout);
		dateTextView.setText(dtf.print(dtEnd) + daySuffix);
	}

	// Set what layout clickable&default when activity loaded
	private void setWhatLayout() {
		// getWhatEntry must run first so whatEntry is known before choosing the label.
		getWhatEntry();

		TextView tv = (TextView) findViewById(R.id.what_text);

		// Label order: the create screen shows a fixed "What" placeholder; otherwise a matched
		// what-word wins, then the event's raw what text; if both are empty the layout's own text
		// stays.
		if(fromNormalCalendar) {
			tv.setText("What");
			tv.setTextColor(Color.parseColor("#c8c8c8"));
		}
		else if(whatEntry != null && !whatEntry.getWhatWord().isEmpty()) {
			tv.setText(whatEntry.getWhatWord());
			tv.setTextColor(Color.parseColor("#00d289"));
		} else if(!eventDataEntry.getWhat().isEmpty()) {
			tv.setText(eventDataEntry.getWhat());
			tv.setTextColor(Color.parseColor("#00d289"));
		}

		// For an invitee every tap is ignored; KONO owners open the what-word search even for
		// all-day events, while DEVICE and GOOGLE events that are not all-day get a free-text
		// title dialog instead.
		findViewById(R.id.what_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User can search what if it is not Invitee's event
				if (isInvitee == false) {
					if(eventDataEntry.getDataType().equals("KONO")) {
						if (!eventDataEntry.isInviteeFlag()) {
							Intent intent = new Intent(mContext, WhatWordSearchActivity.class);
							intent.putExtra("WhatEntry", whatEntry);
							startActivityForResult(intent, RESULT_CODE_WHAT);
						}
					} else if(eventDataEntry.getDataType().equals("DEVICE") ||
							eventDataEntry.getDataType().equals("GOOGLE")) {
						if(!eventDataEntry.isAllDay()) {
							showTitleEditDialog();
						}
					}
				}
			}
		});
	}

	/**
	 * The dialog starts from the label's current text, so the user edits what is shown; the
	 * confirmed text comes back through onCustomButtonClickListener.
	 */
	private void showTitleEditDialog() {
		TextView tv = (TextView) findViewById(R.id.what_text);
		String prevTitle = tv.getText().toString();

		TitleEditDialog dialog = new TitleEditDialog(mContext, onCustomButtonClickListener, prevTitle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setDimAmount(0.7f);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed searches leave every field as it was.
		if(resultCode != RESULT_OK) return;

		switch(requestCode) {
			case RESULT_CODE_WHAT:
				// whatEntry is replaced even when both its word and unknown message are empty; in
				// that case the label keeps its old text.
				whatEntry = (WhatWhoEntry) data.getSerializableExtra("WhatEntry");
				if(!whatEntry.getWhatWord().isEmpty()) {
					TextView tv = (TextView) findViewById(R.id.what_text);
					tv.setText(whatEntry.getWhatWord());
					tv.setTextColor(Color.parseColor("#222222"));
				} else if (!whatEntry.getUnknownMessage().isEmpty()) {
					TextView tv = (TextView) findViewById(R.id.what_text);
					tv.setText(whatEntry.getUnknownMessage());
					tv.setTextColor(Color.parseColor("#222222"));
				}
				break;
			case RESULT_CODE_WHO:
				// The old list is emptied before the reference is swapped to the list returned by
				// the who search.
				whoList.clear();
				whoList = (ArrayList<WhatWhoEntry>)data.getSerializableExtra("WhoList");
				// The label takes the "+count" shape of setWhoLayout but uses the first entry's
				// invitee name, or its first name when that is empty; an empty result leaves the
				// old label showing.
				if(!whoList.isEmpty()) {
					TextView tv = (TextView) findViewById(R.id.who_text);

					String attendeeName;
					String name;
					if(whoList.get(0).getInviteeName().isEmpty()) {
						name = whoList.get(0).getInviteeFirstName();
					} else {
						name = whoList.get(0).getInviteeName();
					}

					if (whoList.size() > 1) {
						attendeeName = name + "+" + whoList.size();
					} else {
						attendeeName = name;
					}
					tv.setText(attendeeName);
					tv.setTextColor(Color.parseColor("#00d289"));
				}
				break;
			case RESULT_CODE_PLACE:
				// The returned place replaces placeEntry whole, so its place ID is what later
				// tells the save paths a new place was chosen.
				placeEntry = (PlaceEntry) data.getSerializableExtra("PlaceEntry");
				TextView tv = (TextView) findViewById(R.id.place_name);
				tv.setText(placeEntry.getName());
				break;
		}
	}

	/**
	 * Looks up the event's what text among the stored what-codes for the device language and, on a
	 * match, builds whatEntry with that word, its description and its code.
	 */
	private void getWhatEntry() {
		// Get whatCodeList and compare what from event to whatCode
		ArrayList<WhatCodeEntry> whatCodeList = new ArrayList<>();
		try {
			// getWhatCodeList can throw JSONException; the catch leaves whatEntry null, and the
			// label then falls back to the event's raw text.
			whatCodeList = mCommonPreferenceManager.getWhatCodeList(Locale.getDefault().getLanguage());
			for(int i=0; i<whatCodeList.size(); i++) {
				WhatCodeEntry whatCodeEntry = whatCodeList.get(i);
				for(int j=0; j<whatCodeEntry.getWords().size(); j++) {
					final WordEntry wordEntry = whatCodeEntry.getWords().get(j);
					if(eventDataEntry.getWhat().equals(wordEntry.getWord())) {
						WhatWhoEntry whatWhoEntry = new WhatWhoEntry();
						whatWhoEntry.setType(WhatWhoEntry.TYPE_WHAT);
						whatWhoEntry.setWhatWord(wordEntry.getWord());
						whatWhoEntry.setWhatDescription(wordEntry.getDescription());
						whatWhoEntry.setWhatCode(whatCodeEntry.getWhatCode());
						whatEntry = whatWhoEntry;
						// break leaves only the word loop, so the search continues through later
						// codes and the last code containing the word wins.
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Create Title layout
	private void setTitleLayout() {
		// When creating, the title switches to the create_event string.
		if(fromNormalCalendar) {
			TextView tv = (TextView) findViewById(R.id.text_title);
			tv.setText(mContext.getResources().getString(R.string.create_event));
		}
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Save dispatch: the create screen records an analytics event and then creates; KONO
		// owners send a full edit and invitees a reduced one; DEVICE events are skipped when
		// read-only and GOOGLE events when locked, so those taps do nothing.
		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fromNormalCalendar) {
					((KonoApplication) getApplication()).getMixpanelApi().track("Event Created", new JSONObject());
					requestCreateEvent();
				}
				else {
					if(eventDataEntry.getDataType().equals("KONO")) {
						if(!eventDataEntry.isInviteeFlag()) {
							requestEditEvent();
						}
						else {
							requestEditEventForInvitee();
						}
					}
					else if(eventDataEntry.getDataType().equals("DEVICE")) {
						if(!eventDataEntry.isReadOnlyCalendarEvent()) {
							requestEditDeviceEvent();
						}
					}
					else if(eventDataEntry.getDataType().equals("GOOGLE")) {
						if(!eventDataEntry.isLocked()) {
							requestEditGoogleEvent();
						}
					}
				}
			}
		});
		// An existing event saved from this bar takes save_button's path, which branches on data
		// type, read-only and locked state.
		findViewById(R.id.save_button_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From this bar a new event is created without the "Event Created" tracking call
				// that save_button makes first; requestCreateEvent still records its own event.
				if(fromNormalCalendar) {
					requestCreateEvent();
				}
				else {
					findViewById(R.id.save_button).performClick();
				}
			}
		});
	}

	/**
	 * Every value is passed as a string: title from the what label, memo from the box, times as
	 * epoch milliseconds, and the original time zones and confirm flag from the entry.
	 */
	private void requestEditGoogleEvent() {
		// The location sent is "name, address" of a newly chosen place (non-empty place ID),
		// otherwise the event's original location name.
		showProgressLoadingDialog();

		((KonoApplication)getApplication()).getCalendarSyncManager().requestSetGoogleCalendarEvent(
				eventDataEntry.getGoogleEventId(),
				eventDataEntry.getGoogleCalendarId(),
				((TextView)findViewById(R.id.what_text)).getText().toString(),
				((EditText)findViewById(R.id.memo_text)).getEditableText().toString(),
				String.valueOf(eventDataEntry.isAllDay()),
				String.valueOf(dtStart.getMillis()),
				eventDataEntry.getStartTimeZone(),
				String.valueOf(dtEnd.getMillis()),
				eventDataEntry.getEndTimeZone(),
				placeEntry.getPlaceId().length() > 0 ?placeEntry.getName() + ", "
						+ placeEntry.getAddress() : eventDataEntry.getLocationEntry().getName(),
				String.valueOf(eventDataEntry.isConfirmFlag()),
				String.valueOf(isSmartReminderOn),
				new CalendarSyncManager.OnResponseListener() {
					@Override
					public void onResponse() {
						// Success waits one second before hiding the progress dialog and opening
						// the main screen with refresh_event, the same as the Google delete.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
								Intent intent = new Intent();
								intent.setClass(mContext, MainActivity.class);
								intent.putExtra("refresh_event", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						}, 1000);
					}

					@Override
					public void onError() {
						// On failure the user stays here with the edits still in the views.
						Toast.makeText(mContext, "Fail to edit event.", Toast.LENGTH_SHORT).show();
						dismissProgressDialog();
					}
				});
	}

	private void requestEditDeviceEvent() {
		// The same row ID from getGoogleEventId as in requestDeleteDeviceEvent; a non-numeric
		// value throws NumberFormatException before anything is written.
		long eventID = Long.parseLong(eventDataEntry.getGoogleEventId());
		ContentValues values = new ContentValues();

		TextView tv = (TextView)findViewById(R.id.what_text);
		String titleText = tv.getText().toString();

		// Printing with dateTimeNoMillis and parsing back drops the milliseconds, so a start at
		// 10:00:00.500 is stored as 10:00:00.000; the printed zone offset keeps the instant
		// otherwise unchanged.
		DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
		Long dtStartMills = new DateTime(fmt.print(dtStart)).getMillis();
		Long dtEndMills = new DateTime(fmt.print(dtEnd)).getMillis();

		EditText edittext = (EditText) findViewById(R.id.memo_text);
		String memoText = edittext.getEditableText().toString();

		// Only title, start, end and description are written; other provider columns such as
		// location keep their current values.
		values.put(CalendarContract.Events.TITLE, titleText);
		values.put(CalendarContract.Events.DTSTART, dtStartMills);
		values.put(CalendarContract.Events.DTEND, dtEndMills);
		values.put(CalendarContract.Events.DESCRIPTION, memoText);

		Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
		// The update runs synchronously; the row count is only logged, and navigation follows even
		// when no row changed.
		int rows = getContentResolver().update(updateUri, values, null, null);
		Log.e(TAG, "Rows updated: " + rows);

		Intent intent = new Intent();
		intent.setClass(mContext, MainActivity.class);
		intent.putExtra("refresh_event", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The invitee save sends only the event ID, the reminder choice and the memo, which are the
	 * only editors left open to an invitee.
	 */
	private void requestEditEventForInvitee() {
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("ID", eventDataEntry.getId());
			requestObject.put("REMINDER_FLAG", isSmartReminderOn);

			EditText memoEditText = findViewById(R.id.memo_text);
			String memoText = memoEditText.getEditableText().toString();
			requestObject.put("MEMO", memoText);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		showProgressLoadingDialog();

		CustomJsonObjectRequest request = new CustomJsonObjectRequest(
				Request.Method.POST,
				"https://api.calendar-service.example/v1/Event/set",
				requestObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, "response.toString() ==>> " + response.toString());

						dismissProgressDialog();
						// On success MainActivity is brought forward without refresh_event and
						// without finish(); CLEAR_TOP still removes this screen when MainActivity
						// sits below it in the task.
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						dismissProgressDialog();
						Toast.makeText(mContext, "Fail to edit event.", Toast.LENGTH_SHORT).show();
					}
				}
		);
		request.setShouldCache(false);
		request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
		request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
		VolleySingleton.getInstance(mContext).addToRequestQueue(request);
	}

	private void requestEditEvent() {
		// dateTimeNoMillis prints ISO 8601 with the zone offset and no milliseconds, so 2:05 PM at
		// +09:00 ends in "T14:05:00+09:00".
		DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("ID", eventDataEntry.getId());
			requestObject.put("START_DTM", fmt.print(dtStart));
			requestObject.put("END_DTM", fmt.print(dtEnd));
			// All-day events have no pickers on this screen, so the event keeps its own ALL_DAY.
			requestObject.put("ALL_DAY", eventDataEntry.isAllDay());

			// A null whatEntry or a non-numeric code throws inside this inner try, and -1 is sent
			// as WHAT_CODE instead.
			try {
				requestObject.put("WHAT_CODE", Integer.parseInt(whatEntry.getWhatCode()));
			} catch (Exception e) {
				e.printStackTrace();
				requestObject.put("WHAT_CODE", -1);
			}

			// WHAT choice: an entry with neither word nor unknown message keeps the event's
			// original what text; no entry at all sends the label text; otherwise the word, or
			// failing that the unknown message.
			if (!(whatEntry == null || !whatEntry.getWhatWord().isEmpty()
							|| !whatEntry.getUnknownMessage().isEmpty())) {
				requestObject.put("WHAT", eventDataEntry.getWhat());
			} else if (whatEntry == null) {
				TextView tv = (TextView) findViewById(R.id.what_text);
				requestObject.put("WHAT", tv.getText().toString());
			} else if (!whatEntry.getWhatWord().isEmpty()) {
				requestObject.put("WHAT", whatEntry.getWhatWord());
			} else {
				requestObject.put("WHAT", whatEntry.getUnknownMessage());
			}

			// Each invitee keeps its own TO_TYPE and TO_ID when both are set; otherwise its email
			// is sent with type "E", and failing that its phone number with type "P".
			if (whoList.size() > 0) {
				JSONArray inviteeArray = new JSONArray();
				for (WhatWhoEntry entry : whoList) {
					JSONObject inviteeObject = new JSONObject();
					if (!entry.getToId().isEmpty() && !entry.getToType().isEmpty()) {
						inviteeObject.put("TO_TYPE", entry.getToType());
						inviteeObject.put("TO_ID", entry.getToId());
					} else if (!entry.getEmail().isEmpty()) {
						inviteeObject.put("TO_TYPE", "E");
						inviteeObject.put("TO_ID", entry.getEmail());
					} else {
						inviteeObject.put("TO_TYPE", "P");
						inviteeObject.put("TO_ID", entry.getPhoneNumber());
					}

					// An empty full name is rebuilt as first name, a space and last name.
					String name;
					if (entry.getInviteeName().isEmpty()) {
						name = entry.getInviteeFirstName() + " " + entry.getInviteeLastName();
					} else {
						name = entry.getInviteeName();
					}
					inviteeObject.put("NAME", name);
					inviteeArray.put(inviteeObject);
				}
				requestObject.put("INVITEES", inviteeArray);

			} else if (whoList.size() == 0) {
				requestObject.put("INVITEES", new JSONArray());
			}

			// Put newly selected place information
			if(placeEntry.getPlaceId().length() > 0) {
				// A new place sends only name, address, coordinates and phone from the search
				// result.
				JSONObject locationInfo = new JSONObject();
				locationInfo.put("NAME", placeEntry.getName());
				locationInfo.put("ADDR", placeEntry.getAddress());
				locationInfo.put("LON", placeEntry.getLocLng());
				locationInfo.put("LAT", placeEntry.getLocLat());
				locationInfo.put("DISPLAY_PHONE", placeEntry.getPhoneNumber());
				requestObject.put("LOCATION", locationInfo);
			}
			// Put original data of location
			else {
				JSONObject locationInfo = new JSONObject();
				LocationEntry entry = eventDataEntry.getLocationEntry();
				locationInfo.put("NAME", entry.getName());
				locationInfo.put("ADDR", entry.getAddr());
				locationInfo.put("LON", entry.getLon());
				locationInfo.put("LAT", entry.getLat());
				locationInfo.put("IMG_URL", entry.getImgUrl());
				locationInfo.put("KEY_ID", entry.getKeyId());
				// SOURCE is sent only for the values T and Y; any other value omits the key.
				if(entry.getSource() != null && !entry.getSource().isEmpty()) {
					if(entry.getSource().equals("T")) {
						locationInfo.put("SOURCE", "T");
					}
					else if(entry.getSource().equals("Y")) {
						locationInfo.put("SOURCE", "Y");
					}
				}
				locationInfo.put("DISPLAY_PHONE", entry.getDisplayPhone());
				// RATING is left out at -2 or below and PRICE at -1 or below, so a rating of -2 is
				// omitted while -1 is sent.
				if(entry.getRating() > -2)
					locationInfo.put("RATING", entry.getRating());
				if(entry.getPrice() > -1)
					locationInfo.put("PRICE", entry.getPrice());
				locationInfo.put("CATEGORY", entry.getCategory());
				locationInfo.put("REVIEW_COUNT", entry.getReviewCount());
				locationInfo.put("SOURCE_URL", entry.getSourceUrl());

				requestObject.put("LOCATION", locationInfo);
			}

			// This is the toggle's state, or the event's stored flag when the toggle row is
			// hidden.
			requestObject.put("REMINDER_FLAG", isSmartReminderOn);

			EditText memoEditText = findViewById(R.id.memo_text);
			String memoText = memoEditText.getEditableText().toString();
			requestObject.put("MEMO", memoText);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		showProgressLoadingDialog();

		CustomJsonObjectRequest request = new CustomJsonObjectRequest(
				Request.Method.POST,
				"https://api.calendar-service.example/v1/Event/set",
				requestObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, "response.toString() ==>> " + response.toString());

						dismissProgressDialog();
						// Same success handling as the invitee save: no refresh_event extra and no
						// finish() call.
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						dismissProgressDialog();
						Toast.makeText(mContext, "Fail to edit event.", Toast.LENGTH_SHORT).show();
					}
				}
		);
		request.setShouldCache(false);
		request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
		request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
		VolleySingleton.getInstance(mContext).addToRequestQueue(request);
	}

	// Request create event if new event is created
	private void requestCreateEvent() {
		// The analytics event records the path CAL before the request body is built.
		JSONObject prptObj = new JSONObject();
		try {
			prptObj.put("PATH", "CAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((KonoApplication) getApplication()).getMixpanelApi().track("Create Event", prptObj);

		// Without a matched what-word the new event is marked unknown and gets the unknown_message
		// string as its WHAT.
		if(whatEntry == null || whatEntry.getWhatWord() == null) {
			whatEntry = new WhatWhoEntry();
			whatEntry.setUnknownWhat(true);
			whatEntry.setUnknownMessage(mContext.getResources().getString(R.string.unknown_message));
		}

		DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
		JSONObject requestObject = new JSONObject();
		try {
			if(whatEntry.getWhatWord().isEmpty()) {
				requestObject.put("WHAT", whatEntry.getUnknownMessage());
			}
			else {
				if(whatEntry == null) {
					TextView tv = (TextView) findViewById(R.id.what_text);
					requestObject.put("WHAT", tv.getText().toString());
				}
				else {
					requestObject.put("WHAT", whatEntry.getWhatWord());
				}
			}

			try {
				// WHAT_CODE is put exactly as getWhatCode returns it, without the numeric parse
				// used in requestEditEvent.
				requestObject.put("WHAT_CODE", whatEntry.getWhatCode());
			} catch (Exception e) {
				e.printStackTrace();
				requestObject.put("WHAT_CODE", -1);
			}

			if (whoList.size() > 0) {
				JSONArray inviteeArray = new JSONArray();
				for (WhatWhoEntry entry : whoList) {
					JSONObject object = new JSONObject();

					if (!entry.getToId().isEmpty() && !entry.getToType().isEmpty()) {
						object.put("TO_TYPE", entry.getToType());
						object.put("TO_ID", entry.getToId());
					} else if (!entry.getEmail().isEmpty()) {
						object.put("TO_TYPE", "E");
						object.put("TO_ID", entry.getEmail());
					} else {
						object.put("TO_TYPE", "P");
						object.put("TO_ID", entry.getPhoneNumber());
					}

					String name;
					if (entry.getInviteeName().isEmpty()) {
						name = entry.getInviteeFirstName() + " " + entry.getInviteeLastName();
					} else {
						name = entry.getInviteeName();
					}

					object.put("NAME", name);

					inviteeArray.put(object);
				}
				requestObject.put("INVITEES", inviteeArray);
				// TYPE is 1 when invitees are attached and 0 when there are none.
				requestObject.put("TYPE", 1);
			} else if (whoList.size() == 0) {
				requestObject.put("INVITEES", new JSONArray());
				requestObject.put("TYPE", 0);
			}
			// MESSAGE and WHO are always sent empty and FORMALITY is fixed at "FO".
			requestObject.put("MESSAGE", "");
			requestObject.put("FORMALITY", "FO");
			requestObject.put("WHO", "");

			// The invitation carries exactly one event, never all-day, with the picked times and
			// only the name, address and phone of placeEntry as its location.
			JSONArray eventArray = new JSONArray();
			JSONObject eventObject = new JSONObject();
			eventObject.put("START_DTM", fmt.print(dtStart));
			eventObject.put("END_DTM", fmt.print(dtEnd));
			eventObject.put("ALL_DAY", false);
			JSONObject locationInfo = new JSONObject();
			locationInfo.put("NAME", placeEntry.getName());
			locationInfo.put("ADDR", placeEntry.getAddress());
			locationInfo.put("DISPLAY_PHONE", placeEntry.getPhoneNumber());
			eventObject.put("LOCATION", locationInfo);

			eventArray.put(eventObject);
			requestObject.put("EVENTS", eventArray);

			EditText memoEditText = findViewById(R.id.memo_text);
			String memoText = memoEditText.getEditableText().toString();
			requestObject.put("MEMO", memoText);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e(TAG, "requestObject.toString() ==>> " + requestObject.toString());
		showProgressLoadingDialog();

		CustomJsonObjectRequest request = new CustomJsonObjectRequest(
				Request.Method.POST,
				"https://api.calendar-service.example/v1/Invitation/create",
				requestObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, "response.toString() ==>> " + response.toString());

						dismissProgressDialog();
						Intent intent = new Intent();
						// Success opens the day view with refresh_event instead of the main
						// screen.
						intent.setClass(mContext, CalendarDayViewActivity.class);
						intent.putExtra("refresh_event", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors only hide the progress dialog; the user gets no message.
						error.printStackTrace();
						dismissProgressDialog();

					}
				}
		);
		request.setShouldCache(false);
		request.addHeader("X-Kona-KID", mCommonPreferenceManager.getKID());
		request.addHeader("X-Kona-KTOKEN", mCommonPreferenceManager.getKToken());
		VolleySingleton.getInstance(mContext).addToRequestQueue(request);
	}

	/**
	 * Receives the text confirmed in TitleEditDialog and writes it into the what label, which
	 * requestEditGoogleEvent and requestEditDeviceEvent read as the event title.
	 */
	private OnCustomButtonClickListener onCustomButtonClickListener = new OnCustomButtonClickListener() {
		@Override
		public void onClick(String titleText) {
			TextView tv = (TextView) findViewById(R.id.what_text);
			tv.setText(titleText);
			tv.setTextColor(Color.parseColor("#00d289"));
		}
	};

	/**
	 * Callback type used only between TitleEditDialog and this activity.
	 */
	private interface OnCustomButtonClickListener {
		void onClick(String titleText);
	}

	/**
	 * Shows a full-width translucent dialog with one text field; the set button hands the text
	 * back through the listener, and the close button only dismisses.
	 */
	public class TitleEditDialog extends Dialog {
		private Context context;
		private OnCustomButtonClickListener onClickListener;

		private String prevTitle = "";

		public TitleEditDialog(Context context, OnCustomButtonClickListener onClickListener, String prevTitle) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.context = context;

			setCanceledOnTouchOutside(true);

			// Width matches the parent and height wraps the content.
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			this.onClickListener = onClickListener;
			this.prevTitle = prevTitle;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_title_edit);

			setView();
		}

		private void setView() {
			final EditText editField = findViewById(R.id.edit_text);
			// An empty previous title leaves the field with the layout's own content.
			if(!prevTitle.isEmpty()) {
				editField.setText(prevTitle);
				editField.setSelection(prevTitle.length());
			}

			findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The text is passed on even when empty, and the listener then writes an empty
					// title into the label.
					String inputText = editField.getText().toString();
					onClickListener.onClick(inputText);
					dismiss();
				}
			});

			findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
		}
	}
}
