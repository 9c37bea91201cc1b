/*
 * Tests CalendarSyncManager against the test server. Events and invitations are posted with ANN's
 * id and token, then the manager is driven as the main screen would drive it, and the local store
 * is read through LocalDBManager. Reads go through rangeQuery over the seven days from now, with
 * bounds passed as millisecond strings, so only events overlapping that window count. The tests
 * cover paging plus deletions on a later sync, an event spanning the window against a moved
 * recurring occurrence, and a 300-character invitee name.
 */
package tm.kono.assistant.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import tm.kono.assistant.AppTestSupport;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.SyncCalendarDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class CalendarSyncManagerTest extends AppTestSupport {

    @Test
    public void syncFillsTheStorePageByPageAndTakesDeletionsOnTheNextSync() throws Exception {
        signIn(ANN);
        String[] ann = {ANN, new CommonPreferenceManager(app).getKToken()};
        // With the seed's three, the server holds more Google events than one page.
        for (int i = 0; i < CalendarSyncManager.EVENT_LIST_SYNC_AMOUNT; i++) {
            post("/v1/GoogleCalendar/Event/set", new JSONObject().put("id", "x" + i).put("CAL_ID", ANN)
                    .put("WHAT", "Extra").put("START_DTM", "today+3T08:00").put("END_DTM", "today+3T09:00"), ann);
        }
        // The response's EVENT_IDS gives the id used to delete Lunch later.
        JSONObject lunch = post("/v1/Invitation/create", new JSONObject().put("TYPE", 0).put("WHAT", "Lunch")
                .put("EVENTS", new JSONArray().put(new JSONObject()
                        .put("START_DTM", "today+1T12:00").put("END_DTM", "today+1T13:00"))), ann);

        // As MainActivity: tokens from the store, the worker queue, then the regular sync.
        CalendarSyncManager sync = app.getCalendarSyncManager();
        sync.onRestoreLastSyncTokenToPreference();
        sync.onStart();
        syncLocalStore();

        LocalDBManager store = app.getLocalDBManager();
        List<String> calendars = new ArrayList<>();
        for (SyncCalendarDataEntry c : store.getCalendarList()) {
            calendars.add(c.getTitle());
        }
        assertTrue(calendars.contains("Ann Lee") && calendars.contains("Holidays"));
        List<String> titles = titles(store);
        // All EVENT_LIST_SYNC_AMOUNT extras must be stored, which needs pages beyond the first to
        // have been read.
        assertEquals(CalendarSyncManager.EVENT_LIST_SYNC_AMOUNT, count(titles, "Extra"));
        assertTrue(titles.contains("Dentist") && titles.contains("Lunch"));

        // The next sync asks for changes since the stored tokens; deletions come as DELETED.
        post("/v1/GoogleCalendar/Event/delete", new JSONObject().put("id", "x0").put("CAL_ID", ANN), ann);
        // Deletes Lunch by its first EVENT_IDS entry, sent as a string ID.
        post("/v1/Event/delete", new JSONObject().put("ID", String.valueOf(lunch.getJSONArray("EVENT_IDS").getInt(0))), ann);
        syncLocalStore();
        sync.onPause();

        titles = titles(store);
        // Only x0 is gone: the count drops by exactly one, and Dentist remains.
        assertEquals(CalendarSyncManager.EVENT_LIST_SYNC_AMOUNT - 1, count(titles, "Extra"));
        assertFalse(titles.contains("Lunch"));
        assertTrue(titles.contains("Dentist"));
    }

    @Test
    public void weekShowsAnEventSpanningItAndNotAnOccurrenceMovedOut() throws Exception {
        signIn(ANN);
        String[] ann = {ANN, new CommonPreferenceManager(app).getKToken()};
        // Trip runs from three days ago to day 12, so it covers the whole query window without
        // starting or ending in it.
        post("/v1/GoogleCalendar/Event/set", new JSONObject().put("id", "trip").put("CAL_ID", ANN).put("WHAT", "Trip")
                .put("START_DTM", "today-3T08:00").put("END_DTM", "today+12T20:00"), ann);
        // The seed's weekly "Team sync" of day 2 moved to day 20, in another week.
        post("/v1/GoogleCalendar/Event/set", new JSONObject().put("id", "ann-g2-moved").put("CAL_ID", ANN)
                .put("WHAT", "Team sync").put("START_DTM", "today+20T15:00").put("END_DTM", "today+20T15:30")
                .put("RECURRING_GEVENT_ID", "ann-g2").put("ORIGINAL_START_DTM", "today+2T09:00"), ann);
        syncLocalStore();

        List<String> week = titles(app.getLocalDBManager());
        assertTrue(week.contains("Trip"));
        // Within the window the weekly series has only its day-2 occurrence; that occurrence moved
        // to day 20, outside the window, so Team sync must be absent.
        assertFalse(week.contains("Team sync"));
    }

    @Test
    public void inviteeWithALongNameLeavesTheOtherInviteesIntact() throws Exception {
        signIn(ANN);
        // Twelve copies of a 25-character phrase make a 300-character name.
        String club = "Springfield reading club ".repeat(12);
        post("/v1/Invitation/create", new JSONObject().put("TYPE", 0).put("WHAT", "Book talk")
                .put("INVITEES", new JSONArray().put(new JSONObject().put("TO_TYPE", "E").put("TO_ID", "club@example.com").put("NAME", club))
                        .put(new JSONObject().put("TO_TYPE", "E").put("TO_ID", BO).put("NAME", "Bo Kim")))
                .put("EVENTS", new JSONArray().put(new JSONObject()
                        .put("START_DTM", "today+1T18:00").put("END_DTM", "today+1T19:00"))),
                new String[]{ANN, new CommonPreferenceManager(app).getKToken()});
        syncLocalStore();

        DateTime now = new DateTime();
        // findFirst().get() throws NoSuchElementException if Book talk did not sync into the next
        // seven days.
        EventDataEntry talk = app.getLocalDBManager().rangeQuery(String.valueOf(now.getMillis()),
                String.valueOf(now.plusDays(7).getMillis())).stream().filter(e -> e.getTitle().equals("Book talk")).findFirst().get();
        assertEquals(2, talk.getInviteeEntries().size());
        // The stored name may be cut short, so only a prefix match is required. The second invitee
        // must keep both its id and its full name.
        assertTrue(club.startsWith(talk.getInviteeEntries().get(0).getName()));
        assertEquals(BO, talk.getInviteeEntries().get(1).getToId());
        assertEquals("Bo Kim", talk.getInviteeEntries().get(1).getName());
    }

    /**
     * Titles of all stored events overlapping now to now plus seven days, with the bounds given as
     * epoch milliseconds in strings.
     */
    private static List<String> titles(LocalDBManager store) {
        DateTime now = new DateTime();
        List<String> titles = new ArrayList<>();
        for (EventDataEntry e : store.rangeQuery(String.valueOf(now.getMillis()), String.valueOf(now.plusDays(7).getMillis()))) {
            titles.add(e.getTitle());
        }
        return titles;
    }

    /**
     * Counts exact matches, so each duplicate of a title counts once.
     */
    private static int count(List<String> titles, String title) {
        int n = 0;
        for (String t : titles) {
            if (t.equals(title)) n++;
        }
        return n;
    }
}
