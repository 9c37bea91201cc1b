/*
 * Checks InvitationActivity's contact loading for a signed-in ANN. On success the loaded list is
 * non-empty and begins with a contact whose given name is Bo. When the Google request fails, the
 * loading dialog must still close.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import tm.kono.assistant.model.entry.ContactEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class InvitationActivityTest extends AppTestSupport {

    @Test
    public void loadsTheGoogleContactsAndClosesTheLoadingDialog() throws Exception {
        signIn(ANN);
        InvitationActivity invitation = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        // Taken straight after setup, the latest dialog is the one the activity showed while it
        // loads contacts.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // The loaded list is read from the private field mContactEntryList by reflection, since
        // the test checks data rather than rows.
        ArrayList<ContactEntry> contacts = ReflectionHelpers.getField(invitation, "mContactEntryList");
        assertFalse(contacts.isEmpty());
        assertEquals("Bo", contacts.get(0).getGivenName());
    }

    @Test
    public void aFailedGoogleRequestStillClosesTheLoadingDialog() throws Exception {
        signIn(ANN);
        // Overwrites the stored Google access token with an unusable value, so the contacts
        // request fails.
        new CommonPreferenceManager(app).setGoogleAccessToken("expired");
        Robolectric.buildActivity(InvitationActivity.class).setup();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Returning from waitFor is the whole check: the dialog is dismissed on the failure path
        // as well.
        waitFor(() -> !loading.isShowing());
    }
}
