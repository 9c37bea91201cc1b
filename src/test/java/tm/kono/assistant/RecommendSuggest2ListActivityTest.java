/*
 * Robolectric tests for the suggestion list screen, run against a local server through
 * AppTestSupport's post, signIn and registerOther. suggestionsForLunchWithBo asks the server's
 * suggest2 endpoint for lunch suggestions and wraps the reply into the intent the screen is built
 * from, together with a lunch entry and an invitee entry for Bo; some tests edit that reply to
 * shape the list. The helpers pickPlace, row and startedBy drive the place search, scroll a row
 * into view and wait for the next started screen, and row is reused by another test class. The
 * first two tests then read Bo's events back from the server to check what the screen sent.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tm.kono.assistant.custom.FloatingWeekView;
import tm.kono.assistant.custom.FloatingWeekViewEvent;
import tm.kono.assistant.model.entry.Suggest2ResponseEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class RecommendSuggest2ListActivityTest extends AppTestSupport {

    /** The list screen as RecommendRequestActivity opens it: the server's suggestions for lunch with Bo. */
    static Intent suggestionsForLunchWithBo(AppTestSupport test) throws Exception {
        CommonPreferenceManager prefs = new CommonPreferenceManager(test.app);
        // The request asks for WHAT_CODE 1 at coordinates 0,0 with the current time in ISO form
        // without milliseconds, and with no invitees, events or unknown words.
        JSONObject ask = new JSONObject().put("WHAT_CODE", 1).put("UNKNOWN", new JSONArray())
                .put("CUR_LAT", 0.0).put("CUR_LON", 0.0).put("CUR_TIME", ISODateTimeFormat.dateTimeNoMillis().print(new DateTime()))
                .put("INVITEES", new JSONArray()).put("EVENTS", new JSONArray());
        // Signed with the user id and token held in preferences, so signIn must have run before
        // this helper is called.
        JSONObject response = test.post("/v1/Recommender/suggest2", ask, new String[]{prefs.getKID(), prefs.getKToken()});
        WhatWhoEntry what = new WhatWhoEntry();
        // Type 0 marks the entry carrying the what word and code; the invitee entry below uses
        // type 1 with an email and a name.
        what.setType(0);
        what.setWhatWord("lunch");
        what.setWhatCode("1");
        WhatWhoEntry who = new WhatWhoEntry();
        who.setType(1);
        who.setEmail(BO);
        who.setInviteeName("Bo");
        // The reply travels as its JSON text and the two entries as a serializable ArrayList.
        return new Intent(test.app, RecommendSuggest2ListActivity.class).putExtra("response", response.toString())
                .putExtra("selectedWhatWhoEntry", new ArrayList<>(Arrays.asList(what, who)));
    }

    /** Picks the named place in the place search the caller has just started, and hands its result back. */
    static void pickPlace(Activity caller, String name) throws Exception {
        // The place search is the activity the caller started last; getNextStartedActivity also
        // removes it from the shadow's queue.
        Intent search = shadowOf(caller).getNextStartedActivity();
        // The class is loaded by the name in the started intent, so whichever PlaceSearchActivity
        // class the caller started is built, with that same intent.
        PlaceSearchActivity dialog = Robolectric.buildActivity((Class<? extends PlaceSearchActivity>)
                Class.forName(search.getComponent().getClassName()), search).setup().get();
        Address place = new Address(Locale.US);
        place.setFeatureName(name);
        place.setAddressLine(0, "3 Pine Rd, Springfield");
        place.setLatitude(37.51);
        place.setLongitude(127.02);
        // The dialog's private geocoder is fetched by reflection and primed to return the one
        // address built above.
        shadowOf((Geocoder) ReflectionHelpers.getField(dialog, "mGeocoder")).setFromLocation(Arrays.asList(place));
        ((EditText) dialog.findViewById(R.id.place_search_text)).setText(name);
        dialog.findViewById(R.id.place_search_button).performClick();
        // Runs the search's posted work so the result list is filled before its first item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) dialog.findViewById(R.id.place_search_listview)).performItemClick(null, 0, 0);
        // Delivers the dialog's result code and intent to the caller as the answer to the search
        // it started.
        shadowOf(caller).receiveResult(search, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** The shown row of an adapter position, scrolled into view. */
    static View row(ListView list, int position) {
        // List positions count header views, so the adapter position is offset by them before
        // selecting.
        list.setSelection(list.getHeaderViewsCount() + position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes only the views on screen, so the first visible position is
        // subtracted: with one header, adapter position 3 and first visible position 2, child 2 is
        // returned.
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    /** The next screen the activity starts, once the server has answered and its delays have run. */
    static Intent startedBy(Activity activity) {
        // A one-slot array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each check advances the main looper's clock by 100 ms, so delayed posts run as well
            // as the handling of the server's answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The intent is kept as soon as it is seen, because getNextStartedActivity removes it
            // from the queue.
            return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // Every event of one gesture shares the down time; the event time is the current uptime
        // and the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void chosenSuggestionsWithAMovedTimeAndAnotherPlaceReachTheInvitee() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        RecommendSuggest2ListActivity activity = Robolectric.buildActivity(RecommendSuggest2ListActivity.class,
                suggestionsForLunchWithBo(this)).setup().get();
        ListView list = activity.findViewById(R.id.listview_suggest);
        // Position 1 is past the header row and holds the first suggestion, the one row(list, 0)
        // shows below; its start is kept to check the move.
        long start0 = ((Suggest2ResponseEntry) list.getItemAtPosition(1)).getStartDtm();

        // Time change of the first suggestion: long press on its block, drag it two hours down, save.
        row(list, 0).findViewById(R.id.layout_more_arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FloatingWeekView week = activity.findViewById(R.id.weekView);
        // Draws once into an off-screen bitmap of the view's size, so the event rectangles read
        // below match the drawn layout.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF block = null;
        // Finds the on-screen rectangle of the chosen suggestion's block; if several events are
        // Chosen the last one wins, and block stays null if none is.
        for (Object eventRect : (List<?>) ReflectionHelpers.getField(week, "mEventRects")) {
            if (ReflectionHelpers.getField(eventRect, "originalEvent") instanceof FloatingWeekViewEvent.Chosen) {
                block = ReflectionHelpers.getField(eventRect, "rectF");
            }
        }
        long down = SystemClock.uptimeMillis();
        // Pressing 2 px below the block's top lands inside it.
        touch(week, down, MotionEvent.ACTION_DOWN, block.centerX(), block.top + 2);
        // Idling a full second after the press lets the long-press delay pass, which starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each move steps one hour height down; two steps and a release two hour heights below the
        // press move the block by two hours, which the final start check expects as 7,200,000 ms.
        touch(week, down, MotionEvent.ACTION_MOVE, block.centerX(), block.top + 2 + week.getHourHeight());
        touch(week, down, MotionEvent.ACTION_MOVE, block.centerX(), block.top + 2 + 2 * week.getHourHeight());
        touch(week, down, MotionEvent.ACTION_UP, block.centerX(), block.top + 2 + 2 * week.getHourHeight());
        // Saving keeps the moved time for the first suggestion before the second one is edited.
        activity.findViewById(R.id.bottom_calendar_save_button).performClick();

        // Place change of the second suggestion through the place search dialog.
        View second = row(list, 1);
        // The row is expanded first so its location edit control can be clicked.
        second.findViewById(R.id.expand_handler).performClick();
        second.findViewById(R.id.layout_location_edit).performClick();
        pickPlace(activity, "Blue Cafe");

        // Next opens the invitation page (two choices, an invitee); Send sends the RSVP invitation.
        activity.findViewById(R.id.bottom_next_button).performClick();
        activity.findViewById(R.id.bottom_next_button).performClick();
        // Send ends on the main screen; startedBy waits until the server has answered and that
        // screen has been started.
        assertEquals(MainActivity.class.getName(), startedBy(activity).getComponent().getClassName());

        // Bo's own credentials list what reached Bo; index 0 is taken to be the moved first choice
        // and index 1 the second.
        JSONArray events = post("/v1/Event/getList", new JSONObject(), bo).getJSONArray("EVENTS");
        assertEquals(2, events.length());
        JSONObject moved = events.getJSONObject(0), placed = events.getJSONObject(1);
        assertEquals("lunch", moved.getString("WHAT"));
        // With two choices sent, the time-moved one arrives unconfirmed, as one of the RSVP
        // options.
        assertFalse(moved.getBoolean("CONFIRM_FLAG"));
        // 2 * 3600_000 is two hours in ms, 7,200,000, added to the first suggestion's original
        // start.
        assertEquals(start0 + 2 * 3600_000L, OffsetDateTime.parse(moved.getString("START_DTM")).toInstant().toEpochMilli());
        assertEquals("Blue Cafe", placed.getJSONObject("LOCATION").getString("NAME"));
    }

    @Test
    public void noChoiceSendsNothingAndOneChoiceWithoutAPlaceIsSentAsAFixedEvent() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        RecommendSuggest2ListActivity activity = Robolectric.buildActivity(RecommendSuggest2ListActivity.class,
                suggestionsForLunchWithBo(this)).setup().get();
        ListView list = activity.findViewById(R.id.listview_suggest);
        // After the opening recommendation text has made way for the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Next with nothing chosen is refused: the header switcher shows the at-least-one warning
        // and no screen is started.
        activity.findViewById(R.id.bottom_next_button).performClick();
        TextSwitcher header = activity.findViewById(R.id.text_switcher_kono_recommendatino);
        assertEquals(app.getString(R.string.please_select_at_least_1_option), ((TextView) header.getCurrentView()).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The place page of the first suggestion: its last row is "location TBD".
        View first = row(list, 0);
        first.findViewById(R.id.expand_handler).performClick();
        first.findViewById(R.id.layout_location_info).performClick();
        ListView places = activity.findViewById(R.id.listview_location);
        // The last data row is the count minus headers, footers and one: with 6 rows, one header
        // and one footer, position 3, the fourth of four places.
        row(places, places.getCount() - places.getHeaderViewsCount() - places.getFooterViewsCount() - 1)
                .findViewById(R.id.layout_check_box).performClick();
        // Saving the place page leaves the first suggestion chosen with no place.
        activity.findViewById(R.id.bottom_location_list_save_button_layout).performClick();

        // One choice and an invitee: Kono asks, and yes sends it as a fixed event.
        activity.findViewById(R.id.bottom_next_button).performClick();
        // Kono's question appears in a popup window; its positive button answers yes.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.positive_button).performClick();
        // Waits for the screen the send starts, so the invitation has reached the server before
        // Bo's list is read.
        startedBy(activity);
        JSONArray events = post("/v1/Event/getList", new JSONObject(), bo).getJSONArray("EVENTS");
        assertEquals(1, events.length());
        // A single choice arrives confirmed and, with location TBD, has no LOCATION field.
        assertTrue(events.getJSONObject(0).getBoolean("CONFIRM_FLAG"));
        assertFalse(events.getJSONObject(0).has("LOCATION"));
    }

    /** A LOCATION_LIST item as the server sends it. */
    private static JSONObject place(int type, String name, String addr) throws Exception {
        // TYPE is the server's place type number; LOCATION holds only the name and address.
        return new JSONObject().put("TYPE", type).put("LOCATION", new JSONObject().put("NAME", name).put("ADDR", addr));
    }

    @Test
    public void theHomeOfferNamesTheUnsetHomeAndSavingItLeavesTheUnsetOffice() throws Exception {
        signIn(ANN);
        Intent intent = suggestionsForLunchWithBo(this);
        // The reply is parsed back from the intent, edited, and put back under the same extra
        // before the screen is built.
        JSONObject response = new JSONObject(intent.getStringExtra("response"));
        JSONArray result = response.getJSONArray("RESULT");
        // The first suggestion gets only a type 4 place; the second gets a type 1 café, then a
        // type 5 office with an empty address.
        result.getJSONObject(0).put("LOCATION_LIST", new JSONArray().put(place(4, "My Home", "7 Elm St")));
        result.getJSONObject(1).put("LOCATION_LIST", new JSONArray().put(place(1, "Blue Cafe", "3 Pine Rd")).put(place(5, "My Office", "")));
        RecommendSuggest2ListActivity activity = Robolectric.buildActivity(RecommendSuggest2ListActivity.class,
                intent.putExtra("response", response.toString())).setup().get();
        ListView list = activity.findViewById(R.id.listview_suggest);

        // The café row is checked first; the offer is about the first row's unset home.
        row(list, 1).findViewById(R.id.expand_handler).performClick();
        // Waits 500 ms of looper time for the offer popup that follows the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View offer = shadowOf(app).getLatestPopupWindow().getContentView();
        // The offer shows the address of the first row's type 4 place, not anything from the café
        // row that was checked.
        assertEquals("7 Elm St", ((TextView) offer.findViewById(R.id.text_address)).getText().toString());

        // The home address entered replaces the unset homes; the unset office stays unset.
        offer.findViewById(R.id.lower_button).performClick();
        // The lower button opens the address dialog, read as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.address_edit_text)).setText("7 Elm St");
        dialog.findViewById(R.id.set_button).performClick();
        // Positions 1 and 2 are the first and second suggestions behind the header row.
        Suggest2ResponseEntry first = (Suggest2ResponseEntry) list.getItemAtPosition(1), second = (Suggest2ResponseEntry) list.getItemAtPosition(2);
        // Saving the home turns the first row's selected place from type 4 to type 2; the wait
        // allows for that update arriving asynchronously.
        waitFor(() -> first.getSelectedLocationList().getType() == 2);
        // The office at index 1 of the second row keeps type 5 and its name.
        assertEquals(5, second.getLocationListArrayList().get(1).getType());
        assertEquals("My Office", second.getLocationListArrayList().get(1).getLocationEntry().getName());
    }

    @Test
    public void aSuggestionWithoutPlacesIsListed() throws Exception {
        signIn(ANN);
        Intent intent = suggestionsForLunchWithBo(this);
        JSONObject response = new JSONObject(intent.getStringExtra("response"));
        JSONArray result = response.getJSONArray("RESULT");
        // Only the first suggestion loses its LOCATION_LIST key; the others keep theirs.
        result.getJSONObject(0).remove("LOCATION_LIST");
        RecommendSuggest2ListActivity activity = Robolectric.buildActivity(RecommendSuggest2ListActivity.class,
                intent.putExtra("response", response.toString())).setup().get();
        ListView list = activity.findViewById(R.id.listview_suggest);
        // getCount includes header and footer views, so they are subtracted before comparing data
        // rows with the RESULT entries.
        assertEquals(result.length(), list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}
