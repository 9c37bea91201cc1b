/*
 * Follows a push through the screens it opens. openPush signs Ann in, builds IntroActivity with a
 * PUSH_ENTRY extra, then builds each activity from the intent its predecessor started, until
 * NotificationActivity starts the final screen. One test checks that an invitation push opens the
 * invitee detail for that invitation. Another checks that an action type routes a late push to
 * SendLateMessageActivity, and that an invitation the server lacks gives a toast and no screen.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.PushEntry;

/** A push opens IntroActivity with its extras; sign-in passes them to MainActivity, which hands them to NotificationActivity. */
public class PushTest extends AppTestSupport {

    /**
     * Unlike the chooser-skipping helper in IntroActivityTest, this takes the first intent
     * started, whatever its class.
     */
    private static Intent waitForStart(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Ann, signed in, opens the push; returns the screen NotificationActivity then starts. */
    private Intent openPush(PushEntry entry, String actionType) throws Exception {
        signIn(ANN);
        // Records ANN as the chosen account so IntroActivity goes straight on, with no chooser.
        app.getSharedPreferences("gms_stand_in", 0).edit().putString("account", ANN).commit();
        // CONTENT_INTENT is true exactly when no action type is given, and ACTIOIN_TYPE is set
        // only otherwise.
        Intent push = new Intent(app, IntroActivity.class).putExtra("PUSH_ENTRY", entry).putExtra("CONTENT_INTENT", actionType == null);
        if (actionType != null) push.putExtra("ACTIOIN_TYPE", actionType);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, push).setup().get();
        Intent toMain = waitForStart(intro);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // MainActivity starts NotificationActivity during setup itself, so the intent is read
        // without waiting.
        Intent toNotifications = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), toNotifications.getComponent().getClassName());
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, toNotifications).setup().get();
        return waitForStart(notifications);
    }

    @Test
    public void invitationPushOpensTheInviteeScreen() throws Exception {
        JSONObject slot = new JSONObject().put("START_DTM", "today+1T12:00").put("END_DTM", "today+1T13:00");
        // Bo creates the invitation, his credentials coming straight from registerOther.
        JSONObject created = post("/v1/Invitation/create", new JSONObject().put("TYPE", 2).put("WHAT", "Lunch")
                .put("INVITEES", new JSONArray().put(new JSONObject().put("TO_ID", ANN).put("TO_TYPE", "E")))
                .put("EVENTS", new JSONArray().put(slot)), registerOther(BO));
        PushEntry entry = new PushEntry();
        entry.setSeq(7);
        entry.setHandler(PushEntry.HANDLER_INVITATION_01);
        entry.setInvitationId(created.getInt("INVITATION_ID"));

        Intent screen = openPush(entry, null);
        assertEquals(UnconfirmedInviteeEventDetailActivity.class.getName(), screen.getComponent().getClassName());
        // The invitee screen must carry the invitation the push named.
        assertEquals(created.getInt("INVITATION_ID"), ((EventDataEntry) screen.getSerializableExtra("EventDataEntry")).getInvitationId());
    }

    @Test
    public void actionButtonPicksTheScreenAndAGoneInvitationIsSaid() throws Exception {
        PushEntry late = new PushEntry();
        late.setHandler(PushEntry.HANDLER_LATE_01);
        late.setEventId("17");
        // With ACTION_5 the late push leads to SendLateMessageActivity, and its PUSH_ENTRY keeps
        // event id 17.
        Intent screen = openPush(late, PushEntry.ACTION_5);
        assertEquals(SendLateMessageActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("17", ((PushEntry) screen.getSerializableExtra("PUSH_ENTRY")).getEventId());

        // An invitation the server no longer has: a toast, no screen.
        PushEntry gone = new PushEntry();
        gone.setHandler(PushEntry.HANDLER_INVITATION_01);
        gone.setInvitationId(99);
        // Built directly with the push entry, skipping IntroActivity and MainActivity, since only
        // NotificationActivity's lookup is under test.
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("PUSH_ENTRY", gone)).setup().get();
        waitFor(() -> app.getString(R.string.already_deleted_invitation).equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, no screen has been queued.
        assertNull(shadowOf(notifications).getNextStartedActivity());
    }
}
