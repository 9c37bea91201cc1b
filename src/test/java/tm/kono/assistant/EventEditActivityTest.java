/*
 * Tests EventEditActivity for the three kinds of event it edits. Kono events are saved on the
 * server, device calendar events through the CalendarContract provider, and Google events through
 * the server's Google calendar endpoints. Most tests open the editor as the app does, through
 * editFromDetail: build the detail screen, click edit, then build the editor from the intent it
 * started. pick answers row pickers with result intents and pickTime answers time dialogs. Saves
 * are awaited with waitForStart, then checked against the server's event list or the last update
 * that DeviceCalendar recorded. Other cases cover deletion, an invitee's limits, all-day events
 * and moving the start or end when the two cross.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.PlaceEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class EventEditActivityTest extends AppTestSupport {

    @Before
    public void launchedOnce() throws Exception {
        cacheWhatCodes();
    }

    @Test
    public void createsAnEventFromTheDayViewsAddButton() throws Exception {
        signIn(ANN);
        // Opened with no extras, the day view's add button starts the editor for a new event.
        CalendarDayViewActivity day = Robolectric.buildActivity(CalendarDayViewActivity.class).setup().get();
        day.findViewById(R.id.add_button_layout).performClick();
        EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class,
                shadowOf(day).getNextStartedActivity()).setup().get();

        WhatWhoEntry what = new WhatWhoEntry();
        what.setType(0);
        what.setWhatWord("lunch");
        what.setWhatCode("1");
        // A what entry of type 0 carries both the word and the code; the server keeps them as WHAT
        // and WHAT_CODE.
        pick(edit, R.id.what_layout, new Intent().putExtra("WhatEntry", what));
        pickTime(edit, R.id.start_time_layout, 15, 30);
        pickTime(edit, R.id.end_time_layout, 17, 0);
        WhatWhoEntry bo = new WhatWhoEntry();
        bo.setType(1);
        bo.setInviteeName("Bo Kim");
        bo.setEmail(BO);
        ArrayList<WhatWhoEntry> who = new ArrayList<>();
        who.add(bo);
        pick(edit, R.id.who_layout, new Intent().putExtra("WhoList", who));
        pick(edit, R.id.place_layout, new Intent().putExtra("PlaceEntry", place("Cafe Blue")));
        ((EditText) edit.findViewById(R.id.memo_text)).setText("bring notes");
        edit.findViewById(R.id.save_button).performClick();

        assertEquals(CalendarDayViewActivity.class.getName(), waitForStart(edit).getComponent().getClassName());
        JSONObject event = events().getJSONObject(0);
        assertEquals("lunch", event.getString("WHAT"));
        assertEquals("1", event.getString("WHAT_CODE"));
        // Only the clock part is checked, so the date and any zone suffix the server returns do
        // not matter.
        assertTrue(event.getString("START_DTM"), event.getString("START_DTM").contains("T15:30:00"));
        assertTrue(event.getString("END_DTM"), event.getString("END_DTM").contains("T17:00:00"));
        assertEquals(BO, event.getJSONArray("INVITEES").getJSONObject(0).getString("TO_ID"));
        assertEquals("Cafe Blue", event.getJSONObject("LOCATION").getString("NAME"));
        assertEquals("bring notes", event.getString("MEMO"));
    }

    @Test
    public void deviceEventGetsTheTypedTitleThroughTheCalendarProvider() {
        // Registering under CalendarContract.AUTHORITY routes the editor's provider update to this
        // recorder.
        DeviceCalendar provider = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        EventEditActivity edit = editFromDetail(deviceEvent());
        pickTime(edit, R.id.start_time_layout, 9, 30);

        // For a device event the what row opens a dialog with a text field instead of starting a
        // picker.
        edit.findViewById(R.id.what_layout).performClick();
        Dialog titleDialog = ShadowDialog.getLatestDialog();
        ((EditText) titleDialog.findViewById(R.id.edit_text)).setText("Piano lesson");
        titleDialog.findViewById(R.id.set_button).performClick();
        ((EditText) edit.findViewById(R.id.memo_text)).setText("book 2");
        edit.findViewById(R.id.save_button).performClick();

        // The device save goes home at once, so the started activity is read without waiting.
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The row id 7 comes from the entry's Google event id, which a device entry uses to hold
        // its calendar row.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 7), provider.updated);
        assertEquals("Piano lesson", provider.values.getAsString(CalendarContract.Events.TITLE));
        assertEquals("book 2", provider.values.getAsString(CalendarContract.Events.DESCRIPTION));
        // The picked 9:30 lands on the event's own day, 2 May 2030.
        assertEquals(new DateTime(2030, 5, 2, 9, 30).getMillis(), (long) provider.values.getAsLong(CalendarContract.Events.DTSTART));
    }

    @Test
    public void googleEventGetsTheTypedTitleOnTheServer() throws Exception {
        signIn(ANN);
        JSONObject list = post("/v1/GoogleCalendar/Event/getList", new JSONObject(), kidAndToken());
        // The entry is parsed from the server's Google list the same way the app parses it, then
        // picked by the title Dentist.
        EventEditActivity edit = editFromDetail(EventDataListResponseParser.getKonaEventDataList(app, list, "GOOGLE")
                .stream().filter(e -> e.getTitle().equals("Dentist")).findFirst().get());
        edit.findViewById(R.id.what_layout).performClick();
        Dialog titleDialog = ShadowDialog.getLatestDialog();
        ((EditText) titleDialog.findViewById(R.id.edit_text)).setText("Dentist, Dr. Lee");
        titleDialog.findViewById(R.id.set_button).performClick();
        edit.findViewById(R.id.save_button).performClick();

        // The screen goes home one second after the server's answer.
        Intent[] home = new Intent[1];
        // Each poll advances the main looper by 200 ms, so the start delayed by one second runs
        // within about five polls. The one-element array lets the lambda hand the intent out.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (home[0] = shadowOf(edit).getNextStartedActivity()) != null;
        });
        assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
        String google = post("/v1/GoogleCalendar/Event/getList", new JSONObject(), kidAndToken()).toString();
        // The new title must be readable back from the server's Google list.
        assertTrue(google.contains("\"WHAT\":\"Dentist, Dr. Lee\""));
    }

    @Test
    public void homeShowsTheSavedKonoEventAsSoonAsItIsBack() throws Exception {
        signIn(ANN);
        EventDataEntry coffee = konoEvent(kidAndToken());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        StickyListHeadersListView list = home.get().findViewById(R.id.event_list);
        // Home has to show coffee first; otherwise its absence after the save would prove nothing.
        waitFor(() -> list.getAdapter() != null && MainActivityTest.titles(list.getAdapter()).contains("coffee"));

        EventEditActivity edit = editFromDetail(coffee);
        WhatWhoEntry dinner = new WhatWhoEntry();
        dinner.setType(0);
        dinner.setWhatWord("dinner");
        dinner.setWhatCode("2");
        pick(edit, R.id.what_layout, new Intent().putExtra("WhatEntry", dinner));
        edit.findViewById(R.id.save_button).performClick();
        // The intent the editor starts is delivered to the running home screen, whose list must
        // then switch from coffee to dinner without being rebuilt.
        home.newIntent(waitForStart(edit));
        waitFor(() -> MainActivityTest.titles(list.getAdapter()).contains("dinner"));
        assertFalse(MainActivityTest.titles(list.getAdapter()).contains("coffee"));
    }

    @Test
    public void aNewTitleKeepsAnAllDayKonoEventAllDay() throws Exception {
        signIn(ANN);
        // An all-day event from tomorrow 00:00 to the day after, created by ANN with no invitees.
        JSONObject day = new JSONObject().put("START_DTM", "today+1T00:00").put("END_DTM", "today+2T00:00").put("ALL_DAY", true);
        post("/v1/Invitation/create", new JSONObject().put("WHAT", "holiday").put("TYPE", 0)
                .put("INVITEES", new JSONArray()).put("EVENTS", new JSONArray().put(day)), kidAndToken());
        EventEditActivity edit = editFromDetail(EventDataListResponseParser.getKonaEventDataList(app,
                post("/v1/Event/getList", new JSONObject(), kidAndToken())).get(0));
        WhatWhoEntry trip = new WhatWhoEntry();
        trip.setType(0);
        trip.setWhatWord("trip");
        pick(edit, R.id.what_layout, new Intent().putExtra("WhatEntry", trip));
        edit.findViewById(R.id.save_button).performClick();

        waitForStart(edit);
        assertEquals("trip", events().getJSONObject(0).getString("WHAT"));
        // Only the title changed, and the event must keep its ALL_DAY flag on the server.
        assertTrue(events().getJSONObject(0).getBoolean("ALL_DAY"));
    }

    @Test
    public void theSaveBarSavesADeviceEventThroughTheCalendarProvider() {
        DeviceCalendar provider = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        EventEditActivity edit = editFromDetail(deviceEvent());
        ((EditText) edit.findViewById(R.id.memo_text)).setText("book 3");
        // The save bar layout is a second save path and must reach the same provider update as the
        // save button.
        edit.findViewById(R.id.save_button_layout).performClick();

        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 7), provider.updated);
        assertEquals("book 3", provider.values.getAsString(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void deleteDialogDeletesTheKonoEvent() throws Exception {
        signIn(ANN);
        EventEditActivity edit = editFromDetail(konoEvent(kidAndToken()));
        edit.findViewById(R.id.delete_button).performClick();
        // The delete button opens a dialog, and only its own delete button removes the event.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_event_delete_button).performClick();

        assertEquals(MainActivity.class.getName(), waitForStart(edit).getComponent().getClassName());
        assertEquals(0, events().length());
    }

    @Test
    public void inviteeOpensNoPickerAndSavesOnlyTheMemo() throws Exception {
        // ANN's credentials are used to create the event. The device then signs in as Bo, with a
        // Google account for Bo added to the AccountManager.
        String[] ann = registerOther(ANN);
        shadowOf(AccountManager.get(app)).addAccount(new Account(BO, "com.google"));
        signIn(BO);
        EventEditActivity edit = editFromDetail(konoEvent(ann, BO));
        edit.findViewById(R.id.what_layout).performClick();
        edit.findViewById(R.id.place_layout).performClick();
        // For an invitee, neither the what row nor the place row starts an activity.
        assertNull(shadowOf(edit).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.memo_text)).setText("see you");
        edit.findViewById(R.id.save_button).performClick();

        assertEquals(MainActivity.class.getName(), waitForStart(edit).getComponent().getClassName());
        assertEquals("see you", events().getJSONObject(0).getString("MEMO"));
    }

    @Test
    public void aStartPastTheEndMovesTheEndAndAnEndBeforeTheStartMovesTheStart() {
        EventEditActivity edit = editFromDetail(deviceEvent());
        pickTime(edit, R.id.start_time_layout, 12, 30);
        // The device event runs 10:00 to 11:00. A start of 12:30 passes the end, so the end moves
        // to 13:30, keeping the one-hour length, and shows as "1:30" on the 12-hour clock.
        assertEquals("1:30", ((TextView) edit.findViewById(R.id.end_time)).getText().toString());
        pickTime(edit, R.id.end_time_layout, 9, 0);
        // An end of 9:00 is now before the 12:30 start, so the start moves to 8:00, again one hour
        // earlier.
        assertEquals("8:00", ((TextView) edit.findViewById(R.id.start_time)).getText().toString());
    }

    /** A device calendar event of 2 May 2030, 10:00-11:00, as CalendarEventUtils reads it (row id 7). */
    private static EventDataEntry deviceEvent() {
        EventDataEntry device = new EventDataEntry();
        device.setDataType("DEVICE");
        device.setGoogleEventId("7");
        device.setTitle("Old title");
        device.setStartDtm(new DateTime(2030, 5, 2, 10, 0).getMillis());
        device.setEndDtm(new DateTime(2030, 5, 2, 11, 0).getMillis());
        return device;
    }

    /** An in-memory calendar provider that records the last update. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Both stay null until update() is called, and each update replaces them.
         */
        Uri updated;
        ContentValues values;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        /**
         * Records the URI and values of the latest update and reports one row changed.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            updated = uri;
            values = v;
            return 1;
        }
    }

    private String[] kidAndToken() {
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        // The KID and token that sign-in saved, in the order post expects as credentials.
        return new String[]{prefs.getKID(), prefs.getKToken()};
    }

    /** A coffee at 10:00 tomorrow that `by` creates on the server; the entry is what the app's sync parses. */
    private EventDataEntry konoEvent(String[] by, String... invitees) throws Exception {
        JSONArray who = new JSONArray();
        // Each invitee is added by e-mail with TO_TYPE "E". TYPE becomes 1 when anyone is invited,
        // otherwise 0.
        for (String invitee : invitees) who.put(new JSONObject().put("TO_TYPE", "E").put("TO_ID", invitee));
        JSONObject slot = new JSONObject().put("START_DTM", "today+1T10:00").put("END_DTM", "today+1T11:00")
                .put("LOCATION", new JSONObject().put("NAME", "Cafe Red").put("ADDR", "1 Main St"));
        post("/v1/Invitation/create", new JSONObject().put("WHAT", "coffee").put("WHAT_CODE", "3").put("TYPE", who.length() > 0 ? 1 : 0)
                .put("INVITEES", who).put("EVENTS", new JSONArray().put(slot)), by);
        // The list is read with the signed-in user's credentials, not with `by`, so for an invitee
        // this is the event as the invitee sees it. The first event of that list is returned.
        return EventDataListResponseParser.getKonaEventDataList(app,
                post("/v1/Event/getList", new JSONObject(), kidAndToken())).get(0);
    }

    private JSONArray events() throws Exception {
        return post("/v1/Event/getList", new JSONObject(), kidAndToken()).getJSONArray("EVENTS");
    }

    private static EventEditActivity editFromDetail(EventDataEntry entry) {
        Intent intent = new Intent().putExtra("EventDataEntry", entry);
        ConfirmedEventDetailActivity detail = Robolectric.buildActivity(ConfirmedEventDetailActivity.class, intent)
                .setup().get();
        detail.findViewById(R.id.edit_button).performClick();
        return Robolectric.buildActivity(EventEditActivity.class, shadowOf(detail).getNextStartedActivity())
                .setup().get();
    }

    private static PlaceEntry place(String name) {
        PlaceEntry place = new PlaceEntry();
        place.setName(name);
        place.setAddress("2 Side St");
        // The place id is the latitude and longitude joined by a comma, matching the two
        // coordinate fields.
        place.setPlaceId("37.5,127.0");
        place.setLocLat("37.5");
        place.setLocLng("127.0");
        return place;
    }

    /** Clicks the row and answers the picker it started with the given result. */
    private static void pick(Activity activity, int row, Intent result) {
        activity.findViewById(row).performClick();
        // The row is expected to use startActivityForResult; a plain start leaves this null and
        // the call below fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The same start is also queued as a plain start, and dropping it keeps later
        // getNextStartedActivity checks from seeing the picker.
        shadowOf(activity).getNextStartedActivity();
        // The result is fed back under the original request, as if the picker had returned OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    private static void pickTime(Activity activity, int row, int hour, int minute) {
        activity.findViewById(row).performClick();
        // The dialog appears only after the main looper runs, so getLatestDialog would otherwise
        // miss it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the time set by the positive button reach the screen before the next pick or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForStart(Activity activity) {
        Intent[] started = new Intent[1];
        // Polls until the activity starts something and returns that first intent, so saves that
        // answer asynchronously can be awaited.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
