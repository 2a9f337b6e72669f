/*
 * Reads the nickname from the app's private login preferences file; when none is saved, the empty
 * string comes back.
 */
package ai.galrania.aiCloudService.sdk.data;

import android.content.Context;

/**
 * What the app's login left, kept in SharedPreferences.
 */
public class AppLoginData {
	private static final String PREFS_NAME = "galrania_app_login_data";
	private static final String KEY_NICKNAME = "nickname";

	public static String getNickname(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KEY_NICKNAME, "");
	}
}
