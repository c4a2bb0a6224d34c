/*
 * Keeps a grid of albums read from AppDatabase, lets the user select albums by long-press and then
 * delete, unhide or export them, and adds albums through a name dialog, a media picker or a camera
 * capture. onCreateView starts LoadAlbumsTask, which reads album rows on a background thread and
 * hands each album to the main thread, where it joins the shared albums list behind albumAdapter.
 * Selection is held twice, in each ModelAlbum's selected flag and in selectedAlbums; toggleItem
 * and setAllSelected keep both in step, and the action mode hands selectedAlbums to its tasks.
 * Activities started here report back through onActivityResult by request code, which refreshes
 * album covers and counts or stores a new capture.
 */
package us.belritia.cm.applock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.appmobileplus.gallery.task.listener.OnTaskCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import us.belritia.cm.applock.adapter.AlbumAdapter;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.ExternalStorageChecker;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.media.MediaActions.DeleteAlbumsTask;
import us.belritia.cm.applock.media.MediaActions.ExportMediaTask;
import us.belritia.cm.applock.media.MediaActions.UnhideMediaTask;
import us.belritia.cm.applock.media.MediaCapture;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cm.applock.model.ModelMediaOfAlbum;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cm.applock.view.ConfirmDialog;
import us.belritia.cm.applock.view.InputDialog;
import us.belritia.cmapplock.R;

/**
 * <b>
 * Fragment tab Private gallery
 * Include:
 * process action, long-click, scroll-state-changed,
 * action: new album, take pictures or record videos,
 * folow option: delete, share, unhide.
 * </b>
 */
public class HiddenGalleryFragment extends SherlockFragment implements OnScrollListener,
		OnItemClickListener, OnItemLongClickListener {

	/**
	 * Attached to the grid only in onPostExecute, so the empty placeholder does not show while
	 * albums are still loading.
	 */
	private LinearLayout	emptyView;
	/**
	 * Set only by onItemLongClick; toggleItem, setAllSelected and request 10 call methods on it,
	 * so it must already be set when they run.
	 */
	public ActionMode		actionMode;

	AlbumAdapter			albumAdapter;
	/**
	 * The same list object backs albumAdapter, so its indices are grid positions; it is changed
	 * only on the main thread.
	 */
	ArrayList<ModelAlbum>	albums	= new ArrayList<>();

	/**
	 * Last grid position clicked; request 2 in onActivityResult uses it to pick which album row to
	 * refresh, and saveCapture moves it to the camera album.
	 */
	private int								position			= 0;
	public int								navigationSelected	= -1;
	/**
	 * Replaced on each camera or record menu press and read back by saveCapture, so the capture
	 * result is handled with the recorder that started it.
	 */
	public MediaCapture						recorder;
	/**
	 * Static, so one slot is shared by every instance of this fragment; onCreateView cancels
	 * whatever task it holds before starting a new one.
	 */
	private static LoadAlbumsTask			loadTask;
	public GridView							albumGrid;
	/**
	 * Holds the same ModelAlbum objects as albums whose selected flag is true, in the order they
	 * were picked.
	 */
	private ArrayList<ModelAlbum>			selectedAlbums		= new ArrayList<>();
	private ExternalStorageChecker			mediaHelper;
	/**
	 * Flips on each press of check all and decides whether the next press selects or clears every
	 * album.
	 */
	private boolean allChecked = false ;
	public AppDatabase dbHelper ;
	/**
	 * True between onCreateActionMode and onDestroyActionMode; while true a click toggles an album
	 * instead of opening it.
	 */
	public boolean inActionMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fields such as albums, recorder and the selection survive a configuration change;
		// onCreateView still runs again and builds a new grid.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to add the camera, record, new album and add media items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_fragment, null);
		
		albumGrid = (GridView) view.findViewById(R.id.gridAlbum);
		emptyView = (LinearLayout) view.findViewById(R.id.viewEmpty);
		
		position = 0;
		dbHelper = AppDatabase.getInstance(getActivity());
		mediaHelper = new ExternalStorageChecker();
		navigationSelected = 0;
		// onPreExecute runs inside execute() on this thread, so albums is cleared before the
		// adapter below is attached. Progress updates are posted to the main thread and run only
		// after this method returns, when albumAdapter is already set. A load still running for the
		// view before (the fragment is retained) is cancelled.
		if (loadTask != null)
			loadTask.cancel(false);
		loadTask = new LoadAlbumsTask();
		loadTask.execute();
		
		// The adapter wraps albums itself, not a copy, so every later change to the list appears
		// after notifyDataSetChanged.
		albumAdapter = new AlbumAdapter(getActivity(), albums, false);
		albumGrid.setAdapter(albumAdapter);
		
		albumGrid.setOnItemClickListener(this);
		albumGrid.setOnItemLongClickListener(this);
		albumGrid.setOnScrollListener(this);
				
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*Class to load albums in AsyncTask*/
	private final class LoadAlbumsTask extends AsyncTask<Object, ModelAlbum, Object> {

		/**
		 * Runs on the thread that calls execute, so albums is empty before doInBackground starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			albums.clear();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Columns are read by index: 0 is the album id, 1 the name and 2 the path; the second
			// query in loadUnhiddenAlbums is read the same way.
			Cursor cursor = dbHelper.queryAlbumCursor();
			ArrayList<ModelAlbum> copyAlbums = new ArrayList<>();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Once cancelled the loop still walks the cursor to its end but builds no
					// albums, and the second query still runs.
					if (!isCancelled()) {
						/*Only load albums holding at least one image */
						ModelAlbum album = new ModelAlbum();
						boolean hasImage = false;
						// Stops at the first type 1 media; an album holding only type 2 media is
						// skipped here and may still be added by loadUnhiddenAlbums.
						for (ModelMedia m : dbHelper.getMediaOfAlbum(cursor.getLong(0))) {
							// saveCapture stores type 1 for images and 2 for videos.
							if (m.getType() == 1) {/*Image*/
								hasImage = true;
								break;
							}
						}
						if (hasImage) {
							album.setId(cursor.getLong(0));
							album.setName(cursor.getString(1));
							album.setPath(cursor.getString(2));
							album.setMedia(dbHelper.getAlbumCover(album.getId()));
							// Count is photos plus videos, e.g. 3 photos and 2 videos give 5.
							album.setCount(dbHelper.countPhotosOfAlbum(album.getId())
									+ dbHelper.countVideosOfAlbum(album.getId()));
							// The album reaches the shared list only on the main thread;
							// copyAlbums is a private record used to skip names in the second
							// query.
							publishProgress(album);
							copyAlbums.add(album);
						}
					}
				}
			}
			// The first cursor is closed before the second query opens its own.
			dbHelper.closeCursor(cursor);
			loadUnhiddenAlbums(copyAlbums);
			return null;
		}

		@Override
		protected void onProgressUpdate(ModelAlbum... values) {
			super.onProgressUpdate(values);
			// Updates posted before cancel can still arrive; a cancelled task must not add rows to
			// the list the newer task has just cleared.
			if (isCancelled())
				return;
			// Any exception from the add or the notify is swallowed, so that album is dropped
			// without a message.
			try {
				albums.add(values[0]);
				albumAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			albumGrid.setEmptyView(emptyView);
			// Sorting waits until every album from both queries has been added, since they arrive
			// in cursor order.
			MediaActions.sortAlbumsByName(albums);
			albumAdapter.notifyDataSetChanged();
		}
		
		/*Add albums of the second album query that are not listed yet*/
		private void loadUnhiddenAlbums(ArrayList<ModelAlbum> copyAlbums) {
			// Matching is by name, not id: if "Trip" was loaded above, a "Trip" row here is
			// skipped. Rows added here are not put in copyAlbums, so repeated names within this
			// cursor are all added.
			Cursor cursor = dbHelper.queryAlbumCursorCopy();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ModelAlbum album = new ModelAlbum();
					boolean alreadyListed = false;
					// With a null list nothing counts as listed and every row is added.
					if (copyAlbums != null) {
						for (ModelAlbum ab : copyAlbums) {
							if (ab.getName().equals(cursor.getString(1))) {
								alreadyListed = true;
							}
						}
					}
					if (!alreadyListed) {
						album.setId(cursor.getLong(0));
						album.setName(cursor.getString(1));
						album.setPath(cursor.getString(2));
						// The cover here comes from getVideoAlbumCover, unlike the first query.
						album.setMedia(dbHelper.getVideoAlbumCover(album.getId()));
						album.setCount(dbHelper.countPhotosOfAlbum(album.getId())
								+ dbHelper.countVideosOfAlbum(album.getId()));
						publishProgress(album);
					}
				}
			}
			dbHelper.closeCursor(cursor);
		}
	}

	/*Process click item (GridView)*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Kept so the refresh on return from the album view (request 2) updates this row.
		this.position = position;
		if (!inActionMode) {/*If not in actionmode*/
			Intent targetActivity = new Intent(getActivity(), ActivityAlbumView.class);
			targetActivity.putExtra("key_album_hidden", albumAdapter.getItem(position));
			targetActivity.putExtra("key_navigation_selected", navigationSelected);
			// Request code 2 brings the result back to this fragment's onActivityResult.
			getSherlockActivity().startActivityFromFragment(this, targetActivity, 2);
		} else {/*Toggle item checked*/
			toggleItem(position, albums, selectedAlbums, albumAdapter, actionMode);
		}
	}

	/*Action mode*/
	public final class ActionCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.actionmode_fragment_hidden, menu);

			// From here on, clicks toggle albums instead of opening them.
			inActionMode = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false leaves the inflated menu as it is.
			return false ;
		}

		@Override
		@SuppressLint("NewApi")
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case R.id.menu_check_all:/*Toggle check all items in list*/
				if (!allChecked) {
					setAllSelected(true, albums, selectedAlbums, actionMode, albumAdapter);
					allChecked = true ;
				} else {
					setAllSelected(false, albums, selectedAlbums, actionMode, albumAdapter);
					allChecked = false ;
				}
				break;

			case R.id.menu_delete:
				// The dialog is shown before its title, message and buttons are set.
				final ConfirmDialog dialog = new ConfirmDialog(getActivity(), (byte) 0);
				dialog.show();
				dialog.setTitle(getString(R.string.delete_album));
				dialog.setMessage(getString(R.string.do_you_want_delete));
				dialog.setPositiveButton(new OnClickListener() {

					@Override
					public void onClick(View v) {
						OnTaskCompleteListener callback = new OnTaskCompleteListener() {

							@Override
							public void onComplete() {
								AppEnvironment.showToast(getActivity(),
										String.format(getString(R.string.toast_delete_album),
											selectedAlbums.size()));
								// selectedAlbums holds objects taken from albums, so these rows
								// leave the grid.
								albums.removeAll(selectedAlbums);
								albumAdapter.notifyDataSetChanged();
								// The toast has already read the selection size; finishing runs
								// onDestroyActionMode, which clears the flags and selectedAlbums.
								actionMode.finish();
							}
						};
						// The task gets the fragment's own selectedAlbums list, which stays filled
						// until the callback finishes the action mode.
						DeleteAlbumsTask task = new DeleteAlbumsTask(getActivity(), null, selectedAlbums,
								navigationSelected, callback);
						dialog.dismiss();
						// From Honeycomb on, execute runs tasks one at a time; the thread pool
						// lets this task run alongside others such as LoadAlbumsTask.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							task.execute();
						else
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});

				dialog.setNegativeButton(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				break;
			case R.id.menu_unhide:
				// Unhide starts at once with no confirmation and ends the action mode when it
				// completes.
				OnTaskCompleteListener callback = new OnTaskCompleteListener() {

					@Override
					public void onComplete() {
						AppEnvironment.showToast(getActivity(), String.format(getString(R.string.toast_unhide_album),
								selectedAlbums.size()));
						albums.removeAll(selectedAlbums);
						albumAdapter.notifyDataSetChanged();
						actionMode.finish();
					}
				};
				
				UnhideMediaTask task = new UnhideMediaTask(getActivity(), null, selectedAlbums,
						navigationSelected, callback);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					task.execute();
				else
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			// Export has no completion callback, so the action mode and selection stay open.
			case R.id.menu_share:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					new ExportMediaTask(getSherlockActivity(), selectedAlbums, null,
							navigationSelected).execute();
				else
					new ExportMediaTask(getSherlockActivity(), selectedAlbums, null,
							navigationSelected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// setAllSelected(false) clears every album's flag so no album stays checked after the
			// mode closes; it also sets the title on the closing mode.
			inActionMode = false;
			setAllSelected(false, albums, selectedAlbums, actionMode, albumAdapter);
			selectedAlbums.clear();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While flinging the adapter is put into selectable mode; any other state turns it off and
		// redraws the grid.
		if (view.getId() == R.id.gridAlbum) {
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING)
				albumAdapter.setSelectable(true);
			else {
				albumAdapter.setSelectable(false);
				albumAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!inActionMode) {
			// Only the first long-press starts the mode; later ones just toggle another album.
			actionMode = getSherlockActivity().startActionMode(new ActionCallback());
		}
		toggleItem(position, albums, selectedAlbums, albumAdapter, actionMode);
		// Returning true consumes the long-press so no click follows it.
		return true;
	}

	/*Toggle check item and update actionmode*/
	private void toggleItem(int position, ArrayList<ModelAlbum> albums, ArrayList<ModelAlbum> selectedAlbums,
			AlbumAdapter albumAdapter, ActionMode actionMode) {
		// The adapter shares this list, so the grid position is also the index here. Example:
		// three albums, none picked; a long-press on 1 sets its flag, adds it to selectedAlbums
		// and the title shows 1.
		albums.get(position).selected = !albums.get(position).selected;
		albumAdapter.notifyDataSetChanged();
		if (albums.get(position).selected) {
			selectedAlbums.add(albums.get(position));
		} else
			selectedAlbums.remove(albums.get(position));
		// Needs a non-null action mode.
		actionMode.setTitle(String.format(getString(R.string.selected), selectedAlbums.size()));
		albumAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*Set select state for all items in list*/
	public final void setAllSelected(boolean selected, ArrayList<ModelAlbum> albums,
			ArrayList<ModelAlbum> selectedAlbums, ActionMode actionMode, AlbumAdapter albumAdapter) {
		// Clearing first stops a second select-all from adding albums twice, e.g. 4 albums always
		// give 4 entries.
		if (selectedAlbums.size() > 0) {
			selectedAlbums.clear();
		}
		for (ModelAlbum album : albums) {
			if (selected) {
				album.setSelected(true);
				selectedAlbums.add(album);
			} else {
				// Clearing selectedAlbums on each pass makes deselect end with an empty list; with
				// no albums the clear above already did it.
				selectedAlbums.clear();
				album.setSelected(false);
			}
		}
		// The title shows the new count, all albums or 0.
		actionMode.setTitle(String.format(getString(R.string.selected), selectedAlbums.size()));
		albumAdapter.notifyDataSetChanged();
	}

	/*Process event call from external activity*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			((MainActivity)getActivity()).disableCheckBackgroundTask = false ;
			// The bounds check skips the refresh when position no longer points into albums.
			if ((position >= 0) && (position < albums.size())) {
				long _idAlbumSelected = albums.get(position).getId();
				Log.e("mDbHelper.getMediaOfAlbum(idAlbum)", 
						dbHelper.getAlbumCover(_idAlbumSelected).getPath() + "");
				// Cover and count are read again because the album view may have added or removed
				// media.
				albums.get(position).setMedia(dbHelper.getAlbumCover(_idAlbumSelected));
				albums.get(position).setCount(dbHelper.countPhotosOfAlbum(_idAlbumSelected)
						+ dbHelper.countVideosOfAlbum(_idAlbumSelected));
				albumAdapter.notifyDataSetChanged();
			}
			break;
		case 3:
			((MainActivity)getActivity()).disableCheckBackgroundTask = false ;
			/*Call back addition image*/
			boolean isHiddenAlbumExists = false ;
			for (ModelAlbum album : albums) {
				// Finds the album named by default_album, the album the picker was given, and
				// refreshes its cover and count.
				if (getString(R.string.default_album).equals(album.getName())) {
					album.setMedia(dbHelper.getAlbumCover(album.getId()));
					album.setCount(dbHelper.countPhotosOfAlbum(album.getId())
							+ dbHelper.countVideosOfAlbum(album.getId()));
					isHiddenAlbumExists = true ;
					break ;
				}
			}
			ModelAlbum newAlbum = new ModelAlbum() ;
			newAlbum.setName(getString(R.string.default_album));
			newAlbum.setId(dbHelper.getAlbumIdByName(newAlbum.getName()));
			if (!isHiddenAlbumExists) {
				ArrayList<ModelAlbum> addedAlbums = dbHelper.findAlbums(newAlbum.getName());
				// A null result is treated as no albums so addAll does not fail.
				if (addedAlbums == null)
					addedAlbums = new ArrayList<>();
				albums.addAll(addedAlbums);
			}
			albumAdapter.notifyDataSetChanged();
			break;
		case 4:
			((MainActivity)getActivity()).disableCheckBackgroundTask = false ;
			// Only a confirmed capture is stored; a cancelled one leaves the files alone.
			if (resultCode == Activity.RESULT_OK) {
				saveCapture(1);
			}
			break;
		case 11:
			((MainActivity)getActivity()).disableCheckBackgroundTask = false ;
			// Request 11 is the video counterpart of request 4.
			if (resultCode == Activity.RESULT_OK) {
				saveCapture(2);
			}
			break;
		case 10:
			((MainActivity)getActivity()).disableCheckBackgroundTask = false ;
			// Ends the action mode, so one must be open when this result arrives.
			actionMode.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_hidden_gallery, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_camera:/*Action open camera*/
			// A fresh recorder per press; saveCapture reads its output file and album path later.
			recorder = new MediaCapture(getActivity());
			// Passing the fragment sends the capture result here, where request 4 leads to
			// saveCapture(1) and 11 to saveCapture(2).
			recorder.captureImage(this, recorder.getAlbumPath());
			break;
		case R.id.menu_record:/*Action open camera and record video*/
			recorder = new MediaCapture(getActivity());
			recorder.captureVideo(this, recorder.getAlbumPath());
			break;
		case R.id.menu_new_album:/*Dialog create new folder*/
			final InputDialog dialog = new InputDialog(getActivity());
			final EditText inputEditText = new EditText(getActivity());
			dialog.setInputView(inputEditText);
			dialog.show();
			dialog.setTitle(getString(R.string.add_new_album));
			dialog.setPositiveButton(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final String name = inputEditText.getText().toString();
					// An empty name leaves the dialog open; a name of only spaces passes.
					if (TextUtils.isEmpty(inputEditText.getText().toString())) {
						AppEnvironment.showToast(getActivity(), getString(R.string.please_enter_name_album));
					} else {
						// An existing name shows a toast, but the dismiss below still closes the
						// dialog.
						if (dbHelper.albumNameExists(name)) {
							AppEnvironment.showToast(getActivity(), getString(R.string.album_exists));
						} else {

							// The storage setting defaults to "1"; a stored value that is not a
							// number throws here.
							int storageEnumb = Integer.parseInt(SettingsStore
									.getString(getActivity(), "storage", "1"));
							String albumPath = AppEnvironment.getAppDirectory(storageEnumb)
									+ File.separator + name;
							// The album id is a random long, not one assigned by the database.
							long _id = new Random().nextLong();

							File file = new File(AppEnvironment.getAppDirectory(storageEnumb), name);
							if (!file.exists()) {
								file.mkdirs();
							}

							ModelAlbum album = new ModelAlbum();
							album.setName(name);
							album.setPath(albumPath);
							album.setId(_id);
							// An empty media object stands in as the cover until the album gets
							// media.
							album.setMedia(new ModelMediaOfAlbum());
							album.setMode(storageEnumb);
							// The new album goes to the top without re-sorting, and reaches the
							// database only after the grid shows it.
							albums.add(0, album);
							albumAdapter.notifyDataSetChanged();

							dbHelper.insertAlbum(album);
						}
						dialog.dismiss();
					}
				}
			});

			dialog.setNegativeButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			break;

		case R.id.menu_add_media:
			// The picker is opened for the default album with id -1; its result comes back as
			// request 3.
			Intent targetActivity = new Intent(getActivity(), ActivityGalleryForResult.class);
			targetActivity.putExtra("key_name_album_hidden", getString(R.string.default_album));
			targetActivity.putExtra("key_id_album_hidden", -1);
			startActivityForResult(targetActivity, 3);
			break;
		}
		// The super result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	/*Capture done, store the file in the hidden camera album and open the album*/
	private void saveCapture(final int _mode) {
		/*
		 * mode 1 = Capture image
		 * mode 2 = Capture video
		 */
		String currentPath = MediaCapture.getDefaultDirectory() + recorder.getCaptureName(); /* path of file take phote/video*/
		String postPath = recorder.getOutputFile().getAbsolutePath();
		File photo = new File(postPath);

		String _name = MediaCapture.getCaptureName();
		String _albumPath = recorder.getAlbumPath();
		String _albumName = getString(R.string.hidden_camera);

		// This random value is stored as the media's id. The capture time in milliseconds
		// goes into the date field.
		long _id = new Random().nextLong();
		ModelMedia m = new ModelMedia();
		m.setOriginalPath(currentPath);
		m.setMediaId(_id);
		m.setDate(System.currentTimeMillis() + "");// Time capture
		m.setDisplayName(_name);
		// Any mode other than 1 is stored as a video. Example: output "/x/IMG.jpg" with mode 1
		// becomes "/x/IMG.jpg.droidPro".
		if (_mode == 1) {
			m.setType(1);
			m.setVideo(false);
			// For an image, name and path both gain ".droidPro"; for a video, ".droidProV".
			_name = _name + ".droidPro";
			postPath = postPath + ".droidPro";
		} else {
			m.setType(2);
			m.setVideo(true);
			_name = _name + ".droidProV";
			postPath = postPath + ".droidProV";
		}

		// The capture file is moved to the suffixed name, the path later saved as the hidden path.
		photo.renameTo(new File(postPath));
		// The media scan runs after the rename, on the renamed file.
		recorder.outputFile = new File(postPath);
		if (_mode == 1)
			recorder.scanImages();
		else
			recorder.scanVideos();
		m.setHiddenPath(postPath);

		ModelAlbum album = new ModelAlbum();
		album.setPath(_albumPath);
		album.setName(_albumName);

		// An existing camera album only gets its id looked up and is not added to the grid again;
		// a new one gets a random id, the storage mode, a cover, a database row and a place at the
		// top.
		if (dbHelper.albumNameExists(_albumName)) {
			_id = dbHelper.getAlbumIdByName(_albumName);
			album.setId(_id);
		} else {

			_id = new Random().nextLong();
			album.setId(_id);
			album.setMode(Integer.parseInt(SettingsStore.getString(getActivity(), "storage",
					"1")));

			album.setMedia(dbHelper.getAlbumCover(_id));
			dbHelper.insertAlbum(album);
			albums.add(0, album);
		}

		// The camera album's row is the one refreshed on return (request 2).
		for (position = 0; position < albums.size() && albums.get(position).getId() != _id; position++)
			;

		// The album id must be set before insertMedia so the media row belongs to that album.
		m.setAlbumId(_id); /* Set ID Album con chua anh: gan kieu nhu key de truyen tham so*/
		dbHelper.insertMedia(m); /* insert vao CSDL*/
		// The grid is redrawn for a newly added camera album.
		albumAdapter.notifyDataSetChanged();

		Intent targetActivity = new Intent(getActivity(), ActivityAlbumView.class);
		targetActivity.putExtra("key_navigation_selected", navigationSelected);
		targetActivity.putExtra("key_album_hidden", album);

		// The album passed is the object built here, which for an existing album is not the grid's
		// entry.
		startActivityForResult(targetActivity, 2);
	}
}
