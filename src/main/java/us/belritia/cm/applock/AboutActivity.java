/*
 * Shows the about screen, with the app version and five tappable links, and asks for the lock
 * password again when the user comes back to it. Taps are routed to onClick, which opens a Gmail
 * compose screen for support, opens the market page to check for updates, or opens a dialog of
 * apps that can share text. The paused flag ties the lifecycle together: onPause sets it,
 * onActivityResult clears it for some returns, and onResume calls LockLauncher.verifyPassword only
 * while it is still set.
 */
package us.belritia.cm.applock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.model.AppItem;
import us.belritia.cm.applock.view.ShareDialog;
import us.belritia.cmapplock.R;

public class AboutActivity extends SherlockFragmentActivity implements
		View.OnClickListener {

	private TextView textVersion,textSupport,textCredits,textChangeLog,textCheckUpdate,textShare;
	private ActionBar actionBar;
	/**
	 * True once the screen has left the foreground; if it is still true at onResume, the password
	 * is checked again.
	 */
	private boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		paused = false;

		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.about));
		actionBar.setHomeButtonEnabled(true);

		textVersion = (TextView) findViewById(R.id.textVersion);
		textCheckUpdate = (TextView) findViewById(R.id.textCheckUpdate);
		
		// If the package lookup fails, the version text stays unset and the error is only printed.
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

			textVersion.setText(String.format(getString(R.string.version),
					info.versionName));

		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}

		textSupport = (TextView) findViewById(R.id.textSupport);
		textCredits = (TextView) findViewById(R.id.textCredits);
		textChangeLog = (TextView) findViewById(R.id.textChangeLog);
		textShare = (TextView) findViewById(R.id.textShare);

		textSupport.setTextColor(getResources().getColorStateList(
				R.drawable.text_color_blue_about));
		textCredits.setTextColor(getResources().getColorStateList(
				R.drawable.text_color_blue_about));
		textChangeLog.setTextColor(getResources().getColorStateList(
				R.drawable.text_color_blue_about));
		textCheckUpdate.setTextColor(getResources().getColorStateList(
				R.drawable.text_color_blue_about));
		textShare.setTextColor(getResources().getColorStateList(
				R.drawable.text_color_blue_about));

		// All five links share this activity as their listener, so onClick tells them apart by
		// view id.
		textSupport.setOnClickListener(this);
		textCredits.setOnClickListener(this);
		textChangeLog.setOnClickListener(this);
		textCheckUpdate.setOnClickListener(this);
		textShare.setOnClickListener(this);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		AppEnvironment.applyLocale(getApplicationContext());
	}

	@Override
	public void onStart() {
		super.onStart();
		// This start call is paired with the activityStop call in onStop, so analytics sees when
		// the screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving for any reason, including an activity started from onClick, sets the flag that
		// onResume checks.
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// onActivityResult runs before onResume, so a return it has already cleared skips the
		// password check.
		if (paused)
			LockLauncher.verifyPassword(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The action-bar home button closes this screen rather than going to a parent screen.
			this.finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request 101 is used for both the support mail and the market page, and any result clears
		// the flag, even a cancel.
		case 101:
			paused = false;
			break;
		case 1002:
		case 1003:
		case 1006:
			// only a successful result ends the paused state
			if (resultCode == RESULT_OK)
				paused = false;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textSupport) {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// The compose activity is named explicitly by package and class, and the support
			// address is passed as the recipient.
			intent.setClassName("com.google.android.gm",
					"com.google.android.gm.ComposeActivityGmail");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@applock.example" });

			intent.setData(Uri.parse("support@applock.example"));
			intent.setType("plain/text");
			startActivityForResult(intent, 101);

		} 
		
		else if (v.getId() == R.id.textCheckUpdate) {

			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent myAppLinkToMarket = new Intent(
					Intent.ACTION_VIEW, uri);

			// If no app can open the market URI, the exception is swallowed and nothing opens.
			try {
				startActivityForResult(myAppLinkToMarket, 101);
			} catch (ActivityNotFoundException e) {
			}
		}
		
		else if (v.getId() ==  R.id.textShare) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			PackageManager pm = getPackageManager();
			// This finds every activity that accepts a plain-text ACTION_SEND and builds one
			// AppItem for each.
			final List<ResolveInfo> matches = pm.queryIntentActivities(intent,
					0);
	
			final List<AppItem> items = new ArrayList<AppItem>();
			for (ResolveInfo match : matches) {
				AppItem item = new AppItem();

				item.title = match.activityInfo.applicationInfo.loadLabel(pm)
						.toString();
				
				item.icon = match.activityInfo.applicationInfo
						.loadIcon(pm);

				item.packageName = match.activityInfo.applicationInfo.packageName;
				// The status field is given the activity class name.
				item.status = match.activityInfo.name;
				items.add(item);
			}
			// The dialog is shown before setup and setTitle are called, and its neutral button
			// only dismisses it.
			final ShareDialog dialog = new ShareDialog(this);
			dialog.setItems(items);
			dialog.show();
			dialog.setup();
			dialog.setTitle(getString(R.string.share_to_friend));
			dialog.setNeutralListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
}
