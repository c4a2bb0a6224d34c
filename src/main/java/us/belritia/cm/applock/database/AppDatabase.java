/*
 * Keeps the app-lock data in one SQLite file opened through a singleton: locked apps, fake-cover
 * apps, key/value profile settings, and a vault of albums and media rows. getInstance must run
 * first because it opens the writable database and stores it in the static field that every static
 * helper reads; before that, those helpers throw NullPointerException. Readers open a cursor, map
 * its columns onto model objects and close it in a finally block through closeCursor. Album
 * listings are built from media queries: totals come from per-type counts and covers from the
 * newest photo and video rows of each album.
 */
package us.belritia.cm.applock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cm.applock.model.ModelMediaOfAlbum;

/**
 * Holds one instance method, findAlbums, next to many static helpers. All of them read the static
 * database, so the instance matters only for opening it.
 */
public class AppDatabase {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile AppDatabase instance = null;
    public boolean initialized = false;
    /**
     * Static and shared by every helper. Only the constructor sets it, so it stays null until the
     * first getInstance call.
     */
    public static SQLiteDatabase database;

    private AppDatabase(Context ctx) {
        // getWritableDatabase creates the file on first use and runs onCreate or onUpgrade on the
        // calling thread, so the first getInstance call can block on disk work.
        database = new OpenHelper(ctx, "cmapplock.db")
                .getWritableDatabase();
    }

    /**
     * Only the Context of the first call is used; later calls return the same object and ignore
     * their argument. The outer null check skips the lock once the instance exists. The inner
     * check stops two threads that both passed the outer check from opening the database twice.
     */
    public static AppDatabase getInstance(Context ctx) {
        if (instance == null) {
            synchronized(AppDatabase.class) {
                if (instance == null)
                    instance = new AppDatabase(ctx);
            }
        }
        return instance;
    }

    /**
     * Holds the schema at version 5. SQLiteOpenHelper compares this number with the one stored in
     * the file to choose between onCreate, onUpgrade or neither.
     */
    public final class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context ctx, String name) {
            // A null cursor factory gives the default cursors. Raising the version makes onUpgrade
            // run on existing installs, so any new table must be added there as well as in
            // onCreate.
            super(ctx, name, null, 5);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // The locked-app table and the fake-cover table share one layout of name and package
            // columns, and their lookups and deletes are keyed on package.
            StringBuilder lockedAppsTable = new StringBuilder();
            lockedAppsTable.append("  CREATE TABLE IF NOT EXISTS cmapplockTb ( ");
            lockedAppsTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
            lockedAppsTable.append("name TEXT, ");
            lockedAppsTable.append("package TEXT ");
            lockedAppsTable.append(")  ");
            db.execSQL(lockedAppsTable.toString());
            StringBuilder profileTable = new StringBuilder();

            // Profile rows hold settings as key/value text. Nothing in this class writes the type
            // column, and key has no unique constraint, so repeated putProfile calls leave several
            // rows for one key.
            profileTable.append(" CREATE TABLE IF NOT EXISTS tbProfile (");
            profileTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
            profileTable.append("key TEXT, ");
            profileTable.append("value TEXT, ");
            profileTable.append("type INTEGER");
            profileTable.append(")  ");
            db.execSQL(profileTable.toString());

            StringBuilder fakeCoverAppsTable = new StringBuilder();
            fakeCoverAppsTable.append("  CREATE TABLE IF NOT EXISTS fakecoverappsTb ( ");
            fakeCoverAppsTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
            fakeCoverAppsTable.append("name TEXT, ");
            fakeCoverAppsTable.append("package TEXT ");
            fakeCoverAppsTable.append(")  ");
            db.execSQL(fakeCoverAppsTable.toString());

            StringBuilder album = new StringBuilder();
            album.append(" CREATE TABLE IF NOT EXISTS tbAlbum (");
            album.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            // Albums carry their own _id_album besides the autoincrement _id, and every album and
            // media query here filters on _id_album, not on _id. In SQLite a declared type of LONG
            // gives the column numeric affinity.
            album.append("_id_album LONG, ");
            album.append("name_album TEXT, ");
            album.append("path_album TEXT, ");
            album.append("type_storage INTEGER ");
            album.append(")  ");
            db.execSQL(album.toString());

            StringBuilder media = new StringBuilder();
            media.append(" CREATE TABLE IF NOT EXISTS tbMedia (");
            media.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            // A media row points to its album through _id_album. Every query below treats
            // type_media 1 as a photo and 2 as a video, and date is text, so date DESC orders by
            // string comparison.
            media.append("_id_media LONG, ");
            media.append("_id_album LONG, ");
            media.append("path_media_stock TEXT, ");
            media.append("path_media_hidden TEXT, ");
            media.append("name_media TEXT, ");
            media.append("type_media INTEGER, ");
            media.append("date TEXT, ");
            media.append("type_storage INTEGER");
            media.append("  )  ");
            db.execSQL(media.toString());
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an upgrade from version 4 changes anything: it adds the album and media tables
            // with the same definitions as onCreate. IF NOT EXISTS keeps this harmless if the
            // tables are already there, and from any other old version no statement runs.
            if (oldVersion == 4) {
                StringBuilder album = new StringBuilder();
                album.append(" CREATE TABLE IF NOT EXISTS tbAlbum (");
                album.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
                album.append("_id_album LONG, ");
                album.append("name_album TEXT, ");
                album.append("path_album TEXT, ");
                album.append("type_storage INTEGER ");
                album.append(")  ");
                db.execSQL(album.toString());

                StringBuilder media = new StringBuilder();
                media.append(" CREATE TABLE IF NOT EXISTS tbMedia (");
                media.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
                media.append("_id_media LONG, ");
                media.append("_id_album LONG, ");
                media.append("path_media_stock TEXT, ");
                media.append("path_media_hidden TEXT, ");
                media.append("name_media TEXT, ");
                media.append("type_media INTEGER, ");
                media.append("date TEXT, ");
                media.append("type_storage INTEGER");
                media.append("  )  ");
                db.execSQL(media.toString());
            }
        }

    }

    /**
     * The name column gets getPackageName and the package column gets getComponent. deleteApp,
     * isAppLocked and getLockedPackages all work on the package column, so callers pass the
     * component value there. Returns the new row id cast to int, or -1 when the insert fails.
     */
    public static int insertApp(ModelApp app) {
        ContentValues valuesToInsert = new ContentValues();
        valuesToInsert.put("name", app.getPackageName());
        valuesToInsert.put("package", app.getComponent());

        return (int) database.insert("cmapplockTb", null, valuesToInsert);
    }

    /**
     * Uses the same mapping as insertApp but writes to the fake-cover table. Nothing here stops
     * the same app from being inserted twice.
     */
    public static int insertFakeCoverApp(ModelApp app) {
        ContentValues valuesToInsert = new ContentValues();
        valuesToInsert.put("name", app.getPackageName());
        valuesToInsert.put("package", app.getComponent());

        return (int) database.insert("fakecoverappsTb", null, valuesToInsert);
    }

    /**
     * Removes every row whose package equals the argument; when no row matches, nothing is
     * deleted.
     */
    public static void deleteApp(String packagename) {
        String where = " package=?";
        database.delete("cmapplockTb", where, new String[]{packagename});
    }

    public static void deleteFakeCoverApp(String packagename) {
        String where = " package=?";
        database.delete("fakecoverappsTb", where, new String[]{packagename});
    }

    /**
     * count(*) always yields one row, so the loop reads it once. The result is true only for a
     * count of exactly one: a package stored twice, for example by two insertApp calls, counts 2
     * and reads as not locked. String.valueOf turns a null argument into the text "null" instead
     * of binding null.
     */
    public static boolean isAppLocked(String packagename) {
        boolean isLocked = false;
        String sql = " select count(*) from cmapplockTb where package=? ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(packagename)});
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                isLocked = count == 1;
            }
        } finally {
            closeCursor(cursor);
        }
        return isLocked;
    }

    /**
     * Applies the same count-equals-one rule as isAppLocked to the fake-cover table, so duplicate
     * rows also read as false here.
     */
    public static boolean isFakeCoverApp(String packagename) {
        boolean isFakeCover = false;
        String sql = " select count(*) from fakecoverappsTb where package=? ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(packagename)});
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                isFakeCover = count == 1;
            }
        } finally {
            closeCursor(cursor);
        }
        return isFakeCover;
    }

    /**
     * Returns the value from the first row the cursor yields, or null when the key is absent.
     * There is no ORDER BY, so when a key is stored more than once SQLite decides which row wins.
     */
    public static String getProfileValue(String key) {
        String res = null;
        String sql = " select value from tbProfile where key=?  ";

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(key)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursor.getString(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Called from finally blocks with a cursor that is still null when the query itself threw.
     * Calling close on null throws NullPointerException, which the Exception handler catches and
     * only logs, so closing never throws out of a finally block.
     */
    public static void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            Log.e("fail close cursor", "");
        }
    }

    /**
     * Always inserts a new row, even when the key already exists; updateProfile is the call that
     * changes an existing setting.
     */
    public static void putProfile(String key, String value) {
        ContentValues args = new ContentValues();
        args.put("key", key);
        args.put("value", value);
        database.insert("tbProfile", null, args);
    }

    /**
     * Updates every row with this key and inserts nothing. A key never written by putProfile
     * therefore stays absent, and getProfileValue keeps returning null for it.
     */
    public static void updateProfile(String key, String value) {
        ContentValues args = new ContentValues();
        args.put("value", value);
        database.update("tbProfile", args, " key=?  ", new String[]{String.valueOf(key)});
    }

    /**
     * Collects the package column of every locked row in cursor order. An empty table gives an
     * empty list, never null.
     */
    public static ArrayList<String> getLockedPackages() {
        ArrayList<String> lockedPackages = new ArrayList<String>();
        String sql = " select package from cmapplockTb ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    lockedPackages.add(cursor.getString(0));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return lockedPackages;
    }

    /**
     * Counts rows by fetching them and reading getCount. The return inside try still runs the
     * finally block, so the cursor is closed before the count is handed back. An empty table gives
     * 0.
     */
    public static int countFakeCoverApps() {
        String sql = " select package from fakecoverappsTb ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getCount();
            }
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Writes the model's id into _id_album, the key that media rows refer to. The autoincrement
     * _id returned here is a separate number.
     */
    public static long insertAlbum(ModelAlbum album) {
        ContentValues values = new ContentValues();
        values.put("_id_album", album.getId());
        values.put("name_album", album.getName());
        values.put("path_album", album.getPath());
        values.put("type_storage", album.getMode());
        return database.insert("tbAlbum", null, values);
    }


    /**
     * Any nonzero count means true, so a name used by several albums also counts as existing.
     */
    public static boolean albumNameExists(String name) {
        boolean isExists = false;
        String query = " select count(*) from tbAlbum where name_album =  ?  ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(name)});
            if (cursor != null && cursor.moveToNext()) {
                isExists = cursor.getInt(0) != 0;
            }
        } finally {
            closeCursor(cursor);
        }
        return isExists;
    }

    /**
     * Every reader in this class relies on this column mapping of the model's fields: mediaId,
     * originalPath, hiddenPath, displayName, type and date. Readers must change with it. type_storage is not written here.
     */
    private static void fillMediaValues(ModelMedia media, ContentValues values) {
        values.put("_id_media", media.getMediaId());
        values.put("_id_album", media.getAlbumId());
        values.put("path_media_stock", media.getOriginalPath());
        values.put("path_media_hidden", media.getHiddenPath());
        values.put("name_media", media.getDisplayName());
        values.put("type_media", media.getType());
        values.put("date", media.getDate());
    }

    /**
     * Returns the new row's _id, or -1 on failure. type_storage stays null because fillMediaValues
     * does not set it.
     */
    public static long insertMedia(ModelMedia media) {
        ContentValues values = new ContentValues();
        fillMediaValues(media, values);
        return database.insert("tbMedia", null, values);
    }

    /**
     * Rewrites every column except type_storage from the model, including _id_album, so this call
     * can also move a media row to another album.
     */
    public static void updateMedia(ModelMedia media) {
        ContentValues values = new ContentValues();
        fillMediaValues(media, values);
        // Matches on _id_media, which holds the model's mediaId; every row with that id is
        // overwritten.
        database.update("tbMedia", values, " _id_media = '" + media.getMediaId() + "'  ", null);
    }

    /**
     * Each album costs four more queries: two inside getAlbumCover, either photo plus video or
     * photo plus getVideoAlbumCover's query, and two counts. Album order follows the table because
     * there is no ORDER BY.
     */
    public static ArrayList<ModelAlbum> getAllAlbums() {
        ArrayList<ModelAlbum> albums = new ArrayList<ModelAlbum>();
        String sql = " select _id_album,name_album,path_album from tbAlbum ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ModelAlbum md = new ModelAlbum();
                    md.setId(cursor.getLong(0));
                    md.setName(cursor.getString(1));
                    md.setPath(cursor.getString(2));

                        // getAlbumCover falls back to the newest video's cover when the album has
                        // no photo.
                        md.setMedia(getAlbumCover(md.getId()));


                        // The total adds only type 1 and type 2 rows, so media with any other
                        // type_media value are left out.
                        md.setCount(countPhotosOfAlbum(md.getId()) + countVideosOfAlbum(md.getId()));


                    albums.add(md);

                }
            }
        } finally {
            closeCursor(cursor);
        }
        return albums;
    }

    /**
     * Returns an open cursor that the caller owns and must close, with _id_album, name_album and
     * path_album at indexes 0 to 2. queryAlbumCursorCopy runs the same query and returns a second,
     * separate cursor.
     */
    public static Cursor queryAlbumCursor() {
        return database.rawQuery(" select _id_album,name_album,path_album from tbAlbum ", null);
    }
    public static Cursor queryAlbumCursorCopy() {
        return database.rawQuery(" select _id_album,name_album,path_album from tbAlbum ", null);
    }

    /**
     * Photos come first, then videos, each group sorted newest first by its date text; the two
     * groups are not merged by date.
     */
    public static ArrayList<ModelMedia> getMediaOfAlbum(long _id_album) {
        ArrayList<ModelMedia> tmp = new ArrayList<ModelMedia>();
        tmp.addAll(getPhotosOfAlbum(_id_album));
        tmp.addAll(getVideosOfAlbum(_id_album));
        return tmp;
    }

    public static ArrayList<ModelMedia> getPhotosOfAlbum(long _id_album) {
        ArrayList<ModelMedia> tmp = new ArrayList<ModelMedia>();

        Cursor cursor = null;
        try {
            // Projection indexes are 0 stock path, 1 hidden path, 2 name, 3 type, 4 _id_media and
            // 5 date. The album id goes into the text as a quoted literal; since _id_album has
            // numeric affinity, SQLite converts '12' to 12 before comparing, so the match still
            // holds.
            cursor = database.query("tbMedia", new String[]{"path_media_stock", "path_media_hidden", "name_media", "type_media", "_id_media", "date"}, " _id_album ='" + _id_album + "' AND type_media ='1' ", null, null, null, " date DESC ");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ModelMedia img = new ModelMedia();
                    img.setMediaId(cursor.getLong(4));
                    img.setOriginalPath(cursor.getString(0));
                    img.setHiddenPath(cursor.getString(1));
                    img.setDisplayName(cursor.getString(2));
                    img.setType(cursor.getInt(3));
                    // albumId comes from the argument rather than a column, because the WHERE
                    // clause already fixes it.
                    img.setAlbumId(_id_album);
                    img.setDate(cursor.getString(5));
                    // getType returns the type set just above, which is always 1 in this list,
                    // so every photo comes back with video false.
                    if (img.getType() == 1)
                        img.setVideo(false); else img.setVideo(true);
                    tmp.add(img);
                }
            }

        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    public static ArrayList<ModelMedia> getVideosOfAlbum(long _id_album) {
        ArrayList<ModelMedia> tmp = new ArrayList<ModelMedia>();

        Cursor cursor = null;
        try {
            // Uses the same projection, column indexes and newest-first order as getPhotosOfAlbum,
            // limited to type_media 2.
            cursor = database.query("tbMedia", new String[]{"path_media_stock", "path_media_hidden", "name_media", "type_media", "_id_media", "date"}, " _id_album ='" + _id_album + "' AND type_media ='2' ", null, null, null, " date DESC ");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ModelMedia img = new ModelMedia();
                    img.setMediaId(cursor.getLong(4));
                    img.setOriginalPath(cursor.getString(0));
                    img.setHiddenPath(cursor.getString(1));
                    img.setDisplayName(cursor.getString(2));
                    img.setType(cursor.getInt(3));
                    img.setDate(cursor.getString(5));
                    img.setAlbumId(_id_album);
                    // The type is always 2 in this list, so every video comes back with video
                    // true.
                    if (img.getType() == 1)
                        img.setVideo(false); else img.setVideo(true);
                    tmp.add(img);
                }
            }

        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    /**
     * count(*) returns one row, so the loop stores it once. The result is 0 both for an album
     * without photos and for an album id that does not exist.
     */
    public static int countPhotosOfAlbum(long _id_album) {
        int count = 0;
        Cursor cursor = null;
        try {
            String sql = " select count(*) from tbMedia where _id_album = '" + _id_album + "' AND  type_media = '1'  ";
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * Video counterpart of countPhotosOfAlbum; album totals add the two counts.
     */
    public static int countVideosOfAlbum(long _id_album) {
        int count = 0;
        Cursor cursor = null;
        try {
            String sql = " select count(*) from tbMedia where _id_album = '" + _id_album + "' AND  type_media = '2'  ";
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    public static ModelMedia getMediaById(long _id_media) {
        ModelMedia md = new ModelMedia();
        // date and type_storage are not selected, so the returned model keeps its initial values
        // for them, and the video flag is not set either.
        String sql = " select _id_album,path_media_stock,path_media_hidden,name_media,type_media from tbMedia where _id_media = '" + _id_media + "' ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                // moveToFirst with break reads only the first row. When nothing matches, an empty
                // model is returned rather than null, with mediaId unset.
                while (cursor.moveToFirst()) {
                    md.setMediaId(_id_media);
                    md.setAlbumId(cursor.getLong(0));
                    md.setOriginalPath(cursor.getString(1));
                    md.setHiddenPath(cursor.getString(2));
                    md.setDisplayName(cursor.getString(3));
                    md.setType(cursor.getInt(4));
                    break;
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return md;
    }

    /**
     * Keeps the id from the last row the loop reaches, so with duplicate names the result depends
     * on row order. Returns 0 when no album has the name, which a caller cannot tell apart from an
     * album whose id is 0.
     */
    public static long getAlbumIdByName(String name) {
        long albumId = 0;
        String sql = " select _id_album from tbAlbum where name_album = ?  ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(name)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    albumId = cursor.getLong(0);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return  albumId;
    }

    /**
     * Deletes every row with this media id. The method only touches the table, not any file at the
     * stored paths.
     */
    public static void deleteMedia(long _id_media) {
        database.delete("tbMedia", " _id_media = '" + _id_media + "' ", null);
    }

    /**
     * Only the album row is removed; tbMedia rows that still carry this _id_album stay in place.
     */
    public static void deleteAlbum(long _id_album) {
        database.delete("tbAlbum", " _id_album = '" + _id_album + "' ", null);
    }

    // Albums holding photos first, then albums holding videos that are not listed yet.
    public final ArrayList<ModelAlbum> findAlbums(String encryptKey) {
        ArrayList<ModelAlbum> albums = new ArrayList<ModelAlbum>();
        // The helpers are static and read only the shared database. Trace with key K: if any album
        // named K holds a photo, the photo pass lists every such album, and the video pass then
        // skips every row because each one is also named K. If no such album holds a photo, the
        // photo pass returns nothing and the video pass lists the K albums that hold a video.
        albums.addAll(findPhotoAlbumsByName(encryptKey));
        albums.addAll(findVideoAlbumsExcluding(encryptKey, albums));
        return albums;
    }

    private static ArrayList<ModelAlbum> findPhotoAlbumsByName(String key) {
        ArrayList<ModelAlbum> tmp = new ArrayList<ModelAlbum>();
        // Matches albums on exact name_album equality, with the key bound as a query argument.
        String sql = " select _id_album,name_album,path_album from tbAlbum where name_album =?  ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(key)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ModelAlbum md = new ModelAlbum();
                    boolean hasImage = false;
                    // getMediaOfAlbum lists photos before videos, so the first item settles the
                    // check: hasImage is true exactly when the album has a type 1 row. The whole
                    // media list is still loaded for each album.
                    for (ModelMedia item : getMediaOfAlbum(cursor.getLong(0))) {
                        if (item.getType() != 1) continue;
                        hasImage = true;
                        break;
                    }
                    if (hasImage) {
                        md.setId(cursor.getLong(0));
                        md.setName(cursor.getString(1));
                        md.setPath(cursor.getString(2));
                        // Albums found by their photos take the mixed cover from getAlbumCover,
                        // while the video pass uses getVideoAlbumCover.
                        md.setMedia(getAlbumCover(md.getId()));
                        md.setCount(countPhotosOfAlbum(md.getId()) + countVideosOfAlbum(md.getId()));
                        tmp.add(md);
                    }
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    private static ArrayList<ModelAlbum> findVideoAlbumsExcluding(String key, ArrayList<ModelAlbum> existsAlbums) {
        ArrayList<ModelAlbum> tmp = new ArrayList<ModelAlbum>();
        String sql = " select _id_album,name_album,path_album from tbAlbum where name_album =?  ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(key)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ModelAlbum md = new ModelAlbum();
                    boolean hasVideo = false;
                    boolean isExist = false;
                    // Albums are compared by name, not id, so an album whose name is already
                    // listed is skipped even when its id differs.
                    if (existsAlbums != null) {
                        for (ModelAlbum existing : existsAlbums) {
                            if (existing.getName().equals(cursor.getString(1))) {
                                isExist = true;
                            }
                        }
                    }

                    if (!isExist) {
                        // Videos come after all photos in getMediaOfAlbum, so this loop may step
                        // over every photo before it reaches a type 2 item.
                        for (ModelMedia item : getMediaOfAlbum(cursor.getLong(0))) {
                            if (item.getType() != 2) continue;
                            hasVideo = true;
                            break;
                        }
                        if (hasVideo) {
                            md.setId(cursor.getLong(0));
                            md.setName(cursor.getString(1));
                            md.setPath(cursor.getString(2));
                            // The count still adds photos and videos, even though this album was
                            // picked for its videos.
                            md.setMedia(getVideoAlbumCover(md.getId()));
                            md.setCount(countPhotosOfAlbum(md.getId()) + countVideosOfAlbum(md.getId()));
                            tmp.add(md);
                        }
                    }
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }



    public static String getProtectionKey() {
        // Returns null when the key_enable_protect setting was never stored.
        return getProfileValue("key_enable_protect");
    }

    // Fills the cover slots from the newest photo and tops them up from the newest video;
    // an album without photos takes its video cover instead.
    public static ModelMediaOfAlbum getAlbumCover(long _id_album) {
        ModelMediaOfAlbum md = new ModelMediaOfAlbum();
        Cursor cursor = null;
        Cursor cursorVideo = null;
        try {
            // With limit 1 the loop below runs at most once, so photos fill only the first slot
            // and later slots come from the video query.
            cursor = database.query("tbMedia", new String[]{"path_media_hidden", "_id_media"}, " _id_album = '" + _id_album+ "' AND type_media='1' ", null, null, null, " date DESC limit 1");
            if (cursor != null && cursor.getCount() == 0) {
                // With no photo the first path stays "NONE", so these defaults are thrown away at
                // the end and replaced by getVideoAlbumCover.
                md.setFirstPath("NONE");
                md.setFirstId(-1);
                md.setFirstVideo(false);
                md.setSecondPath("NONE");
                md.setSecondId(-1);
                md.setSecondVideo(false);
                md.setThirdPath("NONE");
                md.setThirdId(-1);
                md.setThirdVideo(false);
                md.setFourthPath("NONE");
                md.setFourthId(-1);
                md.setFourthVideo(false);
            } else {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // "NONE" marks an empty text slot and -1 an empty number slot. Each row
                        // fills the first empty pair in the order first, second, third, fourth.
                        if (md.getFirstPath() == null || "NONE".equals(md.getFirstPath())) {
                            md.setFirstPath(cursor.getString(0));
                            md.setFirstId(cursor.getLong(1));
                            md.setFirstVideo(false);
                            md.setSecondPath("NONE");
                            md.setSecondId(-1);
                            md.setSecondVideo(false);
                            md.setThirdPath("NONE");
                            md.setThirdId(-1);
                            md.setThirdVideo(false);
                            md.setFourthPath("NONE");
                            md.setFourthId(-1);
                            md.setFourthVideo(false);
                        } else if (md.getSecondPath() == null || "NONE".equals(md.getSecondPath())) {
                            md.setSecondPath(cursor.getString(0));
                            md.setSecondId(cursor.getLong(1));
                            md.setSecondVideo(false);
                            md.setThirdPath("NONE");
                            md.setThirdId(-1);
                            md.setThirdVideo(false);
                            md.setFourthPath("NONE");
                            md.setFourthId(-1);
                            md.setFourthVideo(false);
                        } else if (md.getThirdPath() == null || "NONE".equals(md.getThirdPath())) {
                            md.setThirdPath(cursor.getString(0));
                            md.setThirdId(cursor.getLong(1));
                            md.setThirdVideo(false);
                            md.setFourthPath("NONE");
                            md.setFourthId(-1);
                            md.setFourthVideo(false);
                        } else if (md.getFourthPath() == null || "NONE".equals(md.getFourthPath())) {
                            md.setFourthPath(cursor.getString(0));
                            md.setFourthId(cursor.getLong(1));
                            md.setFourthVideo(false);
                        }

                    }
                }
            }
        } finally {
            closeCursor(cursor);
        }
        // Worked case: an album with three photos and two videos gets the newest photo's hidden
        // path and _id_media in the first slot. The newest video's values go in the second slot,
        // marked as a video. The third and fourth paths are left as "NONE" because the video
        // query is also limited to one row.
        if (md.getFirstPath() != null && !"NONE".equals(md.getFirstPath())) {
            // After one photo the second path is still "NONE", so this test passes and the video
            // query runs for every album that has a photo.
            if (md.getSecondPath() == null || "NONE".equals(md.getSecondPath()) || md.getThirdPath() == null || "NONE".equals(md.getThirdPath()) || md.getFourthPath() == null || "NONE".equals(md.getFourthPath())) {
                try {
                    cursorVideo = database.query("tbMedia", new String[]{"path_media_hidden", "_id_media"}, " _id_album = '" + _id_album + "' AND type_media='2' ", null, null, null, " date DESC limit 1");
                    if (cursorVideo != null && cursorVideo.getCount() > 0) {
                        // Logs the video row count, which is at most 1 because of limit 1, at
                        // error level.
                        Log.e("cursorVideo", cursorVideo.getCount()+"");
                        while (cursorVideo.moveToNext()) {
                            // The second, third and fourth video flags are set true only when
                            // their slot is filled from a video, which is how a video slot can be
                            // told from a photo slot.
                            if (md.getSecondPath() == null || "NONE".equals(md.getSecondPath())) {
                                md.setSecondId(cursorVideo.getLong(1));
                                md.setSecondPath(cursorVideo.getString(0));
                                md.setSecondVideo(true);
                                md.setThirdId(-1);
                                md.setThirdPath("NONE");
                                md.setThirdVideo(false);
                                md.setFourthId(-1);
                                md.setFourthPath("NONE");
                                md.setFourthVideo(false);
                            } else if (md.getThirdPath() == null || "NONE".equals(md.getThirdPath())) {
                                md.setThirdId(cursorVideo.getLong(1));
                                md.setThirdPath(cursorVideo.getString(0));
                                md.setThirdVideo(true);
                                md.setFourthId(-1);
                                md.setFourthPath("NONE");
                                md.setFourthVideo(false);
                            } else if (md.getFourthPath() == null || "NONE".equals(md.getFourthPath())) {
                                md.setFourthId(cursorVideo.getLong(1));
                                md.setFourthPath(cursorVideo.getString(0));
                                md.setFourthVideo(true);
                            }

                        }
                    }
                } finally {
                    closeCursor(cursorVideo);
                }
            }
        } else {
            // Without any photo row, the first path is still "NONE", so the whole cover is taken from
            // the newest video instead.
            md = getVideoAlbumCover(_id_album);
        }


        return md;
    }

    /**
     * Uses the same slot filling as getAlbumCover but reads videos only; the first video flag marks
     * that the first slot holds a video. An album without videos gets every text slot "NONE" and every
     * number -1.
     */
    public static ModelMediaOfAlbum getVideoAlbumCover(long _id_album) {
        ModelMediaOfAlbum md = new ModelMediaOfAlbum();
        Cursor cursor = null;
        try {
            // With limit 1 only the first slot is ever filled. The second to fourth branches are
            // not reached, so those slots keep "NONE" and -1.
            cursor = database.query("tbMedia", new String[]{"path_media_hidden", "_id_media"}, " _id_album = '" + _id_album + "' AND type_media='2' ", null, null, null, " date DESC limit 1");
            // A null cursor matches neither branch and leaves every slot at the model's initial
            // values.
            if (cursor != null && cursor.getCount() == 0) {
                md.setFirstPath("NONE");
                md.setFirstId(-1);
                md.setFirstVideo(false);
                md.setSecondPath("NONE");
                md.setSecondId(-1);
                md.setSecondVideo(false);
                md.setThirdPath("NONE");
                md.setThirdId(-1);
                md.setThirdVideo(false);
                md.setFourthPath("NONE");
                md.setFourthId(-1);
                md.setFourthVideo(false);
            } else {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        if (md.getFirstPath() == null || "NONE".equals(md.getFirstPath())) {
                            md.setFirstPath(cursor.getString(0));
                            md.setFirstId(cursor.getLong(1));
                            // This is the only place that sets the first video flag true;
                            // getAlbumCover sets it false for its photo slot.
                            md.setFirstVideo(true);
                            md.setSecondPath("NONE");
                            md.setSecondId(-1);
                            md.setSecondVideo(false);
                            md.setThirdPath("NONE");
                            md.setThirdId(-1);
                            md.setThirdVideo(false);
                            md.setFourthPath("NONE");
                            md.setFourthId(-1);
                            md.setFourthVideo(false);
                        } else if (md.getSecondPath() == null || "NONE".equals(md.getSecondPath())) {
                            md.setSecondPath(cursor.getString(0));
                            md.setSecondId(cursor.getLong(1));
                            md.setSecondVideo(true);
                            md.setThirdPath("NONE");
                            md.setThirdId(-1);
                            md.setThirdVideo(false);
                            md.setFourthPath("NONE");
                            md.setFourthId(-1);
                            md.setFourthVideo(false);
                        } else if (md.getThirdPath() == null || "NONE".equals(md.getThirdPath())) {
                            md.setThirdPath(cursor.getString(0));
                            md.setThirdId(cursor.getLong(1));
                            md.setThirdVideo(true);
                            md.setFourthPath("NONE");
                            md.setFourthId(-1);
                            md.setFourthVideo(false);
                        } else if (md.getFourthPath() == null || "NONE".equals(md.getFourthPath())) {
                            md.setFourthPath(cursor.getString(0));
                            md.setFourthId(cursor.getLong(1));
                            md.setFourthVideo(true);
                        }

                    }
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return md;
    }




}
