/*
 * Robolectric tests that drive one hidden album screen, its full-screen pager viewer, the GIF and
 * video players, and the thumbnail and icon loaders, all against a GalleryFixture holding two
 * hidden albums. Each test starts activities through fixture helpers and acts through clicks,
 * menus, taps and results handed by hand from one shadowed activity to another. It then checks
 * grid cells, files on disk, database counts and started intents. Background work either runs when
 * the main looper is idled or is held in a list by holdTasks and released by run, so a test can
 * see the grid both before and after results arrive. show keeps the album screen, its grid and its
 * pager in fields, so one test can call it repeatedly against a single activity.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static us.belritia.cm.applock.GalleryFixture.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.io.*;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.*;
import us.belritia.cm.applock.model.*;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/** One hidden album, its full-screen viewer, and the loading of thumbnails and icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryViewerTest {
	/**
	 * A new fixture is built before every test, so each test starts from freshly created albums
	 * and files.
	 */
	private GalleryFixture fx;
	/**
	 * In setUp, Holiday holds one PNG, one GIF and one MP4, and Family holds two PNGs. The tests
	 * rely on these counts, 3 and 2, and on the colours the images were written with.
	 */
	private ModelAlbum holiday, family;

	/**
	 * Each album is made with a name followed by file name and colour pairs. A colour of 0 is
	 * given only for the video.
	 */
	@Before
	public void setUp() throws Exception {
		fx = new GalleryFixture();
		holiday = fx.hiddenAlbum("Holiday", "sea.png", 0xFFFF0000, "anim.gif", 0xFF00FF00, "surf.mp4", 0);
		family = fx.hiddenAlbum("Family", "mum.png", 0xFF0000FF, "dad.png", 0xFF00FFFF);
	}

	/**
	 * These are set by the first call to show and reused after that, so later calls tap the same
	 * grid and read the same pager.
	 */
	private ActivityAlbumView view;
	private GridView grid;
	private JazzyViewPager pager;

	/** Opens Holiday and taps its item at position: the viewer's page for it. */
	private View show(int position) {
		// Holiday is opened only once per test. Calling show again after onBackPressed therefore
		// reopens the viewer inside the same activity.
		if (view == null) {
			view = start(ActivityAlbumView.class, new Intent(fx.app, ActivityAlbumView.class).putExtra("key_album_hidden", holiday));
			grid = (GridView) view.findViewById(R.id.gridMedia);
			pager = (JazzyViewPager) view.findViewById(R.id.album_pager);
		}
		// A tap on a grid cell opens the viewer on that item. Idling lets the pager build its
		// pages.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
		// The pager keeps neighbouring pages as children, so child index i is not the item's
		// position. The loop searches for the page whose image view is tagged with either the
		// position or that item's hidden path.
		for (int i = 0; i < pager.getChildCount(); i++) {
			Object tag = pager.getChildAt(i).findViewById(R.id.imageViewTouch).getTag();
			if (tag.equals(position) || tag.equals(((ModelMedia) grid.getItemAtPosition(position)).getHiddenPath()))
				return pager.getChildAt(i);
		}
		// null means no built page carries either tag.
		return null;
	}

	/**
	 * A one-element array lets the anonymous Runnable change a count that the test still holds.
	 * Each run adds 1, so a test can assert how often a loader called back.
	 */
	private static Runnable counter(final int[] count) {
		return new Runnable() {
			public void run() {
				count[0]++;
			}
		};
	}

	/**
	 * Sends a down and an up event at the same point 50 ms apart, then runs the main looper
	 * forward 1 s so that any delayed reaction to the tap has fired before the test asserts.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Holds AsyncTasks back: they run, in order, at run(tasks). */
	private static List<Runnable> holdTasks() {
		// AsyncTasks handed to the shadow executor are only recorded here. Nothing runs until
		// run(tasks) is called.
		final List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	private static void run(List<Runnable> tasks) {
		// The loop walks a copy, so a task that queues another one does not disturb it. The list
		// is then cleared so the same tasks never run twice.
		for (Runnable task : new ArrayList<Runnable>(tasks))
			task.run();
		tasks.clear();
	}

	/** The grid's cells once it has drawn whatever it was told of. */
	private static List<String> drawn(GridView grid) {
		// Running the looper for 1 s first lets posted adapter updates and layout passes finish
		// before the cells are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return cells(grid);
	}

	/**
	 * Holiday is opened from the album grid, where it sits at index 1 after Family. Its three
	 * items are then unhidden, shared, moved and deleted one at a time.
	 */
	@Test
	public void oneAlbumUnhidesSharesMovesAndDeletesItsItems() throws Exception {
		MainActivity main = fx.openHiddenGallery();
		GridView albums = gallery(main).albumGrid;
		albums.performItemClick(albums.getChildAt(1), 1, 1);
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		ActivityAlbumView view = start(ActivityAlbumView.class, open.intent);
		GridView grid = (GridView) view.findViewById(R.id.gridMedia);
		assertEquals(3, grid.getCount());
		// Position 0 is the GIF and position 2 is the video. They are kept so their paths can be
		// checked after the grid changes.
		ModelMedia anim = (ModelMedia) grid.getItemAtPosition(0), surf = (ModelMedia) grid.getItemAtPosition(2);

		longPress(grid, 0);
		clickMenu(view, R.id.menu_unhide);
		assertTrue(new File(anim.getOriginalPath()).exists());
		assertEquals(2, grid.getCount());

		// After the unhide, the video has moved up to position 1.
		longPress(grid, 1);
		clickMenu(view, R.id.menu_share);
		IntentForResult chooser = shadowOf(view).peekNextStartedActivityForResult();
		// The share sends a copy placed in the external cache directory under the file's display
		// name, not the hidden file itself.
		Intent send = shared(view);
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "video/*", Uri.fromFile(new File(view.getExternalCacheDir(), "surf.mp4"))),
				Arrays.asList(send.getAction(), send.getType(), (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
		shadowOf(view).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertNull(shadowOf(view).getNextStartedActivityForResult()); // back without the password

		longPress(grid, 0);
		// The move action is found by the menu id 1, not by a resource id.
		clickMenu(view, 1); // move to album
		IntentForResult move = shadowOf(view).getNextStartedActivityForResult();
		ActivityGalleryForResult target = start(ActivityGalleryForResult.class, move.intent);
		// The move target list leaves out the source album, so only Family shows.
		assertEquals(Arrays.asList("Family | 2"), cells(target.gridView));
		target.gridView.performItemClick(target.gridView.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The target's result code and intent are handed back to the album screen by hand, as
		// Robolectric does not pass them on.
		shadowOf(view).receiveResult(move.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		idle();
		assertEquals(1, grid.getCount());
		// Family started with 2 photos, so 3 proves the moved photo arrived there.
		assertEquals(3, AppDatabase.countPhotosOfAlbum(family.getId()));

		longPress(grid, 0);
		clickMenu(view, R.id.menu_delete);
		assertEquals(view.getString(R.string.album_delete_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(surf.getHiddenPath()).exists());
		assertEquals(View.VISIBLE, view.findViewById(R.id.textEmpty).getVisibility());

		// The album grid row is refreshed from the result, and Holiday now shows 0 items.
		shadowOf(main).receiveResult(open.intent, shadowOf(view).getResultCode(), null);
		assertEquals("Holiday | 0", cells(albums).get(1));
	}

	/**
	 * Album loading runs on a held AsyncTask. The grid adapter must fill only through main-thread
	 * messages, and be sorted by name.
	 */
	@Test
	public void albumsLoadedInTheBackgroundReachTheGridInNameOrder() throws Exception {
		fx.hiddenAlbum("Clips", "dive.mp4", 0);
		List<Runnable> tasks = holdTasks();
		MainActivity main = fx.openHiddenGallery();
		GridView grid = gallery(main).albumGrid;
		// Right after the background part runs, nothing has reached the adapter yet. Only the
		// posted main-thread messages add the albums.
		run(tasks);
		// the load's thread leaves the grid's list to the main thread
		assertEquals(0, grid.getAdapter().getCount());
		// a frame drawn while albums are still arriving
		while (grid.getAdapter().getCount() < 3)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Forcing a measure and a layout at the grid's current size while albums are still
		// arriving draws a frame partway through, before drawn reads the cells.
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
		assertEquals(Arrays.asList("Clips | 1", "Family | 2", "Holiday | 3"), drawn(grid));
	}

	/**
	 * Two screens are checked. The move target picker must keep its list after a configuration
	 * change, and the phone bucket list must not load twice when the change comes mid-load.
	 */
	@Test
	public void phoneAlbumsLoadOnceAfterAConfigurationChangeAndMoveTargetsStay() throws Exception {
		fx.phoneGallery();
		// Passing Holiday as the album to move from leaves Family as the only target.
		ActivityGalleryForResult move = start(ActivityGalleryForResult.class, new Intent().putExtra("key_extras_move_album", holiday));
		move.onConfigurationChanged(move.getResources().getConfiguration());
		assertEquals(Arrays.asList("Family | 2"), drawn(move.gridView));

		// a configuration change while the phone's albums are still loading
		List<Runnable> tasks = holdTasks();
		// An album id of -1 opens the phone's own buckets instead of hidden albums.
		ActivityGalleryForResult phone = start(ActivityGalleryForResult.class, new Intent().putExtra("key_id_album_hidden", -1L));
		phone.onConfigurationChanged(phone.getResources().getConfiguration());
		run(tasks);
		// Each bucket appears once, so a reload started by the configuration change did not add a
		// second copy of the rows.
		assertEquals(Arrays.asList("DCIM | 3", "Pictures | 2"), drawn(phone.gridView));
	}

	/**
	 * A bucket holding only a video must still show up as an album with a count of 1.
	 */
	@Test
	public void phoneVideosAloneMakeAnAlbum() throws Exception {
		fx.phoneMedia("Movies/", "clip.mp4", 303, 100, 0);
		ActivityGalleryForResult phone = start(ActivityGalleryForResult.class, new Intent().putExtra("key_id_album_hidden", -1L));
		assertEquals(Arrays.asList("Movies | 1"), drawn(phone.gridView));
	}

	/**
	 * With no extras at all, neither screen finishes itself on creation or on a configuration
	 * change.
	 */
	@Test
	public void screensOpenedWithoutAnAlbumOutliveAConfigurationChange() {
		Activity phone = start(ActivityGalleryForResult.class, new Intent());
		phone.onConfigurationChanged(phone.getResources().getConfiguration());
		Activity bucket = start(ActivityAlbumViewForResult.class, new Intent());
		bucket.onConfigurationChanged(bucket.getResources().getConfiguration());
		assertFalse(phone.isFinishing() || bucket.isFinishing());
	}

	/**
	 * Position 1 is sea.png, so the page's pixel must match the colour sea.png was written with in
	 * setUp.
	 */
	@Test
	public void theViewerShowsAnItemFullScreenAndATapTogglesItsControls() throws Exception {
		View photo = show(1).findViewById(R.id.imageViewTouch);
		Gallery strip = (Gallery) view.findViewById(R.id.album_gallery);
		// The pager opens at the tapped item, and the strip below it lists all 3 items.
		assertEquals(Arrays.asList(1, View.VISIBLE, 3), Arrays.asList(pager.getCurrentItem(), strip.getVisibility(), strip.getCount()));
		assertEquals(0xFFFF0000, pixel(photo));
		tap(photo);
		assertEquals(Arrays.asList(View.GONE, false), Arrays.asList(strip.getVisibility(), view.getSupportActionBar().isShowing()));
		tap(photo);
		assertEquals(Arrays.asList(View.VISIBLE, true), Arrays.asList(strip.getVisibility(), view.getSupportActionBar().isShowing()));
		view.onBackPressed();
		// Back closes the viewer by hiding the pager's container while the activity stays open.
		assertEquals(View.GONE, ((View) pager.getParent()).getVisibility());
		// Left alone, the controls hide after 3 s.
		show(1);
		// Real time passes before idle(), so the 3 s hide timer is already due when the looper
		// runs.
		Thread.sleep(3500);
		idle();
		assertEquals(Arrays.asList(View.GONE, false), Arrays.asList(strip.getVisibility(), view.getSupportActionBar().isShowing()));
	}

	/**
	 * Position 0 is the GIF. Its play button opens ActivityViewGif with the hidden path.
	 */
	@Test
	public void aGifPlaysInItsOwnScreen() throws Exception {
		show(0).findViewById(R.id.imagePlay).performClick();
		IntentForResult gif = shadowOf(view).getNextStartedActivityForResult();
		String path = ((ModelMedia) grid.getItemAtPosition(0)).getHiddenPath();
		assertEquals(path, gif.intent.getStringExtra("key_path_media"));
		// The player is built separately from the intent the album screen started, so it can be
		// paused and resumed.
		ActivityController<ActivityViewGif> player = Robolectric.buildActivity(ActivityViewGif.class, gif.intent).setup().visible();
		WebView web = all(player.get().getWindow().getDecorView(), WebView.class).get(0);
		// The GIF is shown as HTML data loaded into a WebView, with the hidden file referenced by
		// a file URL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("file://" + path));
		// Coming back to the player after a pause asks for the password.
		assertNull(shadowOf(player.get()).getNextStartedActivityForResult());
		// A pause followed by a resume makes the player start ClassicPasswordActivity.
		player.pause().resume();
		assertEquals(ClassicPasswordActivity.class.getName(),
				shadowOf(player.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// When the player returns RESULT_OK, the album screen must not ask for the password again.
		shadowOf(view).receiveResult(gif.intent, Activity.RESULT_OK, null);
		assertNull(shadowOf(view).getNextStartedActivityForResult()); // back without the password
	}

	/**
	 * Position 2 is the video. The first play asks through a dialog and then plays inside the
	 * page. With the "playvideo" setting at "2", a tap skips the dialog and starts an outside
	 * player.
	 */
	@Test
	public void aVideoAsksOnceThenPlaysInItsPageOrInAPlayer() throws Exception {
		View page = show(2);
		String path = ((ModelMedia) grid.getItemAtPosition(2)).getHiddenPath();
		page.findViewById(R.id.imagePlay).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(view.getString(R.string.play_video_message), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Playing inline shows the video container and hides the still image.
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(page.findViewById(R.id.centerView).getVisibility(),
				page.findViewById(R.id.imageViewTouch).getVisibility()));
		assertEquals(path, shadowOf((VideoView) page.findViewById(R.id.surface_view)).getVideoPath());

		view.onBackPressed();
		// The dialog count is taken after the setting is changed, so an equal count afterwards
		// proves no new dialog was shown.
		SettingsStore.putString(view, "playvideo", "2");
		int asked = ShadowDialog.getShownDialogs().size();
		show(2).findViewById(R.id.imagePlay).performClick();
		assertEquals(asked, ShadowDialog.getShownDialogs().size());
		Intent player = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "video/*", Uri.parse(path)), Arrays.asList(player.getAction(), player.getType(), player.getData()));
	}

	/**
	 * The thumbnail is made once, saved as path plus ".droidPro_Thumb", cached in memory by path
	 * and turned by the EXIF orientation. A new loader instance reads the saved copy back.
	 */
	@Test
	public void thumbnailsAreMadeOnceBesideTheFileCachedByPathAndTurnedByExif() throws Exception {
		File dir = new File(AppEnvironment.getAppDirectory(1), "Side");
		dir.mkdirs();
		// The image sits in a folder under the app directory and carries the ".droidPro" suffix,
		// like a hidden photo.
		String path = new File(dir, "side.jpg.droidPro").getPath();
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap(0xFFFF0000).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(path);
		// EXIF orientation 6 means the stored pixels need a 90° turn. The 48 by 64 check below
		// therefore expects a thumbnail taller than it is wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		final int[] refreshed = { 0 };
		Runnable refresher = counter(refreshed);
		ThumbnailLoader loader = ThumbnailLoader.getInstance(fx.app);
		ImageView cell = new ImageView(fx.app);
		// The refresher runs once after the thumbnail is made in the background.
		loader.displayThumbnail(false, 0, path, cell, false, refresher, false, false);
		idle();
		assertEquals(1, refreshed[0]);
		assertTrue(new File(path + ".droidPro_Thumb").exists());
		Bitmap cached = loader.getBitmapCache().a(path);
		assertEquals(Arrays.asList(48, 64), Arrays.asList(cached.getWidth(), cached.getHeight()));
		// A second request for the same path is served from the memory cache without calling the
		// refresher, so the count stays at 1 and the view gets the same Bitmap instance.
		loader.displayThumbnail(false, 0, path, cell, false, refresher, false, false);
		idle();
		assertEquals(1, refreshed[0]);
		// getCurrent() unwraps a drawable container down to the bitmap drawable actually shown.
		assertSame(cached, ((BitmapDrawable) cell.getDrawable().getCurrent()).getBitmap());

		// A later start reads the saved copy, not the file itself.
		write(path, 0xFF0000FF);
		// Clearing the singleton drops the memory cache, so the next load has to come from disk.
		ThumbnailLoader.instance = null;
		// The first call loads in the background. After idle(), the second call shows the cached
		// result.
		ThumbnailLoader.getInstance(fx.app).displayThumbnail(false, 0, path, cell, false, refresher, false, true);
		idle();
		ThumbnailLoader.getInstance(fx.app).displayThumbnail(false, 0, path, cell, false, refresher, false, true);
		// Bits 16 to 23 of an ARGB colour hold its red channel. The rewritten file, 0xFF0000FF,
		// has 0 there, while the original 0xFFFF0000 has 0xFF. A result of 0xFF therefore proves
		// the saved thumbnail was read, not the new file.
		assertEquals(0xFF, pixel(cell) >>> 16 & 0xFF);
	}

	/**
	 * The icon is rendered once under its package name, and the refresh callback runs once.
	 */
	@Test
	public void appIconsAreDrawnOnceAndThenServedFromTheCache() {
		GradientDrawable icon = new GradientDrawable();
		icon.setColor(0xFF00FF00);
		icon.setSize(16, 16);
		final int[] loaded = { 0 };
		ImageView row = new ImageView(fx.app);
		ImageLoader icons = ImageLoader.getInstance(fx.app);
		Runnable refresh = counter(loaded);
		// The first call leaves the row blank, so its pixel is 0, and renders the icon off the
		// main thread.
		icons.display("com.example.app", icon, row, false, refresh);
		idle();
		assertEquals(0, pixel(row));
		// The second call takes the cached bitmap directly. The count stays at 1, and the row now
		// shows the icon's colour.
		icons.display("com.example.app", icon, row, false, refresh);
		assertEquals(Arrays.asList(1, 0xFF00FF00), Arrays.asList(loaded[0], pixel(row)));
	}
}
