/*
 * Robolectric tests for the sign-up flow, from the tutorial through the Google account choice to
 * registration with the server and the move to the main screen. The chooser's answer is simulated
 * by calling the private onActivityResult through reflection with REQUEST_CODE_SIGN_IN and
 * RESULT_OK. For the later tests, AsyncTask work is redirected into the background list, which
 * settle runs together with the main looper until neither has work left, so token fetches happen
 * at points the test controls. One test stops the server to force a failed registration and then
 * restarts it; another removes the device account to check that a failed token fetch keeps the
 * stored token.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.KonoServer;
import tm.kono.assistant.util.CommonPreferenceManager;

public class SignUpActivityTest extends AppTestSupport {

    @Test
    public void tutorialLeadsToSignUpWhichRegistersAndOpensHome() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The new-user button starts sign-up and finishes the tutorial.
        tutorial.findViewById(R.id.button_new_to_kono).performClick();
        Intent toSignUp = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), toSignUp.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        // The connect from onStart fails (nobody signed in yet); the tap then starts the account chooser.
        shadowOf(Looper.getMainLooper()).idle();
        signUp.findViewById(R.id.sign_in_button).performClick();
        // The tap must start something, taken as the account chooser; reading it here consumes it,
        // so the later wait sees only the next screen.
        assertNotNull("the account chooser", shadowOf(signUp).getNextStartedActivity());
        int requestCode = ReflectionHelpers.getStaticField(SignUpActivity.class, "REQUEST_CODE_SIGN_IN");
        // The chooser's OK answer is fed straight to the private callback, with no data intent.
        ReflectionHelpers.callInstanceMethod(signUp, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));

        Intent[] started = new Intent[1];
        // Registration goes through the server, so the test waits until the next screen has been
        // started.
        waitFor(() -> (started[0] = shadowOf(signUp).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        assertEquals(ANN, prefs.getKID());
        // Sign-up leaves ANN's id and a non-empty Kono token in preferences.
        assertFalse(prefs.getKToken().isEmpty());
        assertTrue(signUp.isFinishing());
    }

    /** The token fetches' background work, run by settle(). */
    private final List<Runnable> background = new ArrayList<>();

    /** Runs the main looper and the queued background work until both are done. */
    private void settle() {
        // ran records whether this pass found background work; that work may post to the main
        // looper, so another pass follows, and the loop ends on the first pass that finds the list
        // empty.
        boolean ran;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ran = !background.isEmpty();
            while (!background.isEmpty()) background.remove(0).run();
        } while (ran);
    }

    /** Opens sign-up and picks the account in the chooser that the tap starts. */
    private ActivityController<SignUpActivity> signUpThroughChooser() {
        // AsyncTask work is queued in background instead of run, so it only happens inside settle.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.sign_in_button).performClick();
        assertNotNull("the account chooser", shadowOf(controller.get()).getNextStartedActivity());
        int requestCode = ReflectionHelpers.getStaticField(SignUpActivity.class, "REQUEST_CODE_SIGN_IN");
        ReflectionHelpers.callInstanceMethod(controller.get(), "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // Runs what the callback posted on the main looper; background work stays queued for
        // settle.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Intent waitForStart(SignUpActivity signUp) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each check settles both queues before looking for a started screen.
            settle();
            return (started[0] = shadowOf(signUp).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    @Test
    public void aFailedRegistrationIsTriedAgainOnComingBack() throws Exception {
        // The backend can't be reached while the user signs up.
        server.stop();
        ActivityController<SignUpActivity> controller = signUpThroughChooser();
        settle();
        // Once the failed attempt has ended, its progress dialog is gone and no screen has been
        // started.
        waitFor(() -> !controller.get().isShowingProgressDialog());
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());

        // A new server on port 0, which takes any free port, loaded from the seed file; the
        // kono.server property is pointed at the port it got.
        server = KonoServer.start(0, new File("stubs/server/seed.json"));
        System.setProperty("kono.server", "http://127.0.0.1:" + server.port());
        // Stopping and starting the activity again runs onStart once more, which is expected to
        // retry the registration.
        controller.stop().start();
        assertEquals(MainActivity.class.getName(), waitForStart(controller.get()).getComponent().getClassName());
    }

    @Test
    public void aFailedAccessTokenIsNotStored() {
        // A token stored earlier, to show that a failed fetch leaves it in place.
        new CommonPreferenceManager(app).setGoogleAccessToken("earlier");
        // Signed in before, but the account has left the device: Google hands out no token.
        app.getSharedPreferences("gms_stand_in", 0).edit().putString("account", ANN).commit();
        // Removing ANN's Google account from the account manager makes the token fetch fail.
        AccountManager.get(app).removeAccountExplicitly(new Account(ANN, "com.google"));
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(SignUpActivity.class).setup();
        // Runs the fetch queued during setup, along with anything it posts.
        settle();
        assertEquals("earlier", new CommonPreferenceManager(app).getGoogleAccessToken());
    }
}
