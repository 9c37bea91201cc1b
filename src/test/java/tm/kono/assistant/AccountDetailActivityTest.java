/*
 * Checks that after sign-in the settings screen shows the account, that tapping its row starts
 * AccountDetailActivity, and that this screen shows the account name at once and fills in the
 * profile from the server.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountDetailActivityTest extends AppTestSupport {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAccountOpensTheProfileFromTheServer() throws Exception {
        signIn(ANN);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(ANN, text(settings, R.id.google_account));
        settings.findViewById(R.id.google_layout).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountDetailActivity.class.getName(), intent.getComponent().getClassName());

        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class, intent).setup().get();
        assertEquals(ANN, text(detail, R.id.account_name));
        // The profile name arrives from a server call answered on Volley's threads, so waitFor
        // runs the main looper until the field is filled; the email is checked only after that.
        waitFor(() -> text(detail, R.id.profile_name).equals("Ann Lee"));
        assertEquals(ANN, text(detail, R.id.profile_email));
    }
}
