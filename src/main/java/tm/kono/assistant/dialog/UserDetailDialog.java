/*
 * Displays a contact's details from a WhatWhoEntry in a full-width dialog: a profile picture, a
 * name, an email or phone line, and action icons. onCreate inflates the layout, then setView fills
 * each part in turn. The message and dial icons get a background and click handler only when a
 * phone number exists, and the mail icon only when an email exists. Each icon launches a system
 * activity through the stored context. The picture is loaded with Glide, which sends a
 * bearer-token header for Google-sourced contacts.
 */
package tm.kono.assistant.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;

import tm.kono.assistant.R;
import tm.kono.assistant.common.Constants;
import tm.kono.assistant.custom.GlideCircleTransform;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class UserDetailDialog extends Dialog {

    /**
     * Used for launching intents, reading preferences and as the Glide context, so it must stay
     * valid while the dialog is shown.
     */
    private Context context;
    private WhatWhoEntry whoEntry;

    public UserDetailDialog(Context context, WhatWhoEntry whoEntry) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        setCanceledOnTouchOutside(true);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.whoEntry = whoEntry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_detail);
        setView();
    }

    private void setView() {
        setThumbnailView();
        setNameView();
        setEmailAddressView();
        setMessageButton();
        setMailButton();
        setDialButton();
    }

    private void setDialButton(){
        // Without a number, the icon keeps its layout background and gets no click handler.
        if(!whoEntry.getPhoneNumber().isEmpty()){
            ImageView iv = (ImageView) findViewById(R.id.dial_button);
            iv.setBackgroundResource(R.drawable.ico_profile_call);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + whoEntry.getPhoneNumber()));
                    // resolveActivity returns null when no app handles the dial intent, and
                    // skipping startActivity avoids ActivityNotFoundException.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    private void setMailButton(){
        if(!whoEntry.getEmail().isEmpty()){
            ImageView iv = (ImageView) findViewById(R.id.mail_button);
            iv.setBackgroundResource(R.drawable.ico_profile_msg);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                    // A mailto: URI with ACTION_SENDTO restricts resolution to apps that handle
                    // mailto. The address is also supplied as an extra with an empty subject.
                    intent.setData(Uri.parse("mailto:" + whoEntry.getEmail()));
                    intent.putExtra(Intent.EXTRA_EMAIL, whoEntry.getEmail());
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    private void setMessageButton(){
        if(!whoEntry.getPhoneNumber().isEmpty()){
            ImageView iv = (ImageView) findViewById(R.id.message_button);
            iv.setBackgroundResource(R.drawable.ico_profile_chat);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a messaging app by the mms-sms MIME type, with the number in the
                    // "address" extra and an empty body. Unlike the dial and mail buttons, this
                    // one catches ActivityNotFoundException instead of checking resolveActivity
                    // first.
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", whoEntry.getPhoneNumber());
                    smsIntent.putExtra("sms_body", "");
                    try {
                        context.startActivity(smsIntent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private void setEmailAddressView(){
        TextView tv = (TextView) findViewById(R.id.email_address);
        // Falls back to the phone number when there is no email, so this line shows one or the
        // other. For example, an email of "" and a phone of "123" shows "123".
        if(!whoEntry.getEmail().isEmpty()){
            tv.setText(whoEntry.getEmail());
        } else {
            tv.setText(whoEntry.getPhoneNumber());
        }
    }

    private void setNameView(){
        TextView tv = (TextView) findViewById(R.id.name);
        // The full invitee name wins. Otherwise first and last names are joined with a space, so
        // "Ann" and "Lee" give "Ann Lee". If both the name and first name are empty, the text
        // stays as the layout sets it.
        if(!whoEntry.getInviteeName().isEmpty()){
            tv.setText(whoEntry.getInviteeName());
        } else if(!whoEntry.getInviteeFirstName().isEmpty()){
            tv.setText(whoEntry.getInviteeFirstName() + " " + whoEntry.getInviteeLastName());
        }
    }

    private void setThumbnailView() {
        // An empty profile URI leaves the layout's image untouched.
        if(!whoEntry.getProfileUri().isEmpty()){
            final ImageView iv = (ImageView) findViewById(R.id.who_image);

            String url = whoEntry.getProfileUri();
            if(!url.isEmpty()) {
                // Device contacts load the URI directly, with the default profile drawable shown
                // until the image arrives.
                if (whoEntry.getContactDataType() == Constants.DATA_TYPE_DEVICE) {
                    Glide.with(context)
                            .load(url)
                            .crossFade()
                            .placeholder(R.drawable.img_profile)
                            .into(iv);
                } else if (whoEntry.getContactDataType() == Constants.DATA_TYPE_GOOGLE) {
                    // Google contacts need an Authorization header. The LazyHeaderFactory defers
                    // reading the access token from preferences until Glide builds the request
                    // headers. These images also pass through GlideCircleTransform.
                    GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                            .addHeader("Authorization", new LazyHeaderFactory() {
                                @Override
                                public String buildHeader() {
                                    return "Bearer " + new CommonPreferenceManager(context).getGoogleAccessToken();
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
                    // Any other data type shows the bundled default picture, even though a URI is
                    // present.
                    Glide.with(context)
                            .load(R.drawable.img_profile)
                            .crossFade()
                            .placeholder(R.drawable.img_profile)
                            .into(iv);
                }
            }
        }
    }
}
