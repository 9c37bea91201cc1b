/*
 * Lets the user choose a "what" word from the words stored through CommonPreferenceManager for the
 * device language, narrowed as they type. onCreate wires the title buttons, the filter field and
 * the list before getWhatData fills whatList. getWhatData then copies whatList into
 * filteredWhatList, which is the very list the adapter shows. Each text change rebuilds
 * filteredWhatList in place and notifies the adapter. Tapping a row returns that entry under
 * "WhatEntry" with RESULT_OK, while the back button returns RESULT_CANCELED.
 */
package tm.kono.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

import tm.kono.assistant.model.entry.WhatCodeEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.model.entry.WordEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;
import tm.kono.assistant.util.Utils;

/**
 * The class what word search.
 * 
 */
public class WhatWordSearchActivity extends BaseActivity {

    private final static String TAG = WhatWordSearchActivity.class
            .getName();

    private Context mContext;
    
    private CommonPreferenceManager mCommonPreferenceManager;

    /**
     * whatList holds every loaded word, and filteredWhatList is the list the adapter is bound to,
     * so filteredWhatList is only cleared and refilled, never replaced by a new list.
     */
    private ArrayList<WhatWhoEntry> whatList = new ArrayList<WhatWhoEntry>();
    private ArrayList<WhatWhoEntry> filteredWhatList = new ArrayList<WhatWhoEntry>();
    
    private EditText filterTypedEditText;

    private ListView listView;

    private WhatWhoEntry selectedWhatEntry;

    private WhatWordListArrayAdapter listAdaper;

    /**
     * on create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_what_word_search);
        
        mCommonPreferenceManager = new CommonPreferenceManager(mContext);

        // The same "WhatEntry" key is used for the result intent sent back in the row click
        // handler.
        selectedWhatEntry = (WhatWhoEntry) getIntent().getSerializableExtra(
                "WhatEntry");

        // set view
        setView();

        // Loading has to follow setView, because getWhatData ends in refreshListView, which needs
        // listAdaper from setListView.
        getWhatData();
    }

    /**
     * set view.
     */
    private void setView() {
        // title layout
        setTitleLayout();

        // input what word
        setEditText();

        setListView();
    }

    /**
     * set edit text.
     */
    private void setEditText() {
        // what word input
        filterTypedEditText = (EditText) findViewById(R.id.what_edit);
        filterTypedEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change rebuilds the displayed rows from the full text of the field, not
                // from the single edit that caused it.
                String keyword = s.toString();

                // Clearing the field brings back the full word list with no typed-text row.
                if (keyword.isEmpty()) {
                    getDefaultWhatData();
                } else {

                    filteredWhatList.clear();

                    // entry for the typed text itself
                    WhatWhoEntry typedEntry = new WhatWhoEntry();
                    // The typed text always becomes row 0, marked unknown with what code "-1", so
                    // the user can pick a word that is not in the list; the adapter shows its
                    // message with the unknown icon.
                    typedEntry.setType(WhatWhoEntry.TYPE_UNKNOWN_WHAT);
                    typedEntry.setUnknownWhat(true);
                    typedEntry.setUnknownMessage(s.toString());
                    typedEntry.setWhatCode("-1");
                    filteredWhatList.add(typedEntry);

                    for (WhatWhoEntry entry : whatList) {
                        // Matching is a case-insensitive prefix test, so typing "co" keeps
                        // "Coffee" but not "Taco". Every loaded entry needs a non-null what word,
                        // or toLowerCase throws.
                        String w = entry.getWhatWord().toLowerCase();
                        String f = keyword.toLowerCase();
                        if (w.startsWith(f)) {
                            filteredWhatList.add(entry);
                        }
                    }

                    refreshListView();
                }
            }
        });
    }

    /**
     * set list view
     */
    private void setListView() {
        // The adapter is built on filteredWhatList itself, so later clear and add calls show up
        // after notifyDataSetChanged.
        listAdaper = new WhatWordListArrayAdapter(mContext,
                R.layout.view_what_word_search_list_item_layout,
                filteredWhatList);
        listView = (ListView) findViewById(R.id.what_word_search_listview);
        listView.setAdapter(listAdaper);
        listView.setDivider(null); // Remove line
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.e(TAG, "position ==>> " + position);
                // position indexes filteredWhatList directly, which is the list the adapter reads.
                // While text is typed, position 0 is the typed-text entry.
                WhatWhoEntry entry = filteredWhatList.get(position);
                // Setting the text fires the watcher above once more before the activity finishes.
                filterTypedEditText.setText(entry.getWhatWord());
                Intent intent = new Intent();
                intent.putExtra("WhatEntry", entry);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * refresh list view.
     */
    private void refreshListView() {
        listAdaper.notifyDataSetChanged();
    }

    /**
     * set title layout
     */
    private void setTitleLayout() {

        // set back button
        findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Going back returns no data, so the caller keeps its previous choice.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });

        // set save button
        findViewById(R.id.save_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
    }

    /**
     * Renders each entry as text plus an icon, reusing recycled rows through a ViewHolder kept in
     * the view's tag.
     */
    class WhatWordListArrayAdapter extends ArrayAdapter<WhatWhoEntry> {

        private Context context;

        private ArrayList<WhatWhoEntry> whatList = new ArrayList<WhatWhoEntry>();

        public WhatWordListArrayAdapter(Context context,
                int textViewResourceId, ArrayList<WhatWhoEntry> whatList) {
            super(context, textViewResourceId, whatList);
            this.context = context;
            // This field shadows the activity's whatList and refers to the filtered list passed
            // in, so getCount and getItem follow it as it changes.
            this.whatList = whatList;
        }

        @Override
        public int getCount() {
            return whatList.size();
        }

        @Override
        public WhatWhoEntry getItem(int position) {
            return whatList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);

            ViewHolder holder;
            // A row is inflated and its two views looked up only when no recycled view is offered;
            // a recycled row reuses the holder from its tag.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = inflater.inflate(
                        R.layout.view_what_word_search_list_item_layout, null);
                holder.whatText = (TextView) convertView
                        .findViewById(R.id.what_word);
                holder.whatImage = (ImageView) convertView
                        .findViewById(R.id.what_image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WhatWhoEntry entry = whatList.get(position);
            // Typed-text entries show their unknown message, because their what word is not set in
            // the watcher.
            if (entry.getType() == WhatWhoEntry.TYPE_UNKNOWN_WHAT){
                holder.whatText.setText(entry.getUnknownMessage());
                holder.whatImage
                        .setImageResource(R.drawable.what_icon_unknown);
            } else {
                holder.whatText.setText(entry.getWhatWord());
                // icon resource looked up by what code
                int whatCodeResourceId = Utils.getResourceIdByName(context,
                        "what_icon_" + entry.getWhatCode());
                // A code with no icon resolves to 0 and gets the unknown icon.
                if (whatCodeResourceId == 0) {
                    // For example, code "7" with no what_icon_7 drawable ends here with the
                    // unknown icon.
                    whatCodeResourceId = R.drawable.what_icon_unknown;
                }
    
                // If setting the image fails, the row falls back to the unknown icon instead of
                // crashing the list.
                try {
                    holder.whatImage.setImageResource(whatCodeResourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.whatImage
                            .setImageResource(R.drawable.what_icon_unknown);
                }
            }
            
            return convertView;
        }

        class ViewHolder {
            TextView whatText;
            ImageView whatImage;
        }

    }

    /**
     * get what data.
     */
    private void getWhatData() {

        try {
            // Codes are read for the language code of the default locale, such as "en". Each code
            // expands into one row per word, and all of those rows share the code's what code, so
            // a code with three words gives three rows.
            ArrayList<WhatCodeEntry> languageTypeList = mCommonPreferenceManager.getWhatCodeList(Locale.getDefault().getLanguage());
            for (int i = 0; i < languageTypeList.size(); i++){
                WhatCodeEntry whatCodeEntry = languageTypeList.get(i);
                for (int j = 0; j < whatCodeEntry.getWords().size(); j++){

                    WordEntry word = whatCodeEntry.getWords().get(j);

                    WhatWhoEntry whatWhoEntry = new WhatWhoEntry();
                    whatWhoEntry.setType(WhatWhoEntry.TYPE_WHAT);
                    whatWhoEntry.setWhatWord(word.getWord());
                    whatWhoEntry.setWhatDescription(word.getDescription());
                    whatWhoEntry.setWhatCode(whatCodeEntry.getWhatCode());

                    whatList.add(whatWhoEntry);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getDefaultWhatData();
    }

    /**
     * get default what data.
     */
    private void getDefaultWhatData() {

        // Rebuilding the list in place keeps the adapter bound to it; the result is a full copy of
        // whatList in load order.
        filteredWhatList.clear();

        // Default Message 1
        String defaultMessage1 = getResources().getString(
                R.string.default_what_word_1);

        // Default Message 2
        String defaultMessage2 = getResources().getString(
                R.string.default_what_word_2);

        // Default Message 3
        String defaultMessage3 = getResources().getString(
                R.string.default_what_word_3);

        for (WhatWhoEntry entry : whatList) {
            filteredWhatList.add(entry);
        }

        refreshListView();
    }

}
