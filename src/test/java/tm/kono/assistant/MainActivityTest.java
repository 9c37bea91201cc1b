package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class MainActivityTest extends AppTestSupport {

    @Test
    public void homeListsTheSyncedEventsAndOpensTheirDetail() throws Exception {
        signIn(ANN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StickyListHeadersListView list = main.findViewById(R.id.event_list);
        waitFor(() -> list.getAdapter() != null && titles(list.getAdapter()).contains("Dentist"));
        assertTrue(new CommonPreferenceManager(app).getKonoCalendarId().length() > 0);

        int dentist = titles(list.getAdapter()).indexOf("Dentist");
        list.getWrappedList().performItemClick(null, dentist, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmedEventDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    static java.util.List<String> titles(ListAdapter adapter) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((EventDataEntry) adapter.getItem(i)).getTitle());
        }
        return titles;
    }
}
