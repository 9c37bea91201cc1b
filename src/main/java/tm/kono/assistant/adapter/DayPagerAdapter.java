/*
 * Shows one single-day WeekView page per entry of an event list, which the caller hands in and the
 * adapter keeps. instantiateItem inflates a page, gives its WeekView the page position, and wires
 * in the shared month, click and long-press listeners. The WeekView then asks the month listener
 * for a year and month, and gets the events from the same list that start in that month. The
 * inflated page view is itself the key object, so identity links pages to keys. The click,
 * long-press and empty-slot listeners only log.
 */
package tm.kono.assistant.adapter;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tm.kono.assistant.R;
import tm.kono.assistant.custom.WeekView;
import tm.kono.assistant.custom.WeekViewEvent;
import tm.kono.assistant.util.Log;

public class DayPagerAdapter extends PagerAdapter {

    private static final String  TAG = DayPagerAdapter.class.getName();

    private Context             mContext;
    private LayoutInflater      mLayoutInflater;

    /**
     * Kept by reference as passed in. Its size is the page count, and its entries are the only
     * events that onMonthChange can return, for every page.
     */
    private ArrayList<WeekViewEvent>  mWeekEventList;

    public DayPagerAdapter(Context context, ArrayList<WeekViewEvent> weekViewEventList) {

        mContext = context;
        mWeekEventList = weekViewEventList;

        mLayoutInflater = LayoutInflater.from(mContext);

    }

    @Override
    public Object instantiateItem(View pager, int position) {

        // Inflated without a parent because the pager gets the view through addView a few lines
        // below.
        View v = mLayoutInflater.inflate(R.layout.view_day_pager_item, null);

        WeekView weekView = (WeekView) v.findViewById(R.id.week_view_pager);

        // The page position goes to init before the day count and the listeners are set.
        weekView.init(position);
        weekView.setNumberOfVisibleDays(1);
        weekView.setMonthChangeListener(mMonthChangeListener);
        weekView.setOnEventClickListener(mEventClickListener);
        weekView.setEventLongPressListener(mEventLongPressListener);

        // empty time slot click
        weekView.setEmptyViewClickListener(new WeekView.EmptyViewClickListener() {

            @Override
            public void onEmptyViewClicked(Calendar time) {

                Log.e(TAG, "time.toString() ==>> " + time.toString());

            }
        });

        ((ViewPager)pager).addView(v);

        // This same view is the key that isViewFromObject and destroyItem receive later.
        return v;
    }

    @Override
    public int getCount() {

        return mWeekEventList.size();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself.
        return view == object;
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView((View)view);
    }

    private WeekView.EventDayDisplayedListener mEventDayDisplayedListener = new WeekView.EventDayDisplayedListener() {

        @Override
        public void onEventDayDisplayed(Calendar firstVisibleCalendar, Calendar lastVisibleCalendar) {

            // Logs a copy, so the Calendar the WeekView passed in stays unchanged.
            Calendar day = (Calendar) firstVisibleCalendar.clone();

            Log.e(TAG, "day.toString() ==>> " + day.toString());

        }
    };

    /**
     * event click listener
     */
    private WeekView.EventClickListener mEventClickListener = new WeekView.EventClickListener() {

        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {

            Log.e(TAG, "Event Click!!! ==>> ");

        }
    };

    /**
     * event long click listener
     */
    private WeekView.EventLongPressListener mEventLongPressListener = new WeekView.EventLongPressListener() {

        @Override
        public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

            Log.e(TAG, "Event Long Click!!! ==>> ");

        }
    };

    /**
     * month change listener
     */
    private WeekView.MonthChangeListener mMonthChangeListener = new WeekView.MonthChangeListener() {

        @Override
        public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {

            // Only events starting in the year and month asked for (1-12), since the WeekView
            // loads the months before and after too.
            List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
            for (WeekViewEvent event : mWeekEventList) {
                // Calendar.MONTH counts from zero, so a March start reads 2, and plus one gives 3
                // to match a newMonth of 3.
                if (event.getStartTime().get(Calendar.YEAR) == newYear && event.getStartTime().get(Calendar.MONTH) + 1 == newMonth) {
                    events.add(event);
                }
            }
            return events;
        }
    };
}
