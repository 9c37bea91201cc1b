/*
 * Wraps WeekView's month loading so each year and month is fetched once from the caller's listener
 * and kept in mLoaded, and notes the Chosen event found among the loaded ones. A long press on the
 * Chosen block saves copies of its start and end. While those are set, each finger move shifts the
 * block by the vertical distance since ACTION_DOWN, rounded to 15-minute steps and kept within its
 * day; lifting or cancelling ends the drag. Every touch still goes on to WeekView's own handling.
 */
package tm.kono.assistant.custom;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alamkanak.weekview.MonthLoader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The grid of com.alamkanak.weekview.WeekView with one draggable block, the
 * FloatingWeekViewEvent.Chosen among the loaded events: a long press on it picks it up, and moving
 * the finger up or down moves it in 15 minute steps within its day.
 */
public class FloatingWeekView extends com.alamkanak.weekview.WeekView {

    public interface MonthChangeListener {
        List<FloatingWeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    public static class EventRect {
        public FloatingWeekViewEvent event;

        EventRect(FloatingWeekViewEvent event) {
            this.event = event;
        }
    }

    /**
     * The drag step in minutes, used both to round the offset and to scale it back.
     */
    private static final int STEP_MINUTES = 15;

    // Each month is asked for once, as the listener hands out the chosen block only once.
    private Map<Integer, List<FloatingWeekViewEvent>> mLoaded = new HashMap<Integer, List<FloatingWeekViewEvent>>();
    /**
     * The last Chosen seen in a newly fetched month; setting a new listener does not reset it.
     */
    private EventRect mChosen;
    private float mDownY;
    // Times of the chosen block when it was picked up; null while it is not being dragged.
    private Calendar mDragStart, mDragEnd;

    public FloatingWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a Chosen event starts a drag; its times are cloned so that moving the block does
        // not change the saved origin.
        setEventLongPressListener(new EventLongPressListener() {
            @Override
            public void onEventLongPress(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                if (event instanceof FloatingWeekViewEvent.Chosen) {
                    mDragStart = (Calendar) event.getStartTime().clone();
                    mDragEnd = (Calendar) event.getEndTime().clone();
                }
            }
        });
    }

    public EventRect getChosenEvent() {
        return mChosen;
    }

    public void setMonthChangeListener(final MonthChangeListener listener) {
        mLoaded.clear();
        setMonthChangeListener(new MonthLoader.MonthChangeListener() {
            @Override
            public List<FloatingWeekViewEvent> onMonthChange(int newYear, int newMonth) {
                // A cached month returns the same list, so mChosen is not reassigned and times
                // already moved in that list stay.
                List<FloatingWeekViewEvent> events = mLoaded.get(newYear * 12 + newMonth);
                if (events == null) {
                    events = listener.onMonthChange(newYear, newMonth);
                    mLoaded.put(newYear * 12 + newMonth, events);
                    for (FloatingWeekViewEvent event : events) {
                        if (event instanceof FloatingWeekViewEvent.Chosen) {
                            mChosen = new EventRect(event);
                        }
                    }
                }
                return events;
            }
        });
    }

    /**
     * The given interpreter is wrapped in the library's interface, and each call is passed
     * straight through.
     */
    public void setDateTimeInterpreter(final DateTimeInterpreter interpreter) {
        setDateTimeInterpreter(new com.alamkanak.weekview.DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                return interpreter.interpretDate(date);
            }

            @Override
            public String interpretTime(int hour) {
                return interpreter.interpretTime(hour);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The drag offset is measured from this first touch, which comes before the long
                // press that starts the drag.
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragStart != null) {
                    // Pixels become minutes through the hour height, rounded to whole 15-minute
                    // steps: at 120 px per hour, a 50 px move gives 50*60/120 = 25 minutes, 25/15
                    // ≈ 1.67, rounded to 2, so 30 minutes.
                    moveChosen(Math.round((event.getY() - mDownY) * 60 / getHourHeight() / STEP_MINUTES) * STEP_MINUTES);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag ends here, but the block keeps the times it was moved to.
                mDragStart = null;
                break;
        }
        // Always passed on, so scrolling and WeekView's own gestures keep working during a drag.
        return super.onTouchEvent(event);
    }

    private void moveChosen(int minutes) {
        // Minutes since midnight at pickup: 09:30 gives 570.
        int startMinute = mDragStart.get(Calendar.HOUR_OF_DAY) * 60 + mDragStart.get(Calendar.MINUTE);
        // The block's length in minutes: 09:30 to 10:30 gives 60.
        int length = (int) ((mDragEnd.getTimeInMillis() - mDragStart.getTimeInMillis()) / 60000);
        // Keeps the block within its day: with start 570 and length 60, the offset is limited to
        // -570 to 810, so a request of 900 becomes 810 and the block ends at 24:00.
        minutes = Math.max(-startMinute, Math.min(minutes, 24 * 60 - startMinute - length));
        Calendar start = (Calendar) mDragStart.clone();
        Calendar end = (Calendar) mDragEnd.clone();
        start.add(Calendar.MINUTE, minutes);
        end.add(Calendar.MINUTE, minutes);
        // The times are always set from the pickup origin plus the offset, so moves do not add up
        // from one event to the next.
        mChosen.event.setStartTime(start);
        mChosen.event.setEndTime(end);
        // Redraws the grid with the moved block.
        notifyDatasetChanged();
    }
}
