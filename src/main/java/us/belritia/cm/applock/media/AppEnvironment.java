/*
 * Finds where the app keeps its files and applies the user's chosen interface language. Static
 * fields are set in declaration order when the class loads: first the primary external storage
 * root, then the volume map from StorageVolumes, then the SD card path looked up in that map.
 * storageVolumes must therefore stay above externalSdCardPath. getAppDirectory picks one of the
 * two roots by storage mode, and applyLocale reads the "language" setting and rewrites the
 * context's resource configuration.
 */
package us.belritia.cm.applock.media;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

public final class AppEnvironment{

	public static final String externalStorageRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static Map<String, File> storageVolumes = StorageVolumes.getStorageDirectories();
	public static String externalSdCardPath = findExternalSdCard();

	/**
	 * Returns the absolute path of the "externalSdCard" entry only if that directory exists. A
	 * missing key makes get return null, the resulting exception is swallowed, and the result
	 * stays "NONE".
	 */
	private static String findExternalSdCard () {
		String externalSdCard = "NONE";
		try {
			File card = new File(storageVolumes.get("externalSdCard")
					.getAbsolutePath());
			if (card.exists()) {
				externalSdCard = storageVolumes.get("externalSdCard")
						.getAbsolutePath();
			}
		} catch (Exception e) {
		}
		return externalSdCard;
	}

	/**
	 * Mode 1 selects the primary storage root and every other value selects externalSdCardPath, so
	 * with no card the folder is built under the relative name "NONE".
	 */
	public static File getAppDirectory(int storage) {
		File appFolder;
		if (storage == 1) {
			appFolder = new File(AppEnvironment.externalStorageRoot,
					".DroidProtector");
		} else {
			appFolder = new File(AppEnvironment.externalSdCardPath,
					".DroidProtector");
		}
		return appFolder;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void applyLocale (Context ctx) {
    	String language = SettingsStore.getString(ctx, "language", "0");
    	// The stored value must be a decimal string; anything else makes parseInt throw out of
    	// this method.
    	int index = Integer.parseInt(language);
    	String[] values = ctx.getResources().getStringArray(R.array.entriesListLanguage);
    	String languageCode = null;
    	boolean languageMatched = false;
    	Configuration config = ctx.getResources().getConfiguration();
    	switch (index) {
    	// Index 0 follows the system: it takes the first array entry whose Locale display language
    	// equals that of the system configuration's locale.
    	case 0: String lang = Resources.getSystem().getConfiguration().locale.getDisplayLanguage();
    	for (String v : ctx.getResources().getStringArray(R.array.entriesListLanguage)) {
    	   if (new Locale(v).getDisplayLanguage().equals(lang)) {
    	     languageCode = v;
    	     languageMatched = true;
    	     break;
    	   }
    	}
    	// With no match the second entry is used, the same one index 1 selects.
    	if (!languageMatched) languageCode = values[1];
		break;
    	// Indices 1 to 32 pick values[index] directly, so index 32 needs an array of at least 33
    	// entries. Any other index leaves languageCode null, and the Locale constructor below then
    	// throws.
    	case 1: languageCode = values[1];
    		break;
    	case 2: languageCode = values[2];
    		break;
    	case 3: languageCode = values[3];
    		break;
    	case 4: languageCode = values[4];
    		break;
    	case 5: languageCode = values[5];
    		break;
    	case 6: languageCode = values[6];
    		break;
    	case 7: languageCode = values[7];
    		break;
    	case 8: languageCode = values[8];
    		break;
    	case 9: languageCode = values[9];
    		break;
    	case 10: languageCode = values[10];
    		break;
    	case 11: languageCode = values[11];
    		break;
    	case 12: languageCode = values[12];
    		break;
    	case 13: languageCode = values[13];
    		break;
    	case 14: languageCode = values[14];
    		break;
    	case 15: languageCode = values[15];
    		break;
    	case 16: languageCode = values[16];
    		break;
    	case 17: languageCode = values[17];
    		break;
    	case 18: languageCode = values[18];
    		break;
    	case 19: languageCode = values[19];
    		break;
    	case 20: languageCode = values[20];
    		break;
    	case 21: languageCode = values[21];
    		break;
    	case 22: languageCode = values[22];
    		break;
    	case 23: languageCode = values[23];
    		break;
    	case 24: languageCode = values[24];
    		break;
    	case 25: languageCode = values[25];
    		break;
    	case 26: languageCode = values[26];
    		break;
    	case 27: languageCode = values[27];
    		break;
    	case 28: languageCode = values[28];
    		break;
    	case 29: languageCode = values[29];
    		break;
    	case 30: languageCode = values[30];
    		break;
    	case 31: languageCode = values[31];
    		break;
    	case 32: languageCode = values[32];
    		break;
    	}
    	Locale locale = new Locale(languageCode);
    	Locale.setDefault(locale);
    	config.locale = locale;
    	// Resources read from ctx after this call resolve against the new locale.
    	// Locale.setDefault above also changes the default for the whole process.
    	ctx.getResources().updateConfiguration(config,ctx.getResources().getDisplayMetrics());
	 }
}
