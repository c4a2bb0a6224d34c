/*
 * Captures photos and videos through the system camera and moves them into the app's hidden album.
 * A capture method builds a timestamped name into the static lastCaptureName and points outputFile
 * and outputUri at it. It then snapshots the display names already in the media store into the
 * static existingNames and launches the camera, with request code 4 for images or 11 for videos.
 * Afterwards saveCapturedMedia renames the file with a hidden suffix and starts a background scan.
 * The scan treats the first media store row missing from the snapshot as the camera's entry. The
 * method also records the media and its album in AppDatabase.
 */
package us.belritia.cm.applock.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;

import us.belritia.cm.applock.ActivityAlbumView;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.database.AppMediaRepository;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

public final class MediaCapture {

	private Activity activity;
	// loaded bitmap names for ignoring
	private static ArrayList<String> existingNames;
	private String albumPath;

	// resolver
	private ContentResolver resolver;
	private AppMediaRepository mediaDb;
	/**
	 * Static and overwritten by every capture call, so saveCapturedMedia and getCaptureName only
	 * see the most recent capture's name.
	 */
	public static String lastCaptureName = null;

	// output file
	public File outputFile = null;
	public Uri outputUri = null;

	/**
	 * Resolves the album folder from the "storage" setting (default "1", the primary storage root)
	 * and creates it if absent; a non-numeric setting makes parseInt throw.
	 */
	public MediaCapture(Activity activity) {
		this.activity = activity;
		mediaDb = AppMediaRepository.getInstance(activity);
		existingNames = new ArrayList<String>();
		resolver = activity.getContentResolver();
		String storageSetting = SettingsStore.getString(activity, "storage",
				"1");
		int albumMode = Integer.parseInt(storageSetting);
		File f = new File(
				AppEnvironment.getAppDirectory(albumMode),
				activity.getString(R.string.hidden_camera));
		albumPath = f.getAbsolutePath();
		if (!f.exists())
			f.mkdirs();

	}

	@SuppressLint("NewApi")
	public void scanImages() {
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool is requested to
		// let the scan run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			new ImageScanTask().execute();
		} else {
			new ImageScanTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@SuppressLint("NewApi")
	public void scanVideos() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			new VideoScanTask().execute();
		} else {
			new VideoScanTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * loads images names for ignoring when scanning
	 */
	private void loadImageNames() {
		// Clears first so the list holds only the names present now; the scan tasks later skip
		// every row whose name is in it.
		existingNames.clear();
		String[] imgProjection = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
		Cursor cursor = null;
		if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI != null) {
			cursor = resolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					imgProjection, null, null, null);
		}
		if (cursor != null && cursor.moveToFirst()) {
			do {
				existingNames.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	// load video names for ignoring in scanning
	private void loadVideoNames() {
		existingNames.clear();
		String[] vidProjection = { MediaStore.Video.VideoColumns.DISPLAY_NAME };
		Cursor cursor = null;
		if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI != null) {
			cursor = resolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidProjection,
					null, null, null);
		}
		if (cursor != null && cursor.moveToFirst()) {
			do {
				existingNames.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * set the output file
	 * 
	 * @param f
	 *            the output file path
	 */
	private void setOutputFile(String f) {
		// Null or empty paths leave the previous outputFile and outputUri unchanged.
		if (f == null || TextUtils.isEmpty(f))
			return;
		outputFile = new File(f);
		// Builds a file: URI by prefixing the raw path; the camera receives it as EXTRA_OUTPUT.
		outputUri = Uri.parse("file://" + f);
	}

	public void captureImage(SherlockFragment f, String saveDir) {
		// launch capture intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The millisecond timestamp gives each capture a distinct name unless two start in the
		// same millisecond.
		MediaCapture.lastCaptureName = "IMG_"+System.currentTimeMillis()+".jpg";
		String path = saveDir + File.separator + MediaCapture.lastCaptureName;
		if (path != null) {
			setOutputFile(path);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			// The snapshot must be taken before the camera starts; otherwise the new picture would
			// already be in it and the scan could not pick it out.
			loadImageNames();
			f.getSherlockActivity().startActivityFromFragment(f, intent, 4);
		}
	}
	
	public void captureImageFromActivity(String saveDir) {
		// launch capture intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		MediaCapture.lastCaptureName = "IMG_"+System.currentTimeMillis()+".jpg";
		String path = saveDir + File.separator + MediaCapture.lastCaptureName;
		if (path != null) {
			setOutputFile(path);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			loadImageNames();
			activity.startActivityForResult(intent, 4);
		}
	}

	public void captureVideo(SherlockFragment f, String saveDir) {
		// launch capture intent
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		lastCaptureName = "VID_"+System.currentTimeMillis()+".mp4";
		String path = saveDir + File.separator + MediaCapture.lastCaptureName;
		if (path != null) {
			setOutputFile(path);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			// The video snapshot is taken before launch for the same reason as with images.
			loadVideoNames();
			
			f.getSherlockActivity().startActivityFromFragment(f, intent, 11);
		}
	}
	
	public void captureVideoFromActivity(String saveDir) {
		// launch capture intent
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		lastCaptureName = "VID_"+System.currentTimeMillis()+".mp4";
		String path = saveDir + File.separator + MediaCapture.lastCaptureName;
		if (path != null) {
			setOutputFile(path);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			loadVideoNames();
			
			activity.startActivityForResult(intent, 11);
		}
	}

	/**
	 * Returns the path with a trailing separator so a file name can be appended directly, as
	 * saveCapturedMedia does; the folder is created on first use.
	 */
	public static String getDefaultDirectory() {
		String defaultDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ File.separator + "Droid Protector" + File.separator;
		// check that the directory exists
		File dirObject = new File(defaultDir);
		if (!dirObject.exists())
			dirObject.mkdirs();
		return defaultDir;
	}

	public static String getCaptureName() {
		return lastCaptureName;
	}

	// task to scan for newly added image
	private final class ImageScanTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Walks the image rows in the provider's default order and acts only on the first row
		 * whose display name is not in the snapshot, comparing case-insensitively.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// retrieve the store image meta data
			String[] imgProjection = {
					MediaStore.Images.Media._ID, 
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.DATA};
			
			Cursor fileCursor = null;
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			
			// iterate over results if valid
			if (outputFile != null) {
				fileCursor =resolver.query(uri, imgProjection, null, null, null);
				if (fileCursor != null && fileCursor.moveToFirst()) {
					do {
						boolean skip = false;
						if (existingNames.size() > 0) {
							for (String name : existingNames) {
								if (name
										.equalsIgnoreCase(fileCursor
												.getString(1))) {
									skip = true;
									break;
								}
							}
						}
						// continue in a do-while jumps to the moveToNext condition, so skipped
						// rows just advance the cursor.
						if (skip)
							continue;
						File original = new File(fileCursor.getString(2));
						// Overwrites outputFile with the store's file only if that file exists and
						// is larger than the current output, and only if the old output could be
						// deleted first.
						if (original.exists()
								&& outputFile.length() < original.length()
								&& outputFile.delete()) {
							try {
								outputFile.createNewFile();
								FileChannel input = null;
								FileChannel output = null;
								try {
									input = new FileInputStream(original)
											.getChannel();
									output = new FileOutputStream(
											outputFile).getChannel();
									// Copies the whole source from position 0; both channels are
									// closed in finally even when the copy fails.
									output.transferFrom(input, 0,
											input.size());
								} finally {
									if (input != null)
										input.close();
									if (output != null)
										output.close();
								}
							} catch (IOException e) {
								// An I/O failure ends the task before deleteImage is called.
								fileCursor.close();
								return null;
							}
						}
						// delete from database
						mediaDb.deleteImage(fileCursor.getLong(0));
						fileCursor.close();
						return null;
					} while (fileCursor.moveToNext());
					// Reached only when every row matched a snapshot name.
					fileCursor.close();
					return null;
				}
				if (fileCursor != null)
					fileCursor.close();
				Log.e("cursor null", "null....");
			}
			return null;
		}
	}

	// same as scan image, except acting on videos
	private final class VideoScanTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Follows the same steps as the image scan, on the video store; when every row is skipped,
		 * the cursor is closed after the loop.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			String[] vidProjection = { 
					MediaStore.Video.Media._ID, 
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DATA};
			Cursor fileCursor = null;
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			if (outputFile != null) {
				fileCursor =resolver.query(uri, vidProjection, null, null, null);
				if (fileCursor != null && fileCursor.moveToFirst()) {
					do {
						boolean skip = false;
						if (existingNames.size() > 0) {
							for (String name : existingNames) {
								if (name
										.equalsIgnoreCase(fileCursor
												.getString(1))) {
									skip = true;
									break;
								}
							}
						}
						if (skip)
							continue;
						File original = new File(fileCursor.getString(2));
						if (original.exists()
								&& outputFile.length() < original.length()
								&& outputFile.delete()) {
							try {
								outputFile.createNewFile();
								FileChannel input = null;
								FileChannel output = null;
								try {
									input = new FileInputStream(original)
											.getChannel();
									output = new FileOutputStream(
											outputFile).getChannel();
									output.transferFrom(input, 0,
											input.size());
								} finally {
									if (input != null)
										input.close();
									if (output != null)
										output.close();
								}
							} catch (IOException e) {
								fileCursor.close();
								return null;
							}
						}
						// Only the first video row missing from the snapshot is passed to
						// mediaDb.deleteVideo.
						mediaDb.deleteVideo(fileCursor.getLong(0));
						fileCursor.close();
						return null;
					} while (fileCursor.moveToNext());
				}
				if (fileCursor != null)
					fileCursor.close();
			} else {
				Log.e("cursor null", "null....");
			}
			return null;
		}
	}

	public File getOutputFile() {
		return this.outputFile;
	}

	public String getAlbumPath() {
		return this.albumPath;
	}
	
	/**
	 * Requires an earlier capture call on this instance, because it reads outputFile and
	 * lastCaptureName. uploadcheck 1 means an image and any other value a video.
	 */
	public void saveCapturedMedia(int navigationSelected, int uploadcheck){
		// The original path stored in the database points into the default DCIM folder, not
		// necessarily the folder the camera wrote to.
		String outputfile = MediaCapture.getDefaultDirectory()+ MediaCapture.lastCaptureName;
		final String output=outputFile.getAbsolutePath();
		final File sourcefile = new File(output);
		final String naImageName = MediaCapture.lastCaptureName;
		final String albumname = activity.getString(R.string.hidden_camera);
		Random rand = new Random();
	    // Random 64-bit media id; nothing here checks it for uniqueness.
	    long mediaId  =  rand.nextLong();
    	long albumId;
    	ModelMedia media = new ModelMedia();
    	media.setOriginalPath(outputfile);
    	media.setMediaId(mediaId);
    	media.setDate(String.valueOf(System.currentTimeMillis()));
		if (uploadcheck == 1) {
			media.setType(1);
			media.setVideo(false);
			File imagedest = new File(output + ".droidPro");
			sourcefile.renameTo(imagedest);
			// the scan acts on the file under its new name
			outputFile = imagedest;
			// The scan runs in the background, so the database writes below go ahead without
			// waiting for any copy it makes.
			scanImages();
			media.setHiddenPath(imagedest.getAbsolutePath());
			media.setDisplayName(naImageName + ".droidPro");
		} else {
			media.setType(2);
			media.setVideo(true);
			File videodest = new File(output + ".droidProV");
			sourcefile.renameTo(videodest);
			outputFile = videodest;
			scanVideos();
			media.setHiddenPath(videodest.getAbsolutePath());
			media.setDisplayName(naImageName + ".droidProV");
		}
		
		ModelAlbum hiddenalbum = new ModelAlbum();
		
		hiddenalbum.setPath(albumPath);
		hiddenalbum.setName(albumname);

		// Albums are matched by name. An existing album keeps its id; a new one gets a random id
		// and the current storage mode before it is inserted.
		boolean hiddenalbumExists = AppDatabase.albumNameExists(albumname);
		if (hiddenalbumExists) {
			albumId = AppDatabase.getAlbumIdByName(albumname);
			hiddenalbum.setId(albumId);
		} else {
			albumId = new Random().nextLong();
			hiddenalbum.setId(albumId);
			String storageSetting = SettingsStore
					.getString(activity, "storage", "1");
			int albumMode = Integer
					.parseInt(storageSetting);
			hiddenalbum.setMode(albumMode);
			AppDatabase.insertAlbum(hiddenalbum);
		}
		
		// The album is broadcast whether it was just created or already existed.
		Intent send = new Intent();
		send.setAction("action_add_album_hidden_camera");
		send.putExtra("key_album_hidden", hiddenalbum);
		activity.sendBroadcast(send);
		
		// The media row is inserted only after the album id is settled, which links it to that
		// album.
		media.setAlbumId(albumId);
		
    	AppDatabase.insertMedia(media);
    	
    	Intent hiddenCameraIntent = new Intent(activity,
				ActivityAlbumView.class);
    	hiddenCameraIntent.putExtra("key_navigation_selected", navigationSelected);
    	hiddenCameraIntent.putExtra("key_album_hidden", hiddenalbum);
    	
    	// Opens the album view on this album with request code 9 and passes the navigation
    	// selection through.
    	activity.startActivityForResult(hiddenCameraIntent, 9);
		
	}
}
