/*
 * Token input field from the TokenAutoComplete library whose tokens are WhatWhoEntry objects. Each
 * token is drawn by inflating the contact_token layout and filling its name label with text and
 * colour chosen from the entry's kind and from this view's mode, recommend-request or who-search.
 * Typed text that matches no suggestion becomes an entry of the unknown kind through
 * defaultObject, so it is drawn by the unknown-kind branch.
 */
package tm.kono.assistant.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import tm.kono.assistant.R;
import tm.kono.assistant.model.entry.WhatWhoEntry;

public class CustomCompletionView extends TokenCompleteTextView {
    private static final String TAG = CustomCompletionView.class.getName();

    public static final int TYPE_RECOMMEND_REQUEST = 0;
    public static final int TYPE_WHO_SEARCH = 1;

    public CustomCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Mode set by setType; it affects only label colours in getViewForObject.
     */
    private int type = TYPE_RECOMMEND_REQUEST;

    @Override
    protected View getViewForObject(Object object) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attach false gives the token layout parameters without adding it
        // to the parent.
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
        // Every token object must be a WhatWhoEntry; any other type throws ClassCastException
        // here.
        WhatWhoEntry inviteeEntry = (WhatWhoEntry)object;

        // The label is the full name, else first plus last name, else the to-id; if that is blank
        // after trimming, the email is used. With no full name, first "Ann" and empty last, the
        // label is "Ann , ".
        if (inviteeEntry.getType() == WhatWhoEntry.TYPE_WHO) {
            String inviteeName = "";
            if(inviteeEntry.getInviteeName().length() > 0)
            {
                inviteeName = inviteeEntry.getInviteeName();
            }else if(inviteeEntry.getInviteeFirstName().length() > 0)
            {
                inviteeName = inviteeEntry.getInviteeFirstName()+" "+inviteeEntry.getInviteeLastName();
            }else
            {
                inviteeName = inviteeEntry.getToId();
            }
            if(inviteeName.trim().length() == 0)
            {
                inviteeName = inviteeEntry.getEmail();
            }

            inviteeName += ", ";

            TextView tv = (TextView) view.findViewById(R.id.name);
            tv.setText(inviteeName);
            // A mode matching neither constant leaves the layout's default colour.
            if (type == TYPE_RECOMMEND_REQUEST) {
                tv.setTextColor(getContext().getResources().getColor(R.color.recommend_request_suggestion_edittext_who_text_color));
            } else if (type == TYPE_WHO_SEARCH){
                tv.setTextColor(Color.parseColor("#000000"));
            }
        }else if(inviteeEntry.getType() == WhatWhoEntry.TYPE_WHAT)
        {
            String whatText = inviteeEntry.getWhatWord();
            TextView tv = (TextView) view.findViewById(R.id.name);
            // What tokens read as a phrase leading into the who tokens that follow.
            whatText += " with";
            tv.setText(whatText);
            tv.setTextColor(getContext().getResources().getColor(R.color.recommend_request_suggestion_edittext_what_text_color));
        }else if(inviteeEntry.getType() == WhatWhoEntry.TYPE_UNKNOWN)
        {

            String whatText = inviteeEntry.getUnknownMessage();
            TextView tv = (TextView) view.findViewById(R.id.name);
            whatText += ",";
            tv.setText(whatText);
            if (type == TYPE_RECOMMEND_REQUEST) {
                tv.setTextColor(getContext().getResources().getColor(R.color.recommend_request_suggestion_edittext_who_text_color));
            } else if (type == TYPE_WHO_SEARCH){
                tv.setTextColor(Color.parseColor("#000000"));
            }
        }else if(inviteeEntry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT)
        {
            // The suffix depends on the entry's flag and the colour is black in both modes.
            String whatText = inviteeEntry.getUnknownMessage();
            TextView tv = (TextView) view.findViewById(R.id.name);
            if(inviteeEntry.isUnknownWhat())
                whatText += " with";
            tv.setText(whatText);
            if (type == TYPE_RECOMMEND_REQUEST) {
                tv.setTextColor(Color.parseColor("#000000"));
            } else if (type == TYPE_WHO_SEARCH){
                tv.setTextColor(Color.parseColor("#000000"));
            }
        }
        // An entry whose kind matches no branch still gets the layout, with its label left unset.
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        WhatWhoEntry entry = new WhatWhoEntry();
        entry.setInviteeFirstName(completionText);
        entry.setInviteeLastName(completionText);
        entry.setType(WhatWhoEntry.TYPE_UNKNOWN);
        entry.setUnknownMessage(completionText);
        return entry;
    }

}
