/*
 * Lists the user's calendars and lets each be shown or hidden, saving each choice under its
 * calendar id through the preference manager. Each time the screen resumes, the shared list is
 * cleared and refilled. Device calendar-provider rows of other accounts come first, sorted by
 * account name, followed by the app login account's calendars from the local DB, and then the
 * adapter redraws. The adapter holds that same list object, so both always see the same entries.
 * Tapping a row or its checkbox flips and stores the flag; closing the screen marks the event
 * cache dirty and broadcasts an event-update intent.
 */
package tm.kono.assistant;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tm.kono.assistant.model.entry.DeviceCalendarDataEntry;
import tm.kono.assistant.model.entry.SyncCalendarDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.Log;

/**
 * 캘린더 목록에 대한 표시 여부를 설정하는 Activity
 */
public class CalendarVisibleListActivity extends BaseActivity {

    private static final String TAG = CalendarVisibleListActivity.class.getName();

    private Context mContext;
    private CommonPreferenceManager mCommonPreferenceManager;
    private ListView mListView;
    private CalendarVisibleListAdapter mAdapter;
    /**
     * Shared by reference with the adapter; it is refilled in place and never replaced, so the
     * adapter keeps seeing current data.
     */
    private ArrayList<DeviceCalendarDataEntry> mDataList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_visible_list);

        this.mContext = this;
        this.mCommonPreferenceManager = new CommonPreferenceManager(mContext);
        setView();
    }

    /**
     * 화면에 필요한 View를 설정하기 위한 Method
     */
    private void setView() {
        setTitleLayout();
        setListView();
    }

    /**
     * 화면 상단 Title Layout 설정
     */
    private void setTitleLayout() {
        findViewById(R.id.top_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 화면의 중부 ListView 셋팅하기
     */
    private void setListView() {
        mListView = (ListView) findViewById(R.id.listview);

        // The adapter must exist before onResume calls getData, which notifies it; onCreate
        // running before onResume guarantees that.
        mAdapter = new CalendarVisibleListAdapter(mContext, mDataList);
        mListView.setAdapter(mAdapter);
        mListView.setCacheColorHint(0);
        mListView.setSelector(getResources().getDrawable(R.drawable.drawable_ripple_selector_5000d289));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping anywhere on a row flips visibility; the value is read back after the
                // flip so the preference stores the new state, and the redraw makes the checkbox
                // follow.
                final DeviceCalendarDataEntry entry = mAdapter.getItem(position);
                mAdapter.getItem(position).setVisible(!entry.isVisible());
                mCommonPreferenceManager.setCalendarVisibleState(entry.getGoogleCalendarId(), mAdapter.getItem(position).isVisible());

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    /**
     * 캘린더 목록 데이터로 List X Adapter와 연결하기
     */
    private void getData() {
        // onResume 마다 다시 불러오므로 이전 목록은 비운다.
        mDataList.clear();
        // This order fixes the list layout: device rows first, sorted by account name, then all
        // login-account rows, which share one account name so the adapter gives them a single
        // header.
        getDeviceCalendarData();
        getLoginAccountCalendarData();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * 현재 앱에서 로그인 한 계정의 캘린더 목록 데이터를 가져오는 Method
     */
    private void getLoginAccountCalendarData() {
        // Calendars of the signed-in account come from the app's local DB rather than the device
        // provider; every such row gets the account name held in preferences.
        ArrayList<SyncCalendarDataEntry> entries = ((KonoApplication)mContext.getApplicationContext()).getLocalDBManager().getCalendarList();
        ArrayList<DeviceCalendarDataEntry> ret = new ArrayList<>();

        for(SyncCalendarDataEntry entry : entries) {
            DeviceCalendarDataEntry deviceCalendarDataEntry = new DeviceCalendarDataEntry();
            // -1 marks a row that has no device calendar-provider id because it was built from the
            // local DB.
            deviceCalendarDataEntry.setDeviceCalendarId(-1);
            deviceCalendarDataEntry.setDisplayName(entry.getTitle());
            deviceCalendarDataEntry.setAccountName(mCommonPreferenceManager.getGoogleAccountName());
            deviceCalendarDataEntry.setGoogleCalendarId(entry.getGoogleCalendarId());
            // An empty background color falls back to a fixed default; a non-empty value is passed
            // to Color.parseColor, which throws if it cannot parse it.
            deviceCalendarDataEntry.setCalendarColor(entry.getBgColor().isEmpty() ? Color.parseColor("#00d289") : Color.parseColor(entry.getBgColor()));
            deviceCalendarDataEntry.setVisible(mCommonPreferenceManager.getCalendarVisibleStateForDeviceEvent(entry.getGoogleCalendarId()));

            // Only the "writer" and "owner" roles are editable; any other role, for example
            // "reader", makes the row read-only.
            if(entry.getAccessRole().equals("writer") || entry.getAccessRole().equals("owner")) {
                deviceCalendarDataEntry.setIsReadOnly(false);
            } else {
                deviceCalendarDataEntry.setIsReadOnly(true);
            }

            ret.add(deviceCalendarDataEntry);
        }

        mDataList.addAll(ret);
    }

    /**
     * Device의 캘린더 목록 데이터를 가져오는 Method
     */
    private void getDeviceCalendarData() {
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        };

        ContentResolver cr = getContentResolver();

        // Rows of the app's login account are excluded here, because that account's calendars are
        // added from the local DB by getLoginAccountCalendarData.
        String whereClause = "(" + CalendarContract.Calendars.ACCOUNT_NAME + " != ?) ";
        String[] whereArgs = new String[] {mCommonPreferenceManager.getGoogleAccountName()};

        // Sorted by account name so that rows of one account are adjacent, which the adapter's
        // header logic relies on.
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, whereClause, whereArgs,
                CalendarContract.Calendars.ACCOUNT_NAME + " ASC");

        ArrayList<DeviceCalendarDataEntry> ret = new ArrayList<>();

        // Each cursor row becomes one entry; an empty result adds nothing to the list.
        while(cursor.moveToNext()) {
            int calID = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
            String account_name = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME));
            String owner_name = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT));
            int calendarColor = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR));
            int accessLevel = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL));

            Log.e(TAG, "deviceCalendarId : " + calID);
            Log.e(TAG, "displayName : " + displayName);
            Log.e(TAG, "accountName : " + account_name);
            Log.e(TAG, "ownerName : " + owner_name);
            Log.e(TAG, "calendar color : " + calendarColor);
            Log.e(TAG, "accessLevel : " + accessLevel);
            Log.e(TAG, "-------------------------------------------------");

            DeviceCalendarDataEntry deviceCalendarData = new DeviceCalendarDataEntry();
            deviceCalendarData.setDeviceCalendarId(calID);
            deviceCalendarData.setDisplayName(displayName);
            deviceCalendarData.setAccountName(account_name);
            // The owner account is stored in the Google calendar id field, so it is the key under
            // which this row's visibility is read and later saved.
            deviceCalendarData.setGoogleCalendarId(owner_name);
            deviceCalendarData.setCalendarColor(calendarColor);
            deviceCalendarData.setVisible(mCommonPreferenceManager.getCalendarVisibleStateForDeviceEvent(owner_name));
            // Access levels below CAL_ACCESS_OVERRIDE count as read-only: CAL_ACCESS_READ (200) is
            // read-only, while CAL_ACCESS_OWNER (700) is editable.
            deviceCalendarData.setIsReadOnly(accessLevel < CalendarContract.Calendars.CAL_ACCESS_OVERRIDE);

            ret.add(deviceCalendarData);
        }

        mDataList.addAll(ret);

        if(!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 화면 종료 시 캘린더 표시 여부 변경이 반영되도록 Event Update Broadcast 를 보낸다.
     */
    private void sendEventUpdateBroadcast() {
        // Sent on every close, whether or not any visibility actually changed.
        Intent updateEventIntent = new Intent("tm.kono.assistant.intent_action_event_update");
        sendBroadcast(updateEventIntent);
    }

    @Override
    protected void onDestroy() {
        // Notifies other screens that calendar visibility may have changed, so they reload events
        // when this screen closes. The cached event ranges were read with the old visibility, so
        // they are dropped first.
        ((KonoApplication) getApplication()).getLocalDBManager().setCacheDirty();
        sendEventUpdateBroadcast();
        super.onDestroy();
    }

    /**
     * ListView의 Adapter Class
     */
    public class CalendarVisibleListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<DeviceCalendarDataEntry> dataList;

        public CalendarVisibleListAdapter(Context context, ArrayList<DeviceCalendarDataEntry> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            // Reads the live shared list, so the count follows each clear and refill once
            // notifyDataSetChanged is called.
            return dataList.size();
        }

        @Override
        public DeviceCalendarDataEntry getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(context);

            // Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
            // only when convertView is null; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_calendar_visible_list_item_layout, null);

                holder.accountNameLayout = (LinearLayout) convertView.findViewById(R.id.account_name_layout);
                holder.accountName = (TextView) convertView.findViewById(R.id.account_name);
                holder.calendarColor = (ImageView) convertView.findViewById(R.id.calendar_color);
                holder.calendarName = (TextView) convertView.findViewById(R.id.calendar_name);
                holder.visibleCheckBox = (CheckBox) convertView.findViewById(R.id.visibleCheckbox);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DeviceCalendarDataEntry entry = getItem(position);
            // 이전 항목과 계정이 같으면 계정 이름 헤더를 숨긴다.
            if(position > 0 && getItem(position-1).getAccountName().equals(entry.getAccountName())) {
                // For accounts a, a, b the header shows on rows 0 and 2 and is hidden on row 1;
                // because loading keeps each account's rows adjacent, each account gets one
                // header.
                holder.accountNameLayout.setVisibility(View.GONE);
            } else {
                holder.accountNameLayout.setVisibility(View.VISIBLE);
                holder.accountName.setText(entry.getAccountName());
            }

            holder.calendarColor.setBackgroundColor(entry.getCalendarColor());
            holder.calendarName.setText(entry.getDisplayName());
            // The listener is replaced before setChecked, so if binding a recycled view changes
            // the check state, the listener that fires is this row's and writes this row's own
            // value, not the previous row's.
            holder.visibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // entry and mDataList.get(position) are the same object, so both setters write
                    // the same flag; the stored preference keeps the choice across reloads.
                    entry.setVisible(isChecked);
                    mDataList.get(position).setVisible(isChecked);
                    mCommonPreferenceManager.setCalendarVisibleState(entry.getGoogleCalendarId(), isChecked);

                    notifyDataSetChanged();
                }
            });

            holder.visibleCheckBox.setChecked(entry.isVisible());

            return convertView;
        }

        /**
         * Caches the child views of one row layout so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            LinearLayout accountNameLayout;
            TextView accountName;
            ImageView calendarColor;
            TextView calendarName;
            CheckBox visibleCheckBox;
        }
    }

}
