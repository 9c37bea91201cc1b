/*
 * Checks that unticking a calendar in the visible-calendars list removes its events from the home
 * list, and that the choice is still in place when the list opens again. A test ContentProvider is
 * registered under the CalendarContract authority before sign-in, so the app finds two device
 * calendars next to the server's data.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.model.entry.EventDataEntry;

public class CalendarVisibleListActivityTest extends AppTestSupport {

    /** The device's calendar provider: Ann's Google calendar and a work calendar of another account. */
    public static class DeviceCalendars extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows follow whatever projection the app asks for, so each six-value row must match
            // its column count, or addRow throws IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(projection);
            Object[][] rows = {{1, ANN, "Ann Lee", ANN, 0xff4285f4, Calendars.CAL_ACCESS_OWNER},
                    {2, "ann@work.example", "Work", "ann@work.example", 0xffe67c73, Calendars.CAL_ACCESS_OWNER}};
            for (Object[] row : rows) {
                // Only Calendars.CONTENT_URI queries get rows, and a row is left out when its
                // second value equals the first selection argument; any other URI gets an empty
                // cursor. args must be non-null for that URI.
                if (uri.equals(Calendars.CONTENT_URI) && !row[1].equals(args[0])) c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void hiddenCalendarLeavesTheHomeAndStaysHidden() throws Exception {
        Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
        signIn(ANN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StickyListHeadersListView home = main.findViewById(R.id.event_list);
        waitFor(() -> home.getAdapter() != null && homeTitles(home).contains("Dentist"));

        ActivityController<CalendarVisibleListActivity> shown = Robolectric.buildActivity(CalendarVisibleListActivity.class).setup();
        ListView list = shown.get().findViewById(R.id.listview);
        List<String> names = names(list);
        // The order is checked too: Work first, then the account's own calendar, then Holidays.
        assertEquals(List.of("Work", "Ann Lee", "Holidays"), names.subList(0, 3));
        int ann = names.indexOf("Ann Lee");
        // Clicking the account's calendar row unticks it; the screen is then closed through pause,
        // stop and destroy before the home list is checked.
        list.performItemClick(list.getChildAt(ann), ann, ann);
        shown.pause().stop().destroy();
        // Dentist leaves the home list while Holiday stays, so hiding one calendar leaves the
        // others' events in place.
        waitFor(() -> !homeTitles(home).contains("Dentist"));
        assertTrue(homeTitles(home).contains("Holiday"));

        // A fresh instance reads the stored choice: the hidden calendar's box is unticked and the
        // first row's is still ticked.
        list = Robolectric.buildActivity(CalendarVisibleListActivity.class).setup().get().findViewById(R.id.listview);
        assertFalse(((CheckBox) list.getChildAt(ann).findViewById(R.id.visibleCheckbox)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.visibleCheckbox)).isChecked());
    }

    /**
     * Reads names only from rows laid out on screen, so calendars further down the list are not
     * counted.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.calendar_name)).getText().toString());
        }
        return names;
    }

    /**
     * Each adapter item is cast to EventDataEntry; an item of any other type would throw
     * ClassCastException.
     */
    private static List<String> homeTitles(StickyListHeadersListView home) {
        ListAdapter adapter = home.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((EventDataEntry) adapter.getItem(i)).getTitle());
        }
        return titles;
    }
}
