/*
 * Walks a contact from the Google contacts feed into a new event's invitees. ContactUpdateService
 * is started, and the test polls Realm until a contact with given name Cy is stored. The day
 * view's add button then opens EventEditActivity, whose who row starts WhoSearchActivity for a
 * result. Typing into the completion field filters the list, and the contact row is clicked and
 * saved. The picker's result, carried in the WhoList extra, is delivered back to the edit screen
 * under the same request intent.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import io.realm.Realm;
import tm.kono.assistant.custom.CustomCompletionView;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.model.realm.Contact;
import tm.kono.assistant.service.ContactUpdateService;
import tm.kono.assistant.util.CommonPreferenceManager;

public class WhoSearchActivityTest extends AppTestSupport {

    @Test
    public void contactFoundByNameBecomesTheInviteeOfTheEvent() throws Exception {
        signIn(ANN);
        cacheWhatCodes();
        // The contacts screen reads what ContactUpdateService stored from the Google contacts feed.
        Robolectric.buildService(ContactUpdateService.class,
                new Intent().putExtra("command", ContactUpdateService.class.getName())).create().startCommand(0, 1);
        // Polls the stored Contact rows for given name Cy, since the service stores them
        // asynchronously and the search below would otherwise find nothing.
        waitFor(() -> {
            for (Contact contact : Realm.getInstance(app).where(Contact.class).findAll()) {
                if (contact.getGivenName().equals("Cy")) return true;
            }
            return false;
        });

        CalendarDayViewActivity day = Robolectric.buildActivity(CalendarDayViewActivity.class).setup().get();
        day.findViewById(R.id.add_button_layout).performClick();
        EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class,
                shadowOf(day).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.who_layout).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        WhoSearchActivity who = Robolectric.buildActivity(WhoSearchActivity.class, request).setup().get();

        CustomCompletionView field = who.findViewById(R.id.input_field);
        // The lowercase cy must still match the contact named Cy.
        field.append("cy");
        ListView list = who.findViewById(R.id.listview);
        // The typed text itself, then the contact whose name starts with it.
        assertEquals("cy@example.com", ((WhatWhoEntry) list.getAdapter().getItem(1)).getEmail());
        // Its Google contacts photo is asked for with one bearer token.
        View row = list.getAdapter().getView(1, null, list);
        // Row 1's who_image_1 is loaded with exactly one Bearer prefix on the Google access token.
        assertEquals("Bearer " + new CommonPreferenceManager(app).getGoogleAccessToken(), UserDetailDialogTest.authorization(row.findViewById(R.id.who_image_1)));
        shadowOf(list).performItemClick(1);
        // Runs the main-looper work the item click posted, so the selection is in place before
        // save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        who.findViewById(R.id.save_button).performClick();

        ShadowActivity picker = shadowOf(who);
        ArrayList<WhatWhoEntry> chosen = (ArrayList<WhatWhoEntry>) picker.getResultIntent().getSerializableExtra("WhoList");
        // Exactly one invitee comes back, the clicked contact, so the typed-text row is not
        // included.
        assertEquals(1, chosen.size());
        assertEquals("cy@example.com", chosen.get(0).getEmail());
        shadowOf(edit).receiveResult(request, picker.getResultCode(), picker.getResultIntent());
        // The edit screen shows the invitee by given name.
        assertEquals("Cy", ((TextView) edit.findViewById(R.id.who_text)).getText().toString());
    }
}
