package ai.galrania.aiCloudService.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings, kept in SharedPreferences.
 */
public class GlobalData {
	private static final String PREFS_NAME = "galrania_global_data";
	private static final String KEY_SOFTWARE_MODE = "software_mode";

	private static SharedPreferences mPrefs;

	public static void init(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 0 uses the fixed cloud server; any other mode uses the IP and port in SavedData.
	 */
	public static int getSoftwareMode() {
		return mPrefs.getInt(KEY_SOFTWARE_MODE, 0);
	}
}
