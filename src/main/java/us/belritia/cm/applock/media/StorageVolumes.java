/*
 * Builds a new map of storage roots on each call: always the primary external directory, and the
 * first path named by the SECONDARY_STORAGE environment variable when that variable is set and the
 * path is an existing directory.
 */
package us.belritia.cm.applock.media;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage roots: "sdCard" is the primary external storage, "externalSdCard" a second card,
 * present only when the system names one in SECONDARY_STORAGE and it is mounted there.
 */
public final class StorageVolumes {

	public static Map<String, File> getStorageDirectories() {
		Map<String, File> volumes = new HashMap<String, File>();
		volumes.put("sdCard", Environment.getExternalStorageDirectory());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(secondary)) {
			// The variable may list several paths joined by colons; only the first is used, so
			// "/mnt/a:/mnt/b" gives /mnt/a.
			File card = new File(secondary.split(":")[0]);
			// A missing or unmounted card fails this check, leaving only "sdCard" in the map.
			if (card.isDirectory()) {
				volumes.put("externalSdCard", card);
			}
		}
		return volumes;
	}
}
