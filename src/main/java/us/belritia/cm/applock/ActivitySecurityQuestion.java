/*
 * Sets up, changes or checks the security question and answer. The intent picks the mode:
 * "extras_forget_password" checks the typed answer and opens the lock screen through LockLauncher,
 * "extras_change_security_question" edits with a Cancel button, and no such extra means first
 * setup with a Skip button. Answers are kept as Md5Util.md5 hashes under the AppDatabase profile
 * key "key_answer", with the question's spinner position under "key_question". onActivityResult
 * passes the outcome of a password reset to the caller as RESULT_OK or RESULT_CANCELED and closes.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.Md5Util;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

public class ActivitySecurityQuestion extends SherlockActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner questionSpinner;
	private Button saveButton;
	private Button skipButton;
	private EditText answerInput;
	/**
	 * Spinner position; 0 counts as no question chosen and blocks both saving and checking.
	 */
	private int selectedQuestion = 0;
	private ActionBar actionBar;
	private String title = null;
	private AppDatabase appStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_question);
		appStore = AppDatabase.getInstance(getApplicationContext());

		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);

		saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(this);

		skipButton = (Button) findViewById(R.id.btnSkip);
		skipButton.setOnClickListener(this);
		answerInput = (EditText) findViewById(R.id.etextAnswer);

		questionSpinner = (Spinner) findViewById(R.id.spinner);
		questionSpinner.setOnItemSelectedListener(this);

		ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.spinnerQuestion, R.layout.item_list_navigation);
		adapter.setDropDownViewResource(R.layout.item_list_navigation);
		questionSpinner.setAdapter(adapter);

		Intent intent = getIntent();
		// Title and button labels are fixed once here. onClick and onKeyDown read the same extras
		// again instead of storing the mode.
		if(intent.hasExtra("extras_forget_password")){
			saveButton.setText(getString(R.string.reset_password));
			skipButton.setVisibility(View.GONE);
			title = getString(R.string.reset_password);
		} else {
			if(intent.hasExtra("extras_change_security_question")) {
				title = getString(R.string.change_security_question);
				skipButton.setText(getString(R.string.cancel));
			}
			else {
				skipButton.setVisibility(View.VISIBLE);
				skipButton.setText(getString(R.string.skip));
				title = getString(R.string.setup_security_question);
			}
		}

		actionBar.setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppEnvironment.applyLocale(getApplicationContext());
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSave){
			if(getIntent().hasExtra("extras_forget_password")){
				if(selectedQuestion == 0){
					AppEnvironment.showToast(getApplicationContext(), getString(R.string.please_select_a_question));
				} else {
					// Forgot-password path: the typed answer is hashed and compared with the
					// stored hash. An empty stored value never matches, so without a saved answer
					// the reset is refused.
					String correctAnswerHash = appStore.getProfileValue("key_answer");
					String answerHash = Md5Util.md5(answerInput.getText().toString());
					if(!TextUtils.isEmpty(correctAnswerHash) && correctAnswerHash.equals(answerHash)) {
						// On a match, LockLauncher.launchLockScreen takes over; this screen is not
						// finished here.
						LockLauncher.launchLockScreen(this);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.wrong_answer), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if(selectedQuestion == 0){
					AppEnvironment.showToast(getApplicationContext(), getString(R.string.please_select_a_question));
				} else {
					// An empty answer is rejected. The hash is taken of the text exactly as typed,
					// so spaces and letter case count.
					if(TextUtils.isEmpty(answerInput.getText().toString())){
						AppEnvironment.showToast(getApplicationContext(), getString(R.string.please_enter_an_answer));
					} else {
						String answerHash = Md5Util.md5(answerInput.getText().toString());
						// putProfile is used while the stored value is empty and updateProfile
						// afterwards. The answer and the question are each decided separately.
						if(TextUtils.isEmpty(appStore.getProfileValue("key_answer")))
							appStore.putProfile("key_answer", answerHash);
						else
							appStore.updateProfile("key_answer", answerHash);
						
						if(TextUtils.isEmpty(appStore.getProfileValue("key_question")))
							appStore.putProfile("key_question", String.valueOf(selectedQuestion));
						else
							appStore.updateProfile("key_question", String.valueOf(selectedQuestion));
						
						Toast.makeText(getApplicationContext(), getString(R.string.change_success), Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		} else if(v.getId() == R.id.btnSkip) {
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedQuestion = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the forgot and change modes, back simply closes the screen. In first setup it sends
		// the user to the home screen instead, leaving this activity in place. Returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = getIntent();
			if (intent.hasExtra("extras_forget_password") || intent.hasExtra("extras_change_security_question")) {
				finish();
			}
			else {
				Intent home = new Intent();
				home.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(home);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1001, 1000 and 1008 all end this screen, passing OK or canceled to the
		// caller; only 1000 writes anything.
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), getString(R.string.reset_pass_success), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
			}
			else
				setResult(RESULT_CANCELED);
			finish();
			break;
		case 1000:
			if (resultCode == RESULT_OK) {
				// The result from LockPatternActivity: the drawn pattern's chars are stored as a
				// String under "keyPassword" in SettingsStore. The data is read only on an OK
				// result.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				SettingsStore.putString(getApplicationContext(), "keyPassword", new String(pattern));
				Toast.makeText(getApplicationContext(), getString(R.string.reset_pass_success), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
			}
			else
				setResult(RESULT_CANCELED);
			finish();
			break;
		case 1008:
			if(resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), getString(R.string.reset_pass_success), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
			}
			else
				setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
