/*
 * Shows a dialog naming the locked app, taken from "extras_package_name", on top of that app's
 * lock screen. The button and the tutorial flag decide whether the user is sent Home or the dialog
 * simply closes. onClick and onBackPressed share one path, and onLongClick is the only way to get
 * RESULT_OK.
 */
package us.belritia.cm.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import us.belritia.cmapplock.R;

/**
 * A fake "has stopped" dialog in front of the lock screen of a locked app. OK sends the user Home;
 * a long press on OK finishes and so reveals the lock screen beneath. In tutorial mode
 * ("extras_tutorial") only the long press returns RESULT_OK; OK and back return RESULT_CANCELED.
 */
public class ActivityDialogFakeCover extends Activity implements View.OnClickListener, View.OnLongClickListener {

	private boolean tutorial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog_fake_cover);
		// Set first so that every way out except the tutorial long press returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		tutorial = getIntent().getBooleanExtra("extras_tutorial", false);

		String packageName = getIntent().getStringExtra("extras_package_name");
		if (packageName == null)
			packageName = getPackageName();
		// Falls back to the package name when no app with that name is installed.
		CharSequence label = packageName;
		PackageManager packageManager = getPackageManager();
		try {
			label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.textFakeCoverMessage)).setText(getString(R.string.fake_cover_stopped, label));

		Button okButton = (Button) findViewById(R.id.btnFakeCoverOk);
		okButton.setOnClickListener(this);
		okButton.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!tutorial) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			// Needed because Home is started as a separate task from this screen.
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		}
		finish();
	}

	@Override
	public boolean onLongClick(View v) {
		if (tutorial)
			setResult(RESULT_OK);
		finish();
		// Returning true consumes the press, so onClick does not also run when the finger lifts.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back is the same as OK: the fake dialog never reveals the lock screen by itself.
		onClick(null);
	}
}
