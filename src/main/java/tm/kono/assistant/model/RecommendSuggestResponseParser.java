/*
 * Turns a JSON response string into lists of suggestion entries in two formats.
 * getRecommendSuggestList reads a lower-case "result" array of flat items, each with a nested
 * "LOCATION" object, into SuggestResponseEntry objects. getRecommendSuggest2List reads an
 * upper-case "RESULT" array whose items each carry a "LOCATION_LIST", building
 * Suggest2ResponseEntry, LocationListEntry and LocationEntry objects three levels deep. Both
 * methods are static and share no state. A JSONException is printed rather than thrown, so callers
 * always get a list back: empty when the text itself is not valid JSON.
 */
package tm.kono.assistant.model;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.entry.LocationEntry;
import tm.kono.assistant.model.entry.LocationListEntry;
import tm.kono.assistant.model.entry.Suggest2ResponseEntry;
import tm.kono.assistant.model.entry.SuggestResponseEntry;

public class RecommendSuggestResponseParser {
	private static String TAG = RecommendSuggestResponseParser.class.getName();
	/**
	 * Copies each item's top-level fields and its LOCATION fields into one SuggestResponseEntry.
	 * The opt getters fall back to 0 or an empty string for missing keys. SOURCE "Y" maps to
	 * source type 0 and "T" to 1; any other value leaves the entry's default source type.
	 */
	public static ArrayList<SuggestResponseEntry> getRecommendSuggestList(String response){
		ArrayList<SuggestResponseEntry> list = new ArrayList<>();
		try {
			JSONObject responseJson = new JSONObject(response);
			JSONArray jArray = responseJson.optJSONArray("result");
			// The LOCATION object is looked up again for each field rather than held in a local
			// variable.
			for (int i=0; i<jArray.length(); i++){
				SuggestResponseEntry entry = new SuggestResponseEntry();
				JSONObject suggestJson = jArray.optJSONObject(i);
				entry.setEndDateTime(suggestJson.optString("END_DTM"));
				entry.setStartDateTime(suggestJson.optString("START_DTM"));
				// optInt gives 0 when DISTANCE is absent or not numeric.
				entry.setDistance(suggestJson.optInt("DISTANCE"));
				entry.setPrice(suggestJson.optJSONObject("LOCATION").optInt("PRICE"));
				// Stores the rating as a count of half-steps, truncated toward zero: 3.5 becomes 7
				// and 4.25 becomes 8. A missing RATING gives NaN from optDouble, which the int
				// cast turns into 0.
				entry.setRating((int)(suggestJson.optJSONObject("LOCATION").optDouble("RATING")/.5));
				entry.setTime(suggestJson.optInt("TIME"));
				entry.setDisplayPhone(suggestJson.optString("DISPLAY_PHONE"));
				entry.setCategory(suggestJson.optJSONObject("LOCATION").optString("CATEGORY"));
				entry.setAddress(suggestJson.optJSONObject("LOCATION").optString("ADDR"));
				entry.setImageUrl(suggestJson.optJSONObject("LOCATION").optString("IMG_URL"));
				entry.setKeyId(suggestJson.optJSONObject("LOCATION").optString("KEY_ID"));
				entry.setName(suggestJson.optJSONObject("LOCATION").optString("NAME"));
				
				//SOURCE NO NULL CHECKING
				if(suggestJson.optJSONObject("LOCATION").optString("SOURCE").equals("Y"))
					entry.setSourceType(0);
				else if(suggestJson.optJSONObject("LOCATION").optString("SOURCE").equals("T"))
					entry.setSourceType(1);
				
				entry.setLocLon(suggestJson.optJSONObject("LOCATION").optDouble("LON"));
				entry.setLocLat(suggestJson.optJSONObject("LOCATION").optDouble("LAT"));
				entry.setType(suggestJson.optInt("TYPE"));
				// Every parsed suggestion starts out checked.
				entry.setChecked(true);
				entry.setReviewCount(suggestJson.optJSONObject("LOCATION").optInt("REVIEW_COUNT"));
				entry.setSourceUrl(suggestJson.optJSONObject("LOCATION").optString("SOURCE_URL"));
				list.add(entry);
			}
		} catch (JSONException e) {
			// Entries added before the failure are kept and returned.
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Each field is set only when its key exists and is not JSON null, so absent values leave the
	 * entries' own defaults instead of 0 or an empty string.
	 */
	public static ArrayList<Suggest2ResponseEntry> getRecommendSuggest2List(String response){
		ArrayList<Suggest2ResponseEntry> list = new ArrayList<>();
		
		try {
			JSONObject responseJsonObject = new JSONObject(response);
			
			// has() alone would let an explicit "RESULT": null through, so isNull is checked as
			// well.
			if(responseJsonObject.has("RESULT") && !responseJsonObject.isNull("RESULT")){
				JSONArray resultJsonArray = responseJsonObject.optJSONArray("RESULT");
				
				for(int i=0; i<resultJsonArray.length(); i++){

					JSONObject suggest2ResponseJsonObject = resultJsonArray.optJSONObject(i);
					Suggest2ResponseEntry entry = new Suggest2ResponseEntry();
					
					// END_DTM and START_DTM are parsed by Joda's DateTime from their string form
					// and stored as epoch milliseconds.
					if(suggest2ResponseJsonObject.has("END_DTM") && !suggest2ResponseJsonObject.isNull("END_DTM"))
						entry.setEndDtm(new DateTime(suggest2ResponseJsonObject.optString("END_DTM")).getMillis());
					if(suggest2ResponseJsonObject.has("START_DTM") && !suggest2ResponseJsonObject.isNull("START_DTM"))
						entry.setStartDtm(new DateTime(suggest2ResponseJsonObject.optString("START_DTM")).getMillis());
					if(suggest2ResponseJsonObject.has("SEQ") && !suggest2ResponseJsonObject.isNull("SEQ"))
						entry.setSeq(suggest2ResponseJsonObject.optInt("SEQ"));

					// When LOCATION_LIST is missing, the entry keeps whatever location list it was
					// built with.
					if(suggest2ResponseJsonObject.has("LOCATION_LIST") && !suggest2ResponseJsonObject.isNull("LOCATION_LIST")){
						JSONArray locationListJsonArray = suggest2ResponseJsonObject.optJSONArray("LOCATION_LIST");
						ArrayList<LocationListEntry> locationListEntryArrayList = new ArrayList<>();
						for(int j=0; j<locationListJsonArray.length(); j++){
							
							JSONObject locationListJsonObject = locationListJsonArray.optJSONObject(j);
							LocationListEntry locationListEntry = new LocationListEntry();
							
							if(locationListJsonObject.has("DISTANCE") && !locationListJsonObject.isNull("DISTANCE"))
								locationListEntry.setDistance((float) locationListJsonObject.optDouble("DISTANCE"));
							if(locationListJsonObject.has("TYPE") && !locationListJsonObject.isNull("TYPE"))
								locationListEntry.setType(locationListJsonObject.optInt("TYPE"));
							if(locationListJsonObject.has("SEQ") && !locationListJsonObject.isNull("SEQ"))
								locationListEntry.setSeq(locationListJsonObject.optInt("SEQ"));
							if(locationListJsonObject.has("TIME") && !locationListJsonObject.isNull("TIME"))
								locationListEntry.setTime(locationListJsonObject.optInt("TIME"));
							
							// A location-list item without a LOCATION object is still added below,
							// just with no LocationEntry set.
							if(locationListJsonObject.has("LOCATION") && !locationListJsonObject.isNull("LOCATION")){

								JSONObject locationJsonObject = locationListJsonObject.optJSONObject("LOCATION");
								LocationEntry locationEntry = new LocationEntry();
								
								if(locationJsonObject.has("CATEGORY") && !locationJsonObject.isNull("CATEGORY"))
									locationEntry.setCategory(locationJsonObject.optString("CATEGORY"));
								
								if(locationJsonObject.has("RATING") && !locationJsonObject.isNull("RATING"))
									locationEntry.setRating((float) locationJsonObject.optDouble("RATING"));
								
								if(locationJsonObject.has("REVIEW_COUNT") && !locationJsonObject.isNull("REVIEW_COUNT"))
									locationEntry.setReviewCount(locationJsonObject.optInt("REVIEW_COUNT"));

								if(locationJsonObject.has("ADDR") && !locationJsonObject.isNull("ADDR"))
									locationEntry.setAddr(locationJsonObject.optString("ADDR"));

								if(locationJsonObject.has("PRICE") && !locationJsonObject.isNull("PRICE"))
									locationEntry.setPrice(locationJsonObject.optInt("PRICE"));

								if(locationJsonObject.has("LON") && !locationJsonObject.isNull("LON"))
									locationEntry.setLon(locationJsonObject.optDouble("LON"));

								if(locationJsonObject.has("LAT") && !locationJsonObject.isNull("LAT"))
									locationEntry.setLat(locationJsonObject.optDouble("LAT"));

								if(locationJsonObject.has("SOURCE") && !locationJsonObject.isNull("SOURCE"))
									locationEntry.setSource(locationJsonObject.optString("SOURCE"));

								if(locationJsonObject.has("SOURCE_URL") && !locationJsonObject.isNull("SOURCE_URL"))
									locationEntry.setSourceUrl(locationJsonObject.optString("SOURCE_URL"));

								if(locationJsonObject.has("KEY_ID") && !locationJsonObject.isNull("KEY_ID"))
									locationEntry.setKeyId(locationJsonObject.optString("KEY_ID"));

								if(locationJsonObject.has("IMG_URL") && !locationJsonObject.isNull("IMG_URL"))
									locationEntry.setImgUrl(locationJsonObject.optString("IMG_URL"));

								if(locationJsonObject.has("NAME") && !locationJsonObject.isNull("NAME"))
									locationEntry.setName(locationJsonObject.optString("NAME"));

								locationListEntry.setLocationEntry(locationEntry);
							}
							locationListEntryArrayList.add(locationListEntry);
						}
						// The list replaces the entry's list even when it came out empty.
						entry.setLocationListArrayList(locationListEntryArrayList);
					}
					// The first location in the list becomes the initial selection; without one the
					// default stays.
					if (!entry.getLocationListArrayList().isEmpty())
						entry.setSelectedLocationList(entry.getLocationListArrayList().get(0));
					// Entries keep the order of the RESULT array.
					list.add(entry);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
