/*
 * Wraps the lib's WeekView so that app code works with this package's WeekViewEvent and Joda
 * DateTime instead of the lib's types. Each setter adapts an app listener to the lib's own
 * listener interface. onDraw also tracks vertical scrolling: each draw compares the first visible
 * hour with the one from the last draw. It reports scrolls, and moves between top, middle and
 * bottom. invalidate() becomes a dataset reload, with a flag so that a redraw asked for during the
 * reload stays a plain redraw.
 */
package tm.kono.assistant.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alamkanak.weekview.MonthLoader;

import org.joda.time.DateTime;

import java.util.Calendar;
import java.util.List;

/**
 * The day view grid of com.alamkanak.weekview.WeekView with the app's listeners on top.
 * invalidate() reloads the events from the MonthChangeListener.
 */
public class WeekView extends com.alamkanak.weekview.WeekView {

    public interface EventDayDisplayedListener {
        void onEventDayDisplayed(Calendar firstVisibleCalendar, Calendar lastVisibleCalendar);
    }

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(DateTime startTime, DateTime endTime);
    }

    public interface MonthChangeListener {
        List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    public interface VerticalScrollListener {
        void onVerticalScrolled();
        void onVerticalScrolledOnTop();
        void onVerticalScrolledOnMiddle();
        void onVerticalScrolledOnBottom();
    }

    /**
     * Zones of the vertical scroll. mScrollPosition starts at -1, so the first draw with a
     * listener set always reports its zone.
     */
    private static final int TOP = 0, MIDDLE = 1, BOTTOM = 2;

    private VerticalScrollListener mVerticalScrollListener;
    // Hour at the top at the last draw; NaN after goToHour, so that moves by code do not count as scrolls.
    private double mScrolledHour = Double.NaN;
    private int mScrollPosition = -1;
    // Height of the lib's header and hour label text, measured as the lib does.
    private int mLabelHeight;
    /**
     * True while notifyDatasetChanged runs. An invalidate() reached during it then redraws instead
     * of starting another reload.
     */
    private boolean mReloading;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getTextSize());
        Rect rect = new Rect();
        paint.getTextBounds("00 PM", 0, "00 PM".length(), rect);
        mLabelHeight = rect.height();
    }

    /**
     * Shows the day that is position days after today.
     */
    public void init(int position) {
        // position 0 is today and negative values go back. Calendar.add carries across month and
        // year ends, so 5 from a 30 January lands on 4 February.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, position);
        goToDate(day);
    }

    @Override
    public void invalidate() {
        if (mReloading) {
            super.invalidate();
            return;
        }
        mReloading = true;
        notifyDatasetChanged();
        mReloading = false;
    }

    @Override
    public void goToHour(double hour) {
        super.goToHour(hour);
        mScrolledHour = Double.NaN;
    }

    public void setMonthChangeListener(final MonthChangeListener listener) {
        setMonthChangeListener(new MonthLoader.MonthChangeListener() {
            @Override
            public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                return listener.onMonthChange(newYear, newMonth);
            }
        });
    }

    public void setOnEventClickListener(final EventClickListener listener) {
        setOnEventClickListener(new com.alamkanak.weekview.WeekView.EventClickListener() {
            @Override
            public void onEventClick(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                // The cast relies on the events having come from
                // MonthChangeListener.onMonthChange, whose list holds only this package's
                // WeekViewEvent.
                listener.onEventClick((WeekViewEvent) event, eventRect);
            }
        });
    }

    public void setEventLongPressListener(final EventLongPressListener listener) {
        setEventLongPressListener(new com.alamkanak.weekview.WeekView.EventLongPressListener() {
            @Override
            public void onEventLongPress(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                listener.onEventLongPress((WeekViewEvent) event, eventRect);
            }
        });
    }

    /**
     * The listener gets the hour slot under the finger.
     */
    public void setEmptyViewLongPressListener(final EmptyViewLongPressListener listener) {
        setEmptyViewLongPressListener(new com.alamkanak.weekview.WeekView.EmptyViewLongPressListener() {
            @Override
            public void onEmptyViewLongPress(Calendar time) {
                // Floors the touched time to the whole hour: a press at 14:37 gives 14:00 to
                // 15:00.
                DateTime start = new DateTime(time).hourOfDay().roundFloorCopy();
                listener.onEmptyViewLongPress(start, start.plusHours(1));
            }
        });
    }

    public void setEventDayDisplayedListener(final EventDayDisplayedListener listener) {
        setScrollListener(new ScrollListener() {
            @Override
            public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
                // Cloned so that adding days leaves the lib's Calendar unchanged. With 3 visible
                // days starting on a Monday, last is the Wednesday.
                Calendar last = (Calendar) newFirstVisibleDay.clone();
                last.add(Calendar.DATE, getNumberOfVisibleDays() - 1);
                listener.onEventDayDisplayed(newFirstVisibleDay, last);
            }
        });
    }

    public void setVerticalScrollListener(VerticalScrollListener listener) {
        mVerticalScrollListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mVerticalScrollListener == null) {
            return;
        }
        double hour = getFirstVisibleHour();
        // No scroll is reported on the very first draw, because mScrolledHour still holds NaN and
        // NaN never counts as a previous hour.
        if (!Double.isNaN(mScrolledHour) && hour != mScrolledHour) {
            mVerticalScrollListener.onVerticalScrolled();
        }
        mScrolledHour = hour;

        // The lowest the grid goes: 24 hours plus the header (label height, row padding, label height).
        float maxScroll = getHourHeight() * 24 + 2 * (mLabelHeight + getHeaderRowPadding()) - getHeight();
        // hour times hour height is the scroll offset in pixels, and the 1-pixel margin still
        // counts a near miss as bottom. With hour height 100, view height 800, label 20 and
        // padding 10, maxScroll = 2400 + 60 - 800 = 1660, so hour 16.59 or more is BOTTOM.
        int position = hour <= 0 ? TOP : hour * getHourHeight() >= maxScroll - 1 ? BOTTOM : MIDDLE;
        // Zone callbacks fire only on a change, so scrolling inside the middle zone calls
        // onVerticalScrolledOnMiddle once.
        if (position != mScrollPosition) {
            mScrollPosition = position;
            if (position == TOP) {
                mVerticalScrollListener.onVerticalScrolledOnTop();
            } else if (position == MIDDLE) {
                mVerticalScrollListener.onVerticalScrolledOnMiddle();
            } else {
                mVerticalScrollListener.onVerticalScrolledOnBottom();
            }
        }
    }
}
