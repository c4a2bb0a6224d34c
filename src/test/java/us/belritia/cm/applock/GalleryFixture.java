/*
 * Sets up a fresh, self-contained world for hidden-gallery tests. The constructor must run first:
 * it puts PhoneStore in place of the media store, makes AsyncTasks run inline, stores PIN "1234"
 * and clears the app's process-wide singletons and folder. phoneGallery and hiddenAlbum then add
 * items to the phone's store and to the app's database. openHiddenGallery gets past the password
 * request and turns to page 1. The static helpers walk the view tree, tap menus and items, and
 * read cell texts and pixels, calling idle() so that posted results have landed before anything is
 * checked.
 */
package us.belritia.cm.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import us.belritia.cm.applock.adapter.TabPagerAdapter;
import us.belritia.cm.applock.database.*;
import us.belritia.cm.applock.media.*;
import us.belritia.cm.applock.model.*;
import us.belritia.cm.applock.util.*;
import us.belritia.cmapplock.R;

/**
 * The hidden gallery's test data, made in code: a mounted card, a PIN, the phone's gallery (media
 * store rows with small real files) and hidden albums as the hide tasks leave them. AsyncTasks run
 * at once; their results arrive on the next idle().
 */
final class GalleryFixture {
	/**
	 * Bucket ids that phoneGallery writes into bucket_id, one for each phone folder.
	 */
	static final long CAMERA = 101, TRIPS = 202;
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The phone's media store: Robolectric's, with images and videos kept apart as a phone keeps
	 * them, deletes by selection, and a file scan (asked for by a camera intent with a file Uri)
	 * keeping the file's own Uri.
	 */
	public static final class PhoneStore extends ContentProvider {
		/**
		 * Every call is passed on to Robolectric's fake store; this class only reshapes selections
		 * and deletes.
		 */
		private final FakeMediaProvider store = new FakeMediaProvider();
		/** The cursors its queries gave out. */
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		/**
		 * Gives the fake store this provider's context; without it the wrapped store could not
		 * reach its storage.
		 */
		public boolean onCreate() {
			store.attachInfo(getContext(), null);
			return true;
		}

		/**
		 * Narrows a selection by the Uri's type, for example an images Uri with "bucket_id=101"
		 * becomes "mime_type LIKE 'image/%' AND (bucket_id=101)". With no selection, only the mime
		 * clause is left. A Uri with neither an "images" nor a "video" segment keeps its selection
		 * unchanged.
		 */
		private static String typed(Uri uri, String selection) {
			List<String> path = uri.getPathSegments();
			String type = path.contains("images") ? "image" : path.contains("video") ? "video" : null;
			return type == null ? selection : "mime_type LIKE '" + type + "/%'" + (selection == null ? "" : " AND (" + selection + ")");
		}

		public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
			// Copies the Bundle so the caller's arguments are not changed when the selection is
			// replaced.
			args = args == null ? new Bundle() : new Bundle(args);
			args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, typed(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)));
			Cursor c = store.query(uri, projection, args, signal);
			// Every cursor is kept in the static list, including the ones delete opens itself,
			// until the next fixture clears it.
			cursors.add(c);
			return c;
		}

		/**
		 * Goes through the Bundle form so that both query signatures get the same type filter.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null);
		}

		public Uri insert(Uri uri, ContentValues values) {
			return store.insert(uri, values);
		}

		/** Robolectric's store deletes one row by the Uri's last segment: each row goes by its own. */
		public int delete(Uri uri, String selection, String[] args) {
			// Finds the matching ids through this class's own query, so the type filter applies,
			// then deletes each row by its appended id and adds up the counts.
			int deleted = 0;
			Cursor rows = query(uri, new String[] { "_id" }, selection, args, null);
			while (rows.moveToNext())
				deleted += store.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
			rows.close();
			return deleted;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates get the same type filter as queries, so an image Uri never changes video
			// rows.
			return store.update(uri, values, typed(uri, selection), args);
		}

		public String getType(Uri uri) {
			return store.getType(uri);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return store.openFile(uri, mode);
		}

		/**
		 * Whatever the method name, the reply carries the file at path arg as a file Uri under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	GalleryFixture() throws Exception {
		// Registers PhoneStore under the media store authority, so the app's ContentResolver calls
		// reach it.
		Robolectric.setupContentProvider(PhoneStore.class, MediaStore.AUTHORITY);
		// The list is static, so cursors from an earlier test would otherwise remain.
		PhoneStore.cursors.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// doInBackground runs at once on the calling thread; onPostExecute is still posted and
		// waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// The same PIN setup as in AppStartTest, so ActivityMain asks for the classic password
		// rather than showing the welcome screen.
		SettingsStore.putString(app, "keyPassword", Md5Util.md5("1234"));
		SettingsStore.putString(app, "unlockType", "1");
		BooleanPrefs.putBoolean(app, "key_wellcome", false);
		// The app keeps these for its process's life (its folder's root too); each test is a new start.
		delete(AppEnvironment.getAppDirectory(1));
		// Closes the old connection before dropping the instance, so the next getInstance opens a
		// new one over the emptied folder.
		if (AppDatabase.database != null)
			AppDatabase.database.close();
		AppDatabase.instance = null;
		ThumbnailLoader.instance = null;
		ImageLoader.instance = null;
		// AppMediaRepository's instance field is private, so it is cleared through reflection.
		Field repository = AppMediaRepository.class.getDeclaredField("instance");
		repository.setAccessible(true);
		repository.set(null, null);
		AppDatabase.getInstance(app);
	}

	/**
	 * Depth first: a folder's children go before the folder, because a folder must be empty to be
	 * deleted.
	 */
	private static void delete(File file) {
		for (File child : file.isDirectory() ? file.listFiles() : new File[0])
			delete(child);
		file.delete();
	}

	/**
	 * Runs everything queued on the main looper, including AsyncTask results and posted view
	 * updates.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The middle pixel at (32, 24) is what pixel() reads back; PNG keeps the colour exact.
	 */
	static Bitmap bitmap(int color) {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** An image of one colour; colour 0 writes a few bytes standing for a video. */
	static void write(String path, int color) throws Exception {
		// Creates the parent folders, so paths in new albums or store-assigned folders can be
		// written.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			if (color == 0)
				out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
			else
				bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A phone item: its media store row and its file; colour 0 makes a video. */
	void phoneMedia(String dir, String name, long bucket, long modified, int color) throws Exception {
		// bucket_id and date_modified are put under raw column names; the dates set the
		// newest-first order within a bucket.
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.MIME_TYPE, color == 0 ? "video/mp4" : "image/png");
		v.put("bucket_id", bucket);
		v.put("date_modified", modified);
		// Videos go into the Video table and everything else into Images, so PhoneStore's type
		// filter tells them apart.
		Uri uri = app.getContentResolver().insert(color == 0 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// Reads back the file path the fake store gave the row, and writes the file there so that
		// the app can open it.
		Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		c.moveToFirst();
		write(c.getString(0), color);
		c.close();
	}

	/** Two phone buckets: DCIM (two images, a video) and Pictures (two images). */
	void phoneGallery() throws Exception {
		// CAMERA dates run 300, 200, 100 (red is newest), and TRIPS dates run 250 and 150 (blue is
		// newest).
		phoneMedia("DCIM/Camera/", "red.png", CAMERA, 300, 0xFFFF0000);
		phoneMedia("DCIM/Camera/", "orange.png", CAMERA, 200, 0xFFFF8800);
		phoneMedia("DCIM/Camera/", "clip.mp4", CAMERA, 100, 0);
		phoneMedia("Pictures/Trips/", "blue.png", TRIPS, 250, 0xFF0000FF);
		phoneMedia("Pictures/Trips/", "green.png", TRIPS, 150, 0xFF00FF00);
	}

	/**
	 * A hidden album of (name, colour) pairs, each newer than the one before, from DCIM/Old;
	 * names ending in .mp4 are videos.
	 */
	ModelAlbum hiddenAlbum(String name, Object... items) throws Exception {
		// Albums live inside the app's own folder, which the constructor emptied.
		File dir = new File(AppEnvironment.getAppDirectory(1), name);
		ModelAlbum album = new ModelAlbum();
		album.setId(new Random().nextLong());
		album.setName(name);
		album.setPath(dir.getAbsolutePath());
		album.setMode(1);
		AppDatabase.insertAlbum(album);
		// items alternates a name and an Integer colour; a colour that is not an Integer fails the
		// cast below.
		for (int i = 0; i < items.length; i += 2) {
			String file = (String) items[i];
			boolean video = file.endsWith(".mp4");
			ModelMedia m = new ModelMedia();
			m.setMediaId(new Random().nextLong());
			m.setAlbumId(album.getId());
			m.setDisplayName(file);
			m.setOriginalPath(new File(Environment.getExternalStorageDirectory(), "DCIM/Old/" + file).getPath());
			// Hidden files take the name plus ".droidProV" for videos or ".droidPro" otherwise;
			// type 2 marks a video and type 1 an image.
			m.setHiddenPath(new File(dir, file + (video ? ".droidProV" : ".droidPro")).getPath());
			m.setType(video ? 2 : 1);
			m.setVideo(video);
			// The dates are 1000 plus the index, so items at 0, 2 and 4 get "1000", "1002" and
			// "1004", and each item is newer than the last.
			m.setDate(String.valueOf(1000 + i));
			write(m.getHiddenPath(), (Integer) items[i + 1]);
			AppDatabase.insertMedia(m);
		}
		return album;
	}

	/** Starts the main screen, answers its password request and turns to the hidden gallery. */
	MainActivity openHiddenGallery() {
		MainActivity main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
		// Answers the pending password request with RESULT_OK, as the PIN screen would.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		// Rebuilds the options menu for page 1 and then idles, so its items and the gallery's
		// loads are in place before returning.
		main.invalidateOptionsMenu();
		idle();
		return main;
	}

	static HiddenGalleryFragment gallery(MainActivity main) {
		// Gets page 1 from the pager's adapter.
		return (HiddenGalleryFragment) ((TabPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(1);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		idle();
		return activity;
	}

	/** Taps a menu item of the action bar or of an open action mode. */
	static void clickMenu(Activity activity, int id) {
		for (ActionMenuView bar : all(activity.getWindow().getDecorView(), ActionMenuView.class))
			if (bar.isShown() && bar.getMenu().findItem(id) != null) {
				bar.getMenu().performIdentifierAction(id, 0);
				idle();
				return;
			}
		throw new AssertionError("no menu item " + id);
	}

	/**
	 * Calls the listener directly, taking position as both the child index and the id, so position
	 * must be among the visible cells.
	 */
	static void longPress(GridView grid, int position) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		idle();
	}

	/** What the share chooser that activity started sends. */
	static Intent shared(Activity activity) {
		// The started activity is the chooser; its EXTRA_INTENT is the share intent the app built.
		return shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The "name | count" texts of an album grid's cells. */
	static List<String> cells(GridView grid) {
		// Idles first so that pending loads have filled the grid; the texts come in view-tree
		// order.
		idle();
		List<String> texts = new ArrayList<String>();
		for (TextView text : all(grid, TextView.class))
			texts.add(text.getText().toString());
		return texts;
	}

	/** The middle pixel an image view (or a grid cell's image) shows; 0 for no bitmap. */
	static int pixel(View view) {
		// A view with an R.id.image child is read through that child; otherwise the view itself
		// must be an ImageView.
		View image = view.findViewById(R.id.image);
		Drawable d = ((ImageView) (image != null ? image : view)).getDrawable();
		// getCurrent() picks the drawable in use inside a state or level list before the bitmap
		// check.
		d = d == null ? null : d.getCurrent();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Depth first with the root before its children, so the results follow the on-screen tree
	 * order.
	 */
	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
