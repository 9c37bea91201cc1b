/*
 * Checks that the confirmed-event detail screen shows the same Dinner event whether it is opened
 * with a stored entry or with only the ids carried by a push, and that the edit button appears
 * only for events that may change. Each test signs in, puts data on the server and syncs it into
 * the local DB. It then takes entries from that DB through stored() and builds the activity with
 * the same intent factory the day view uses. The assertions read the text views the activity
 * filled in.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.PushEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class ConfirmedEventDetailActivityTest extends AppTestSupport {

    @Test
    public void showsTheEventFromTheListOrFromAPush() throws Exception {
        signIn(ANN);
        // TYPE 1 with Bo as the only invitee: assertShowsDinner later expects Bo's row to read "No
        // answer", because nobody answers the invitation here.
        JSONObject created = post("/v1/Invitation/create", new JSONObject().put("TYPE", 1).put("WHAT", "Dinner")
                .put("MEMO", "Bring cake").put("INVITEES", new JSONArray().put(new JSONObject()
                        .put("TO_TYPE", "E").put("TO_ID", BO).put("NAME", "Bo")))
                .put("EVENTS", new JSONArray().put(new JSONObject().put("START_DTM", "today+1T19:00").put("END_DTM", "today+1T21:00")
                        .put("LOCATION", new JSONObject().put("NAME", "Noodle Bar").put("ADDR", "5 Pine St")))),
                new String[]{ANN, new CommonPreferenceManager(app).getKToken()});
        // Must run before stored(), which reads only the local DB and throws if the event has not
        // arrived there.
        syncLocalStore();

        // From the home list or the day view, with the stored entry.
        Activity fromList = Robolectric.buildActivity(ConfirmedEventDetailActivity.class,
                CalendarDayViewActivity.getEventDetailIntent(app, stored("Dinner"))).setup().get();
        assertShowsDinner(fromList);

        // From the "on my way" notification, with the event id only.
        PushEntry push = new PushEntry();
        // The push carries only the first id of EVENT_IDS, as a string, and the INVITATION_ID from
        // the create response, so the activity has to load the title, place, invitees and memo
        // itself.
        push.setEventId(String.valueOf(created.getJSONArray("EVENT_IDS").getInt(0)));
        push.setInvitationId(created.getInt("INVITATION_ID"));
        assertShowsDinner(Robolectric.buildActivity(ConfirmedEventDetailActivity.class,
                new Intent(app, ConfirmedEventDetailActivity.class).putExtra("PUSH_ENTRY", push)).setup().get());
    }

    @Test
    public void onlyEventsThatMayChangeOfferEdit() throws Exception {
        signIn(ANN);
        syncLocalStore();
        Activity dentist = open(stored("Dentist"));
        // The editor intent is taken from the started-activity queue rather than run.
        dentist.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(dentist).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
        // The default of true makes a missing extra fail the check, so the extra must be present
        // and false.
        assertFalse(edit.getBooleanExtra("fromNormalCalendar", true));

        // An occurrence of a repeating Google event is locked.
        assertEquals(View.GONE, open(stored("Team sync")).findViewById(R.id.edit_button).getVisibility());
    }

    private Activity open(EventDataEntry entry) {
        return Robolectric.buildActivity(ConfirmedEventDetailActivity.class,
                CalendarDayViewActivity.getEventDetailIntent(app, entry)).setup().get();
    }

    /**
     * Scans seven days from now, with both bounds passed as millisecond strings, and returns the
     * first entry whose title matches exactly. An event earlier than now or later than a week
     * ahead is not found, and the AssertionError names the missing title.
     */
    private EventDataEntry stored(String title) {
        DateTime now = new DateTime();
        for (EventDataEntry e : app.getLocalDBManager().rangeQuery(String.valueOf(now.getMillis()),
                String.valueOf(now.plusDays(7).getMillis()))) {
            if (e.getTitle().equals(title)) return e;
        }
        throw new AssertionError("not stored: " + title);
    }

    private static void assertShowsDinner(Activity detail) {
        assertEquals("Dinner", text(detail, R.id.confirmed_what));
        // The date part depends on the day the test runs, so only the 12-hour clock times are
        // matched. Passing the text as the message shows the actual value when the match fails.
        assertTrue(text(detail, R.id.confirmed_date_time), text(detail, R.id.confirmed_date_time).matches(".*, 7:00 PM - .*, 9:00 PM"));
        // Place name and address, joined by a newline.
        assertEquals("Noodle Bar\n5 Pine St", text(detail, R.id.confirmed_place));
        assertEquals("Bo - No answer", text(detail, R.id.confirmed_invitees));
        assertEquals("Bring cake", text(detail, R.id.confirmed_memo));
        // ANN created Dinner, so its detail must offer edit whichever way it was opened.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.edit_button).getVisibility());
    }

    /**
     * The cast assumes every id passed here is a TextView; any other view throws
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
