/*
 * Shows the media of one hidden album, loaded from AppDatabase, in a grid, a thumbnail strip and a
 * full-screen pager that all read the same mediaList, so one reload refreshes them together. Taps
 * go through onItemClick, which opens the viewer or, once a long press has started the action
 * mode, changes the selection. Selection is kept both in each item's selected flag and in
 * selectedMedia, which the MediaActions tasks read; onDone and onDestroyActionMode reset both.
 * needsLockCheck decides whether onResume asks for the password: onPause sets it, and
 * onActivityResult, which runs before onResume, clears it after this screen's own child screens.
 */
package us.belritia.cm.applock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.appmobileplus.gallery.task.listener.OnTaskCompleteListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import us.belritia.cm.applock.adapter.GalleryAdapter;
import us.belritia.cm.applock.adapter.MediaAdapter;
import us.belritia.cm.applock.adapter.MediaPagerAdapter;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.ExternalStorageChecker;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cmapplock.R;

/**
 * One hidden album's media in a grid, with an action mode to unhide, delete, share or move them.
 * A tap opens the full-screen viewer laid over the grid; back closes it. After each action the
 * result is RESULT_OK, so the caller refreshes the album's cover and count.
 */
public class ActivityAlbumView extends SherlockActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * MENU_MOVE is the id of the item added in code to the inflated action menu; REQUEST_MOVE is
	 * the request code of the album picker.
	 */
	private static final int MENU_MOVE = 1, REQUEST_MOVE = 5;

	private ModelAlbum album;
	/**
	 * From "key_navigation_selected"; it picks the query in reload and is passed on to the unhide,
	 * delete and share tasks.
	 */
	private int mode;
	/**
	 * Filled only by reload; the three adapters hold this same list, so it is cleared and refilled
	 * in place, never replaced.
	 */
	private ArrayList<ModelMedia> mediaList = new ArrayList<ModelMedia>();
	/**
	 * The items handed to every MediaActions task; kept in step with each item's selected flag.
	 */
	private ArrayList<ModelMedia> selectedMedia = new ArrayList<ModelMedia>();
	private MediaAdapter adapter;
	private GalleryAdapter galleryAdapter;
	private MediaPagerAdapter pagerAdapter;
	/**
	 * Full-screen layer added over the grid in onCreate; back and hideControls both test its
	 * visibility.
	 */
	private View viewer;
	private JazzyViewPager pager;
	private Gallery gallery;
	/**
	 * A new Timer is made each time the viewer opens and is cancelled when it closes.
	 */
	private Timer hideTimer;
	private ActionMode actionMode;
	/**
	 * Flipped by each check-all press; reset when the action mode ends.
	 */
	private boolean allChecked = false;
	private boolean needsLockCheck = true;

	/** Auto-hide of the viewer's controls; the next tap shows them again. */
	private final Runnable hideControls = new Runnable() {
		public void run() {
			// The timer fires 3 seconds after opening; if the viewer was closed in the meantime,
			// nothing is hidden.
			if (viewer.getVisibility() == View.VISIBLE) {
				gallery.setVisibility(View.GONE);
				getSupportActionBar().hide();
				pagerAdapter.resetControls();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_view);
		viewer = getLayoutInflater().inflate(R.layout.activity_album_view_pager, null);
		// Added as a second content view so it covers the grid; the pager and strip looked up
		// below are found inside it.
		addContentView(viewer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		pager = (JazzyViewPager) findViewById(R.id.album_pager);
		gallery = (Gallery) findViewById(R.id.album_gallery);

		GridView mediaGrid = (GridView) findViewById(R.id.gridMedia);
		mediaGrid.setEmptyView(findViewById(R.id.textEmpty));
		mediaGrid.setOnScrollListener(this);
		mediaGrid.setOnItemClickListener(this);
		mediaGrid.setOnItemLongClickListener(this);
		adapter = new MediaAdapter(this, mediaList, false);
		mediaGrid.setAdapter(adapter);

		galleryAdapter = new GalleryAdapter(this, gallery, mediaList, false);
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemClickListener(this);
		pagerAdapter = new MediaPagerAdapter(this, mediaList, gallery, false, getSupportActionBar());
		pagerAdapter.setPager(pager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				gallery.setSelection(position);
			}
		});

		getSupportActionBar().setHomeButtonEnabled(true);
		// Opened with extras (by the hidden gallery or the hidden camera): no password on this
		// first resume, as in the sibling screens.
		needsLockCheck = getIntent().getExtras() == null;
		album = getIntent().getParcelableExtra("key_album_hidden");
		mode = getIntent().getIntExtra("key_navigation_selected", 0);
		// Without an album nothing is loaded and the grid shows its empty view; the same happens
		// when external storage is not mounted.
		if (album != null) {
			getSupportActionBar().setTitle(album.getName());
			// Called before the static AppDatabase queries that reload makes.
			AppDatabase.getInstance(getApplicationContext());
			if (new ExternalStorageChecker().isMounted())
				reload();
		}
	}

	/** Mode 1 lists photos, 2 videos, anything else both. */
	private void reload() {
		mediaList.clear();
		mediaList.addAll(mode == 1 ? AppDatabase.getPhotosOfAlbum(album.getId()) : mode == 2
				? AppDatabase.getVideosOfAlbum(album.getId()) : AppDatabase.getMediaOfAlbum(album.getId()));
		// Only the grid and strip adapters are notified; the pager adapter is attached only while
		// the viewer is open.
		adapter.notifyDataSetChanged();
		galleryAdapter.notifyDataSetChanged();
	}

	private void openViewer(int position) {
		viewer.setVisibility(View.VISIBLE);
		// The adapter is attached again on each opening because closeViewer removes it.
		pager.setAdapter(pagerAdapter);
		// false jumps straight to the tapped item with no scroll animation.
		pager.setCurrentItem(position, false);
		gallery.setSelection(position);
		// the strip and the bar show, marked as shown: the first tap hides them
		pagerAdapter.resetControls();
		pagerAdapter.onViewTap(pager, 0, 0);
		hideTimer = new Timer();
		pagerAdapter.setHideTimer(hideTimer);
		// hideControls touches views, so the timer thread posts it to the UI thread.
		hideTimer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(hideControls);
			}
		}, 3000);
	}

	/** Removing the pager's adapter drops its pages, which stops a video playing in one. */
	private void closeViewer() {
		// Stops a pending hideControls before the viewer goes away.
		hideTimer.cancel();
		viewer.setVisibility(View.GONE);
		pager.setAdapter(null);
		// Brings back the bar, which hideControls may have hidden.
		getSupportActionBar().show();
	}

	@Override
	public void onBackPressed() {
		if (viewer.getVisibility() == View.VISIBLE)
			closeViewer();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Routed through back so the home button also closes an open viewer before it leaves the
		// screen.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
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
	public void onPause() {
		super.onPause();
		// Any trip away from this screen makes the next resume ask for the password, unless
		// onActivityResult clears the flag first.
		needsLockCheck = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsLockCheck)
			LockLauncher.verifyPassword(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps in the viewer's strip only move the pager; grid taps change the selection while the
		// action mode is open and open the viewer otherwise.
		if (parent == gallery)
			pager.setCurrentItem(position);
		else if (actionMode != null)
			toggleItem(position);
		else
			openViewer(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The action mode starts only once; later long presses just toggle items.
		if (actionMode == null)
			actionMode = startActionMode(new ActionModeCallback());
		toggleItem(position);
		// Consuming the long press keeps a click from following it.
		return true;
	}

	private void toggleItem(int position) {
		ModelMedia media = mediaList.get(position);
		// Flipping the flag and updating the list together keeps duplicates out of selectedMedia.
		media.selected = !media.selected;
		if (media.selected)
			selectedMedia.add(media);
		else
			selectedMedia.remove(media);
		updateSelection();
	}

	private void updateSelection() {
		// The action mode title carries the selection count, and notifying the adapter redraws the
		// grid with the new flags.
		actionMode.setTitle(String.format(getString(R.string.selected), selectedMedia.size()));
		adapter.notifyDataSetChanged();
	}

	/** Toasts the count, closes the action mode and reloads the grid. */
	private OnTaskCompleteListener onDone(final int message) {
		return new OnTaskCompleteListener() {
			@Override
			public void onComplete() {
				// The toast reads the count before actionMode.finish(), whose onDestroyActionMode
				// clears selectedMedia; in the other order it would always show 0.
				AppEnvironment.showToast(ActivityAlbumView.this, String.format(getString(message), selectedMedia.size()));
				setResult(RESULT_OK);
				actionMode.finish();
				// Reloads from the database so the grid shows the album as the task left it.
				reload();
			}
		};
	}

	private final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode am, Menu menu) {
			getSupportMenuInflater().inflate(R.menu.actionmode_fragment_hidden, menu);
			menu.add(0, MENU_MOVE, 0, R.string.move_to_album);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode am, Menu menu) {
			// false: the menu is never changed after it is created.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode am, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_check_all:
				// Each press flips between all and none, whatever was picked by hand: with 2 of 5
				// picked and allChecked false, a press selects all 5.
				allChecked = !allChecked;
				selectedMedia.clear();
				for (ModelMedia media : mediaList) {
					media.setSelected(allChecked);
					if (allChecked)
						selectedMedia.add(media);
				}
				updateSelection();
				break;
			case R.id.menu_unhide:
				new MediaActions.UnhideMediaTask(ActivityAlbumView.this, selectedMedia, null, mode,
						onDone(R.string.album_toast_unhide)).execute();
				break;
			case R.id.menu_delete:
				// Nothing is deleted until OK is pressed; cancel leaves the action mode and its
				// selection open.
				new AlertDialog.Builder(ActivityAlbumView.this).setMessage(R.string.album_delete_question)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new MediaActions.DeleteAlbumsTask(ActivityAlbumView.this, selectedMedia, null, mode,
										onDone(R.string.album_toast_delete)).execute();
							}
						}).show();
				break;
			case R.id.menu_share:
				// The chooser returns as request 10, which closes the action mode.
				new MediaActions.ExportMediaTask(ActivityAlbumView.this, null, selectedMedia, mode).execute();
				break;
			case MENU_MOVE:
				// The picker is given the current album; its result comes back under REQUEST_MOVE
				// with the target album.
				startActivityForResult(new Intent(ActivityAlbumView.this, ActivityGalleryForResult.class)
						.putExtra("key_extras_move_album", album), REQUEST_MOVE);
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode am) {
			// Runs both when a task's onDone finishes the mode and when the user closes it, so
			// every path leaves the next selection empty.
			actionMode = null;
			allChecked = false;
			for (ModelMedia media : mediaList)
				media.setSelected(false);
			selectedMedia.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Thumbnails load only when the grid is not flinging.
		adapter.setSelectable(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 9: back from the GIF viewer or the video player; 10: back from the share chooser.
		case 9:
			// Coming back from a child screen started here does not count as leaving, so onResume
			// skips the password.
			needsLockCheck = false;
			break;
		case 10:
			needsLockCheck = false;
			actionMode.finish();
			break;
		case REQUEST_MOVE:
			needsLockCheck = false;
			// If the picker is cancelled, the action mode and selection stay as they were.
			if (resultCode == RESULT_OK && data != null) {
				ModelAlbum target = data.getParcelableExtra("key_album_hidden");
				new MediaActions.MoveToAlbumTask(this, selectedMedia, target, onDone(R.string.album_toast_move)).execute();
			}
			break;
		case 1002:
		case 1003:
			// Only an OK result skips the check; any other result leaves onResume to ask.
			if (resultCode == RESULT_OK)
				needsLockCheck = false;
			break;
		}
	}
}
