/*
 * Shows an editable summary of an event passed in the intent extras: the topic, the attendees, the
 * place, and the start and end times. onCreate reads the extras and the two times, then setView
 * fills each section. Picker dialogs and child-activity results change the shared fields
 * (whatEntry, whoList, placeEntry, dtStart, dtEnd) and refresh their labels. The date and time
 * pickers keep the start before the end by moving the other time one hour away. Save hands the
 * place and both times back to RecommendSuggest2ListActivity.
 */
package tm.kono.assistant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.PlaceEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

/**
 * Edits an event passed in through the intent extras "EventDataEntry" and "SelectedWhatWhoList".
 * Save sends the chosen place and the start and end times to RecommendSuggest2ListActivity.
 */
public class CreateCustomEventActivity extends BaseActionbarActivity {

    private static final String TAG = CreateCustomEventActivity.class.getName();

    /**
     * Request codes that onActivityResult matches to decide which field a returned result
     * replaces.
     */
    private static final int RESULT_CODE_WHAT = 1001;
    private static final int RESULT_CODE_WHO = 1002;
    private static final int RESULT_CODE_PLACE = 1003;

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;

    /**
     * Holds only the TYPE_WHO entries. It is rebuilt from mSelectedWhatWhoList in setWhoLayout and
     * replaced wholesale by a WHO result.
     */
    private ArrayList<WhatWhoEntry> whoList = new ArrayList<WhatWhoEntry>();
    private WhatWhoEntry whatEntry;
    private PlaceEntry placeEntry = new PlaceEntry();
    /**
     * Working copies of the event times. The picker callbacks edit them, updateDateTimeLayout
     * displays them, and the save button sends them.
     */
    private DateTime dtStart, dtEnd;
    private EventDataEntry eventDataEntry;

    private ArrayList<WhatWhoEntry> mSelectedWhatWhoList = new ArrayList<WhatWhoEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_create_custom_event);

        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        // Both extras must be present. Every section setter reads these fields, and a missing
        // extra leaves them null.
        mSelectedWhatWhoList = (ArrayList<WhatWhoEntry>) getIntent().getSerializableExtra("SelectedWhatWhoList");
        eventDataEntry = (EventDataEntry) getIntent().getSerializableExtra("EventDataEntry");

        // Built from the entry's start and end values in the device's default zone, so picker
        // edits work in local wall-clock time.
        dtStart = new DateTime(eventDataEntry.getStartDtm());
        dtEnd = new DateTime(eventDataEntry.getEndDtm());
        setView();
    }

    /**
     * setDateTimeLayout needs eventDataEntry, and setWhoLayout and setWhatLayout need
     * mSelectedWhatWhoList, so onCreate must assign them before calling this.
     */
    private void setView() {
        setTitleLayout();
        setWhatLayout();
        setDateTimeLayout();
        setWhoLayout();
        setPlaceLayout();

    }

    private void setPlaceLayout() {

        // The location's address fills both the address and the name, so the place label shows the
        // address until PlaceSearchActivity returns a different entry.
        placeEntry.setAddress(eventDataEntry.getLocationEntry().getAddr());
        placeEntry.setName(eventDataEntry.getLocationEntry().getAddr());

        TextView tv = (TextView) findViewById(R.id.place_name);
        tv.setText(placeEntry.getName());

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current placeEntry is passed along so the search screen starts from it. Its
                // result arrives under RESULT_CODE_PLACE.
                Intent intent = new Intent(mContext, PlaceSearchActivity.class);
                intent.putExtra("PlaceEntry", placeEntry);
                startActivityForResult(intent, RESULT_CODE_PLACE);
            }
        };
        findViewById(R.id.place_layout).setOnClickListener(l);

    }

    private void setWhoLayout() {

        // Cleared first so that a second call does not append the same attendees again.
        whoList.clear();

        TextView tv = (TextView) findViewById(R.id.who_text);
        String attendeeName = "";
        for (WhatWhoEntry entry : mSelectedWhatWhoList) {
            if (entry.getType() == WhatWhoEntry.TYPE_WHO) {
                whoList.add(entry);
            }
        }

        if (!whoList.isEmpty()) {
            String name;
            // Uses the invitee name and falls back to the first name when the invitee name is
            // empty.
            if (!whoList.get(0).getInviteeName().isEmpty()) name = whoList.get(0).getInviteeName();
            else name = whoList.get(0).getInviteeFirstName();
            // The count after "+" is the total number of attendees, including the one named. With
            // three attendees the label reads the first name followed by "+3".
            if (whoList.size() > 1) attendeeName = name + "+" + whoList.size();
            else attendeeName = name;
        }

        tv.setText(attendeeName);
        tv.setTextColor(Color.parseColor("#00d289"));
    }

    private void setDateTimeLayout() {

        findViewById(R.id.start_date_layout).setOnClickListener(mDateTimePickerListener);
        findViewById(R.id.start_time_layout).setOnClickListener(mDateTimePickerListener);
        findViewById(R.id.end_date_layout).setOnClickListener(mDateTimePickerListener);
        findViewById(R.id.end_time_layout).setOnClickListener(mDateTimePickerListener);

        // The stored value is read as a UTC instant and shown in the device's time zone. These
        // locals shadow the fields of the same names, so the fields keep the values set in
        // onCreate.
        DateTime dtStart = new DateTime(eventDataEntry.getStartDtm(), DateTimeZone.UTC);
        dtStart = dtStart.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

        DateTime dtEnd = new DateTime(eventDataEntry.getEndDtm(), DateTimeZone.UTC);
        dtEnd = dtEnd.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

        // "h:mm" is a 12-hour clock without a leading zero on the hour, and "aa" is the AM/PM
        // marker, so 14:05 shows as "2:05" and "PM".
        DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");
        ((TextView) findViewById(R.id.start_time)).setText(dtf.print(dtStart));
        ((TextView) findViewById(R.id.end_time)).setText(dtf.print(dtEnd));

        dtf = DateTimeFormat.forPattern("aa");
        ((TextView) findViewById(R.id.start_time_ampm)).setText(dtf.print(dtStart));
        ((TextView) findViewById(R.id.end_time_ampm)).setText(dtf.print(dtEnd));

        // The date pattern comes from a string resource, so each locale can use its own order and
        // wording.
        dtf = DateTimeFormat.forPattern(getResources().getString(R.string.suggest_response_detail_dialog_date_time_formatter));
        ((TextView) findViewById(R.id.start_date_layout)).setText(dtf.print(dtStart));
        ((TextView) findViewById(R.id.end_date_layout)).setText(dtf.print(dtEnd));
    }

    /**
     * Repaints the same labels as setDateTimeLayout, but from the dtStart and dtEnd fields, after
     * a picker callback has changed them.
     */
    private void updateDateTimeLayout() {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");
        ((TextView) findViewById(R.id.start_time)).setText(dtf.print(dtStart));
        ((TextView) findViewById(R.id.end_time)).setText(dtf.print(dtEnd));

        dtf = DateTimeFormat.forPattern("aa");
        ((TextView) findViewById(R.id.start_time_ampm)).setText(dtf.print(dtStart));
        ((TextView) findViewById(R.id.end_time_ampm)).setText(dtf.print(dtEnd));

        dtf = DateTimeFormat.forPattern(getResources().getString(R.string.suggest_response_detail_dialog_date_time_formatter));
        ((TextView) findViewById(R.id.start_date_layout)).setText(dtf.print(dtStart));
        ((TextView) findViewById(R.id.end_date_layout)).setText(dtf.print(dtEnd));
    }

    private void setWhatLayout() {
        // If the list holds several TYPE_WHAT entries, the last one is kept.
        for(WhatWhoEntry entry : mSelectedWhatWhoList) {
            if(entry.getType() == WhatWhoEntry.TYPE_WHAT) {
                whatEntry = entry;
            }
        }
        if (!whatEntry.getWhatWord().isEmpty()) {
            TextView tv = (TextView) findViewById(R.id.what_text);
            tv.setText(whatEntry.getWhatWord());
            // The initial topic is drawn in the accent green. A topic returned from a child screen
            // is drawn in dark grey instead.
            tv.setTextColor(Color.parseColor("#00d289"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens leave every field and label unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_CODE_WHAT:
                    whatEntry = (WhatWhoEntry) data.getSerializableExtra("WhatEntry");
                    if (!whatEntry.getWhatWord().isEmpty()) {
                        TextView tv = (TextView) findViewById(R.id.what_text);
                        tv.setText(whatEntry.getWhatWord());
                        tv.setTextColor(Color.parseColor("#222222"));
                    }
                    break;
                case RESULT_CODE_WHO:
                    whoList.clear();
                    // The returned list replaces the field entirely. An empty list leaves the
                    // previous label text on screen.
                    whoList = (ArrayList<WhatWhoEntry>) data.getSerializableExtra("WhoList");
                    if (!whoList.isEmpty()) {
                        TextView tv = (TextView) findViewById(R.id.who_text);
                        String name;
                        if (whoList.get(0).getInviteeName().isEmpty())
                            name = whoList.get(0).getInviteeFirstName();
                        else name = whoList.get(0).getInviteeName();

                        String attendeeName;
                        if (whoList.size() > 1) attendeeName = name + "+" + whoList.size();
                        else attendeeName = name;

                        tv.setText(attendeeName);
                        tv.setTextColor(Color.parseColor("#00d289"));
                    }
                    break;
                case RESULT_CODE_PLACE:
                    // Replaces the place that save will send and relabels it with the returned
                    // entry's name.
                    placeEntry = (PlaceEntry) data.getSerializableExtra("PlaceEntry");
                    TextView tv = (TextView) findViewById(R.id.place_name);
                    tv.setText(placeEntry.getName());
                    break;
            }
        }
    }

    private void setTitleLayout() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Sends the field times, which carry any picker edits, not the values in
                // eventDataEntry.
                Intent intent = new Intent();
                intent.setClass(mContext, RecommendSuggest2ListActivity.class);
                intent.putExtra("placeEntry", placeEntry);
                intent.putExtra("dtStart", dtStart);
                intent.putExtra("dtEnd", dtEnd);
                // If RecommendSuggest2ListActivity is already in the back stack, the activities
                // above it, including this one, are finished. The existing instance then gets
                // these extras via onNewIntent instead of a new instance being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * One listener dispatches on view id. setDateTimeLayout attaches it to the two date and the
     * two time layouts.
     */
    private View.OnClickListener mDateTimePickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each case opens a picker seeded from the current field, and its callback updates the
            // field and repaints all six labels.
            switch (v.getId()) {
                case R.id.start_date_layout:
                    DatePickerDialog startDateDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

                                    // The picker reports months from 0, while Joda-Time counts
                                    // from 1, so choosing March gives month 2 and mm 3.
                                    int y=year, mm=month+1, d=day;
                                    // Year, then month, then day matters. Joda-Time clamps the day
                                    // when the month changes, so Jan 31 moved to February becomes
                                    // the last day of February before the chosen day is set.
                                    // Setting day 31 first on a 30-day month would throw.
                                    dtStart = dtStart.withYear(y).withMonthOfYear(mm).withDayOfMonth(d);
                                    // Keeps the end after the start. With start 10:00 and end
                                    // 11:00, moving the start to the next day pushes the end to
                                    // one hour after the new start.
                                    if(dtStart.getMillis() >= dtEnd.getMillis())
                                        dtEnd = dtStart.plusHours(1);
                                    updateDateTimeLayout();
                                }
                            },
                            dtStart.getYear(),
                            dtStart.getMonthOfYear()-1,
                            dtStart.getDayOfMonth());
                    startDateDialog.show(getFragmentManager(), null);
                    break;

                case R.id.start_time_layout:
                    TimePickerDialog startTimeDialog = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minutes) {

                                    // Only the hour and minute change. The date and the seconds
                                    // stay as they were.
                                    dtStart = dtStart.withHourOfDay(hourOfDay).withMinuteOfHour(minutes);
                                    if(dtStart.getMillis() >= dtEnd.getMillis())
                                        dtEnd = dtStart.plusHours(1);

                                    updateDateTimeLayout();
                                }
                            },
                            dtStart.getHourOfDay(),
                            dtStart.getMinuteOfHour(),
                            true);
                    startTimeDialog.show(getFragmentManager(), null);
                    break;

                case R.id.end_date_layout:
                    DatePickerDialog endDateDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

                                    int y=year, mm=month+1, d=day;
                                    dtEnd = dtEnd.withYear(y).withMonthOfYear(mm).withDayOfMonth(d);
                                    // Mirrors the start case. With start 10:00, an end moved to
                                    // 09:30 pulls the start back to 08:30.
                                    if(dtEnd.getMillis() <= dtStart.getMillis())
                                        dtStart= dtEnd.minusHours(1);

                                    updateDateTimeLayout();
                                }
                            },
                            dtEnd.getYear(),
                            dtEnd.getMonthOfYear()-1,
                            dtEnd.getDayOfMonth());
                    endDateDialog.show(getFragmentManager(), null);
                    break;

                case R.id.end_time_layout:
                    TimePickerDialog endTimeDialog = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minutes) {

                                    // An end time at or before the start, such as 10:00 against a
                                    // 10:00 start, moves the start one hour earlier.
                                    dtEnd = dtEnd.withHourOfDay(hourOfDay).withMinuteOfHour(minutes);
                                    if(dtEnd.getMillis() <= dtStart.getMillis())
                                        dtStart= dtEnd.minusHours(1);

                                    updateDateTimeLayout();
                                }
                            },
                            dtEnd.getHourOfDay(),
                            dtEnd.getMinuteOfHour(),
                            true);
                    endTimeDialog.show(getFragmentManager(), null);
                    break;
            }
        }
    };
}
