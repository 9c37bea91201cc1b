/*
 * Robolectric tests for the screen where an unanswered RSVP invitation is viewed, confirmed or
 * cancelled. syncedInvitation creates the invitation directly on the server as the inviter, syncs
 * the signed-in user's local store, waits for the matching entry and returns the detail intent the
 * day view builds for it; candidates reads the remaining candidate times back from the server as
 * another user. loadedList waits for the rows plus footer, and waitUntilClosed advances the looper
 * until the screen finishes after its server call. The tests cover confirming one candidate, the
 * need for a choice before confirming, cancelling for everyone, and how a recycled row shows its
 * guests' answers and pictures.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class UnconfirmedEventDetailActivityTest extends AppTestSupport {

    /**
     * An RSVP invitation to lunch at candidate times on following days, made straight on the server; after a sync of the
     * signed-in user's store, the intent the day view builds for its entry.
     */
    static Intent syncedInvitation(AppTestSupport test, String[] inviter, String invitee, int times) throws Exception {
        // Candidates start at noon three days from now, truncated to the hour; each further one is
        // a day later and lasts an hour.
        OffsetDateTime noon = OffsetDateTime.now().plusDays(3).withHour(12).truncatedTo(ChronoUnit.HOURS);
        JSONArray events = new JSONArray();
        for (int i = 0; i < times; i++) {
            events.put(new JSONObject().put("START_DTM", noon.plusDays(i).toString()).put("END_DTM", noon.plusDays(i).plusHours(1).toString())
                    .put("ALL_DAY", false).put("LOCATION", new JSONObject().put("NAME", "Blue Cafe").put("ADDR", "3 Pine Rd")));
        }
        // One invitee, addressed by email as TO_TYPE E, and the given count of candidate events at
        // Blue Cafe.
        JSONObject body = new JSONObject().put("WHAT", "lunch").put("WHAT_CODE", 1).put("TYPE", 2).put("MESSAGE", "")
                .put("EVENTS", events).put("INVITEES", new JSONArray().put(new JSONObject().put("TO_TYPE", "E").put("TO_ID", invitee).put("NAME", invitee)));
        // Created as the inviter, whose id and token are passed in, not through the app.
        int id = test.post("/v1/Invitation/create", body, inviter).getInt("INVITATION_ID");
        // The signed-in user's store only holds the invitation after this sync.
        test.app.getCalendarSyncManager().regularSync();
        EventDataEntry[] found = new EventDataEntry[1];
        // The query window runs from now to 7 * 86,400,000 ms ahead, seven days, which holds
        // candidates on days three and four when times is 2.
        String from = String.valueOf(System.currentTimeMillis()), to = String.valueOf(System.currentTimeMillis() + 7 * 86400_000L);
        waitFor(() -> {
            // Matches on invitation id; if several entries match, the last one found is used.
            for (EventDataEntry e : test.app.getLocalDBManager().rangeQuery(from, to)) {
                if (e.getInvitationId() == id) found[0] = e;
            }
            return found[0] != null;
        });
        return CalendarDayViewActivity.getEventDetailIntent(test.app, found[0]);
    }

    static JSONArray candidates(AppTestSupport test, Intent screen, String[] asUser) throws Exception {
        // The invitation id comes from the entry serialized into the screen's intent.
        int id = ((EventDataEntry) screen.getSerializableExtra("EventDataEntry")).getInvitationId();
        return test.post("/v1/Invitation/query", new JSONObject().put("INVITATION_ID", id), asUser).getJSONArray("EVENTS");
    }

    static ListView loadedList(Activity screen, int times) {
        ListView list = screen.findViewById(R.id.unconfirmed_listview);
        // The candidate rows and the footer.
        waitFor(() -> list.getCount() == times + 1);
        // Runs whatever the load posted after the count was reached.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static void waitUntilClosed(Activity screen) {
        waitFor(() -> {
            // Advances 100 ms of looper time per check, so the server reply and any delay before
            // finishing can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
    }

    @Test
    public void inviterConfirmsOneCandidateForEveryone() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        // The inviter is the signed-in ANN with the token from preferences; BO is the invitee,
        // with two candidate times.
        Intent open = syncedInvitation(this, new String[]{ANN, new CommonPreferenceManager(app).getKToken()}, BO, 2);
        assertEquals(UnconfirmedEventDetailActivity.class.getName(), open.getComponent().getClassName());
        UnconfirmedEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedEventDetailActivity.class, open).setup().get();
        ListView list = loadedList(screen, 2);

        // With no header, position 1 is the second candidate; its id is kept to check it is the
        // one that survives.
        String chosen = ((EventDataEntry) list.getItemAtPosition(1)).getId();
        RecommendSuggest2ListActivityTest.row(list, 1).findViewById(R.id.select_button).performClick();
        screen.findViewById(R.id.confirm_button).performClick();
        waitUntilClosed(screen);

        JSONArray left = candidates(this, open, bo);
        // Confirming leaves only the chosen candidate, marked confirmed.
        assertEquals(1, left.length());
        assertEquals(chosen, left.getJSONObject(0).getString("id"));
        assertTrue(left.getJSONObject(0).getBoolean("CONFIRM_FLAG"));
    }

    @Test
    public void confirmNeedsAChoiceAndCancelDeletesTheInvitationForEveryone() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        Intent open = syncedInvitation(this, new String[]{ANN, new CommonPreferenceManager(app).getKToken()}, BO, 2);
        UnconfirmedEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedEventDetailActivity.class, open).setup().get();
        loadedList(screen, 2);

        screen.findViewById(R.id.confirm_button).performClick();
        // Confirm without a selection only shows a toast and keeps the screen open.
        assertEquals(app.getString(R.string.please_select_at_least_1_item), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.delete_button).performClick();
        // Deleting goes through its own dialog's delete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_event_delete_button).performClick();
        waitUntilClosed(screen);
        // Bo's query finds no candidates after the cancel.
        assertEquals(0, candidates(this, open, bo).length());
    }

    @Test
    public void aRecycledRowShowsItsOwnGuestsAnswersAndPictures() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        // Installs the contact test's provider under the contacts authority and imports its
        // contacts before the invitation is made.
        Robolectric.setupContentProvider(ContactUpdateServiceTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        ContactUpdateServiceTest.importContacts();
        Intent open = syncedInvitation(this, new String[]{ANN, new CommonPreferenceManager(app).getKToken()}, BO, 2);
        // Bo takes the first time only.
        post("/v1/Invitation/answer", new JSONObject().put("INVITATION_ID", ((EventDataEntry) open.getSerializableExtra("EventDataEntry")).getInvitationId())
                .put("EVENT_IDS", new JSONArray().put(candidates(this, open, bo).getJSONObject(0).getString("id"))), bo);
        UnconfirmedEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedEventDetailActivity.class, open).setup().get();
        ListView list = loadedList(screen, 2);

        // As the list scrolls, it hands the first row's view to the second time.
        View row = list.getAdapter().getView(0, null, list);
        // Full alpha: Bo took the first time.
        assertEquals(1f, row.findViewById(R.id.profile_layout).getAlpha(), 0f);
        row = list.getAdapter().getView(1, row, list);
        // 0.3 alpha: the reused row now reflects Bo not taking the second time, not the first
        // row's state.
        assertEquals(0.3f, row.findViewById(R.id.profile_layout).getAlpha(), 0f);
        // The guest picture request carries the stored Google access token as a Bearer
        // authorization.
        assertEquals("Bearer " + new CommonPreferenceManager(app).getGoogleAccessToken(),
                UserDetailDialogTest.authorization(row.findViewById(R.id.who_image)));
    }
}
