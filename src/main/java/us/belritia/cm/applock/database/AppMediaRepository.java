/*
 * Builds lists of installed apps as ModelApp entries, and reads, counts, inserts and deletes image
 * and video rows in the external MediaStore tables. The static app methods each take a
 * PackageManager and fill every ModelApp the same way: icon with a launcher-icon fallback, label,
 * package name, the APK file's last-modified time, then initialize(). The media methods run on one
 * shared instance from getInstance, whose stored context must be a CMAppLockApplication because
 * the bucket listings cast it. Album previews come from getImageAlbum, which hands off to
 * getVideoAlbum when a bucket has no image. Cursors returned by the two bucket queries belong to
 * the caller, who can release them with closeCursor.
 */
package us.belritia.cm.applock.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.belritia.cm.applock.CMAppLockApplication;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cm.applock.model.ModelMediaOfAlbum;
import us.belritia.cmapplock.R;

/**
 * Static helpers list installed apps for locking. Instance methods read and write MediaStore image
 * and video rows through the application's ContentResolver.
 */
public class AppMediaRepository {

	/**
	 * Fixed package names checked by getSystemApps; com.android.contacts is looked up like the
	 * rest but is never added to its result.
	 */
	private static String[] systemPackages = {
			"com.android.mms", "com.android.settings",
			"com.android.packageinstaller", "com.android.phone",
			"com.android.contacts", "com.android.vending",
			"com.android.dialer", "com.android.htccontacts",
			"com.google.android.talk" };

	/**
	 * Walks systemPackages in order and returns one ModelApp per installed package that loads
	 * without error. A NameNotFoundException is logged and any other exception is swallowed, so a
	 * package that fails at any step is left out; the result may be empty but is never null.
	 */
	public static ArrayList<ModelApp> getSystemApps(Context context,
			PackageManager pm) {
		ArrayList<ModelApp> apps = new ArrayList<ModelApp>();

		for (String packageName : systemPackages) {
			if (isPackageInstalled(pm, packageName)) {
				ApplicationInfo applicationInfo;
				ModelApp lockedApp = new ModelApp();
				try {
					applicationInfo = pm.getApplicationInfo(packageName, 0);
					Drawable icon = null;
					try {
						// If loading the icon throws OutOfMemoryError, the bundled launcher icon
						// stands in; the null check below covers a loader that returns no
						// drawable.
						icon = applicationInfo.loadIcon(context
								.getPackageManager());
					} catch (OutOfMemoryError e) {
						icon = context.getResources().getDrawable(
								R.drawable.ic_launcher);
					}
					if (icon == null) {
						icon = context.getResources().getDrawable(
								R.drawable.ic_launcher);
					}
					lockedApp.setIcon(icon);
					String title = applicationInfo.loadLabel(context
							.getPackageManager()).toString();
					lockedApp.setTitle(title);
					lockedApp.setPackageName(packageName);
					String appSourcePath = applicationInfo.sourceDir;
					File appSourceFile = new File(appSourcePath);
					// File.lastModified returns 0 when the file can't be read, so an unreadable
					// APK path yields 0 here.
					long lastModified = appSourceFile.lastModified();
					lockedApp.setLastModified(lastModified);
					lockedApp.initialize();

					// Contacts is fully built like the others but dropped at this point.
					if (!packageName.equals("com.android.contacts")) {
						apps.add(lockedApp);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception ex) {

				}
			}
		}

		return apps;
	}

	/**
	 * Any failure, not only an unknown name, counts as not installed, so callers skip the package
	 * rather than fail.
	 */
	private static boolean isPackageInstalled(PackageManager pm,
			String packagename) {
		boolean found = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		} catch (Exception ex) {
			found = false;
		}
		return found;
	}

	/**
	 * Takes candidate names from excludedPackages, keeps the installed ones, and drops any whose
	 * name matches a ModelApp in excludedLockedApps. Output follows the input order, and a name
	 * listed twice gives two entries. Example: [a, b, c] with b not installed and c among the
	 * locked apps returns only a.
	 */
	public static ArrayList<ModelApp> getNewApps(Context context,
			ArrayList<String> excludedPackages,
			ArrayList<ModelApp> excludedLockedApps, PackageManager pm) {
		ArrayList<ModelApp> apps = new ArrayList<ModelApp>();

		for (String packageName : excludedPackages) {
			if (!isPackageInstalled(pm, packageName))
				continue;
			ApplicationInfo applicationInfo;
			ModelApp lockedApp = new ModelApp();
			try {
				applicationInfo = pm.getApplicationInfo(packageName, 0);
				Drawable icon = null;
				try {
					icon = applicationInfo.loadIcon(context
							.getPackageManager());
				} catch (OutOfMemoryError e) {
					icon = context.getResources().getDrawable(
							R.drawable.ic_launcher);
				}
				if (icon == null) {
					icon = context.getResources().getDrawable(
							R.drawable.ic_launcher);
				}
				lockedApp.setIcon(icon);
				String title = applicationInfo.loadLabel(context
						.getPackageManager()).toString();
				lockedApp.setTitle(title);
				lockedApp.setPackageName(packageName);
				String appSourcePath = applicationInfo.sourceDir;
				File appSourceFile = new File(appSourcePath);
				long lastModified = appSourceFile.lastModified();
				lockedApp.setLastModified(lastModified);
				lockedApp.initialize();

				// The model is built before this check, so a matched package still has its icon
				// and label loaded.
				boolean excluded = false;
				for (ModelApp existingLockedApp : excludedLockedApps) {
					if (existingLockedApp.getPackageName().equals(packageName)) {
						excluded = true;
						break;
					}
				}
				if (!excluded) {
					apps.add(lockedApp);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception ex) {

			}
		}

		return apps;
	}

	/**
	 * Lists launcher activities, skipping this app's own package and any package in
	 * excludedPackages or owned by an app in excludedLockedApps. The caller's excludedPackages
	 * list is changed: the locked apps' package names are appended before the scan. Apart from
	 * OutOfMemoryError while loading an icon, nothing is caught, so exceptions from the
	 * PackageManager reach the caller.
	 */
	public static ArrayList<ModelApp> getLauncherAppsExcluding(Context context,
			ArrayList<String> excludedPackages,
			ArrayList<ModelApp> excludedLockedApps, PackageManager pm) {
		for (ModelApp lockedApp : excludedLockedApps) {
			excludedPackages.add(lockedApp.getPackageName());
		}

		ArrayList<ModelApp> apps = new ArrayList<ModelApp>();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// One ResolveInfo per launcher activity, so a package with two launcher activities yields
		// two entries with the same package name.
		final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(
				mainIntent, 0);

		for (final ResolveInfo resolveInfo : pkgAppsList) {
			if (resolveInfo.activityInfo.packageName.equals(context
					.getPackageName()))
				continue;

			ModelApp lockedApp = new ModelApp();
			Drawable icon = null;
			try {
				// Icon and label come from the ResolveInfo, the launcher activity, not from
				// getApplicationInfo as in the other two listers.
				icon = resolveInfo.loadIcon(context.getPackageManager());
			} catch (OutOfMemoryError e) {
				icon = context.getResources().getDrawable(R.drawable.ic_launcher);
			}
			if (icon == null)
				icon = context.getResources().getDrawable(R.drawable.ic_launcher);
			lockedApp.setIcon(icon);
			String title = resolveInfo.loadLabel(context
					.getPackageManager()).toString();
			lockedApp.setTitle(title);
			lockedApp.setPackageName(resolveInfo.activityInfo.packageName);
			String appSourcePath = resolveInfo.activityInfo.applicationInfo.sourceDir;
			File appSourceFile = new File(appSourcePath);
			long lastModified = appSourceFile.lastModified();
			lockedApp.setLastModified(lastModified);
			lockedApp.initialize();

			boolean excluded = false;
			// With n activities and m excluded names this makes up to n×m string comparisons.
			for (String excludedPackage : excludedPackages) {
				if (excludedPackage.equals(resolveInfo.activityInfo.packageName)) {
					excluded = true;
					break;
				}
			}
			if (!excluded)
				apps.add(lockedApp);
		}

		return apps;
	}

	static AppMediaRepository instance = null;

	/**
	 * Application context taken from the Activity in the constructor, so the shared instance holds
	 * no Activity; the bucket listings cast it to CMAppLockApplication.
	 */
	private Context context;

	private AppMediaRepository(Activity activity) {
		this.context = activity.getApplicationContext();
	}

	public static AppMediaRepository getInstance(Activity activity) {

		if (instance == null) {
			// Only the first Activity's application context is kept. Later calls return that
			// instance and ignore their argument.
			synchronized (AppMediaRepository.class) {
				instance = new AppMediaRepository(activity);
			}
		}

		return instance;

	}

	/**
	 * Returns one row per distinct image album, ordered by album name ascending. Prefixing the
	 * first projection column with DISTINCT makes the generated query SELECT DISTINCT, collapsing
	 * per-image rows into name/id pairs. The caller owns the cursor, which ContentResolver.query
	 * may return as null, and must close it.
	 */
	public final Cursor queryImageBuckets() {

		String[] projection = new String[] {
				" DISTINCT " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.BUCKET_ID };

		return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " asc");

	}

	/**
	 * Video counterpart of queryImageBuckets, with the same DISTINCT prefix, ordering and cursor
	 * ownership.
	 */
	public final Cursor queryVideoBuckets() {

		String[] projection = new String[] {
				" DISTINCT " + MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Video.VideoColumns.BUCKET_ID };

		return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, null, null,
				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " asc");

	}

	/**
	 * A count(*) projection yields a single row, and the loop keeps the last value read. A null or
	 * empty cursor gives 0, and finally closes the cursor even when reading throws. The number is
	 * concatenated into the selection, so bucket 42 becomes bucket_id = 42.
	 */
	public final int countImagesInBucket(long bucketId) {
		int count = 0;

		String[] projection = new String[] { " count(*) " };

		Cursor c = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						MediaStore.Images.Media.BUCKET_ID + " = " + bucketId + "  ", null, null);
		try {
			if (null != c && c.getCount() > 0) {
				while (c.moveToNext()) {
					count = c.getInt(0);
				}
			}
		} finally {
			closeCursor(c);
		}
		return count;
	}

	/**
	 * Same as countImagesInBucket for videos; an empty cursor still gives 0 because moveToNext
	 * returns false at once.
	 */
	public final int countVideosInBucket(long bucketId) {
		int count = 0;

		String[] projection = new String[] { " count(*) " };

		Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Video.Media.BUCKET_ID + " = " + bucketId + "  ", null, null);
		try {
			if (null != c) {
				while (c.moveToNext()) {
					count = c.getInt(0);
				}
			}
		} finally {
			closeCursor(c);
		}
		return count;
	}

	/**
	 * Images come first, then videos; each half is newest first on its own, so the combined list
	 * is not ordered by date across both.
	 */
	public final ArrayList<ModelMedia> getMediaInBucket(long bucketId) {
		ArrayList<ModelMedia> retVal = new ArrayList<ModelMedia>();
		retVal.addAll(this.getImagesInBucket(bucketId));
		retVal.addAll(this.getVideosInBucket(bucketId));
		return retVal;
	}

	/**
	 * Each returned entry comes from one image row in the bucket, newest first; the getter indexes
	 * below follow the projection order: id, path, display name, album name, modification date.
	 */
	public final ArrayList<ModelMedia> getImagesInBucket(long bucketId) {
		ArrayList<ModelMedia> retVal = new ArrayList<ModelMedia>();

		Cursor c = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns._ID,
								MediaStore.Images.ImageColumns.DATA,
								MediaStore.Images.ImageColumns.DISPLAY_NAME,
								MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
								MediaStore.Images.ImageColumns.DATE_MODIFIED },
						" " + MediaStore.Images.Media.BUCKET_ID + " = '" + bucketId + "'  ", null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC ");

		if (null != c && c.getCount() > 0) {
			while (c.moveToNext()) {
				ModelMedia media = new ModelMedia();
				media.setId(c.getLong(0));
				media.setAlbumName(c.getString(3));
				media.setPath(c.getString(1));
				media.setDisplayName(c.getString(2));
				media.setDate(c.getString(4));
				// The album id comes from the argument rather than the row, since every row
				// matched it.
				media.setAlbumId(bucketId);
				media.setVideo(false);
				// Unless the application allows every location, only media under the storage path is listed
				if(((CMAppLockApplication)context).isAllStorageAllowed() || TextUtils.isEmpty(media.getPath()) || media.getPath().indexOf(AppEnvironment.externalSdCardPath) != -1) {
					// Reached when all storage is allowed, the path is empty, or
					// externalSdCardPath occurs anywhere in the path; indexOf is a substring test,
					// not a prefix test.
					retVal.add(media);
				}
			}
		}
		closeCursor(c);
		
		return retVal;
	}

	/**
	 * Mirror of getImagesInBucket for the video table, with each entry flagged as video and the
	 * same storage filter.
	 */
	public final ArrayList<ModelMedia> getVideosInBucket(long bucketId) {
		ArrayList<ModelMedia> retVal = new ArrayList<ModelMedia>();

		Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA,
						MediaStore.Video.VideoColumns.DISPLAY_NAME,
						MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED },
				" " + MediaStore.Video.Media.BUCKET_ID + " = '" + bucketId + "'  ", null, MediaStore.Video.Media.DATE_MODIFIED + " DESC ");

		if (null != c && c.getCount() > 0) {
			while (c.moveToNext()) {
				ModelMedia media = new ModelMedia();
				media.setId(c.getLong(0));
				media.setPath(c.getString(1));
				media.setDisplayName(c.getString(2));
				media.setAlbumName(c.getString(3));
				// Column 4 is date_modified; the Images constant in the projection names the same
				// MediaColumns column that the video table has.
				media.setDate(c.getString(4));
				media.setAlbumId(bucketId);
				media.setVideo(true);
				if(((CMAppLockApplication)context).isAllStorageAllowed() || TextUtils.isEmpty(media.getPath()) || media.getPath().indexOf(AppEnvironment.externalSdCardPath) != -1) {
					retVal.add(media);
				}				
			}
		}
		closeCursor(c);
		return retVal;
	}

	/**
	 * Deletes the image row with this _ID. The deleted-row count is discarded and any exception is
	 * swallowed, so the caller can't tell whether a row was removed.
	 */
	public final void deleteImage(long id) {
		try {
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					" " + MediaStore.Images.ImageColumns._ID + " = '" + id
							+ "' ", null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Images.ImageColumns._ID is the shared _id column name, so it matches rows in the video
	 * table.
	 */
	public final void deleteVideo(long id) {
		try {
			context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					" " + MediaStore.Images.ImageColumns._ID + " = '" + id
							+ "' ", null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds a row for the file at filePath to the image or video table, chosen by isVideo, with a
	 * wildcard MIME type and modified stored as given. Any exception is swallowed and the returned
	 * Uri is discarded, so callers get no sign of success.
	 */
	public final void insertMedia(String newName, String filePath,
			String modified, boolean isVideo) {
		try {
			if (!isVideo) {
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, newName);
				cv.put(MediaStore.Images.ImageColumns.DATA, filePath);
				cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, modified);
				cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/*");
				context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
			} else {
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, newName);
				cv.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/*");
				cv.put(MediaStore.Video.VideoColumns.DATA, filePath);
				cv.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, modified);
				context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
			}
		} catch (Exception ex) {
		}
	}

	// Fills the album's preview slots with the newest image, then with videos when slots remain
	public final ModelMediaOfAlbum getImageAlbum(long bucketId) {
		// Each slot holds a path, an id and a video flag; the path NONE with id -1 marks an empty
		// slot, and the checks below also treat a null path as empty.
		ModelMediaOfAlbum item = new ModelMediaOfAlbum();
		// Appending limit 1 to the sort order restricts the query to the single newest image, so
		// this loop reads at most one row.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA, MediaStore.Images.Media._ID },
				MediaStore.Images.Media.BUCKET_ID + " =?", new String[] { String.valueOf(bucketId) },
				MediaStore.Images.Media.DATE_MODIFIED + " DESC limit 1");

		// An empty cursor marks all four slots empty, which sends the method to getVideoAlbum
		// below.
		if (null != cursor && cursor.getCount() == 0) {
			item.setFirstPath("NONE");
			item.setFirstId(-1L);
			item.setFirstVideo(false);
			item.setSecondPath("NONE");
			item.setSecondId(-1L);
			item.setSecondVideo(false);
			item.setThirdPath("NONE");
			item.setThirdId(-1L);
			item.setThirdVideo(false);
			item.setFourthPath("NONE");
			item.setFourthId(-1L);
			item.setFourthVideo(false);
		} else if (null != cursor && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// Filling a slot resets every later slot to empty, so slots fill from left to
				// right.
				if (item.getFirstPath() == null || "NONE".equals(item.getFirstPath())) {
					item.setFirstPath(cursor.getString(0));
					item.setFirstId(cursor.getLong(1));
					item.setFirstVideo(false);
					item.setSecondPath("NONE");
					item.setSecondId(-1L);
					item.setSecondVideo(false);
					item.setThirdPath("NONE");
					item.setThirdId(-1L);
					item.setThirdVideo(false);
					item.setFourthPath("NONE");
					item.setFourthId(-1L);
					item.setFourthVideo(false);
				} else {
					if (item.getSecondPath() == null || "NONE".equals(item.getSecondPath())) {
						item.setSecondPath(cursor.getString(0));
						item.setSecondId(cursor.getLong(1));
						item.setSecondVideo(false);
						item.setThirdPath("NONE");
						item.setThirdId(-1L);
						item.setThirdVideo(false);
						item.setFourthPath("NONE");
						item.setFourthId(-1L);
						item.setFourthVideo(false);
					} else {
						if (item.getThirdPath() == null || "NONE".equals(item.getThirdPath())) {
							item.setThirdPath(cursor.getString(0));
							item.setThirdId(cursor.getLong(1));
							item.setThirdVideo(false);
							item.setFourthPath("NONE");
							item.setFourthId(-1L);
							item.setFourthVideo(false);
						} else {
							if (item.getFourthPath() == null || "NONE".equals(item.getFourthPath())) {
								item.setFourthPath(cursor.getString(0));
								item.setFourthId(cursor.getLong(1));
								item.setFourthVideo(false);
							}
						}
					}
				}
			}
		}
		closeCursor(cursor);
		// With no image, the whole result is replaced by getVideoAlbum's, so a video-only bucket
		// still gets a first-slot preview.
		if (item.getFirstPath() == null || "NONE".equals(item.getFirstPath())) {
			item = this.getVideoAlbum(bucketId);
		} else {
			// Up to three newest videos then fill the open slots in order. Example: a bucket with
			// 5 images and 2 videos gives first = newest image, second and third = the two videos,
			// newest first, fourth = NONE.
			if (item.getSecondPath() == null || "NONE".equals(item.getSecondPath()) || item.getThirdPath() == null
					|| "NONE".equals(item.getThirdPath()) || item.getFourthPath() == null
					|| "NONE".equals(item.getFourthPath())) {
				cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.Media._ID },
						MediaStore.Video.Media.BUCKET_ID + " =?", new String[] { String.valueOf(bucketId) },
						MediaStore.Video.Media.DATE_MODIFIED + " DESC limit 3");
				if (null != cursor && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						if (item.getSecondPath() == null || "NONE".equals(item.getSecondPath())) {
							item.setSecondId(cursor.getLong(1));
							item.setSecondPath(cursor.getString(0));
							item.setSecondVideo(true);
							item.setThirdId(-1L);
							item.setThirdPath("NONE");
							item.setThirdVideo(false);
							item.setFourthId(-1L);
							item.setFourthPath("NONE");
							item.setFourthVideo(false);
						} else {
							if (item.getThirdPath() == null || "NONE".equals(item.getThirdPath())) {
								item.setThirdId(cursor.getLong(1));
								item.setThirdPath(cursor.getString(0));
								item.setThirdVideo(true);
								item.setFourthId(-1L);
								item.setFourthPath("NONE");
								item.setFourthVideo(false);
							} else {
								if (item.getFourthPath() == null || "NONE".equals(item.getFourthPath())) {
									item.setFourthId(cursor.getLong(1));
									item.setFourthPath(cursor.getString(0));
									item.setFourthVideo(true);
								}
							}
						}
					}
				}
				closeCursor(cursor);
			}

		}
		return item;
	}

	/**
	 * Reads at most the single newest video in the bucket because of limit 1, so only the first
	 * slot can hold media and the rest are set to NONE. An empty bucket gives four empty slots
	 * with video flags false.
	 */
	public final ModelMediaOfAlbum getVideoAlbum(long bucketId) {
		ModelMediaOfAlbum item = new ModelMediaOfAlbum();
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.Media._ID },
				MediaStore.Video.Media.BUCKET_ID + " =?", new String[] { String.valueOf(bucketId) },
				MediaStore.Video.Media.DATE_MODIFIED + " DESC limit 1");
		if (null != cursor && cursor.getCount() == 0) {
			item.setFirstPath("NONE");
			item.setFirstId(-1L);
			item.setFirstVideo(false);
			item.setSecondPath("NONE");
			item.setSecondId(-1L);
			item.setSecondVideo(false);
			item.setThirdPath("NONE");
			item.setThirdId(-1L);
			item.setThirdVideo(false);
			item.setFourthPath("NONE");
			item.setFourthId(-1L);
			item.setFourthVideo(false);
			closeCursor(cursor);
		} else {
			if (null != cursor && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					if (item.getFirstPath() == null || "NONE".equals(item.getFirstPath())) {
						item.setFirstPath(cursor.getString(0));
						item.setFirstId(cursor.getLong(1));
						item.setFirstVideo(true);
						item.setSecondPath("NONE");
						item.setSecondId(-1L);
						item.setSecondVideo(false);
						item.setThirdPath("NONE");
						item.setThirdId(-1L);
						item.setThirdVideo(false);
						item.setFourthPath("NONE");
						item.setFourthId(-1L);
						item.setFourthVideo(false);
					} else {
						if (item.getSecondPath() == null || "NONE".equals(item.getSecondPath())) {
							item.setSecondPath(cursor.getString(0));
							item.setSecondId(cursor.getLong(1));
							item.setSecondVideo(true);
							item.setThirdPath("NONE");
							item.setThirdId(-1L);
							item.setThirdVideo(false);
							item.setFourthPath("NONE");
							item.setFourthId(-1L);
							item.setFourthVideo(false);
						} else {
							if (item.getThirdPath() == null || "NONE".equals(item.getThirdPath())) {
								item.setThirdPath(cursor.getString(0));
								item.setThirdId(cursor.getLong(1));
								item.setThirdVideo(true);
								item.setFourthPath("NONE");
								item.setFourthId(-1L);
								item.setFourthVideo(false);
							} else {
								if (item.getFourthPath() == null || "NONE".equals(item.getFourthPath())) {
									item.setFourthPath(cursor.getString(0));
									item.setFourthId(cursor.getLong(1));
									item.setFourthVideo(true);
								}
							}
						}
					}
				}
			}
			closeCursor(cursor);
		}
		return item;
	}

	/**
	 * Accepts null and swallows any exception from close(); the cursors from queryImageBuckets and
	 * queryVideoBuckets can be released with it.
	 */
	public static void closeCursor(Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
		}
	}
}
