/*
 * Tests the editor for a custom event built from a free slot. The first test follows the whole
 * path. The suggestion list for lunch with Bo is opened, and the empty-slot day view gets the same
 * what/who selection. Its add button starts the editor with the picked slot, and the editor's save
 * returns the slot to the list screen, which must gain one row with the slot's times and the
 * chosen place. The second test drives the start and end date pickers and checks the days sent
 * back, with the slot's clock times kept.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.Suggest2ResponseEntry;
import tm.kono.assistant.model.entry.WhatWhoEntry;

public class CreateCustomEventActivityTest extends AppTestSupport {

    @Test
    public void aSlotPickedInTheDayViewJoinsTheSuggestionListWithItsPlace() throws Exception {
        signIn(ANN);
        // The intent comes from the suggestion list's own test, and its selectedWhatWhoEntry extra
        // is passed on to the day view as SelectedWhatWhoList.
        Intent suggestions = RecommendSuggest2ListActivityTest.suggestionsForLunchWithBo(this);
        ActivityController<RecommendSuggest2ListActivity> listScreen =
                Robolectric.buildActivity(RecommendSuggest2ListActivity.class, suggestions).setup();
        ListView list = listScreen.get().findViewById(R.id.listview_suggest);
        // Rows between the list's header and footer.
        int before = list.getCount() - 2;

        CalendarDayViewForSelectEmptyTimeActivity dayView = Robolectric.buildActivity(CalendarDayViewForSelectEmptyTimeActivity.class,
                new Intent().putExtra("SelectedWhatWhoList", suggestions.getSerializableExtra("selectedWhatWhoEntry"))).setup().get();
        dayView.findViewById(R.id.add_button_layout).performClick();
        // The add button starts the editor with the picked slot as its EventDataEntry extra; the
        // slot is kept to compare times later.
        Intent create = shadowOf(dayView).getNextStartedActivity();
        EventDataEntry slot = (EventDataEntry) create.getSerializableExtra("EventDataEntry");

        CreateCustomEventActivity editor = Robolectric.buildActivity(CreateCustomEventActivity.class, create).setup().get();
        // The editor fills what and who from the selection the day view passed on.
        assertEquals("lunch", ((TextView) editor.findViewById(R.id.what_text)).getText().toString());
        assertEquals("Bo", ((TextView) editor.findViewById(R.id.who_text)).getText().toString());
        editor.findViewById(R.id.place_layout).performClick();
        RecommendSuggest2ListActivityTest.pickPlace(editor, "Blue Cafe");
        editor.findViewById(R.id.save_button).performClick();
        Intent back = shadowOf(editor).getNextStartedActivity();
        // Save starts the list screen rather than only finishing, so the slot can be handed back
        // through that intent.
        assertEquals(RecommendSuggest2ListActivity.class.getName(), back.getComponent().getClassName());

        // The list screen is on the stack (singleTop, CLEAR_TOP): it gets the slot as a new intent.
        listScreen.newIntent(back);
        assertEquals(before + 1, list.getCount() - 2);
        // The new row follows the existing rows: with 1 header and 3 rows before, it sits at
        // position 4.
        int position = list.getHeaderViewsCount() + before;
        Suggest2ResponseEntry added = (Suggest2ResponseEntry) list.getItemAtPosition(position);
        assertEquals(slot.getStartDtm(), added.getStartDtm());
        assertEquals(slot.getEndDtm(), added.getEndDtm());
        // The row is rendered through the adapter because the place name is only visible in the
        // row's view.
        TextView place = list.getAdapter().getView(position, null, list).findViewById(R.id.loc_name);
        assertEquals("Blue Cafe", place.getText().toString());
    }

    @Test
    public void theDateRowsOpenDatePickersAndSaveSendsThePickedDays() {
        WhatWhoEntry what = new WhatWhoEntry();
        what.setType(0);
        what.setWhatWord("lunch");
        ArrayList<WhatWhoEntry> selected = new ArrayList<>();
        selected.add(what);
        EventDataEntry slot = new EventDataEntry();
        // The slot is 12:00 to 13:00 on 2 May 2030. Only the days are changed below, so these
        // clock times must survive.
        slot.setStartDtm(new DateTime(2030, 5, 2, 12, 0).getMillis());
        slot.setEndDtm(new DateTime(2030, 5, 2, 13, 0).getMillis());
        CreateCustomEventActivity editor = Robolectric.buildActivity(CreateCustomEventActivity.class,
                new Intent().putExtra("EventDataEntry", slot).putExtra("SelectedWhatWhoList", selected)).setup().get();

        // The picker's months are 0-based: 5 is June.
        pickDate(editor, R.id.start_date_layout, 2030, 5, 9);
        pickDate(editor, R.id.end_date_layout, 2030, 5, 10);
        editor.findViewById(R.id.save_button).performClick();
        Intent back = shadowOf(editor).getNextStartedActivity();
        // The DateTime constructor counts months from 1, so June is 6 here. Start 9 June 12:00 and
        // end 10 June 13:00 pair the picked days with the slot's times.
        assertEquals(new DateTime(2030, 6, 9, 12, 0).getMillis(), ((DateTime) back.getSerializableExtra("dtStart")).getMillis());
        assertEquals(new DateTime(2030, 6, 10, 13, 0).getMillis(), ((DateTime) back.getSerializableExtra("dtEnd")).getMillis());
    }

    private static void pickDate(Activity activity, int row, int year, int month, int day) {
        // The click opens the picker. Idling the main looper lets the dialog show, so
        // getLatestDialog returns it.
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling again runs whatever the positive button posted, so the editor shows the new date
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
