package tm.kono.assistant.custom;

import java.util.Calendar;

import tm.kono.assistant.model.entry.EventDataEntry;

/**
 * An event of the day view. The numeric id is only a hash; the string event id is the real key.
 */
public class WeekViewEvent extends com.alamkanak.weekview.WeekViewEvent {

    private String mEventid;
    private int mColorIndex;
    private EventDataEntry mEventDataEntry;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        super(id, name, startTime, endTime);
    }

    public String getEventid() {
        return mEventid;
    }

    public void setEventid(String eventid) {
        mEventid = eventid;
    }

    public void setColorIndex(int colorIndex) {
        mColorIndex = colorIndex;
    }

    public void setEventDataEntry(EventDataEntry eventDataEntry) {
        mEventDataEntry = eventDataEntry;
    }
}
