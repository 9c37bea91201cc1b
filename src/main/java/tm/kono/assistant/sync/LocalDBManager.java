/*
 * Keeps a local SQLite copy of synced calendars and events and answers date-range queries from it.
 * Sync code writes batches through applyCalendarList and applyEventList; each stores the next
 * query token in the tokens table inside the same transaction as the rows and clears the in-memory
 * range cache, and getQueryToken reads that token back. Reads go through getEvents, which loads
 * single events matching a caller condition and, when a range is given, expands repeating series
 * into one copy per date, dropping dates that an exception row overrides. rangeQuery widens the
 * requested range to whole days, keeps that result in EventDataCache and trims it to the exact
 * range. Rows from calendars marked hidden in preferences are skipped while reading.
 */
package tm.kono.assistant.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import com.google.ical.compat.jodatime.LocalDateIteratorFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import tm.kono.assistant.common.Config;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.SyncCalendarDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;

/**
 * One instance owns one database file; the public methods reach it through getDBOpenHelper, which
 * also reopens the writable database and stores it in mDB on every call.
 */
public class LocalDBManager {
    private static final String TAG = LocalDBManager.class.getName();
    /**
     * Memoizes the per-calendar visibility preference, so each calendar id is read from
     * preferences at most once per checker. getEvents builds a new checker per call, so a
     * preference change is seen by the next query that is not answered from the cache.
     */
    public static class SyncedCalendarVisibilityChecker{
        HashMap<String, Boolean> map;
        CommonPreferenceManager pref;
        public SyncedCalendarVisibilityChecker(CommonPreferenceManager pref){
            this.pref = pref;
            this.map = new HashMap<>();
        }
        /**
         * On a miss the preference is read and stored; later rows of the same calendar are then
         * answered from the map.
         */
        public boolean isVisible(String calId){
            Boolean b = map.get(calId);
            if( b == null ){
                b = pref.getCalendarVisibleStateForSyncedEvent(calId);
                map.put(calId, b);
            }
            return b;
        }
    }
    /**
     * Holds the result of one widened range query. get answers only ranges that fit inside the
     * stored bounds and re-filters the stored list for them; setDirty drops the list so the next
     * rangeQuery reads the database again.
     */
    public class EventDataCache{
        /**
         * null means nothing is cached; get tests this before the bounds.
         */
        ArrayList<EventDataEntry> cache = null;
        private long from, to;
        /**
         * Builds a new list from the cached one; all-day events are matched by the day of their
         * start, timed events by overlap with the exact range.
         */
        private ArrayList<EventDataEntry> filter(long from, long to){
            ArrayList<EventDataEntry> rv = new ArrayList<>();
            // Both bounds are cut to epoch-day boundaries. For from = 90,000,000 and to =
            // 100,000,000: fromday = 86,400,000 and today = 86,400,000 + 172,800,000 =
            // 259,200,000, so all-day events starting up to two days after the day of to are kept.
            long fromday = from - from%ONE_DAY_MILLIS;
            long today = to - to%ONE_DAY_MILLIS + ONE_DAY_MILLIS*2;
            for(EventDataEntry e : cache){
                if( e.isAllDay() ){
                    // An all-day event is judged only by the day its start falls on; its end is
                    // not used here.
                    long day = e.getStartDtm() - e.getStartDtm()%ONE_DAY_MILLIS;
                    if (fromday <= day && day <= today) {
                        rv.add(e);
                    }
                }else{
                    // Inclusive overlap: an event ending exactly at from or starting exactly at to
                    // is kept.
                    if(to  >= e.getStartDtm() && e.getEndDtm() >= from ){
                        rv.add(e);
                    }
                }
            }
            return rv;
        }
        public ArrayList<EventDataEntry> get(long from, long to){
            // Served only when the request starts at or after the stored from and ends strictly
            // before the stored to. With stored bounds 86,400,000 and 259,200,000, a request for
            // 100,000,000 to 200,000,000 is filtered from the cache, while one ending at
            // 259,200,000 returns null.
            return (null == cache || this.from > from || to >= this.to) ? null : filter(from, to);
        }
        /**
         * Stores the list given, without filtering; get trims it per request.
         */
        public void set(long from, long to, ArrayList<EventDataEntry> data){
            this.from = from;
            this.to = to;
            cache = data;
        }
        public void setDirty(){
            cache = null;
        }
    }

    /**
     * Key for one overridden occurrence: the series event id plus the start millis the occurrence
     * had before it was changed. getEvents fills a set of these from exception rows and checks
     * each expanded date against it.
     */
    private class OrgRecurrencePair{
        long startDtm;
        String orgEventId;
        public OrgRecurrencePair(String orgEventId, long startDtm){
            this.startDtm = startDtm;
            this.orgEventId = orgEventId;
        }

        @Override
        public int hashCode() {
            // Mixes the low 32 bits of the start millis with the id hash; equal pairs get equal
            // hashes because equals compares exactly these two values.
            return (int)startDtm ^ orgEventId.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            OrgRecurrencePair ee = (OrgRecurrencePair) o;
            // Two keys match only when both the id text and the exact millis agree.
            return this.orgEventId.equals(ee.orgEventId) && ee.startDtm == this.startDtm;
        }
    }

    /**
     * When true the constructor places the database file under the app's external files directory
     * instead of the default database location.
     */
    private boolean DEBUG_MODE = false;

    /**
     * Refreshed on every getDBOpenHelper call.
     */
    private SQLiteDatabase mDB = null;
    private SQLiteOpenHelper mDBOpenHelper = null;
    private String mDBName = null;
    private Context mContext = null;
    private CommonPreferenceManager mCommonPreferenceManager;

    /**
     * Builds the preference manager used for calendar visibility, resolves the file name and opens
     * the helper, so creating or upgrading the schema happens here, before any query.
     */
    public LocalDBManager(Context ctx, String dbName) {
        mContext = ctx;
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        // memo : for debugging ======>>
        if(DEBUG_MODE) {
            // getExternalFilesDir(null) is the app-specific external directory; the file name is
            // appended to its path.
            mDBName = ctx.getExternalFilesDir(null).getPath() + "/" + dbName;
        }else{
            mDBName = dbName;
        }
        Log.e(TAG, "mDBName : " + mDBName);
        // <<====== memo : for debugging
        mDBOpenHelper = this.getDBOpenHelper();
    }

    /**
     * Creates the helper on first use and then opens the writable database on every call;
     * synchronized so two threads cannot both create a helper.
     */
    private synchronized SQLiteOpenHelper getDBOpenHelper() {
        if (mDBOpenHelper == null) {
            mDBOpenHelper = new SQLiteOpenHelper(mContext, mDBName, null,
                    Config.DB_VERSION
            ) {

                // This method is called when no database exists on disk and the
                // helper
                // class needs to create a new one.
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // A fresh database gets both the base tables and the version 2 additions, so
                    // it needs no upgrade step.
                    createDB(db);
                    createDB_V2(db);
                }

                @Override
                public void onConfigure(SQLiteDatabase db) {
                    super.onConfigure(db);
                    // onConfigure runs before onCreate and onUpgrade, so foreign key checks are on
                    // for schema changes and for every later statement on this connection.
                    db.setForeignKeyConstraintsEnabled(true);
                }

                // This method is called when the database exists but its
                // version is lower
                // than the one specified in the constructor.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Only the target version is checked: an upgrade whose new version is 2 adds
                    // the version 2 objects; any other target version changes nothing.
                    switch(newVersion) {
                        case 2:
                            createDB_V2(db);
                            break;
                    }
                }
            };
        }
        // Opening here makes the first call pay for creation or upgrade; callers then take the
        // database from the returned helper.
        mDB = mDBOpenHelper.getWritableDatabase();
        return mDBOpenHelper;
    }

    /**
     * Creates the calendar and event tables and the time indexes. Every statement uses IF NOT
     * EXISTS, so running it against an existing database leaves the data alone.
     */
    public void createDB(SQLiteDatabase db) {
        // A null argument means the helper's writable database is used.
        if (db == null)
            db = getDBOpenHelper().getWritableDatabase();
        // The time columns are declared VARCHAR, which gives them TEXT affinity in SQLite. Longs
        // bound into them are stored as text, and comparisons with string parameters compare them
        // as strings. Rows are keyed by (id, CAL_ID), and the INSERT OR REPLACE upserts rely on that
        // key.
        db.execSQL(" CREATE TABLE IF NOT EXISTS calendar ("
                + "				     id VARCHAR(256) NOT NULL,"
                + "				     DELETED INTEGER,"
                + "						     CAL_ID VARCHAR(256) NOT NULL,"
                + "			     IS_PRIMARY INTEGER,"
                + "					     HIDDEN INTEGER,"
                + "						     TITLE VARCHAR(256),"
                + "					     DESC VARCHAR(256),"
                + "					     TZ_NAME VARCHAR(80),"
                + "				            "
                + "				            	            COLOR_ID INTEGER,"
                + "						     BG_COLOR VARCHAR(80),"
                + "					     FG_COLOR VARCHAR(80),"
                + "				            "
                + "				            ACCESS_ROLE VARCHAR(80),"
                + "			        PRIMARY KEY (id, CAL_ID)"
                + "				    )                                         ");

        db.execSQL("CREATE TABLE IF NOT EXISTS event ("
                + "						id VARCHAR(256) NOT NULL,"
                + "					DELETED INTEGER,"
                + "						"
                + "				GEVENT_ID VARCHAR(256) NOT NULL,"
                + "			CAL_ID VARCHAR(256) NOT NULL,"
                + "				REG_DTM VARCHAR(80),"
                + "						WHAT VARCHAR(256),"
                + " 			WHAT_CODE VARCHAR(80),"
                + " 	MEMO TEXT,"
                + "									EVENT_TYPE VARCHAR(80),"
                + "						TZ_NAME VARCHAR(80),"
                + "				    invitation_id INTEGER,"
                + "						INVITEE_FLAG INTEGER,"
                + "					INVITER_EMAIL VARCHAR(80),"
                + "				    	    INVITER_NAME VARCHAR(80),"
                + "						"
                + "					START_DTM VARCHAR(80),"
                + "						START_TZ VARCHAR(80),"
                + "						END_DTM VARCHAR(80),"
                + "						END_TZ VARCHAR(80),"
                + "							"
                + "						ALL_DAY INTEGER,"
                + "							CONFIRM_FLAG INTEGER,"
                + "						REMINDER_FLAG INTEGER,"
                + "						REMINDER TEXT,"
                + "									LOCKED INTEGER,"
                + "								RECURRENCE TEXT,"
                + "							RECURRING_GEVENT_ID VARCHAR(256),"
                + "			ORIGINAL_START_DTM VARCHAR(80),"
                + "				ORIGINAL_START_TZ VARCHAR(80),"
                + "				ORIGINAL_ALL_DAY INTEGER,"
                + "					ANSWER VARCHAR(1),"
                + "							LOC_NAME VARCHAR(256),"
                + "						LOC_ADDR VARCHAR(256),"
                + "						LOC_LON FLOAT,"
                + "								LOC_LAT FLOAT,"
                + "								LOC_IMG_URL VARCHAR(256),"
                + "					LOC_SOURCE VARCHAR(1),"
                + "						LOC_DISPLAY_PHONE VARCHAR(120),"
                + "				LOC_RATING FLOAT,"
                + "							LOC_PRICE INTEGER,"
                + "							LOC_CATEGORY VARCHAR(120),"
                + "					LOC_MEMO TEXT,"
                + "								LOC_REVIEW_COUNT INTEGER,"
                + "					LOC_SOURCE_URL VARCHAR(256),"
                + "				INVITEES BLOB, "
                + "								"
                + "			PRIMARY KEY (id, CAL_ID)"
                + "				);                                         ");


        // Indexes on both time columns back the range condition START_DTM <= ? AND END_DTM >= ?
        // used by rangeQuery.
        db.execSQL("CREATE INDEX IF NOT EXISTS event_idx_start_dtm ON event (START_DTM);");
        db.execSQL("CREATE INDEX IF NOT EXISTS event_idx_end_dtm ON event (END_DTM);");

    }




    /**
     * Adds the version 2 objects: the tokens table and an index on RECURRENCE. Called from
     * onCreate and from onUpgrade, and IF NOT EXISTS keeps a second run harmless.
     */
    public void createDB_V2(SQLiteDatabase db) {
        if (db == null)
            db = getDBOpenHelper().getWritableDatabase();
        // name is the primary key, so INSERT OR REPLACE in setQueryToken keeps one token per name.
        db.execSQL(" CREATE TABLE IF NOT EXISTS tokens("
                + "				     name VARCHAR(80),"
                + "						     token VARCHAR(256) NOT NULL,"
                + "				   PRIMARY KEY (name)"
                + "					 )"
                + "						"
                + "						");
        // getEvents splits rows by RECURRENCE = '' and RECURRENCE != '', which this index serves.
        db.execSQL("CREATE INDEX IF NOT EXISTS event_idx_recurrence ON event (RECURRENCE);");
    }

    /* global value keys  ==>> */
    public static final String TOKEN_NAME_GOOGLE_CALENDAR 	= "CAL";
    /**
     * Names of rows in the tokens table. applyCalendarList writes under CAL; callers choose the
     * name passed to applyEventList and getQueryToken.
     */
    public static final String TOKEN_NAME_GOOGLE_EVENT 		= "GEV";
    public static final String TOKEN_NAME_KONO_EVENT 		= "KEV";
    /* <<== global value keys  */

    /* query token saving  ==>> */
    private void setQueryToken(SQLiteDatabase db, String name, String token,
                               SQLiteStatement stmtUpsert) {
        // The statement is compiled by the caller and runs inside the caller's transaction, so the
        // token is committed only together with the rows of the same batch.
        stmtUpsert.bindString(1, name);
        stmtUpsert.bindString(2, token);
        stmtUpsert.executeUpdateDelete();
    }

    /**
     * Returns the stored token for name, or an empty string when no row exists for it.
     */
    public String getQueryToken(String name) {
        String token = "";
        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT token FROM tokens WHERE name = ?", new String[]{name});
        try {
            if (cursor.moveToFirst()) {
                token = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        Log.e(TAG, "token ==>> " + token);
        return token;
    }
    /* <<== query token saving */

    /* invitee  ==>> */
    private ArrayList<InviteeEntry> getInviteeList(SQLiteDatabase db, String eventId,
                                                   String calendarId) {
        ArrayList<InviteeEntry> inviteeList = new ArrayList<>();
        Cursor cursor = db
                .rawQuery("SELECT event_id, TO_ID, NAME, ANSWER FROM invitee WHERE event_id = ? AND event_cal_id = ?",
                        new String[]{eventId, calendarId});
        try {
            if (cursor.moveToFirst()) {
                do {
                    InviteeEntry entry = new InviteeEntry();
                    entry.setToId(cursor.getString(cursor.getColumnIndexOrThrow("TO_ID")));
                    entry.setName(cursor.getString(cursor.getColumnIndexOrThrow("NAME")));
                    entry.setToType(cursor.getString(cursor.getColumnIndexOrThrow("TO_TYPE")));
                    entry.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow("ANSWER")));

                    inviteeList.add(entry);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return inviteeList;
    }
    /* <<== invitee */

    /* event  ==>> */
    private ArrayList<EventDataEntry> getEvents(SQLiteDatabase db, String where, String[] params){
        // -1 for both bounds means no range, which turns off series expansion in the overload
        // below.
        return this.getEvents(db, where, params, -1, -1);
    }
    /**
     * Returns non-repeating events matching where, plus, when a range is given, one copy of each
     * repeating series for every date it falls on between from and to. The result reuses
     * eventList, so single events come first and expanded occurrences follow in series order.
     */
    private ArrayList<EventDataEntry> getEvents(SQLiteDatabase db, String where, String[] params, long from, long to) {
        ArrayList<EventDataEntry> eventList = new ArrayList<EventDataEntry>();
        ArrayList<EventDataEntry> recurrenceEventList = new ArrayList<EventDataEntry>();

        String newWhere = "";
        // A null or blank where adds no condition; any other text is appended after the RECURRENCE
        // filter.
        if(where == null){
            newWhere = "";
        }else{
            newWhere = where.trim();
            if(!"".equals(newWhere))
                newWhere = " AND ("+newWhere+")";
        }

        // One checker for the whole call, shared by all three queries below.
        SyncedCalendarVisibilityChecker visibilityChecker = new SyncedCalendarVisibilityChecker(mCommonPreferenceManager);

        // The caller's condition is joined to the RECURRENCE filter in parentheses, so an OR
        // inside it cannot let series rows through. params must match the placeholders in where,
        // in order.
        Cursor cursor = db.rawQuery("SELECT * FROM event WHERE RECURRENCE = ''" + newWhere, params);
        // getEventListFromCursor closes the cursor and returns the same list it was given.
        eventList = getEventListFromCursor(cursor, eventList, visibilityChecker);

        Log.e(TAG, "eventList.size() : " + eventList.size());

        // Expansion runs when either bound is set; the where condition and params apply only to
        // the single-event query above.
        if ((from != -1) || (to != -1)) {
            // repeating event ==>>
            // Exception rows are read outside the range too, since a moved occurrence still
            // replaces the one at its original start.
            HashSet<OrgRecurrencePair> recurrenceExcept = new HashSet<>();
            // Exception rows are read with no range, no DELETED test and no caller condition.
            for(EventDataEntry e: getEventListFromCursor(db.rawQuery("SELECT * FROM event WHERE RECURRENCE = '' AND RECURRING_GEVENT_ID != ''",
                    new String[]{}), new ArrayList<EventDataEntry>(), visibilityChecker)){
                // Rows with an empty series id are not keys for any occurrence.
                if(!"".equals(e.getRecurrenceGoogleEventId())){
                    recurrenceExcept.add(new OrgRecurrencePair(e.getRecurrenceGoogleEventId(), e.getOriginalStartDtm()));
                }
            }

            // Series rows marked deleted are not expanded; the caller's where is not applied here
            // either.
            String query = "SELECT * FROM event WHERE DELETED = 0 AND RECURRENCE != ''";
            params = new String[]{};
            cursor = db.rawQuery(query, params);
            // recurrenceEventList is empty here, so the returned list holds only series rows.
            ArrayList<EventDataEntry> queriedRecurrenceEvents = getEventListFromCursor(cursor, recurrenceEventList, visibilityChecker);

            for (EventDataEntry entry : queriedRecurrenceEvents) {
                Log.e(TAG, "entry.getRecurrence() ==>> " + entry.getRecurrence());
                // expand recurrence
                String ical = entry.getRecurrence();
                // The stored recurrence is a JSON-style array of strings. For
                // ["RRULE:FREQ=MONTHLY;BYMONTHDAY=15"] the two replacements leave
                // RRULE:FREQ=MONTHLY;BYMONTHDAY=15.
                ical = ical.replace("[\"", "");
                ical = ical.replace("\"]", "");

                // The first part starting with RRULE becomes the rule; when no part does, ical
                // stays as the whole stripped string.
                String[] parts = ical.split("\",\"");
                for(String r : parts){
                    if(r.startsWith("RRULE")){
                        ical = r;
                        break;
                    }
                }

                Log.e(TAG, "ical ==>> " + ical);
                // Drops every BYMONTHDAY part and rejoins the rest with ';'.
                // RRULE:FREQ=MONTHLY;BYMONTHDAY=15 becomes RRULE:FREQ=MONTHLY, so the rule then
                // repeats on the day of month of the series start.
                StringTokenizer stringTokenizer = new StringTokenizer(ical, ";");
                String tempIcal = "";
                while (stringTokenizer.hasMoreTokens()) {
                    String token = stringTokenizer.nextToken();
                    if (token.startsWith("BYMONTHDAY=")) {
                        continue;
                    }
                    if (tempIcal.isEmpty()) {
                        tempIcal = token;
                    } else {
                        tempIcal = tempIcal + ";" + token;
                    }
                }

                ical = tempIcal;

                // Converted in the default time zone; iteration starts at the series start date.
                LocalDate recStartLocalDate = new LocalDate(entry.getStartDtm());
                LocalDate toDate = new LocalDate(to);

                try {
                    for (LocalDate expandedDate : LocalDateIteratorFactory.createLocalDateIterable(ical, recStartLocalDate,
                            true)) {
                        // The iterable has no end of its own here, so this break ends the loop
                        // once a date passes the day of to.
                        if (expandedDate.isAfter(toDate))
                            break;
                        // Dates before the day of from are skipped without building an entry.
                        if (!expandedDate.isEqual(new LocalDate(from))
                                && !expandedDate.isAfter(new LocalDate(from)))
                            continue;

                        // dtStart gives the series time of day that each occurrence keeps; dtEnd
                        // is not read below.
                        DateTime dtStart = new DateTime(entry.getStartDtm());
                        DateTime dtEnd = new DateTime(entry.getEndDtm());
                        // Every occurrence gets the series duration; an event from 10:00 to 11:30
                        // gives 5,400,000 ms.
                        long duration = entry.getEndDtm() - entry.getStartDtm();

                        EventDataEntry expandedEventDateEntry = new EventDataEntry();
                        // Start is the series time of day moved onto the expanded date, so a
                        // series starting 2 days earlier at 10:00 yields 10:00 on each expanded
                        // date.
                        expandedEventDateEntry.setStartDtm(new DateTime(dtStart.withDate(
                                expandedDate).getMillis()).getMillis());
                        expandedEventDateEntry.setEndDtm(new DateTime(dtStart.withDate(expandedDate).getMillis() + duration).getMillis());

                        expandedEventDateEntry.setDeleted(entry.isDeleted());
                        expandedEventDateEntry.setAnswer(entry.getAnswer());
                        expandedEventDateEntry.setRecurrence(entry.getRecurrence());
                        expandedEventDateEntry.setRecurrenceGoogleEventId(entry
                                .getRecurrenceGoogleEventId());
                        expandedEventDateEntry.setOriginalStartDtm(entry.getOriginalStartDtm());
                        expandedEventDateEntry.setOriginalStartTz(entry.getOriginalStartTz());
                        expandedEventDateEntry.setOriginalAllDay(entry.isOriginalAllDay());
                        expandedEventDateEntry.setEndTimeZone(entry.getEndTimeZone());
                        expandedEventDateEntry.setStartTimeZone(entry.getStartTimeZone());

                        expandedEventDateEntry.setRegDtm(entry.getRegDtm());
                        expandedEventDateEntry.setRrule(entry.getRrule());
                        expandedEventDateEntry.setId(entry.getId());
                        expandedEventDateEntry.setIsReadOnlyCalendarEvent(entry
                                .isReadOnlyCalendarEvent());
                        expandedEventDateEntry.setHasInviteeData(entry.isHasInviteeData());

                        expandedEventDateEntry.setCalendarDisplayName(entry
                                .getCalendarDisplayName());
                        expandedEventDateEntry.setMemo(entry.getMemo());
                        expandedEventDateEntry.setInviterEmail(entry.getInviterEmail());
                        expandedEventDateEntry.setInviterName(entry.getInviterName());
                        expandedEventDateEntry.setInviteeFlag(entry.isInviteeFlag());
                        expandedEventDateEntry.setAnswerFlag(entry.isAnswerFlag());
                        expandedEventDateEntry.setAnswerDtm(entry.getAnswerDtm());

                        expandedEventDateEntry.setGoogleCalendarId(entry.getGoogleCalendarId());
                        expandedEventDateEntry.setWho(entry.getWho());
                        expandedEventDateEntry.setWhatCode(entry.getWhatCode());
                        expandedEventDateEntry.setWhat(entry.getWhat());

                        expandedEventDateEntry.setConfirmFlag(entry.isConfirmFlag());
                        expandedEventDateEntry.setReminderFlag(entry.isReminderFlag());
                        expandedEventDateEntry.setReminder(entry.getReminder());
                        // Every expanded occurrence is marked locked, whatever the series row
                        // stored.
                        expandedEventDateEntry.setLocked(true);
                        expandedEventDateEntry.setCategory(entry.getCategory());
                        expandedEventDateEntry.setLocationEntry(entry.getLocationEntry());
                        expandedEventDateEntry.setInvitationId(entry.getInvitationId());


                        expandedEventDateEntry.setCalendarColor(entry.getCalendarColor());
                        expandedEventDateEntry.setInviteeEntries(entry.getInviteeEntries());
                        expandedEventDateEntry.setChecked(entry.isChecked());
                        expandedEventDateEntry.setAllDay(entry.isAllDay());
                        expandedEventDateEntry.setTitle(entry.getTitle());
                        expandedEventDateEntry.setEventTimeZone(entry.getEventTimeZone());
                        expandedEventDateEntry.setGoogleEventId(entry.getGoogleEventId());
                        expandedEventDateEntry.setDataType(entry.getDataType());

                        // all-day occurrences end just after their start
                        if (expandedEventDateEntry.isAllDay()) {
                            expandedEventDateEntry.setEndDtm(new DateTime(dtStart
                                    .withDate(expandedDate).getMillis() + 1).getMillis());
                        }
                        Log.e(TAG, "new DateTime(expandedEntry.getStartDtm()) ==>> " +
                                new DateTime(expandedEventDateEntry.getStartDtm()));
                        Log.e(TAG, "new DateTime(expandedEntry.getEndDtm()) ==>> " +
                                new DateTime(expandedEventDateEntry.getEndDtm()));

                        // Occurrences starting exactly at from or earlier are left out; this is a
                        // strict test on millis, unlike the date check above.
                        if(expandedEventDateEntry.getStartDtm()>from) {
                            // Skipped when an exception row names this series and its original
                            // start equals this occurrence's start to the millisecond.
                            if (!recurrenceExcept.contains(new OrgRecurrencePair(entry.getGoogleEventId(), expandedEventDateEntry.getStartDtm()))) {
                                eventList.add(expandedEventDateEntry);
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A rule the iterator cannot parse adds no occurrences for that series; the
                    // other series still expand.
                    e.printStackTrace();
                }
            }

            // <<== repeating event
        }
        return eventList;
    }

    /**
     * Turns each visible event row of the cursor into an EventDataEntry with its location and
     * invitees, appends it to eventList and closes the cursor. The cursor must carry every event
     * column, since each index lookup throws on a missing column.
     */
    private ArrayList<EventDataEntry> getEventListFromCursor(Cursor cursor, ArrayList<EventDataEntry> eventList, SyncedCalendarVisibilityChecker visibilityChecker){
        // Indexes are resolved once, before the row loop.
        int idx_id = cursor.getColumnIndexOrThrow("id");
        int idx_GEVENT_ID = cursor.getColumnIndexOrThrow("GEVENT_ID");
        int idx_CAL_ID = cursor.getColumnIndexOrThrow("CAL_ID");
        int idx_REG_DTM = cursor.getColumnIndexOrThrow("REG_DTM");
        int idx_WHAT = cursor.getColumnIndexOrThrow("WHAT");
        int idx_WHAT_CODE = cursor.getColumnIndexOrThrow("WHAT_CODE");
        int idx_MEMO = cursor.getColumnIndexOrThrow("MEMO");
        int idx_EVENT_TYPE = cursor.getColumnIndexOrThrow("EVENT_TYPE");
        int idx_TZ_NAME = cursor.getColumnIndexOrThrow("TZ_NAME");
        int idx_invitation_id = cursor.getColumnIndexOrThrow("invitation_id");
        int idx_INVITEE_FLAG = cursor.getColumnIndexOrThrow("INVITEE_FLAG");
        int idx_INVITER_EMAIL = cursor.getColumnIndexOrThrow("INVITER_EMAIL");
        int idx_INVITER_NAME = cursor.getColumnIndexOrThrow("INVITER_NAME");
        int idx_START_DTM = cursor.getColumnIndexOrThrow("START_DTM");
        int idx_START_TZ = cursor.getColumnIndexOrThrow("START_TZ");
        int idx_END_DTM = cursor.getColumnIndexOrThrow("END_DTM");
        int idx_END_TZ = cursor.getColumnIndexOrThrow("END_TZ");
        int idx_ALL_DAY = cursor.getColumnIndexOrThrow("ALL_DAY");
        int idx_CONFIRM_FLAG = cursor.getColumnIndexOrThrow("CONFIRM_FLAG");
        int idx_REMINDER_FLAG = cursor.getColumnIndexOrThrow("REMINDER_FLAG");
        int idx_REMINDER = cursor.getColumnIndexOrThrow("REMINDER");
        int idx_LOCKED = cursor.getColumnIndexOrThrow("LOCKED");
        int idx_RECURRENCE = cursor.getColumnIndexOrThrow("RECURRENCE");
        int idx_RECURRING_GEVENT_ID = cursor.getColumnIndexOrThrow("RECURRING_GEVENT_ID");
        int idx_ORIGINAL_START_DTM = cursor.getColumnIndexOrThrow("ORIGINAL_START_DTM");
        int idx_ORIGINAL_START_TZ = cursor.getColumnIndexOrThrow("ORIGINAL_START_TZ");
        int idx_ORIGINAL_ALL_DAY = cursor.getColumnIndexOrThrow("ORIGINAL_ALL_DAY");
        int idx_ANSWER = cursor.getColumnIndexOrThrow("ANSWER");
        int idx_INVITEES = cursor.getColumnIndexOrThrow("INVITEES");

        int idx_LOC_ADDR = cursor.getColumnIndexOrThrow("LOC_ADDR");
        int idx_LOC_NAME = cursor.getColumnIndexOrThrow("LOC_NAME");
        int idx_LOC_LON = cursor.getColumnIndexOrThrow("LOC_LON");
        int idx_LOC_LAT = cursor.getColumnIndexOrThrow("LOC_LAT");
        int idx_LOC_IMG_URL = cursor.getColumnIndexOrThrow("LOC_IMG_URL");
        int idx_LOC_SOURCE = cursor.getColumnIndexOrThrow("LOC_SOURCE");
        int idx_LOC_DISPLAY_PHONE = cursor.getColumnIndexOrThrow("LOC_DISPLAY_PHONE");
        int idx_LOC_RATING = cursor.getColumnIndexOrThrow("LOC_RATING");
        int idx_LOC_PRICE = cursor.getColumnIndexOrThrow("LOC_PRICE");
        int idx_LOC_CATEGORY = cursor.getColumnIndexOrThrow("LOC_CATEGORY");
        int idx_LOC_MEMO = cursor.getColumnIndexOrThrow("LOC_MEMO");
        int idx_LOC_REVIEW_COUNT = cursor.getColumnIndexOrThrow("LOC_REVIEW_COUNT");
        int idx_LOC_SOURCE_URL = cursor.getColumnIndexOrThrow("LOC_SOURCE_URL");

        try {
            if (cursor.moveToFirst()) {
                EventDataEntry entry;
                do {
                    // In a do-while, continue jumps to moveToNext, so a hidden calendar's row is
                    // skipped without ending the loop.
                    if(!visibilityChecker.isVisible(cursor.getString(idx_CAL_ID))) continue;
                    entry = new EventDataEntry();
                    // Every returned entry is marked not deleted, whatever the DELETED column
                    // holds.
                    entry.setDeleted(false);
                    entry.setId(cursor.getString(idx_id));
                    entry.setGoogleEventId(cursor.getString(idx_GEVENT_ID));
                    entry.setGoogleCalendarId(cursor.getString(idx_CAL_ID));
                    entry.setRegDtm(cursor.getString(idx_REG_DTM));
                    entry.setWhat(cursor.getString(idx_WHAT));
                    entry.setWhatCode(cursor.getString(idx_WHAT_CODE));
                    entry.setMemo(cursor.getString(idx_MEMO));
                    entry.setDataType(cursor.getString(idx_EVENT_TYPE));
                    entry.setEventTimeZone(cursor.getString(idx_TZ_NAME));
                    entry.setInvitationId(cursor.getInt(idx_invitation_id));
                    entry.setInviteeFlag(cursor.getInt(idx_INVITEE_FLAG) == 1);
                    entry.setInviterEmail(cursor.getString(idx_INVITER_EMAIL));
                    entry.setInviterName(cursor.getString(idx_INVITER_NAME));
                    // The times are stored as text; getLong has SQLite turn them back into
                    // numbers.
                    entry.setStartDtm(cursor.getLong(idx_START_DTM));
                    entry.setStartTimeZone(cursor.getString(idx_START_TZ));
                    entry.setEndDtm(cursor.getLong(idx_END_DTM));
                    entry.setEndTimeZone(cursor.getString(idx_END_TZ));
                    entry.setAllDay(cursor.getInt(idx_ALL_DAY) == 1);
                    entry.setConfirmFlag(cursor.getInt(idx_CONFIRM_FLAG) == 1);
                    entry.setReminderFlag(cursor.getInt(idx_REMINDER_FLAG) == 1);
                    entry.setReminder(cursor.getString(idx_REMINDER));
                    entry.setLocked(cursor.getInt(idx_LOCKED) == 1);
                    entry.setRecurrence(cursor.getString(idx_RECURRENCE));
                    entry.setRecurrenceGoogleEventId(cursor.getString(idx_RECURRING_GEVENT_ID));
                    entry.setOriginalStartDtm(cursor.getLong(idx_ORIGINAL_START_DTM));
                    entry.setOriginalStartTz(cursor.getString(idx_ORIGINAL_START_TZ));
                    entry.setOriginalAllDay(cursor.getInt(idx_ORIGINAL_ALL_DAY) == 1);

                    entry.setAnswer(cursor.getString(idx_ANSWER));

                    // Only the exact answer Y sets the answer flag.
                    entry.setAnswerFlag(entry.getAnswer().equals("Y"));

                    // Invitees are stored as one blob per event and decoded by the entry.
                    entry.setInviteeEntriesFromByteArray(cursor.getBlob(idx_INVITEES));

                    LocationEntry locationEntry = new LocationEntry();
                    locationEntry.setAddr(cursor.getString(idx_LOC_ADDR));
                    locationEntry.setName(cursor.getString(idx_LOC_NAME));
                    try {
                        // split "name, address" stored in the name field when no address is set
                        if (locationEntry.getAddr().isEmpty() && !locationEntry.getName().isEmpty()) {
                            String newName = "";
                            String newAddr = "";
                            // Only the first comma splits off the name. Cafe, 1 Main St, Town
                            // gives name Cafe and address " 1 Main St,  Town", because the spaces
                            // after each comma are kept and ", " is added between parts.
                            String[] nameSplit = locationEntry.getName().split(",");
                            if (nameSplit.length > 1) {
                                for (int i = 1; i < nameSplit.length; i++) {
                                    if (i == 1) {
                                        newAddr = nameSplit[i];
                                    } else {
                                        newAddr = newAddr + ", " + nameSplit[i];
                                    }
                                }
                                newName = nameSplit[0];
                                locationEntry.setName(newName);
                                locationEntry.setAddr(newAddr);
                            }
                        }
                    } catch (Exception e) {
                        // A failure while splitting leaves the location with whatever name and
                        // address were set before it.
                        e.printStackTrace();
                    }
                    locationEntry.setLon(cursor.getFloat(idx_LOC_LON));
                    locationEntry.setLat(cursor.getFloat(idx_LOC_LAT));
                    locationEntry.setImgUrl(cursor.getString(idx_LOC_IMG_URL));
                    locationEntry.setSource(cursor.getString(idx_LOC_SOURCE));
                    locationEntry.setDisplayPhone(cursor.getString(idx_LOC_DISPLAY_PHONE));
                    locationEntry.setRating(cursor.getFloat(idx_LOC_RATING));
                    locationEntry.setPrice(cursor.getInt(idx_LOC_PRICE));
                    locationEntry.setCategory(cursor.getString(idx_LOC_CATEGORY));
                    locationEntry.setMemo(cursor.getString(idx_LOC_MEMO));
                    locationEntry.setReviewCount(cursor.getInt(idx_LOC_REVIEW_COUNT));
                    locationEntry.setSourceUrl(cursor.getString(idx_LOC_SOURCE_URL));

                    entry.setLocationEntry(locationEntry);

                    // Rows with an empty WHAT are not returned.
                    if (!entry.getWhat().isEmpty())
                        eventList.add(entry);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally, so callers never close the cursor they pass in.
            cursor.close();
        }

        return eventList;
    }
    /* <<== event */

    /* calendar ==>> */
    public ArrayList<SyncCalendarDataEntry> getCalendarList() {
        // Returns the calendars not marked deleted whose title is non-empty. Any failure while
        // reading ends the loop and returns the entries collected so far.
        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
        ArrayList<SyncCalendarDataEntry> calendarList = new ArrayList<SyncCalendarDataEntry>();
        // Only rows with DELETED = 0 are read.
        Cursor cursor = db.rawQuery("SELECT * FROM calendar WHERE DELETED = 0", new String[]{});
        try {
            if (cursor.moveToFirst()) {
                do {
                    SyncCalendarDataEntry entry = new SyncCalendarDataEntry();
                    entry.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    entry.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("DELETED")) == 1);
                    entry.setGoogleCalendarId(cursor.getString(cursor
                            .getColumnIndexOrThrow("CAL_ID")));
                    entry.setIsPrimary(cursor.getInt(cursor.getColumnIndexOrThrow("IS_PRIMARY")) == 1);
                    entry.setHidden(cursor.getInt(cursor.getColumnIndexOrThrow("HIDDEN")) == 1);
                    entry.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("TITLE")));
                    entry.setDesc(cursor.getString(cursor.getColumnIndexOrThrow("DESC")));
                    entry.setTimezoneName(cursor.getString(cursor.getColumnIndexOrThrow("TZ_NAME")));
                    entry.setColorId(cursor.getInt(cursor.getColumnIndexOrThrow("COLOR_ID")));
                    entry.setBgColor(cursor.getString(cursor.getColumnIndexOrThrow("BG_COLOR")));
                    entry.setFgColor(cursor.getString(cursor.getColumnIndexOrThrow("FG_COLOR")));
                    entry.setAccessRole(cursor.getString(cursor.getColumnIndexOrThrow("ACCESS_ROLE")));

                    // Calendars with an empty title are left out of the list.
                    if (!entry.getTitle().isEmpty())
                        calendarList.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            cursor.close();
        }

        return calendarList;
    }

    /**
     * Removes a calendar and its events in two separate transactions, events first. A failure in
     * the first is printed and the calendar row is still deleted.
     */
    public void deleteCalendar(String calendarId) {
        SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
        // Matches by CAL_ID, so every event of that calendar goes, whatever its id.
        SQLiteStatement stmtDeleteEvent = db.compileStatement("DELETE FROM event where CAL_ID = ?");
        try {
            db.beginTransaction();
            stmtDeleteEvent.bindString(1, calendarId);
            stmtDeleteEvent.executeUpdateDelete();
            stmtDeleteEvent.clearBindings();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stmtDeleteEvent.close();
            }
        }

        // The calendar row is matched by CAL_ID, not by its id column.
        SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM calendar where CAL_ID = ?");
        try {
            db.beginTransaction();
            stmtDelete.bindString(1, calendarId);
            stmtDelete.executeUpdateDelete();
            stmtDelete.clearBindings();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stmtDelete.close();
            }
        }
    }

    /**
     * Returns the parsed background color of the calendar, or -1 when no row matches or the stored
     * text cannot be parsed by Color.parseColor.
     */
    public int getCalendarBGColor(String calId) {
        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
        ArrayList<SyncCalendarDataEntry> calendarList = new ArrayList<SyncCalendarDataEntry>();
        Cursor cursor = db.rawQuery("SELECT BG_COLOR FROM calendar WHERE CAL_ID = ?", new String[]{calId});
        int color = -1;
        try {
            if (cursor.moveToFirst()) {
                color = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("BG_COLOR")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return color;
    }
    /* <<== calendar */

    public EventDataEntry getEvent(String eventId, String calId){
        // Looks up one non-repeating, visible event by (id, CAL_ID); with no range given, series
        // rows are not searched.
        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
        ArrayList<EventDataEntry> e = getEvents(db, "id = ? AND CAL_ID = ?", new String[]{eventId, calId});
        // Returns null unless exactly one entry matched.
        return e.size() != 1 ? null : e.get(0) ;
    }

    public boolean invitationExist(int invitationId){
        // True when at least one visible, non-repeating event with a non-empty WHAT carries this
        // invitation id.
        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
        ArrayList<EventDataEntry> e = getEvents(db, "invitation_id = ?", new String[]{String.valueOf(invitationId)});
        return e.size() > 0;
    }
    /**
     * 86,400,000 ms is 24 hours; taking millis modulo it finds day boundaries in UTC epoch time.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;


    /**
     * One cache per manager, cleared by setCacheDirty and by both apply methods.
     */
    private EventDataCache mCache = new EventDataCache();

    /**
     * Cached ranges keep the calendar visibility they were read with, so a visibility change
     * must drop them.
     */
    public void setCacheDirty() {
        mCache.setDirty();
    }

    /**
     * Both arguments are epoch millis as decimal text; Long.parseLong throws NumberFormatException
     * for anything else.
     */
    public ArrayList<EventDataEntry> rangeQuery(String from, String to){
        long lfrom = Long.parseLong(from);
        long lto = Long.parseLong(to);

        // For lfrom = 100,000,000 and lto = 200,000,000: dayfrom = 86,400,000 and dayto =
        // 172,800,000 + 86,400,000 = 259,200,000.
        long dayfrom = lfrom - lfrom%ONE_DAY_MILLIS;
        long dayto = lto - lto%ONE_DAY_MILLIS + ONE_DAY_MILLIS;
        String sFrom = String.valueOf(dayfrom);
        String sTo = String.valueOf(dayto);

        // A hit is a filtered copy of the cached list; no database access follows.
        ArrayList<EventDataEntry> rv = mCache.get(lfrom, lto);

        if(rv != null) return rv;

        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
        // Bound order matches the placeholders: sTo for START_DTM <= ?, sFrom for END_DTM >= ?.
        // The day bounds are also passed so series are expanded over the widened range.
        rv = getEvents(db, " START_DTM <= ? AND END_DTM >= ? ",
                new String[]{sTo, sFrom}, dayfrom, dayto);

        // The widened range is cached, so later requests inside it skip the database.
        mCache.set(dayfrom, dayto, rv);

        // For non-negative input lfrom >= dayfrom and lto < dayto, so this get filters the fresh
        // list down to the exact request.
        return mCache.get(lfrom, lto);
    }

    /**
     * Applies one sync batch of events: deleted entries remove their row, all others replace the
     * row with the same (id, CAL_ID), and the next query token is saved under tokenName, all in
     * one transaction. An empty list returns at once and stores no token.
     */
    public void applyEventList(ArrayList<EventDataEntry> list, String tokenName, String nextQueryToken) {
        if (list.size() == 0)
            return;

        // Cleared before writing, so no cached range can outlive the data it was read from.
        mCache.setDirty();
        SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
        // The three statements are compiled once and reused for every entry, then closed in the
        // finally block below.
        SQLiteStatement stmtTokenUpsert = db.compileStatement("INSERT OR REPLACE INTO tokens (name, token) values (?, ?)");
        SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM event WHERE id = ? AND CAL_ID = ?");
        SQLiteStatement stmtUpsert = db.compileStatement("INSERT OR REPLACE INTO event ( "
                + "id, "
                + " DELETED , "
                + "GEVENT_ID, "
                + "CAL_ID, "
                + "REG_DTM, "
                + "WHAT, "
                + "WHAT_CODE, "
                + "MEMO, "
                + "EVENT_TYPE, "
                + "TZ_NAME, "
                + "invitation_id, "
                + "INVITEE_FLAG, "
                + "INVITER_EMAIL, "
                + "INVITER_NAME, "
                + "START_DTM, "
                + "START_TZ, "
                + "END_DTM, "
                + "END_TZ, "
                + "ALL_DAY, "
                + "CONFIRM_FLAG, "
                + "REMINDER_FLAG, "
                + "REMINDER, "
                + "LOCKED, "
                + "RECURRENCE, "
                + "RECURRING_GEVENT_ID, "
                + "ORIGINAL_START_DTM, "
                + "ORIGINAL_START_TZ, "
                + "ORIGINAL_ALL_DAY, "
                + "ANSWER, "
                + "LOC_NAME, "
                + "LOC_ADDR, "
                + "LOC_LON, "
                + "LOC_LAT, "
                + "LOC_IMG_URL, "
                + "LOC_SOURCE, "
                + "LOC_DISPLAY_PHONE, "
                + "LOC_RATING, "
                + "LOC_PRICE, "
                + "LOC_CATEGORY, "
                + "LOC_MEMO, "
                + "LOC_REVIEW_COUNT, "
                + "LOC_SOURCE_URL, "
                + "INVITEES"
                + "	" + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
            db.beginTransaction();

            for (EventDataEntry entry : list) {
                // Deletion matches the same (id, CAL_ID) key the upsert writes.
                if (entry.isDeleted()) {
                    stmtDelete.bindString(1, entry.getId());
                    stmtDelete.bindString(2, entry.getGoogleCalendarId());
                    stmtDelete.executeUpdateDelete();
                } else {
                    // Android's bindString rejects null, so every string field of a non-deleted
                    // entry and its location must be non-null or the batch fails.
                    stmtUpsert.bindString(1, entry.getId());
                    // Only non-deleted entries reach this branch, so 0 is written here.
                    stmtUpsert.bindLong(2, entry.isDeleted() ? 1 : 0);
                    stmtUpsert.bindString(3, entry.getGoogleEventId());
                    stmtUpsert.bindString(4, entry.getGoogleCalendarId());
                    stmtUpsert.bindString(5, entry.getRegDtm());
                    stmtUpsert.bindString(6, entry.getWhat());
                    stmtUpsert.bindString(7, entry.getWhatCode());
                    stmtUpsert.bindString(8, entry.getMemo());
                    stmtUpsert.bindString(9, entry.getDataType());
                    stmtUpsert.bindString(10, entry.getEventTimeZone());
                    stmtUpsert.bindLong(11, entry.getInvitationId());
                    stmtUpsert.bindLong(12, entry.isInviteeFlag() ? 1 : 0);
                    stmtUpsert.bindString(13, entry.getInviterEmail());
                    stmtUpsert.bindString(14, entry.getInviterName());
                    // Millis bound here land in the VARCHAR time columns and are stored as text.
                    stmtUpsert.bindLong(15, entry.getStartDtm());
                    stmtUpsert.bindString(16, entry.getStartTimeZone());
                    stmtUpsert.bindLong(17, entry.getEndDtm());
                    stmtUpsert.bindString(18, entry.getEndTimeZone());
                    stmtUpsert.bindLong(19, entry.isAllDay() ? 1 : 0);
                    stmtUpsert.bindLong(20, entry.isConfirmFlag() ? 1 : 0);
                    stmtUpsert.bindLong(21, entry.isReminderFlag() ? 1 : 0);
                    stmtUpsert.bindString(22, entry.getReminder());
                    stmtUpsert.bindLong(23, entry.isLocked() ? 1 : 0);
                    stmtUpsert.bindString(24, entry.getRecurrence());
                    stmtUpsert.bindString(25, entry.getRecurrenceGoogleEventId());
                    stmtUpsert.bindLong(26, entry.getOriginalStartDtm());
                    stmtUpsert.bindString(27, entry.getOriginalStartTz());
                    stmtUpsert.bindLong(28, entry.isOriginalAllDay() ? 1 : 0);
                    stmtUpsert.bindString(29, entry.getAnswer());
                    stmtUpsert.bindString(30, entry.getLocationEntry().getName());
                    stmtUpsert.bindString(31, entry.getLocationEntry().getAddr());
                    stmtUpsert.bindDouble(32, entry.getLocationEntry().getLon());
                    stmtUpsert.bindDouble(33, entry.getLocationEntry().getLat());
                    stmtUpsert.bindString(34, entry.getLocationEntry().getImgUrl());
                    stmtUpsert.bindString(35, entry.getLocationEntry().getSource());
                    stmtUpsert.bindString(36, entry.getLocationEntry().getDisplayPhone());
                    stmtUpsert.bindDouble(37, entry.getLocationEntry().getRating());
                    stmtUpsert.bindLong(38, entry.getLocationEntry().getPrice());
                    stmtUpsert.bindString(39, entry.getLocationEntry().getCategory());
                    stmtUpsert.bindString(40, entry.getLocationEntry().getMemo());
                    stmtUpsert.bindLong(41, entry.getLocationEntry().getReviewCount());
                    stmtUpsert.bindString(42, entry.getLocationEntry().getSourceUrl());
                    stmtUpsert.bindBlob(43, entry.getInviteeEntriesAsByteArray());

                    stmtUpsert.executeUpdateDelete();
                }
                // Cleared after each entry so no value carries over to the next.
                stmtDelete.clearBindings();
                stmtUpsert.clearBindings();
            }
            // Written in the same transaction, so the token advances only if every row of the
            // batch was written.
            setQueryToken(db, tokenName, nextQueryToken, stmtTokenUpsert);
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back both rows and token; the
            // exception still reaches the caller.
            try {
                db.endTransaction();
            } finally {
                stmtTokenUpsert.close();
                stmtUpsert.close();
                stmtDelete.close();
            }
        }
    }

    /**
     * Applies one sync batch of calendars and saves the next token under CAL in one transaction.
     * Unlike applyEventList, failures are printed and not thrown, leaving the batch rolled back
     * with the caller unaware.
     */
    public void applyCalendarList(ArrayList<SyncCalendarDataEntry> calendarList, String nextQueryToken){
        if (calendarList.size() == 0)
            return;

        mCache.setDirty();
        Log.e(TAG, "calendarList.size() : " + calendarList.size());
        SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
        SQLiteStatement stmtTokenUpsert = db.compileStatement("INSERT OR REPLACE INTO tokens (name, token) values (?, ?)");
        // Deletion matches only the id column, while the upsert replaces by (id, CAL_ID).
        SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM calendar WHERE id = ?");
        SQLiteStatement stmtUpsert = db.compileStatement("INSERT OR REPLACE INTO calendar ( "
                + "id, "
                + " DELETED , "
                + "CAL_ID, "
                + "IS_PRIMARY, "
                + "HIDDEN, "
                + "TITLE, "
                + "DESC, "
                + "TZ_NAME, "
                + "COLOR_ID, "
                + "BG_COLOR, "
                + "FG_COLOR, "
                + "ACCESS_ROLE"
                + "	" + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try {
            db.beginTransaction();

            for (SyncCalendarDataEntry entry : calendarList) {
                if (entry.isDeleted()) {
                    stmtDelete.bindString(1, entry.getId());
                    stmtDelete.executeUpdateDelete();
                } else {
                    stmtUpsert.bindString(1, entry.getId());
                    stmtUpsert.bindLong(2, entry.isDeleted() ? 1 : 0);
                    stmtUpsert.bindString(3, entry.getGoogleCalendarId());
                    stmtUpsert.bindLong(4, entry.isPrimary() ? 1 : 0);
                    stmtUpsert.bindLong(5, entry.isHidden() ? 1 : 0);
                    stmtUpsert.bindString(6, entry.getTitle());
                    stmtUpsert.bindString(7, entry.getDesc());
                    stmtUpsert.bindString(8, entry.getTimezoneName());
                    stmtUpsert.bindLong(9, entry.getColorId());
                    stmtUpsert.bindString(10, entry.getBgColor());
                    stmtUpsert.bindString(11, entry.getFgColor());
                    stmtUpsert.bindString(12, entry.getAccessRole());
                    stmtUpsert.executeUpdateDelete();
                }
                stmtDelete.clearBindings();
                stmtUpsert.clearBindings();
            }
            // The calendar token name is fixed here; callers pass only the token value.
            setQueryToken(db, LocalDBManager.TOKEN_NAME_GOOGLE_CALENDAR, nextQueryToken, stmtTokenUpsert);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            // Reached before setTransactionSuccessful, so endTransaction then rolls back the rows
            // and the token.
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                stmtTokenUpsert.close();
                stmtUpsert.close();
                stmtDelete.close();
            }

        }
    }

}
