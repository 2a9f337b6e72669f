package ai.galrania.aiCloudService.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of the app and the device that the client reports to the server.
 */
public class ClientPropertyUtil {

	/**
	 * @return the app's version name, or "" when the package manager does not know the app
	 */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * {"client_package":..., "client_version":..., "client_os":..., "client_model":...}
	 */
	public static JSONObject getJsonObject(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("client_package", context.getPackageName());
			json.put("client_version", getVersionName(context));
			json.put("client_os", "Android " + Build.VERSION.RELEASE);
			json.put("client_model", Build.MODEL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
