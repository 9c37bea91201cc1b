/*
 * Tests place search in two screens. In the first, PlaceSearchActivity is opened from an event's
 * edit screen and the picked place is saved to the server. In the second,
 * PlaceSearchDialogActivity shows an empty-result toast and returns the suggestion's index. The
 * helper pick feeds the activity's Geocoder one address through Robolectric's shadow, runs the
 * search and clicks the only row, so each test controls what the search finds. A result goes back
 * by handing the search activity's result code and intent to the editing activity's receiveResult.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.PlaceEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class PlaceSearchActivityTest extends AppTestSupport {

    @Test
    public void pickedPlaceIsSavedWithTheEventEditedFromItsDetail() throws Exception {
        signIn(ANN);
        cacheWhatCodes();
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        String[] ann = {prefs.getKID(), prefs.getKToken()};
        JSONObject slot = new JSONObject().put("START_DTM", "today+1T10:00").put("END_DTM", "today+1T11:00")
                .put("LOCATION", new JSONObject().put("NAME", "Cafe Red").put("ADDR", "1 Main St"));
        // With no INVITEES, the invitation gives an event for the signed-in user alone, with the
        // place Cafe Red.
        post("/v1/Invitation/create", new JSONObject().put("WHAT", "coffee").put("WHAT_CODE", "3").put("TYPE", 0)
                .put("EVENTS", new JSONArray().put(slot)), ann);
        // The server's event list goes through the app's own parser, and its first entry becomes
        // the detail screen's extra, as Home would pass it.
        Intent detailIntent = new Intent().putExtra("EventDataEntry", EventDataListResponseParser
                .getKonaEventDataList(app, post("/v1/Event/getList", new JSONObject(), ann)).get(0));
        ConfirmedEventDetailActivity detail = Robolectric.buildActivity(ConfirmedEventDetailActivity.class, detailIntent)
                .setup().get();
        detail.findViewById(R.id.edit_button).performClick();
        EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.place_layout).performClick();
        // Takes the for-result start of the search screen. The next line also pops the same start
        // from the plain started-activity queue, so the poll after save sees only the screen that
        // save opens.
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).getNextStartedActivity();

        PlaceSearchActivity search = Robolectric.buildActivity(PlaceSearchActivity.class, request).setup().get();
        // The current place is the starting query.
        assertEquals("Cafe Red", ((EditText) search.findViewById(R.id.place_search_text)).getText().toString());
        pick(search, "Blue Bottle");
        ShadowActivity picker = shadowOf(search);
        // Sends the search's result back into the edit screen, as the framework would on return.
        shadowOf(edit).receiveResult(request, picker.getResultCode(), picker.getResultIntent());
        assertEquals("Blue Bottle", ((TextView) edit.findViewById(R.id.place_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.memo_text)).setText("moved");
        edit.findViewById(R.id.save_button).performClick();

        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
        // The server's first event must now carry both the new memo and the picked place's name,
        // address and latitude from pick.
        JSONObject event = post("/v1/Event/getList", new JSONObject(), ann).getJSONArray("EVENTS").getJSONObject(0);
        assertEquals("moved", event.getString("MEMO"));
        JSONObject location = event.getJSONObject("LOCATION");
        assertEquals("Blue Bottle", location.getString("NAME"));
        assertEquals("3 Park Ave", location.getString("ADDR"));
        // Doubles are compared with a tolerance of 1e-9.
        assertEquals(37.51, location.getDouble("LAT"), 1e-9);
    }

    @Test
    public void dialogTellsWhenNothingIsFoundAndReturnsTheSuggestionsIndex() {
        // RecommendSuggest2ListActivity sends the index of the suggestion whose place changes.
        PlaceSearchDialogActivity search = Robolectric.buildActivity(PlaceSearchDialogActivity.class,
                new Intent().putExtra("index", 2)).setup().get();
        ((EditText) search.findViewById(R.id.place_search_text)).setText("nowhere");
        // pick has not set any Geocoder answer yet, so this search finds nothing and shows the
        // toast.
        search.findViewById(R.id.place_search_button).performClick();
        assertEquals("No places found", ShadowToast.getTextOfLatestToast());

        pick(search, "Blue Bottle");
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The index given in the starting intent is sent back unchanged with the picked place.
        assertEquals(2, result.getIntExtra("index", -1));
        assertEquals("3 Park Ave", ((PlaceEntry) result.getSerializableExtra("PlaceEntry")).getAddress());
    }

    /** Searches for the name, the Geocoder answering one address, and picks it. */
    private static void pick(PlaceSearchActivity search, String name) {
        // One address whose feature name is the place name and whose first address line is the
        // street.
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, "3 Park Ave");
        address.setLatitude(37.51);
        address.setLongitude(127.02);
        // The activity's private Geocoder is fetched by reflection so that its shadow can be told
        // what to answer.
        Geocoder geocoder = ReflectionHelpers.getField(search, "mGeocoder");
        shadowOf(geocoder).setFromLocation(new ArrayList<>(Collections.singletonList(address)));
        ((EditText) search.findViewById(R.id.place_search_text)).setText(name);
        search.findViewById(R.id.place_search_button).performClick();
        ListView list = search.findViewById(R.id.place_search_listview);
        // One address in gives exactly one row in the result list, which the pick relies on.
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 sets the activity's result. PlaceSearchDialogActivity is passed here as
        // well, so it is a subtype of PlaceSearchActivity.
        shadowOf(list).performItemClick(0);
    }
}
