package us.belritia.cm.applock.media;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.appmobileplus.gallery.task.callback.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.database.AppMediaRepository;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cm.applock.service.RelockReceiver;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/**
 * Every member is static, so this class keeps no state between calls. Each task instance keeps its
 * own counters, lists and dialog.
 */
public final class MediaActions {

    /**
     * Starts a repeating RTC alarm that sends the action "action_alarm_receiver" to
     * CMAppLockService, first at the current time and then every 200 milliseconds. RTC alarms do
     * not wake a sleeping device and are delivered at its next wake. Request code 0 and flags 0
     * make a later call reuse the same PendingIntent, and AlarmManager replaces an earlier
     * schedule for a matching PendingIntent, so repeated calls keep one alarm.
     */
    public static void scheduleServiceAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(context, CMAppLockService.class);
        alarmintent.setAction("action_alarm_receiver");
        PendingIntent pending = PendingIntent.getService(context, 0, alarmintent, 0);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 200L, pending);
    }

    /**
     * Rebuilds an Intent with the same component and action as scheduleServiceAlarm. PendingIntent
     * matching compares those fields, so getService returns the same PendingIntent and cancel
     * removes that repeating schedule.
     */
    public static void cancelServiceAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(context, CMAppLockService.class);
        alarmintent.setAction("action_alarm_receiver");
        alarmManager.cancel(PendingIntent.getService(context, 0, alarmintent, 0));
    }

    /**
     * Sorts the list in place by getName(), ignoring case, so "apple" comes before "Banana" and
     * "Cat". A null list, or any element whose name is null, makes the sort throw
     * NullPointerException.
     */
    public static void sortAppsByName( ArrayList<ModelApp> list){
        Collections.sort(list, new Comparator<ModelApp>() {
            @Override
            public int compare(ModelApp o1, ModelApp o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Arms a one-shot broadcast to RelockReceiver at the current time plus delay milliseconds. The
     * cancel that comes first drops any earlier relock built from the same intent, so only the
     * newest deadline is kept. Example: a call with delay 30000, followed two seconds later by a
     * call with delay 5000, leaves a single alarm that fires five seconds after the second call.
     */
    public static void scheduleRelock(Context context, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(context, RelockReceiver.class);
        alarmintent.setAction("action_alarm_receiver");
        PendingIntent pending = PendingIntent.getBroadcast(context,0, alarmintent, 0);
        alarmManager.cancel(pending);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pending);
    }

    /** dir/name, or dir/n_name with the first n whose file does not exist yet. */
    private static String freePath(String dir, String name) {
        String path = dir + File.separator + name;
        // Example: dir "/a/Trip" with name "x.jpg.droidPro", where that file exists, tries
        // "/a/Trip/1_x.jpg.droidPro" next, then "2_x.jpg.droidPro", and returns the first path
        // with no file. The number goes in front of the whole name, so the suffixes that other
        // code looks for stay at the end.
        for (int n = 1; new File(path).exists(); n++)
            path = dir + File.separator + n + "_" + name;
        return path;
    }

    /**
     * Copies the bytes of inputFullPath to outputFullPath in 1024-byte chunks, and creates or
     * truncates the output file. It returns false when any exception is thrown and true otherwise.
     * That includes the case where the input file does not exist and nothing is written, so the
     * hide and restore code checks that the target exists before it deletes the source.
     */
    public static boolean copyFile(String inputFullPath, String outputFullPath) {
        try {
            File inputFile = new File(inputFullPath);
            if (inputFile.exists()) {
                InputStream in = new FileInputStream(inputFullPath);
                FileOutputStream out = new FileOutputStream(outputFullPath);
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 only at end of stream, and only the count it returns is
                    // written, so a short last chunk writes no stale bytes from the buffer.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // The finally block closes both streams whether the loop ends normally or
                    // throws. An exception still reaches the outer catch and becomes a false
                    // result.
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes visible media: the files at getOriginalPath() and their rows in AppMediaRepository.
     * A progress dialog runs during the work and the TaskCallback is called at the end. When items
     * are listed by bucket, mode 0 lists all media, mode 1 lists images, and any other value lists
     * videos.
     */
    public static final class DeleteMediaTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private TaskCallback callback;
        private ArrayList<ModelMedia> mediaList;
        private ArrayList<ModelAlbum> albums;
        private AppMediaRepository database;
        private ProgressDialog progressDialog;
        private boolean showProgress;
        private int mode;
        /**
         * deletedCount is written on the worker thread and read by onProgressUpdate on the UI
         * thread, so the dialog shows whatever value the field holds when the update runs.
         */
        private int deletedCount = 0;
        private int totalCount = 0;

        /**
         * mediaList and callback must be non-null: onPreExecute calls mediaList.size(), and
         * onPostExecute calls callback.onComplete().
         */
        public DeleteMediaTask(Activity activity, ArrayList<ModelMedia> mediaList, int mode, TaskCallback callback) {
            this.activity = activity;
            this.albums = null;
            this.mediaList = mediaList;
            this.callback = callback;
            this.database = AppMediaRepository.getInstance(activity);
            this.mode = mode;
            this.showProgress = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (albums != null) {
                if (mode == 0) {
                    for (ModelAlbum album : albums) {
                        totalCount += database.getMediaInBucket(album.getId()).size();
                    }
                } else if (mode == 1) {
                    for (ModelAlbum album : albums) {
                        totalCount += database.getImagesInBucket(album.getId()).size();
                    }
                } else {
                    for (ModelAlbum album : albums) {
                        totalCount += database.getVideosInBucket(album.getId()).size();
                    }
                }
            } else {
                // totalCount becomes the dialog maximum, so the bar is full once deletedCount
                // reaches the size of the list.
                totalCount = mediaList.size();
            }

            // The ProgressDialog uses the Activity as its context and is built here because
            // onPreExecute runs on the UI thread before doInBackground starts. With cancelable and
            // canceledOnTouchOutside set to false, the dialog stays up until onPostExecute
            // dismisses it.
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.deleting_media));
                progressDialog.setMax(totalCount);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_blue));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty albums list is treated the same as null, and the mediaList field is
            // deleted.
            if (albums != null && albums.size() > 0) {
                for (ModelAlbum album : albums) {
                    ArrayList<ModelMedia> mediaList = null;
                    if (mode == 0) {
                        mediaList = database.getMediaInBucket(album.getId());
                    } else if (mode == 1) {
                        mediaList = database.getImagesInBucket(album.getId());
                    } else {
                        mediaList = database.getVideosInBucket(album.getId());
                    }
                    if (mediaList != null) {
                        deleteMediaFiles(mediaList);
                    }

                }
            } else {
                deleteMediaFiles(mediaList);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(showProgress) {
                progressDialog.setProgress(deletedCount);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread after doInBackground returns. The dialog is
            // dismissed before onComplete(), so the callback runs after the dialog is gone.
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            callback.onComplete();
        }

        /**
         * Each item is counted before it is touched, so the first publish reports 1 and the last
         * reports the list size; three items publish 1, 2 and 3. Any exception from
         * publishProgress is caught, so it does not stop the deletion.
         */
        private void deleteMediaFiles(ArrayList<ModelMedia> mediaList){
            for (ModelMedia media : mediaList) {
                deletedCount++;
                try {
                    if(showProgress) {
                        publishProgress(deletedCount);
                    }
                } catch (Exception e) {}
                // The result of delete() is not checked, so the row is removed either way. Rows
                // are keyed by getMediaId(). When isVideo() is true the row goes through
                // deleteVideo, otherwise through deleteImage.
                File file = new File(media.getOriginalPath());
                file.delete();
                if(media.isVideo()){
                    database.deleteVideo(media.getMediaId());
                }
                else {
                    database.deleteImage(media.getMediaId());
                }
            }
        }
    }

    /**
     * Deletes hidden media: the file at getHiddenPath(), its thumbnail and its row in AppDatabase.
     * When albums are given, the items of each album that match mode are removed, and then the
     * album row and its folder. Mode 0 selects all media, 1 photos, and any other value videos.
     */
    public static final class DeleteAlbumsTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private TaskCallback callback;
        private ArrayList<ModelMedia> mediaList;
        private ArrayList<ModelAlbum> albums;
        private AppDatabase database;
        private ProgressDialog progressDialog;
        private boolean showProgress;
        private int mode;
        private int deletedCount = 0;
        private int totalCount = 0;

        public DeleteAlbumsTask(Activity activity, ArrayList<ModelMedia> mediaList, ArrayList<ModelAlbum> albums, int mode, TaskCallback callback) {
            this.activity = activity;
            this.albums = albums;
            this.mediaList = mediaList;
            this.callback = callback;
            this.database = AppDatabase.getInstance(activity);
            this.mode = mode;
            this.showProgress = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The count uses the same AppDatabase album queries as doInBackground, so the dialog
            // maximum equals the number of items processed as long as the store does not change
            // between the two calls.
            if (albums != null) {
                if (mode == 0) {
                    for (ModelAlbum album : albums) {
                        totalCount += database.getMediaOfAlbum(album.getId()).size();
                    }
                } else if (mode == 1) {
                    for (ModelAlbum album : albums) {
                        totalCount += database.getPhotosOfAlbum(album.getId()).size();
                    }
                } else {
                    for (ModelAlbum album : albums) {
                        totalCount += database.getVideosOfAlbum(album.getId()).size();
                    }
                }
            } else {
                totalCount = mediaList.size();
            }
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.deleting_media));
                progressDialog.setMax(totalCount);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_blue));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty albums list is treated the same as null, and the passed mediaList is
            // deleted instead.
            if (albums != null && albums.size() > 0) {
                for (ModelAlbum album : albums) {
                    ArrayList<ModelMedia> mediaList = null;
                    if (mode == 0) {
                        mediaList = database.getMediaOfAlbum(album.getId());
                    } else if (mode == 1) {
                        mediaList = database.getPhotosOfAlbum(album.getId());
                    } else {
                        mediaList = database.getVideosOfAlbum(album.getId());
                    }
                    // The album row and folder are removed only when the query returned a list. A
                    // null list leaves that album as it was.
                    if (mediaList != null) {
                        deleteMedia(mediaList);
                        database.deleteAlbum(album.getId());
                        File directory = new File(album.getPath());    //delete directory too
                        // File.delete() removes a directory only when it is empty. Any file still
                        // inside, such as items of the type that mode left out, keeps the folder
                        // on disk.
                        directory.delete();
                    }
                }
            } else {
                deleteMedia(mediaList);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(showProgress) {
                progressDialog.setProgress(deletedCount);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            callback.onComplete();
        }

        /**
         * For each item, the hidden file goes first, then the row, then the thumbnail. No delete
         * result is checked, so an item whose file is already missing still loses its row.
         */
        private void deleteMedia(ArrayList<ModelMedia> mediaList) {
            for (ModelMedia media : mediaList) {
                deletedCount++;
                try {
                    if(showProgress) {
                        publishProgress(deletedCount);
                    }
                } catch (Exception e) {}
                // getHiddenPath() is the hidden file path, and its thumbnail sits beside it with the
                // ".droidPro_Thumb" suffix written by the hide tasks.
                File file = new File(media.getHiddenPath());
                file.delete();
                database.deleteMedia(media.getMediaId());
                File thumb = new File(media.getHiddenPath() + ".droidPro_Thumb");    //delete thumbnail
                thumb.delete();
            }
        }
    }

    /**
     * Reassigns items to another album in the database only; files stay where they are. The album
     * id is stored through setAlbumId, as the hide tasks do.
     */
    public static final class MoveToAlbumTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private TaskCallback callback;
        private ArrayList<ModelMedia> mediaList;
        private ModelAlbum album;
        private AppDatabase database;
        private ProgressDialog progressDialog;
        private int progress=0, total=0;

        /**
         * mediaList, album and callback must be non-null. onPreExecute reads the list size, each
         * item reads album.getId(), and onPostExecute calls the callback.
         */
        public MoveToAlbumTask(Activity activity, ArrayList<ModelMedia> mediaList, ModelAlbum album, TaskCallback callback) {
            this.activity = activity;
            this.mediaList = mediaList;
            this.album = album;
            this.callback = callback;
            this.database = AppDatabase.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // total is the dialog maximum. Each item raises progress by one before it is written.
            total = mediaList.size();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMax(total);
            progressDialog.setMessage(activity.getString(R.string.hiding_media));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_blue));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The ModelMedia objects in the caller's list are changed in place, so the caller sees
            // the new album id once the task ends. updateMedia writes each item back one at a
            // time.
            for (ModelMedia media : mediaList) {
                progress++;
                try {
                    publishProgress(progress);
                } catch (Exception e) {}

                media.setAlbumId(album.getId());
                database.updateMedia(media);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            callback.onComplete();
        }
    }

    /**
     * Sorts albums in place by getName(), ignoring case, with the same rules as sortAppsByName. A
     * null name throws NullPointerException.
     */
    public static void sortAlbumsByName( ArrayList<ModelAlbum> list){
        Collections.sort(list, new Comparator<ModelAlbum>() {
            @Override
            public int compare(ModelAlbum o1, ModelAlbum o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Hides a list of items into one named album. onPreExecute makes the album folder and finds or
     * creates the album row, and doInBackground moves each item into that folder and moves its row
     * into AppDatabase. An albumId of -1 or 0 means the caller has no id. In that case an album
     * already stored under the same name is reused, and otherwise a row is inserted with a random
     * long id.
     */
    public static final class HideAlbumTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private TaskCallback callback;
        private String albumName;
        private long albumId;
        private ArrayList<ModelMedia> mediaList;
        private AppDatabase database;
        private AppMediaRepository mediaDatabase;
        private ProgressDialog progressDialog;
        /**
         * storageDirName is set in onPreExecute, and doInBackground uses it as the folder that
         * receives every moved file.
         */
        private String storageDirName=null;
        private boolean showProgress;
        private int progress=0, total;
        /**
         * The "storage" setting, parsed as an int with default "1", is passed to
         * AppEnvironment.getAppDirectory to choose the base folder. A setting that is not a number
         * makes the constructor throw NumberFormatException.
         */
        private int storage;

        public HideAlbumTask(Activity activity, long albumId, String albumName, ArrayList<ModelMedia> mediaList, TaskCallback callback) {
            this.activity = activity;
            this.mediaList = mediaList;
            this.albumId = albumId;
            this.albumName = albumName;
            this.database = AppDatabase.getInstance(activity);
            this.mediaDatabase = AppMediaRepository.getInstance(activity);
            this.callback = callback;
            this.showProgress = true;
            this.storage = Integer.parseInt(SettingsStore.getString(activity, "storage", "1"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // creating app directory
            File dir = new File(AppEnvironment.getAppDirectory(storage), albumName);
            // mkdirs also creates any missing parent folders. Its result is not checked here.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            ModelAlbum album = new ModelAlbum();
            storageDirName = dir.getAbsolutePath();
            album.setPath(storageDirName);
            album.setName(albumName);
            album.setMode(storage);
            // Example: with albumId 0 and "Trip" already stored, the stored id is used. With an
            // unknown "Trip", a new random id is drawn and a row with path, name and storage mode
            // is inserted. Any other albumId is used as given, and no album row is written here.
            if (albumId == -1 || albumId == 0) {
                if (database.albumNameExists(albumName)) {
                    albumId = database.getAlbumIdByName(albumName);
                    album.setId(albumId);
                }else {
                    albumId = (new Random()).nextLong();
                    album.setId(albumId);
                    database.insertAlbum(album);
                }
            }

            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                // total is set only inside this block. The constructor sets showProgress to true
                // and nothing in this class changes it, so total is filled before doInBackground
                // runs.
                total = mediaList.size();
                progressDialog.setMax(total);
                progressDialog.setMessage(activity.getString(R.string.hiding_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_blue));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The inner for loop adds one to progress for each item, success or failure, so one
            // pass brings progress to total, the size of mediaList, and the while loop ends. The
            // locals copy the fields that pass reads.
            while(progress < total) {
                if (albumName != null && albumId != -1) {
                    Activity act = activity;
                    ArrayList<ModelMedia> list = mediaList;
                    long id = albumId;
                    String path = storageDirName;
                    {
                        for (ModelMedia media : list) {
                            progress++;
                            try {
                                publishProgress(progress);
                            } catch (Exception e) {
                            }
                            File oldFile = new File(media.getOriginalPath());
                            File newFile = null;
                            String mediaPath = null;
                            // Videos are stored as "<getDisplayName()>.droidProV"
                            // and get no thumbnail. All others are stored as ".droidPro" with a
                            // PNG thumbnail beside them ending in ".droidPro_Thumb".
                            // DeleteAlbumsTask and restoreMedia rely on that suffix. A name the
                            // album already holds gets a number in front, so no file is overwritten.
                            if (media.video) {
                                mediaPath = path + File.separator + media.getDisplayName() + ".droidProV";
                                newFile = new File(mediaPath);
                            } else {
                                mediaPath = path + File.separator + media.getDisplayName() + ".droidPro";
                                newFile = new File(mediaPath);
                            }
                            // Example: path "/a/Trip" with getDisplayName() "x.jpg" gives
                            // "/a/Trip/x.jpg.droidPro", or "/a/Trip/1_x.jpg.droidPro" when that
                            // name is taken. The thumbnail is then named from that final path.
                            mediaPath = freePath(path, newFile.getName());
                            newFile = new File(mediaPath);
                            if (!media.isVideo()) {        // creating thumbnail
                                try {
                                    // The thumbnail is read through getMediaId() before the
                                    // source is moved. PNG is lossless, so the quality value 100
                                    // has no effect.
                                    Bitmap thumbnail = BitmapLoader.getThumbnail(act, media.getMediaId(), act.getResources().getInteger(R.integer.max_size_thumb));
                                    // A null thumbnail means no thumbnail file is written. Write
                                    // errors are swallowed too, so the item is still moved without
                                    // a thumbnail.
                                    if (thumbnail != null) {
                                        File thumbnailFile = new File(mediaPath + ".droidPro_Thumb");
                                        FileOutputStream out = null;
                                        try {
                                            out = new FileOutputStream(thumbnailFile);
                                            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                            out.close();
                                        } catch (FileNotFoundException e) {
                                        } catch (IOException e) {
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // renameTo is tried first, and it succeeds only within one
                                // filesystem. When it fails, the bytes are copied, and the source
                                // is deleted only after the copy exists, so a failed copy leaves
                                // the original file in place and the rows unchanged.
                                boolean renamed = oldFile.renameTo(newFile);
                                if (!renamed) {
                                    if (copyFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath())) {
                                        if (newFile.exists()) {
                                            oldFile.delete();
                                            renamed = true;
                                        }
                                    }
                                }
                                if (renamed) {            //change info in database
                                    // restoreMedia, DeleteAlbumsTask and ExportMediaTask read
                                    // getHiddenPath() as the hidden file location. Type 2 marks
                                    // ".droidProV" items and 1 marks the others.
                                    media.setAlbumId(id);
                                    media.setHiddenPath(mediaPath);
                                    // In both branches, the repository row is removed by
                                    // getMediaId() before the item is inserted into AppDatabase
                                    // with its new album id, hidden path and type.
                                    if (media.video) {
                                        media.setType(2);
                                        mediaDatabase.deleteVideo(media.getMediaId());
                                        database.insertMedia(media);
                                    } else {
                                        media.setType(1);
                                        mediaDatabase.deleteImage(media.getMediaId());
                                        database.insertMedia(media);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(showProgress) {
                progressDialog.setProgress(progress);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed without a showProgress check, which depends on showProgress
            // being true so that onPreExecute has created it.
            progressDialog.dismiss();
            callback.onComplete();
        }
    }

    /**
     * Hides the given items into one album named by the first item's getAlbumName(). That album
     * uses the first item's getAlbumId() unless an album with the same name is already stored.
     * Every item goes into that one folder, whatever its own album fields hold.
     */
    public static final class HideMediaTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private TaskCallback callback;
        private String albumName, albumPath=null;
        private long albumId;
        private ArrayList<ModelMedia> mediaList;
        private ArrayList<ModelAlbum> albums;
        private AppDatabase database;
        private AppMediaRepository mediaDatabase;
        private ProgressDialog progressDialog;
        private boolean showProgress;
        private int mode, progress=0, total=0;
        private File albumDir = null;
        /**
         * The "storage" setting, parsed as in HideAlbumTask, picks the base folder through
         * AppEnvironment.getAppDirectory. A value that is not a number throws in the constructor.
         */
        int storage;

        public HideMediaTask(Activity activity, ArrayList<ModelMedia> mediaList, TaskCallback callback) {
            this.activity = activity;
            this.mediaList = mediaList;
            this.database = AppDatabase.getInstance(activity);
            this.mediaDatabase = AppMediaRepository.getInstance(activity);
            this.callback = callback;
            this.albums = null;
            this.mode = -1;
            this.showProgress = true;
            this.storage = Integer.parseInt(SettingsStore.getString(activity, "storage", "1"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (albums != null) {
                if (mode == 0) {
                    for (ModelAlbum album : albums) {
                        total += mediaDatabase.getMediaInBucket(album.getId()).size();
                    }
                } else if (mode == 1) {
                    for (ModelAlbum album : albums) {
                        total += mediaDatabase.getImagesInBucket(album.getId()).size();
                    }
                } else {
                    for (ModelAlbum album : albums) {
                        total += mediaDatabase.getVideosInBucket(album.getId()).size();
                    }
                }
            } else {
                // total is both the dialog maximum and the loop bound in doInBackground. With a
                // null mediaList, size() throws here.
                total = mediaList.size();
            }

            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMax(total);
                progressDialog.setMessage(activity.getString(R.string.hiding_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_blue));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            // With an empty list, total is 0, so the loop in doInBackground never runs, and
            // albumId, albumName and albumPath can stay unset without harm.
            if (mediaList != null && mediaList.size() > 0) {
                albumId = mediaList.get(0).getAlbumId();
                albumName = mediaList.get(0).getAlbumName();

                // creating app directory
                albumDir = new File(AppEnvironment.getAppDirectory(storage), albumName);
                albumPath = albumDir.getAbsolutePath();
                ModelAlbum album = new ModelAlbum();
                album.setName(albumName);
                album.setPath(albumPath);
                album.setMode(storage);
                album.setId(albumId);

                // Example: if the "Trip" folder is missing and mkdirs creates it, a row is
                // inserted with the first item's album id. If the folder exists and the name is
                // stored, albumId switches to the stored id. If the folder exists with no row, a
                // row is inserted. If mkdirs fails, no row is written, and albumPath still names
                // the missing folder.
                if (!albumDir.exists()) {
                    if (albumDir.mkdirs())
                        database.insertAlbum(album);
                }else {
                    if(!database.albumNameExists(albumName))
                        database.insertAlbum(album);
                    else
                        albumId = database.getAlbumIdByName(albumName);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // hideMediaList adds one to progress for each item, moved or not, so one pass over
            // mediaList brings progress to total and the while loop ends.
            while(progress < total) {
                if (albums != null && albums.size() > 0) {
                    for (ModelAlbum album : albums) {
                        ArrayList<ModelMedia> mediaList = null;
                        albumId = album.getId();
                        albumName = album.getName();

                        // creating app directory
                        albumDir = new File(AppEnvironment.getAppDirectory(storage), album.getName());
                        albumPath = albumDir.getAbsolutePath();
                        album.setPath(albumPath);
                        album.setMode(storage);

                        if (!albumDir.exists()) {
                            if (albumDir.mkdirs()) {
                                database.insertAlbum(album);
                            }
                        }else {
                            if(!database.albumNameExists(albumName)) {
                                database.insertAlbum(album);
                            }
                        }

                        if (mode == 0) {
                            mediaList = mediaDatabase.getMediaInBucket(album.getId());
                        } else if (mode == 1) {
                            mediaList = mediaDatabase.getImagesInBucket(album.getId());
                        } else {
                            mediaList = mediaDatabase.getVideosInBucket(album.getId());
                        }

                        if (mediaList != null && mediaList.size() > 0) {
                            hideMediaList(activity, mediaList, albumId, albumPath);
                        }
                    }
                } else {
                    if (mediaList != null && mediaList.size() > 0) {
                        hideMediaList(activity, mediaList, albumId, albumPath);
                    }
                }
            }
            return null;
        }

        /**
         * The parameters shadow the fields of the same names, so the item list, album id and
         * target folder come from the arguments. A thumbnail failure is swallowed, but an
         * exception from the rename, copy or database steps is not caught here and ends
         * doInBackground.
         */
        private void hideMediaList(Activity activity, ArrayList<ModelMedia> mediaList, long albumId, String path) {
            for(ModelMedia media : mediaList){
                progress++;
                try {
                    if(showProgress) {
                        publishProgress(progress);
                    }
                } catch (Exception e) {}
                File oldFile = new File(media.getOriginalPath());
                File newFile = null;
                String mediaPath = null;
                if(media.video) {
                    mediaPath = path + File.separator + media.getDisplayName() + ".droidProV";
                    newFile = new File(mediaPath);
                }
                else {
                    mediaPath = path + File.separator + media.getDisplayName() + ".droidPro";
                    newFile = new File(mediaPath);
                }
                // A name the album already holds gets a number in front, so no file is overwritten.
                mediaPath = freePath(path, newFile.getName());
                newFile = new File(mediaPath);
                if(!media.isVideo()) {        // creating thumbnail
                    try {
                        Bitmap thumbnail = BitmapLoader.getThumbnail(activity, media.getMediaId(), activity.getResources().getInteger(R.integer.max_size_thumb));
                        if(thumbnail != null) {
                            File thumbnailFile = new File(mediaPath + ".droidPro_Thumb");
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(thumbnailFile);
                                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // If the rename fails, the file is copied, and the source is deleted only after
                // the copy exists. If the copy also fails, renamed stays false and the item keeps
                // its file and its repository row.
                boolean renamed = oldFile.renameTo(newFile);
                if(!renamed){
                    if (copyFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath())){
                        if (newFile.exists()) {
                            oldFile.delete();
                            renamed = true;
                        }
                    }
                }
                // Only a moved file changes the stores. setType marks 2 for videos and 1
                // otherwise, the row is added to AppDatabase, and then the row with the same id is
                // removed from AppMediaRepository.
                if(renamed){            //change info in database
                    media.setAlbumId(albumId);
                    media.setHiddenPath(mediaPath);
                    if(media.video) {
                        media.setType(2);
                        database.insertMedia(media);
                        mediaDatabase.deleteVideo(media.getMediaId());
                    }
                    else {
                        media.setType(1);
                        database.insertMedia(media);
                        mediaDatabase.deleteImage(media.getMediaId());
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(showProgress) {
                progressDialog.setProgress(progress);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            callback.onComplete();
        }
    }

    /**
     * Restores hidden items to their original paths and moves their rows from AppDatabase back to
     * AppMediaRepository. When albums are given, each album's items selected by mode are restored,
     * and the album row and folder are removed once the folder is empty.
     */
    public static final class UnhideMediaTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private TaskCallback callback;
        private ArrayList<ModelMedia> mediaList;
        private ArrayList<ModelAlbum> albums;
        private AppDatabase database;
        private AppMediaRepository mediaDatabase;
        private ProgressDialog progressDialog;
        private boolean showProgress;
        /**
         * progress holds the total item count and becomes the dialog maximum. progressCount counts
         * the items handled so far and drives the bar.
         */
        private int mode, progress=0;
        private String destination = null;
        private int progressCount=0;

        /**
         * albums may be null, and then mediaList must be non-null, because onPreExecute calls
         * mediaList.size().
         */
        public UnhideMediaTask(Activity activity, ArrayList<ModelMedia> mediaList, ArrayList<ModelAlbum> albums, int mode, TaskCallback callback) {
            this.callback = callback;
            this.activity = activity;
            this.albums = albums;
            this.mediaList = mediaList;
            this.database = AppDatabase.getInstance(activity);
            this.mediaDatabase = AppMediaRepository.getInstance(activity);
            this.mode = mode;
            this.showProgress = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (albums != null) {
                if (mode == 0) {
                    for (ModelAlbum album : albums) {
                        progress += database.getMediaOfAlbum(album.getId()).size();
                    }
                } else if (mode == 1) {
                    for (ModelAlbum album : albums) {
                        progress += database.getPhotosOfAlbum(album.getId()).size();
                    }
                } else {
                    for (ModelAlbum album : albums) {
                        progress += database.getVideosOfAlbum(album.getId()).size();
                    }
                }
            } else {
                // Example: a five-item list sets the dialog maximum to 5, and restoreMedia then
                // publishes 1 to 5.
                progress = mediaList.size();
            }

            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMax(progress);
                progressDialog.setMessage(activity.getString(R.string.unhiding_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_blue));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            // Only the first item picks the folder, and destination is used only to create it.
            // Each item is still restored to its own getOriginalPath().
            if (mediaList != null && mediaList.size() > 0) {
                String oldPath = mediaList.get(0).getOriginalPath();
                String displayName = mediaList.get(0).getDisplayName();
                try {
                    // Strips the getDisplayName() value out of the original path to get the restore
                    // folder. Example: getOriginalPath() "/storage/emulated/0/DCIM/a.jpg" with
                    // getDisplayName() "a.jpg" gives "/storage/emulated/0/DCIM/". replace() removes
                    // every occurrence, so a folder whose name contains the same text is cut as
                    // well.
                    if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(displayName) && oldPath.indexOf(displayName) != -1) {
                        destination = oldPath.replace(displayName, "");
                    } else {
                        destination = activity.getString(R.string.photos);
                    }
                    File file = new File(destination);
                    file.mkdirs();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The mediaList field is replaced for each album, so after the loop it holds the last
            // album's list.
            if (albums != null && albums.size() > 0) {
                for (ModelAlbum album : albums) {
                    if (mode == 0) {
                        mediaList = database.getMediaOfAlbum(album.getId());
                    } else if (mode == 1) {
                        mediaList = database.getPhotosOfAlbum(album.getId());
                    } else {
                        mediaList = database.getVideosOfAlbum(album.getId());
                    }
                    if (mediaList != null && mediaList.size() > 0) {
                        // Each album computes its restore folder again from its first item, using
                        // the same rule as onPreExecute, and creates it before restoring.
                        String oldPath = mediaList.get(0).getOriginalPath();
                        String displayName = mediaList.get(0).getDisplayName();
                        if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(displayName) && oldPath.indexOf(displayName) != -1) {
                            destination = oldPath.replace(displayName, "");
                        } else {
                            destination = activity.getString(R.string.photos);
                        }
                        File file = new File(destination);
                        file.mkdirs();
                    }
                    if (mediaList != null) {
                        restoreMedia(mediaList);
                        File albumFile = new File(album.getPath());
                        // listFiles() returns null for a path that is not a readable directory,
                        // and the album is then kept. An empty array means every file, thumbnails
                        // included, has left, and only then are the row and folder removed.
                        // Example: one photo whose restore fails stays along with its thumbnail,
                        // so the array has two entries and the album remains.
                        if (albumFile.listFiles() != null && albumFile.listFiles().length == 0) {
                            database.deleteAlbum(album.getId());
                            albumFile.delete();
                        }
                    }
                }
            } else {
                restoreMedia(mediaList);
            }

            return null;
        }

        /**
         * Runs on the worker thread. Each item is counted before the move, so the bar advances
         * even for items that fail to restore.
         */
        private void restoreMedia(ArrayList<ModelMedia> mediaList) {
            for(ModelMedia media : mediaList){
                progressCount++;
                try {
                    if(showProgress) {
                        publishProgress(progressCount);
                    }
                } catch (Exception e) {}
                // getOriginalPath() holds the original location and getHiddenPath() the hidden copy, as
                // recorded by the hide tasks.
                File newFile = new File(media.getOriginalPath());                                        //the original path
                File oldFile = new File(media.getHiddenPath());
                File thumb = new File(media.getHiddenPath() + ".droidPro_Thumb");
                // A successful rename moves the hidden file back, leaving only the thumbnail to
                // delete. If the rename fails, the copy path deletes the hidden file and the
                // thumbnail only once the original path exists. A failed copy leaves the hidden
                // file, the thumbnail and the AppDatabase row untouched.
                boolean renamed = oldFile.renameTo(newFile);
                if(!renamed){
                    if (copyFile(media.getHiddenPath(), media.getOriginalPath())) {
                        if (newFile.exists()) {
                            oldFile.delete();       //delete original file and thumb
                            thumb.delete();
                            renamed = true;
                        }
                    }
                }else{
                    thumb.delete();
                }
                // The row moves back: it is removed from AppDatabase and reinserted into
                // AppMediaRepository at the original path with the same video flag.
                if(renamed){            //change info in database
                    database.deleteMedia(media.getMediaId());
                    if(media.video)
                        mediaDatabase.insertMedia(media.getDisplayName(), media.getOriginalPath(), media.getDate(), true);
                    else
                        mediaDatabase.insertMedia(media.getDisplayName(), media.getOriginalPath(), media.getDate(), false);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(showProgress) {
                progressDialog.setProgress(progressCount);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            callback.onComplete();
        }
    }

    /**
     * Shares file URIs built from getOriginalPath() of the listed items, without copying them.
     */
    public static final class ShareMediaTask extends AsyncTask<Void, Void, Void> {

        private Activity activity;
        /**
         * uris is filled on the worker thread and read in onPostExecute on the UI thread, which
         * runs only after doInBackground has returned.
         */
        private ArrayList<Uri> uris = new ArrayList<>();
        private ProgressDialog progressDialog;
        private ArrayList<ModelMedia> mediaList;
        private ArrayList<ModelAlbum> albums;
        private int mode;
        private AppMediaRepository mediaDatabase;

        public ShareMediaTask(Activity activity, ArrayList<ModelMedia> mediaList, int mode) {
            this.activity = activity;
            this.albums = null;
            this.mediaList = mediaList;
            this.mode = mode;
            this.mediaDatabase = AppMediaRepository.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog.show gives a spinner with no title and no count. onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading_photo));
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (albums != null) {
                for (ModelAlbum album : albums) {
                    ArrayList<ModelMedia> mediaList = null;
                    if (mode == 0) {
                        mediaList = mediaDatabase.getMediaInBucket(album.getId());
                    } else if (mode == 1) {
                        mediaList = mediaDatabase.getImagesInBucket(album.getId());
                    } else if (mode == 2) {
                        mediaList = mediaDatabase.getVideosInBucket(album.getId());
                    }
                    if (mediaList != null && mediaList.size() > 0) {
                        for (ModelMedia media : mediaList) {
                            Uri uri = Uri.fromFile(new File(media.getOriginalPath()));
                            uris.add(uri);
                        }
                    }
                }
            } else {
                // When albums is null, mediaList must be non-null. Each item's original path
                // becomes a file URI.
                for (ModelMedia media : mediaList) {
                    Uri uri = Uri.fromFile(new File(media.getOriginalPath()));
                    uris.add(uri);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if(uris.size() == 1){
                shareSingleMedia(activity, uris.get(0));
            }else{
                shareMultipleMedia(activity, uris);
            }
        }
    }

    /**
     * Copies hidden files into the external cache under their getDisplayName() names, then shares the
     * copies.
     */
    public static final class ExportMediaTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private ArrayList<Uri> uris = new ArrayList<>();
        private File cacheDir = null;
        private Activity activity;
        private ArrayList<ModelMedia> mediaList;
        private ArrayList<ModelAlbum> albums;
        private AppDatabase database;
        private int mode;

        /**
         * With albums null, the given mediaList is exported. Otherwise each album's items selected
         * by mode are exported and mediaList is not read.
         */
        public ExportMediaTask(Activity activity, ArrayList<ModelAlbum> albums, ArrayList<ModelMedia> mediaList, int mode) {
            this.activity = activity;
            this.albums = albums;
            this.mediaList = mediaList;
            this.mode = mode;
            this.database = AppDatabase.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // getExternalCacheDir is the app's own folder on external storage. Its files are
            // removed when the app is uninstalled.
            cacheDir = activity.getExternalCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading_photo));
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (albums == null) {
                for (ModelMedia media : mediaList) {
                    // The copy is named by getDisplayName() inside the external cache folder. The
                    // share helpers read the extension from this name, not from the hidden
                    // ".droidPro" name. A name already sent gets a number in front, so two items
                    // with the same getDisplayName() value go as two files.
                    String path = cacheDir.getAbsolutePath() + File.separator + media.getDisplayName();
                    // Example: three items named "a.jpg" become "a.jpg", "1_a.jpg" and "2_a.jpg"
                    // in the cache folder. Only URIs from this run are checked, and copyFile
                    // truncates its output, so a file of the same name left by an earlier export
                    // is overwritten.
                    for (int n = 1; uris.contains(Uri.fromFile(new File(path))); n++)
                        path = cacheDir.getAbsolutePath() + File.separator + n + "_" + media.getDisplayName();
                    // A copy that returns false is left out of the share list, so the chooser
                    // receives only the files that were copied.
                    if (copyFile(media.getHiddenPath(), path)) {
                        Uri uri = Uri.fromFile(new File(path));
                        uris.add(uri);
                    }
                }
                return null;
            }

            for (ModelAlbum album : albums) {
                ArrayList<ModelMedia> allMedia = null;
                // A mode other than 0, 1 or 2 leaves allMedia null, and that album adds nothing.
                if (mode == 0) {
                    allMedia = database.getMediaOfAlbum(album.getId());
                } else if (mode == 1) {
                    allMedia = database.getPhotosOfAlbum(album.getId());
                } else if (mode == 2) {
                    allMedia = database.getVideosOfAlbum(album.getId());
                }
                if (allMedia != null && allMedia.size() > 0) {
                    for (ModelMedia media : allMedia) {
                        String path = cacheDir.getAbsolutePath() + File.separator + media.getDisplayName();
                        for (int n = 1; uris.contains(Uri.fromFile(new File(path))); n++)
                            path = cacheDir.getAbsolutePath() + File.separator + n + "_" + media.getDisplayName();
                        if (copyFile(media.getHiddenPath(), path)) {
                            Uri uri = Uri.fromFile(new File(path));
                            uris.add(uri);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            // The split matches ShareMediaTask: one copy goes through shareSingleMedia, and any
            // other count goes through shareMultipleMedia.
            if(uris.size() == 1){
                shareSingleMedia(activity, uris.get(0));
            }else{
                shareMultipleMedia(activity, uris);
            }
        }
    }

    public static void shareSingleMedia(Activity activity, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        String path = uri.toString();
        if(isImageFile(path)){
            intent.setType("image/*");
        }else if(isVideoFile(path)){
            intent.setType("video/*");
        }

        Intent chooser = Intent.createChooser(intent, activity.getResources().getText(R.string.share));
        activity.startActivityForResult(chooser, 10);
    }

    public static void shareMultipleMedia(Activity activity, ArrayList<Uri> uris) {
        boolean hasPhoto = false, hasVideo = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        for(Uri uri : uris){
            String path = uri.toString();
            if(isImageFile(path)){
                hasPhoto = true;
            }
            if(isVideoFile(path)){
                hasVideo = true;
            }
        }
        if(hasPhoto && !hasVideo){
            intent.setType("image/*");
        }else if(!hasPhoto && hasVideo){
            intent.setType("video/*");
        }else{
            intent.setType("*/*");
        }

        Intent chooser = Intent.createChooser(intent, activity.getResources().getText(R.string.share));
        activity.startActivityForResult(chooser, 10);
    }

    private static boolean isVideoFile(String path) {
        boolean isVideo = false;
        try {
            String extension = "";
            if (!TextUtils.isEmpty(path)) {
                extension = path.substring(path.lastIndexOf("."), path.length());
                if (extension.equalsIgnoreCase(".3gp") || extension.equalsIgnoreCase(".mp4") ||
                        extension.equalsIgnoreCase(".webm") || extension.equalsIgnoreCase(".mkv") ||
                        extension.equalsIgnoreCase(".mov")) {
                    isVideo = true;
                }
            }
        } catch (Exception e) { }
        return isVideo;
    }

    /**
     * Follows the same extension rule as isVideoFile, checking the six image extensions. A hidden
     * name ending in ".droidPro" matches neither list, which is why export shares copies named by
     * getDisplayName().
     */
    private static boolean isImageFile(String path) {
        boolean isImage = false;
        try {
            String extension = "";
            if (!TextUtils.isEmpty(path)) {
                extension = path.substring(path.lastIndexOf("."), path.length());
                if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg") ||
                        extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".bmp") ||
                        extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".webp")) {
                    isImage = true;
                }
            }
        } catch (Exception e) { }
        return isImage;
    }
}
