package tm.kono.assistant.custom;

import java.util.Calendar;

/**
 * An event of the FloatingWeekView.
 */
public class FloatingWeekViewEvent extends com.alamkanak.weekview.WeekViewEvent {

    public FloatingWeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        super(id, name, startTime, endTime);
    }

    /**
     * The block the user drags to another time.
     */
    public static class Chosen extends FloatingWeekViewEvent {

        public Chosen(long id, String name, Calendar startTime, Calendar endTime) {
            super(id, name, startTime, endTime);
        }
    }
}
