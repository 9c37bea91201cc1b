/*
 * Tests WhatWordSearchActivity as the what picker of a new event. Setup opens the day view and
 * presses add, opens EventEditActivity from the started intent, clicks its what row, and builds
 * the search screen from the intent started for a result. Each test types into what_edit and
 * clicks a list row. returnTo then hands the picker's result back to the edit screen under that
 * same request intent, where the chosen word shows or is saved.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import tm.kono.assistant.util.CommonPreferenceManager;

public class WhatWordSearchActivityTest extends AppTestSupport {
    private EventEditActivity edit;
    private Intent request;
    private WhatWordSearchActivity search;

    /** A new event from the day view's add button, its what row clicked. */
    @Before
    public void openFromANewEvent() throws Exception {
        signIn(ANN);
        // The what codes are cached before the search screen is built, which the count of 14 below
        // relies on.
        cacheWhatCodes();
        CalendarDayViewActivity day = Robolectric.buildActivity(CalendarDayViewActivity.class).setup().get();
        day.findViewById(R.id.add_button_layout).performClick();
        edit = Robolectric.buildActivity(EventEditActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.what_layout).performClick();
        request = shadowOf(edit).getNextStartedActivityForResult().intent;
        search = Robolectric.buildActivity(WhatWordSearchActivity.class, request).setup().get();
    }

    @Test
    public void typedPrefixFindsTheWordAndItLandsInTheEvent() {
        ListView list = search.findViewById(R.id.what_word_search_listview);
        // With nothing typed, the list holds 14 entries.
        assertEquals(14, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.what_edit)).setText("LU");
        // The typed text itself, then "lunch"; "brunch" has no such prefix.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the word lunch; position 0 would be the typed LU itself.
        shadowOf(list).performItemClick(1);

        returnTo(edit);
        assertEquals("lunch", ((TextView) edit.findViewById(R.id.what_text)).getText().toString());
    }

    @Test
    public void typedTextIsSentAsTheWhatOfAnUnknownKind() throws Exception {
        ((EditText) search.findViewById(R.id.what_edit)).setText("piano");
        ListView list = search.findViewById(R.id.what_word_search_listview);
        // Position 0 is the typed text; saving it is expected to send WHAT piano with WHAT_CODE
        // -1.
        shadowOf(list).performItemClick(0);
        returnTo(edit);
        edit.findViewById(R.id.save_button).performClick();

        // A one-element array lets the lambda keep the intent it polled.
        Intent[] started = new Intent[1];
        // Each poll pops one started intent, so intents for other screens are consumed until the
        // day view's appears.
        waitFor(() -> (started[0] = shadowOf(edit).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(CalendarDayViewActivity.class.getName()));
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        // Reads the events back from the server with the stored id and token and takes the first,
        // expected to be the one this test saved.
        JSONObject event = post("/v1/Event/getList", new JSONObject(), new String[]{prefs.getKID(), prefs.getKToken()})
                .getJSONArray("EVENTS").getJSONObject(0);
        assertEquals("piano", event.getString("WHAT"));
        assertEquals("-1", event.getString("WHAT_CODE"));
    }

    private void returnTo(EventEditActivity caller) {
        ShadowActivity picker = shadowOf(search);
        // The picker must have finished; otherwise its result code and intent might not be final.
        assertEquals(true, search.isFinishing());
        shadowOf(caller).receiveResult(request, picker.getResultCode(), picker.getResultIntent());
    }
}
