/*
 * Builds a UserInfoEntry for the current user from three sources: values already stored through
 * CommonPreferenceManager (KID, ID provider, token, calendar id), fields of a profile JSON object,
 * and the device itself (phone number, default time zone and locale). getUserInfoEntry drives the
 * work and calls the helpers for the email array and the phone number. getTimezoneOffset formats
 * the device's current UTC offset and is also public.
 */
package tm.kono.assistant.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.kono.assistant.model.entry.UserInfoEntry;
import tm.kono.assistant.util.CommonPreferenceManager;

public class UserInfoResponseParser {
	private static String TAG = UserInfoResponseParser.class.getName();
	
	/**
	 * Profile keys are copied only when present, so a missing key leaves that field unset on the
	 * entry.
	 */
	public static UserInfoEntry getUserInfoEntry(Context context, JSONObject profileObject){
		CommonPreferenceManager commonPreferenceManager = new CommonPreferenceManager(context);
		
		UserInfoEntry entry = new UserInfoEntry();
		entry.setKid(commonPreferenceManager.getKID());
		entry.setIdp(commonPreferenceManager.getIDProvider());
		entry.setKtoken(commonPreferenceManager.getKToken());
		
		//otherProperties
		if (profileObject.has("emails") )
			entry.setEmailList(getEmailArray(profileObject.optJSONArray("emails")));
		if (profileObject.has("displayName"))
			entry.setName(profileObject.optString("displayName"));
		if (profileObject.has("name")){
			JSONObject nameObject = profileObject.optJSONObject("name");
			entry.setFirstName(nameObject.optString("givenName"));
			entry.setLastName(nameObject.optString("familyName"));
		}
		if (profileObject.has("image")){
			String url = profileObject.optJSONObject("image").optString("url");
			// Everything from "sz=" onward is dropped, so "...photo.jpg?sz=50" becomes
			// "...photo.jpg?sz=250", and any parameters after it are lost too.
			int index = url.indexOf("sz=");
			// replace the size parameter to request a larger photo
			if (index >= 0)
				url = url.substring(0, index)+"sz=250";
			entry.setPhotoUrl(url);
		}
		entry.setPhoneNumber(getMyPhoneNumber(context));
		if (profileObject.has("gender") && !profileObject.optString("gender").isEmpty()){
			// Keeps only the first letter, upper-cased: "male" becomes "M". An empty value sets none.
			String gender = profileObject.optString("gender").substring(0, 1).toUpperCase();
			entry.setGender(gender);
		}
		
		entry.setDefaultTimeZoneName(TimeZone.getDefault().getID());
		entry.setDefaultTimeZoneGmt(getTimezoneOffset());
		entry.setDefaultLocale(Locale.getDefault().toString());
		
		entry.setDefaultKonoCalId(commonPreferenceManager.getKonoCalendarId());
		
		// When several organizations are marked primary, the last one in the array wins.
		if(profileObject.has("organizations")){
			JSONArray organizationArray = profileObject.optJSONArray("organizations");
			for(int i = 0; i < organizationArray.length(); i++){
				JSONObject object = organizationArray.optJSONObject(i);
				if (object.optBoolean("primary")){
					entry.setOrg(object.optString("name"));
					entry.setPosition(object.optString("title"));
				}
				
			}
			
		}
		if(profileObject.has("birthday")){
			// Removes the dashes: a "YYYY-MM-DD" birthday becomes "YYYYMMDD".
			String[] dateArray= profileObject.optString("birthday").split("-");
			String birthdate = "";
			for(int i=0;i<dateArray.length;i++){
				birthdate+=dateArray[i];
			}
			entry.setBirthDate(birthdate);
		}
		return entry;
	}
	
	/**
	 * Formats the default zone's offset at the current instant, so daylight saving is included.
	 * Java's division and remainder keep the sign, hence Math.abs: -12600000 ms gives hours -3 and
	 * minutes -30, printed as "GMT-03:30". +19800000 ms gives "GMT+05:30".
	 */
	public static String getTimezoneOffset() {
		TimeZone tz = TimeZone.getDefault();
	    Calendar cal = GregorianCalendar.getInstance(tz);
	    int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
	    
	    String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
	    offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
	    
	    return "GMT" + offset;
	}
	
	private static String getMyPhoneNumber(Context context){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
        		context.getSystemService(Context.TELEPHONY_SERVICE); 
        return mTelephonyMgr.getLine1Number();
}

	/**
	 * Builds an array the same length as the input, holding each element's "value" string.
	 */
	private static String[] getEmailArray(JSONArray jsonEmailList){
		String[] emailArray = new String[jsonEmailList.length()];
		for(int i=0;i< jsonEmailList.length();i++)
			emailArray[i] = jsonEmailList.optJSONObject(i).optString("value");
		return emailArray;
	}
}
