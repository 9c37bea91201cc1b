/*
 * Reads events from the Android calendar provider and turns each expanded occurrence into an
 * EventDataEntry marked with data type DEVICE. getDeviceCalendarEvent picks a time window by mode
 * and queries the Instances table for it. It filters rows through DeviceCalendarVisibilityChecker,
 * then attaches invitees to every kept event in one pass over the whole Attendees table.
 * getDeviceCalendarEventForSuggestDetail covers a same-day window before or after a given moment,
 * runs one attendee query per row and checks the preferences inline. getInviteeFromDeviceEventId
 * fills the invitees of a single entry already built, and both list methods append to the list
 * passed in and return it.
 */
package tm.kono.assistant.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;

import tm.kono.assistant.KonoApplication;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.SyncCalendarDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

/**
 * Holds only static helpers and one nested checker class, with no instance state of its own.
 */
public class CalendarEventUtils {

    private static String TAG = CalendarEventUtils.class.getName();

    /**
     * Mode codes passed to the list methods; each one selects how the start and end of the queried
     * window are computed.
     */
    public static int MODE_HOME_EVENT_LIST = 0;
    public static int MODE_CALENDAR_EVENT_LIST = 1;
    public static int MODE_RECOMMEND_SUGGEST_DETAIL_PREV_EVENT = 2;
    public static int MODE_RECOMMEND_SUGGEST_DETAIL_NEXT_EVENT = 3;
    public static int MODE_RECOMMEND_REQUEST = 4;
    
    /**
     * Calendar-list overload: the window runs from two months before now to three months past the
     * end of today.
     */
    public static ArrayList<EventDataEntry> getDeviceCalendarEvent(Context context, ArrayList<EventDataEntry> eventDataList) {
        return getDeviceCalendarEvent(context, eventDataList, MODE_CALENDAR_EVENT_LIST);
    }

    /**
     * Uses the moment of the call as the reference time for the given mode.
     */
    public static ArrayList<EventDataEntry> getDeviceCalendarEvent(Context context, ArrayList<EventDataEntry> eventDataList, int mode) {
        return getDeviceCalendarEvent(context, eventDataList, mode, Calendar.getInstance());
    }

    /**
     * Queries the window chosen by mode and builds one entry per visible occurrence, dropping
     * duplicates. It then attaches invitees and appends the result to eventDataList, which is
     * returned. Errors after the first query are printed rather than thrown, and the entries
     * gathered before the error are still appended.
     */
    public static ArrayList<EventDataEntry> getDeviceCalendarEvent(Context context, ArrayList<EventDataEntry> eventDataList, int mode, Calendar calendar){
        CommonPreferenceManager mCommonPreferenceManager = new CommonPreferenceManager(context);
        ContentResolver contentResolver = context.getContentResolver();

        // Only the day part of the reference time is kept here; it is joined below with a fixed
        // 23:59:59 clock to form the base of the window end.
        SimpleDateFormat startFormatter = new SimpleDateFormat("MM/dd/yy");
        String dateString = startFormatter.format(calendar.getTime());
        // The default window start is the reference time itself, which HOME mode keeps; the
        // branches below set it again per mode.
        long after = calendar.getTimeInMillis();
        if (mode == MODE_CALENDAR_EVENT_LIST)
        {
            // This start ignores the passed calendar and lies two months before the moment of the
            // call, at the same clock time.
            Calendar startOfDay = Calendar.getInstance();
            startOfDay.add(Calendar.MONTH, -2);
            after = startOfDay.getTimeInMillis();
        }
        else if (mode == MODE_RECOMMEND_SUGGEST_DETAIL_PREV_EVENT)
        {
            calendar.add(Calendar.HOUR_OF_DAY, 0);

            after = calendar.getTimeInMillis();
        }
        else if (mode == MODE_RECOMMEND_SUGGEST_DETAIL_NEXT_EVENT)
        {
            after = calendar.getTimeInMillis();
        }
        else if (mode == MODE_RECOMMEND_REQUEST)
        {
            // デバイスカレンダー上から初期状態から3週間分のデータを取得する
            // ただし、連携Googleカレンダーは除く
            after = calendar.getTimeInMillis();
        }

        // Pattern used to read back the end-of-day string built from dateString.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar endOfDay = Calendar.getInstance();
        // Fallback if parsing fails: the exception is printed and the end base stays at the time
        // this Date was created.
        Date endOfDayDate = new Date();
        try {
            endOfDayDate = timestampFormat.parse("23:59:59 " + dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        endOfDay.setTime(endOfDayDate);

        if (mode == MODE_HOME_EVENT_LIST)
        {
            // HOME window runs from the reference time to one month past the end base.
            endOfDay.add(Calendar.MONTH, 1);
        }
        else if (mode == MODE_CALENDAR_EVENT_LIST)
        {
            // Together with the start set two months back, the calendar list covers about five
            // months in total.
            endOfDay.add(Calendar.MONTH, 3);
        }
        else if (mode == MODE_RECOMMEND_SUGGEST_DETAIL_PREV_EVENT)
        {
            // PREV ends exactly at the reference time, so the window both starts and ends at the
            // moment passed in; endOfDay now refers to the caller's Calendar object.
            endOfDay = calendar;
        }
        else if (mode == MODE_RECOMMEND_SUGGEST_DETAIL_NEXT_EVENT)
        {
            // NEXT keeps the date of the end base and sets the clock to 23:59:59, so the window
            // runs from the reference time to the end of that day.
            endOfDay.set(Calendar.HOUR_OF_DAY, 23);
            endOfDay.set(Calendar.MINUTE, 59);
            endOfDay.set(Calendar.SECOND, 59);
        }
        else if (mode == MODE_RECOMMEND_REQUEST)
        {
            // デバイスカレンダー上から初期状態から3週間分のデータを取得する
            // ただし、連携Googleカレンダーは除く
            endOfDay.add(Calendar.WEEK_OF_MONTH, 3);
        }


        String endOfDayString = timestampFormat.format(endOfDay.getTime());

        // Calendar instance columns
        String[] projection = new String[]{
                Instances._ID,  // 0
                Instances.CALENDAR_ID,  //1
                Instances.CALENDAR_DISPLAY_NAME,    //2
                Instances.TITLE,    //3
                Instances.DESCRIPTION,  //4
                Instances.EVENT_TIMEZONE,   //5
                Instances.EVENT_LOCATION,   //6
                Instances.OWNER_ACCOUNT,    //7
                Instances.ALL_DAY,  //8
                Instances.EVENT_ID, //9
                Instances.BEGIN,    //10
                Instances.END,       //11
                Instances.HAS_ATTENDEE_DATA, //12
                Instances.CALENDAR_COLOR, //13
                Instances.RRULE//14
        };

        // define Uri
        Uri.Builder uriBuilder = Instances.CONTENT_URI.buildUpon();
        // Instances URIs take the window as two millisecond path segments, begin then end, and the
        // provider expands recurring events into one row per occurrence inside that window.
        ContentUris.appendId(uriBuilder, after);
        ContentUris.appendId(uriBuilder, endOfDay.getTimeInMillis());


        // query events
        Cursor cursor = contentResolver.query(uriBuilder.build(), projection, null, null, Events.DTSTART + " ASC");
        // Built once per call, so its per-calendar cache and the synced calendar set read in its
        // constructor serve all rows of this query.
        DeviceCalendarVisibilityChecker calVisibleChecker = new DeviceCalendarVisibilityChecker(
                mCommonPreferenceManager, context);

        // The set drops rows that EventDataEntry's equals and hashCode treat as the same, and it
        // does not keep the ascending start order from the query. The map groups kept entries by
        // provider event id for the attendee pass.
        HashSet<EventDataEntry> eventSet = new HashSet<>();
        HashMap<String,ArrayList<EventDataEntry>> idEventMap = new HashMap<>();
        try {
            try {
                // If the query returned null, this call throws and the outer catch ends the method
                // with no entries.
                while (cursor.moveToNext()) {
                    String _id = cursor.getString(cursor.getColumnIndexOrThrow(Instances._ID));
                    int calendar_id = cursor.getInt(cursor.getColumnIndexOrThrow(Instances.CALENDAR_ID));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(Instances.TITLE));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow(Instances.DESCRIPTION));
                    // BEGIN and END come back as epoch milliseconds in string form and are parsed
                    // below; a null END leaves the entry's end time unset.
                    String dtstart = cursor.getString(cursor.getColumnIndexOrThrow(Instances.BEGIN));
                    String dtend = cursor.getString(cursor.getColumnIndexOrThrow(Instances.END));
                    String eventTimeZone = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_TIMEZONE));
                    String eventLocation = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_LOCATION));
                    String ownerAccount = cursor.getString(cursor.getColumnIndexOrThrow(Instances.OWNER_ACCOUNT));
                    String allDay = cursor.getString(cursor.getColumnIndexOrThrow(Instances.ALL_DAY));
                    String eventId = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_ID));
                    String hasAttendeeData = cursor.getString(cursor.getColumnIndexOrThrow(Instances.HAS_ATTENDEE_DATA));
                    int colorCode = cursor.getInt(cursor.getColumnIndexOrThrow(Instances.CALENDAR_COLOR));
                    String calendar_name = cursor.getString(cursor.getColumnIndexOrThrow(Instances.CALENDAR_DISPLAY_NAME));
                    String rrule = cursor.getString(cursor.getColumnIndexOrThrow(Instances.RRULE));


                    EventDataEntry eventDataEntry = new EventDataEntry();

                    eventDataEntry.setDataType("DEVICE");
                    eventDataEntry.setId(_id);
                    eventDataEntry.setTitle(title);
                    eventDataEntry.setMemo(description);
                    eventDataEntry.setStartDtm(Long.parseLong(dtstart));

                    if (dtend != null)
                        eventDataEntry.setEndDtm(Long.parseLong(dtend));

                    eventDataEntry.setEventTimeZone(eventTimeZone);

                    LocationEntry locationEntry = new LocationEntry();
                    locationEntry.setAddr(eventLocation);
                    eventDataEntry.setLocationEntry(locationEntry);

                    // The owner account is stored as the calendar id, and visibility, read-only
                    // state and the synced and kono comparisons all key on that value.
                    eventDataEntry.setGoogleCalendarId(ownerAccount);
                    eventDataEntry.setAllDay(allDay.equals("1"));
                    eventDataEntry.setGoogleEventId(eventId);
                    eventDataEntry.setCalendarColor(colorCode);
                    // Device rows are always marked confirmed.
                    eventDataEntry.setConfirmFlag(true);
                    eventDataEntry.setCalendarDisplayName(calendar_name);
                    // Only the string "1" counts as having attendee data, the same rule used for
                    // ALL_DAY above.
                    eventDataEntry.setHasInviteeData(hasAttendeeData.equals("1"));

                    eventDataEntry.setIsReadOnlyCalendarEvent(
                            mCommonPreferenceManager.getCalendarReadOnlyState(eventDataEntry.getGoogleCalendarId()));

                    eventDataEntry.setRrule(rrule);

                    // Hidden calendars are dropped before de-duplication, so their entries never
                    // reach the map and get no invitees.
                    if(calVisibleChecker.isVisible(eventDataEntry.getGoogleCalendarId())) {
                        // add returns false for an entry equal to one already kept, and that
                        // duplicate is neither returned nor indexed.
                        boolean isNewElement = eventSet.add(eventDataEntry);
                        if(isNewElement) {
                            // Occurrences of a recurring event share one event id, so the id keeps
                            // all of them and each receives invitees in the attendee pass below.
                            if (!idEventMap.containsKey(eventId))
                                idEventMap.put(eventId, new ArrayList<EventDataEntry>());
                            idEventMap.get(eventId).add(eventDataEntry);
                        }
                    }
                }
            }
            finally {
                // Closing in finally releases the instance cursor even when a row fails to parse.
                cursor.close();
            }

            Cursor attendeesCursor = null;
            // No selection is given, so every attendee row on the device is read once and matched
            // in memory instead of running one query per event.
            attendeesCursor = contentResolver.query(CalendarContract.Attendees.CONTENT_URI, new String[]{
                            CalendarContract.Attendees.EVENT_ID,
                            CalendarContract.Attendees.ATTENDEE_NAME,
                            CalendarContract.Attendees.ATTENDEE_EMAIL,
                            CalendarContract.Attendees.ATTENDEE_IDENTITY,
                            CalendarContract.Attendees.ATTENDEE_TYPE,
                            CalendarContract.Attendees.ATTENDEE_STATUS}, null,
                    null, null);

            // Column indices are looked up once before the loop, since they are the same for every
            // row.
            int nameIdx = attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME);
            int emailIdx = attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL);
            int statusIdx = attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_STATUS);
            int eventIdIdx = attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.EVENT_ID);

            try {
                while (attendeesCursor.moveToNext()) {
                    // Attendees of events outside the window or from hidden calendars find no list
                    // here and are skipped.
                    ArrayList<EventDataEntry> events = idEventMap.get(attendeesCursor.getString(eventIdIdx));
                    if(events != null) {
                        InviteeEntry inviteeEntry = new InviteeEntry();
                        inviteeEntry.setDisplayName(attendeesCursor.getString(nameIdx));
                        // The attendee name fills both the display name and the name.
                        inviteeEntry.setName(attendeesCursor.getString(nameIdx));
                        inviteeEntry.setEmail(attendeesCursor.getString(emailIdx));
                        int status = attendeesCursor.getInt(statusIdx);
                        // These codes match the CalendarContract ATTENDEE_STATUS_* constants. Any other
                        // code, such as 3 (invited), leaves the answer unset.
                        switch (status) {
                            case CalendarContract.Attendees.ATTENDEE_STATUS_NONE:
                                inviteeEntry.setAnswer("");
                                break;
                            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                                inviteeEntry.setAnswer("Y");
                                break;
                            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                                inviteeEntry.setAnswer("N");
                                break;
                            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                                inviteeEntry.setAnswer("U");
                                break;
                        }
                        // The same InviteeEntry object is added to every occurrence, so a change
                        // made through one occurrence shows in all of them.
                        for (EventDataEntry event : events)
                            event.addInviteeEntry(inviteeEntry);
                    }
                }
            } finally {
                attendeesCursor.close();
            }
        } catch (Exception ex) {
            // Any failure is printed and swallowed; entries collected before it are still
            // returned, possibly with some invitees missing.
            ex.printStackTrace();
        }

        // Entries are appended after whatever the caller's list already held, with no check
        // against those existing items.
        eventDataList.addAll(eventSet);
        return eventDataList;
    }


    /**
     * Fills the invitees of one entry from the provider, replacing any it had, and returns the
     * same object. Entries with no event id, or whose attendee flag is false, come back untouched
     * and no query runs.
     */
    public static EventDataEntry getInviteeFromDeviceEventId(Context context, EventDataEntry eventDataEntry) {
        if (eventDataEntry.getGoogleEventId() == null || eventDataEntry.getGoogleEventId().isEmpty())
        {
            return eventDataEntry;
        }
        else if (!eventDataEntry.isHasInviteeData())
        {
            return eventDataEntry;
        }
        else
        {
            ArrayList<InviteeEntry> inviteeEntries = new ArrayList<>();

            ContentResolver contentResolver = context.getContentResolver();

            // 予定の招待情報を取得
            String[] attendeesProjection = new String[] {
                    CalendarContract.Attendees.ATTENDEE_NAME,
                    CalendarContract.Attendees.ATTENDEE_EMAIL,
                    CalendarContract.Attendees.ATTENDEE_STATUS,
            };
            // The event id must parse as a long; a non-numeric id throws NumberFormatException out
            // of this method, since nothing here catches it.
            Cursor attendeesCursor = CalendarContract.Attendees.query(contentResolver, Long.parseLong(eventDataEntry.getGoogleEventId()), attendeesProjection);

            // The count check guards moveToFirst; with zero rows the entry ends with an empty
            // invitee list.
            if (attendeesCursor.getCount() > 0) {
                attendeesCursor.moveToFirst();
                do {
                    InviteeEntry inviteeEntry = new InviteeEntry();

                    inviteeEntry.setDisplayName(attendeesCursor.getString(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME)));
                    inviteeEntry.setName(attendeesCursor.getString(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME)));
                    inviteeEntry.setEmail(attendeesCursor.getString(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL)));

                    // Statuses other than these four, such as invited, leave the answer unset.
                    int statusId = attendeesCursor.getInt(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_STATUS));
                    if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) {
                        inviteeEntry.setAnswer("Y");
                    }
                    else if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                        inviteeEntry.setAnswer("N");
                    }
                    else if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {
                        inviteeEntry.setAnswer("U");
                    }
                    else if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_NONE) {
                        inviteeEntry.setAnswer("");
                    }

                    inviteeEntries.add(inviteeEntry);
                } while (attendeesCursor.moveToNext());
            }
            attendeesCursor.close();

            // Assigning a new list replaces earlier invitees rather than merging with them.
            eventDataEntry.setInviteeEntries(inviteeEntries);
        }

        return eventDataEntry;
    }


    /**
     * Works like the main list method, but for a same-day window around dateTime. It runs one
     * attendee query per row and checks visibility through the preferences inline. Any mode other
     * than the two suggest-detail codes leaves both bounds at zero.
     */
    public static ArrayList<EventDataEntry> getDeviceCalendarEventForSuggestDetail(Context context, ArrayList<EventDataEntry> eventDataList, int mode, DateTime dateTime){
        CommonPreferenceManager mCommonPreferenceManager = new CommonPreferenceManager(context);

        // "kono" パンダ専用のカレンダーを特定しておく（除く処理用）
        String konoCalendarId = mCommonPreferenceManager.getKonoCalendarId();

        ContentResolver contentResolver = context.getContentResolver();

        long startTimeInMills = 0;
        long endTimeInMills = 0;

        if (mode == MODE_RECOMMEND_SUGGEST_DETAIL_PREV_EVENT) {
            // PREV runs from midnight of dateTime's day up to dateTime itself, in dateTime's own
            // zone.
            startTimeInMills = dateTime.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
            endTimeInMills = dateTime.getMillis();
        }
        else if (mode == MODE_RECOMMEND_SUGGEST_DETAIL_NEXT_EVENT) {
            startTimeInMills = dateTime.getMillis();
            // NEXT runs from dateTime to the last millisecond of its day, 23:59:59.999.
            endTimeInMills = dateTime.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999).getMillis();
        }

        // Calendar instance columns
        String[] projection = new String[]{
                Instances._ID,  // 0
                Instances.CALENDAR_ID,  //1
                Instances.CALENDAR_DISPLAY_NAME,    //2
                Instances.TITLE,    //3
                Instances.DESCRIPTION,  //4
                Instances.EVENT_TIMEZONE,   //5
                Instances.EVENT_LOCATION,   //6
                Instances.OWNER_ACCOUNT,    //7
                Instances.ALL_DAY,  //8
                Instances.EVENT_ID, //9
                Instances.BEGIN,    //10
                Instances.END,       //11
                Instances.HAS_ATTENDEE_DATA, //12
                Instances.CALENDAR_COLOR,   //13
                Instances.RRULE //14
        };

        // define Uri
        Uri.Builder uriBuilder = Instances.CONTENT_URI.buildUpon();
        // The bounds go into the URI as begin and end path segments; with both at zero the window
        // covers only the epoch start.
        ContentUris.appendId(uriBuilder, startTimeInMills);
        ContentUris.appendId(uriBuilder, endTimeInMills);


        // query events
        Cursor cursor = contentResolver.query(uriBuilder.build(), projection, null, null, Events.DTSTART + " ASC");
        try {
            // The count check skips the loop for an empty result; a fresh cursor sits before the
            // first row, so the first moveToNext reaches row one.
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    String _id = cursor.getString(cursor.getColumnIndexOrThrow(Instances._ID));
                    int calendar_id = cursor.getInt(cursor.getColumnIndexOrThrow(Instances.CALENDAR_ID));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(Instances.TITLE));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow(Instances.DESCRIPTION));
                    String dtstart = cursor.getString(cursor.getColumnIndexOrThrow(Instances.BEGIN));
                    String dtend = cursor.getString(cursor.getColumnIndexOrThrow(Instances.END));
                    String eventTimeZone = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_TIMEZONE));
                    String eventLocation = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_LOCATION));
                    String ownerAccount = cursor.getString(cursor.getColumnIndexOrThrow(Instances.OWNER_ACCOUNT));
                    String allDay = cursor.getString(cursor.getColumnIndexOrThrow(Instances.ALL_DAY));
                    String eventId = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_ID));
                    String hasAttendeeData = cursor.getString(cursor.getColumnIndexOrThrow(Instances.HAS_ATTENDEE_DATA));
                    int colorCode = cursor.getInt(cursor.getColumnIndexOrThrow(Instances.CALENDAR_COLOR));
                    String calendar_name = cursor.getString(cursor.getColumnIndexOrThrow(Instances.CALENDAR_DISPLAY_NAME));
                    String rrule = cursor.getString(cursor.getColumnIndexOrThrow(Instances.RRULE));


                    // これから作成するリスト
                    ArrayList<InviteeEntry> inviteeEntries = new ArrayList<>();

                    // 招待情報の有無をみて処理を切り替え
                    if (hasAttendeeData.equals("1")) {
                        // 予定の招待情報を取得
                        String[] attendeesProjection = new String[] {
                                CalendarContract.Attendees.ATTENDEE_NAME,
                                CalendarContract.Attendees.ATTENDEE_EMAIL,
                                CalendarContract.Attendees.ATTENDEE_STATUS,
                        };
                        // One attendee query runs per row that has attendee data, before the
                        // filters below, so rows dropped later still cost a query.
                        Cursor attendeesCursor = CalendarContract.Attendees.query(contentResolver, Long.parseLong(eventId), attendeesProjection);

                        if (attendeesCursor.getCount() > 0) {
                            attendeesCursor.moveToFirst();
                            do {
                                InviteeEntry inviteeEntry = new InviteeEntry();

                                // Only the display name is set here, while the other two methods
                                // also copy the attendee name into the name.
                                inviteeEntry.setDisplayName(attendeesCursor.getString(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME)));
                                inviteeEntry.setEmail(attendeesCursor.getString(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL)));

                                int statusId = attendeesCursor.getInt(attendeesCursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_STATUS));
                                if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) {
                                    inviteeEntry.setAnswer("Y");
                                }
                                else if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                                    inviteeEntry.setAnswer("N");
                                }
                                else if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {
                                    inviteeEntry.setAnswer("U");
                                }
                                else if (statusId == CalendarContract.Attendees.ATTENDEE_STATUS_NONE) {
                                    inviteeEntry.setAnswer("");
                                }

                                inviteeEntries.add(inviteeEntry);
                            } while (attendeesCursor.moveToNext());
                        }
                        attendeesCursor.close();
                    }



                    EventDataEntry eventDataEntry = new EventDataEntry();

                    eventDataEntry.setDataType("DEVICE");
                    eventDataEntry.setId(_id);
                    eventDataEntry.setTitle(title);
                    eventDataEntry.setMemo(description);
                    eventDataEntry.setStartDtm(Long.parseLong(dtstart));

                    if (dtend != null)
                        eventDataEntry.setEndDtm(Long.parseLong(dtend));

                    eventDataEntry.setEventTimeZone(eventTimeZone);

                    LocationEntry locationEntry = new LocationEntry();
                    locationEntry.setAddr(eventLocation);
                    eventDataEntry.setLocationEntry(locationEntry);

                    eventDataEntry.setGoogleCalendarId(ownerAccount);
                    eventDataEntry.setAllDay(allDay.equals("1"));
                    eventDataEntry.setGoogleEventId(eventId);
                    // The invitee list built above is attached even when it is empty.
                    eventDataEntry.setInviteeEntries(inviteeEntries);
                    eventDataEntry.setCalendarColor(colorCode);
                    eventDataEntry.setConfirmFlag(true);
                    eventDataEntry.setCalendarDisplayName(calendar_name);

                    eventDataEntry.setIsReadOnlyCalendarEvent(
                            mCommonPreferenceManager.getCalendarReadOnlyState(eventDataEntry.getGoogleCalendarId()));

                    eventDataEntry.setRrule(rrule);

                    // 対象となる予定をリストに格納
                    {
                        // リストに存在しないものだけ追加する
                        if (!eventDataList.contains(eventDataEntry)) {
                            //　ユーザーの設定にもとづいて、デバイスカレンダーの予定のうち表示・非表示を切り替える
                            if (mCommonPreferenceManager.getCalendarVisibleStateForDeviceEvent(eventDataEntry.getGoogleCalendarId())) {
                                // "kono" パンダ専用カレンダーは除外する
                                if (!ownerAccount.equals(konoCalendarId)) {
                                    // Since the confirm flag was set true above, the HOME branch
                                    // adds every entry that reaches it, the same as the other
                                    // branch.
                                    if (mode == MODE_HOME_EVENT_LIST) {
                                        // homeの場合、確定済みの予定のみ追加する
                                        if (eventDataEntry.isConfirmFlag()) {
                                            eventDataList.add(eventDataEntry);
                                        }
                                    } else {
                                        //　home以外の場合、全件追加する
                                        eventDataList.add(eventDataEntry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Errors are printed, and the entries added before the failure stay in the list.
            e.printStackTrace();
        }

        // The cursor is closed after the catch, so a failure inside the loop still releases it.
        cursor.close();
        // Returns the caller's list with the new entries appended.
        return eventDataList;
    }

    /**
     * Decides per calendar id whether device events are shown. The kono calendar and any calendar
     * found in the local database's calendar list are excluded, and the rest follow the user's
     * preference. Each answer is cached for the life of the checker.
     */
    public static class DeviceCalendarVisibilityChecker {
        CommonPreferenceManager pref;
        /**
         * Cache of computed answers keyed by calendar id; it is never cleared, so preference
         * changes after the first lookup are not seen by this instance.
         */
        HashMap<String,Boolean> map;

        String konoCalId;
        /**
         * Calendar ids taken from the local database's calendar list, read once in the
         * constructor.
         */
        HashSet<String> syncedCalendarSet;

        public DeviceCalendarVisibilityChecker(CommonPreferenceManager pref, Context context) {
            this.pref = pref;
            map = new HashMap<>();

            konoCalId = pref.getKonoCalendarId();
            syncedCalendarSet = new HashSet<>();
            // The application context must be a KonoApplication, or this cast throws.
            ArrayList<SyncCalendarDataEntry> calendarList = ((KonoApplication)context.getApplicationContext()).getLocalDBManager().getCalendarList();
            for(SyncCalendarDataEntry entry: calendarList) {
                syncedCalendarSet.add(entry.getGoogleCalendarId());
            }
        }

        public boolean isVisible(String calId) {
            Boolean visible = map.get(calId);
            if(visible == null) {
                // Evaluated left to right, so the preference is read only for ids that are neither
                // the kono calendar nor synced; for example, a synced id caches false without a
                // preference read.
                visible = !calId.equals(konoCalId) && !syncedCalendarSet.contains(calId) && pref.getCalendarVisibleStateForDeviceEvent(calId);
                map.put(calId, visible);
            }
            return visible;
        }
    }
}
