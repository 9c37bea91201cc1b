/*
 * Converts a server JSON response into EventDataEntry objects, one per element of its "EVENTS"
 * array, in array order. Each event member is copied only when present and not JSON null, so
 * absent fields leave the entry's defaults. Date-time strings become epoch milliseconds through
 * Joda DateTime, nested LOCATION and INVITEES members become LocationEntry and InviteeEntry
 * objects, and every entry gets the calendar color stored in preferences. The two-argument
 * overload fills the type tag with "KONO".
 */
package tm.kono.assistant.model;

import android.content.Context;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.model.entry.InviteeEntry;
import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class EventDataListResponseParser {
    public static int MODE_HOME_EVENT_LIST = 0;
    public static int MODE_CALENDAR_EVENT_LIST = 1;
    public static int MODE_UNCONFIRMED_EVENT_LIST = 2;
    public static int MODE_RECOMMEND_SUGGEST_DETAIL = 3;
    public static int MODE_RECOMMEND_REQUEST = 4;

    private static String TAG = EventDataListResponseParser.class.getName();

    public static ArrayList<EventDataEntry> getKonaEventDataList(
            Context context,
            JSONObject eventDataList
    ){
        // Delegates with "KONO" as the type tag stored in each entry's data type.
        return getKonaEventDataList(context, eventDataList, "KONO");
    }

    /**
     * The type tag is copied unchanged into every entry. A response without an "EVENTS" array
     * yields an empty list, never null.
     */
    public static ArrayList<EventDataEntry> getKonaEventDataList(
            Context context,
            JSONObject eventDataList,
            String eventType)
    {

        ArrayList<EventDataEntry> resultEntryList = new ArrayList<>();

        JSONArray itemList = eventDataList.optJSONArray("EVENTS");
        if(itemList != null) {

            for (int i = 0; i <  itemList.length(); i++) {

                JSONObject eventInfoObject = itemList.optJSONObject(i);
                EventDataEntry entry = new EventDataEntry();

                entry.setDataType(eventType);

                if (eventInfoObject.has("GEVENT_ID") && !eventInfoObject.isNull("GEVENT_ID")) {
                    entry.setGoogleEventId(eventInfoObject.optString("GEVENT_ID"));
                }


                // "id" may arrive as a JSON number or a string; an Integer goes through
                // String.valueOf, so both forms end up as text, e.g. 42 becomes "42".
                if (eventInfoObject.has("id") && !eventInfoObject.isNull("id")) {
                    if (eventInfoObject.opt("id") instanceof Integer) {
                        entry.setId(String.valueOf(eventInfoObject.optInt("id")));
                    } else {
                        entry.setId(eventInfoObject.optString("id"));
                    }

                }

                if (eventInfoObject.has("invitation_id") && !eventInfoObject.isNull("invitation_id")) {

                    // optInt falls back to 0 when the value is a string that can't be read as a
                    // number.
                    entry.setInvitationId(eventInfoObject.optInt("invitation_id"));

                }

                if (eventInfoObject.has("START_DTM") && !eventInfoObject.isNull("START_DTM")) {
                    // DateTime parses ISO-8601 text; the offset written in the string fixes the
                    // instant, and getMillis gives milliseconds since the epoch. Text Joda can't
                    // parse throws IllegalArgumentException, which ends the whole parse, not just
                    // this event.
                    DateTime dateTime = new DateTime(eventInfoObject.optString("START_DTM"));
                    entry.setStartDtm(dateTime.getMillis());
                }

                if (eventInfoObject.has("END_DTM") && !eventInfoObject.isNull("END_DTM")) {
                    DateTime dateTime = new DateTime(eventInfoObject.optString("END_DTM"));
                    entry.setEndDtm(dateTime.getMillis());

                }

                if (eventInfoObject.has("ALL_DAY") && !eventInfoObject.isNull("ALL_DAY")) {
                    // optBoolean accepts JSON booleans or the strings "true"/"false" in any case;
                    // any other value gives false.
                    entry.setAllDay(eventInfoObject.optBoolean("ALL_DAY"));
                }

                if (eventInfoObject.has("DELETED") && !eventInfoObject.isNull("DELETED")) {
                    entry.setDeleted(eventInfoObject.optBoolean("DELETED"));
                }

                // Each location member is checked separately, so a LOCATION with only NAME gives a
                // LocationEntry with every other field at its default.
                if (eventInfoObject.has("LOCATION") && !eventInfoObject.isNull("LOCATION")) {

                    LocationEntry locationEntry = new LocationEntry();

                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("NAME")) {
                        locationEntry.setName(eventInfoObject.optJSONObject("LOCATION").optString("NAME"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("ADDR")) {
                        locationEntry.setAddr(eventInfoObject.optJSONObject("LOCATION").optString("ADDR"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("LON")) {
                        locationEntry.setLon(eventInfoObject.optJSONObject("LOCATION").optDouble("LON"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("LAT")) {
                        locationEntry.setLat(eventInfoObject.optJSONObject("LOCATION").optDouble("LAT"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("IMG_URL")) {
                        locationEntry.setImgUrl(eventInfoObject.optJSONObject("LOCATION").optString("IMG_URL"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("KEY_ID")) {
                        locationEntry.setKeyId(eventInfoObject.optJSONObject("LOCATION").optString("KEY_ID"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("SOURCE")) {
                        locationEntry.setSource(eventInfoObject.optJSONObject("LOCATION").optString("SOURCE"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("DISPLAY_PHONE")) {
                        locationEntry.setDisplayPhone(eventInfoObject.optJSONObject("LOCATION").optString("DISPLAY_PHONE"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("RATING")) {
                        // RATING is read as a long, so a fractional rating loses its fraction: 4.5
                        // becomes 4.
                        locationEntry.setRating(eventInfoObject.optJSONObject("LOCATION").optLong("RATING"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("PRICE")) {
                        // PRICE and REVIEW_COUNT are read with optInt.
                        locationEntry.setPrice(eventInfoObject.optJSONObject("LOCATION").optInt("PRICE"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("CATEGORY")) {
                        locationEntry.setCategory(eventInfoObject.optJSONObject("LOCATION").optString("CATEGORY"));
                    }
                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("REVIEW_COUNT")) {
                        locationEntry.setReviewCount(eventInfoObject.optJSONObject("LOCATION").optInt("REVIEW_COUNT"));
                    }

                    if (!eventInfoObject.optJSONObject("LOCATION").isNull("SOURCE_URL")) {
                        locationEntry.setSourceUrl(eventInfoObject.optJSONObject("LOCATION").optString("SOURCE_URL"));
                    }



                    entry.setLocationEntry(locationEntry);
                }

                if (eventInfoObject.has("CATEGORY") && !eventInfoObject.isNull("CATEGORY")) {
                    entry.setCategory(eventInfoObject.optString("CATEGORY"));
                }

                if (eventInfoObject.has("WHAT_CODE") && !eventInfoObject.isNull("WHAT_CODE")) {
                    entry.setWhatCode(eventInfoObject.optString("WHAT_CODE"));
                }

                // WHAT is stored here as the event's "what" and again below as its title.
                if (eventInfoObject.has("WHAT") && !eventInfoObject.isNull("WHAT")) {entry.setWhat(eventInfoObject.optString("WHAT"));
                }
                if (eventInfoObject.has("REMINDER_FLAG") && !eventInfoObject.isNull("REMINDER_FLAG")) {entry.setReminderFlag(eventInfoObject.optBoolean("REMINDER_FLAG"));
                }

                if (eventInfoObject.has("CONFIRM_FLAG") && !eventInfoObject.isNull("CONFIRM_FLAG")) {entry.setConfirmFlag(eventInfoObject.optBoolean("CONFIRM_FLAG"));
                }

                if (eventInfoObject.has("TZ_NAME") && !eventInfoObject.isNull("TZ_NAME")) {
                    entry.setEventTimeZone(eventInfoObject.optString("TZ_NAME"));
                }

                if (eventInfoObject.has("CAL_ID") && !eventInfoObject.isNull("CAL_ID")) {entry.setGoogleCalendarId(eventInfoObject.optString("CAL_ID"));
                }


                // A new CommonPreferenceManager is created for each event, and the same stored
                // background color is applied to every entry whatever type tag was passed in.
                entry.setCalendarColor(new CommonPreferenceManager(context).getKonoCalendarBackgroundColor());

                if (eventInfoObject.has("WHAT") && !eventInfoObject.isNull("WHAT")) {entry.setTitle(eventInfoObject.optString("WHAT"));
                }

                // Created before the INVITEES check so that events without invitees still receive
                // an empty list.
                ArrayList<InviteeEntry> inviteeEntries = new ArrayList<>();
                if (eventInfoObject.has("INVITEES") && !eventInfoObject.isNull("INVITEES")) {

                    JSONArray invitees = eventInfoObject.optJSONArray("INVITEES");

                    for(int j =0; j< invitees.length(); j++){

                        JSONObject invitee = invitees.optJSONObject(j);

                        InviteeEntry inviteeEntry = new InviteeEntry();

                        if(!invitee.isNull("NAME")) {
                            inviteeEntry.setName(invitee.optString("NAME"));
                        }
                        if(!invitee.isNull("TO_TYPE")) {
                            inviteeEntry.setToType(invitee.optString("TO_TYPE"));
                        }
                        if(!invitee.isNull("TO_ID")) {
                            inviteeEntry.setToId(invitee.optString("TO_ID"));
                        }
                        if(!invitee.isNull("SEND_DTM")) {
                            inviteeEntry.setSendDtm(invitee.optString("SEND_DTM"));
                        }
                        if(!invitee.isNull("ANSWER")) {
                            inviteeEntry.setAnswer(invitee.optString("ANSWER"));
                        }
                        if(!invitee.isNull("ANSWER_DTM")) {
                            inviteeEntry.setAnswerDtm(invitee.optString("ANSWER_DTM"));
                        }

                        // For TO_TYPE "E" or "K" the TO_ID value doubles as the invitee's email;
                        // any other type leaves the email unset.
                        if(inviteeEntry.getToType().equals("E")||inviteeEntry.getToType().equals("K")){
                            inviteeEntry.setEmail(inviteeEntry.getToId());
                        }

                        // The display name is always the NAME value, or the entry's default when
                        // NAME was null or absent.
                        inviteeEntry.setDisplayName(inviteeEntry.getName());


                        inviteeEntries.add(inviteeEntry);

                    }

                }

                if (eventInfoObject.has("INVITEE_FLAG") && !eventInfoObject.isNull("INVITEE_FLAG")) {entry.setInviteeFlag(eventInfoObject.optBoolean("INVITEE_FLAG"));
                }

                if (eventInfoObject.has("ANSWER") && !eventInfoObject.isNull("ANSWER")) {
                    // The answer flag is true only for the exact text "Y"; "N", "y" or any other
                    // string set it false, and an absent ANSWER leaves the default.
                    entry.setAnswerFlag(eventInfoObject.optString("ANSWER").equals("Y"));
                }

                if (eventInfoObject.has("ANSWER_DTM") && !eventInfoObject.isNull("ANSWER_DTM")) {entry.setAnswerDtm(eventInfoObject.optString("ANSWER_DTM"));
                }

                if (eventInfoObject.has("INVITER_EMAIL") && !eventInfoObject.isNull("INVITER_EMAIL")) {entry.setInviterEmail(eventInfoObject.optString("INVITER_EMAIL"));
                }

                if (eventInfoObject.has("INVITER_NAME") && !eventInfoObject.isNull("INVITER_NAME")) {entry.setInviterName(eventInfoObject.optString("INVITER_NAME"));
                }

                if (eventInfoObject.has("MEMO") && !eventInfoObject.isNull("MEMO")) {entry.setMemo(eventInfoObject.optString("MEMO"));
                }

                if (eventInfoObject.has("RECURRING_GEVENT_ID") && !eventInfoObject.isNull("RECURRING_GEVENT_ID")) {
                    entry.setRecurrenceGoogleEventId(eventInfoObject.optString("RECURRING_GEVENT_ID"));
                }

                if (eventInfoObject.has("REG_DTM") && !eventInfoObject.isNull("REG_DTM")) {entry.setRegDtm(eventInfoObject.optString("REG_DTM"));
                }

                if (eventInfoObject.has("RECURRENCE") && !eventInfoObject.isNull("RECURRENCE")) {entry.setRecurrence(eventInfoObject.optString("RECURRENCE"));
                }

                if (eventInfoObject.has("ORIGINAL_ALL_DAY") && !eventInfoObject.isNull("ORIGINAL_ALL_DAY")) {
                    entry.setOriginalAllDay(eventInfoObject.optBoolean("ORIGINAL_ALL_DAY"));
                }

                if (eventInfoObject.has("END_TZ") && !eventInfoObject.isNull("END_TZ")) {
                    entry.setEndTimeZone(eventInfoObject.optString("END_TZ"));

                }
                if (eventInfoObject.has("START_TZ") && !eventInfoObject.isNull("START_TZ")) {
                    entry.setStartTimeZone(eventInfoObject.optString("START_TZ"));

                }

                if (eventInfoObject.has("ORIGINAL_START_DTM") && !eventInfoObject.isNull("ORIGINAL_START_DTM")) {
                    // Converted to epoch milliseconds the same way as START_DTM, with the same
                    // failure on unparseable text.
                    entry.setOriginalStartDtm(new DateTime(eventInfoObject.optString("ORIGINAL_START_DTM")).getMillis());
                }

                if (eventInfoObject.has("ORIGINAL_START_TZ") && !eventInfoObject.isNull("ORIGINAL_START_TZ")) {
                    entry.setOriginalStartTz(eventInfoObject.optString("ORIGINAL_START_TZ"));
                }



                // Invitees are attached last; the list is never null, empty when the event had
                // none.
                entry.setInviteeEntries(inviteeEntries);


                resultEntryList.add(entry);

            }
        }
        return resultEntryList;
    }

}
