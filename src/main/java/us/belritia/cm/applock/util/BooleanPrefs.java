/*
 * Stores and reads single boolean flags in the app's default SharedPreferences; getBoolean returns
 * defaultValue when the key was never written.
 */
package us.belritia.cm.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class BooleanPrefs {
	
	public static void putBoolean(Context aContext, String key, boolean value){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putBoolean(key,value);
		// apply, which writes to disk asynchronously, exists only from Gingerbread on, so older
		// versions use the blocking commit.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
	        edit.commit();
		} else {
			edit.apply();
		}
	}
	
   public static boolean getBoolean(Context aContext, String key, boolean defaultValue) {
	   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
	   return sharedPrefs.getBoolean(key, defaultValue);
  }
	
}
