/*
 * Reads and writes int settings in the app's default shared preferences, the store the preference
 * screens also use; getInt returns defaultValue while nothing is stored under the key.
 */
package us.belritia.cm.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class IntSettingsPrefs {

	public static void putInt(Context aContext, String key, int value){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putInt(key, value);
		// apply() exists only from Gingerbread on and writes the file in the background; older
		// systems get commit(), which writes before returning. Either way a getInt right after
		// sees the new value.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
	        edit.commit();
		} else {
			edit.apply();
		}
	}

	public static int getInt(Context aContext, String key, int defaultValue) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		return sharedPrefs.getInt(key, defaultValue);
	}

}
