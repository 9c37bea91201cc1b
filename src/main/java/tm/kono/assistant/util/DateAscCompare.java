/*
 * Sorts events by start, earliest first, using local time for timed events and a day-based key for
 * all-day ones.
 */
package tm.kono.assistant.util;

import java.util.Comparator;

import org.joda.time.DateTimeZone;

import tm.kono.assistant.model.entry.EventDataEntry;

public class DateAscCompare implements Comparator<EventDataEntry> {
    private static final long ONE_DAY_MILLIS = 86400000L;
    private long toMillis(EventDataEntry e) {
        long millis;
        if (e.isAllDay()) {
            long rv = e.getStartDtm();
            // Drops the time of day and subtracts 1 ms: a start of 90000000 gives 86400000 - 1 =
            // 86399999, so it sorts before events starting that day.
            millis = rv - (rv % ONE_DAY_MILLIS) - 1L;
        } else {
            millis = DateTimeZone.getDefault().convertUTCToLocal(
                            e.getStartDtm()
                        );
        }
        return millis;
    }
    @Override
    public int compare(EventDataEntry lhs, EventDataEntry rhs) {
        long l = toMillis(lhs);
        long r = toMillis(rhs);
        return (l == r) ? 0 : (l < r) ? -1 : 1;
    }
}
