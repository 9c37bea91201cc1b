/*
 * Binds a list of WhatWhoEntry items to list rows, showing per row either a "what" block (word,
 * description and an icon chosen by code) or a "who" block (name and contact line), depending on
 * the entry's type. getView inflates a row once, caches its child views in a ViewHolder stored as
 * the view's tag, and on every call resets visibility and text from the entry at that position.
 * Every row then gets its profile image from setUserProfileImage, which uses Glide to load from a
 * source picked by the entry's profile URI and contact data type and crops it to a circle. The
 * caller's list is kept by reference, so later changes to it are read by the next getCount and
 * getView.
 */
package tm.kono.assistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.util.ArrayList;

import tm.kono.assistant.R;
import tm.kono.assistant.common.Constants;
import tm.kono.assistant.custom.GlideCircleTransform;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Utils;

public class SuggestListAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, looking up resources and starting Glide loads.
     */
    private Context context;

    /**
     * The empty default is replaced in the constructor by the caller's list, which is not copied;
     * passing null would make getCount throw NullPointerException.
     */
    private ArrayList<WhatWhoEntry> whatWhoList = new ArrayList<>();

    /**
     * Read only when Glide builds the Authorization header for Google profile images.
     */
    private CommonPreferenceManager mCommonPreferenceManager;

    public SuggestListAdapter(Context context, ArrayList<WhatWhoEntry> list) {
        this.context = context;
        mCommonPreferenceManager = new CommonPreferenceManager(context);
        this.whatWhoList = list;
    }

    @Override
    public int getCount() {
        return whatWhoList.size();
    }

    @Override
    public WhatWhoEntry getItem(int position) {
        return whatWhoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id changes if the list is reordered.
        return position;
    }

    /**
     * Holds a row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView whatText1;
        TextView whatText2;
        TextView whoText1;
        TextView whoText2;

        ImageView whoImage1;
        ImageView whatImage1;

        LinearLayout whoLayout;
        LinearLayout whatLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the layout parameters on the item layout's root are not
            // applied by the list.
            convertView = inflater.inflate(R.layout.recommend_request_suggestion_list_item_layout, null);

            holder.whatText1 = (TextView) convertView.findViewById(R.id.what_text_1);
            holder.whatText2 = (TextView) convertView.findViewById(R.id.what_text_2);
            holder.whoText1 = (TextView) convertView.findViewById(R.id.who_text_1);
            holder.whoText2 = (TextView) convertView.findViewById(R.id.who_text_2);

            holder.whoImage1 = (ImageView) convertView.findViewById(R.id.who_image_1);
            holder.whatImage1 = (ImageView) convertView.findViewById(R.id.what_image_1);

            holder.whoLayout = (LinearLayout) convertView.findViewById(R.id.who_layout);
            holder.whatLayout = (LinearLayout) convertView.findViewById(R.id.what_layout);

            // The tag carries the holder to later calls that reuse this view in the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WhatWhoEntry entry = whatWhoList.get(position);

        // Each branch sets both layouts' visibility because a recycled row may still show the
        // block from the type it displayed before.
        if(entry.getType() == WhatWhoEntry.TYPE_WHAT) {
            holder.whatLayout.setVisibility(View.VISIBLE);
            holder.whoLayout.setVisibility(View.GONE);
            holder.whatText1.setText(entry.getWhatWord());
            holder.whatText2.setText(entry.getWhatDescription());

        } else if(entry.getType() == WhatWhoEntry.TYPE_WHO){
            holder.whatLayout.setVisibility(View.GONE);
            holder.whoLayout.setVisibility(View.VISIBLE);
            // With an empty invitee name, first and last names are joined with a space; first
            // "Ann" and an empty last name give "Ann ".
            if(entry.getInviteeName().length() > 0) {
                holder.whoText1.setText(entry.getInviteeName());
            } else {
                holder.whoText1.setText(entry.getInviteeFirstName()+" "+entry.getInviteeLastName());
            }
            // The email is preferred over the phone number. If both are empty, whoText2 is
            // cleared.
            if(entry.getEmail().length() > 0) {
                holder.whoText2.setText(entry.getEmail());
            } else if(entry.getPhoneNumber().length() > 0) {
                holder.whoText2.setText(entry.getPhoneNumber());
            } else {
                holder.whoText2.setText("");
            }

        } else if(entry.getType() == WhatWhoEntry.TYPE_UNKNOWN) {
            // With an empty message, both layouts are hidden for this row.
            if(!entry.getUnknownMessage().isEmpty()) {
                holder.whatLayout.setVisibility(View.GONE);
                holder.whoLayout.setVisibility(View.VISIBLE);
                // The message fills the name line and a fixed string resource fills the second
                // line.
                holder.whoText1.setText(entry.getUnknownMessage());
                holder.whoText2.setText(context.getResources()
                        .getString(R.string.unknown_message));
            } else {
                holder.whatLayout.setVisibility(View.GONE);
                holder.whoLayout.setVisibility(View.GONE);
            }

        } else if(entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT) {
            holder.whatLayout.setVisibility(View.VISIBLE);
            holder.whoLayout.setVisibility(View.GONE);
            holder.whatText1.setText(entry.getUnknownMessage());
            // The icon is set here because the code-based icon lookup below only runs for
            // TYPE_WHAT.
            holder.whatImage1.setImageResource(R.drawable.what_icon_unknown);
        } else {
            // Any other type hides both blocks, leaving the row without visible text.
            holder.whatLayout.setVisibility(View.GONE);
            holder.whoLayout.setVisibility(View.GONE);
        }

        // Runs for every type, including rows whose who block is hidden.
        setUserProfileImage(holder.whoImage1, entry);
        if (entry.getType() == WhatWhoEntry.TYPE_WHAT) {
            // The icon is looked up by resource name: a what code of "12" becomes "what_icon_12".
            int whatCodeResourceId = Utils.getResourceIdByName(context, "what_icon_" + entry.getWhatCode());
            // A code with no icon resolves to 0 and gets the unknown icon.
            if (whatCodeResourceId == 0) {
                whatCodeResourceId = R.drawable.what_icon_unknown;
            }
            // If setting the resolved id throws, the unknown icon is used instead.
            try {
                holder.whatImage1.setImageResource(whatCodeResourceId);
            } catch(Exception e) {
                e.printStackTrace();
                holder.whatImage1.setImageResource(R.drawable.what_icon_unknown);
            }
        }

        return convertView;
     }

    /**
     * Picks the image source: a null or empty URI, or a data type that is neither device nor
     * Google, loads the default profile drawable; the device type loads the URI string directly;
     * the Google type wraps it in a GlideUrl with a header. Every branch crops to a circle,
     * cross-fades and shows the default profile drawable as placeholder while loading.
     */
    private void setUserProfileImage(ImageView iv, final WhatWhoEntry entry) {
        if (entry.getProfileUri() == null || entry.getProfileUri().isEmpty()) {
            Glide.with(context)
                    .load(R.drawable.img_profile)
                    .transform(new GlideCircleTransform(context))
                    .crossFade()
                    .placeholder(R.drawable.img_profile)
                    .into(iv);

        } else {
            String uri = entry.getProfileUri();
            int dataType = entry.getContactDataType();

            if (dataType == Constants.DATA_TYPE_DEVICE) {
                // Device contacts load the URI string as is, with no extra headers.
                Glide.with(context)
                        .load(uri)
                        .transform(new GlideCircleTransform(context))
                        .placeholder(R.drawable.img_profile)
                        .crossFade()
                        .into(iv);

            } else if (dataType == Constants.DATA_TYPE_GOOGLE) {
                // Data type 0 sends the stored Google access token as a Bearer header. The factory
                // builds its value when Glide asks for the headers, so it reads the token at that
                // time.
                GlideUrl glideUrl = new GlideUrl(uri, new LazyHeaders.Builder()
                        .addHeader("Authorization", new LazyHeaderFactory() {
                            @Override
                            public String buildHeader() {
                                return "Bearer " + mCommonPreferenceManager.getGoogleAccessToken();
                            }
                        })
                        .build());

                Glide.with(context)
                        .load(glideUrl)
                        .transform(new GlideCircleTransform(context))
                        .crossFade()
                        .placeholder(R.drawable.img_profile)
                        .into(iv);

            } else {
                Glide.with(context)
                        .load(R.drawable.img_profile)
                        .transform(new GlideCircleTransform(context))
                        .crossFade()
                        .placeholder(R.drawable.img_profile)
                        .into(iv);
            }
        }
    }
}
