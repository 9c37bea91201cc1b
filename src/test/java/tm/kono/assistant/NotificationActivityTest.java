/*
 * Runs NotificationActivity against the test server. Bo, registered with registerOther, creates
 * invitations for Ann through post. Home syncs them, and the bell opens the list. The tests check
 * that opening the list marks its notifications read on the server, that swipe refresh brings in a
 * new one, and that update broadcasts reload the list without duplicates. They also check that the
 * ListView keeps in step when the server is stopped. The action buttons that send on-my-way and
 * late messages are checked by reading Bo's notifications back from the server with notes.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.Notification;
import tm.kono.assistant.model.entry.PushEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

/** Notifications arise on the server from Bo's invitations and from its reminders for events near now. */
public class NotificationActivityTest extends AppTestSupport {

    /**
     * Bo's credentials from registerOther, set by each test before boInvitesAnn posts as Bo and
     * notes(bo) reads his notifications.
     */
    private String[] bo;

    /** Bo, straight on the server, asks Ann (type 2) or adds her (type 1) to an hour from start. */
    private int boInvitesAnn(int type, String what, OffsetDateTime start) throws Exception {
        // Dropping fractions of a second makes toString give whole seconds, for example
        // 10:30:15.123+09:00 becomes 10:30:15+09:00.
        start = start.truncatedTo(ChronoUnit.SECONDS);
        JSONObject slot = new JSONObject().put("START_DTM", start.toString()).put("END_DTM", start.plusHours(1).toString());
        // Ann is the only invitee, addressed with TO_TYPE E, and the server's INVITATION_ID is
        // returned for later checks.
        return post("/v1/Invitation/create", new JSONObject().put("TYPE", type).put("WHAT", what)
                .put("INVITEES", new JSONArray().put(new JSONObject().put("TO_ID", ANN).put("TO_TYPE", "E")))
                .put("EVENTS", new JSONArray().put(slot)), bo).getInt("INVITATION_ID");
    }

    /** Home syncs the invitation, then its bell opens the list; waits for count rows. */
    private NotificationActivity openFromHome(int invitationId, int count) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the sync has said it is done, no reload will empty the list while a test reads it.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "tm.kono.assistant.intent_action_event_update".equals(i.getAction())));
        // The invitation must already be in the local database before the bell is tapped, or the
        // list could open empty.
        assertTrue(app.getLocalDBManager().invitationExist(invitationId));
        main.findViewById(R.id.menu_notification).performClick();
        // The notification screen is built from the intent that the bell click queued, as the
        // system would start it.
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits for exactly count rows. A test expecting a reminder passes 2.
        waitFor(() -> list(screen).getAdapter().getCount() == count);
        return screen;
    }

    private static ListView list(NotificationActivity screen) {
        return screen.findViewById(R.id.listview);
    }

    private static Notification item(NotificationActivity screen, int position) {
        return (Notification) list(screen).getAdapter().getItem(position);
    }

    private static View row(NotificationActivity screen, int position) {
        // A null convertView makes the adapter inflate a fresh row each call, so buttons are read
        // from a row not attached to the list.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** The user's notifications on the server, as JSON text. */
    private String notes(String[] user) {
        try {
            return post("/v1/Notification/getRecent", new JSONObject(), user).getJSONArray("NOTIFICATIONS").toString();
        } catch (Exception e) {
            // Checked exceptions are wrapped in an AssertionError so that notes can be called
            // inside the lambdas passed to waitFor.
            throw new AssertionError(e);
        }
    }

    @Test
    public void listIsMarkedReadRefreshedAndOpensTheInvitation() throws Exception {
        signIn(ANN);
        bo = registerOther(BO);
        int lunch = boInvitesAnn(2, "Lunch", OffsetDateTime.now().plusDays(1));
        NotificationActivity screen = openFromHome(lunch, 1);
        assertEquals("Bo Kim invited you to Lunch", item(screen, 0).getMessage());
        String[] ann = {ANN, new CommonPreferenceManager(app).getKToken()};
        // Opening the list marks the notifications read on the server, so none may still carry
        // READ_FLAG false.
        waitFor(() -> !notes(ann).contains("\"READ_FLAG\":false"));

        boInvitesAnn(2, "Dinner", OffsetDateTime.now().plusDays(2));
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_refresh_layout);
        // Gets the refresh listener by reflection and calls onRefresh, as a swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> list(screen).getAdapter().getCount() == 2);
        // The newer Dinner invitation sorts first and is unread, while the earlier Lunch keeps the
        // read flag it got on opening.
        assertEquals("Bo Kim invited you to Dinner", item(screen, 0).getMessage());
        assertFalse(item(screen, 0).isReadFlag());
        assertTrue(item(screen, 1).isReadFlag());

        // Position 1 is Lunch, so the invitee detail must carry the lunch invitation id.
        list(screen).performItemClick(null, 1, 0);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(UnconfirmedInviteeEventDetailActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(lunch, ((EventDataEntry) started[0].getSerializableExtra("EventDataEntry")).getInvitationId());
    }

    @Test
    public void updateBroadcastsReloadTheListOnceAndKeepItInStep() throws Exception {
        signIn(ANN);
        bo = registerOther(BO);
        NotificationActivity screen = openFromHome(boInvitesAnn(2, "Lunch", OffsetDateTime.now().plusDays(1)), 1);
        // Two update broadcasts sent one after the other, each of which may start a reload.
        app.sendBroadcast(new Intent("tm.kono.assistant.intent_action_event_update"));
        app.sendBroadcast(new Intent("tm.kono.assistant.intent_action_badgeup_update"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both answers arrive before the main thread takes either.
        Thread.sleep(500);
        // Runs the main looper 25 times with 20 ms between, so both reload answers are handled.
        // One row at the end shows the two reloads did not stack their results.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list(screen).getAdapter().getCount());

        // Offline, a broadcast empties the list, and the ListView must hear of it.
        server.stop();
        app.sendBroadcast(new Intent("tm.kono.assistant.intent_action_badgeup_update"));
        waitFor(() -> !screen.isShowingProgressDialog());
        // The adapter and the ListView agree on the count only if the emptied adapter told the
        // ListView of the change.
        assertEquals(list(screen).getAdapter().getCount(), list(screen).getCount());
    }

    @Test
    public void onMyWayTellsBoAndOpensTheEvent() throws Exception {
        signIn(ANN);
        bo = registerOther(BO);
        // Type 1 adds Ann to a Coffee thirty minutes ahead. Home then shows Bo's added-you row
        // plus a reminder, which is why 2 rows are awaited.
        int coffee = boInvitesAnn(1, "Coffee", OffsetDateTime.now().plusMinutes(30));
        NotificationActivity screen = openFromHome(coffee, 2);
        // The reminder row is first and carries the on-my-way button at action_button_0.
        assertEquals("Time to leave for Coffee", item(screen, 0).getMessage());
        TextView onMyWay = row(screen, 0).findViewById(R.id.action_button_0);
        assertEquals(app.getString(R.string.notification_action_button_text_0), onMyWay.getText().toString());

        onMyWay.performClick();
        // The detail screen is built from the intent the button queued, and must show the same
        // event title.
        ConfirmedEventDetailActivity detail = Robolectric.buildActivity(ConfirmedEventDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Coffee", ((TextView) detail.findViewById(R.id.confirmed_what)).getText().toString());
        // Bo's server notifications must come to say that Ann is on the way.
        waitFor(() -> notes(bo).contains("Ann Lee is on the way to Coffee"));

        // Bo's "added you" row opens the same event from the local store.
        list(screen).performItemClick(null, 1, 0);
        EventDataEntry event = (EventDataEntry) shadowOf(screen).getNextStartedActivity().getSerializableExtra("EventDataEntry");
        assertEquals("Coffee", event.getTitle());
    }

    @Test
    public void lateRepliesTellBoHowLate() throws Exception {
        signIn(ANN);
        bo = registerOther(BO);
        // Coffee started ten minutes ago, so the reminder becomes the running-late message.
        int coffee = boInvitesAnn(1, "Coffee", OffsetDateTime.now().minusMinutes(10));
        NotificationActivity screen = openFromHome(coffee, 2);
        assertEquals("Coffee has started. Running late?", item(screen, 0).getMessage());
        View row = row(screen, 0);

        // Button 0 sends a fixed delay without a further screen: one toast, and Bo hears of 20
        // minutes.
        row.findViewById(R.id.action_button_0).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.message_has_been_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(notes(bo).contains("Ann Lee will be 20 minutes late for Coffee"));

        // Button 1 opens SendLateMessageActivity instead. Its row at position 1 sends 10 minutes,
        // which brings the second toast.
        row.findViewById(R.id.action_button_1).performClick();
        SendLateMessageActivity late = Robolectric.buildActivity(SendLateMessageActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((ListView) late.findViewById(R.id.send_late_message_listview)).performItemClick(null, 1, 0);
        waitFor(late::isFinishing);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(notes(bo).contains("Ann Lee will be 10 minutes late for Coffee"));
    }

    @Test
    public void aLateMessageForAGoneEventSaysItFailed() throws Exception {
        signIn(ANN);
        PushEntry gone = new PushEntry();
        // Event id 99 belongs to no event this test created, so the send fails.
        gone.setEventId("99");
        SendLateMessageActivity late = Robolectric.buildActivity(SendLateMessageActivity.class,
                new Intent(app, SendLateMessageActivity.class).putExtra("PUSH_ENTRY", gone)).setup().get();
        ((ListView) late.findViewById(R.id.send_late_message_listview)).performItemClick(null, 0, 0);
        // The activity finishes on failure too, and the failed-message toast is the last one
        // shown.
        waitFor(late::isFinishing);
        assertEquals(app.getString(R.string.send_late_message_failed), ShadowToast.getTextOfLatestToast());
    }
}
