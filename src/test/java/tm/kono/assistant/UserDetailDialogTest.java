/*
 * Tests UserDetailDialog, the contact card, in two ways. In the first, it is reached from the app:
 * an invitation ANN sends BO is opened from the main event list into the pending event screen,
 * where clicking the invitee's picture shows the card. In the second, it is built directly around
 * a WhatWhoEntry on a bare Activity. The dial, message and mail buttons are checked by the intents
 * the host activity starts, with fake apps registered in the shadow package manager so that
 * implicit intents resolve. The static authorization helper is shared with the other screen tests
 * to read the header of a Glide image request.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.dialog.UserDetailDialog;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class UserDetailDialogTest extends AppTestSupport {

    /** An app on the device that handles action on scheme: URIs. */
    private void install(String action, String scheme) throws Exception {
        // Builds a fake component from the scheme, e.g. "tel" gives
        // com.example.tel/com.example.tel.Main; the local app hides the field, hence this.app
        // below.
        ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents given to startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Linear scan for the first item whose title equals title. Returns -1 while the adapter is
     * still null or holds no such item, which lets waitFor poll it. Every item is cast to
     * EventDataEntry, so any other item type throws ClassCastException.
     */
    private static int position(ListAdapter adapter, String title) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (((EventDataEntry) adapter.getItem(i)).getTitle().equals(title)) return i;
        return -1;
    }

    /** The Authorization header of the Glide request loading into image. */
    static String authorization(View image) {
        // Reads the private field model off the view's tag by reflection. This expects the tag to
        // be the Glide request and its model a GlideUrl; otherwise the lookup or the cast throws.
        GlideUrl url = ReflectionHelpers.getField(image.getTag(), "model");
        // Null when the request carried no Authorization header.
        return url.getHeaders().get("Authorization");
    }

    @Test
    public void inviteeCardCallsTextsAndMailsFromTheContacts() throws Exception {
        signIn(ANN);
        Robolectric.setupContentProvider(ContactUpdateServiceTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        JSONObject slot = new JSONObject().put("START_DTM", "today+1T12:00").put("END_DTM", "today+1T13:00");
        // An invitation of TYPE 2 from ANN with BO as an email invitee (TO_TYPE "E") and a single
        // one-hour slot.
        post("/v1/Invitation/create", new JSONObject().put("TYPE", 2).put("WHAT", "Lunch")
                .put("INVITEES", new JSONArray().put(new JSONObject().put("TO_ID", BO).put("TO_TYPE", "E")))
                .put("EVENTS", new JSONArray().put(slot)), new String[]{ANN, new CommonPreferenceManager(app).getKToken()});
        MainActivity home = ContactUpdateServiceTest.importContacts();
        StickyListHeadersListView list = home.findViewById(R.id.event_list);
        // The event list fills asynchronously, so the test polls until Lunch is present before
        // clicking its position on the wrapped ListView.
        waitFor(() -> position(list.getAdapter(), "Lunch") >= 0);
        list.getWrappedList().performItemClick(null, position(list.getAdapter(), "Lunch"), 0);
        UnconfirmedEventDetailActivity pending = Robolectric.buildActivity(UnconfirmedEventDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView slots = pending.findViewById(R.id.unconfirmed_listview);
        waitFor(() -> slots.getAdapter().getCount() > 1);  // the slot and the footer
        // Position 0 is the slot row; clicking its who_image opens the card that getLatestDialog
        // returns below.
        slots.getAdapter().getView(0, null, slots).findViewById(R.id.who_image).performClick();

        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Bo", text(card, R.id.name));
        assertEquals(BO, text(card, R.id.email_address));
        // Handlers for tel and mailto are installed before the clicks. The number expected below
        // comes from the device contacts, since the invitation carries only BO's address.
        install(Intent.ACTION_DIAL, "tel");
        install(Intent.ACTION_SENDTO, "mailto");
        card.findViewById(R.id.dial_button).performClick();
        Intent dial = shadowOf(pending).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0102", dial.getDataString());
        card.findViewById(R.id.message_button).performClick();
        Intent sms = shadowOf(pending).getNextStartedActivity();
        // The message button sends the number as the address extra of an intent typed
        // vnd.android-dir/mms-sms, not as data.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+1 555 0102", sms.getStringExtra("address"));
        card.findViewById(R.id.mail_button).performClick();
        assertEquals("mailto:" + BO, shadowOf(pending).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAPhoneOnlyMailIsOfferedAndOnlyWithAMailApp() {
        // A card around an entry with names and email but no phone number, and with no mailto app
        // installed, so none of the three buttons may start an activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WhatWhoEntry cy = new WhatWhoEntry();
        cy.setInviteeFirstName("Cy");
        cy.setInviteeLastName("Park");
        cy.setEmail("cy@example.com");
        UserDetailDialog card = new UserDetailDialog(host, cy);
        card.show();
        // First and last names are joined with one space.
        assertEquals("Cy Park", text(card, R.id.name));
        card.findViewById(R.id.dial_button).performClick();
        card.findViewById(R.id.message_button).performClick();
        card.findViewById(R.id.mail_button).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aGoogleContactsPictureIsFetchedWithOneBearerToken() throws Exception {
        signIn(ANN);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WhatWhoEntry bo = new WhatWhoEntry();
        // Contact data type 0 with a profile URI is the case expected to load the picture with the
        // Google access token as a bearer header.
        bo.setContactDataType(0);
        bo.setProfileUri("https://photos.example/photo/contact-1.png");
        UserDetailDialog card = new UserDetailDialog(host, bo);
        card.show();
        assertEquals("Bearer " + new CommonPreferenceManager(app).getGoogleAccessToken(), authorization(card.findViewById(R.id.who_image)));
    }
}
