/*
 * Builds one Sunday-to-Saturday week around a given Joda LocalDate. The constructor fills all
 * seven day dates through setWeekData and then takes the week number from Monday. The seven
 * hasEvent flags start false and change only through their setters; nothing here works them out
 * from events. isThisWeek tests whether a date falls within the span from Sunday to Saturday.
 */
package tm.kono.assistant.model.entry;

import org.joda.time.LocalDate;

public class WeekDateEntry {

    /**
     * Set once by setWeekData from the constructor and never reassigned, so they always form seven
     * consecutive days. Joda LocalDate is immutable, so the getters can hand them out directly.
     */
    private LocalDate sundayDate;
    private LocalDate mondayDate;
    private LocalDate tuesdayDate;
    private LocalDate wednesdayDate;
    private LocalDate thursdayDate;
    private LocalDate fridayDate;
    private LocalDate saturdayDate;

    /**
     * Only flags; the caller decides which days have events.
     */
    private boolean hasEventSunday = false;
    private boolean hasEventMonday = false;
    private boolean hasEventTuesday = false;
    private boolean hasEventWednesday = false;
    private boolean hasEventThursday = false;
    private boolean hasEventFriday = false;
    private boolean hasEventSaturday = false;

    /**
     * The constructor always overwrites this -1 with Joda's ISO week number, 1 to 53. A Monday in
     * the last days of December can report week 1 of the next weekyear.
     */
    private int indexWeekOfYear = -1;

    /**
     * givenDate must not be null, since setWeekData calls getDayOfWeek on it and that throws
     * NullPointerException.
     */
    public WeekDateEntry(LocalDate givenDate) {
        setWeekData(givenDate);
        // Joda's week of weekyear is ISO, Monday to Sunday, so it is taken from this week's Monday,
        // which gives every day of the Sunday-to-Saturday span the same number.
        indexWeekOfYear = mondayDate.getWeekOfWeekyear();
    }

    public boolean isHasEventSunday() {
        return hasEventSunday;
    }

    public void setHasEventSunday(boolean hasEventSunday) {
        this.hasEventSunday = hasEventSunday;
    }

    public boolean isHasEventMonday() {
        return hasEventMonday;
    }

    public void setHasEventMonday(boolean hasEventMonday) {
        this.hasEventMonday = hasEventMonday;
    }

    public boolean isHasEventTuesday() {
        return hasEventTuesday;
    }

    public void setHasEventTuesday(boolean hasEventTuesday) {
        this.hasEventTuesday = hasEventTuesday;
    }

    public boolean isHasEventWednesday() {
        return hasEventWednesday;
    }

    public void setHasEventWednesday(boolean hasEventWednesday) {
        this.hasEventWednesday = hasEventWednesday;
    }

    public boolean isHasEventThursday() {
        return hasEventThursday;
    }

    public void setHasEventThursday(boolean hasEventThursday) {
        this.hasEventThursday = hasEventThursday;
    }

    public boolean isHasEventFriday() {
        return hasEventFriday;
    }

    public void setHasEventFriday(boolean hasEventFriday) {
        this.hasEventFriday = hasEventFriday;
    }

    public boolean isHasEventSaturday() {
        return hasEventSaturday;
    }

    public void setHasEventSaturday(boolean hasEventSaturday) {
        this.hasEventSaturday = hasEventSaturday;
    }

    public boolean isThisWeek(LocalDate comparingDate) {
        // Shifting the bounds out by one day and using strict comparisons makes both ends
        // inclusive. For example, the week's Saturday passes because it lies before Saturday plus
        // one, while the next Sunday fails.
        return comparingDate.isAfter(sundayDate.minusDays(1)) && comparingDate.isBefore(saturdayDate.plusDays(1));
    }

    // Weeks run Sunday to Saturday; Joda reports Sunday as 7
    private void setWeekData(LocalDate calendar) {
        // Each branch moves back from the given day to its Sunday, by as many days as Joda's day
        // number (0 on Sunday), and forward to Saturday by 6 minus that number, filling every slot
        // in between.
        switch (calendar.getDayOfWeek()) {
            case 0:
            // A Sunday starts the week, so the other six days all lie ahead of it.
            case 7:
                sundayDate = calendar;
                mondayDate = calendar.plusDays(1);
                tuesdayDate = calendar.plusDays(2);
                wednesdayDate = calendar.plusDays(3);
                thursdayDate = calendar.plusDays(4);
                fridayDate = calendar.plusDays(5);
                saturdayDate = calendar.plusDays(6);
                break;
            case 1:
                sundayDate = calendar.minusDays(1);
                mondayDate = calendar;
                tuesdayDate = calendar.plusDays(1);
                wednesdayDate = calendar.plusDays(2);
                thursdayDate = calendar.plusDays(3);
                fridayDate = calendar.plusDays(4);
                saturdayDate = calendar.plusDays(5);
                break;
            case 2:
                sundayDate = calendar.minusDays(2);
                mondayDate = calendar.minusDays(1);
                tuesdayDate = calendar;
                wednesdayDate = calendar.plusDays(1);
                thursdayDate = calendar.plusDays(2);
                fridayDate = calendar.plusDays(3);
                saturdayDate = calendar.plusDays(4);
                break;
            // Worked case: a Wednesday is day 3, so Sunday is 3 days back and Saturday 3 days
            // ahead.
            case 3:
                sundayDate = calendar.minusDays(3);
                mondayDate = calendar.minusDays(2);
                tuesdayDate = calendar.minusDays(1);
                wednesdayDate = calendar;
                thursdayDate = calendar.plusDays(1);
                fridayDate = calendar.plusDays(2);
                saturdayDate = calendar.plusDays(3);
                break;
            case 4:
                sundayDate = calendar.minusDays(4);
                mondayDate = calendar.minusDays(3);
                tuesdayDate = calendar.minusDays(2);
                wednesdayDate = calendar.minusDays(1);
                thursdayDate = calendar;
                fridayDate = calendar.plusDays(1);
                saturdayDate = calendar.plusDays(2);
                break;
            case 5:
                sundayDate = calendar.minusDays(5);
                mondayDate = calendar.minusDays(4);
                tuesdayDate = calendar.minusDays(3);
                wednesdayDate = calendar.minusDays(2);
                thursdayDate = calendar.minusDays(1);
                fridayDate = calendar;
                saturdayDate = calendar.plusDays(1);
                break;
            case 6:
                // A Saturday ends the week, so the other six days all lie behind it.
                sundayDate = calendar.minusDays(6);
                mondayDate = calendar.minusDays(5);
                tuesdayDate = calendar.minusDays(4);
                wednesdayDate = calendar.minusDays(3);
                thursdayDate = calendar.minusDays(2);
                fridayDate = calendar.minusDays(1);
                saturdayDate = calendar;
                break;
        }
    }

    public LocalDate getSundayDate() {
        return sundayDate;
    }

    public LocalDate getMondayDate() {
        return mondayDate;
    }

    public LocalDate getTuesdayDate() {
        return tuesdayDate;
    }

    public LocalDate getWednesdayDate() {
        return wednesdayDate;
    }

    public LocalDate getThursdayDate() {
        return thursdayDate;
    }

    public LocalDate getFridayDate() {
        return fridayDate;
    }

    public LocalDate getSaturdayDate() {
        return saturdayDate;
    }

    public int getIndexWeekOfYear() {
        return indexWeekOfYear;
    }
}
