/*
 * Writes and reads single string settings in the default shared preferences; getString returns
 * defaultValue while the key has never been written.
 */
package us.belritia.cm.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String settings, in the default shared preferences where the preference screens write.
 */
public final class SettingsStore {

	public static void putString(Context aContext, String key, String value){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putString(key, value);
		// commit() on systems older than Gingerbread, which lack apply(); elsewhere apply()
		// updates memory at once and writes the file later.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
	        edit.commit();
		} else {
			edit.apply();
		}
	}

	public static String getString(Context aContext, String key, String defaultValue) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		// A key stored with another type makes SharedPreferences throw ClassCastException here.
		return sharedPrefs.getString(key, defaultValue);
	}

}
