package tm.kono.assistant;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void introStarts() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.sign_in_button));
    }
}
