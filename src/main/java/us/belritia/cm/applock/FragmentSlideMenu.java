/*
 * Builds the slide-out navigation menu as an expandable list with a single group whose title is
 * empty. That group's children are built from the listSlideMenu string array. Each child is paired
 * by index with an icon resource, and all of them go to SlideMenuAdapter. The group is expanded on
 * creation so its entries show at once. The fragment listens for child clicks itself: each child
 * position maps to one screen, and every screen is started through the host activity with request
 * code 101.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;

import us.belritia.cm.applock.adapter.SlideMenuAdapter;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cm.applock.model.ModelEntry;
import us.belritia.cmapplock.R;

public class FragmentSlideMenu extends SherlockFragment implements
		ExpandableListView.OnChildClickListener {
	// Define UI elements.
	private ExpandableListView drawerList;
	private TextView appNameView;

	// Define list adapters.
	private SlideMenuAdapter menuAdapter;
	// Items in slide menu.
	private HashMap<String, ArrayList<ModelEntry>> menuItems = new HashMap<String, ArrayList<ModelEntry>>();
	private ArrayList<String> groupTitles = new ArrayList<String>();

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.menu_layout, null);

		// Initialize components.
		// Setup all group titles.
		this.groupTitles.add("");
		// Setup all children of group titles.
		this.menuItems.put("", new ArrayList<ModelEntry>());
		// Names and icons are matched by index, so the string array must have no more entries than
		// iconList's five, in the same order that onChildClick's switch expects.
		final String[] nameList = getResources().getStringArray(
				R.array.listSlideMenu);
		final int[] iconList = new int[] { R.drawable.ic_settings,
				R.drawable.ic_password, R.drawable.ic_fake_cover,
				R.drawable.ic_theme, R.drawable.ic_about };
		ModelEntry model;
		for (int i = 0; i < nameList.length; i++) {
			model = new ModelEntry();
			model.setLabel(nameList[i]);
			// The icon resource id is stored in the entry's count field, which the adapter is
			// given along with the label.
			model.setCount(iconList[i]);
			this.menuItems.get("").add(model);
		}
		this.drawerList = (ExpandableListView) v
				.findViewById(R.id.listViewDrawer);

		this.appNameView = (TextView) v.findViewById(R.id.textAppName);

		// The adapter receives the same list and map instances, keyed by the empty title added
		// above, so the group key and the map key must stay identical.
		this.menuAdapter = new SlideMenuAdapter(getActivity(), this.groupTitles,
				this.menuItems);
		this.drawerList.setAdapter(this.menuAdapter);
		// Group 0 is the only group, and expanding it shows the menu entries without a tap on the
		// empty header.
		this.drawerList.expandGroup(0);
		this.drawerList.setOnChildClickListener(this);
		return v;
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v,
			final int groupPosition, final int childPosition, final long id) {
		Intent intent = null;

		if (groupPosition == 0) {
			switch (childPosition) {
			case 0:
				intent = new Intent(getActivity(), SettingsActivity.class);
				getActivity().startActivityForResult(intent, 101);
				break;
			case 1:
				intent = new Intent(getActivity(), PasswordManagerActivity.class);
				getActivity().startActivityForResult(intent, 101);
				break;
			case 2:
				intent = new Intent(getActivity(), FakeCoverActivity.class);
				getActivity().startActivityForResult(intent, 101);
				break;
			case 3:
				// 0 = pattern lock, 1 = classic password.
				final int lockType = Integer.parseInt(SettingsStore
						.getString(getActivity(), "unlockType", "0"));
				if (lockType == 0) {
					intent = new Intent(getActivity(),
							LockPatternActivityUse.class);
				} else if (lockType == 1) {
					intent = new Intent(getActivity(),
							ClassicPasswordActivity.class);
				}
				// The extra_customize flag is set to true whichever lock screen was chosen.
				intent.putExtra("extra_customize", true);
				getActivity().startActivityForResult(intent, 101);
				break;
			case 4:
				intent = new Intent(getActivity(), AboutActivity.class);
				getActivity().startActivityForResult(intent, 101);
				break;
			}
		}

		// Returning true marks every child click as handled, including clicks in positions the
		// switch does not match.
		return true;
	}
}
