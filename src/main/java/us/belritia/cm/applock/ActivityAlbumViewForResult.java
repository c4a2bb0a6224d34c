/*
 * Lets the user pick media from one stock album and hide them into a hidden album, then returns
 * the hidden items to the caller as the activity result. onCreate reads the album and the hidden
 * album's id and name from the extras. It loads that album's media into the grid and opens the
 * selection action mode at once. Taps toggle items in mediaList and selectedMedia, and the hide
 * action runs HideAlbumTask, which moves finished items into hiddenMedia. Ending the action mode,
 * or pressing its close button, sets the result under "key_request_arr_media_to_hide" and
 * finishes. needsLockCheck is set on every pause, and onResume prompts for the password while it
 * is true.
 */
package us.belritia.cm.applock;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.appmobileplus.gallery.task.callback.OnTaskCompleteListener;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import us.belritia.cm.applock.adapter.MediaAdapter;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.database.AppMediaRepository;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.ExternalStorageChecker;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cmapplock.R;

public class ActivityAlbumViewForResult extends SherlockActivity implements OnScrollListener, OnItemClickListener{
	
	private MediaAdapter adapter;
	private GridView mediaGrid;

	private ModelAlbum album;
	private ArrayList<ModelMedia> mediaList;
	private TextView emptyView;
	
	/**
	 * Stays -1 when no album arrives; the grid then never gets an adapter.
	 */
	private long albumId = -1;

	private ActionMode actionMode;

	private ActionBar actionBar;
	private String albumName;
	private AppDatabase appLockStore;
	
	/**
	 * Defaults to -1, but once an album is present it is overwritten by Bundle.getLong, which
	 * yields 0 if the key is absent.
	 */
	private long hiddenAlbumId = -1;
	private String hiddenAlbumName = null;
	/**
	 * Makes the check-all menu item alternate between selecting every item and clearing the
	 * selection.
	 */
	private boolean allChecked =false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_view);

		emptyView = (TextView) findViewById(R.id.textEmpty);
		mediaGrid = (GridView)findViewById(R.id.gridMedia);
		mediaGrid.setOnScrollListener(this);
		mediaGrid.setOnItemClickListener(this);
		mediaGrid.setEmptyView(emptyView);
		
		accessChecker = new ExternalStorageChecker();
		needsLockCheck = true;
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		
		// Without mounted external storage nothing is loaded, so adapter and mediaList stay null
		// and the empty view shows.
		if (accessChecker.isMounted()) {
			appLockStore = AppDatabase.getInstance(getApplicationContext());
		mediaDatabase = AppMediaRepository.getInstance(this);
		
		Intent intent = getIntent();

		if(intent.getExtras() != null){
			// A launch with extras skips the password prompt on the first onResume, since onPause
			// has not yet set the flag again.
			needsLockCheck = false;
			album = intent.getExtras().getParcelable("key_album_stock");

			if (album != null) {
				albumId = album.getId();
				albumName = album.getName();
				hiddenAlbumId = intent.getExtras().getLong("key_id_album_hidden");
				hiddenAlbumName = intent.getExtras().getString("key_name_album_hidden");
				
				if (albumId != -1) {
				mediaList = mediaDatabase.getMediaInBucket(albumId);

				adapter = new MediaAdapter(this, mediaList, true);

				mediaGrid.setAdapter(adapter);
				
				// The mode is opened immediately, so the selection menu is visible from the start
				// and its title asks for a tap.
				actionMode = startActionMode(new ActionModeCallback());
				actionMode.setTitle(getString(R.string.tap_to_select));
				}
				actionBar.setTitle(albumName);

				
			}
		}
		
		}
		
		// Looks up the platform's action-mode close button by resource name; the lookup yields
		// null when no such view is present.
		View actionModeCloseBtn = findViewById(Resources.getSystem().getIdentifier(
				"action_mode_close_button", "id", "android"));
		
		// The close button only exists while the action mode is shown
		if (actionModeCloseBtn != null) {
		actionModeCloseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(ActivityAlbumViewForResult.this, ActivityGalleryForResult.class);
				// The list is attached even when empty, but the intent becomes the result only if
				// at least one item was hidden.
				in.putParcelableArrayListExtra("key_request_arr_media_to_hide", hiddenMedia);

				if(hiddenMedia != null && hiddenMedia.size() > 0)
					setResult(RESULT_OK, in);
				else
					setResult(RESULT_CANCELED);
				
				finish();
				hiddenMedia.clear();
			}
		});
		}
		
	}

	/**
	 * Reapplies the locale and resizes the cells; the cell size is the screen width divided by the
	 * column count, minus 10 px, e.g. 1080 / 3 - 10 = 350.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		AppEnvironment.applyLocale(getApplicationContext());
		// No album was loaded without storage or extras
		if (adapter == null)
			return;
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int size = display.getWidth() / getResources().getInteger(R.integer.number_columns_album_view)  - 10;

		adapter.setItemSize(size);
	    // Keeps the first visible position so the grid does not jump to the top when the column
	    // count changes.
	    int index = mediaGrid.getFirstVisiblePosition();
	    mediaGrid.setNumColumns(getResources().getInteger(R.integer.number_columns_album_view));
	    mediaGrid.setSelection(index);
		adapter.notifyDataSetChanged();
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

	
	/**
	 * Handle Activity Actionbar items selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	private boolean needsLockCheck = true;
	private AppMediaRepository mediaDatabase;
	/**
	 * Items currently checked; this list is handed to the hide task and emptied once hiding
	 * completes.
	 */
	private ArrayList<ModelMedia> selectedMedia = new ArrayList<ModelMedia>();
	/**
	 * Items hidden during this visit, accumulated across hide actions and returned to the caller.
	 */
	private ArrayList<ModelMedia> hiddenMedia = new ArrayList<ModelMedia>();

	private ExternalStorageChecker accessChecker;
	
	@Override
	public void onPause() {
		super.onPause();
		// Any pause rearms the lock, so coming back from the background asks for the password.
		needsLockCheck = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsLockCheck) {
			LockLauncher.verifyPassword(this);
		}
	}
	/**
	 * Formats the current selection count into the "selected" string, e.g. three checked items
	 * give that string with 3.
	 */
	private void updateSelectionTitle(){
		actionMode.setTitle(String.format(getString(R.string.selected),selectedMedia.size()));
	}

	
	/**
	 * Drives the selection menu; destroying the mode also ends the activity with its result.
	 */
	private final class ActionModeCallback implements Callback {

		@Override
		public boolean onCreateActionMode(ActionMode am, Menu menu) {
			getSupportMenuInflater().inflate(R.menu.actionmode_album_view_stock, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode am, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_check_all:
				if(!allChecked){
				// The contains check keeps an item that was already tapped from being added twice.
				for (ModelMedia media : mediaList) {
						media.setSelected(true);
						if (!selectedMedia.contains(media))
							selectedMedia.add(media);
				   }
				
				actionMode.setTitle(String.format(getString(R.string.selected),selectedMedia.size()));

				adapter.notifyDataSetChanged();
				allChecked = true;
				}
				else{
					// selectedMedia is cleared on each pass, so it ends empty and every item is
					// unselected.
					for (ModelMedia media : mediaList) {
						selectedMedia.clear();
						media.setSelected(false);
				   }
					actionMode.setTitle(String.format(getString(R.string.selected),selectedMedia.size()));

					adapter.notifyDataSetChanged();
					allChecked = false;
				}
				break;
			case R.id.menu_hide:
				// A null or empty hidden album name falls back to the default album string.
				if(TextUtils.isEmpty(hiddenAlbumName))
					hiddenAlbumName = getString(R.string.default_album);
					
					// The task gets the live selectedMedia list, and the listener below runs once
					// it has finished.
					MediaActions.HideAlbumTask hideTask = new MediaActions.HideAlbumTask(
							ActivityAlbumViewForResult.this, hiddenAlbumId, hiddenAlbumName, selectedMedia,
							new OnTaskCompleteListener() {

								@Override
								public void onTaskComplete() {
									Toast.makeText(
											getApplicationContext(),
											String.format(
													getString(R.string.toast_hide),
													selectedMedia
															.size()),
											Toast.LENGTH_SHORT).show();

									// The items must be copied to hiddenMedia and removed from the
									// grid before selectedMedia is cleared; clearing first would
									// leave nothing to move.
									hiddenMedia.addAll(selectedMedia);
									mediaList
									.removeAll(selectedMedia);
									adapter.notifyDataSetChanged();
									selectedMedia.clear();
									updateSelectionTitle();

								}
							});
					hideTask.execute();
					
					break;
				
			default:
				break;
			}
			// Every menu click is reported as handled.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode, by its close control or by back, builds the same result as the
			// close-button listener and finishes.
			Intent in = new Intent(ActivityAlbumViewForResult.this, ActivityGalleryForResult.class);
			in.putParcelableArrayListExtra("key_request_arr_media_to_hide", hiddenMedia);

			if(hiddenMedia != null && hiddenMedia.size() > 0)
				setResult(RESULT_OK, in);
			else
				setResult(RESULT_CANCELED);
			
			finish();
			hiddenMedia.clear();
			// After finishing, the checked flags and the selection are reset so the grid and title
			// show no selection.
			for (ModelMedia media : mediaList) {
				selectedMedia.clear();
				media.setSelected(false);
		   }
			actionMode.setTitle(String.format(getString(R.string.selected),selectedMedia.size()));
			adapter.notifyDataSetChanged();
			selectedMedia.clear();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (view.getId() == R.id.gridMedia) {
			// During a fling the adapter is marked selectable; any other state turns that off and
			// redraws the grid.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				adapter.setSelectable(true);
			} else {
				adapter.setSelectable(false);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Flips the item's flag and then mirrors it in selectedMedia; tapping the same item twice
		// adds it and then removes it, so the count returns to its earlier value.
		mediaList.get(position).selected = !mediaList.get(position).selected;
		adapter.notifyDataSetChanged();
		if(mediaList.get(position).selected)
			selectedMedia.add(mediaList.get(position));
		else
			selectedMedia.remove(mediaList.get(position));
		updateSelectionTitle();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 9 always skips the next password prompt; 1002 and 1003 skip it only on
		// RESULT_OK and otherwise return unchanged.
		switch (requestCode) {
		case 9:
			needsLockCheck = false;
			break;
		case 1002:
			if (resultCode == RESULT_OK) {
				needsLockCheck = false;
			} else {
				return;
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				needsLockCheck = false;
			} else {
				return;
			}
			break;
		default:
			break;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back closes the screen directly; the key event is still passed on to the superclass.
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
	      finish();
	   }
	   return super.onKeyDown(keyCode,event);
	}

}
