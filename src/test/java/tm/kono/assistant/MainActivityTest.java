/*
 * Covers MainActivity's event list and the StickyListAdapter behind it. One test signs in, waits
 * until the sync fills the list, and checks that clicking an event opens
 * ConfirmedEventDetailActivity. The others build adapters directly from EventDataEntry lists made
 * by entry(). They check section positions after clear and restore, that a recycled row drops an
 * earlier entry's text, and a header's relative-day label under a fixed Joda clock.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.adapter.StickyListAdapter;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class MainActivityTest extends AppTestSupport {

    @Test
    public void homeListsTheSyncedEventsAndOpensTheirDetail() throws Exception {
        signIn(ANN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StickyListHeadersListView list = main.findViewById(R.id.event_list);
        // The adapter may still be null before the sync finishes, so the null check guards the
        // titles call.
        waitFor(() -> list.getAdapter() != null && titles(list.getAdapter()).contains("Dentist"));
        // A non-empty Kono calendar id shows that the sync also created or found the app's
        // calendar.
        assertTrue(new CommonPreferenceManager(app).getKonoCalendarId().length() > 0);

        int dentist = titles(list.getAdapter()).indexOf("Dentist");
        // The index in titles is used as the click position on the wrapped ListView inside the
        // sticky-header view.
        list.getWrappedList().performItemClick(null, dentist, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmedEventDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void homeListSectionsFollowTheListItIsGiven() {
        ArrayList<EventDataEntry> events = new ArrayList<>();
        // With an empty list, section 0 still maps to position 0.
        assertEquals(0, new StickyListAdapter(app, events).getPositionForSection(0));

        // Ten o'clock tomorrow in local time, so each entry falls on a day of its own in the
        // future.
        DateTime ten = new DateTime().withTimeAtStartOfDay().plusDays(1).plusHours(10);
        events.add(entry("Dentist", ten.getMillis(), ten.plusHours(1).getMillis()));
        StickyListAdapter adapter = new StickyListAdapter(app, events);
        // The adapter is cleared, then two entries are added to the caller's list. restore must
        // pick them up: 2 rows, with the second day's section starting at position 1.
        adapter.clear();
        events.add(entry("Dentist", ten.getMillis(), ten.plusHours(1).getMillis()));
        events.add(entry("Gym", ten.plusDays(1).getMillis(), ten.plusDays(1).plusHours(1).getMillis()));
        adapter.restore();
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.getPositionForSection(1));
    }

    @Test
    public void homeRowsAndHeadersShowTheirOwnEntrysTexts() {
        FrameLayout parent = new FrameLayout(app);
        DateTime ten = new DateTime(2026, 2, 1, 10, 0);
        ArrayList<EventDataEntry> events = new ArrayList<>();
        events.add(entry("Dentist", ten.getMillis(), ten.plusHours(1).getMillis()));
        // An end of 0 gives an entry with no end time, which the row must show without the end
        // text.
        events.add(entry("Call", ten.plusHours(2).getMillis(), 0));
        StickyListAdapter adapter = new StickyListAdapter(app, events);
        View row = adapter.getView(0, null, parent);
        // Reuses the first row as convertView for the entry with no end time. upper_text_3 must
        // then be empty, not left holding the first entry's text.
        adapter.getView(1, row, parent);
        assertEquals("", ((TextView) row.findViewById(R.id.upper_text_3)).getText().toString());

        // Today is the last day of January; Feb 1 is tomorrow.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 1, 31, 12, 0).getMillis());
        try {
            // The header is built after the clock is fixed, so its day label is worked out against
            // the fixed time.
            TextView header = (TextView) adapter.getHeaderView(0, null, parent).findViewById(R.id.date_text);
            assertTrue(header.getText().toString(), header.getText().toString().startsWith("TOMORROW"));
        } finally {
            // Done in finally so that later tests do not run with a frozen clock.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    private static EventDataEntry entry(String title, long start, long end) {
        EventDataEntry e = new EventDataEntry();
        // Every entry built here is typed GOOGLE, with only title, start and end set.
        e.setDataType("GOOGLE");
        e.setTitle(title);
        e.setStartDtm(start);
        e.setEndDtm(end);
        return e;
    }

    /**
     * Collects each item's title in adapter order, so a test can find the row position of an event
     * by its title.
     */
    static java.util.List<String> titles(ListAdapter adapter) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((EventDataEntry) adapter.getItem(i)).getTitle());
        }
        return titles;
    }
}
