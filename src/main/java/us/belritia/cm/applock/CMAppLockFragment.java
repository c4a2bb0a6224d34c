/*
 * Lists installed apps in a two-group expandable list, where tapping an app locks or unlocks it in
 * AppDatabase and long-pressing toggles it as a fake-cover app. onCreateView starts AppLoadTask,
 * which fills groupNames and childApps off the UI thread. Its onPostExecute then creates the
 * adapter and sets appsLoaded, and search filtering waits for that flag. The SearchView in the
 * options menu keeps searchActive up to date, and handleBack reads it to choose between closing
 * the search and leaving the screen. The BillingService purchase preference decides whether the
 * purchase menu and interstitial appear, and request code 114 refreshes the menu.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.belritia.cm.applock.adapter.AppExpandableAdapter;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.database.AppMediaRepository;
import us.belritia.cm.applock.media.BillingService;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cmapplock.R;

public class CMAppLockFragment extends SherlockFragment implements
		View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener,
		ExpandableListView.OnChildClickListener,
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	/**
	 * Group titles from R.array.listExpand; at least two are needed, since indexes 0 and 1 become
	 * keys of childApps.
	 */
	private List<String> groupNames = new ArrayList<String>();
	private HashMap<String, ArrayList<ModelApp>> childApps = new HashMap<String, ArrayList<ModelApp>>();
	/**
	 * Ends up holding the first group's rows: locked apps, then unlocked apps, each run sorted by
	 * name.
	 */
	private ArrayList<ModelApp> installedApps = new ArrayList<ModelApp>();
	private ArrayList<ModelApp> lockedApps = new ArrayList<ModelApp>();
	private ArrayList<ModelApp> unlockedApps = new ArrayList<ModelApp>();
	/**
	 * Second group's rows: the getNewApps results followed by the getLauncherAppsExcluding
	 * results.
	 */
	private ArrayList<ModelApp> allDisplayedApps = new ArrayList<ModelApp>();
	private ArrayList<ModelApp> systemApps = new ArrayList<ModelApp>();
	private ArrayList<ModelApp> userApps = new ArrayList<ModelApp>();
	private PackageManager packageManager;
	public AppExpandableAdapter adapter;
	/**
	 * Kept so handleBack and onDestroy can cancel a load that is still running.
	 */
	private AppLoadTask loadTask;

	/**
	 * Set on the UI thread in onPostExecute; until then adapter is null.
	 */
	private boolean appsLoaded = false;
	public ExpandableListView listView;
	private SearchView searchView;
	/**
	 * Set by onClick, which the SearchView fires when it opens, and cleared on close or by
	 * handleBack.
	 */
	public boolean searchActive = false;
	public View emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The return value is discarded; the call runs before the load task and the click handlers
		// use AppDatabase's static methods.
		AppDatabase.getInstance(getActivity());
		packageManager = getActivity().getPackageManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_applock, null);

		emptyView = v.findViewById(R.id.emptyView);
		// The empty view stays showing until the adapter supplies rows.
		emptyView.setVisibility(View.VISIBLE);

		listView = (ExpandableListView) v.findViewById(R.id.listApp);
		listView.setEmptyView(emptyView);

		loadTask = new AppLoadTask();
		// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
		// keeps this load from queuing behind other tasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			loadTask.execute();
		else
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		listView.setOnScrollListener(this);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// consume the click so groups cannot be collapsed or expanded
				return true;
			}
		});
		listView.setOnChildClickListener(this);
		listView.setOnItemLongClickListener(this);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		searchView = new SearchView(getActivity());
		searchView.setQueryHint(getString(R.string.search_app));

		// Styled through ActionBarSherlock's own view ids for the query field and the search icon.
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
				.findViewById(R.id.abs__search_src_text);
		searchAutoComplete.setGravity(Gravity.CENTER_VERTICAL);
		searchAutoComplete.setTextAppearance(getActivity(),
				android.R.style.TextAppearance_Small);
		searchAutoComplete.setHintTextColor(getResources().getColor(
				android.R.color.white));
		searchAutoComplete.setTypeface(Typeface.create("sans-serif-light",
				Typeface.NORMAL), Typeface.NORMAL);

		ImageView magImage = (ImageView) searchView
				.findViewById(R.id.abs__search_button);
		magImage.setImageResource(R.drawable.ic_menu_search);

		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		searchView.setOnSearchClickListener(this);
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchActive = false;
				// Returning false lets the SearchView carry out its default close behaviour.
				return false;
			}
		});

		MenuItem searchItem = menu.add(1, 1, 0, getString(R.string.search_app));
		searchItem
				.setIcon(getResources().getDrawable(R.drawable.ic_menu_search))
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The purchase item is added only while the preference isn't PURCHASED; onActivityResult
		// rebuilds the menu so it disappears after a purchase.
		if (BillingService.readPreference(getActivity(), "us.belritia.cmapplock") != BillingService.PURCHASED)
			inflater.inflate(R.menu.menu_purchase, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_purchase:
			Intent intent = new Intent(getActivity(), PurchaseActivity.class);
			// Request code 114 is the value onActivityResult checks for.
			getActivity().startActivityForResult(intent, 114);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While the list flings, the adapter draws rows in grayscale. Any other scroll state
		// restores colour and notifies the adapter so the visible rows redraw.
		if (view.getId() == R.id.listApp) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				adapter.setGrayscale(true);
			} else {
				adapter.setGrayscale(false);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returns true to mark the query handled even when filtering is skipped because the
		// adapter doesn't exist yet.
		if (appsLoaded)
			adapter.filterApps(newText);
		return true;
	}

	@Override
	public void onClick(View v) {
		searchActive = true;
	}

	/**
	 * The first back press while searching collapses the search and clears the query. Otherwise it
	 * cancels an unfinished load and, when the app isn't purchased, shows MainActivity's
	 * interstitial, so the hosting activity must be a MainActivity.
	 */
	public final void handleBack() {
		if (searchActive && searchView != null) {
			searchView.onActionViewCollapsed();
			searchView.setQuery("", false);
			searchActive = false;
		} else {
			if (!appsLoaded)
				loadTask.cancel(true);
			if (BillingService.readPreference(getActivity(), "us.belritia.cmapplock") != BillingService.PURCHASED) {
				MainActivity activity = (MainActivity) getActivity();
				activity.interstitialAd.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a load still running would reach the detached fragment's resources and activity
		if (loadTask != null)
			loadTask.cancel(true);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The id is a packed position, so only child rows act; group rows are still consumed by
		// returning true.
		int type = ExpandableListView.getPackedPositionType(id);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// Once any fake-cover app exists and the app isn't purchased, every long-press opens
			// the purchase screen, including one on the app already marked. For example, with a
			// count of 0 the first toggle goes through, and with a count of 1 the next press goes
			// to purchase.
			if (AppDatabase.countFakeCoverApps() != 0 && BillingService.readPreference(getActivity(), "us.belritia.cmapplock") != BillingService.PURCHASED) {
				Intent intent = new Intent(getActivity(), PurchaseActivity.class);
				getActivity().startActivityForResult(intent, 114);
			} else {
				int groupPosition = ExpandableListView.getPackedPositionGroup(id);
				int childPosition = ExpandableListView.getPackedPositionChild(id);

				ModelApp application = (ModelApp) adapter.getChild(groupPosition,
						childPosition);

				if (AppDatabase.isFakeCoverApp(application
						.getComponent()))
					AppDatabase.deleteFakeCoverApp(application
							.getComponent());
				else
					AppDatabase.insertFakeCoverApp(application);

				// Redraws the rows so they show the changed fake-cover state.
				adapter.notifyDataSetChanged();
			}
		}
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// locked or unlocked app
		ModelApp application = (ModelApp) adapter.getChild(groupPosition,
				childPosition);

		if (application != null) {
			// Toggles the lock: the database row is written or removed first, then the adapter
			// broadcasts the new state for the component.
			if (!AppDatabase.isAppLocked(application
					.getComponent())) {
				AppDatabase
						.insertApp(application);
				adapter.broadcastLockState(application.getComponent(),
						true);
			} else {

				AppDatabase
						.deleteApp(application.getComponent());
				adapter.broadcastLockState(application.getComponent(),
						false);
			}

			// Shakes the tapped row's icon as feedback.
			ImageView imgView = (ImageView) v.findViewById(R.id.image);
			Animation shakeAnimation = AnimationUtils.loadAnimation(
					getActivity(), R.anim.shaking);
			imgView.startAnimation(shakeAnimation);

			adapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 114:
			// Invalidating the menu makes onCreateOptionsMenu run again, so it reads the purchase
			// state afresh.
			getActivity().supportInvalidateOptionsMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds both groups' lists in the background and hands them to a new adapter on the UI
	 * thread.
	 */
	private final class AppLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final Void doInBackground(Void... params) {
			return loadAppsInBackground();
		}

		private Void loadAppsInBackground() {
			// Entries are appended to groupNames, not replaced.
			String[] groups = getResources().getStringArray(R.array.listExpand);
			for (String group : groups) {
				groupNames.add(group);
			}

			// get locked apps from database
			ArrayList<String> lockedStrings = AppDatabase
					.getLockedPackages();

			// add system apps to list view
			installedApps = AppMediaRepository
					.getSystemApps(getActivity(), packageManager);
			boolean isLocked;
			// Each app is checked against every locked component string. For example, installed
			// [A, B, C] with locked ["B"] gives lockedApps [B] and unlockedApps [A, C].
			for (ModelApp app : installedApps) {
				isLocked = false;
				for (String locked : lockedStrings) {
					if (app.getComponent().equals(locked)) {
						lockedApps.add(app);
						isLocked = true;
						break;
					}
				}
				if (!isLocked)
					unlockedApps.add(app);
			}

			// The list is reused: it is cleared, then refilled with locked apps first, so the
			// example becomes [B, A, C].
			installedApps.clear();

			MediaActions.sortAppsByName(lockedApps);
			MediaActions.sortAppsByName(unlockedApps);

			installedApps.addAll(lockedApps);
			installedApps.addAll(unlockedApps);

			// cancel(true) interrupts this thread, but the exception is swallowed, so the load
			// carries on past the pause.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// Both lookups receive the locked strings and the first group's list. Each result is
			// sorted separately, so allDisplayedApps is two sorted runs rather than one sorted
			// list.
			systemApps = AppMediaRepository.getNewApps(getActivity(),
					lockedStrings, installedApps, packageManager);

			userApps = AppMediaRepository.getLauncherAppsExcluding(
					getActivity(), lockedStrings, installedApps, packageManager);

			MediaActions.sortAppsByName(systemApps);
			MediaActions.sortAppsByName(userApps);

			allDisplayedApps.addAll(systemApps);
			allDisplayedApps.addAll(userApps);

			// Group 0 maps to installedApps and group 1 to allDisplayedApps.
			childApps.put(groupNames.get(0), installedApps);
			childApps.put(groupNames.get(1), allDisplayedApps);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread; the adapter is created only here.
			adapter = new AppExpandableAdapter(getActivity(), groupNames,
					childApps);
			listView.setAdapter(adapter);
			// Both groups start expanded and stay so, because the group click listener consumes
			// every click.
			listView.expandGroup(0);
			listView.expandGroup(1);
			// Set last, so search filtering starts only once the adapter is attached.
			appsLoaded = true;
		}
	}
}
