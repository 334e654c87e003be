/*
 * Three static lookups about this install. The first is an id created once for the app's data
 * directory and then cached in memory. The second is the manifest's versionCode. The third is a
 * stored push registration id, which is treated as absent when the version stored with it differs
 * from the current one; getRegistrationId relies on getAppVersion for that check.
 */
package libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import com.teldevex.common.CommonData;

public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Set once per process. The method that fills it is synchronized, so only one thread at a time
	 * can find it null and create the file.
	 */
	private static String sID = null;

	/**
	 * The id of this installation, made once and kept in a file.
	 */
	public synchronized static String getInstallation(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				// The file survives restarts, so a UUID is written only when the file is missing;
				// later calls and processes read it back.
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				FileInputStream in = new FileInputStream(installation);
				byte[] bytes = new byte[(int) installation.length()];
				in.read(bytes);
				in.close();
				// Decodes with the platform default charset, matching the getBytes call that wrote
				// the file.
				sID = new String(bytes);
			} catch (IOException e) {
				// Rethrown unchecked, so callers declare nothing, but a failed read or write ends
				// the call.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	/**
	 * The versionCode of the manifest.
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The GCM registration id kept in the preferences; "" when there is none or when it was kept by
	 * another version of the app.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(CommonData.SP_ID, Context.MODE_PRIVATE);
		String registrationId = prefs.getString("registrationId", "");
		// The Integer.MIN_VALUE default means a missing appVersion never equals a real
		// versionCode. Example: stored 1 with manifest 1 returns the id; stored 0 returns "",
		// which makes the menu register again.
		if (prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}
}
