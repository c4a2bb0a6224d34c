/*
 * Reads a long from the default SharedPreferences and returns 0 when the key has never been
 * stored.
 */
package us.belritia.cm.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class LongPrefs {
	
	
   public static long getLong(Context aContext, String key) {
	   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
	   return sharedPrefs.getLong(key, 0);
  }
	
}
