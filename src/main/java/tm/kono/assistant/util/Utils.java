package tm.kono.assistant.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;

import tm.kono.assistant.R;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Height in px of the soft-key bar for the given Configuration orientation, 0 if the system
     * defines none.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        int id = context.getResources().getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Drawable id for the given resource name, 0 if there is none.
     */
    public static int getResourceIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Stores, under each device calendar's OWNER_ACCOUNT, whether it is read-only: any access level
     * below CAL_ACCESS_OVERRIDE counts as read-only.
     */
    public static void setCalendarReadOnlyState(Context context) {
        String[] projection = new String[]{
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        };
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
        // No calendar provider gives no cursor.
        if (cursor == null) {
            return;
        }
        CommonPreferenceManager commonPreferenceManager = new CommonPreferenceManager(context);
        while (cursor.moveToNext()) {
            String ownerAccount = cursor.getString(0);
            int accessLevel = cursor.getInt(1);
            commonPreferenceManager.setCalendarReadOnlyState(ownerAccount,
                    accessLevel < CalendarContract.Calendars.CAL_ACCESS_OVERRIDE);
        }
        cursor.close();
    }

    /**
     * Tells that there is no network; the button runs the given listener.
     */
    public static void showNetworkIsNotAvailableDialog(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.network_is_not_available)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
