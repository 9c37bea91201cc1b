/*
 * Robolectric tests for the settings screen: signing out, the single-choice settings, the link to
 * the calendar list, and the home and work addresses kept on the server. Each test builds a fresh
 * activity with open, so reopening reads back whatever the earlier instance saved; pick taps a
 * setting row and clicks an item in the latest AlertDialog, and text reads a TextView's string.
 * Tests that touch the server first sign in as ANN through AppTestSupport.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import tm.kono.assistant.util.CommonPreferenceManager;

public class SettingsActivityTest extends AppTestSupport {

    private static SettingsActivity open() {
        // setup drives the activity through create, start and resume, so its views are filled
        // before any check.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Taps the setting and picks the item at index in its list dialog; returns the dialog. */
    private static AlertDialog pick(SettingsActivity settings, int layoutId, int index) {
        settings.findViewById(layoutId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A negative index only opens the dialog, letting a caller inspect its list without
        // changing the choice.
        if (index >= 0) shadowOf(dialog).clickOnItem(index);
        return dialog;
    }

    @Test
    public void signOutWipesTheAppDataAfterConfirming() throws Exception {
        signIn(ANN);
        SettingsActivity settings = open();
        settings.findViewById(R.id.sign_out_layout).performClick();
        // Idles a second of looper time so any delayed work behind the tap runs and the confirm
        // dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.setting_disconnect_alert_dialoge_text), shadowOf(confirm).getMessage().toString());
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Nothing is wiped before the confirm button is pressed.
        assertFalse(shadowOf(manager).isApplicationUserDataCleared());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second of looper time lets the sign-out work run before the wipe is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(manager).isApplicationUserDataCleared());
    }

    @Test
    public void backingOutOfSignOutClosesTheLoadingDialog() throws Exception {
        signIn(ANN);
        SettingsActivity settings = open();
        // The screen shows a loading dialog on opening; waiting for it to go makes the final check
        // about the dialog sign-out shows.
        waitFor(() -> !settings.isShowingProgressDialog());
        settings.findViewById(R.id.sign_out_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back on the confirm dialog cancels it instead of pressing a button.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowingProgressDialog());
    }

    @Test
    public void choicesAreSavedAndShownAgainOnReopening() {
        // This test signs nobody in; the choices are checked through the screen and local
        // preferences.
        SettingsActivity settings = open();
        // Before any choice: the device's time zone and the Formal nuance.
        assertEquals(TimeZone.getDefault().getID(), text(settings, R.id.time_zone_text));
        assertEquals("Formal", text(settings, R.id.nuance_text));
        // The time zone dialog is expected to list TimeZone.getAvailableIDs in order, so Seoul's
        // index there is the item to click and the checked position looked for on reopening.
        int seoul = Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Seoul");
        // Index 1 in the language and distance lists gives Korean and Kilometers, and index 0 in
        // the nuance list gives Casual, as read back below.
        pick(settings, R.id.language_layout, 1);
        pick(settings, R.id.distance_layout, 1);
        pick(settings, R.id.nuance_layout, 0);
        pick(settings, R.id.time_zone_layout, seoul);

        // A second instance can show only what was saved, not state held by the first.
        SettingsActivity reopened = open();
        assertEquals("Korean", text(reopened, R.id.language_text));
        assertEquals("Kilometers", text(reopened, R.id.distance_type_name));
        assertEquals("Casual", text(reopened, R.id.nuance_text));
        assertEquals("Asia/Seoul", text(reopened, R.id.time_zone_text));
        // The nuance is stored as the code CA while the screen shows Casual.
        assertEquals("CA", new CommonPreferenceManager(app).getSettingNuanceValue());
        assertEquals(seoul, pick(reopened, R.id.time_zone_layout, -1).getListView().getCheckedItemPosition());

        reopened.findViewById(R.id.calendar_visible_change).performClick();
        // Tapping the calendar visibility row starts the calendar list screen.
        assertEquals(CalendarVisibleListActivity.class.getName(),
                shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeAndWorkAddressesAreSavedOnTheServerAndShownAgain() throws Exception {
        signIn(ANN);
        SettingsActivity settings = open();
        // Waits for the home address ANN already has on the server to load into the row.
        waitFor(() -> text(settings, R.id.home_name).equals("12 Oak St, Springfield"));
        settings.findViewById(R.id.my_home_layout).performClick();
        Dialog home = ShadowDialog.getLatestDialog();
        assertEquals("12 Oak St, Springfield", ((EditText) home.findViewById(R.id.address_edit_text)).getText().toString());
        // Closing without setting leaves the home as it is.
        home.findViewById(R.id.close_button).performClick();

        settings.findViewById(R.id.my_work_layout).performClick();
        Dialog work = ShadowDialog.getLatestDialog();
        // The work dialog uses its own title string.
        assertEquals(app.getString(R.string.please_input_address_as_my_work), ((TextView) work.findViewById(R.id.title)).getText().toString());
        ((EditText) work.findViewById(R.id.address_edit_text)).setText("9 Pine Rd, Springfield");
        work.findViewById(R.id.set_button).performClick();
        // Setting the address updates the row once the server call has finished.
        waitFor(() -> text(settings, R.id.work_name).equals("9 Pine Rd, Springfield"));

        // The reopened screen loads the work address back from the server.
        SettingsActivity reopened = open();
        waitFor(() -> text(reopened, R.id.work_name).equals("9 Pine Rd, Springfield"));
    }
}
