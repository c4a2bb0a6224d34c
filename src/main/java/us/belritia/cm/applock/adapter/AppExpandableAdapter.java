/*
 * Drives a two-group expandable list of apps in which each child row has a check box tied to the
 * app's lock state in AppDatabase. On every bind, getChildView reads the locked and fake-cover
 * state from the database. While it sets the check box, suppressListener is raised so that the
 * change is not treated as a user tap. onCheckedChanged then flips the stored lock, shakes the row
 * icon and broadcasts the new state. filterApps replaces the first two groups' lists in
 * childrenByGroup with filtered copies of the full lists kept from construction, or restores those
 * lists when the key is empty.
 */
package us.belritia.cm.applock.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cmapplock.R;

/**
 * Apps Adapter
 * 
 */
public final class AppExpandableAdapter extends BaseExpandableListAdapter implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Group titles; the first two are the keys whose lists filterApps replaces.
	 */
	private List<String> groups;
	/**
	 * The caller's map, which filterApps changes in place, so the caller sees the filtered lists
	 * too.
	 */
	private HashMap<String, ArrayList<ModelApp>> childrenByGroup;

	private AppViewHolder childHolder;
	private GroupViewHolder groupHolder;
	private us.belritia.cm.applock.media.ImageLoader iconLoader;
	private Context context;
	private LayoutInflater inflater;
	private us.belritia.cm.applock.database.AppDatabase lockManager;

	private Typeface typeface;

	/**
	 * The complete app lists of the first two groups, captured at construction so that every
	 * filter starts from the full set.
	 */
	private ArrayList<ModelApp> firstGroupApps;
	private ArrayList<ModelApp> secondGroupApps;

	// Set while the check state is changed by code, so that the listener
	// ignores it
	private boolean suppressListener = false;

	/**
	 * Passed to the icon loader on every child bind.
	 */
	public boolean grayscale = false;

	/**
	 * Constructor
	 */
	public AppExpandableAdapter(Context context, List<String> groups,
			HashMap<String, ArrayList<ModelApp>> childrenByGroup) {
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;

		// Needs at least two groups, since get(1) throws on a shorter list.
		firstGroupApps = this.childrenByGroup.get(this.groups.get(0));
		secondGroupApps = this.childrenByGroup.get(this.groups.get(1));

		lockManager = us.belritia.cm.applock.database.AppDatabase.getInstance(context);

		inflater = LayoutInflater.from(context);
		iconLoader = us.belritia.cm.applock.media.ImageLoader.getInstance(context);

		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
	}

	public void setGrayscale(boolean grayscale) {
		this.grayscale = grayscale;
	}

	/**
	 * Refresher
	 */
	Runnable refresher = new Runnable() {
		// Handed to the icon loader so it can redraw the list once an icon has loaded.
		public void run() {
			notifyDataSetChanged();
		}
	};

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.childrenByGroup.get(this.groups.get(groupPosition)).get(
				childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions inside their group, so the same id occurs in different groups,
		// and hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_app, parent, false);

			childHolder = new AppViewHolder();
			childHolder.icon = (ImageView) convertView.findViewById(R.id.image);
			childHolder.nameText = (TextView) convertView
					.findViewById(R.id.name);
			childHolder.typeText = (TextView) convertView
					.findViewById(R.id.type);
			childHolder.lockCheck = (CheckBox) convertView
					.findViewById(R.id.check);
			childHolder.fakeCoverText = (TextView) convertView
					.findViewById(R.id.textFakeCover);
			convertView.setTag(childHolder);
		} else
			childHolder = (AppViewHolder) convertView.getTag();

		// getChild reads the group's current list, so after filterApps the positions index the
		// filtered list.
		ModelApp app = (ModelApp) getChild(groupPosition, childPosition);
		if (app != null) {
			iconLoader.display(app.getComponent(), app.getIcon(),
					childHolder.icon, grayscale, refresher);
			childHolder.nameText.setText(app.getPackageName());

			// Show the label only when there is one
			if (!TextUtils.isEmpty(app.getLabel())) {
				childHolder.typeText.setText(app.getLabel());
				childHolder.typeText.setVisibility(View.VISIBLE);
			} else
				childHolder.typeText.setVisibility(View.GONE);

			// Used to update the state data of each program item
			childHolder.lockCheck.setTag(app);
			// Only for icon animation
			childHolder.lockCheck.setTag(R.id.image, childHolder.icon);

			childHolder.nameText.setTypeface(typeface);

			// Only the initialization status of the update, programming to
			// update the state does not listen to events
			suppressListener = true;
			childHolder.lockCheck.setOnCheckedChangeListener(this);
			// The lock state is reloaded from the database on every bind, so a recycled check box
			// never keeps another app's state.
			if (lockManager.isAppLocked(app.getComponent())) {
				childHolder.lockCheck.setChecked(true);
			} else {
				childHolder.lockCheck.setChecked(false);
			}
			// Cleared right away, so only later changes, such as a user tap, reach
			// onCheckedChanged.
			suppressListener = false;

			// Show the fake cover marker if it is set for this app
			if (lockManager.isFakeCoverApp(app.getComponent())) {
				childHolder.fakeCoverText.setVisibility(View.VISIBLE);
			} else {
				childHolder.fakeCoverText.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.childrenByGroup.get(this.groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		/*
		 * The cached view is not reused; a new group view is inflated each
		 * time
		 */
		groupHolder = new GroupViewHolder();
		String headerTitle = (String) getGroup(groupPosition);
		convertView = inflater.inflate(R.layout.item_expand, parent, false);
		groupHolder.titleText = (TextView) convertView
				.findViewById(R.id.titleExpand);
		convertView.setTag(groupHolder);

		// A null or empty title leaves the layout's default text and typeface.
		if (!TextUtils.isEmpty(headerTitle)) {
			groupHolder.titleText.setText(headerTitle);
			groupHolder.titleText.setTypeface(typeface);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Toggles the lock state of the app when its check box changes
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (!suppressListener) {
			// The app stored on the check box by getChildView.
			ModelApp app = (ModelApp) buttonView.getTag();
			// The database is toggled by its stored state, while the broadcast carries the check
			// box state.
			// Modify the database application lock state
			if (!lockManager.isAppLocked(app.getComponent())) {
				// e.g. an app missing from the database is inserted and so becomes locked; a
				// second change deletes it again.
				lockManager.insertApp(app);
			} else {
				lockManager.deleteApp(app.getComponent());
			}

			((ImageView) buttonView.getTag(R.id.image))
					.startAnimation(AnimationUtils.loadAnimation(context,
							R.anim.shaking));
			// Sends the component string as the package name together with the check box's new
			// value.
			this.broadcastLockState(app.getComponent(), isChecked);

		}
	}

	/**
	 * Filter name of program display
	 */
	@SuppressLint("DefaultLocale")
	public void filterApps(String key) {

		// The key is lowercased and matched as a substring of each lowercased package name; e.g.
		// "MAP" matches "com.example.maps". The first two groups are filtered the same way.
		if (!TextUtils.isEmpty(key)) {
			key = key.toLowerCase();
			ArrayList<ModelApp> firstGroupMatches = new ArrayList<ModelApp>();

			for (ModelApp appItem : firstGroupApps) {
				if (appItem.getPackageName().toLowerCase().contains(key))
					firstGroupMatches.add(appItem);
			}

			// A new list is stored for the group rather than changing firstGroupApps, so the full
			// list stays intact for later filters.
			this.childrenByGroup.put(groups.get(0), firstGroupMatches);

			ArrayList<ModelApp> secondGroupMatches = new ArrayList<ModelApp>();
			for (ModelApp appItem : secondGroupApps) {
				if (appItem.getPackageName().toLowerCase().contains(key))
					secondGroupMatches.add(appItem);
			}

			this.childrenByGroup.put(groups.get(1), secondGroupMatches);
		} else {
			// A null or empty key restores both full lists.
			this.childrenByGroup.put(groups.get(0), firstGroupApps);
			this.childrenByGroup.put(groups.get(1), secondGroupApps);
		}

		notifyDataSetChanged();
	}

	/**
	 * Send a broadcast follows field state changed
	 */
	public void broadcastLockState(String packageName, boolean state) {
		// The intent names no component, so it reaches any receiver whose filter matches the
		// action.
		Intent sendIntent = new Intent();
		sendIntent.setAction("action_app_lock_unlock");
		sendIntent.putExtra("extras_package_name", packageName);
		sendIntent.putExtra("extras_app_lock_unlock", state);
		context.sendBroadcast(sendIntent);
	}

	/**
	 * ChildHolder
	 * 
	 */
	private final class AppViewHolder {
		CheckBox lockCheck;
		ImageView icon;
		TextView nameText;
		TextView typeText;
		TextView fakeCoverText;
	}

	/**
	 * GroupHolder
	 * 
	 */
	private final class GroupViewHolder {
		TextView titleText;
	}
}
