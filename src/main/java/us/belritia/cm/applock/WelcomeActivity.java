/*
 * First-run screen where the user picks an unlock style: btnClassic calls
 * LockLauncher.startCreatePassword with 1, and any other click calls it with 0. onActivityResult
 * completes setup: request 1000 stores the returned pattern under "keyPassword" and sets
 * unlockType "0", while 1001 sets unlockType "1" and stores no password here; both clear
 * "key_wellcome" and open ActivitySecurityQuestion.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

public class WelcomeActivity extends SherlockActivity implements View.OnClickListener {
	private Button classicButton, patternButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		getSupportActionBar().hide();
		classicButton = (Button) findViewById(R.id.btnClassic);
		patternButton = (Button) findViewById(R.id.btnPattern);
		classicButton.setOnClickListener(this);
		patternButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		// Only btnClassic is checked by id, so every other view routed here, btnPattern included,
		// passes 0.
		if (view.getId() == R.id.btnClassic) {
			LockLauncher.startCreatePassword(this, 1);
		} else {
			LockLauncher.startCreatePassword(this, 0);
		}
	}
	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing this activity.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1000:
			if (resultCode == RESULT_OK) {
				// The pattern arrives as a char array and is stored as a String built from it.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				SettingsStore.putString(this.getApplicationContext(), "keyPassword", new String(pattern));
				startActivity(new Intent(this, ActivitySecurityQuestion.class));
				BooleanPrefs.putBoolean(this.getApplicationContext(), "key_wellcome", false);
				SettingsStore.putString(this, "unlockType", String.valueOf(0));
				this.finish();
			} else {
				// A failed or cancelled creation only shows a toast and keeps this screen open.
				Toast.makeText(getApplicationContext(), getString(R.string.please_setup_password), Toast.LENGTH_SHORT).show();
			}
			break;
		case 1001:
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this, ActivitySecurityQuestion.class));
				BooleanPrefs.putBoolean(this.getApplicationContext(), "key_wellcome", false);
				SettingsStore.putString(this, "unlockType", String.valueOf(1));
				this.finish();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.please_setup_password), Toast.LENGTH_SHORT).show();
			}
			break;
		case 1002:
			// For 1002 and 1003, RESULT_OK is passed back to the caller and the screen closes;
			// other results leave it open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				this.finish();
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				this.finish();
			}
			break;
		default:
			break;
		}
	}
}
