/*
 * Build-time switches: logging flags, the database version and the server base URL chosen by
 * SERVER_TYPE; a static block copies LOG_VISIBLE into Volley's debug flag when the class loads.
 */
package tm.kono.assistant.common;

import com.android.volley.VolleyLog;

public class Config {
	public static final boolean LOG_VISIBLE = false;
	public static final boolean DEBUG_DB = false; // データベース系のデバッグ用

	public static final int DB_VERSION = 2;

	public static final String SERVER_REAL = "https://api.scheduler.example/";
	public static final String SERVER_DEV = "http://dev.scheduler.example:7788/";
	public static final String SERVER_TYPE = SERVER_REAL;

	static {
		// Volleyのログを出すか出さないか
		VolleyLog.DEBUG = LOG_VISIBLE;
	}
}
