package tm.kono.assistant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.PushEntry;

/**
 * Shows one confirmed event: what, date and time, place, invitees with their answers, and memo.
 * The event comes as "EventDataEntry", or as "PUSH_ENTRY" whose event is read from the local DB.
 * Edit opens EventEditActivity in its edit mode, which is also where an event is deleted.
 */
public class ConfirmedEventDetailActivity extends BaseActivity {

    private static final String TAG = ConfirmedEventDetailActivity.class.getName();

    private Context mContext;
    private EventDataEntry eventDataEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_confirmed_event_detail);

        eventDataEntry = (EventDataEntry) getIntent().getSerializableExtra("EventDataEntry");
        if (eventDataEntry == null) {
            // NotificationActivity only sends a PUSH_ENTRY for an event it found under this
            // calendar id (default "").
            PushEntry pushEntry = (PushEntry) getIntent().getSerializableExtra("PUSH_ENTRY");
            eventDataEntry = ((KonoApplication) getApplication()).getLocalDBManager()
                    .getEvent(pushEntry.getEventId(), pushEntry.getCalId());
        }

        setView();
    }

    private void setView() {
        setTitleLayout();

        ((TextView) findViewById(R.id.confirmed_what)).setText(eventDataEntry.getTitle());

        // All-day events show their date only; timed events show start and end.
        DateTimeFormatter dtf;
        String dateTimeText;
        if (eventDataEntry.isAllDay()) {
            dtf = DateTimeFormat.forPattern(getResources().getString(R.string.confirmed_event_date_format));
            dateTimeText = dtf.print(eventDataEntry.getLocalStartDtm());
        } else {
            dtf = DateTimeFormat.forPattern(getResources().getString(R.string.confirmed_event_date_time_format));
            dateTimeText = dtf.print(eventDataEntry.getLocalStartDtm()) + " - " + dtf.print(eventDataEntry.getLocalEndDtm());
        }
        ((TextView) findViewById(R.id.confirmed_date_time)).setText(dateTimeText);

        LocationEntry locationEntry = eventDataEntry.getLocationEntry();
        String placeText = locationEntry.getName();
        if (!locationEntry.getAddr().isEmpty() && !locationEntry.getAddr().equals(placeText)) {
            placeText = placeText.isEmpty() ? locationEntry.getAddr() : placeText + "\n" + locationEntry.getAddr();
        }
        ((TextView) findViewById(R.id.confirmed_place)).setText(placeText);

        StringBuilder invitees = new StringBuilder();
        for (InviteeEntry inviteeEntry : eventDataEntry.getInviteeEntries()) {
            String name = inviteeEntry.getName();
            if (name.isEmpty()) name = inviteeEntry.getDisplayName();
            if (name.isEmpty()) name = inviteeEntry.getToId();
            if (name.isEmpty()) name = inviteeEntry.getEmail();
            if (invitees.length() > 0) invitees.append("\n");
            invitees.append(name).append(" - ").append(getAnswerText(inviteeEntry.getAnswer()));
        }
        ((TextView) findViewById(R.id.confirmed_invitees)).setText(invitees.toString());

        ((TextView) findViewById(R.id.confirmed_memo)).setText(eventDataEntry.getMemo());
    }

    /**
     * Answers are "Y", "N", "U" (tentative) or ""; setAnswer keeps null as given.
     */
    private String getAnswerText(String answer) {
        if ("Y".equals(answer)) return getResources().getString(R.string.invitee_answer_yes);
        if ("N".equals(answer)) return getResources().getString(R.string.invitee_answer_no);
        if ("U".equals(answer)) return getResources().getString(R.string.invitee_answer_maybe);
        return getResources().getString(R.string.invitee_answer_none);
    }

    private void setTitleLayout() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The same rule as EventEditActivity's save: a read-only device calendar or a locked
        // Google event cannot be changed, so it gets no edit action.
        String dataType = eventDataEntry.getDataType();
        boolean mayChange = dataType.equals("KONO")
                || (dataType.equals("DEVICE") && !eventDataEntry.isReadOnlyCalendarEvent())
                || (dataType.equals("GOOGLE") && !eventDataEntry.isLocked());
        if (!mayChange) {
            findViewById(R.id.edit_button).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, EventEditActivity.class);
                intent.putExtra("EventDataEntry", eventDataEntry);
                intent.putExtra("fromNormalCalendar", false);
                startActivity(intent);
            }
        });
    }
}
