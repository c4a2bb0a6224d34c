/*
 * Robolectric tests for the hidden gallery page and the media actions behind it. They cover album
 * covers and counts, creating and deleting albums, hiding items from the phone's buckets into a
 * default album, camera captures landing in a hidden camera album, unhiding, sharing, and the
 * sizes of the two bitmap caches. Each test opens the gallery through the fixture, acts through
 * long presses, menus and dialogs, and hands results from one shadowed activity to another by
 * hand. It then checks grid cells, files on disk, AppDatabase rows and counts from
 * AppMediaRepository. The last test runs the MediaActions tasks directly against phone buckets.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static us.belritia.cm.applock.GalleryFixture.*;

import android.app.*;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.*;

import com.appmobileplus.gallery.task.callback.TaskCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import us.belritia.cm.applock.database.*;
import us.belritia.cm.applock.media.*;
import us.belritia.cm.applock.model.*;
import us.belritia.cmapplock.R;

/** The hidden gallery page: albums, hiding from the phone's gallery, the camera, album actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiddenGalleryTest {
	/**
	 * setUp builds phone buckets as well as the two hidden albums, so screens that list phone
	 * media have something to show.
	 */
	private GalleryFixture fx;
	private ModelAlbum holiday, family;

	/**
	 * Albums are made with a name followed by file name and colour pairs. A colour of 0 is given
	 * only for the video.
	 */
	@Before
	public void setUp() throws Exception {
		fx = new GalleryFixture();
		fx.phoneGallery();
		holiday = fx.hiddenAlbum("Holiday", "sea.png", 0xFFFF0000, "sun.png", 0xFFFFFF00, "surf.mp4", 0);
		family = fx.hiddenAlbum("Family", "mum.png", 0xFF0000FF, "dad.png", 0xFF00FFFF);
	}

	/**
	 * Types the name into the first EditText of the newest dialog and presses OK. The dialog is
	 * returned so the caller can check whether a rejected name left it open.
	 */
	private static AlertDialog newAlbum(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Clips holds only a video. Adding it makes three albums, listed by name with their item
	 * counts.
	 */
	@Test
	public void albumsShowWithCoversAndCountsAndANewAlbumNeedsAFreeName() throws Exception {
		fx.hiddenAlbum("Clips", "dive.mp4", 0);
		MainActivity main = fx.openHiddenGallery();
		GridView grid = gallery(main).albumGrid;
		assertEquals(Arrays.asList("Clips | 1", "Family | 2", "Holiday | 3"), cells(grid));
		// The newest photo is the cover; an album of videos only shows its video, marked to play.
		assertEquals(Arrays.asList(0xFF00FFFF, 0xFFFFFF00), Arrays.asList(pixel(grid.getChildAt(1)), pixel(grid.getChildAt(2))));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imagePlay).getVisibility());
		assertEquals(View.GONE, gallery(main).getView().findViewById(R.id.viewEmpty).getVisibility());

		clickMenu(main, R.id.menu_new_album);
		// An empty name is refused with a toast, and the dialog stays open.
		AlertDialog dialog = newAlbum("");
		assertEquals(main.getString(R.string.please_enter_name_album), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// The dialog is still open from the empty name, so no new menu click is needed. An
		// existing name is refused too.
		newAlbum("Family");
		assertEquals(main.getString(R.string.album_exists), ShadowToast.getTextOfLatestToast());
		clickMenu(main, R.id.menu_new_album);
		assertFalse(newAlbum("Party").isShowing());
		// The new album goes first in the grid, ahead of the sorted albums, which puts Family at
		// index 2.
		assertEquals("Party | 0", cells(grid).get(0));
		assertTrue(new File(AppEnvironment.getAppDirectory(1), "Party").isDirectory());
		assertTrue(AppDatabase.albumNameExists("Party"));
		// An album sent on keeps its count.
		Parcel parcel = Parcel.obtain();
		((ModelAlbum) grid.getItemAtPosition(2)).writeToParcel(parcel, 0);
		// The parcel is rewound before reading so the album is rebuilt from the start of what was
		// written.
		parcel.setDataPosition(0);
		assertEquals(2, ModelAlbum.CREATOR.createFromParcel(parcel).getCount());
		// its stored path is its folder, which goes with it
		longPress(grid, 0);
		// Party is at index 0. Deleting it removes its folder, which proves the album's stored
		// path is that folder.
		clickMenu(main, R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(AppEnvironment.getAppDirectory(1), "Party").exists());
	}

	/**
	 * The path runs from the phone's bucket list to the bucket's items, hides two of them, and
	 * sends the result back through each screen to the gallery.
	 */
	@Test
	public void hidingFromThePhoneMovesFilesIntoTheDefaultAlbumKeepingWhereTheyCameFrom() throws Exception {
		MainActivity main = fx.openHiddenGallery();
		clickMenu(main, R.id.menu_add_media);
		IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		ActivityGalleryForResult phone = start(ActivityGalleryForResult.class, add.intent);
		assertEquals(Arrays.asList("DCIM | 3", "Pictures | 2"), cells(phone.gridView));
		// Each bucket shows its own newest image.
		assertEquals(Arrays.asList(0xFFFF0000, 0xFF0000FF), Arrays.asList(pixel(phone.gridView.getChildAt(0)), pixel(phone.gridView.getChildAt(1))));

		// DCIM is the CAMERA bucket, with two images and one video. Items 0 and 2 are red.png and
		// clip.mp4.
		phone.gridView.performItemClick(phone.gridView.getChildAt(0), 0, 0);
		IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
		ActivityAlbumViewForResult bucket = start(ActivityAlbumViewForResult.class, pick.intent);
		GridView items = (GridView) bucket.findViewById(R.id.gridMedia);
		assertEquals(3, items.getCount());
		String red = ((ModelMedia) items.getItemAtPosition(0)).getOriginalPath(), clip = ((ModelMedia) items.getItemAtPosition(2)).getOriginalPath();
		items.performItemClick(items.getChildAt(0), 0, 0);
		items.performItemClick(items.getChildAt(2), 2, 2);
		clickMenu(bucket, R.id.menu_hide);
		assertEquals(1, items.getCount());
		// The toast reports 2, the number of items hidden.
		assertEquals(String.format(bucket.getString(R.string.toast_hide), 2), ShadowToast.getTextOfLatestToast());
		// Closing the selection returns the hidden items. (finish() then empties their list, which a
		// device has sent by then; Robolectric's result keeps the live list.)
		bucket.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
		assertTrue(shadowOf(bucket).getResultIntent().hasExtra("key_request_arr_media_to_hide"));
		// The bucket's result is handed back to the phone list, which passes it on and finishes.
		shadowOf(phone).receiveResult(pick.intent, shadowOf(bucket).getResultCode(), shadowOf(bucket).getResultIntent());
		assertTrue(phone.isFinishing());
		shadowOf(main).receiveResult(add.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		String name = main.getString(R.string.default_album);
		assertTrue(cells(gallery(main).albumGrid).contains(name + " | 2"));

		long id = AppDatabase.getAlbumIdByName(name);
		String dir = new File(AppEnvironment.getAppDirectory(1), name).getPath();
		ArrayList<ModelMedia> rows = AppDatabase.getMediaOfAlbum(id);
		for (int i = 0; i < 2; i++) {
			ModelMedia m = rows.get(i);
			// The date, the type (1 for a photo, 2 for a video) and the suffix (".droidPro" or
			// ".droidProV") are kept per item. The hidden file is placed in the default album's
			// folder under its display name plus that suffix.
			assertEquals(i == 0 ? Arrays.asList(red, "red.png", "300", 1, false, dir + "/red.png.droidPro", id)
					: Arrays.asList(clip, "clip.mp4", "100", 2, true, dir + "/clip.mp4.droidProV", id),
					Arrays.asList(m.getOriginalPath(), m.getDisplayName(), m.getDate(), m.getType(), m.isVideo(), m.getHiddenPath(), m.getAlbumId()));
			assertTrue(new File(m.getHiddenPath()).exists() && !new File(m.getOriginalPath()).exists());
		}
		AppMediaRepository store = AppMediaRepository.getInstance(main);
		// One image is left in the bucket, and no video.
		assertEquals(Arrays.asList(1, 0), Arrays.asList(store.countImagesInBucket(CAMERA), store.countVideosInBucket(CAMERA)));
	}

	/**
	 * One photo and one video are captured. Each must end up hidden in the camera album, with a
	 * phone cursor closed and the album list updated.
	 */
	@Test
	public void photosAndVideosTakenLandInTheHiddenCameraAlbum() throws Exception {
		MainActivity main = fx.openHiddenGallery();
		GridView grid = gallery(main).albumGrid;
		// an album opened before: its row is not the one refreshed after a capture
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		int[] menus = { R.id.menu_camera, R.id.menu_record };
		String[] actions = { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE }, suffixes = { ".droidPro", ".droidProV" };
		Intent open = null;
		AppMediaRepository store = AppMediaRepository.getInstance(main);
		for (int i = 0; i < 2; i++) {
			// Cursors opened by the previous pass are cleared, so the closed-cursor check covers
			// only this capture.
			PhoneStore.cursors.clear();
			clickMenu(main, menus[i]);
			IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(actions[i], capture.intent.getAction());
			String out = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
			// The camera writes a small file there and keeps the full photo in its own folder.
			write(out, 0);
			if (i == 0)
				fx.phoneMedia("DCIM/Camera/", "IMG_1.png", CAMERA, 400, 0xFFFF00FF);
			// The scan runs in the background once the capture is stored, as on a phone.
			final List<Runnable> later = new ArrayList<Runnable>();
			// The scan started by the result is held during receiveResult and run only after
			// direct execution is restored, as it would arrive late on a device.
			ShadowPausedAsyncTask.overrideExecutor(later::add);
			shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			for (Runnable r : later)
				r.run();
			idle();
			// The captured file is renamed with the hidden suffix for its kind, and the plain file
			// is gone.
			assertTrue(new File(out + suffixes[i]).exists() && !new File(out).exists());
			for (Cursor c : PhoneStore.cursors)
				assertTrue(c.isClosed());
			open = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(ActivityAlbumView.class.getName(), open.getComponent().getClassName());
			// After each capture the camera album is opened. Its result puts it first, with a
			// count of i + 1, ahead of Family and Holiday.
			shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
			assertEquals(Arrays.asList(main.getString(R.string.hidden_camera) + " | " + (i + 1), "Family | 2", "Holiday | 3"), cells(grid));
		}
		ModelAlbum camera = open.getParcelableExtra("key_album_hidden");
		assertEquals(main.getString(R.string.hidden_camera), camera.getName());
		assertEquals(2, ((GridView) start(ActivityAlbumView.class, open).findViewById(R.id.gridMedia)).getCount());
		assertEquals(Arrays.asList(1, 1), Arrays.asList(AppDatabase.countPhotosOfAlbum(camera.getId()), AppDatabase.countVideosOfAlbum(camera.getId())));
		// The full photo went into the hidden file and left the phone's gallery.
		assertEquals(0xFFFF00FF, BitmapFactory.decodeFile(AppDatabase.getPhotosOfAlbum(camera.getId()).get(0).getHiddenPath()).getPixel(0, 0));
		// The bucket is back to its two earlier images, so the full copy left it.
		assertEquals(2, store.countImagesInBucket(CAMERA));
	}

	/**
	 * Family is at index 0. Its folder, files, thumbnail, rows and name must all go.
	 */
	@Test
	public void deletingAnAlbumRemovesItsFilesThumbnailsRowsAndFolder() throws Exception {
		MainActivity main = fx.openHiddenGallery();
		GridView grid = gallery(main).albumGrid;
		File dir = new File(family.getPath());
		assertEquals(3, dir.list().length); // two files and the cover's thumbnail
		longPress(grid, 0);
		clickMenu(main, R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The toast reports 1, the number of albums deleted.
		assertEquals(String.format(main.getString(R.string.toast_delete_album), 1), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Holiday | 3"), cells(grid));
		assertFalse(dir.exists() || AppDatabase.albumNameExists("Family"));
		assertEquals(0, AppDatabase.getMediaOfAlbum(family.getId()).size());
	}

	/**
	 * A folder standing at mum.png's original path stops that one file from being restored. Family
	 * must survive with that file while Holiday is dropped.
	 */
	@Test
	public void unhidingPutsFilesBackAndDropsOnlyAlbumsLeftEmpty() throws Exception {
		MainActivity main = fx.openHiddenGallery();
		ArrayList<ModelMedia> back = AppDatabase.getMediaOfAlbum(holiday.getId());
		ModelMedia mum = AppDatabase.getMediaOfAlbum(family.getId()).get(1);
		// A folder stands where mum.png came from, so it cannot go back.
		new File(mum.getOriginalPath(), "x").mkdirs();
		longPress(gallery(main).albumGrid, 0);
		// Check all selects both albums, so the toast reports 2.
		clickMenu(main, R.id.menu_check_all);
		clickMenu(main, R.id.menu_unhide);
		assertEquals(String.format(main.getString(R.string.toast_unhide_album), 2), ShadowToast.getTextOfLatestToast());
		for (ModelMedia m : back)
			assertTrue(new File(m.getOriginalPath()).isFile() && !new File(m.getHiddenPath()).exists());
		assertFalse(new File(holiday.getPath()).exists() || AppDatabase.albumNameExists("Holiday"));
		assertTrue(new File(mum.getHiddenPath()).exists() && AppDatabase.albumNameExists("Family"));
		// dad.png went back, so Family keeps only mum.png's row.
		assertEquals(1, AppDatabase.getMediaOfAlbum(family.getId()).size());
	}

	/**
	 * Family's photos are shared first as images, then every album is shared as mixed media.
	 */
	@Test
	public void sharingAlbumsSendsCopiesUnderTheirNamesWithTheirType() throws Exception {
		MainActivity main = fx.openHiddenGallery();
		GridView grid = gallery(main).albumGrid;
		longPress(grid, 0);
		clickMenu(main, R.id.menu_share);
		IntentForResult chooser = shadowOf(main).peekNextStartedActivityForResult();
		Intent send = shared(main);
		assertEquals(Arrays.asList(Intent.ACTION_SEND_MULTIPLE, "image/*"), Arrays.asList(send.getAction(), send.getType()));
		File cache = main.getExternalCacheDir();
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Copies are placed in the external cache directory under their display names, and they
		// are not empty.
		assertEquals(Arrays.asList(Uri.fromFile(new File(cache, "dad.png")), Uri.fromFile(new File(cache, "mum.png"))), uris);
		assertTrue(new File(cache, "mum.png").length() > 0);
		// Coming back from the share closes the action mode.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		// The chooser's result ends the selection mode.
		assertFalse(gallery(main).inActionMode);
		// Photos and a video together go as any type.
		longPress(grid, 0);
		clickMenu(main, R.id.menu_check_all);
		clickMenu(main, R.id.menu_share);
		send = shared(main);
		assertEquals("*/*", send.getType());
		assertEquals(5, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	/**
	 * Both loaders size their LruCache at one eighth of the maximum heap.
	 */
	@Test
	public void thumbnailAndIconCachesTakeAnEighthOfTheHeap() {
		long heap = Runtime.getRuntime().maxMemory();
		assertEquals(heap / 8, ((LruCache) ThumbnailLoader.getInstance(fx.app).getBitmapCache()).maxSize());
		assertEquals(heap / 8, ((LruCache) ImageLoader.getInstance(fx.app).bitmapCache).maxSize());
	}

	/**
	 * The store must not keep the activity it was first made with. The hide, album hide, delete
	 * and share tasks must act on phone bucket items and call back once each, except share.
	 */
	@Test
	public void tasksForPhoneItemsHideDeleteAndShareThem() throws Exception {
		// The first screen to ask for the store is closed; the store does not keep it.
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		WeakReference<Activity> gone = new WeakReference<Activity>(first.get());
		AppMediaRepository.getInstance(first.get());
		first.pause().stop().destroy();
		first = null;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppMediaRepository store = AppMediaRepository.getInstance(activity);
		// Up to nine collections give the destroyed activity a chance to be reclaimed. A cleared
		// reference shows the repository kept no strong hold on it.
		for (int i = 0; i < 9 && gone.get() != null; i++)
			System.gc();
		assertNull(gone.get());
		// Photos of one name from other folders: one in the bucket hidden below, one hidden later.
		fx.phoneMedia("DCIM/Old/", "red.png", CAMERA, 50, 0xFF00FF00);
		fx.phoneMedia("Pictures/Trips/", "red.png", TRIPS, 400, 0xFF0000FF);
		final int[] done = { 0 };
		TaskCallback callback = new TaskCallback() {
			public void onComplete() {
				done[0]++;
			}
		};
		// Hide: into an album named after the items' own bucket.
		new MediaActions.HideMediaTask(activity, store.getImagesInBucket(CAMERA), callback).execute();
		idle();
		File dir = new File(AppEnvironment.getAppDirectory(1), "DCIM");
		assertTrue(new File(dir, "red.png.droidPro").exists() && new File(dir, "orange.png.droidPro").exists());
		assertEquals(0, store.countImagesInBucket(CAMERA));
		// An id of -1 with the name "DCIM" adds the first TRIPS image to that same album.
		new MediaActions.HideAlbumTask(activity, -1, "DCIM", new ArrayList<ModelMedia>(store.getImagesInBucket(TRIPS).subList(0, 1)), callback).execute();
		idle();
		// Each keeps its own file.
		Set<String> files = new HashSet<String>();
		for (ModelMedia m : AppDatabase.getMediaOfAlbum(AppDatabase.getAlbumIdByName("DCIM")))
			assertTrue(new File(m.getHiddenPath()).exists() && files.add(m.getHiddenPath()));
		assertEquals(4, files.size());
		// Delete: the files and their rows.
		ArrayList<ModelMedia> trips = store.getMediaInBucket(TRIPS);
		// Both remaining TRIPS items are deleted from where they are stored.
		new MediaActions.DeleteMediaTask(activity, trips, 0, callback).execute();
		idle();
		assertFalse(new File(trips.get(0).getOriginalPath()).exists() || new File(trips.get(1).getOriginalPath()).exists());
		assertEquals(0, store.countImagesInBucket(TRIPS));
		// Share: the files where they are.
		ArrayList<ModelMedia> clip = store.getMediaInBucket(CAMERA);
		// The CAMERA bucket holds only its video now. It is shared from its original file, not
		// through a copy.
		new MediaActions.ShareMediaTask(activity, clip, 0).execute();
		idle();
		Intent send = shared(activity);
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "video/*", Uri.fromFile(new File(clip.get(0).getOriginalPath()))),
				Arrays.asList(send.getAction(), send.getType(), (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
		// 3 counts the hide, the album hide and the delete. ShareMediaTask takes no callback.
		assertEquals(3, done[0]);
	}
}
