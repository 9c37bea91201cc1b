package tm.kono.assistant.util;

/**
 * Kono Assistant Log<br>
 * Provides Log.e and Log.d methods; both currently discard their output.
 */

public class Log {
    private static final String TAG = "LOG";
    public static void e(String TAG, String MESSAGE) {
    }
    public static void d(String TAG, String MESSAGE) {
    }
    public static String printMethodName() {
        // Index 2 skips getStackTrace and printMethodName itself, so it yields the calling
        // method's name.
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }
}
