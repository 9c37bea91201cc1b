/*
 * Robolectric tests for the in-app web page screen: links on the intro and settings screens open
 * it with the right address and title, links inside the page load in the same WebView, and Back
 * steps back through the page history before closing. follow taps a link, checks that the started
 * intent targets SimpleWebviewActivity and builds the screen from it; shownUrl reads the last URL
 * the WebView shadow recorded.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SimpleWebviewActivityTest extends AppTestSupport {

    /** Taps the link view and opens the page screen with the intent the tap started. */
    private static SimpleWebviewActivity follow(Activity from, int linkId) {
        from.findViewById(linkId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SimpleWebviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleWebviewActivity.class, intent).setup().get();
    }

    private static String shownUrl(SimpleWebviewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.simple_webview)).getLastLoadedUrl();
    }

    private static String title(SimpleWebviewActivity page) {
        return ((TextView) page.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void introAndSettingsLinksOpenTheirPages() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        SimpleWebviewActivity privacy = follow(intro, R.id.privacy_policy_text);
        assertEquals(app.getString(R.string.privacy_policy_link), shownUrl(privacy));
        assertEquals(app.getString(R.string.privacy_policy), title(privacy));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SimpleWebviewActivity about = follow(settings, R.id.about_kono);
        assertEquals(app.getString(R.string.about_kono_link), shownUrl(about));
        assertEquals(app.getString(R.string.about), title(about));
    }

    @Test
    public void linksStayInThePageAndBackStepsBackBeforeClosing() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SimpleWebviewActivity page = follow(settings, R.id.send_feedback);
        WebView web = page.findViewById(R.id.simple_webview);
        // The WebView client returning true claims the link, and the page is loaded into the same
        // WebView, as shownUrl confirms.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://kono.example/faq"));
        assertEquals("https://kono.example/faq", shownUrl(page));

        // With an earlier page, Back goes back to it; with none, Back closes the screen.
        shadowOf(web).setCanGoBack(true);
        back(page);
        // Exactly one goBack call is made, and the screen stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadowOf(web).setCanGoBack(false);
        back(page);
        assertTrue(page.isFinishing());
    }

    private static void back(Activity page) {
        // A full press, down then up, is dispatched as the hardware Back key sends it.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
