/*
 * Runs the app's main flows end to end under Robolectric: a shadow package manager holds the
 * installed apps, shadow alarms and usage events drive the lock service, and a stub binder answers
 * for the store's billing service. setUp clears the database singleton, installs seven apps and
 * stores the PIN 2580 as a Md5Util hash with the classic unlock type. Helpers share state through
 * fields: openMain sets list and search, startByMainScreen sets service, and opened keeps the last
 * started intent in last, from which unlock and the fake-cover test build screens.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.BillingService;
import us.belritia.cm.applock.media.Md5Util;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cm.applock.service.RelockReceiver;
import us.belritia.cm.applock.service.WidgetReceiver;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/** The app list, lock service, relock, fake cover, purchase, widget, new and removed apps, dial code. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	/**
	 * Package names the tests lock, tick and tap; SETTINGS is installed as a system app.
	 */
	private static final String ZOO = "com.example.zoo", BANK = "com.example.bank", SETTINGS = "com.android.settings";
	/**
	 * Purchase data as the store returns it for a purchase: JSON naming this app's product id.
	 */
	private static final String BOUGHT = "{\"productId\":\"us.belritia.cmapplock\"}";
	/**
	 * What opened() gives for the classic lock screen, before the package name is appended.
	 */
	private static final String CLASSIC = ClassicPasswordActivity.class.getName() + " ";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadowed by Robolectric, so tests can look at and fire the lock service's alarms.
	 */
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * Set by startByMainScreen; tick delivers each alarm's command through it.
	 */
	private ServiceController<CMAppLockService> service;
	private ExpandableListView list;
	private TextView search;
	/**
	 * The intent opened() last took, kept for screens built from it.
	 */
	private Intent last;

	/** Installs an app on the host; `granted` are permissions it holds. */
	private static void install(String pkg, String label, boolean system, boolean launcher, String... granted) throws Exception {
		// The given permissions are stored as requested and all marked granted; a launcher app
		// also gets a MAIN/LAUNCHER activity, without which it never shows in the app list, as
		// Hidden shows.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.requestedPermissions = granted;
		info.requestedPermissionsFlags = new int[granted.length];
		Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM or nothing; no other application flags are set.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		shadowOf(pm).installPackage(info);
		if (launcher) {
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = pkg;
			resolve.activityInfo.name = pkg + ".Main";
			resolve.activityInfo.applicationInfo = pm.getApplicationInfo(pkg, 0);
			// Each call adds one more result to the same launcher query, so the list sees every
			// launcher app installed so far.
			shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
		}
	}

	private static void idle() {
		// Runs everything posted to the main looper, such as broadcasts and dialog work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent sent() {
		// The newest broadcast the application sent; fails when none was sent.
		return shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
	}

	@Before
	public void setUp() throws Exception {
		// The database is a singleton; clearing it makes getInstance open one for this test's
		// application instead of keeping the last test's.
		AppDatabase.instance = null;
		AppDatabase.getInstance(app);
		install(SETTINGS, "Settings", true, true);
		install("com.android.mms", "Messaging", true, true);
		install("com.android.contacts", "Contacts", true, true);
		install(ZOO, "Zoo", false, true);
		install("com.example.camera", "Camera", false, true);
		install(BANK, "Bank", false, true);
		install("com.example.hidden", "Hidden", false, false);
		// The stored password is the hash of 2580, the digits unlock() types.
		SettingsStore.putString(app, "keyPassword", Md5Util.md5("2580"));
		// Type "1" opens the classic PIN screen; a later test stores "0" for the pattern screen.
		SettingsStore.putString(app, "unlockType", "1");
		BooleanPrefs.putBoolean(app, "key_wellcome", false);
	}

	/** Opens the main screen, lets it in with the PIN and waits for the list to load. */
	private ActivityMain openMain() throws Exception {
		// The main screen first asks for the password for a result; answering that request with
		// RESULT_OK lets it in.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		list = (ExpandableListView) main.findViewById(R.id.listApp);
		// The search field lives in the action bar, so it is found through the window's decor
		// view.
		search = (TextView) main.getWindow().getDecorView().findViewById(R.id.abs__search_src_text);
		// The app list loads off the main thread: poll up to 500 times, 20 ms apart (about ten
		// seconds), running the looper each time, until the adapter is set.
		for (int i = 0; i < 500 && list.getExpandableListAdapter() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return main;
	}

	/** The labels of one group as the list holds them. */
	private String labels(int group) {
		// Names joined by commas in list order; an empty group gives an empty string.
		StringBuilder b = new StringBuilder();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int c = 0; c < a.getChildrenCount(group); c++)
			b.append(c == 0 ? "" : ",").append(((ModelApp) a.getChild(group, c)).getName());
		return b.toString();
	}

	/** The row on screen showing this package. */
	private View row(String pkg) {
		// A measure and layout at 320 by 2000 px makes the list create its row views, which exist
		// only once laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (name != null && pkg.equals(name.getText().toString()))
				return list.getChildAt(i);
		}
		// Only rows that fit the 2000 px window are found.
		throw new AssertionError(pkg + " not shown");
	}

	private void tap(String pkg) {
		View row = row(pkg);
		// The click goes through the list's item handler with the row's flat position and id, as a
		// real tap would.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	private boolean checked(String pkg) {
		return ((CheckBox) row(pkg).findViewById(R.id.check)).isChecked();
	}

	@Test
	public void theAppListLocksTappedAppsAndSearchFiltersIt() throws Exception {
		openMain();
		// Hidden has no launcher activity, so it is in neither group.
		assertEquals("Messaging,Settings", labels(0));
		assertEquals("Bank,Camera,Contacts,Zoo", labels(1));
		tap(ZOO);
		assertTrue(AppDatabase.isAppLocked(ZOO));
		// Every lock change is broadcast with the package and the new state.
		assertEquals("action_app_lock_unlock", sent().getAction());
		assertEquals(ZOO, sent().getStringExtra("extras_package_name"));
		assertTrue(sent().getBooleanExtra("extras_app_lock_unlock", false));
		((CheckBox) row(SETTINGS).findViewById(R.id.check)).performClick();
		// Clicking the checkbox itself locks too, not only tapping the row.
		assertTrue(AppDatabase.isAppLocked(SETTINGS));

		// the search filters both groups by package name; rows rebound for other apps toggle nothing
		search.setText("BANK");
		// The filter ignores case: "BANK" matches com.example.bank and leaves group 0 empty.
		assertEquals("", labels(0));
		assertEquals("Bank", labels(1));
		assertFalse(checked(BANK));
		search.setText("");
		assertEquals("Bank,Camera,Contacts,Zoo", labels(1));
		assertTrue(checked(ZOO));
		assertTrue(checked(SETTINGS));
		// Exactly the two tapped apps are stored as locked.
		assertEquals(2, AppDatabase.getLockedPackages().size());

		// a second tap unlocks; a new start lists locked apps first in each group
		tap(BANK);
		// The second tap on the same row undoes the first.
		tap(BANK);
		assertFalse(AppDatabase.isAppLocked(BANK));
		// The unlock broadcast carries false for the package.
		assertFalse(sent().getBooleanExtra("extras_app_lock_unlock", true));
		// A second openMain builds a new screen and list over the same database.
		openMain();
		// Locked apps come first: Settings before Messaging, Zoo ahead of the alphabetical rest.
		assertEquals("Settings,Messaging", labels(0));
		assertEquals("Zoo,Bank,Camera,Contacts", labels(1));
	}

	/** The list's load is held until the main screen is gone, then let run. */
	@Test
	public void leavingTheMainScreenWhileTheListLoadsStopsTheLoad() {
		List<Runnable> held = new ArrayList<>();
		// Each task the list load would start is collected instead of run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The screen runs its whole lifecycle to destroy while its load is still held.
		Robolectric.buildActivity(ActivityMain.class).setup().visible().pause().stop().destroy();
		// Running the held load afterwards must throw nothing; the test asserts nothing beyond
		// that.
		for (Runnable load : held)
			load.run();
		idle();
	}

	@Test
	public void longPressMarksFakeCoverAndUnpaidASecondOpensPurchase() throws Exception {
		ActivityMain main = openMain();
		// The first mark is free even unpaid.
		assertTrue(row(ZOO).performLongClick());
		assertTrue(AppDatabase.isFakeCoverApp(ZOO));
		assertEquals(View.VISIBLE, row(ZOO).findViewById(R.id.textFakeCover).getVisibility());

		row(BANK).performLongClick();
		// Unpaid, a second mark is refused and the purchase screen is asked for under 114.
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(114, request.requestCode);
		// The refused mark leaves the count at one.
		assertEquals(1, AppDatabase.countFakeCoverApps());
		// with no store, buying does nothing and back leaves the app unpaid
		PurchaseActivity purchase = buy(request);
		// No store is bound, so buy starts no purchase flow.
		assertNull(shadowOf(purchase).getLastIntentSenderRequest());
		purchase.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		// The main screen gets the cancel and still offers the purchase item.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(offersPurchase(main));

		// paid, a long press unmarks and marks freely
		BillingService.storePurchaseState(app, "us.belritia.cmapplock", BillingService.PURCHASED);
		row(ZOO).performLongClick();
		row(BANK).performLongClick();
		assertFalse(AppDatabase.isFakeCoverApp(ZOO));
		assertTrue(AppDatabase.isFakeCoverApp(BANK));
	}

	/** Runs the fake-cover tutorial from the toggle; `longPress` or a plain OK ends it. */
	private void tutorial(FakeCoverActivity screen, boolean longPress) {
		((ToggleButton) screen.findViewById(R.id.fakeCover)).performClick();
		// The toggle's click opened the tutorial under request 101 instead of turning the setting
		// on itself.
		IntentForResult tutorial = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ActivityDialogFakeCover.class.getName(), tutorial.intent.getComponent().getClassName());
		assertEquals(101, tutorial.requestCode);
		ActivityDialogFakeCover dialog = Robolectric.buildActivity(ActivityDialogFakeCover.class, tutorial.intent).setup().get();
		// Cleared so the next check sees only what the dialog's button starts: nothing.
		shadowOf(app).clearNextStartedActivities();
		if (longPress)
			dialog.findViewById(R.id.btnFakeCoverOk).performLongClick();
		else
			dialog.findViewById(R.id.btnFakeCoverOk).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The tutorial's result code goes back to the fake-cover screen, which sets the setting
		// from it.
		shadowOf(screen).receiveResult(tutorial.intent, shadowOf(dialog).getResultCode(), null);
	}

	@Test
	public void fakeCoverTurnsOnOnlyThroughTheTutorialLongPress() {
		FakeCoverActivity screen = Robolectric.buildActivity(FakeCoverActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.fakeCover);
		// Long press on OK: the setting, the toast and the toggle all turn on.
		tutorial(screen, true);
		assertTrue(BooleanPrefs.getBoolean(app, "fakecover", false));
		assertEquals("Fake cover is on", ShadowToast.getTextOfLatestToast());
		assertTrue(toggle.isChecked());
		// Turning off needs no tutorial.
		toggle.performClick();
		assertFalse(BooleanPrefs.getBoolean(app, "fakecover", true));
		// A plain OK leaves the setting off and the toggle unchecked.
		tutorial(screen, false);
		assertFalse(BooleanPrefs.getBoolean(app, "fakecover", true));
		assertFalse(toggle.isChecked());
	}

	/** The store's billing service, as a test's own binder stands in for it. */
	static final class Store extends IInAppBillingService.Stub {
		/**
		 * The RESPONSE_CODE getPurchases returns; 0 is success, and a test sets 6 for a store
		 * error.
		 */
		int response = 0;
		/**
		 * The product id the last buy request named.
		 */
		String asked;
		/**
		 * Product ids getPurchases reports as owned.
		 */
		final ArrayList<String> owned = new ArrayList<String>();

		public Bundle getPurchases(int api, String pkg, String type, String token) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", response);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
			return b;
		}

		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
			asked = sku;
			Bundle b = new Bundle();
			// The purchase screen starts this sender under request 108; newer Android versions
			// require a PendingIntent to state its mutability, hence FLAG_IMMUTABLE.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}
	}

	private Store store() {
		Store store = new Store();
		// Binds to that component are answered with this stub, so the app's billing calls reach
		// it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		return store;
	}

	private static boolean offersPurchase(Activity main) {
		// Builds the options menu as the system would and looks for the purchase item.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.findItem(R.id.menu_purchase) != null;
	}

	private static int paid() {
		// The stored purchase state for this app's product, compared with PURCHASED and
		// NOT_PURCHASED.
		return BillingService.readPreference(RuntimeEnvironment.getApplication(), "us.belritia.cmapplock");
	}

	/** Builds the purchase screen the request opens and taps buy. */
	private static PurchaseActivity buy(IntentForResult request) {
		// The request must open the purchase screen, whose intent the screen is then built from.
		assertEquals(PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, request.intent).setup().get();
		// Lets the bind from onCreate complete; the click then hits the screen's only view, its
		// buy button.
		idle();
		((ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0).performClick();
		return purchase;
	}

	/** The menu's purchase item, buy, and the store's answer to the purchase flow (request 108). */
	private static PurchaseActivity buyFromMenu(ActivityMain main, int resultCode, String data) {
		// Each call goes the whole way: menu item, purchase screen, buy, the store's answer and
		// the result back to the main screen.
		assertTrue(offersPurchase(main));
		shadowOf(main).clickMenuItem(R.id.menu_purchase);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(114, request.requestCode);
		PurchaseActivity purchase = buy(request);
		// A bound store turns the click into an intent-sender start under 108.
		assertEquals(108, shadowOf(purchase).getLastIntentSenderRequest().requestCode);
		// onActivityResult is protected, so it is called by reflection, with the purchase data
		// under INAPP_PURCHASE_DATA.
		ReflectionHelpers.callInstanceMethod(purchase, "onActivityResult", ClassParameter.from(int.class, 108),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, new Intent().putExtra("INAPP_PURCHASE_DATA", data)));
		assertTrue(purchase.isFinishing());
		// The main screen gets whatever result the purchase screen set, as the system would
		// deliver it.
		shadowOf(main).receiveResult(request.intent, shadowOf(purchase).getResultCode(), null);
		return purchase;
	}

	@Test
	public void theStoreAnswersAPurchase() throws Exception {
		Store store = store();
		ActivityMain main = openMain();
		// cancelled, or bought with unreadable data: still unpaid
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buyFromMenu(main, Activity.RESULT_CANCELED, BOUGHT)).getResultCode());
		// An OK whose data is not JSON is refused too.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buyFromMenu(main, Activity.RESULT_OK, "not json")).getResultCode());
		assertNotEquals(BillingService.PURCHASED, paid());
		assertEquals(Activity.RESULT_OK, shadowOf(buyFromMenu(main, Activity.RESULT_OK, BOUGHT)).getResultCode());
		// The buy request named this app's product.
		assertEquals("us.belritia.cmapplock", store.asked);
		assertEquals(BillingService.PURCHASED, paid());
		// Paid, the menu no longer offers the purchase.
		assertFalse(offersPurchase(main));
	}

	@Test
	public void theMainScreenRestoresPurchasesAtStart() throws Exception {
		// Nothing is stored before the first start.
		assertEquals(BillingService.NOT_PURCHASED, paid());
		Store store = store();
		store.owned.add("us.belritia.cmapplock");
		// The main screen's start queries the store, finds the product owned and stores PURCHASED.
		assertFalse(offersPurchase(openMain()));
		assertEquals(BillingService.PURCHASED, paid());
		// a store error changes nothing; an empty list (refunded) clears it
		store.owned.clear();
		store.response = 6;
		// Each openMain queries the store again; with response 6 the stored state is kept.
		openMain();
		assertEquals(BillingService.PURCHASED, paid());
		store.response = 0;
		// Response 0 with nothing owned clears the stored purchase, and the menu offers it again.
		assertTrue(offersPurchase(openMain()));
	}

	private static ModelApp app(String pkg) {
		// A ModelApp whose component is just the package name, enough for the database's lock and
		// fake-cover lists.
		ModelApp m = new ModelApp();
		m.setComponent(pkg);
		return m;
	}

	/** The main screen starts the service; the test runs it. */
	private CMAppLockService startByMainScreen() {
		// Only setup; the main screen is not let in, yet it has already started the service.
		Robolectric.buildActivity(ActivityMain.class).setup();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(CMAppLockService.class.getName(), start.getComponent().getClassName());
		// startId 1 here; ticks use 2.
		service = Robolectric.buildService(CMAppLockService.class, start).create().startCommand(0, 1);
		// Cleared so opened() and tick see only what later steps start.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(app).clearStartedServices();
		return service.get();
	}

	/** Puts pkg in front, fires the service alarm once and returns the screen it opened, or null. */
	private String tick(String pkg) {
		// A foreground event 1 ms in the past makes pkg the app in front at the service's next
		// look at usage stats.
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
		// The lock service's repeating alarm runs every 200 ms.
		assertEquals(200, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		// Firing the alarm only starts the service with an action; the command still has to be
		// delivered.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals("action_alarm_receiver", command.getAction());
		// Delivers the command to the same service instance.
		service.withIntent(command).startCommand(0, 2);
		return opened();
	}

	/** The next screen started ("class package"), or null; keeps its intent in `last`. */
	private String opened() {
		last = shadowOf(app).getNextStartedActivity();
		// For the classic screen over Zoo this gives
		// "us.belritia.cm.applock.ClassicPasswordActivity com.example.zoo"; an intent with no
		// component gives its action, and a missing package extra prints null.
		return last == null ? null : (last.getComponent() == null ? last.getAction() : last.getComponent().getClassName()) + " " + last.getStringExtra("extras_package_name");
	}

	/** Builds the lock screen `last` names and types the PIN. */
	private void unlock() {
		// The screen is built from the intent the service started, so it knows the package it
		// guards.
		Activity screen = Robolectric.buildActivity(ClassicPasswordActivity.class, last).setup().get();
		// Types 2, 5, 8, 0, the PIN whose hash setUp stored; the screen accepts it and finishes.
		for (int digit : new int[] {R.id.button2, R.id.button5, R.id.button8, R.id.button0})
			screen.findViewById(digit).performClick();
		assertTrue(screen.isFinishing());
		idle();
	}

	@Test
	public void theServiceLocksALockedAppInFrontUntilItIsLetThrough() {
		AppDatabase.insertApp(app(ZOO));
		startByMainScreen();
		// Zoo is locked and in front, so its first tick opens the classic screen for it.
		assertEquals(CLASSIC + ZOO, tick(ZOO));
		unlock();
		// Let through, Zoo stays open while it stays in front.
		assertNull(tick(ZOO));
		// Bank is not locked, and moving to it ends Zoo's pass.
		assertNull(tick(BANK));
		// Back to Zoo, it locks again.
		assertEquals(CLASSIC + ZOO, tick(ZOO));
		// the pattern type opens the pattern screen
		SettingsStore.putString(app, "unlockType", "0");
		// Bank goes in front first so Zoo's next tick is a new change.
		tick(BANK);
		assertEquals(LockPatternActivityUse.class.getName() + " " + ZOO, tick(ZOO));
	}

	@Test
	public void theServiceFollowsLockBroadcastsProtectionAndThePassword() {
		AppDatabase.insertApp(app(ZOO));
		AppDatabase.insertApp(app(app.getPackageName()));
		startByMainScreen();
		// the app's own broadcasts reach the receiver; other apps' do not
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.intentFilter.hasAction("action_app_lock_unlock"))
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags);
		// The app's own package is stored as locked, yet putting it in front opens nothing.
		assertNull(tick(app.getPackageName()));
		// These broadcasts unlock Zoo and lock Bank in the running service.
		app.sendBroadcast(new Intent("action_app_lock_unlock").putExtra("extras_package_name", ZOO).putExtra("extras_app_lock_unlock", false));
		app.sendBroadcast(new Intent("action_app_lock_unlock").putExtra("extras_package_name", BANK).putExtra("extras_app_lock_unlock", true));
		idle();
		assertNull(tick(ZOO));
		// Protection off: a locked app in front opens nothing.
		BooleanPrefs.putBoolean(app, "enableProtect", false);
		assertNull(tick(BANK));
		// Zoo goes in front between ticks, so Bank's next tick is a change.
		tick(ZOO);
		BooleanPrefs.putBoolean(app, "enableProtect", true);
		assertEquals(CLASSIC + BANK, tick(BANK));
		tick(ZOO);
		// With no password stored, nothing locks.
		SettingsStore.putString(app, "keyPassword", "");
		assertNull(tick(BANK));
	}

	@Test
	public void screenOffStopsTheTicksForgetsTheLastAppAndScreenOnResumes() {
		AppDatabase.insertApp(app(ZOO));
		startByMainScreen();
		tick(ZOO);
		unlock();
		BooleanPrefs.putBoolean(app, "enableProtect", false);
		// Screen off cancels the service alarm and resets the remembered app to "none".
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals("none", SettingsStore.getString(app, "key_package_name", null));
		// Relock is unset, so screen off leaves protection off.
		assertFalse(BooleanPrefs.getBoolean(app, "enableProtect", true));
		// relock after screen off
		SettingsStore.putString(app, "relock", "1");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// With relock "1", the screen going off and on turns protection back on.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(BooleanPrefs.getBoolean(app, "enableProtect", false));
		// Ticks resumed with the screen on, so the alarm is there again and Zoo locks.
		assertEquals(CLASSIC + ZOO, tick(ZOO));
	}

	/** Taps a row of a preference screen. */
	private static void tap(PreferenceActivity screen, String key) {
		// Finds the row by identity of its Preference, clicks it and runs the looper; fails with
		// the key if the screen has no such row.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError(key);
	}

	@Test
	public void theNotificationSettingPutsTheServiceInTheForeground() {
		CMAppLockService running = startByMainScreen();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The first tap turns the notification on, and the running service goes to the foreground
		// with it.
		tap(settings, "showNotification");
		assertEquals("App lock is running", shadowOf(running).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		tap(settings, "showNotification");
		// The second tap stops the foreground state.
		assertTrue(shadowOf(running).isForegroundStopped());
	}

	private ScheduledAlarm relockAlarm() {
		// The alarm whose PendingIntent targets RelockReceiver, or null when none is scheduled.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (RelockReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		return null;
	}

	@Test
	public void aTimedRelockFiresAndSettingsCancelsIt() {
		AppDatabase.insertApp(app(ZOO));
		SettingsStore.putString(app, "relock", "2");
		startByMainScreen();
		tick(ZOO);
		unlock();
		// Unlocking turns protection off until a relock.
		assertFalse(BooleanPrefs.getBoolean(app, "enableProtect", true));
		// Relock "2" scheduled a RelockReceiver alarm; firing it turns protection back on.
		shadowOf(alarms).fireAlarm(relockAlarm());
		idle();
		assertTrue(BooleanPrefs.getBoolean(app, "enableProtect", false));

		// choosing "after exit" or "after screen off" cancels a pending relock
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Choices 0 and 1 each start from relock "3" with a pending alarm.
		for (int choice = 0; choice < 2; choice++) {
			SettingsStore.putString(app, "relock", "3");
			// Bank then Zoo makes Zoo a new change, so it locks and the unlock schedules the
			// alarm.
			tick(BANK);
			tick(ZOO);
			unlock();
			assertNotNull(relockAlarm());
			tap(settings, "relock");
			// The dialog row's index is the value stored.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, choice);
			idle();
			assertEquals(String.valueOf(choice), SettingsStore.getString(app, "relock", null));
			assertNull(relockAlarm());
			// Cancelling the alarm also turns protection back on.
			assertTrue(BooleanPrefs.getBoolean(app, "enableProtect", false));
		}
	}

	@Test
	public void aMarkedLockedAppShowsTheFakeDialogOverItsLockScreen() {
		AppDatabase.insertApp(app(ZOO));
		// Zoo is both locked and marked for the fake cover.
		AppDatabase.insertFakeCoverApp(app(ZOO));
		startByMainScreen();
		tick(ZOO);
		Intent lockScreen = last;
		// With fakecover off, the lock screen opens nothing over itself.
		Robolectric.buildActivity(ClassicPasswordActivity.class, lockScreen).setup();
		assertNull(opened()); // fake cover off
		BooleanPrefs.putBoolean(app, "fakecover", true);
		Robolectric.buildActivity(ClassicPasswordActivity.class, lockScreen).setup();
		// On, the lock screen covers itself with the fake dialog for Zoo.
		assertEquals(ActivityDialogFakeCover.class.getName() + " " + ZOO, opened());
		Intent cover = last;
		ActivityDialogFakeCover dialog = Robolectric.buildActivity(ActivityDialogFakeCover.class, cover).setup().get();
		// The message names the app's label, not its package.
		assertEquals("Unfortunately, Zoo has stopped.", ((TextView) dialog.findViewById(R.id.textFakeCoverMessage)).getText().toString());
		dialog.findViewById(R.id.btnFakeCoverOk).performClick();
		assertTrue(dialog.isFinishing());
		// OK sends the user home: a MAIN intent with no component and the HOME category.
		assertEquals(Intent.ACTION_MAIN + " null", opened());
		assertTrue(last.hasCategory(Intent.CATEGORY_HOME));
		// the long press gets through to the lock screen
		dialog = Robolectric.buildActivity(ActivityDialogFakeCover.class, cover).setup().get();
		// A long press finishes the dialog and starts nothing.
		dialog.findViewById(R.id.btnFakeCoverOk).performLongClick();
		assertTrue(dialog.isFinishing());
		assertNull(opened());
	}

	/** Taps the widget; returns the image it then shows. */
	private static int tapWidget(int id, boolean tap) {
		// The widget's view as the shadow widget manager holds it; its image shows the lock state.
		ImageView image = (ImageView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.widget);
		if (tap) {
			image.performClick();
			idle();
		}
		// The resource id the image's drawable was loaded from, compared with widget_on_drawable
		// and widget_off_drawable.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theWidgetShowsAndTurnsTheLock() {
		// Notification on, so the service runs in the foreground and the test can see turning the
		// lock off stop that.
		BooleanPrefs.putBoolean(app, "showNotification", true);
		CMAppLockService running = startByMainScreen();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetReceiver.class, R.layout.widget1x1);
		// The new widget starts out showing on.
		assertEquals(R.drawable.widget_on_drawable, tapWidget(id, false));
		// on: the tap asks for the password, the right one turns the lock off
		tapWidget(id, true);
		// The password screen is for the app's own package and flags that it answers the widget.
		assertEquals(CLASSIC + app.getPackageName(), opened());
		assertTrue(last.getBooleanExtra("extras_widget_on_off", false));
		unlock();
		// The right PIN turns the whole app lock off: off image, foreground stopped, alarms
		// cancelled.
		assertFalse(BooleanPrefs.getBoolean(app, "enableCMAppLock", true));
		assertEquals(R.drawable.widget_off_drawable, tapWidget(id, false));
		assertTrue(shadowOf(running).isForegroundStopped());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		// off: the tap turns it on at once
		assertEquals(R.drawable.widget_on_drawable, tapWidget(id, true));
		// Turning on asks for no password; the foreground state and the 200 ms alarm come back.
		assertNull(opened());
		assertTrue(BooleanPrefs.getBoolean(app, "enableCMAppLock", false));
		assertFalse(shadowOf(running).isForegroundStopped());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	/** The system's package broadcast, handed to the receiver the manifest names for it (the host
	 * registers manifest receivers by action only: the package data would not match). */
	private void packageChange(String action, String pkg, boolean replacing) throws Exception {
		// A package: URI as the system sends it, with EXTRA_REPLACING telling an update from a new
		// install.
		Intent intent = new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver answers each of these actions; it is created by reflection
		// from its class name and called directly.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
		idle();
	}

	/** Installs a new app and answers the question it brings with the given button. */
	private void answerNewApp(String pkg, String label, int button) throws Exception {
		// Installed before the broadcast, so the receiver finds the package.
		install(pkg, label, false, true);
		packageChange(Intent.ACTION_PACKAGE_ADDED, pkg, false);
		// The receiver opens the new-app question for the installed package.
		assertEquals(ActivityDialogNewApp.class.getName() + " " + pkg, opened());
		Activity screen = Robolectric.buildActivity(ActivityDialogNewApp.class, last).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The question names the app's label.
		assertEquals("Do you want to lock " + label + "?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		// Either button closes the question screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aNewAppAsksWhetherToLockIt() throws Exception {
		// oneTap turns on the new-app question.
		BooleanPrefs.putBoolean(app, "oneTap", true);
		answerNewApp("com.example.chat", "Chat", DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDatabase.isAppLocked("com.example.chat"));
		// Locking a new app is also broadcast to the service.
		assertEquals("com.example.chat", sent().getStringExtra("extras_package_name"));
		answerNewApp("com.example.game", "Game", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(AppDatabase.isAppLocked("com.example.game"));

		// nothing for a package that is not installed, for an update, or with the option off
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		packageChange(Intent.ACTION_PACKAGE_ADDED, "com.example.gone", false);
		// For a package that is not installed the question screen is still started, but it shows
		// no dialog: the latest dialog stays the earlier one.
		opened();
		Robolectric.buildActivity(ActivityDialogNewApp.class, last).setup();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// An update of a known app, EXTRA_REPLACING true, asks nothing.
		packageChange(Intent.ACTION_PACKAGE_ADDED, ZOO, true);
		BooleanPrefs.putBoolean(app, "oneTap", false);
		packageChange(Intent.ACTION_PACKAGE_ADDED, ZOO, false);
		// Neither the update nor a new install with oneTap off started a screen, so nothing is
		// queued.
		assertNull(opened());
	}

	@Test
	public void smsReadersAreLockedAtOnceAndRemovedAppsDropTheirLock() throws Exception {
		// smsReader locks apps that hold READ_SMS as they are installed.
		BooleanPrefs.putBoolean(app, "smsReader", true);
		install("com.example.sms", "Sms", false, true, Manifest.permission.READ_SMS);
		install("com.example.chat", "Chat", false, true, Manifest.permission.INTERNET);
		packageChange(Intent.ACTION_PACKAGE_ADDED, "com.example.sms", false);
		packageChange(Intent.ACTION_PACKAGE_ADDED, "com.example.chat", false);
		assertTrue(AppDatabase.isAppLocked("com.example.sms"));
		// An app with other permissions is left unlocked, and neither install opened a question.
		assertFalse(AppDatabase.isAppLocked("com.example.chat"));
		assertNull(opened());

		// Removing a package drops its lock.
		packageChange(Intent.ACTION_PACKAGE_REMOVED, "com.example.sms", false);
		assertFalse(AppDatabase.isAppLocked("com.example.sms"));
		// An update of this app itself restarts the lock service.
		packageChange(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName(), true);
		assertEquals(CMAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Dials a number; returns the number the call goes on with (null: cancelled) and what opened. */
	private String dial(String number) {
		// "none" stays only if the final receiver never runs.
		final String[] result = { "none" };
		// Ordered like the system's outgoing-call broadcast, with the dialled number as the
		// starting result data: the app's receiver may replace it, and the final receiver reads
		// what is left.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// null here means the call was cancelled.
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		idle();
		// "null ...MainActivity null" means the call was cancelled and the main screen opened with
		// no package extra.
		return result[0] + " " + opened();
	}

	@Test
	public void theDialCodeOpensTheMainScreen() {
		String main = "null " + MainActivity.class.getName() + " null";
		// Both built-in codes cancel the call and open the main screen.
		assertEquals(main, dial("**##9999**##"));
		assertEquals(main, dial("*#*#8888*#*#"));
		SettingsStore.putString(app, "callToOpen", "#1234");
		// A custom code takes over: "#1234" opens the screen, and "**##9999**##" then dials
		// through unchanged.
		assertEquals(main, dial("#1234"));
		assertEquals("**##9999**## null", dial("**##9999**##"));
		// An ordinary number goes through unchanged with nothing opened.
		assertEquals("5550100 null", dial("5550100"));
	}
}
