/*
 * Drives the invitee side of a synced invitation through Robolectric. ANN signs in and BO is
 * registered, then an invitation from BO with a given number of times is opened in
 * UnconfirmedInviteeEventDetailActivity. ANN's choices are made by clicking rows and buttons. Each
 * test then reads the candidates back with BO's credentials and checks the ANSWER, Y or N, held by
 * ANN's invitee entry for each time. The last test checks the bearer header on the inviter's
 * picture request instead.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static tm.kono.assistant.UnconfirmedEventDetailActivityTest.candidates;
import static tm.kono.assistant.UnconfirmedEventDetailActivityTest.loadedList;
import static tm.kono.assistant.UnconfirmedEventDetailActivityTest.syncedInvitation;
import static tm.kono.assistant.UnconfirmedEventDetailActivityTest.waitUntilClosed;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import tm.kono.assistant.util.CommonPreferenceManager;

public class UnconfirmedInviteeEventDetailActivityTest extends AppTestSupport {

    /**
     * Reads the ANSWER of the first INVITEES entry of event i, which these tests take to be ANN's;
     * a missing key or index throws JSONException rather than giving null.
     */
    private static String annsAnswer(JSONArray events, int i) throws Exception {
        return events.getJSONObject(i).getJSONArray("INVITEES").getJSONObject(0).getString("ANSWER");
    }

    @Test
    public void inviteeAcceptsTheCheckedTimes() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        Intent open = syncedInvitation(this, bo, ANN, 3);
        // Checks that the synced invitation routes to the invitee screen before building that
        // screen from the same intent.
        assertEquals(UnconfirmedInviteeEventDetailActivity.class.getName(), open.getComponent().getClassName());
        UnconfirmedInviteeEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedInviteeEventDetailActivity.class, open).setup().get();
        ListView list = loadedList(screen, 3);
        assertEquals("Bo Kim", ((TextView) screen.findViewById(R.id.inviter_name)).getText().toString());

        // Accepting the first and the last of three times.
        RecommendSuggest2ListActivityTest.row(list, 0).findViewById(R.id.select_button_layout).performClick();
        RecommendSuggest2ListActivityTest.row(list, 2).findViewById(R.id.select_button_layout).performClick();
        screen.findViewById(R.id.confirm_button_layout).performClick();
        waitUntilClosed(screen);

        // Rows 0 and 2 were selected, so the expected answers by index are Y, N, Y; the untouched
        // middle time is stored as N.
        JSONArray events = candidates(this, open, bo);
        assertEquals("Y", annsAnswer(events, 0));
        assertEquals("N", annsAnswer(events, 1));
        assertEquals("Y", annsAnswer(events, 2));
    }

    @Test
    public void inviteeDeniesAll() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        Intent open = syncedInvitation(this, bo, ANN, 2);
        UnconfirmedInviteeEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedInviteeEventDetailActivity.class, open).setup().get();
        ListView list = loadedList(screen, 2);

        // With two times, position 2 is the row after both. Its lower_button alone closes the
        // screen, with no press of confirm_button_layout, and both answers become N.
        RecommendSuggest2ListActivityTest.row(list, 2).findViewById(R.id.lower_button).performClick();
        waitUntilClosed(screen);

        JSONArray events = candidates(this, open, bo);
        assertEquals("N", annsAnswer(events, 0));
        assertEquals("N", annsAnswer(events, 1));
        // The same candidates query, asked with ANN's own id and token, returns an empty array
        // once every time is denied.
        assertEquals(0, candidates(this, open, new String[]{ANN, new CommonPreferenceManager(app).getKToken()}).length());
    }

    @Test
    public void aRecycledRowLeavesTheOtherRowsAnswer() throws Exception {
        signIn(ANN);
        String[] bo = registerOther(BO);
        Intent open = syncedInvitation(this, bo, ANN, 2);
        UnconfirmedInviteeEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedInviteeEventDetailActivity.class, open).setup().get();
        ListView list = loadedList(screen, 2);

        // Ann takes the first time; as the list scrolls, it hands that row's view to the second time.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.select_button_layout).performClick();
        // Passing row as convertView rebinds the same view to position 1, as a scrolling ListView
        // would. The asserts require that this rebinding neither carries the selection to time 1
        // nor clears it from time 0.
        list.getAdapter().getView(1, row, list);
        screen.findViewById(R.id.confirm_button_layout).performClick();
        waitUntilClosed(screen);

        JSONArray events = candidates(this, open, bo);
        assertEquals("Y", annsAnswer(events, 0));
        assertEquals("N", annsAnswer(events, 1));
    }

    @Test
    public void theInvitersGooglePictureIsFetchedWithOneBearerToken() throws Exception {
        signIn(ANN);
        // The contacts provider is set up before importContacts so that the import has device
        // contacts to read.
        Robolectric.setupContentProvider(ContactUpdateServiceTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        ContactUpdateServiceTest.importContacts();
        Intent open = syncedInvitation(this, registerOther(BO), ANN, 1);
        UnconfirmedInviteeEventDetailActivity screen = Robolectric.buildActivity(UnconfirmedInviteeEventDetailActivity.class, open).setup().get();
        loadedList(screen, 1);
        // The header must be exactly one "Bearer " followed by the stored Google access token; a
        // doubled or missing prefix fails.
        assertEquals("Bearer " + new CommonPreferenceManager(app).getGoogleAccessToken(),
                UserDetailDialogTest.authorization(screen.findViewById(R.id.who_image)));
    }
}
