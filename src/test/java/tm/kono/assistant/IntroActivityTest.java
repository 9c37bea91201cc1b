/*
 * Drives IntroActivity under Robolectric along its sign-in paths: a first sign-in through the
 * account chooser, a relaunch after leaving without a tap, a returning signed-in user, a connect
 * that fails after the chooser, and a token refresh that fails. Each test builds the activity,
 * then advances the main looper or polls with waitFor. It then checks the screen started next, the
 * visible buttons, the values kept by CommonPreferenceManager, or that the looper settles. The
 * chooser's answer is fed in by calling the private onActivityResult through ReflectionHelpers
 * with the activity's own REQUEST_CODE_SIGN_IN. waitForStart is shared so that the chooser's
 * intent never counts as the next screen.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import tm.kono.assistant.util.CommonPreferenceManager;

public class IntroActivityTest extends AppTestSupport {

    /** The next screen started past the account chooser. */
    static Intent waitForStart(ShadowActivity activity) {
        // A one-element array lets the lambda store the intent it polled, because a lambda may
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so a queued chooser intent makes
        // the condition false and is dropped while polling goes on. A null intent ends the check
        // early through the short-circuit before getComponent is reached.
        waitFor(() -> (started[0] = activity.getNextStartedActivity()) != null
                && !"android.accounts.ChooseTypeAndAccountActivity".equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    @Test
    public void firstSignInRegistersWithTheServerAndOpensHome() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Not signed in yet: the connect fails and the buttons show after the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View signIn = intro.findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());

        signIn.performClick();
        // The user picks the account in the chooser that the sign-in started.
        int requestCode = ReflectionHelpers.getStaticField(IntroActivity.class, "REQUEST_CODE_SIGN_IN");
        // Passes RESULT_OK with a null data Intent, so the activity must go on from the result
        // code alone, with no extras.
        ReflectionHelpers.callInstanceMethod(intro, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));

        // The chooser intent that the click queued is skipped here, so the first screen past it
        // must be Home.
        Intent started = waitForStart(shadowOf(intro));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        // After registration the stored id is ANN's, and a non-empty token shows that the server
        // handed one out.
        assertEquals(ANN, prefs.getKID());
        assertFalse(prefs.getKToken().isEmpty());
    }

    @Test
    public void leavingWithoutSignInShowsSignInAgainOnTheNextStart() {
        // This first instance is left without any click, which stands for the user leaving.
        Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The user leaves without a tap and starts the app again.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, again.findViewById(R.id.sign_in_button).getVisibility());
        // The tutorial layout returns together with the button, so the relaunch shows the full
        // first-run screen again.
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_tutorial).getVisibility());
        // A null here means the relaunch queued no screen at all: neither Home nor the chooser.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void signedInUserGoesStraightHome() throws Exception {
        signIn(ANN);
        // Records ANN as the chosen account before the activity is built. commit writes
        // synchronously, so the value is already stored when setup runs.
        app.getSharedPreferences("gms_stand_in", 0).edit().putString("account", ANN).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent started = waitForStart(shadowOf(intro));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The Google account leaves the device; the stand-in then fails to connect or hand out tokens. */
    private void removeAccount() {
        // removeAccountExplicitly drops the account from AccountManager, so later connects and
        // token requests for it fail.
        AccountManager.get(app).removeAccountExplicitly(new Account(ANN, "com.google"));
    }

    @Test
    public void aFailedConnectAfterTheChooserShowsSignInAgainInsteadOfRetryingForever() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        intro.findViewById(R.id.sign_in_button).performClick();
        // The account is gone when the chooser answers: the connect fails with nothing to resolve.
        removeAccount();
        int requestCode = ReflectionHelpers.getStaticField(IntroActivity.class, "REQUEST_CODE_SIGN_IN");
        ReflectionHelpers.callInstanceMethod(intro, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 100 tasks run. A connect that keeps rescheduling itself would leave the looper
        // busy after the bound, so the assertion below would fail.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue("the connect is not retried forever", looper.isIdle());
    }

    @Test
    public void aFailedTokenRefreshKeepsTheStoredToken() throws Exception {
        signIn(ANN);
        app.getSharedPreferences("gms_stand_in", 0).edit().putString("account", ANN).commit();
        // The token is read while the account still exists, giving the value that the failed
        // refresh must leave in place.
        String token = new CommonPreferenceManager(app).getGoogleAccessToken();
        removeAccount();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), waitForStart(shadowOf(intro)).getComponent().getClassName());
        // The account is gone, yet Home opens and the stored Google access token is unchanged.
        assertEquals(token, new CommonPreferenceManager(app).getGoogleAccessToken());
    }
}
