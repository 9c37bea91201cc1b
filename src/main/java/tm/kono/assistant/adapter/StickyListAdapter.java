/*
 * Backs a sticky-header list of event entries, grouped by each entry's basic date string, with one
 * header for each run of equal dates. The constructor finds where the date changes in the list. It
 * records the first position of each group and that group's date, and the SectionIndexer methods
 * answer from these two parallel arrays. getView fills a row either as a placeholder for DUMMY
 * entries, or with the start time, title, duration, divider and attendees. getHeaderView builds a
 * weekday and date label that marks today and tomorrow. clear empties the shared list and the
 * arrays, and restore rebuilds the arrays after the caller refills the list.
 */
package tm.kono.assistant.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import tm.kono.assistant.R;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.util.Log;

public class StickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private static final String TAG = StickyListAdapter.class.getName();

    private final Context mContext;

    /**
     * Same list object as the caller's. Grouping only joins neighbouring entries with equal dates,
     * so two runs of one date split by another date become two sections.
     */
    private ArrayList<EventDataEntry> mEventList = new ArrayList<>();

    private LayoutInflater mInflater;

    /**
     * Parallel with mSectionLetters. Entry i holds the first position of section i, and
     * mSectionLetters[i] holds that section's basic date.
     */
    private int[] mSectionIndices = new int[0];
    private String[] mSectionLetters = new String[0];

    public StickyListAdapter(Context context, ArrayList<EventDataEntry> eventList) {

        mContext = context;

        mEventList = eventList;

        mInflater = LayoutInflater.from(context);

        // The section arrays are only built for a non-empty list, because getSectionIndices reads
        // the first entry. An empty list keeps the empty arrays.
        if( eventList.size() > 0 ) {
            mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();
        }
    }

    /**
     * One pass that records position 0 and then every position whose date differs from the one
     * before it. For dates A,A,B,B,B,C it gives [0,2,5]. The list must hold at least one entry,
     * because get(0) throws on an empty list.
     */
    private int[] getSectionIndices() {

        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

        String lastBasicDate = mEventList.get(0).getBasicDate();

        sectionIndices.add(0);

        for(int i = 1; i < mEventList.size(); i++) {

            // TextUtils.equals counts two null dates as equal, so nulls in a row stay in one
            // section.
            if(!TextUtils.equals(mEventList.get(i).getBasicDate(), lastBasicDate)) {

                lastBasicDate = mEventList.get(i).getBasicDate();

                sectionIndices.add(i);
            }
        }

        int[] sections = new int[sectionIndices.size()];

        for(int i = 0; i < sectionIndices.size(); i++) {

            sections[i] = sectionIndices.get(i);

        }

        return sections;
    }

    /**
     * Reads mSectionIndices, so it must run after that field is set, as in the constructor and in
     * restore. For indices [0,2,5] over A,A,B,B,B,C it returns [A,B,C].
     */
    private String[] getSectionLetters() {

        String[] letters = new String[mSectionIndices.length];

        for(int i = 0; i < mSectionIndices.length; i++) {

            letters[i] = mEventList.get(mSectionIndices[i]).getBasicDate();
        }

        return letters;
    }

    @Override
    public int getCount() {

        return mEventList.size();

    }

    @Override
    public Object getItem(int position) {
        return mEventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Children are looked up once per inflated row and cached in the tag. Recycled rows reuse
        // that holder.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.event_list_item_layout, parent, false);

            holder.upperText1 = (TextView) convertView.findViewById(R.id.upper_text_1);
            holder.upperText1_1 = (TextView) convertView.findViewById(R.id.upper_text_1_1);
            holder.upperText1_1_allday = (TextView) convertView.findViewById(R.id.upper_text_1_allday);
            holder.upperText1_1_layout = (LinearLayout) convertView.findViewById(R.id.upper_text_1_layout);
            holder.upperText2 = (TextView) convertView.findViewById(R.id.upper_text_2);
            holder.upperText3 = (TextView) convertView.findViewById(R.id.upper_text_3);
            holder.lowerText1 = (TextView) convertView.findViewById(R.id.lower_text_1);
            holder.lowerText2 = (TextView) convertView.findViewById(R.id.lower_text_2);
            holder.divider = (ImageView) convertView.findViewById(R.id.divider);
            holder.eventListItemLayout = (LinearLayout) convertView.findViewById(R.id.layout_event_list_item);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        EventDataEntry entry = mEventList.get(position);

        // A recycled row may have shown a real event, so the placeholder clears each text it shows
        // and keeps only the title. It also makes the row layout clickable.
        if( entry.getDataType().equals("DUMMY") ) {

                holder.upperText1.setText("");
                holder.upperText1_1.setText("");
                holder.upperText1_1_allday.setVisibility(View.GONE);
                holder.upperText2.setText(entry.getTitle());
                    holder.upperText3.setText("");
                holder.lowerText1.setText("");
                holder.lowerText2.setText("");
                holder.divider.setVisibility(View.INVISIBLE);

                holder.eventListItemLayout.setClickable(true);

            }

        else {

            holder.eventListItemLayout.setClickable(false);

            //////////////////////////////////////////////////////////////////////////////////////////////
            // time
            //////////////////////////////////////////////////////////////////////////////////////////////
            DateTime dtStart = new DateTime(entry.getStartDtm());
            int hour = dtStart.getHourOfDay();
            int minOfHour = dtStart.getMinuteOfHour();
            String minOfHourText = String.valueOf(minOfHour);
            // Pads single-digit minutes, so 5 becomes "05".
            if (minOfHourText.length() == 1)
                minOfHourText = "0" + minOfHourText;

            // all-day or not
            if (entry.isAllDay()) {

                // An all-day event hides the time layout and the AM/PM text and shows the all-day
                // label instead.
                holder.upperText1_1_layout.setVisibility(View.GONE);
                holder.upperText1_1_allday.setVisibility(View.VISIBLE);
                holder.upperText1_1.setVisibility(View.GONE);

            } else {

                holder.upperText1_1_layout.setVisibility(View.VISIBLE);
                holder.upperText1_1_allday.setVisibility(View.GONE);
                holder.lowerText1.setText("");

                holder.upperText1_1.setVisibility(View.VISIBLE);
                // AM or PM text
                if( !entry.getDataType().equals("DUMMY") ) {

                    // 12-hour display: 0:30 shows "12:30" AM, 9:05 shows "9:05" AM, 12:30 shows
                    // "12:30" PM, and 13:05 shows "1:05" PM.
                    if (12 > hour) {

                        holder.upperText1.setText(String.valueOf((hour == 0) ? 12 : hour) + ":" + minOfHourText);
                        holder.upperText1_1.setText(mContext.getResources().getString(R.string.am_uppercase));

                    } else {

                        holder.upperText1.setText(String.valueOf((hour == 12) ? 12 : (hour - 12)) + ":" + minOfHourText);
                        holder.upperText1_1.setText(mContext.getResources().getString(R.string.pm_uppercase));

                    }
                }

                // The AM/PM label is 11sp for Korean locales and 12sp for all others.
                if(Locale.getDefault().equals(Locale.KOREA) ||
                        Locale.getDefault().equals(Locale.KOREAN) ) {

                    holder.upperText1_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

                } else {

                    holder.upperText1_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                }
            }

            /////////////////////////////////////////////////
            // upper text2 : title text
            /////////////////////////////////////////////////
            if( entry.getDataType().equals("KONO") &&
                    !entry.isConfirmFlag() ) {

                //日程未確定
                String preTitleText = mContext.getResources().getString(R.string.event_title_pending);
                holder.upperText2.setText(preTitleText + entry.getTitle());

            }
            else {

                holder.upperText2.setText(entry.getTitle());

            }

            /////////////////////////////////////////////////
            // upper text3 : min or hour
            /////////////////////////////////////////////////
            if(entry.isAllDay()) {

                holder.upperText3.setText("");

            }
            else {

                // A duration is shown only when an end time is set; otherwise the text is cleared.
                if( entry.getEndDtm() > 0 ) {

                    // Milliseconds become seconds and then minutes, rounding up at each step. A
                    // span of 90,500 ms gives 91 s and then 2 min, shown with the plural minutes
                    // text.
                    int sec = (int) Math.ceil((entry.getEndDtm() - entry.getStartDtm()) / 1000.0);
                    int min = (int) Math.ceil(sec / 60.0);

                    String minText = mContext.getResources().getString(R.string.min_initial_lowercase);
                    String minsText = mContext.getResources().getString(R.string.mins_initial_lowercase);
                    String hourText = mContext.getResources().getString(R.string.hour_initial_lowercase);
                    String hoursText = mContext.getResources().getString(R.string.hours_initial_lowercase);

                    if (min < 60) {

                        if (min == 1)
                            holder.upperText3.setText(String.valueOf(min) + minText);
                        else
                            holder.upperText3.setText(String.valueOf(min) + minsText);

                    } else {

                        // For 150 min, hr is 2 and mn is 30, which shows the plural hours text and
                        // then " 30" with the plural minutes text. 120 min shows only "2" and the
                        // hours text, and 61 min shows the singular forms of both.
                        int hr = (int) Math.ceil(min / 60);
                        int mn = min % 60;

                        if (hr > 1)
                            hourText = hoursText;

                        if (mn > 1)
                            minText = minsText;

                        if (mn == 0)
                            holder.upperText3.setText(String.valueOf(hr) + hourText);
                        else
                            holder.upperText3.setText(String.valueOf(hr) + hourText + " " + String.valueOf(mn) + minText);
                    }
                }
                else {

                    holder.upperText3.setText("");
                }
            }

            //////////////////////////////////////////////////////////////////////////////////////////
            // divider
            //////////////////////////////////////////////////////////////////////////////////////////
            if( position+1 < mEventList.size() ) {

                EventDataEntry nextEntry = mEventList.get(position+1);

                if (entry.getBasicDate().equals(nextEntry.getBasicDate()))
                    holder.divider.setVisibility(View.VISIBLE);
                else
                    holder.divider.setVisibility(View.INVISIBLE);
            }
            else {

                holder.divider.setVisibility(View.INVISIBLE);
            }

            //////////////////////////////////////////////////////////////////////////////////////////
            // lower text2 : attendees
            //////////////////////////////////////////////////////////////////////////////////////////
            if(entry.getInviteeEntries().size() > 0) {

                // Each invitee adds its display name if that is non-empty, otherwise its id when
                // its type is K or E; all others add nothing. The length check lets the first name
                // to actually appear start the text without a leading ", ", even after skipped
                // invitees.
                String attendees = "";

                for (int i = 0; i < entry.getInviteeEntries().size(); i++) {

                    InviteeEntry invitee = entry.getInviteeEntries().get(i);

                    if ( i == 0 ||
                            attendees.length() == 0 ) {

                        if ( invitee.getDisplayName().length() > 0 )
                            attendees = invitee.getDisplayName();

                        else if ( invitee.getToType().equals("K") ||
                                invitee.getToType().equals("E"))
                            attendees = invitee.getToId();
                    }
                    else {

                        if (invitee.getDisplayName().length() > 0)
                            attendees += ", " + invitee.getDisplayName();

                        else if (invitee.getToType().equals("K") ||
                                invitee.getToType().equals("E"))
                            attendees += ", " + invitee.getToId();
                    }
                }

                holder.lowerText2.setText(attendees);

                Log.e(TAG, "attendees : " + attendees);
            }
            else {

                holder.lowerText2.setText("");
            }


        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;

        if (convertView == null) {

            holder = new HeaderViewHolder();

            convertView = mInflater.inflate(R.layout.event_list_item_header, parent, false);

            holder.text = (TextView) convertView.findViewById(R.id.date_text);
            convertView.setTag(holder);

        } else {

            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The label uses the entry's local start time, but the today and tomorrow test below
        // compares its basic date string.
        DateTime dtStart = mEventList.get(position).getLocalStartDtm();

        DateTime.Property property = dtStart.dayOfWeek();
        // The short weekday text comes from Joda in the default locale and is upper-cased below.
        String dayOfWeek = property.getAsShortText();

        String monthName = getMonthName(dtStart.getMonthOfYear());
        String dayOfMonth = String.valueOf(dtStart.getDayOfMonth());

        String headerText = dayOfWeek.toUpperCase() + ", " + monthName + " " + dayOfMonth;

        DateTime todayDt = new DateTime();
        DateTimeFormatter format = ISODateTimeFormat.basicDate();
        // All are yyyyMMdd integers. The entry's date equal to today's adds the today prefix, and
        // equal to tomorrow's adds the tomorrow prefix.
        int todayBasicDate = Integer.parseInt(format.print(todayDt));
        int tomorrowBasicDate = Integer.parseInt(format.print(todayDt.plusDays(1)));
        int entryBasicDate = Integer.parseInt(mEventList.get(position).getBasicDate());

        // setting text color
        holder.text.setTextColor(mContext.getResources().getColor(R.color.event_list_item_header_text_color_other_day));

        if( entryBasicDate - todayBasicDate == 0 ) {

            // The prefix is joined to the label with a separator character.
            String prefixText = mContext.getResources().getString(R.string.today_uppercase) + "\u30FB";

            headerText = prefixText + headerText;
            holder.text.setTextColor(mContext.getResources().getColor(R.color.event_list_item_header_text_color));

        } else if( entryBasicDate == tomorrowBasicDate ) {

            String prefixText = mContext.getResources().getString(R.string.tomorrow_uppercase) + "\u30FB";

            headerText = prefixText + headerText;

        }

        if(Locale.getDefault().equals(Locale.KOREA) ||
                Locale.getDefault().equals(Locale.KOREAN) ) {

            // Korean locales get a day suffix after the day number.
            headerText += "일";

        }

        holder.text.setText(headerText);

        return convertView;
    }

    /**
     * Turns a month from 1 to 12 into its short name from resources. Any other value gives an
     * empty string.
     */
    private String getMonthName(int month) {

        String monthName;

        switch(month) {
            case 1:
                monthName = mContext.getResources().getString(R.string.short_month_name_1);
                break;
            case 2:
                monthName = mContext.getResources().getString(R.string.short_month_name_2);
                break;
            case 3:
                monthName = mContext.getResources().getString(R.string.short_month_name_3);
                break;
            case 4:
                monthName = mContext.getResources().getString(R.string.short_month_name_4);
                break;
            case 5:
                monthName = mContext.getResources().getString(R.string.short_month_name_5);
                break;
            case 6:
                monthName = mContext.getResources().getString(R.string.short_month_name_6);
                break;
            case 7:
                monthName = mContext.getResources().getString(R.string.short_month_name_7);
                break;
            case 8:
                monthName = mContext.getResources().getString(R.string.short_month_name_8);
                break;
            case 9:
                monthName = mContext.getResources().getString(R.string.short_month_name_9);
                break;
            case 10:
                monthName = mContext.getResources().getString(R.string.short_month_name_10);
                break;
            case 11:
                monthName = mContext.getResources().getString(R.string.short_month_name_11);
                break;
            case 12:
                monthName = mContext.getResources().getString(R.string.short_month_name_12);
                break;
            default:
                monthName = "";
                break;
        }


        return monthName;
    }


    @Override
    public long getHeaderId(int position) {
        // Neighbouring rows with the same basic date get the same id and so share one header. A
        // date that is not numeric makes parseLong throw NumberFormatException.
        return Long.parseLong(mEventList.get(position).getBasicDate());
    }

    @Override
    public int getPositionForSection(int section) {

        // With no sections, every section maps to position 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        // Out-of-range sections are clamped. With indices [0,2,5], section 7 becomes 2 and returns
        // 5, and section -1 becomes 0 and returns 0.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {

        // Returns the section just before the first start greater than position. With [0,2,5],
        // position 3 stops at i=2 and gives 1, and position 6 passes the loop and gives 2. Empty
        // arrays give -1.
        for (int i = 0; i < mSectionIndices.length; i++) {

            if (position < mSectionIndices[i]) {

                return i - 1;
            }
        }

        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {

        // Hands out the field's own array, not a copy.
        return mSectionLetters;

    }

    /**
     * Empties the list shared with the caller, so the caller refills that same list before
     * restore. The empty arrays keep section lookups from reaching entries that are no longer in
     * the list.
     */
    public void clear() {

        mEventList.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();

    }

    /**
     * Rebuilds the sections from whatever the shared list holds now, indices before letters. The
     * list must hold at least one entry, because getSectionIndices reads the first one.
     */
    public void restore() {

        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        notifyDataSetChanged();

    }

    /**
     * Cached in each header view's tag so the date TextView is looked up only once.
     */
    class HeaderViewHolder {

        TextView text;
    }

    /**
     * Cached in each row's tag. Every field is filled on inflate, and getView sets values on them
     * for each bind.
     */
    class ViewHolder {

        TextView    upperText1;
        TextView    upperText1_1;
        TextView    upperText1_1_allday;
        LinearLayout upperText1_1_layout;
        TextView    upperText2;
        TextView    upperText3;
        TextView    lowerText1;
        TextView    lowerText2;
        ImageView   divider;
        LinearLayout eventListItemLayout;
    }
}
