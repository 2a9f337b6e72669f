/*
 * Keeps a few values in one private preferences file. The last login time is written through a
 * Context passed to the call, while the IP, port and last location go through the handle that init
 * stores.
 */
package ai.galrania.aiCloudService.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values saved between runs, kept in SharedPreferences. Until init has run, the getters and setters
 * that take no Context find nothing and keep nothing.
 */
public class SavedData {
	private static final String PREFS_NAME = "galrania_saved_data";
	private static final String KEY_LAST_LOGIN_TIME = "voice_recognize_last_login_time";
	private static final String KEY_IP = "ip";
	private static final String KEY_PORT = "port";
	private static final String KEY_LAST_LOCATION = "last_location";

	private static SharedPreferences mPrefs;

	public static void init(Context context) {
		mPrefs = getPrefs(context);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setVoiceRecognizeLastLoginTime(Context context, long time) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// failed write is not reported here.
		getPrefs(context).edit().putLong(KEY_LAST_LOGIN_TIME, time).apply();
	}

	public static String getmIP() {
		return mPrefs == null ? null : mPrefs.getString(KEY_IP, null);
	}

	public static int getmPort() {
		// 0 comes back both when no port is saved and when init has not run, and the two cases
		// cannot be told apart.
		return mPrefs == null ? 0 : mPrefs.getInt(KEY_PORT, 0);
	}

	public static void setmLastLocation(String location) {
		if (mPrefs != null) {
			mPrefs.edit().putString(KEY_LAST_LOCATION, location).apply();
		}
	}

	public static String getmLastLocation() {
		return mPrefs == null ? null : mPrefs.getString(KEY_LAST_LOCATION, null);
	}
}
