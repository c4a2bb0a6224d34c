/*
 * Robolectric tests that drive ActivityMain's slide menu, SettingsActivity and
 * PasswordManagerActivity by tapping list rows and dialog buttons, then check what was written
 * through SettingsStore, BooleanPrefs and IntSettingsPrefs and which intents were started for
 * result. unlockedMainController must run first wherever the menu is used: it answers the lock
 * screen request (1003), and only then does the menu open screens. tap, pick and press each idle
 * the main looper after clicking, so handlers and dialogs the click posts have run before the next
 * assertion. The Kill shadow keeps, in a static field, the intent started just before the process
 * kill.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.media.Md5Util;
import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cm.applock.service.DeviceAdmin;
import us.belritia.cm.applock.service.PhoneReceiver;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.IntSettingsPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/** The main screen's slide menu, the settings screen and the password manager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenuTest {
	/**
	 * The application whose preferences the screens write; tests read the stored values back from
	 * it with the pref helpers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The main screen with a PIN set, unlocked: the lock screen it asked for returned OK. */
	static ActivityController<ActivityMain> unlockedMainController() {
		Application app = RuntimeEnvironment.getApplication();
		BooleanPrefs.putBoolean(app, "key_wellcome", false);
		SettingsStore.putString(app, "keyPassword", Md5Util.md5("1234"));
		SettingsStore.putString(app, "unlockType", "1");
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup().visible();
		// The lock request is taken off the queue here; left there, a later
		// getNextStartedActivityForResult (as in menuEntry) would return it instead of the menu's
		// intent.
		ShadowActivity.IntentForResult lock = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(1003, lock.requestCode);
		controller.pause().stop();
		shadowOf(controller.get()).receiveResult(lock.intent, Activity.RESULT_OK, null);
		controller.restart().start().resume();
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		return controller;
	}

	static ActivityMain unlockedMain() {
		return unlockedMainController().get();
	}

	/** Opens the slide menu if closed, taps entry 0 to 4 and returns what it started for request 101. */
	static Intent menuEntry(ActivityMain main, int entry) {
		// The home item toggles the menu, so clicking it only when the menu is hidden lets callers
		// use menuEntry several times in a row without closing it.
		if (main.findViewById(R.id.slideMenu).getVisibility() != View.VISIBLE) {
			shadowOf(main).clickMenuItem(android.R.id.home);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listViewDrawer);
		// The drawer has six rows for five entries, with the entries from row 1 on, so entry n is
		// clicked at child and position n + 1 with id n; for example entry 1 (Password manager)
		// clicks row 2 with id 1.
		list.performItemClick(list.getChildAt(entry + 1), entry + 1, entry);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Every menu entry opens its screen with request code 101.
		assertEquals(101, started.requestCode);
		return started.intent;
	}

	/** Taps a preference's row in the screen's list. */
	private static void tap(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		// Rows are matched by identity against the adapter's items. A key with no preference on
		// screen gives null, which matches no row and ends in the AssertionError below.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference) {
				// A null view is passed; the click is dispatched by position.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError(key + " not listed");
	}

	/** Picks row `index` in the list dialog a list preference opened. */
	private static void pick(int index) {
		// The latest dialog is the list that the tapped ListPreference opened. Row index is the
		// entry index, so, for example, pick(2) on "language" stores "2".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		// Reads the dialog's standard message view; a dialog built without a message would make
		// this throw.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * button is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; idling
	 * afterwards runs the listener and the dismiss the click posts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String componentOf(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void slideMenuListsFiveEntriesThatOpenTheirScreens() {
		ActivityMain main = unlockedMain();
		View menu = main.findViewById(R.id.slideMenu);
		// The menu starts hidden and the home item opens it.
		assertEquals(View.GONE, menu.getVisibility());
		assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, menu.getVisibility());

		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listViewDrawer);
		String[] labels = { "Settings", "Password manager", "Fake cover", "Customize lock screen", "About" };
		int[] icons = { R.drawable.ic_settings, R.drawable.ic_password, R.drawable.ic_fake_cover, R.drawable.ic_theme, R.drawable.ic_about };
		assertEquals(6, list.getCount());
		for (int i = 0; i < 5; i++) {
			View row = list.getChildAt(i + 1);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
			// getCreatedFromResId checks which drawable resource each row's icon was loaded from.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		}

		assertEquals(SettingsActivity.class.getName(), componentOf(menuEntry(main, 0)));
		assertEquals(PasswordManagerActivity.class.getName(), componentOf(menuEntry(main, 1)));
		assertEquals(FakeCoverActivity.class.getName(), componentOf(menuEntry(main, 2)));
		Intent customize = menuEntry(main, 3);
		assertEquals(ClassicPasswordActivity.class.getName(), componentOf(customize));
		assertTrue(customize.getBooleanExtra("extra_customize", false));
		assertEquals(AboutActivity.class.getName(), componentOf(menuEntry(main, 4)));

		// The customize entry follows the stored lock type.
		SettingsStore.putString(main, "unlockType", "0");
		// The activity is not recreated after the write, so the entry reads the lock type when it
		// is tapped: "0" gives the pattern screen.
		customize = menuEntry(main, 3);
		assertEquals(LockPatternActivityUse.class.getName(), componentOf(customize));
		assertTrue(customize.getBooleanExtra("extra_customize", false));
	}

	/** A kill that, like a real one, comes last: keeps what was started before it. */
	@Implements(android.os.Process.class)
	public static class Kill extends ShadowProcess {
		/**
		 * Null until a kill runs under this shadow.
		 */
		static Intent startedBefore;

		@Implementation
		protected static void killProcess(int pid) {
			startedBefore = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			ShadowProcess.killProcess(pid);
		}
	}

	@Test
	@Config(shadows = Kill.class)
	public void languageChoiceRestartsTheMainScreenInThatLanguage() {
		// The language choice changes the JVM-wide default locale; saving it here and restoring it
		// in finally keeps later tests from running in French.
		Locale before = Locale.getDefault();
		try {
			ActivityMain main = unlockedMain();
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, menuEntry(main, 0)).setup().get();
			ListPreference language = (ListPreference) settings.findPreference("language");
			assertEquals("Default (device language)", language.getEntries()[0].toString());
			assertEquals("français (France)", language.getEntries()[2].toString());
			assertEquals("Default (device language)", language.getSummary().toString());

			tap(settings, "language");
			// Row 2 is "français (France)", so the stored value becomes "2" and the summary
			// follows it.
			pick(2);
			assertEquals("2", SettingsStore.getString(app, "language", "0"));
			assertEquals("français (France)", language.getSummary().toString());
			AlertDialog ask = dialog();
			assertEquals("The app restarts to use the new language.", message(ask));
			// The restart notice offers only the positive button.
			assertEquals(View.GONE, ask.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
			press(ask, DialogInterface.BUTTON_POSITIVE);
			assertFalse(ask.isShowing());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

			Intent restart = shadowOf(settings).getNextStartedActivityForResult().intent;
			// Same object as the one Kill captured, so the restart intent was started before the
			// process was killed, not after.
			assertSame(restart, Kill.startedBefore);
			assertEquals(MainActivity.class.getName(), componentOf(restart));
			assertTrue(restart.getBooleanExtra("extras_restart", false));
			MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
			// The "extras_restart" extra makes MainActivity skip the lock screen request.
			assertNull(shadowOf(again).getNextStartedActivityForResult());
			assertEquals("fr", Locale.getDefault().getLanguage());
			assertEquals("fr", again.getResources().getConfiguration().locale.getLanguage());
			// back to the device's language in the same process
			SettingsStore.putString(app, "language", "0");
			// With "0" stored, applyLocale returns to the device language, which is English under
			// Robolectric here.
			AppEnvironment.applyLocale(app);
			assertEquals("en", Locale.getDefault().getLanguage());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void enableLockStartsOrStopsTheServiceAndItsAlarm() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// An alarm is scheduled first, so the test can show that turning the lock off cancels it
		// (1 alarm before, 0 after).
		MediaActions.scheduleServiceAlarm(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// The checkbox starts checked; this first tap stores false and stops the service, the
		// second stores true and starts it again.
		tap(settings, "enableCMAppLock");
		assertFalse(BooleanPrefs.getBoolean(app, "enableCMAppLock", true));
		assertEquals(CMAppLockService.class.getName(), componentOf(shadowOf(app).getNextStoppedService()));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		tap(settings, "enableCMAppLock");
		assertTrue(BooleanPrefs.getBoolean(app, "enableCMAppLock", false));
		assertEquals(CMAppLockService.class.getName(), componentOf(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void deviceAdminIsAskedForCheckedOnlyOnSuccessAndRemovedWhenOff() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference admin = (CheckBoxPreference) settings.findPreference("enableDeviceAdmin");
		DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminName = new ComponentName(app, DeviceAdmin.class);

		tap(settings, "enableDeviceAdmin");
		ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(103, ask.requestCode);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
		assertEquals(adminName, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// A cancelled admin request leaves the box unchecked and shows the "not turned on" toast.
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertFalse(admin.isChecked());
		assertEquals("Uninstall protection was not turned on", ShadowToast.getTextOfLatestToast());

		tap(settings, "enableDeviceAdmin");
		ask = shadowOf(settings).getNextStartedActivityForResult();
		// The admin is made active in the shadow before the OK result, as the system would on the
		// user's consent, so the box can be checked.
		shadowOf(policy).setActiveAdmin(adminName);
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertTrue(admin.isChecked());
		assertEquals("Uninstall protection is on", ShadowToast.getTextOfLatestToast());

		// When the admin is on, tapping removes it directly: no intent is started and
		// isAdminActive becomes false.
		tap(settings, "enableDeviceAdmin");
		assertFalse(admin.isChecked());
		assertFalse(policy.isAdminActive(adminName));
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
	}

	@Test
	public void changeWallpaperAndTranslateOpenTheirScreens() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(settings, "changeWallpaper");
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		// The wallpaper pick uses request code 100, while the translate screen uses 101.
		assertEquals(100, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		tap(settings, "translate");
		assertEquals(101, shadowOf(settings).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void relockSummaryFollowsTheChosenValue() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference relock = settings.findPreference("relock");
		assertEquals("After leaving the app", relock.getSummary().toString());
		tap(settings, "relock");
		// The stored value is the picked row's index as a string, and the summary follows it: 3
		// gives "After 1 minute", 1 gives "After screen off" and 7 gives "After 30 minutes".
		pick(3);
		assertEquals("3", SettingsStore.getString(app, "relock", "0"));
		assertEquals("After 1 minute", relock.getSummary().toString());
		tap(settings, "relock");
		pick(1);
		assertEquals("After screen off", relock.getSummary().toString());
		tap(settings, "relock");
		pick(7);
		assertEquals("After 30 minutes", relock.getSummary().toString());
	}

	@Test
	public void hidingTheIconDisablesTheLauncherAndTellsTheDialCode() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PackageManager pm = app.getPackageManager();
		ComponentName launcher = new ComponentName(app, ActivityMain.class);

		tap(settings, "hideIconApp");
		// Hiding the icon disables ActivityMain as a component, and the dialog names the dial code
		// that still opens the app (the default **##9999**##).
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
		AlertDialog told = dialog();
		assertEquals("The app icon is hidden. Dial **##9999**## to open the app.", message(told));
		assertEquals(View.GONE, told.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		press(told, DialogInterface.BUTTON_POSITIVE);
		assertFalse(told.isShowing());

		tap(settings, "hideIconApp");
		// A second tap enables the launcher component again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
	}

	@Test
	public void withoutTelephonyTheHideShortcutCategoryIsGone() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone type is set before the activity is built, because the category is removed when
		// the screen is created; the language preference outside it stays.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(settings.findPreference(app.getString(R.string.hide_shortcut)));
		assertNull(settings.findPreference("hideIconApp"));
		assertNotNull(settings.findPreference("language"));
	}

	@Test
	public void aNewCallCodeIsTheOnePhoneReceiverAnswers() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference code = (EditTextPreference) settings.findPreference("callToOpen");
		assertEquals("Dial to open: **##9999**##", code.getTitle().toString());

		tap(settings, "callToOpen");
		// The text is typed into the preference's edit box, and OK stores it and shows it in the
		// title.
		code.getEditText().setText("*#4321#");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("*#4321#", SettingsStore.getString(app, "callToOpen", null));
		assertEquals("Dial to open: *#4321#", code.getTitle().toString());

		// Once changed, the old default code no longer opens the app, and only the new one does.
		assertNull(dial("**##9999**##"));
		Intent opened = dial("*#4321#");
		assertEquals(MainActivity.class.getName(), componentOf(opened));
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Dials a number through the registered PhoneReceiver; returns what it opened (the call is then dropped). */
	private Intent dial(String number) {
		// The final receiver writes the ordered broadcast's last result data here. "unset" makes a
		// missed final call fail the assertion below.
		final String[] result = { "unset" };
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Idling delivers the ordered broadcast to the registered receivers and then to the final
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// If the app was opened, the call must also have been dropped (result data null).
		// Otherwise the number passes through unchanged; for example, dialling "**##9999**##"
		// after the change opens nothing and leaves "**##9999**##".
		assertEquals(opened == null ? number : null, result[0]);
		return opened;
	}

	@Test
	public void settingsAskForThePasswordOnlyWhenComingBackFromTheBackground() {
		SettingsStore.putString(app, "keyPassword", Md5Util.md5("1234"));
		SettingsStore.putString(app, "unlockType", "1");
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// A fresh launch does not ask for the password; only a stop-and-restart cycle does
		// (request 1003).
		assertNull(shadowOf(settings).getNextStartedActivityForResult());

		controller.pause().stop().restart().start().resume();
		ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(1003, ask.requestCode);
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, null);

		tap(settings, "enableDeviceAdmin");
		ask = shadowOf(settings).getNextStartedActivityForResult();
		// Leaving for the screen's own device-admin request and returning with its result before
		// restart must not count as coming back from the background.
		controller.pause().stop();
		shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		controller.restart().start().resume();
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
	}

	@Test
	public void passwordManagerSwitchesTypeOnlyWhenTheNewPasswordIsMade() {
		ActivityMain main = unlockedMain();
		PasswordManagerActivity screen = Robolectric.buildActivity(PasswordManagerActivity.class, menuEntry(main, 1)).setup().get();
		CheckBoxPreference pattern = (CheckBoxPreference) screen.findPreference("radioPattern");
		CheckBoxPreference classic = (CheckBoxPreference) screen.findPreference("radioClassic");
		// unlockedMain stored unlockType "1", so Classic is checked and the pattern-only
		// "invisibleMode" is absent, while "randomKey" and "timePin" are shown.
		assertTrue(classic.isChecked());
		assertFalse(pattern.isChecked());
		assertNull(screen.findPreference("invisibleMode"));
		assertNotNull(screen.findPreference("randomKey"));
		assertNotNull(screen.findPreference("timePin"));

		tap(screen, "radioPattern");
		ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1000, create.requestCode);
		assertEquals(LockPatternActivityUse.ACTION_SET_PASSWORD, create.intent.getAction());
		// Cancelling the new pattern keeps type "1" and both checkboxes as they were.
		shadowOf(screen).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
		assertEquals("1", SettingsStore.getString(app, "unlockType", null));
		assertTrue(classic.isChecked());
		assertFalse(pattern.isChecked());

		tap(screen, "radioPattern");
		create = shadowOf(screen).getNextStartedActivityForResult();
		// On OK, the EXTRA_PATTERN chars are stored as keyPassword exactly as given ("abc123"),
		// the type becomes "0", and the classic-only preferences make way for "invisibleMode".
		shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK,
				new Intent().putExtra(LockPatternActivityUse.EXTRA_PATTERN, "abc123".toCharArray()));
		assertEquals("0", SettingsStore.getString(app, "unlockType", null));
		assertEquals("abc123", SettingsStore.getString(app, "keyPassword", null));
		assertTrue(pattern.isChecked());
		assertFalse(classic.isChecked());
		assertNotNull(screen.findPreference("invisibleMode"));
		assertNull(screen.findPreference("randomKey"));
		assertNull(screen.findPreference("timePin"));

		tap(screen, "radioClassic");
		create = shadowOf(screen).getNextStartedActivityForResult();
		// Going back to Classic uses request 1001; an OK result with no data is enough to store
		// type "1".
		assertEquals(1001, create.requestCode);
		assertEquals(ClassicPasswordActivity.class.getName(), componentOf(create.intent));
		shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, null);
		assertEquals("1", SettingsStore.getString(app, "unlockType", null));
		assertTrue(classic.isChecked());
		assertNull(screen.findPreference("invisibleMode"));
	}

	@Test
	public void changePasswordKeepsTheStoredType() {
		SettingsStore.putString(app, "unlockType", "0");
		PasswordManagerActivity screen = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
		tap(screen, "changePassword");
		ShadowActivity.IntentForResult change = shadowOf(screen).getNextStartedActivityForResult();
		// Change password keeps the stored type: pattern ("0") uses request 1004 and stores the
		// returned pattern, while classic ("1") uses request 1005.
		assertEquals(1004, change.requestCode);
		assertEquals(LockPatternActivityUse.class.getName(), componentOf(change.intent));
		shadowOf(screen).receiveResult(change.intent, Activity.RESULT_OK,
				new Intent().putExtra(LockPatternActivityUse.EXTRA_PATTERN, "new".toCharArray()));
		assertEquals("new", SettingsStore.getString(app, "keyPassword", null));
		assertEquals("0", SettingsStore.getString(app, "unlockType", null));

		SettingsStore.putString(app, "unlockType", "1");
		screen = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
		tap(screen, "changePassword");
		change = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1005, change.requestCode);
		assertEquals(ClassicPasswordActivity.class.getName(), componentOf(change.intent));
		shadowOf(screen).receiveResult(change.intent, Activity.RESULT_OK, null);
		assertEquals("1", SettingsStore.getString(app, "unlockType", null));
	}

	@Test
	public void timePinOnAsksTheKindAndOffAsksChangeOrDisable() {
		SettingsStore.putString(app, "unlockType", "1");
		PasswordManagerActivity screen = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
		CheckBoxPreference timePin = (CheckBoxPreference) screen.findPreference("timePin");
		assertEquals("The PIN is the current time, normal", timePin.getSummary().toString());

		tap(screen, "timePin");
		// Turning the PIN on checks the box at once and opens a dialog to pick its kind, with
		// Normal preselected.
		assertTrue(timePin.isChecked());
		RadioGroup kinds = (RadioGroup) dialog().findViewById(R.id.groupRad);
		assertEquals(R.id.radNormal, kinds.getCheckedRadioButtonId());
		// dark labels on the light dialog
		assertTrue(Color.luminance(((RadioButton) kinds.findViewById(R.id.radReverse)).getCurrentTextColor()) < 0.5f);
		kinds.check(R.id.radReverse);
		// Checking a radio button stores the kind at once (Reverse is 2), with no button press,
		// and updates the summary.
		assertEquals(2, IntSettingsPrefs.getInt(app, "timePinType", 1));
		assertEquals("The PIN is the current time, reversed", timePin.getSummary().toString());

		// When the PIN is already on, a tap asks whether to change the kind or disable it. "Change
		// type" reopens the kind dialog on the stored kind, and "Disable" unchecks the box and
		// stores false.
		tap(screen, "timePin");
		AlertDialog ask = dialog();
		assertEquals("Change type", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Disable", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(timePin.isChecked());
		assertEquals(R.id.radReverse, ((RadioGroup) dialog().findViewById(R.id.groupRad)).getCheckedRadioButtonId());

		tap(screen, "timePin");
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(timePin.isChecked());
		assertFalse(BooleanPrefs.getBoolean(app, "timePin", true));
	}

	@Test
	public void changeSecurityQuestionOpensTheQuestionScreenInChangeMode() {
		PasswordManagerActivity screen = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
		tap(screen, "changeSecurityQuestion");
		ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
		// The change-question screen is opened with request 101 and the change extra set. In that
		// mode it shows the "Change security question" title, and its skip button reads "Cancel".
		assertEquals(101, open.requestCode);
		assertTrue(open.intent.getBooleanExtra("extras_change_security_question", false));
		ActivitySecurityQuestion question = Robolectric.buildActivity(ActivitySecurityQuestion.class, open.intent).setup().get();
		assertEquals("Change security question", question.getSupportActionBar().getTitle().toString());
		assertEquals("Cancel", ((TextView) question.findViewById(R.id.btnSkip)).getText().toString());
	}
}
