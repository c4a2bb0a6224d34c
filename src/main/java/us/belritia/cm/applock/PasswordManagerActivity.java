/*
 * Settings screen for an app lock, where the user picks the unlock type (pattern, classic or
 * calculator), changes the password or security question, and toggles lock options. The current
 * type is kept as a numeric string under "unlockType" in SettingsStore, and it decides which
 * option entries stay in the list. Picking a radio launches password creation through
 * LockLauncher. The new type is saved only in onActivityResult, which then rebuilds the list and
 * the radios to match. The paused flag links the lifecycle methods: onPause sets it, onResume asks
 * for the password when it is set, and result handlers clear it so that coming back from a child
 * screen does not prompt again.
 */
package us.belritia.cm.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.ToastUtil;
import us.belritia.cm.applock.util.IntSettingsPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cm.applock.view.ConfirmDialog;
import us.belritia.cm.applock.view.MCheckPreference;
import us.belritia.cm.applock.view.MPreference;
import us.belritia.cm.applock.view.MRadioPreference;
import us.belritia.cmapplock.R;

/**
 * Receives both change events (radios and checkboxes) and click events (the two action entries),
 * telling entries apart by preference key.
 */
public class PasswordManagerActivity extends SherlockPreferenceActivity
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private ActionBar actionBar;
	private MPreference changePasswordPref;
	private MCheckPreference invisibleModePref;
	private MCheckPreference randomKeyPref;
	private MCheckPreference timePinPref;
	private MCheckPreference vibratePref;
	private MPreference changeSecurityQuestionPref;
	private MRadioPreference patternRadio, classicRadio;
	/**
	 * Set by onPause and cleared by result handlers. Android delivers onActivityResult before
	 * onResume, so a cleared flag skips the password check on return.
	 */
	private boolean paused = false;
	boolean pendingChange = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every key looked up below must exist in this XML with the matching custom type,
		// otherwise the cast or the listener call fails.
		addPreferencesFromResource(R.xml.sercurity);
		getListView().setDivider(getResources().getDrawable(R.color.color_deviver));
		getListView().setDividerHeight(1);

		paused = false;

		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.password_manager));
		actionBar.setHomeButtonEnabled(true);

		changePasswordPref = (MPreference) getPreferenceScreen().findPreference("changePassword");
		changePasswordPref.setOnPreferenceClickListener(this);

		invisibleModePref = (MCheckPreference) getPreferenceScreen().findPreference("invisibleMode");
		invisibleModePref.setOnPreferenceChangeListener(this);

		randomKeyPref = (MCheckPreference) getPreferenceScreen().findPreference("randomKey");
		randomKeyPref.setOnPreferenceChangeListener(this);

		timePinPref = (MCheckPreference) getPreferenceScreen().findPreference("timePin");
		timePinPref.setOnPreferenceChangeListener(this);
		updateTimePinSummary();

		vibratePref = (MCheckPreference) getPreferenceScreen().findPreference("vibrate");
		vibratePref.setOnPreferenceChangeListener(this);

		// Hides options that don't apply to the stored type. Type 1 (classic) drops invisible
		// mode, type 0 (pattern) drops random key and time pin, and any other number, such as 2,
		// drops all three. A non-numeric stored value makes parseInt throw.
		if (Integer.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")) == 1) {
			((PreferenceGroup) findPreference(getString(R.string.password_manager)))
					.removePreference(invisibleModePref);
		} else if (Integer.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")) == 0) {
			((PreferenceGroup) findPreference(getString(R.string.password_manager)))
					.removePreference(randomKeyPref);
			((PreferenceGroup) findPreference(getString(R.string.password_manager)))
					.removePreference(timePinPref);
		} else {
			((PreferenceGroup) findPreference(getString(R.string.password_manager)))
					.removePreference(invisibleModePref);
			((PreferenceGroup) findPreference(getString(R.string.password_manager)))
					.removePreference(randomKeyPref);
			((PreferenceGroup) findPreference(getString(R.string.password_manager)))
					.removePreference(timePinPref);
		}

		changeSecurityQuestionPref = (MPreference) getPreferenceScreen()
				.findPreference("changeSecurityQuestion");
		changeSecurityQuestionPref.setOnPreferenceClickListener(this);

		patternRadio = (MRadioPreference) getPreferenceScreen().findPreference("radioPattern");
		patternRadio.setOnPreferenceChangeListener(this);

		classicRadio = (MRadioPreference) getPreferenceScreen().findPreference("radioClassic");
		classicRadio.setOnPreferenceChangeListener(this);

		// Runs after both radios are found, so the stored type can check the right one.
		selectUnlockType(Integer.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")));
	}

	// unlock type: 0 = pattern, 1 = classic, 2 = calculator
	private void selectUnlockType(int unlockType) {
		// Type 2 leaves both radios unchecked, since no calculator radio is held here. A value
		// outside 0–2 leaves the radios as they were.
		if (unlockType == 2) {
			patternRadio.setChecked(false);
			classicRadio.setChecked(false);
		} else if (unlockType == 0) {
			patternRadio.setChecked(true);
			classicRadio.setChecked(false);
		} else if (unlockType == 1) {
			patternRadio.setChecked(false);
			classicRadio.setChecked(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the app's locale again, because a configuration change can bring back the system
		// language.
		AppEnvironment.applyLocale(getApplicationContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button closes this screen; the item is still passed to super
		// afterwards.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		paused = true;
	}

	public void onResume() {
		super.onResume();
		// Any pause not followed by a result that clears the flag, such as leaving the app,
		// requires verification on return.
		if (paused) {
			LockLauncher.verifyPassword(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A radio starts password creation only when its type differs from the stored one. For
		// example, with "0" stored, tapping classic calls startCreatePassword(this, 1), while
		// tapping pattern again does nothing. The stored type changes later, in onActivityResult.
		if ("radioPattern".equals(preference.getKey())) {
			if (Integer
					.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")) != 0)
				LockLauncher.startCreatePassword(this, 0);
		} else if ("radioClassic".equals(preference.getKey())) {
			if (Integer
					.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")) != 1)
				LockLauncher.startCreatePassword(this, 1);
		} else if ("radioCalculator".equals(preference.getKey())) {
			if (Integer
					.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")) != 2)
				LockLauncher.startCreatePassword(this, 2);
		} else if ("timePin".equals(preference.getKey())) {
			// newValue is the checkbox state the user is moving to, so false means they are
			// unchecking it.
			final boolean enabled = (Boolean) newValue;

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final View dialogView = LayoutInflater.from(builder.getContext())
					.inflate(R.layout.dialog_time_pin, null);

			final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.groupRad);
			// timePinType 1 means normal and any other value means reverse; 1 is the default when
			// unset.
			if (IntSettingsPrefs.getInt(getApplicationContext(), "timePinType", 1) == 1) {
				radioGroup.check(R.id.radNormal);
			} else {
				radioGroup.check(R.id.radReverse);
			}

			// Each pick is saved at once, with no confirm button, and the summary is refreshed to
			// match.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.radNormal) {
						IntSettingsPrefs.putInt(getApplicationContext(), "timePinType", 1);
					} else {
						IntSettingsPrefs.putInt(getApplicationContext(), "timePinType", 2);
					}
					updateTimePinSummary();
				}
			});

			// Enabling opens the type chooser directly. Disabling first asks whether to change the
			// type instead or really disable.
			if (enabled) {
				builder.setView(dialogView);
				builder.show();
			} else {
				final ConfirmDialog confirmDialog = new ConfirmDialog(this);
				confirmDialog.show();
				confirmDialog.setDialogTitle(getString(R.string.time_pin));
				confirmDialog.setDialogMessage(getString(R.string.time_pin_disable_change));
				confirmDialog.setPositiveText(getString(R.string.time_pin_change_type));
				confirmDialog.setNegativeText(getString(R.string.time_pin_disable));
				confirmDialog.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						builder.setView(dialogView);
						builder.show();
						confirmDialog.dismiss();
						// Returning true below has already let the uncheck through, so choosing to
						// change the type puts the check back.
						timePinPref.setChecked(true);
					}
				});
				confirmDialog.setNegativeListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						timePinPref.setChecked(false);
						confirmDialog.dismiss();
					}
				});
			}
		}
		// Every change is accepted, including radio checks made before creation succeeds. Handlers
		// that call selectUnlockType later reset the radios from the stored type.
		return true;
	}

	private void updateTimePinSummary() {
		// Fills the time_pin_sum template with the label for the stored timePinType, using the
		// same 1 = normal rule as the chooser.
		if (IntSettingsPrefs.getInt(getApplicationContext(), "timePinType", 1) == 1) {
			timePinPref.setSummary(String.format(getString(R.string.time_pin_sum),
					getString(R.string.time_pin_normal)));
		} else {
			timePinPref.setSummary(String.format(getString(R.string.time_pin_sum),
					getString(R.string.time_pin_reverse)));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every branch returns false. Both actions open another screen whose result is handled in
		// onActivityResult.
		if ("changePassword".equals(preference.getKey())) {
			LockLauncher.startChangePassword(this,
					Integer.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")));
			return false;
		} else if ("changeSecurityQuestion".equals(preference.getKey())) {
			// Request code 101 is handled below. The extra flag tells the security question screen
			// it was opened to change the question.
			Intent securityQuestion = new Intent(this, ActivitySecurityQuestion.class);
			securityQuestion.putExtra("extras_change_security_question", true);
			startActivityForResult(securityQuestion, 101);
			return false;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cases that break fall through to the final line, which clears paused. Cases that return
		// skip that line and either clear paused themselves or leave it set.
		switch (requestCode) {
		// Only clears paused through the final line, whatever the result code.
		case 101:
			break;
		case 1000:
			paused = false;
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK, data must carry LockPatternActivity's pattern extra. It is saved
				// as a string under keyPassword.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				SettingsStore.putString(getApplicationContext(), "keyPassword", new String(pattern));
				paused = false;
				// Switches to pattern mode. The list is rearranged to the pattern layout: random
				// key and time pin are removed and invisible mode is added back.
				SettingsStore.putString(getApplicationContext(),
						"unlockType", String.valueOf(0));
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.change_success));
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.removePreference(randomKeyPref);
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.removePreference(timePinPref);
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.addPreference(invisibleModePref);
			}
			// Runs on failure too, so a cancelled change re-checks the radio of the type still
			// stored.
			selectUnlockType(Integer
					.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")));
			return;
		case 1001:
			paused = false;
			// Switches to the classic layout: invisible mode is removed and random key and time
			// pin are shown.
			if (resultCode == Activity.RESULT_OK) {
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.removePreference(invisibleModePref);
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.addPreference(randomKeyPref);
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.addPreference(timePinPref);
				SettingsStore.putString(getApplicationContext(),
						"unlockType", String.valueOf(1));
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.change_success));
			}
			selectUnlockType(Integer
					.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")));
			return;
		case 1002:
			// 1002, 1003 and 1006 clear paused only on RESULT_OK, by breaking to the final line.
			// Otherwise the flag stays set and onResume asks for the password.
			if (resultCode == Activity.RESULT_OK) {
				break;
			}
			return;
		case 1003:
			if (resultCode == Activity.RESULT_OK) {
				break;
			}
			return;
		case 1004:
			paused = false;
			if (resultCode == Activity.RESULT_OK) {
				// Saves the pattern and type 0 like 1000 does, but leaves the list and radios as
				// they are.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				SettingsStore.putString(getApplicationContext(), "keyPassword", new String(pattern));
				paused = false;
				SettingsStore.putString(getApplicationContext(),
						"unlockType", String.valueOf(0));
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.change_success));
			}
			return;
		case 1005:
			paused = false;
			// Stores type 1 without touching the list or radios.
			if (resultCode == Activity.RESULT_OK) {
				SettingsStore.putString(getApplicationContext(),
						"unlockType", String.valueOf(1));
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.change_success));
			}
			return;
		case 1006:
			if (resultCode == Activity.RESULT_OK) {
				break;
			}
			return;
		case 1007:
			paused = false;
			if (resultCode == Activity.RESULT_OK) {
				// Stores type 2 without touching the list or radios.
				SettingsStore.putString(getApplicationContext(),
						"unlockType", String.valueOf(2));
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.change_success));

			}
			return;
		case 1008:
			paused = false;
			if (resultCode == Activity.RESULT_OK) {
				// Switches to calculator mode, which shows none of the three type-specific
				// options.
				SettingsStore.putString(getApplicationContext(),
						"unlockType", String.valueOf(2));
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.change_success));
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.removePreference(invisibleModePref);
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.removePreference(randomKeyPref);
				((PreferenceGroup) findPreference(getString(R.string.password_manager)))
						.removePreference(timePinPref);
			}
			selectUnlockType(Integer
					.parseInt(SettingsStore.getString(getApplicationContext(), "unlockType", "0")));
			return;
		default:
			return;
		}
		// Reached only by the break cases above: 101, and 1002, 1003 or 1006 with RESULT_OK.
		paused = false;
	}
}
