/*
 * Runs the app's settings screen, built from R.xml.app_settings. onCreate looks up each preference
 * by key, fills in labels and summaries from stored values, and registers this activity as the one
 * change and click listener. onPreferenceChange branches on the key to apply the side effect: a
 * broadcast, a component toggle, starting or stopping CMAppLockService, cancelling the relock
 * alarm, or requesting device admin rights. Activities started for a result report back through
 * onActivityResult by request code. onPause, onResume and onActivityResult share the wasPaused
 * flag, so the password is checked when the user comes back from elsewhere but not after an
 * activity this screen launched.
 */
package us.belritia.cm.applock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cm.applock.service.DeviceAdmin;
import us.belritia.cm.applock.service.RelockReceiver;
import us.belritia.cm.applock.view.ConfirmDialog;
import us.belritia.cm.applock.view.MCheckPreference;
import us.belritia.cm.applock.view.MEditTextPreference;
import us.belritia.cm.applock.view.MListPreference;
import us.belritia.cmapplock.R;

/**
 * One listener serves every wired preference, so both callbacks must dispatch on
 * preference.getKey(); a key with no branch is accepted unchanged.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
	// Widget view
	private ActionBar actionBar;
	/**
	 * These are cached in onCreate and used later without null checks, so each key must exist in
	 * R.xml.app_settings with the matching custom preference type.
	 */
	private MListPreference languagePreference;
	private MCheckPreference deviceAdminPreference;
	private MCheckPreference appLockPreference;
	private MListPreference relockPreference;
	private MCheckPreference hideIconPreference;
	private MEditTextPreference callToOpenPreference;
	/**
	 * Set in onPause and cleared in onActivityResult; because onActivityResult runs before
	 * onResume, a cleared flag skips LockLauncher.verifyPassword on return.
	 */
	private boolean wasPaused = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_settings);
		// Draws a one-pixel divider between list rows, using a color resource as the drawable.
		this.getListView().setDivider(getResources().getDrawable(R.color.color_deviver));
		this.getListView().setDividerHeight(1);
		// Starts false, so the first onResume after creation does not ask for the password.
		wasPaused = false;

		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.settings));
		actionBar.setHomeButtonEnabled(true);

		languagePreference = (MListPreference) findPreference("language");
		// The list entries serve as language codes here; index 0 is the default entry, so the loop
		// starts at 1 and pairs entry i with country i from R.array.entriesListCountry, which must
		// be at least as long.
		CharSequence[] countryCode = languagePreference.getEntries();
		String[] entries = getResources().getStringArray(R.array.entriesListCountry);
		List<CharSequence> listValue = new ArrayList<CharSequence>();
		listValue.add(getString(R.string.default_language));
		for (int i = 1; i < countryCode.length; i ++) {
			Locale lang = new Locale(countryCode[i].toString(), entries[i]);
			listValue.add(lang.getDisplayLanguage(lang) + " (" + lang.getDisplayCountry(lang)+ ")");
		}
		// Label i is the name of entry i in its own language, formatted as "Language (Country)";
		// label 0 is the default_language string.
		languagePreference.setEntryLabels(listValue.toArray(new CharSequence[0]));
		languagePreference.setOnPreferenceChangeListener(this);
		languagePreference.updateView();

		// The stored value is an index string that defaults to "0"; a non-numeric value would make
		// parseInt throw.
		updateLanguageSummary(Integer.parseInt(SettingsStore.getString(getApplicationContext(), "language", "0")));

		appLockPreference = (MCheckPreference) getPreferenceScreen().findPreference("enableCMAppLock");
		appLockPreference.setOnPreferenceChangeListener(this);

		deviceAdminPreference = (MCheckPreference) getPreferenceScreen().findPreference("enableDeviceAdmin");
		deviceAdminPreference.setOnPreferenceChangeListener(this);

		relockPreference = (MListPreference) getPreferenceScreen().findPreference("relock");
		// The summary is set before the listener is registered, from the value the list already
		// holds.
		updateRelockSummary();
		relockPreference.setOnPreferenceChangeListener(this);
		relockPreference.updateView();

		hideIconPreference = (MCheckPreference) getPreferenceScreen().findPreference("hideIconApp");
		hideIconPreference.setOnPreferenceChangeListener(this);

		findPreference("showNotification").setOnPreferenceChangeListener(this);
		findPreference("translate").setOnPreferenceClickListener(this);
		findPreference("changeWallpaper").setOnPreferenceClickListener(this);

		callToOpenPreference = (MEditTextPreference) getPreferenceScreen().findPreference("callToOpen");
		// If no code is stored, the dialed code defaults to "**##9999**##"; the hide-icon dialog
		// uses the same key and default, so the two must stay in step.
		String code = SettingsStore.getString(getApplicationContext(), "callToOpen", "**##9999**##");
		callToOpenPreference.setTitle(String.format(getString(R.string.call_to_open), code));
		callToOpenPreference.setText(code);
		callToOpenPreference.setDialogTitle(getString(R.string.change_pin));
		callToOpenPreference.setOnPreferenceChangeListener(this);

		// PHONE_TYPE_NONE counts as no telephony; every other phone type is treated as a phone.
		TelephonyManager manager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// deviceType: phone (1) or tablet (0)
		int deviceType = manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;

		//If device has no telephony, remove the hide shortcut category
		if(deviceType == 0)
			((PreferenceGroup)findPreference(getString(R.string.settings))).removePreference(findPreference(getString(R.string.hide_shortcut)));
	}

	/**
	 * Update summary for re-lock setting
	 */
	private void updateRelockSummary() {
		//Get value of relock time
		int relockValue = Integer.parseInt(relockPreference.getValue());
		// If value = 0 -> relock = After exit application
		if(relockValue == 0){
			relockPreference.setSummary(getString(R.string.relock_after_exit));
		} else if (relockValue == 1){
			// The summary comes from the list's own current value, so callers must call setValue
			// first; each value from 0 to 7 maps to one summary string.
			relockPreference.setSummary(getString(R.string.relock_after_screen_off));
		} else if (relockValue == 2){
			relockPreference.setSummary(getString(R.string.relock_after_thirty_sec));
		} else if (relockValue == 3){
			relockPreference.setSummary(getString(R.string.relock_after_one_minute));
		} else if (relockValue == 4){
			relockPreference.setSummary(getString(R.string.relock_after_two_minute));
		} else if (relockValue == 5){
			relockPreference.setSummary(getString(R.string.relock_after_five_minute));
		} else if (relockValue == 6){
			relockPreference.setSummary(getString(R.string.relock_after_ten_minute));
		} else if (relockValue == 7){
			// Any number outside 0 to 7 matches no branch and keeps the previous summary; a
			// non-numeric value makes parseInt throw first.
			relockPreference.setSummary(getString(R.string.relock_after_thirty_minute));
		}
	}

	// Reapply the chosen locale
	@Override
 	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppEnvironment.applyLocale(this.getApplicationContext());
	}
	
	/**
	 * Index 0 shows default_language; indexes 1 to 32 build a Locale from entriesListLanguage[i]
	 * and entriesListCountry[i] and show its language and country names in that locale, e.g. codes
	 * de and DE give "Deutsch (Deutschland)". Both arrays must hold at least index+1 items.
	 */
	private void updateLanguageSummary(int languageIndex) {
		String[] countryCode = getResources().getStringArray(R.array.entriesListCountry);
		String[] code = getResources().getStringArray(R.array.entriesListLanguage);
		switch (languageIndex) {
		case 0:
			languagePreference.setSummary(getString(R.string.default_language));
			break;
		case 1:
			Locale lang1 = new Locale(code[1], countryCode[1]);
			languagePreference.setSummary(lang1.getDisplayLanguage(lang1) + " (" + lang1.getDisplayCountry(lang1)+ ")");
			break;
		case 2:
			Locale lang2 = new Locale(code[2], countryCode[2]);
			languagePreference.setSummary(lang2.getDisplayLanguage(lang2) + " (" + lang2.getDisplayCountry(lang2)+ ")");
			break;
		case 3:
			Locale lang3 = new Locale(code[3], countryCode[3]);
			languagePreference.setSummary(lang3.getDisplayLanguage(lang3) + " (" + lang3.getDisplayCountry(lang3)+ ")");
			break;
		case 4:
			Locale lang4 = new Locale(code[4], countryCode[4]);
			languagePreference.setSummary(lang4.getDisplayLanguage(lang4) + " (" + lang4.getDisplayCountry(lang4)+ ")");
			break;
		case 5:
			Locale lang5 = new Locale(code[5], countryCode[5]);
			languagePreference.setSummary(lang5.getDisplayLanguage(lang5) + " (" + lang5.getDisplayCountry(lang5)+ ")");
			break;
		case 6:
			Locale lang6 = new Locale(code[6], countryCode[6]);
			languagePreference.setSummary(lang6.getDisplayLanguage(lang6) + " (" + lang6.getDisplayCountry(lang6)+ ")");
			break;

		case 7:
			Locale lang7 = new Locale(code[7], countryCode[7]);
			languagePreference.setSummary(lang7.getDisplayLanguage(lang7) + " (" + lang7.getDisplayCountry(lang7)+ ")");
			break;
		case 8:
			Locale lang8 = new Locale(code[8], countryCode[8]);
			languagePreference.setSummary(lang8.getDisplayLanguage(lang8) + " (" + lang8.getDisplayCountry(lang8)+ ")");
			break;
		case 9:
			Locale lang9 = new Locale(code[9], countryCode[9]);
			languagePreference.setSummary(lang9.getDisplayLanguage(lang9) + " (" + lang9.getDisplayCountry(lang9)+ ")");
			break;
		case 10:
			Locale lang10 = new Locale(code[10], countryCode[10]);
			languagePreference.setSummary(lang10.getDisplayLanguage(lang10) + " (" + lang10.getDisplayCountry(lang10)+ ")");
			break;
		case 11:
			Locale lang11 = new Locale(code[11], countryCode[11]);
			languagePreference.setSummary(lang11.getDisplayLanguage(lang11) + " (" + lang11.getDisplayCountry(lang11)+ ")");
			break;
		case 12:
			Locale lang12 = new Locale(code[12], countryCode[12]);
			languagePreference.setSummary(lang12.getDisplayLanguage(lang12) + " (" + lang12.getDisplayCountry(lang12)+ ")");
			break;
		case 13:
			Locale lang13 = new Locale(code[13], countryCode[13]);
			languagePreference.setSummary(lang13.getDisplayLanguage(lang13) + " (" + lang13.getDisplayCountry(lang13)+ ")");
			break;
		case 14:
			Locale lang14 = new Locale(code[14], countryCode[14]);
			languagePreference.setSummary(lang14.getDisplayLanguage(lang14) + " (" + lang14.getDisplayCountry(lang14)+ ")");
			break;
		case 15:
			Locale lang15 = new Locale(code[15], countryCode[15]);
			languagePreference.setSummary(lang15.getDisplayLanguage(lang15) + " (" + lang15.getDisplayCountry(lang15)+ ")");
			break;
		case 16:
			Locale lang16 = new Locale(code[16], countryCode[16]);
			languagePreference.setSummary(lang16.getDisplayLanguage(lang16) + " (" + lang16.getDisplayCountry(lang16)+ ")");
			break;
		case 17:
			Locale lang17 = new Locale(code[17], countryCode[17]);
			languagePreference.setSummary(lang17.getDisplayLanguage(lang17) + " (" + lang17.getDisplayCountry(lang17)+ ")");
			break;
		case 18:
			Locale lang18 = new Locale(code[18], countryCode[18]);
			languagePreference.setSummary(lang18.getDisplayLanguage(lang18) + " (" + lang18.getDisplayCountry(lang18)+ ")");
			break;
		case 19:
			Locale lang19 = new Locale(code[19], countryCode[19]);
			languagePreference.setSummary(lang19.getDisplayLanguage(lang19) + " (" + lang19.getDisplayCountry(lang19)+ ")");
			break;
		case 20:
			Locale lang20 = new Locale(code[20], countryCode[20]);
			languagePreference.setSummary(lang20.getDisplayLanguage(lang20) + " (" + lang20.getDisplayCountry(lang20)+ ")");
			break;
		case 21:
			Locale lang21 = new Locale(code[21], countryCode[21]);
			languagePreference.setSummary(lang21.getDisplayLanguage(lang21) + " (" + lang21.getDisplayCountry(lang21)+ ")");
			break;
		case 22:
			Locale lang22 = new Locale(code[22], countryCode[22]);
			languagePreference.setSummary(lang22.getDisplayLanguage(lang22) + " (" + lang22.getDisplayCountry(lang22)+ ")");
			break;
		case 23:
			Locale lang23 = new Locale(code[23], countryCode[23]);
			languagePreference.setSummary(lang23.getDisplayLanguage(lang23) + " (" + lang23.getDisplayCountry(lang23)+ ")");
			break;
		case 24:
			Locale lang24 = new Locale(code[24], countryCode[24]);
			languagePreference.setSummary(lang24.getDisplayLanguage(lang24) + " (" + lang24.getDisplayCountry(lang24)+ ")");
			break;
		case 25:
			Locale lang25 = new Locale(code[25], countryCode[25]);
			languagePreference.setSummary(lang25.getDisplayLanguage(lang25) + " (" + lang25.getDisplayCountry(lang25)+ ")");
			break;
		case 26:
			Locale lang26 = new Locale(code[26], countryCode[26]);
			languagePreference.setSummary(lang26.getDisplayLanguage(lang26) + " (" + lang26.getDisplayCountry(lang26)+ ")");
			break;
		case 27:
			Locale lang27 = new Locale(code[27], countryCode[27]);
			languagePreference.setSummary(lang27.getDisplayLanguage(lang27) + " (" + lang27.getDisplayCountry(lang27)+ ")");
			break;
		case 28:
			Locale lang28 = new Locale(code[28], countryCode[28]);
			languagePreference.setSummary(lang28.getDisplayLanguage(lang28) + " (" + lang28.getDisplayCountry(lang28)+ ")");
			break;
		case 29:
			Locale lang29 = new Locale(code[29], countryCode[29]);
			languagePreference.setSummary(lang29.getDisplayLanguage(lang29) + " (" + lang29.getDisplayCountry(lang29)+ ")");
			break;
		case 30:
			Locale lang30 = new Locale(code[30], countryCode[30]);
			languagePreference.setSummary(lang30.getDisplayLanguage(lang30) + " (" + lang30.getDisplayCountry(lang30)+ ")");
			break;
		case 31:
			Locale lang31 = new Locale(code[31], countryCode[31]);
			languagePreference.setSummary(lang31.getDisplayLanguage(lang31) + " (" + lang31.getDisplayCountry(lang31)+ ")");
			break;
		case 32:
			Locale lang32 = new Locale(code[32], countryCode[32]);
			languagePreference.setSummary(lang32.getDisplayLanguage(lang32) + " (" + lang32.getDisplayCountry(lang32)+ ")");
			break;
		// Negative indexes and indexes above 32 land here and leave the summary unchanged.
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause marks the screen for re-verification, including one caused by this screen
		// launching another activity.
		wasPaused = true;
	}
	@Override
	public void onResume() {
		super.onResume();
		if (wasPaused) {
			// Asks LockLauncher to verify the password again after the screen was left, unless
			// onActivityResult cleared the flag first.
			LockLauncher.verifyPassword(this);
		}
	}
 	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Request code 101 opens the translate URL from resources; its result only clears
		// wasPaused.
		if ("translate".equals(preference.getKey())) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_translate))), 101);
			} else if ("changeWallpaper".equals(preference.getKey())) {
				// Request code 100 opens the system image picker for external storage;
				// onActivityResult handles the chosen image.
				Intent mediaIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(mediaIntent, 100);
		}
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Sends a broadcast with action "action_start_stop_notification"; the new value is not
		// sent with it and is only saved because true is returned.
		if (preference.getKey().equals("showNotification")) {
			Intent intentNotification = new Intent();
			intentNotification.setAction("action_start_stop_notification");
			this.sendBroadcast(intentNotification);
		} else if (preference.getKey().equals("language")) {
			// The value is set here, before the summary is refreshed, and it must be a numeric
			// index for parseInt.
			languagePreference.setValue(newValue.toString());
			updateLanguageSummary(Integer.parseInt(newValue.toString()));
			// The dialog cannot be cancelled, so its only exit is the OK button, which restarts
			// the app.
			final ConfirmDialog dialog = new ConfirmDialog(SettingsActivity.this);
			dialog.setCancelable(false);
			dialog.show();
			dialog.setSingleButton();
			dialog.setHeaderText(languagePreference.getTitle().toString());
			dialog.setBodyText(getString(R.string.require_restart_application));
			dialog.setOkClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Relaunches MainActivity as a new task with any copy on top cleared and
					// "extras_restart" set, then kills this process so the next start runs in a
					// fresh one.
					Intent restart = new Intent(SettingsActivity.this, MainActivity.class);
					restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					restart.putExtra("extras_restart", true);
					SettingsActivity.this.startActivity(restart);
					// Any exception from killing the process is ignored.
					try {
						android.os.Process.killProcess(android.os.Process.myPid());
					} catch (Exception e) {
			        }
				}
			});
		} else if ("hideIconApp".equals(preference.getKey())) {
			// True disables the ActivityMain component and false enables it again; DONT_KILL_APP
			// keeps the running process alive across the change.
			boolean value = (Boolean) newValue;
			if (value) {
				if (SettingsActivity.this != null)
		            SettingsActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(SettingsActivity.this, ActivityMain.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				// After hiding, a dialog shows the dial code, read from "callToOpen" with the same
				// default used in onCreate.
				final ConfirmDialog dialog = new ConfirmDialog(SettingsActivity.this);
				dialog.show();
				dialog.setHeaderText(getString(R.string.open_lockdown_pro));
				dialog.setBodyText(String.format(getString(R.string.call_number_open), SettingsStore.getString(getApplicationContext(), "callToOpen", "**##9999**##")));
				dialog.setSingleButton();
				dialog.setOkClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
			} else {
				if (SettingsActivity.this != null)
					SettingsActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(SettingsActivity.this, ActivityMain.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		} else if ("enableDeviceAdmin".equals(preference.getKey())) {
			// Checking the box while admin is inactive opens the system activation screen under
			// request code 103. Checking it while admin is already active does nothing, and
			// unchecking removes the admin.
			Boolean value = (Boolean) newValue;
			DevicePolicyManager polMgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName adminName = new ComponentName(getApplicationContext(), DeviceAdmin.class);
			if (value && !polMgr.isAdminActive(adminName)) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminName);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.enable_device_sum));
				startActivityForResult(intent, 103);
			} else if (!value) {
				polMgr.removeActiveAdmin(adminName);
			}
		} else if ("enableCMAppLock".equals(preference.getKey())) {
			Boolean value = (Boolean) newValue;
			//if value = true --> Run CM App Lock 
			if(value){
				// Enabling starts CMAppLockService; disabling first cancels the service alarm
				// through MediaActions and then stops the service.
				Context context = getApplicationContext();
				Intent starter = new Intent(context, CMAppLockService.class);
				context.startService(starter);
			} 
			//If value = false --> Stop CM App Lock
			else{				
				MediaActions.cancelServiceAlarm(getApplicationContext());
				Context context = getApplicationContext();
				Intent starter = new Intent(context, CMAppLockService.class);
				context.stopService(starter);
			}
		}
		else if("relock".equals(preference.getKey())){
			//Reset enable protect
			BooleanPrefs.putBoolean(getApplicationContext(), "enableProtect", true);

			//Get value of relock time
			String value = (String)newValue;
			//If value = 0 OR value = 1 -> Cancel the relock alarm
			if(value.equals("0") || value.equals("1")){
				// Relock values "0" and "1" use no timer, so any pending relock alarm is
				// cancelled. The PendingIntent is rebuilt with the same receiver, action and
				// request code 0 so that AlarmManager matches it to an alarm scheduled with an
				// equal intent.
				Context context = getApplicationContext();
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent relockIntent = new Intent(context, RelockReceiver.class);
				relockIntent.setAction("action_alarm_receiver");
				PendingIntent relockAlarm = PendingIntent.getBroadcast(context, 0, relockIntent, 0);
				//Remove running task
				alarmManager.cancel(relockAlarm);
			}
			// The listener runs before the new value is stored, and updateRelockSummary reads the
			// value back from the list, so setValue has to come first.
			relockPreference.setValue(value);
			updateRelockSummary();
		}
		else if ("callToOpen".equals(preference.getKey())) {
			// Only the title is refreshed here; the code itself is saved when true is returned.
			// For example, a new value "1234" is formatted into the call_to_open pattern.
			callToOpenPreference.setTitle(String.format(getString(R.string.call_to_open), newValue));
		}
		// Returning true accepts every change, so each preference's new value is saved.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar home button closes this screen; other items go to the superclass.
			finish();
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
		case 101:
			// Coming back from the translate page clears wasPaused whatever the result, so no
			// verification follows.
			wasPaused = false;
			break;
		case 100:
			wasPaused = false;
			// Only on RESULT_OK: the picked image's URI is queried for the MediaStore DATA column,
			// and the first row's file path is stored under "path_wallpaper".
			if (resultCode == RESULT_OK) {
				Uri imageUri = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String pathWallPaper = cursor.getString(columnIndex);
				cursor.close();
				SettingsStore.putString(this.getApplicationContext(), "path_wallpaper", pathWallPaper);
			}
			break;
		case 103:
			wasPaused = false;
			// The checkbox follows the result: it is checked only if the user activated the admin;
			// otherwise it is unchecked and a failure toast appears.
			if (resultCode == RESULT_OK) {
				deviceAdminPreference.setChecked(true);
				Toast.makeText(getApplicationContext(), getString(R.string.device_has_active), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.device_has_active_fail), Toast.LENGTH_LONG).show();
				deviceAdminPreference.setChecked(false);
			}
			break;
		// For 1002, 1003 and 1006 the flag is cleared only on RESULT_OK, so a cancelled result
		// leads to password verification in onResume.
		case 1002:
			if (resultCode == RESULT_OK) {
				wasPaused = false;
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				wasPaused = false;
			}
			break;
		case 1006:
			if (resultCode == RESULT_OK) {
				wasPaused = false;
			}
			break;
		default:
			break;
		}

	}
}
