package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tm.kono.assistant.util.CommonPreferenceManager;

public class SignUpActivityTest extends AppTestSupport {

    @Test
    public void tutorialLeadsToSignUpWhichRegistersAndOpensHome() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.button_new_to_kono).performClick();
        Intent toSignUp = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), toSignUp.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        // The connect from onStart fails (nobody signed in yet); the tap then starts the account chooser.
        shadowOf(Looper.getMainLooper()).idle();
        signUp.findViewById(R.id.sign_in_button).performClick();
        assertNotNull("the account chooser", shadowOf(signUp).getNextStartedActivity());
        int requestCode = ReflectionHelpers.getStaticField(SignUpActivity.class, "REQUEST_CODE_SIGN_IN");
        ReflectionHelpers.callInstanceMethod(signUp, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));

        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(signUp).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        CommonPreferenceManager prefs = new CommonPreferenceManager(app);
        assertEquals(ANN, prefs.getKID());
        assertFalse(prefs.getKToken().isEmpty());
        assertTrue(signUp.isFinishing());
    }
}
