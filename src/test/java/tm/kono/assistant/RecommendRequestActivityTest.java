/*
 * Drives RecommendRequestActivity from a picked what-word and a typed who up to the suggestion
 * request. The what-code list is fetched from the server and stored as the app stores it. One row
 * is clicked for the what and one for the typed address. The intent the request button starts must
 * carry a non-empty RESULT array and both picked entries.
 * RecommendSuggest2ListActivityTest.startedBy is reused to read the started screen.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Locale;

import tm.kono.assistant.custom.CustomCompletionView;
import tm.kono.assistant.model.entry.WhatWhoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class RecommendRequestActivityTest extends AppTestSupport {

    @Test
    public void pickedWhatAndWhoAskTheServerForSuggestionsAndOpenTheList() throws Exception {
        signIn(ANN);
        // The what-word list, stored as IntroActivity stores it from Code/What/get2.
        String lang = Locale.getDefault().getLanguage();
        // post is given null credentials, so the code list is fetched without a signed-in user.
        JSONObject codes = post("/v1/Code/What/get2", new JSONObject().put("LANG", lang).put("VERSION", 0), null);
        new CommonPreferenceManager(app).setWhatCodeList(codes, lang);

        RecommendRequestActivity activity = Robolectric.buildActivity(RecommendRequestActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        CustomCompletionView field = activity.findViewById(R.id.input_field);
        // The stored list fills the rows, and lunch is the first what-word.
        assertEquals("lunch", ((WhatWhoEntry) list.getItemAtPosition(0)).getWhatWord());
        list.performItemClick(null, 0, 0);
        // Idling after each click runs the UI work the click posted before the next step reads the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        // The typed address is offered as the first row, a who entry.
        field.append(BO);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.request_recommend_button).performClick();
        Intent started = RecommendSuggest2ListActivityTest.startedBy(activity);
        assertEquals(RecommendSuggest2ListActivity.class.getName(), started.getComponent().getClassName());
        JSONArray result = new JSONObject(started.getStringExtra("response")).getJSONArray("RESULT");
        assertTrue(result.length() > 0);
        // The extra is cast unchecked to a list of WhatWhoEntry.
        ArrayList<WhatWhoEntry> picked = (ArrayList<WhatWhoEntry>) started.getSerializableExtra("selectedWhatWhoEntry");
        assertEquals(2, picked.size());
        // The what-word picked first comes first, with what code 1, and the typed who comes
        // second.
        assertEquals("1", picked.get(0).getWhatCode());
        assertEquals(BO, picked.get(1).getEmail());
        // The typed address goes to the server as the invitee's address, as a picked contact does.
        assertEquals("E", picked.get(1).getToType());
        assertEquals(BO, picked.get(1).getToId());
    }
}
