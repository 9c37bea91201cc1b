/*
 * Orders events by end time, earliest first; equal ends compare as 0, leaving their order to the
 * sort.
 */
package tm.kono.assistant.util;

import java.util.Comparator;

import tm.kono.assistant.model.entry.EventDataEntry;

public class DateEndTimeAscCompare implements Comparator<EventDataEntry> {
    @Override
    public int compare(EventDataEntry lhs, EventDataEntry rhs) {
        return (lhs.getEndDtm() < rhs.getEndDtm()) ? -1 : (lhs.getEndDtm() > rhs.getEndDtm()) ? 1 : 0;
    }
}
