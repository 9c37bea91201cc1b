/*
 * Exercises the day view: picking a day in the week list, tapping or long-pressing the hour grid,
 * and checking which activity starts and with which event. Events reach the local store through a
 * server sync before the activity is built. Taps are aimed by computing an hour's y from the
 * grid's own metrics, and the main looper is advanced by fixed amounts so delayed loads and
 * gestures finish.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tm.kono.assistant.adapter.DayPagerAdapter;
import tm.kono.assistant.custom.WeekView;
import tm.kono.assistant.custom.WeekViewEvent;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.WeekDateEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

// A screen tall enough for the whole day's grid, so every hour is on it.
@Config(qualifiers = "h2000dp")
public class CalendarDayViewActivityTest extends AppTestSupport {

    @Test
    public void showsTheChosenDaysEventsAndOpensThem() throws Exception {
        signIn(ANN);
        syncLocalStore();
        CalendarDayViewActivity day = Robolectric.buildActivity(CalendarDayViewActivity.class).setup().get();
        idle(1000); // the delayed load of the stored events and the scroll to the current hour
        // For the first assertion to pass, the server's data must hold an event titled Dentist
        // covering 10:30 tomorrow.
        LocalDate tomorrow = new LocalDate().plusDays(1);
        chooseDay(day, tomorrow);
        WeekView grid = day.findViewById(R.id.weekView);

        // A short tap at 10:30 opens the event under it in the confirmed-event detail screen,
        // which gets the entry as a serializable extra.
        tap(grid, 10.5, false);
        Intent detail = shadowOf(day).getNextStartedActivity();
        assertEquals(ConfirmedEventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Dentist", ((EventDataEntry) detail.getSerializableExtra("EventDataEntry")).getTitle());

        // A long press at 15:30 starts a new event; the draft begins at the top of that hour, so
        // 15.5 gives 15:00 and the end is one hour later at 16:00.
        tap(grid, 15.5, true);
        idle(1600); // the new event is shown in the grid before its creation opens
        Intent create = shadowOf(day).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), create.getComponent().getClassName());
        EventDataEntry draft = (EventDataEntry) create.getSerializableExtra("EventDataEntry");
        // Both times are tomorrow's local midnight plus 15 or 16 hours, in epoch millis of the
        // default zone.
        assertEquals(tomorrow.toDateTimeAtStartOfDay().plusHours(15).getMillis(), draft.getStartDtm());
        assertEquals(tomorrow.toDateTimeAtStartOfDay().plusHours(16).getMillis(), draft.getEndDtm());
    }

    @Test
    public void pendingInvitationsOpenTheInviterOrInviteeScreen() throws Exception {
        signIn(ANN);
        // The signed-in account creates one invitation with its stored KTOKEN, and a second
        // account registered by registerOther creates one listing the signed-in account as an
        // email invitee, so tomorrow holds one pending event made by each side.
        post("/v1/Invitation/create", invitation("Lunch", "today+1T13:00", "today+1T14:00"),
                new String[]{ANN, new CommonPreferenceManager(app).getKToken()});
        post("/v1/Invitation/create", invitation("Coffee", "today+1T16:00", "today+1T17:00").put("INVITEES",
                new JSONArray().put(new JSONObject().put("TO_TYPE", "E").put("TO_ID", ANN).put("NAME", "Ann"))), registerOther(BO));
        syncLocalStore();
        CalendarDayViewActivity day = Robolectric.buildActivity(CalendarDayViewActivity.class).setup().get();
        idle(1000);
        chooseDay(day, new LocalDate().plusDays(1));
        WeekView grid = day.findViewById(R.id.weekView);

        // Taps land inside each invitation's hour, 13:30 and 16:30: the invitation the account
        // made opens the inviter screen and the one it received opens the invitee screen.
        tap(grid, 13.5, false);
        Intent mine = shadowOf(day).getNextStartedActivity();
        assertEquals(UnconfirmedEventDetailActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("Lunch", ((EventDataEntry) mine.getSerializableExtra("EventDataEntry")).getTitle());
        tap(grid, 16.5, false);
        Intent theirs = shadowOf(day).getNextStartedActivity();
        assertEquals(UnconfirmedInviteeEventDetailActivity.class.getName(), theirs.getComponent().getClassName());
        assertEquals("Coffee", ((EventDataEntry) theirs.getSerializableExtra("EventDataEntry")).getTitle());
    }

    @Test
    public void allDayEventStaysOnItsDayAcrossReloadsOutsideUtc() throws Exception {
        // The java.util and Joda default zones are both switched to Asia/Seoul and restored in
        // finally, so tests that run later keep their zone.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Seoul"));
        try {
            signIn(ANN);
            syncLocalStore();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StickyListHeadersListView home = main.findViewById(R.id.event_list);
            // The Holiday entry is taken from the local store within the next three months; get
            // fails the test if it is absent.
            EventDataEntry holiday = app.getLocalDBManager().rangeQuery(String.valueOf(new DateTime().getMillis()),
                    String.valueOf(new DateTime().plusMonths(3).getMillis())).stream()
                    .filter(e -> e.getTitle().equals("Holiday")).findFirst().get();
            // All-day events are stored at UTC midnight of their date.
            LocalDate date = new LocalDate(holiday.getStartDtm(), DateTimeZone.UTC);
            CalendarDayViewActivity day = Robolectric.buildActivity(CalendarDayViewActivity.class).setup().get();
            idle(1000);
            // Two event update broadcasts make the screen reload twice. In Seoul, UTC midnight of
            // a date is 09:00 that same day, while local midnight of that date is 15:00 UTC the
            // day before, so any mix of the two readings would show the holiday one day early.
            for (int i = 0; i < 2; i++) {
                app.sendBroadcast(new Intent("tm.kono.assistant.intent_action_event_update"));
                idle(100);
            }
            chooseDay(day, date);
            ViewGroup allDay = day.findViewById(R.id.allday_layout);
            // Exactly one all-day row on the holiday's date and none on the day before, as checked
            // next.
            assertEquals(1, allDay.getChildCount());
            assertEquals("Holiday", ((TextView) allDay.getChildAt(0).findViewById(R.id.event_title)).getText().toString());
            chooseDay(day, date.minusDays(1));
            assertEquals(0, allDay.getChildCount());
            // Each Holiday row on the home list must carry that same UTC date as its basic date,
            // written as eight digits year, month, day.
            for (int i = 0; i < home.getAdapter().getCount(); i++) {
                EventDataEntry row = (EventDataEntry) home.getAdapter().getItem(i);
                if (row.getTitle().equals("Holiday")) assertEquals(date.toString("yyyyMMdd"), row.getBasicDate());
            }
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    @Test
    public void dayPagerPageShowsItsEventOnce() {
        // A bare Activity hosts the pager, so DayPagerAdapter is checked without the day view
        // screen or any server data.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar start = new LocalDate().toDateTimeAtStartOfDay().plusHours(10).toGregorianCalendar();
        Calendar end = new LocalDate().toDateTimeAtStartOfDay().plusHours(11).toGregorianCalendar();
        ArrayList<WeekViewEvent> events = new ArrayList<>();
        events.add(new WeekViewEvent(1, "Dentist", start, end));
        ViewPager pager = new ViewPager(host);
        pager.setAdapter(new DayPagerAdapter(host, events));
        host.setContentView(pager);
        // Idling lets the pager lay out its first page before it is read.
        idle(100);
        WeekView page = pager.getChildAt(0).findViewById(R.id.week_view_pager);
        // The box count is read from the private mEventRects field after a full draw of the page.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        // The grid loads the months before, of and after the day, and keeps one box per event.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(page, "mEventRects")).size());
    }

    /**
     * Builds an invitation body with one proposed time; start and end are passed to the server
     * exactly as given, such as today+1T13:00.
     */
    private static JSONObject invitation(String what, String start, String end) throws Exception {
        return new JSONObject().put("TYPE", 2).put("WHAT", what)
                .put("EVENTS", new JSONArray().put(new JSONObject().put("START_DTM", start).put("END_DTM", end)));
    }

    /**
     * Advances the main looper's clock by ms and runs every task due within it, unlike waitFor,
     * which waits in real time for background threads.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the day in the week list, as the user picks it. */
    private static void chooseDay(CalendarDayViewActivity day, LocalDate date) {
        ListView weeks = day.findViewById(R.id.week_listview);
        int[] ids = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
        // Only rows now laid out are searched, starting at the first visible position; a date
        // whose week isn't on screen ends in the AssertionError below.
        for (int i = 0; i < weeks.getChildCount(); i++) {
            WeekDateEntry week = (WeekDateEntry) weeks.getItemAtPosition(weeks.getFirstVisiblePosition() + i);
            if (week.isThisWeek(date)) {
                // Joda numbers Monday 1 through Sunday 7, so dayOfWeek - 1 indexes ids; a
                // Wednesday gives 3 and index 2, R.id.wednesday.
                weeks.getChildAt(i).findViewById(ids[date.getDayOfWeek() - 1]).performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row for " + date);
    }

    /** The y of an hour in the grid: below the header (two label heights and the row padding twice). */
    private static float at(WeekView grid, double hour) {
        // The sample label is measured at the grid's text size to get the height of one header
        // line. Example: hour 10.5 with first visible hour 8 and an hour height of 100 px gives
        // 250 px, plus the header offset.
        Paint paint = new Paint();
        paint.setTextSize(grid.getTextSize());
        Rect label = new Rect();
        paint.getTextBounds("00 PM", 0, 5, label);
        return (float) ((hour - grid.getFirstVisibleHour()) * grid.getHourHeight()
                + 2 * (label.height() + grid.getHeaderRowPadding()));
    }

    /** Draws a frame, as the screen does, then touches the grid near its right edge at the hour. */
    private static void tap(WeekView v, double hour, boolean longPress) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // x sits 20 px in from the right edge, y at the computed hour.
        float x = v.getWidth() - 20, y = at(v, hour);
        // Both events share the down time t, so the up event closes the same gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms passes the platform's long-press timeout; 50 ms stays well under it
        // and counts as a tap.
        idle(longPress ? 700 : 50);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The extra 400 ms lets the click or long-press handling and any activity start run before
        // the caller reads the started intent.
        idle(400);
    }
}
