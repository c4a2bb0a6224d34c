/*
 * Provides the one shared-preferences store that DisplaySettings and SystemSettings read and
 * write, through a single static lookup.
 */
package group.pals.android.lib.ui.lockpattern.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import group.pals.android.lib.ui.lockpattern.R;

/**
 * Base class for all classes in this package
 * 
 */
public class SettingsBase {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static SharedPreferences getPrefs(final Context context) {
		// The file name joins the library name string with a fixed suffix, opened through the
		// application context.
		return context.getApplicationContext().getSharedPreferences(
				String.format("%s_%s", context.getString(R.string.alp_lib_name),
						"a6eedbe5-1cf9-4684-8134-ad4ec9f6a131"),
				Context.MODE_MULTI_PROCESS);
	}

}
