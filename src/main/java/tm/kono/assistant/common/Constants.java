/*
 * Central table of fixed strings and numbers shared across the app: preference keys, server status
 * codes, intent and service names, field and header names for the app's own server and for
 * Google's APIs, contact-table column names, and endpoint URLs. Every server URL is joined at
 * compile time from Config.SERVER_TYPE, the version segment "v1/" and a path, so switching servers
 * in Config moves all of them together. The Google URLs are templates with %s placeholders for
 * String.format. The two OAuth scope strings join the single-scope constants with spaces. All
 * members are static and final, so the class holds no state.
 */
package tm.kono.assistant.common;

public class Constants {
	// for preference
	public static final String PREFERENCE_KONO_KTOKEN = "ktoken";
	public static final String PREFERENCE_KONO_REISSUE = "reissue";
	public static final String PREFERENCE_GOOGLE_ACCOUNT_NAME = "google_account_name";
	public static final String PREFERENCE_GOOGLE_ACCESS_TOKEN = "google_access_token";
	public static final String PREFERENCE_IDPROVIDER = "id_provider";
	/**
	 * Unlike the other preference keys, this value ends in an underscore, so it reads as a prefix:
	 * any suffix a caller appends joins it directly, as with the key below.
	 */
	public static final String PREFERENCE_WHAT_CODE_DATA = "what_code_data_";
	public static final String PREFERENCE_CLIENT_WHAT_CODE_VERSION = "last_client_what_code_version_";
	public static final String PREFERENCE_LAST_CALENDAR_UPDATE_DATE = "last_calendar_update_date";
	public static final String PREFERENCE_KONO_CALENDAR_LOCATION = "kono_calendar_location";
	public static final String PREFERENCE_KONO_CALENDAR_ID = "kono_calendar_id";

	// server response error code
	public static final int SERVER_RESPONSE_CODE_SUCCESS = 200; // Success
	/**
	 * Shares the value 400 with SERVER_RESPONSE_CODE_BAD_REQUEST, so a status of 400 cannot tell
	 * the two apart, and both cannot appear as case labels in one switch.
	 */
	public static final int SERVER_RESPONSE_CODE_PARAMETER_MISSING = 400; // Parameter Missing
	public static final int SERVER_RESPONSE_CODE_AUTHENTICATION_FAIL = 401; // Authentication Fail
	/**
	 * Equal to SERVER_RESPONSE_CODE_INVALID_CALL (404), so the same limits apply as for the two
	 * 400 codes.
	 */
	public static final int SERVER_RESPONSE_CODE_NOT_FOUND = 404; // Not Found
	public static final int SERVER_RESPONSE_CODE_BAD_REQUEST = 400; // Bad Request
	public static final int SERVER_RESPONSE_CODE_SERVER_ERROR = 500; // Internal Server Error
	public static final int SERVER_RESPONSE_CODE_INVALID_CALL = 404; // Invalid Call
	public static final int SERVER_RESPONSE_CODE_NETWORK_ERROR = 501;

	// intent, notification, service etc
	public static final String INTENT_CONTACT_UPDATE_FINISH = "tm.kono.assistant.intent_contact_update_finish";
	/**
	 * Holds the same string as SERVICE_COMMAND_UPDATE_CONTACT, so an equals check cannot tell the
	 * action from the command value.
	 */
	public static final String INTENT_ACTION_CONTACT_UPDATE_SERVICE = "tm.kono.assistant.service.ContactUpdateService";
	public static final String SERVICE_COMMAND_KEY = "command";
	public static final String SERVICE_COMMAND_UPDATE_CONTACT = "tm.kono.assistant.service.ContactUpdateService";

	// predefine constants
	public static final String PREDEFINE_CONSTANT_GMT = "GMT";
	public static final String PREDEFINE_CONSTANT_KONO_CALENDAR_NAME = "KONO";

	// kono user info
	public static final String KEY_PROFILE_PHOTO_URL = "PHOTO_URL";
	public static final String KEY_PROFILE_NAME = "NAME";
	public static final String KEY_PROFILE_FIRST_NM = "FIRST_NM";
	public static final String KEY_PROFILE_LAST_NM = "LAST_NM";
	public static final String KEY_PROFILE_GENDER = "GENDER";
	public static final String KEY_PROFILE_BIRTH_DT = "BIRTH_DT";
	public static final String KEY_PROFILE_REL_STATUS = "REL_STATUS";
	public static final String KEY_PROFILE_ORG = "ORG";
	public static final String KEY_PROFILE_POSITION = "POSITION";
	public static final String KEY_PROFILE_MY_HOME = "MY_HOME";
	public static final String KEY_PROFILE_MY_OFFICE = "MY_OFFICE";
	/**
	 * Same value as KEY_DEF_KONO_CAL_ID in the reissue group, so either constant reads the same
	 * field.
	 */
	public static final String KEY_PROFILE_DEF_KONO_CAL_ID = "DEF_KONO_CAL_ID";
	public static final String KEY_PROFILE_DEF_LOCALE = "DEF_LOCALE";
	public static final String KEY_PROFILE_DEF_TZ_NAME = "DEF_TZ_NAME";
	public static final String KEY_PROFILE_DEF_TZ_GMT = "DEF_TZ_GMT";
	public static final String KEY_PROFILE_PHONE_NUM = "PHONE_NUM";
	public static final String KEY_PROFILE_EMAIL = "EMAIL";


	// contact sync db
	public static final String CONTACT_SYNC_DB_COLUMN_ID = "_id";
	public static final String CONTACT_SYNC_DB_COLUMN_DATA_TYPE = "data_type";
	public static final String CONTACT_SYNC_DB_COLUMN_FAMILY_NAME = "family_name";
	public static final String CONTACT_SYNC_DB_COLUMN_GIVEN_NAME = "given_name";
	public static final String CONTACT_SYNC_DB_COLUMN_ORGANIZATION_NAME = "organization_name";
	public static final String CONTACT_SYNC_DB_COLUMN_PHONE_NUMBER = "phone_number";
	public static final String CONTACT_SYNC_DB_COLUMN_EMAIL_ADDRESS = "email_address";
	public static final String CONTACT_SYNC_DB_COLUMN_IMAGE_LINK = "image_link";
	public static final String CONTACT_SYNC_DB_COLUMN_HIT_COUNT = "hit_count";

	// data_type
	public static final int DATA_TYPE_GOOGLE = 0;
	public static final int DATA_TYPE_DEVICE = 1;
	public static final int DATA_TYPE_DUMMY = 2;


	// invitation type
	public static final int INVITATION_TYPE_PERSONAL_SCHEDULE = 0; // 自分だけの予定。招待する人いないので、予定としてはこれのみ
	public static final int INVITATION_TYPE_CONFIRMED_GROUP_SCHEDULE = 1; // 招待する人がいるが確定された予定
	public static final int INVITATION_TYPE_UNCONFIRMED_GROUP_SCHEDULE = 2; // 招待する人がいるが返事待ちの回答中の予定


	// kono common key
	public static final String KEY_KID = "KID";
	public static final String KEY_IDP = "IDP";
	public static final String KEY_KTOKEN = "KTOKEN";
	public static final String KEY_LANG = "LANG";
	public static final String KEY_OAUTH_TKN = "OAUTH_TKN";
	public static final String KEY_RESULT = "result";
	public static final String KEY_VERSION = "VERSION";
	public static final String KEY_FIELDS = "FIELDS";
	public static final String KEY_DATA = "DATA";
	public static final String KEY_TIME_PREFERENCE = "TIME_PREFERENCE";

	// kono request header key
	public static final String KEY_HEADER_KID = "X-Kona-KID";
	public static final String KEY_HEADER_KTOKEN = "X-Kona-KTOKEN";

	// kono reissue key
	public static final String KEY_REISSUE = "REISSUE";
	public static final String KEY_AUTH_CODE = "AUTH_CODE";
	public static final String KEY_DEF_KONO_CAL_ID = "DEF_KONO_CAL_ID";

	// kono what code db
	public static final String KEY_WHAT_CODE = "WHAT_CODE";
	public static final String KEY_WORDS = "WORDS";
	public static final String KEY_WORD = "WORD";

	public static final String KEY_KIND = "KIND";
	public static final String KEY_TITLE = "title";

	// kono event edit
	public static final String KEY_DESCRIPTION = "DESCRIPTION";
	public static final String KEY_DURATION = "DURATION";

	// google user info key
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DISPLAY_NAME = "displayName";
	public static final String KEY_FAMILY_NAME = "familyName";
	public static final String KEY_GIVEN_NAME = "givenName";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_BIRTHDAY = "birthday";
	public static final String KEY_EMAILS = "emails";
	public static final String KEY_VALUE = "value";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_URL = "url";
	public static final String KEY_ORGANIZATIONS = "organizations";
	public static final String KEY_PRIMARY = "primary";

	// kono api related
	public static final String KONA_API_URL_BASE = Config.SERVER_TYPE;
	public static final String KONA_API_URL_API_VERSION = "v1/";
	public static final String KONA_API_URL_PORT = KONA_API_URL_BASE;

	// kona api
	public static final String KONA_API_URL_KID_REGISTER = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "KID/register";
	public static final String KONA_API_URL_KID_UNREGISTER = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "KID/unregister";

	public static final String KONA_API_URL_KID_GET_PROFILE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "KID/Profile/get";
	public static final String KONA_API_URL_KID_SET_PROFILE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "KID/Profile/set";
	public static final String KONA_API_URL_KID_SET_PROFILE_LOCATION = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "KID/Profile/Location/setFromAddress";

	public static final String KONA_API_URL_GET_WHAT_CODE= KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Code/What/get2";
	/**
	 * Kept as two parts that join to "sz=250", a size query parameter; the caller supplies the "?"
	 * or "&" in front of it.
	 */
	public static final String KONA_API_URL_PARAM_PHOTO= "sz=";
	public static final String KONA_API_URL_PARAM_PHOTO_SIZE= "250";

	// googleapi related
	public static final String GOOGLE_API_GDATA_VERSION_HEADER_KEY = "GData-Version";
	public static final String GOOGLE_API_GDATA_VERSION_HEADER_VALUE = "3.0";
	public static final String GOOGLE_API_AUTHORIZATION_HEADER_KEY  = "Authorization";
	/**
	 * The trailing space is required: "Bearer " + token gives, for a token abc, the Authorization
	 * value "Bearer abc".
	 */
	public static final String GOOGLE_API_AUTHORIZATION_HEADER_VALUE_PREFIX  = "Bearer ";
	/**
	 * Field names of a Google Calendar calendar resource: summary is its title and timeZone an
	 * IANA zone name.
	 */
	public static final String GOOGLE_API_CALENDAR_KEY_TITLE  = "summary";
	public static final String GOOGLE_API_CALENDAR_KEY_TIMEZONE  = "timeZone";

	// Google API URL
	public static final String GOOGLE_API_URL_GET_CALENDAR_INFO = "https://www.googleapis.com/calendar/v3/users/me/calendarList/%s";
	/**
	 * Takes three %s values in order: calendar ID, timeMin, timeMax; 2500 is the largest page size
	 * the Calendar API allows, and alwaysIncludeEmail asks for attendee emails in the results.
	 */
	public static final String GOOGLE_API_URL_LIST_CALENDAR_EVENTS = "https://www.googleapis.com/calendar/v3/calendars/%s/events?alwaysIncludeEmail=true&maxResults=2500&timeMin=%s&timeMax=%s";
	/**
	 * Passes the access token in the query string, not in the Authorization header.
	 */
	public static final String GOOGLE_API_URL_INSERT_CALENDAR = "https://www.googleapis.com/calendar/v3/calendars?access_token=%s";
	/**
	 * Takes two %s values in order: the calendar ID, then the access token.
	 */
	public static final String GOOGLE_API_URL_DELETE_CALENDAR = "https://www.googleapis.com/calendar/v3/calendars/%s/?access_token=%s";
	public static final String GOOGLE_API_URL_PLUS_USER_INFORMATION = "https://www.googleapis.com/plus/v1/people/me";

	public static final String GOOGLE_API_SCOPE_PLUS_ME = "https://www.googleapis.com/auth/plus.me";
	public static final String GOOGLE_API_SCOPE_PROFILE = "profile";

	public static final String GOOGLE_API_SCOPE_USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
	public static final String GOOGLE_API_SCOPE_EMAIL = "email";

	public static final String GOOGLE_API_SCOPE_PLUS_PROFILE_EMAIL_READ = "https://www.googleapis.com/auth/plus.profile.emails.read";

	public static final String GOOGLE_API_SCOPE_CONTACT = "https://www.googleapis.com/auth/contacts.readonly";
	public static final String GOOGLE_API_SCOPE_GMAIL = "https://mail.google.com";
	public static final String GOOGLE_API_SCOPE_CALENDAR = "https://www.googleapis.com/auth/calendar";
	public static final String GOOGLE_API_SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final String GOOGLE_API_SCOPE_USERINFO_PROFILE = "https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * GoogleAuthUtil reads "oauth2:server:client_id:<id>:api_scope:" followed by space-separated
	 * scopes as a request for a one-time code for the server, not for an access token.
	 */
	public static final String GOOGLE_API_SCOPE = "oauth2:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com:api_scope:" + GOOGLE_API_SCOPE_PLUS_LOGIN + " " + GOOGLE_API_SCOPE_CALENDAR + " " + GOOGLE_API_SCOPE_CONTACT + " " + GOOGLE_API_SCOPE_GMAIL + " " + GOOGLE_API_SCOPE_EMAIL;
	/**
	 * Carries the same five scopes in the same order as GOOGLE_API_SCOPE, but the plain "oauth2:"
	 * prefix asks for an access token for the device; keep both lists matching when editing either
	 * one.
	 */
	public static final String GOOGLE_API_SCOPE_APP = "oauth2:" + GOOGLE_API_SCOPE_PLUS_LOGIN + " " + GOOGLE_API_SCOPE_CALENDAR + " " + GOOGLE_API_SCOPE_CONTACT + " " + GOOGLE_API_SCOPE_GMAIL + " " + GOOGLE_API_SCOPE_EMAIL;

	public static final String IDP_EMAIL = "E";
	public static final String IDP_GOOGLE = "G";
	public static final String IDP_FACEBOOK = "F";

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
	}

	// ui
	public static final String FONT_PATH_ROBOTO_BOLD = "fonts/roboto_bold.ttf";


	// android
	public static final String APP_PACKAGE_PATH = "/data/data/tm.kono.assistant/etc";
	/**
	 * Adds the separator so a file name can be appended directly; with SERVER_TYPE_STORE_FILE_NAME
	 * it gives "/data/data/tm.kono.assistant/etc/server_type.txt".
	 */
	public static final String APP_PACKAGE_PATH_SLASH = APP_PACKAGE_PATH + "/";

	// server type
	public static final String SERVER_TYPE_STORE_FILE_NAME = "server_type.txt";


	// kono event api
	public static final String KONA_API_URL_EVENT_EDIT = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Event/set";
	public static final String KONA_API_URL_EVENT_DELETE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Event/delete";
	public static final String KONA_API_URL_EVENT_GET = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Event/get";
	public static final String KONA_API_URL_EVENT_GET_LIST = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Event/getList";

	@Deprecated
	public static final String KONA_API_URL_EVENT_RANGE_QUERY = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Event/rangeQuery";

	public static final String KONA_API_URL_GOOGLE_CALENDAR_EVENT_SET = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/Event/set";
	public static final String KONA_API_URL_GOOGLE_CALENDAR_EVENT_DELETE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/Event/delete";
	public static final String KONA_API_URL_GOOGLE_CALENDAR_EVENT_GET_LIST = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/Event/getList";

	public static final String KONA_API_URL_INVITATION_CREATE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/create";
	public static final String KONA_API_URL_INVITATION_QUERY = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/query";
	public static final String KONA_API_URL_INVITATION_QUERY_FROM_EVENT = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/queryFromEvent";
	public static final String KONA_API_URL_INVITATION_CONFIRM = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/confirm";
	public static final String KONA_API_URL_INVITATION_CANCEL = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/cancel";
	public static final String KONA_API_URL_INVITATION_ANSWER = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/answer";
	public static final String KONA_API_URL_INVITATION_REPLY_ON_MY_WAY = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/replyOnMyWay";
	public static final String KONA_API_URL_INVITATION_REPLY_REPLYLATEMESSAGE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/replyLateMessage";
	public static final String KONA_API_URL_INVITATION_DENY_ALL = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Invitation/denyAll";

	public static final String KONA_API_URL_RECOMMENDER_SUGGEST = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Recommender/suggest";
	public static final String KONA_API_URL_RECOMMENDER_SUGGEST2 = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Recommender/suggest2";

	public static final String KONA_API_URL_LOCATION_UPDATE = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Location/update";

	public static final String KONA_API_URL_NOTIFICATION_GET_RECENT = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Notification/getRecent";
	public static final String KONA_API_URL_NOTIFICATION_GET_UNREADCOUNT = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Notification/getUnreadCount";
	public static final String KONA_API_URL_NOTIFICATION_REPLY = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Notification/reply";
	public static final String KONA_API_URL_NOTIFICATION_SET_READ_ALL = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "Notification/setReadAll";

	public static final String KONA_API_URL_GOOGLE_CALENDAR_INITIALIZE_KONO_CALENDAR = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/initializeKonoCalendar";
	public static final String KONA_API_URL_GOOGLE_CALENDAR_INITIALIZE_KONO_CALENDAR_AND_REGISTER_SYNC = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/initializeKonoCalendarAndRegisterSync";
	public static final String KONA_API_URL_GOOGLE_CALENDAR_REGISTER_SYNC = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/registerSync";
	public static final String KONA_API_URL_GOOGLE_CALENDAR_GET_LIST = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/getList";
	/**
	 * Like every URL here, this one is compiled in for whichever server is chosen;
	 * Config.SERVER_TYPE alone decides which host it reaches.
	 */
	public static final String KONA_API_URL_GOOGLE_CALENDAR_DEBUG_FORCE_SYNC = KONA_API_URL_PORT + KONA_API_URL_API_VERSION + "GoogleCalendar/debugForceSync";

}
