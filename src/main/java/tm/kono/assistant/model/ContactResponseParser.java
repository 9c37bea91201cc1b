/*
 * Turns contact data from two sources into lists of ContactEntry: a parsed JSON contacts feed, and
 * the device's contacts provider read through ContentResolver queries. The feed path walks the
 * "feed"/"entry" array and copies names, image link, emails, phone numbers and organization,
 * reading each text value from the "$t" member of its wrapper object. The device path first lists
 * contact ids, then runs three Data queries per contact (name/photo/organization, email, phone),
 * closing each cursor before the next opens. Each entry is stamped with a data type constant so
 * feed contacts and device contacts can be told apart.
 */
package tm.kono.assistant.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.kono.assistant.common.Constants;
import tm.kono.assistant.model.entry.ContactEntry;
import tm.kono.assistant.util.Log;

public class ContactResponseParser {
    private static String TAG = ContactResponseParser.class.getName();

    /**
     * Builds one ContactEntry per element of feed.entry, in feed order; a feed with no "entry"
     * member yields an empty list. Optional members are tested with isNull, which in org.json is
     * true both for an absent key and for an explicit JSON null, so missing fields leave the
     * entry's defaults untouched.
     */
    public static ArrayList<ContactEntry> getGoogleContactEntryList(Context context, JSONObject googleContactObject){
        ArrayList<ContactEntry> entryList = new ArrayList<>();

        if(googleContactObject.optJSONObject("feed").has("entry")){
            JSONArray feedArray = googleContactObject.optJSONObject("feed").optJSONArray("entry");

            for (int i = 0; i< feedArray.length(); i++){
                JSONObject feedObject = feedArray.optJSONObject(i);

                ContactEntry entry = new ContactEntry();

                entry.setDataType(Constants.DATA_TYPE_GOOGLE);

                // "id" and "updated" are read without a null check; the text sits in the wrapper's
                // "$t" member, e.g. {"$t":"abc"} gives "abc".
                entry.setId(feedObject.optJSONObject("id").optString("$t"));

                entry.setUpdated(feedObject.optJSONObject("updated").optString("$t"));

                if(!feedObject.isNull("gd$name")){
                    if(!feedObject.optJSONObject("gd$name").isNull("gd$givenName")){
                        entry.setGivenName(feedObject.optJSONObject("gd$name").optJSONObject("gd$givenName").optString("$t"));
                    }
                    if(!feedObject.optJSONObject("gd$name").isNull("gd$familyName")){
                        entry.setFamilyName(feedObject.optJSONObject("gd$name").optJSONObject("gd$familyName").optString("$t"));
                    }
                }

                if(!feedObject.isNull("link")){
                    JSONArray linkArray = feedObject.optJSONArray("link");
                    for(int j = 0; j < linkArray.length(); j++){

                        JSONObject linkObject = linkArray.optJSONObject(j);
                        if(linkObject.optString("type").equals("image/*")){
                            entry.setImageLink(linkObject.optString("href"));
                        }
                    }
                }

                if(!feedObject.isNull("gd$email")){
                    JSONArray emailArray = feedObject.optJSONArray("gd$email");
                    ArrayList<String> emailArrayList = new ArrayList<>();

                    for(int j = 0; j < emailArray.length(); j++){
                        JSONObject emailObject = emailArray.optJSONObject(j);
                        // Email objects without an "address" are dropped, so the list can be
                        // shorter than the array; three objects with one lacking an address give a
                        // two-element list.
                        if(!emailObject.isNull("address")){
                            emailArrayList.add(emailObject.optString("address"));
                        }
                    }
                    entry.setEmailAddress(emailArrayList);
                }

                if(!feedObject.isNull("gd$phoneNumber")){
                    JSONArray phoneNumberArray = feedObject.optJSONArray("gd$phoneNumber");
                    ArrayList<String> phoneNumberArrayList = new ArrayList<>();

                    for(int j = 0; j <phoneNumberArray.length(); j++){
                        JSONObject phoneNumberObject = phoneNumberArray.optJSONObject(j);
                        // Phone text comes from "$t", with the same drop rule as emails.
                        if(!phoneNumberObject.isNull("$t")){
                            phoneNumberArrayList.add(phoneNumberObject.optString("$t"));
                        }
                    }
                    entry.setPhoneNumberText(phoneNumberArrayList);
                }

                if(!feedObject.isNull("gd$organization")){
                    JSONArray orgArray = feedObject.optJSONArray("gd$organization");

                    // Only the first organization object is used: orgName is preferred, orgTitle
                    // is the fallback, and with neither the entry gets an empty string rather than
                    // staying unset.
                    if(orgArray.length() > 0){
                        JSONObject orgObject = orgArray.optJSONObject(0);
                        String orgName = "";
                        if(!orgObject.isNull("gd$orgName")){
                            orgName = orgObject.optJSONObject("gd$orgName").optString("$t");
                        }else if(!orgObject.isNull("gd$orgTitle")){
                            orgName = orgObject.optJSONObject("gd$orgTitle").optString("$t");
                        }

                        entry.setOrganizationName(orgName);
                    }

                }
                entryList.add(entry);
            }
        }
        return entryList;
    }

    /**
     * Reads every contact on the device, which needs the contacts read permission. The result has
     * one entry per Contacts row, each with at most one email and at most one phone number. The
     * work grows as 1 + 3N provider queries, so 100 contacts issue 301 queries.
     */
    public static ArrayList<ContactEntry> getLocalContactEntryList(Context context){
        // Only the id is taken from the Contacts table; all other fields come from the Data table.
        final String[] PROJECTION = {ContactsContract.Contacts._ID};

        // "data1" is the generic Data column whose meaning depends on the row's MIME type;
        // DISPLAY_NAME here is the owning contact's display name, joined onto every Data row.
        final String[] DATA_PROJECTION={
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
                ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
                "data1",
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_SOURCE,
                ContactsContract.Data.MIMETYPE
        };

        // Each selection ends in " = " so the contact id is appended as text per query, while MIME
        // types go through ? placeholders filled in order from the matching args array; for
        // contact 7 the name selection becomes "mimetype in (?, ?, ?) AND contact_id = 7".
        final String SELECTION_FOR_NAME =
                ContactsContract.Data.MIMETYPE +
                        " in (?, ?, ?)" +
                        " AND " +
                        ContactsContract.Data.CONTACT_ID +
                        " = "; /*contact id*/

        final String[] SELECTION_ARGS_FOR_NAME =
                {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                };

        // Email.DATA and Phone.DATA name the column holding the address or the number.
        final String[] DATA_PROJECTION_EMAIL={
                ContactsContract.CommonDataKinds.Email.DATA

        };

        final String SELECTION_FOR_EMAIL =
                ContactsContract.Data.MIMETYPE +
                        " = ?" +
                        " AND " +
                        ContactsContract.Data.CONTACT_ID +
                        " = "; //+ contact id

        final String[] SELECTION_ARGS_FOR_EMAIL = {
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };

        final String[] DATA_PROJECTION_PHONE={
                ContactsContract.CommonDataKinds.Phone.DATA

        };

        final String SELECTION_FOR_PHONE =
                ContactsContract.Data.MIMETYPE +
                        " = ?" +
                        " AND " +
                        ContactsContract.Data.CONTACT_ID +
                        " = "; //+ contact id

        final String[] SELECTION_ARGS_FOR_PHONE = {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };

        // curResultData is reused for all three Data queries of a contact; each is closed before
        // the variable is reassigned, so only one data cursor is open at a time.
        Cursor cur = null;
        Cursor curResultData = null;

        ArrayList<ContactEntry> entryList = new ArrayList<>();
        Log.e(TAG, "start  ==>> ");


        cur = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                null,
                null,
                null
        );

        // This first move only tests for at least one row; with no contacts the loop is skipped
        // and an empty list is returned after the cursor is closed.
        if(cur.moveToNext()){
            Log.e(TAG, "id query end  ==>> ");

            // rewind before the first row so the loop below visits every contact
            cur.moveToPosition(-1);

            Log.e(TAG, "data query start  ==>> ");
            while (cur.moveToNext()) {

                ContactEntry entry = new ContactEntry();
                entry.setDataType(Constants.DATA_TYPE_DEVICE);

                // The id is read as a string and serves both as the entry id and as the contact id
                // appended to the data selections.
                final int columnIndexForId = cur.getColumnIndex(ContactsContract.Contacts._ID);
                final String id = cur.getString(columnIndexForId);
                entry.setId(id);

                String[] dataProjection = DATA_PROJECTION;
                String selection = SELECTION_FOR_NAME + id;
                String[] selectionArgs = SELECTION_ARGS_FOR_NAME;
                curResultData = context.getContentResolver().query(

                        ContactsContract.Data.CONTENT_URI,
                        dataProjection,
                        selection,
                        selectionArgs,
                        ContactsContract.Data.MIMETYPE
                );
                // Only the first returned row is read; the display name and thumbnail are the
                // contact's own, the same on every row. Sorted by MIME type, a structured name row
                // (".../name") comes before organization and photo rows, and only such a row gives
                // the given and family names.
                curResultData.moveToFirst();

                // With zero matching rows (no name, photo or organization data) the entry keeps
                // only its id and data type.
                if (curResultData.getCount() > 0) {
                    entry.setName(curResultData.getString(curResultData.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(curResultData.getString(curResultData.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                        entry.setGivenName(curResultData.getString(curResultData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                        entry.setFamilyName(curResultData.getString(curResultData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                    }

                    entry.setImageLink(curResultData.getString(curResultData.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI)));

                }


                curResultData.close();

                dataProjection = DATA_PROJECTION_EMAIL;
                selection = SELECTION_FOR_EMAIL + id;
                selectionArgs = SELECTION_ARGS_FOR_EMAIL;

                curResultData = context.getContentResolver().query(

                        ContactsContract.Data.CONTENT_URI,
                        dataProjection,
                        selection,
                        selectionArgs,
                        null
                );
                // Only the first email row is read, so a contact with several addresses still
                // yields a one-element list; with none, an empty list is set rather than null.
                curResultData.moveToFirst();
                ArrayList<String> emailList = new ArrayList<>();

                if (curResultData.getCount() > 0) {
                    String email = curResultData.getString(curResultData.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.DATA));
                    emailList.add(email);
                }

                entry.setEmailAddress(emailList);
                curResultData.close();

                dataProjection = DATA_PROJECTION_PHONE;
                selection = SELECTION_FOR_PHONE + id;
                selectionArgs = SELECTION_ARGS_FOR_PHONE;

                curResultData = context.getContentResolver().query(

                        ContactsContract.Data.CONTENT_URI,
                        dataProjection,
                        selection,
                        selectionArgs,
                        null
                );
                // Same single-row rule as email: at most one phone number per contact, and an
                // empty list when there is none.
                curResultData.moveToFirst();
                ArrayList<String> phoneNumberList = new ArrayList<>();

                if (curResultData.getCount() > 0) {
                    String phoneNumber = curResultData.getString(curResultData.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DATA));
                    phoneNumberList.add(phoneNumber);
                }

                entry.setPhoneNumberText(phoneNumberList);
                curResultData.close();

                entryList.add(entry);

            }
            Log.e(TAG, "data query end  ==>> ");

        }
        cur.close();
        Log.e(TAG, "data query close end  ==>> ");

        return entryList;

    }
}
