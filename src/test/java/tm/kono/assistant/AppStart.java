/*
 * Drives the app from its launcher activity through Google sign-in to the home screen against the
 * local server, printing each screen's visible texts, then renders the home screen to a PNG. The
 * launcher intent is resolved through the package manager so IntroActivity receives the same
 * intent a launcher would send.
 */
package tm.kono.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README: bash start.sh), not a test: the stand-in server on 127.0.0.1, then the app
 * from its launcher activity with a Google account on the device, signing in as a user would, to the
 * home screen. Prints the texts each screen shows and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server on 127.0.0.1:" + server.port() + ", device account " + ANN);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show(intro);

        System.out.println("-- tap the Google sign-in button and pick " + ANN);
        intro.findViewById(R.id.sign_in_button).performClick();
        // The sign-in result is delivered by calling the private onActivityResult directly with
        // the activity's own request code, RESULT_OK and a null data intent, in place of the
        // account picker.
        int requestCode = ReflectionHelpers.getStaticField(IntroActivity.class, "REQUEST_CODE_SIGN_IN");
        ReflectionHelpers.callInstanceMethod(intro, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // MainActivity is built from the intent returned by IntroActivityTest.waitForStart for the
        // intro's shadow, so it starts as sign-in left it.
        Activity main = Robolectric.buildActivity(MainActivity.class, IntroActivityTest.waitForStart(shadowOf(intro))).setup().get();
        // Runs the main looper until the empty_text view is gone before the home screen is
        // printed.
        waitFor(() -> main.findViewById(R.id.empty_text).getVisibility() == View.GONE);
        show(main);

        View root = main.getWindow().getDecorView();
        // The decor view is already laid out by setup, so its width and height size the bitmap;
        // the native graphics mode on the class makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the home screen: target/home.png");
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree; non-empty TextView
        // texts print in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
