/*
 * Binds SuggestResponseEntry items to selectable rows that show start and end times, an end date,
 * a name, and either a rating with a review count or a map icon. getView caches child views in a
 * ViewHolder, mirrors each entry's checked flag in the row's CheckBox and writes user toggles back
 * into the entry, so getSuggestResponseList reflects the current selection. Start and end values
 * are read in UTC and shifted to the device's default zone before formatting. When the rating is
 * zero or less, tapping the map icon opens a geo URI in the Google Maps app, built from the
 * address, name or coordinates.
 */
package tm.kono.assistant.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tm.kono.assistant.R;
import tm.kono.assistant.model.entry.SuggestResponseEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.Utils;

public class SuggestResponseListAdapter extends BaseAdapter {

    /**
     * Tag for the log calls in getView and the map click handler.
     */
    private static final String TAG = SuggestResponseListAdapter.class.getName();

    private Context context;

    /**
     * Replaced in the constructor by the caller's list, which is shared rather than copied.
     */
    private ArrayList<SuggestResponseEntry> responseList = new ArrayList<>();

    private CommonPreferenceManager mCommonPreferenceManager;

    public SuggestResponseListAdapter(Context context, ArrayList<SuggestResponseEntry> list) {
        this.context = context;
        mCommonPreferenceManager = new CommonPreferenceManager(context);
        this.responseList = list;
    }

    /**
     * Returns the same list the rows bind to, including the checked flags written by their
     * checkboxes.
     */
    public ArrayList<SuggestResponseEntry> getSuggestResponseList() {
        return responseList;
    }

    @Override
    public int getCount() {
        return responseList.size();
    }

    @Override
    public SuggestResponseEntry getItem(int position) {
        return responseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds a row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {

        CheckBox selectButton;
        LinearLayout selectButtonLayout;
        TextView startTime;
        TextView endTime;
        TextView startTimeAmpm;
        TextView endTimeAmpm;
        TextView dateTitleText;
        TextView endTimeDate;
        TextView line2text1;
        TextView line3text1;
        ImageView ratingStar;
        LinearLayout ratingLayout;
        ImageView mapIconLayout;
        TextView reviews;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.recommend_suggest_list_item_layout, null);

            holder.selectButton = (CheckBox) convertView.findViewById(R.id.select_button);
            holder.selectButtonLayout = (LinearLayout) convertView.findViewById(R.id.select_button_layout);

            holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
            holder.endTime = (TextView) convertView.findViewById(R.id.end_time);
            holder.startTimeAmpm = (TextView) convertView.findViewById(R.id.start_time_ampm);
            holder.endTimeAmpm = (TextView) convertView.findViewById(R.id.end_time_ampm);

            holder.endTimeDate = (TextView) convertView.findViewById(R.id.end_time_date);

            holder.line2text1 = (TextView) convertView.findViewById(R.id.list_2_text_1);

            holder.line3text1 = (TextView) convertView.findViewById(R.id.list_3_text_1);

            holder.ratingStar = (ImageView) convertView.findViewById(R.id.rating_star);
            holder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.rating_layout);

            holder.mapIconLayout = (ImageView) convertView.findViewById(R.id.map_icon_layout);

            holder.reviews = (TextView) convertView.findViewById(R.id.review);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Log.e(TAG, "getItem(" + position + ").isChecked() ==>> " + getItem(position).isChecked());
        // Detach the listener of a recycled view so it does not update the previous row's entry
        holder.selectButton.setOnCheckedChangeListener(null);
        // Setting the stored flag on every bind keeps a recycled view from showing another row's
        // check.
        holder.selectButton.setChecked(getItem(position).isChecked());

        // The listener captures this call's position, so a toggle updates the entry now bound to
        // this view.
        holder.selectButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                responseList.get(position).setChecked(isChecked);
            }
        });

        final ViewHolder h = holder;
        // Taps anywhere in the select area go to the checkbox; performClick toggles it and fires
        // the listener above.
        h.selectButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                h.selectButton.performClick();
            }
        });

        final SuggestResponseEntry entry = responseList.get(position);

        DateTime dtStart = new DateTime(entry.getStartDateTime(), DateTimeZone.UTC);
        // The default time zone's id is turned into a Joda zone; a start of 13:30 UTC in a UTC+9
        // zone prints "10:30" here and "PM" below.
        dtStart = dtStart.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

        DateTime dtEnd = new DateTime(entry.getEndDateTime(), DateTimeZone.UTC);
        dtEnd = dtEnd.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));

        // "h:mm" is 12-hour with no leading zero on the hour; the AM/PM marker goes to its own
        // view.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm");

        holder.startTime.setText(dtf.print(dtStart));
        holder.endTime.setText(dtf.print(dtEnd));

        dtf = DateTimeFormat.forPattern("aa");

        holder.startTimeAmpm.setText(dtf.print(dtStart));
        holder.endTimeAmpm.setText(dtf.print(dtEnd));

        // The end date pattern comes from a string resource, so each locale can supply its own.
        String dtEndText = DateTimeFormat.forPattern(context.getResources()
                .getString(R.string.suggest_response_detail_dialog_date_time_formatter))
                .print(dtEnd);

        // For the Korean locale, a suffix character is appended to the formatted date.
        if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
            dtEndText += "일";
        }

        holder.endTimeDate.setText(dtEndText);

        holder.line2text1.setText(entry.getName());

        // Rating
        int rating = entry.getRating();

        // A rating of zero or less hides the rating block and shows a clickable map icon instead.
        if (rating <= 0) {
            holder.ratingLayout.setVisibility(View.GONE);
            holder.mapIconLayout.setVisibility(View.VISIBLE);
            holder.mapIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String geoParam;
                    // Source type 0 queries the address with the name in parentheses as a label;
                    // other types use the address, or "lat,lon" such as geo:0,0?q=12.5,45.0 when
                    // the address is null or empty.
                    if (entry.getSourceType() == 0) {
                        geoParam = "geo:0,0?q=" + entry.getAddress() + "(" + entry.getName() + ")";
                    } else {
                        if(entry.getAddress() != null && !entry.getAddress().isEmpty()) {
                            geoParam = "geo:0,0?q=" + entry.getAddress();
                        } else {
                            geoParam = "geo:0,0?q=" + entry.getLocLat() + "," + entry.getLocLon();
                        }
                    }
                    Log.e(TAG, "geoParam ==>> "+geoParam);
                    Uri gmmIntentUri = Uri.parse(geoParam);

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Setting the package sends the intent only to the Maps app; the adapter's
                    // context must be an Activity, or the cast below throws ClassCastException.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    ((Activity) context).startActivity(mapIntent);
                }
            });

        } else {
            // Positive ratings show the rating block with a star image and the review text, and
            // hide the map icon.
            holder.ratingLayout.setVisibility(View.VISIBLE);
            holder.mapIconLayout.setVisibility(View.GONE);

            if (rating == 0) {
                holder.ratingLayout.setVisibility(View.GONE);

            } else if (1 <= rating && rating <= 10) {
                // The star drawable is found by name, so rating 7 loads ico_rating_7; ratings
                // above 10 leave the image view as it was.
                holder.ratingStar.setImageResource(
                        Utils.getResourceIdByName(context, "ico_rating_" + rating));
            }

            // The plural resource picks its wording by review count and also receives the count as
            // its format argument, so 1 and 5 can use different forms.
            String reviewText = context.getResources().getQuantityString(R.plurals.review_text, entry.getReviewCount(),
                    entry.getReviewCount());

            holder.reviews.setText(reviewText);
        }

        return convertView;
    }
}
