/*
 * Holds a ListView as the dialog's custom view and fills it in setup() from the list setItems
 * stored, drawing each app's icon beside its title. A tap on a row builds an ACTION_SEND text
 * intent aimed at that row's activity, closes the dialog and starts the intent. The neutral button
 * keeps the dialog's default close unless setNeutralListener replaces its handler.
 */
package us.belritia.cm.applock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import us.belritia.cm.applock.model.AppItem;
import us.belritia.cmapplock.R;

/**
 * Lists apps that take a plain-text share (AppItem: packageName and, in status, the activity
 * class). Picking one sends the app's share text to that activity and closes the dialog.
 * setItems before show(); setup, title and the neutral (close) listener after.
 */
public class ShareDialog extends AlertDialog {

	/**
	 * Kept to build views and intents, and to start the share as an activity when it is one.
	 */
	private final Context context;
	private final ListView listView;
	/**
	 * Shared by the adapter and the click handler, so a row's position picks the item it shows;
	 * null until setItems.
	 */
	private List<AppItem> items;

	public ShareDialog(Context context) {
		super(context);
		this.context = context;
		listView = new ListView(context);
		setView(listView);
		// A title present at creation keeps its view, so it can be set after show().
		setTitle(context.getString(R.string.app_name));
		setButton(BUTTON_NEUTRAL, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void setItems(List<AppItem> items) {
		this.items = items;
	}

	/** Fills the list with the items' icons and names. */
	public void setup() {
		// 40 dp in pixels: at density 2.0 the icon is 80 px square and the gap beside it 80 / 4 =
		// 20 px.
		final int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		listView.setAdapter(new ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter inflates or reuses the simple text row; its text is then
				// overwritten with the title, since the base would show the item's toString().
				TextView view = (TextView) super.getView(position, convertView, parent);
				AppItem item = getItem(position);
				view.setText(item.title);
				Drawable icon = item.icon;
				if (icon != null) {
					// setCompoundDrawables draws with the drawable's own bounds, so they must be
					// set; a null icon leaves the row text-only.
					icon.setBounds(0, 0, size, size);
				}
				view.setCompoundDrawables(icon, null, null, null);
				view.setCompoundDrawablePadding(size / 4);
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppItem item = items.get(position);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.view_share_text,
						context.getString(R.string.app_name), context.getPackageName()));
				// status holds the activity class name, so the intent goes straight to that one
				// activity rather than through a chooser.
				intent.setClassName(item.packageName, item.status);
				// Closed before the start, so the dialog is gone when the user comes back.
				dismiss();
				// Request 101: the calling screen counts the return as its own and does not ask
				// for the password again.
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, 101);
				} else {
					// The plain start, used when the context is not an Activity, gets no result
					// back.
					context.startActivity(intent);
				}
			}
		});
	}

	public void setNeutralListener(View.OnClickListener listener) {
		// getButton returns the neutral button only after show(); a View listener replaces the
		// default close, so it must dismiss the dialog itself.
		getButton(BUTTON_NEUTRAL).setOnClickListener(listener);
	}
}
