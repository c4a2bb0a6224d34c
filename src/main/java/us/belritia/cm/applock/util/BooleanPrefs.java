package us.belritia.cm.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class BooleanPrefs {
	
	public static void putBoolean(Context aContext, String key, boolean value){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putBoolean(key,value);
		if (android.os.Build.VERSION.SDK_INT < 9) {
	        edit.commit();
		} else {
			edit.apply();
		}
	}
	
   public static boolean getBoolean(Context aContext, String key, boolean value) {
	   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
	   return sharedPrefs.getBoolean(key, value);
  }
	
}
