/*
 * Feeds an expandable slide menu whose group rows are empty frames, so only the child rows show
 * content. Each child row shows an icon whose drawable resource id comes from the entry's
 * getCount, tinted with one text color, next to the entry's label in Roboto. Children are found by
 * looking up the group title in childrenByGroup, so every title in groups needs a list in the map.
 */
package us.belritia.cm.applock.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import us.belritia.cm.applock.model.ModelEntry;
import us.belritia.cmapplock.R;

/**
 *  Slide Menu Adapter 
 *
 */
public final class SlideMenuAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private Context context;
	private Typeface typeface;
	private ArrayList<String> groups;
	/**
	 * Keyed by group title; getChild and getChildrenCount look up the title at the group position
	 * here.
	 */
	private HashMap<String, ArrayList<ModelEntry>> childrenByGroup;
	/**
	 * Reassigned on every child bind, so it carries no state between calls.
	 */
	private SlideMenuViewHolder holder;

	/**
	 * Constructor
	 */
	public SlideMenuAdapter(Context context, ArrayList<String> groups, HashMap<String, ArrayList<ModelEntry>> childrenByGroup) {
		this.childrenByGroup = childrenByGroup;
		this.context = context;
		this.groups = groups;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Regular.ttf");
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A title with no list in the map gives null here, and the next get call throws.
		return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions inside the group, so they repeat across groups and hasStableIds
		// reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_slidemenu, parent, false);
				holder = new SlideMenuViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.image);
				holder.titleText = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} 
			else
				holder = (SlideMenuViewHolder) convertView.getTag();
		ModelEntry menuItem = (ModelEntry) getChild(groupPosition, childPosition);
		if (menuItem != null) {

			// getCount supplies the drawable resource id used as the icon.
			holder.icon.setImageResource(menuItem.getCount());
			// SRC_IN keeps the icon's shape and paints it entirely in the item text color.
			holder.icon.setColorFilter(context.getResources().getColor(R.color.color_text_item_app), PorterDuff.Mode.SRC_IN);
			holder.titleText.setText(menuItem.getLabel());
			holder.titleText.setTypeface(typeface);
		}
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new, empty frame on every call, so the group header takes up space but shows nothing.
		return new FrameLayout(context);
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
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private final class SlideMenuViewHolder {
		ImageView icon;
		TextView titleText;
	}

}
