/*
 * Lets the user pick an album, either a phone album to browse for media to hide or a target album
 * for a move, and returns the choice to the caller. onCreate reads the intent. With
 * "key_extras_move_album" it lists the albums from AppDatabase, minus the source album. With other
 * extras it starts AlbumLoadTask, which fills the shared albums list from the image and video
 * buckets of AppMediaRepository in the background, redrawing after each album. A tap either
 * confirms a move target and returns it, or opens ActivityAlbumViewForResult and forwards its
 * result. needsLockCheck, set in onPause and cleared by onActivityResult, decides whether onResume
 * asks for the password.
 */
package us.belritia.cm.applock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import us.belritia.cm.applock.adapter.AlbumAdapter;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.database.AppMediaRepository;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.ExternalStorageChecker;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cmapplock.R;

public class ActivityGalleryForResult extends SherlockActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Changed only on the UI thread: it is cleared in onCreate's move branch, onPreExecute and
	 * onConfigurationChanged, and grown in onProgressUpdate, never from doInBackground.
	 */
	private ArrayList<ModelAlbum> albums = new ArrayList<ModelAlbum>();
	private AlbumAdapter albumAdapter;
	private AppMediaRepository albumDatabase;
	private ActionBar actionBar;
	private String hiddenAlbumName = null;
	private long hiddenAlbumId = -1;
	private boolean moveMode = false;
	/**
	 * When true, onResume calls LockLauncher.verifyPassword. Android delivers onActivityResult
	 * before onResume, so clearing the flag there lets a return from a child screen skip the
	 * prompt.
	 */
	private boolean needsLockCheck = true;
	private ExternalStorageChecker sessionChecker;
	private AlbumLoadTask loadTask;
	public GridView gridView;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_fragment);
		AppEnvironment.applyLocale(getApplicationContext());
		sessionChecker = new ExternalStorageChecker();
		moveMode = false;
		needsLockCheck = true;

		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.add_medias));
		actionBar.setHomeButtonEnabled(true);

		gridView = (GridView)findViewById(R.id.gridAlbum);
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		// Without mounted storage nothing is loaded and albumAdapter stays null, which
		// onConfigurationChanged checks before touching it.
		if(sessionChecker.isMounted()) {
			albumDatabase = AppMediaRepository.getInstance(this);
			AppDatabase.getInstance(getApplicationContext());

			Intent intent = getIntent();
			// With no extras the adapter stays null, the grid gets no adapter, and needsLockCheck
			// stays true.
			if(intent.getExtras() != null) {
				needsLockCheck = false;
				if(intent.hasExtra("key_extras_move_album")) {
					actionBar.setTitle(getString(R.string.move_to_album));
					ModelAlbum moveAlbum = intent.getExtras().getParcelable("key_extras_move_album");
					moveMode = true;
					albums = AppDatabase.getAllAlbums();
					// remove current album
					for(ModelAlbum album : albums) {
						if(album.getId() == moveAlbum.getId()) {
							albums.remove(album);
							break;
						}
					}
					albumAdapter = new AlbumAdapter(ActivityGalleryForResult.this, albums, false);
				} else {
					needsLockCheck = false;
					loadTask = new AlbumLoadTask();
					// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR keeps the
					// task off the serial default executor; older releases only have execute().
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						loadTask.execute();
					else
						loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					// The adapter is built before the task publishes anything; albums arrive later
					// through notifyDataSetChanged in onProgressUpdate. Its boolean is false in
					// move mode and true here.
					albumAdapter = new AlbumAdapter(ActivityGalleryForResult.this, albums, true);
					gridView.setNumColumns(getResources().getInteger(R.integer.number_columns_album));
					// These are only passed on to ActivityAlbumViewForResult in onItemClick;
					// getLong gives 0 when the key is absent, replacing the -1 default.
					hiddenAlbumName = intent.getExtras().getString("key_name_album_hidden");
					hiddenAlbumId = intent.getExtras().getLong("key_id_album_hidden");
				}
			}

			gridView.setAdapter(albumAdapter);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppEnvironment.applyLocale(getApplicationContext());
		// Nothing was loaded without storage or extras
		if (albumAdapter == null)
			return;
		// The phone's albums load again in place of a load still running; move targets stay
		if (!moveMode) {
			// cancel(false) does not interrupt the thread. The old task checks isCancelled between
			// rows, and its onProgressUpdate drops anything published after the cancel, so it
			// cannot add to the list cleared on the next line.
			loadTask.cancel(false);
			albums.clear();
			loadTask = new AlbumLoadTask();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				loadTask.execute();
			else
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Makes cells square and an equal share of the screen width; for example, a 720-pixel
		// display with 3 columns gives 240 by 240.
		int width = wm.getDefaultDisplay().getWidth()/getResources().getInteger(R.integer.number_columns_album);
		albumAdapter.setColumnWidth(width);
		albumAdapter.setItemHeight(width);
		gridView.setNumColumns(getResources().getInteger(R.integer.number_columns_album));

		// Keeps the grid at its first visible item after the column count may have changed.
		gridView.setSelection(gridView.getFirstVisiblePosition());

		albumAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause forces a password check on the next resume, unless onActivityResult clears the
		// flag first.
		needsLockCheck = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsLockCheck)
			LockLauncher.verifyPassword(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(view.getId()) {
		case R.id.gridAlbum:
			// While flinging, the adapter is put in selectable mode; in any other scroll state it
			// is switched back and the grid redrawn.
			if(scrollState == OnScrollListener.SCROLL_STATE_FLING)
				albumAdapter.setSelectable(true);
			else{
				albumAdapter.setSelectable(false);
				albumAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Raw AsyncTask, so params, progress and result are Objects. Progress values are one-element
	 * ModelAlbum arrays, and the result is always null.
	 */
	private final class AlbumLoadTask extends AsyncTask
	{
		private AlbumLoadTask() {}

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Cursor column 0 is the bucket name and column 1 its id. Each album gets the combined
			// image and video count of its bucket and is published as soon as it is built.
			Cursor imageBuckets = albumDatabase.queryImageBuckets();
			ArrayList<ModelAlbum> stockAlbums = new ArrayList<ModelAlbum>();
			if (imageBuckets != null && imageBuckets.getCount() > 0) {
				while (imageBuckets.moveToNext()) {
					if(isCancelled())
						break;

					ModelAlbum stockAlbum = new ModelAlbum();
					stockAlbum.setName(imageBuckets.getString(0));
					stockAlbum.setId(imageBuckets.getLong(1));
					stockAlbum.setMedia(albumDatabase.getImageAlbum(stockAlbum.getId()));
					stockAlbum.setCount(albumDatabase.countImagesInBucket(stockAlbum.getId()) + albumDatabase.countVideosInBucket(stockAlbum.getId()));
					// stockAlbums is kept only so appendAlbums can skip video buckets that are
					// already listed.
					stockAlbums.add(stockAlbum);
					publishProgress(new ModelAlbum[]{stockAlbum});
				}
			}
			// The image cursor is closed before the video cursor is opened, including when it was
			// null or empty.
			albumDatabase.closeCursor(imageBuckets);
			appendAlbums(stockAlbums);
			return null;
		}

		private void appendAlbums(ArrayList<ModelAlbum> list)
		{
			// Adds video-only buckets and skips any bucket id already in list. For example, image
			// buckets 5 and 7 plus video buckets 7 and 9 publish albums 5, 7 and 9, with album 7
			// carrying its image media.
			Cursor stockVideoBuckets = albumDatabase.queryVideoBuckets();
			if (stockVideoBuckets != null && stockVideoBuckets.getCount() > 0) {
				while (stockVideoBuckets.moveToNext()) {
					// After a cancel the loop still walks the cursor but builds nothing, so the
					// remaining rows are skipped.
					if(isCancelled())
						continue;

					ModelAlbum stockAlbum = new ModelAlbum();
					boolean isAlbumExists = false;

					if (list != null) {
						for (ModelAlbum album: list) {
							if (album.getId() == stockVideoBuckets.getLong(1)) {
								isAlbumExists = true;
							}
						}
					}

					if (!isAlbumExists) {
						stockAlbum.setName(stockVideoBuckets.getString(0));
						stockAlbum.setId(stockVideoBuckets.getLong(1));
						stockAlbum.setMedia(albumDatabase.getVideoAlbum(stockAlbum.getId()));
						stockAlbum.setCount(albumDatabase.countImagesInBucket(stockAlbum.getId()) + albumDatabase.countVideosInBucket(stockAlbum.getId()));

						publishProgress(new ModelAlbum[]{stockAlbum});
					}
				}
			}
			albumDatabase.closeCursor(stockVideoBuckets);
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			albums.clear();
		}

		@Override
		protected final void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
			// Drops albums published by a task cancelled in onConfigurationChanged, so they don't
			// mix into the reloaded list.
			if (isCancelled())
				return;
			albums.add((ModelAlbum) values[0]);
			albumAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// In move mode the tapped album is confirmed in a dialog. OK returns it as
		// "key_album_hidden" with RESULT_OK and closes; Cancel leaves the picker open.
		if(moveMode) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.move_media));
			dialog.setMessage(String.format(getString(R.string.do_you_want_move_media_to), albumAdapter.getItem(position).getName()));
			dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					Intent result = new Intent();
					result.putExtra("key_album_hidden", albumAdapter.getItem(position));
					setResult(RESULT_OK, result);
					finish();
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {}
			});
			dialog.show();
		} else {
			// Opens the tapped album with request code 3, passing along the hidden album's id and
			// name received in onCreate.
			Intent intent = new Intent(this, ActivityAlbumViewForResult.class);
			intent.putExtra("key_request_arr_media_to_hide", albumAdapter.getItemId(position));
			intent.putExtra("key_album_stock", albumAdapter.getItem(position));
			intent.putExtra("key_id_album_hidden", hiddenAlbumId);
			intent.putExtra("key_name_album_hidden", hiddenAlbumName);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// The child's result is forwarded as this screen's result only when it is OK and has
		// extras. The picker closes either way, otherwise leaving the default canceled result.
		case 3:
			needsLockCheck = false;
			if(resultCode == RESULT_OK && data.getExtras() != null) {
				setResult(RESULT_OK, data);
			}
			finish();
			return;
		// For request 9 the next resume skips the password check; for 1002 and 1003 only an OK
		// result does.
		case 9:
			needsLockCheck = false;
			return;
		case 1002:
		case 1003:
			if (resultCode == RESULT_OK)
				needsLockCheck = false;
			return;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() runs first, and then the default handling still receives the key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
