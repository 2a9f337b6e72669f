package ai.galrania.aiCloudService.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * The user of this device, kept in SharedPreferences.
 */
public class UserData {
	private static final String PREFS_NAME = "galrania_user_data";
	private static final String KEY_USER_ID = "user_id";

	/**
	 * @return the user id, made once and then kept, and the device model
	 */
	public static String[] getUserInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String userId = prefs.getString(KEY_USER_ID, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_USER_ID, userId).apply();
		}
		return new String[] { userId, Build.MODEL };
	}
}
