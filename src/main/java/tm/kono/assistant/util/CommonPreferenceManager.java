/*
 * Wraps one private SharedPreferences file with typed getters and setters for login tokens, sync
 * tokens, user names, display settings, one-time flags and cached what-code JSON per language.
 * Every setter takes a fresh editor, writes one or two keys and commits at once, so no change
 * waits for a later call. Most getters first check contains so they can tell a never-stored key
 * from a stored value. They then return null, an empty string or a fixed default, and which one
 * differs per key. Some keys are built by appending a language or calendar id, so the paired
 * getter must be given the same id.
 */
package tm.kono.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.entry.WhatCodeEntry;
import tm.kono.assistant.model.entry.WordEntry;

public class CommonPreferenceManager {

    /**
     * Name of the preference file the constructor opens; only code opening the same name sees
     * these values.
     */
    public static final String PREFERENCE_COMMON = "PREFERENCE_COMMON";
    public static final String PREFERENCE_ETC = "PREFERENCE_ETC";

    /**
     * Holds only the editor of the latest write; each setter replaces it and commits at once, so
     * no edit stays pending between calls.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Swaps the backing store; all later reads and writes, including the editor taken by the next
     * setter, go to the given preferences.
     */
    public void setSharedPreferences(SharedPreferences mSharedPreferences) {
        this.mSharedPreferences = mSharedPreferences;
    }

    /**
     * Private mode keeps the file to the calling app.
     */
    public CommonPreferenceManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(
                PREFERENCE_COMMON, Context.MODE_PRIVATE
        );
    }

    /**
     * Removes every key in this file at once, tokens and settings alike, and returns whether the
     * commit reached storage.
     */
    public boolean clearPref() {
        mEditor = mSharedPreferences.edit();
        mEditor.clear();
        return mEditor.commit();
    }

    public boolean remove(String key) {
        mEditor = mSharedPreferences.edit();
        mEditor.remove(key);
        return mEditor.commit();
    }

    /**
     * commit writes synchronously and returns false if storage failed; the int, long and boolean
     * overloads below work the same way.
     */
    public boolean savePref(String key, String value) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        return mEditor.commit();
    }

    public boolean savePref(String key, int value) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt(key, value);
        return mEditor.commit();
    }


    public boolean savePref(String key, long value) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong(key, value);
        return mEditor.commit();
    }

    public boolean savePref(String key, boolean value) {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(key, value);
        return mEditor.commit();
    }

    /**
     * Returns an empty string when the key is absent, so an absent key and a stored empty string
     * look alike; use contains to tell them apart.
     */
    public String loadStringPref(String key) {
        return mSharedPreferences.getString(key, "");
    }
    public String loadStringPref(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    /**
     * Absent keys read as 0; the overload below takes another default.
     */
    public int loadIntPref(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    public int loadIntPref(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public long loadLongPref(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

    public boolean loadBoolPref(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public boolean loadBoolPref(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }

    //============== For Google Calendar =================//
    public String getGoogleAccessToken(){
        // Returns null when no token was ever stored, which differs from a stored empty string;
        // the setter below ignores the commit result.
        if(mSharedPreferences.contains("google_access_token")){
            return mSharedPreferences.getString("google_access_token","");
        }else{
            return null;
        }
    }

    public void setGoogleAccessToken(String token){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("google_access_token",token);
        mEditor.commit();
    }


    public String getGoogleAccountName(){
        // Gives an empty string rather than null when no name is stored, so callers cannot tell
        // missing from blank.
        if(mSharedPreferences.contains("google_account_name")){
            return mSharedPreferences.getString("google_account_name","");
        }
        return "";
    }

    public String getKID() {
        // Reads the same key as getGoogleAccountName, so changing that key changes this value too.
        return getGoogleAccountName();
    }

    public void setGoogleAccountName(String accountName){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("google_account_name",accountName);
        mEditor.commit();
    }

    public void setKonoCalendarLocation(String location){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("kono_calendar_location",location);
        mEditor.commit();
    }

    public String getKonoCalendarLocation(){
        if(mSharedPreferences.contains("kono_calendar_location")){
            return mSharedPreferences.getString("kono_calendar_location","");
        }else{
            return null;
        }
    }

    public void setKToken(String kToken) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("ktoken", kToken);
        mEditor.commit();
    }

    public String getKToken(){
        // Null means never stored; a stored empty string comes back as is, and the reissue and
        // provider getters below follow the same rule.
        if(mSharedPreferences.contains("ktoken")){
            return mSharedPreferences.getString("ktoken","");
        }
        else{
            return null;
        }
    }

    public void setReissue(String reissue) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("reissue", reissue);
        mEditor.commit();
    }

    public String getReissue(){
        if(mSharedPreferences.contains("reissue")){
            return mSharedPreferences.getString("reissue","");
        }
        else{
            return null;
        }
    }

    public void setIDProvider(String idpType) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("id_provider", idpType);
        mEditor.commit();
    }

    public String getIDProvider(){
        if(mSharedPreferences.contains("id_provider")){
            return mSharedPreferences.getString("id_provider","");
        }
        else{
            return null;
        }
    }


    public void setKonoCalendarId(String konoCalendarId){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("kono_calendar_id",konoCalendarId);
        mEditor.commit();
    }

    public String getKonoCalendarId(){
        // Unlike the getters above, an unset id reads as an empty string, not null.
        if(mSharedPreferences.contains("kono_calendar_id")){
            return mSharedPreferences.getString("kono_calendar_id","");
        }else{
            return "";
        }
    }

    public void setLastContactUpdateDate(){
        // Stores today's date in the default time zone as an eight-digit yyyyMMdd string, the
        // exact format isNeedContactUpdate compares against.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(Calendar.getInstance().getTime());
        mEditor = mSharedPreferences.edit();
        mEditor.putString("last_calendar_update_date",date);
        mEditor.commit();
    }

    public String getLastContactUpdateDate(){
        if(mSharedPreferences.contains("last_calendar_update_date")){
            return mSharedPreferences.getString("last_calendar_update_date","");
        }else{
            return "";
        }
    }

    public boolean isNeedContactUpdate(){
        // Returns false only when the stored string equals today's; with nothing stored the getter
        // gives an empty string, which never matches, so the first call returns true.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(Calendar.getInstance().getTime());

        if(getLastContactUpdateDate().equals(date)){
            return false;
        }
        return true;
    }

    public void setFirstContactUpdate(){
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("first_contact_update",true);
        mEditor.commit();
    }

    public boolean isFirstContactUpdate(){
        // False until setFirstContactUpdate stores true; only clearPref or remove make it false
        // again.
        if(mSharedPreferences.contains("first_contact_update")){
            return mSharedPreferences.getBoolean("first_contact_update",false);
        }else{
            return false;
        }
    }


    //============== For What Code =================//
    public void setWhatCodeList(JSONObject jsonData, String language){
        // Adds a LANG field to the caller's own JSON object before storing it, so the argument is
        // changed. The JSON text and its version are written in one commit under keys suffixed
        // with the language.
        try {
            // optInt yields 0 when VERSION is missing or not a number, the same value
            // getWhatCodeVersion gives for no cache.
            int version = jsonData.optInt("VERSION");
            Log.e("eee", "version ==>> " + version);
            jsonData.put("LANG", language);
            mEditor = mSharedPreferences.edit();
            mEditor.putString("what_code_data_" + language, jsonData.toString());
            mEditor.putInt("last_client_what_code_version_" + language, version);
            mEditor.commit();
        } catch (JSONException e) {
            // Reached only if put fails, before the editor is taken, so nothing is saved for this
            // language.
            e.printStackTrace();
        }
    }

    public ArrayList<WhatCodeEntry> getWhatCodeList(String language) throws JSONException{
        // Rebuilds the list from the cached JSON for one language, or returns null when nothing is
        // cached for it. The stored object must hold a DATA array and each entry a WORDS array, as
        // optJSONArray gives null for a missing key; fields read with optString come back empty
        // when missing.
        if(mSharedPreferences.contains("what_code_data_" + language)){
            ArrayList<WhatCodeEntry> whatCodeList = new ArrayList<>();
            // Throws JSONException if the stored text does not parse as a JSON object.
            JSONObject bindObj = new JSONObject(mSharedPreferences.getString("what_code_data_" + language,""));

            JSONArray whatCodeJsonArray = bindObj.optJSONArray("DATA");
            for(int i = 0; i< whatCodeJsonArray.length(); i++){
                JSONObject whatCodeJsonObject = whatCodeJsonArray.optJSONObject(i);

                WhatCodeEntry entry = new WhatCodeEntry();
                entry.setDuration(whatCodeJsonObject.optString("DURATION"));
                entry.setKind(whatCodeJsonObject.optString("KIND"));
                entry.setTimePreference(whatCodeJsonObject.optString("TIME_PREFERENCE"));
                entry.setWhatCode(whatCodeJsonObject.optString("WHAT_CODE"));

                ArrayList<WordEntry> wordArrayList = new ArrayList<>();
                JSONArray wordsJsonArray = whatCodeJsonObject.optJSONArray("WORDS");
                for(int j=0; j<wordsJsonArray.length(); j++){
                    WordEntry word = new WordEntry();
                    JSONObject wordJsonObject = wordsJsonArray.optJSONObject(j);
                    word.setDescription(wordJsonObject.optString("DESCRIPTION"));
                    word.setWord(wordJsonObject.optString("WORD"));
                    wordArrayList.add(word);
                }

                entry.setWords(wordArrayList);

                whatCodeList.add(entry);
            }

            return whatCodeList;
        }else{
            return null;
        }
    }

    public int getWhatCodeVersion(String language){
        // Gives 0 unless both the data and its version are stored, so a missing cache and a cache
        // saved without VERSION read alike.
        if(mSharedPreferences.contains("what_code_data_" + language) && mSharedPreferences.contains("last_client_what_code_version_" + language)){
            return mSharedPreferences.getInt("last_client_what_code_version_" + language, 0);
        }else{
            return 0;
        }
    }

    //============== For User Data ==================//
    public void setUserFirstName(String name){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("user_first_name", name);
        mEditor.commit();
    }

    public String getUserFirstName(){
        // Null when no first name was stored; the last-name and user-name getters below follow the
        // same rule.
        if(mSharedPreferences.contains("user_first_name")){
            return  mSharedPreferences.getString("user_first_name", "");
        }
        else{
            return null;
        }
    }

    public void setUserLastName(String name){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("user_last_name", name);
        mEditor.commit();
    }

    public String getUserLastName(){
        if(mSharedPreferences.contains("user_last_name")){
            return  mSharedPreferences.getString("user_last_name", "");
        }
        else{
            return null;
        }
    }

    public void setUserName(String name){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("user_name", name);
        mEditor.commit();
    }

    public String getUserName(){
        if(mSharedPreferences.contains("user_name")){
            return  mSharedPreferences.getString("user_name", "");
        }
        else{
            return null;
        }
    }

    //================= For KonoCalendar Setting ==================//
    public void setKonoCalendarBackgroundColor(int color) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("kono_calendar_background_color", color);
        mEditor.commit();
    }

    public int getKonoCalendarBackgroundColor(){
        // Falls back to Color.WHITE both when the key is absent and as the getInt default.
        if(mSharedPreferences.contains("kono_calendar_background_color")){
            return  mSharedPreferences.getInt("kono_calendar_background_color", Color.WHITE);
        }
        else{
            return Color.WHITE;
        }
    }

    public void setSettingTimeZoneValue(String timeZone){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("setting_time_zone_value", timeZone);
        mEditor.commit();
    }

    public String getSettingTimeZoneValue(){
        // With nothing stored, returns the device's current default time zone id, so this value
        // follows device settings until one is saved.
        return mSharedPreferences.getString("setting_time_zone_value", TimeZone.getDefault().getID());
    }

    public void setSettingLanguageValue(int languageIndex){
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("setting_language_value", languageIndex);
        mEditor.commit();
    }

    public int getSettingLanguageValue(){
        // Returns the stored index; with none stored, 1 when the default locale equals
        // Locale.KOREA or Locale.KOREAN exactly, else 0. For example ko_KR and ko give 1, while
        // en_US or ko_US give 0, since Locale.equals compares the whole locale.
        if(mSharedPreferences.contains("setting_language_value")){
            int localeValue;
            if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)){
                localeValue = 1;
            }
            else{
                localeValue = 0;
            }
            return  mSharedPreferences.getInt("setting_language_value", localeValue);
        }
        else{
            if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)){
                return 1;
            }
            else{
                return 0;
            }
        }
    }

    public void setSettingDistanceValue(int distanceTypeIndex){
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("setting_distance_type_value", distanceTypeIndex);
        mEditor.commit();
    }

    public int getSettingDistanceValue(){
        // Chooses its default by the same locale test as getSettingLanguageValue, 1 for those
        // Korean locales and 0 otherwise, but reads its own key.
        if(mSharedPreferences.contains("setting_distance_type_value")){
            int distanceTypeValue;
            if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)){
                distanceTypeValue = 1;
            }
            else{
                distanceTypeValue = 0;
            }
            return  mSharedPreferences.getInt("setting_distance_type_value", distanceTypeValue);
        }
        else{
            if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)){
                return 1;
            }
            else{
                return 0;
            }
        }
    }

    public void setSettingNuanceValue(String nuance){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("setting_nuance_value", nuance);
        mEditor.commit();
    }

    public String getSettingNuanceValue(){
        // Unset value defaults to "FO" and the unset index below to 2; the two keys are stored
        // apart, so setting one does not change the other.
        return mSharedPreferences.getString("setting_nuance_value", "FO");
    }

    public void setSettingNuanceIndex(int index){
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("setting_nuance_index", index);
        mEditor.commit();
    }

    public int getSettingNuanceIndex(){
        return mSharedPreferences.getInt("setting_nuance_index", 2);
    }

    public void setInvitationNeverAskAgain(boolean neverAskAgain){
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("invitation_never_ask_again", neverAskAgain);
        mEditor.commit();
    }

    public boolean getInvitationNeverAskAgain(){
        // False until setInvitationNeverAskAgain stores a value.
        if(mSharedPreferences.contains("invitation_never_ask_again")){
            return mSharedPreferences.getBoolean("invitation_never_ask_again", false);
        }
        else{
            return false;
        }
    }

    public void setIsShowHomeSuggestPopup() {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("IsShowHomeSuggestPopup", true);
        mEditor.commit();
    }

    public boolean getIsShowHomeSuggestPopup() {
        // Reads true while the key is absent and the stored flag after setIsShowHomeSuggestPopup;
        // the office pair below works the same way.
        if(mSharedPreferences.contains("IsShowHomeSuggestPopup")){
            return mSharedPreferences.getBoolean("IsShowHomeSuggestPopup", false);
        }
        else{
            return true;
        }
    }

    public void setIsShowOfficeSuggestPopup() {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("IsShowOfficeSuggestPopup", true);
        mEditor.commit();
    }

    public boolean getIsShowOfficeSuggestPopup() {
        if(mSharedPreferences.contains("IsShowOfficeSuggestPopup")){
            return mSharedPreferences.getBoolean("IsShowOfficeSuggestPopup", false);
        }
        else{
            return true;
        }
    }

    public void setIsSignIn() {
        // Writes true under the key IsSighOut, the same key getIsSignIn reads, so both must change
        // together if the key is renamed.
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("IsSighOut", true);
        mEditor.commit();
    }

    public boolean getIsSignIn() {
        // Reads true while nothing has been stored under that key.
        if(mSharedPreferences.contains("IsSighOut")){
            return mSharedPreferences.getBoolean("IsSighOut", false);
        }
        else{
            return true;
        }
    }

    public void setIsAppRunning(boolean isRunning) {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("IsAppRunning", isRunning);
        mEditor.commit();
    }

    public boolean getIsAppRunning() {
        // Reads false until setIsAppRunning stores a value.
        if(mSharedPreferences.contains("IsAppRunning")){
            return mSharedPreferences.getBoolean("IsAppRunning", false);
        }
        else{
            return false;
        }
    }

    public void setFirstAppRun() {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("FirstAppRun", true);
        mEditor.commit();
    }

    public boolean isFirstAppRun() {
        // Returns true until setFirstAppRun has stored true, then false; clearPref makes it true
        // again.
        if(!mSharedPreferences.contains("FirstAppRun")){
            return true;
        }
        else{
            return !mSharedPreferences.getBoolean("FirstAppRun", false);
        }
    }

    public void setFirstRegistUserToMixPanel() {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("FirstRegistUserToMixPanel", false);
        mEditor.commit();
    }

    public boolean isFirstRegistUserToMixPanel() {
        // Returns true when the key is absent, otherwise the negation of the stored flag.
        if(!mSharedPreferences.contains("FirstRegistUserToMixPanel")){
            return true;
        }
        else{
            return !mSharedPreferences.getBoolean("FirstRegistUserToMixPanel", false);
        }
    }

    //==================== For Calendar Setting =====================//
    public void setCalendarVisibleState(String googleCalendarId, boolean isVisible){
        // Each calendar id gets its own key, CalendarVisibleState_ followed by the id; both
        // visibility getters read this same key.
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("CalendarVisibleState_" + googleCalendarId, isVisible);
        mEditor.commit();
    }

    public boolean getCalendarVisibleStateForSyncedEvent(String googleCalendarId){
        // A null id gives false and an empty id gives true; otherwise the stored flag, with
        // never-set calendars counted as visible.
        if(googleCalendarId == null){
            return false;
        }
        else if(googleCalendarId.isEmpty()){
            return true;
        }
        else{
            if(mSharedPreferences.contains("CalendarVisibleState_" + googleCalendarId)){
                return mSharedPreferences.getBoolean("CalendarVisibleState_" + googleCalendarId, true);
            }
            else{
                return true;
            }
        }
    }

    public boolean getCalendarVisibleStateForDeviceEvent(String googleCalendarId){
        // Same key as the synced-event check, but an empty id gives false here, so device events
        // without a calendar id count as not visible.
        if(googleCalendarId == null){
            return false;
        }
        else if(googleCalendarId.isEmpty()){
            return false;
        }
        else{
            if(mSharedPreferences.contains("CalendarVisibleState_" + googleCalendarId)){
                return mSharedPreferences.getBoolean("CalendarVisibleState_" + googleCalendarId, true);
            }
            else{
                return true;
            }
        }
    }

    public void setCalendarReadOnlyState(String googleCalendarId, boolean isReadOnly){
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("CalendarReadOnlyState_" + googleCalendarId, isReadOnly);
        mEditor.commit();
    }

    public boolean getCalendarReadOnlyState(String googleCalendarId){
        // Null, empty and never-set ids all read as not read-only; only a stored flag under
        // CalendarReadOnlyState_ plus the id can give true.
        if(googleCalendarId == null){
            return false;
        }
        else if(googleCalendarId.isEmpty()){
            return false;
        }
        else{
            if(mSharedPreferences.contains("CalendarReadOnlyState_" + googleCalendarId)){
                return mSharedPreferences.getBoolean("CalendarReadOnlyState_" + googleCalendarId, true);
            }
            else{
                return false;
            }
        }
    }

    public void setGoogleCalendarNextQueryToken(String nextQueryToken){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("google_calendar_next_query_token",nextQueryToken);
        mEditor.commit();
    }

    public String getGoogleCalendarNextQueryToken(){
        // Null when no token is stored; the two event token pairs below keep their own keys, so
        // each value is saved apart.
        if(mSharedPreferences.contains("google_calendar_next_query_token")){
            return mSharedPreferences.getString("google_calendar_next_query_token","");
        }else{
            return null;
        }
    }

    public void setGoogleCalendarEventNextQueryToken(String nextQueryToken){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("google_calendar_event_next_query_token", nextQueryToken);
        mEditor.commit();
    }

    public String getGoogleCalendarEventNextQueryToken(){
        if(mSharedPreferences.contains("google_calendar_event_next_query_token")){
            return mSharedPreferences.getString("google_calendar_event_next_query_token","");
        }else{
            return null;
        }
    }


    public void setKonoCalendarEventNextQueryToken(String nextQueryToken){
        mEditor = mSharedPreferences.edit();
        mEditor.putString("kono_calendar_event_next_query_token", nextQueryToken);
        mEditor.commit();
    }

    public String getKonoCalendarEventNextQueryToken(){
        if(mSharedPreferences.contains("kono_calendar_event_next_query_token")){
            return mSharedPreferences.getString("kono_calendar_event_next_query_token","");
        }else{
            return null;
        }
    }

    public void setVisibleRecommendSuggestCoachMark() {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("VisibleRecommendSuggestCoachMark", true);
        mEditor.commit();
    }

    public boolean isVisibleRecommendSuggestCoachMark() {
        // Reads false while the key is absent and true once setVisibleRecommendSuggestCoachMark
        // has stored it.
        if(mSharedPreferences.contains("VisibleRecommendSuggestCoachMark")){
            return mSharedPreferences.getBoolean("VisibleRecommendSuggestCoachMark", true);
        }else{
            return false;
        }
    }
}
