/*
 * Drives the about screen, the main screen's store buttons and the crash handler through
 * Robolectric, checking the intents each button starts. openAbout and tap give each test a visible
 * about screen and the intent a click starts for a result, after the main looper has run what the
 * click posted. Request code 101 marks screens the app opens itself; comeBack shows that after one
 * of those the main screen asks for nothing, while a return from outside asks for the password
 * under 1003.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cmapplock.R;

/** The about screen, "my applications" and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndCrashTest {
	/**
	 * The test application, whose shadow records started activities and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static AboutActivity openAbout() {
		// The about screen is opened with the intent entry 4 of an unlocked main screen's menu
		// starts, as SettingsAndMenuTest builds it.
		Intent about = SettingsAndMenuTest.menuEntry(SettingsAndMenuTest.unlockedMain(), 4);
		return Robolectric.buildActivity(AboutActivity.class, about).setup().visible().get();
	}

	/**
	 * Returns null when the click started nothing for a result, as with a dialog or a missing
	 * store.
	 */
	private static ShadowActivity.IntentForResult tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Runs what the click posted to the main looper before looking for the started intent.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	@Test
	public void aboutShowsTheVersionAndOpensSupportAndTheStore() {
		AboutActivity about = openAbout();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());

		ShadowActivity.IntentForResult mail = tap(about, R.id.textSupport);
		// 101 is the request code the app uses for screens it opens itself, so the return from
		// them does not count as leaving the app.
		assertEquals(101, mail.requestCode);
		// The support mail is aimed at one mail app's package rather than a chooser.
		assertEquals("com.google.android.gm", mail.intent.getComponent().getPackageName());
		assertEquals("support@applock.example", mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		ShadowActivity.IntentForResult store = tap(about, R.id.textCheckUpdate);
		assertEquals(101, store.requestCode);
		assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
		// The update check opens the store's details page for this app's package through a market:
		// URI.
		assertEquals("market://details?id=us.belritia.cmapplock", store.intent.getDataString());

		// Without a store nothing opens, and the screen stays.
		shadowOf(app).checkActivities(true);
		// checkActivities(true) now makes a start fail when no installed activity answers the
		// intent, so the same tap starts nothing.
		assertNull(tap(about, R.id.textCheckUpdate));
		assertFalse(about.isFinishing());
	}

	@Test
	public void shareListsTextAppsAndSendsTheShareTextToThePickedOne() throws Exception {
		// Two apps, each with an activity whose filter takes ACTION_SEND of text/plain, so the
		// share list finds both.
		String[] apps = { "com.example.chat", "com.example.mail" };
		for (String pkg : apps) {
			ComponentName share = new ComponentName(pkg, pkg + ".Share");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("text/plain");
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
		}
		AboutActivity about = openAbout();
		// Share opens a dialog, not an activity, so nothing is started for a result.
		assertNull(tap(about, R.id.textShare));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share with friends", shadowOf(dialog).getTitle().toString());
		// ShareDialog's ListView is the only child of the dialog's custom frame.
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 is the second app listed, so the intent must name com.example.mail's Share
		// activity.
		list.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult sent = shadowOf(about).getNextStartedActivityForResult();
		assertEquals(101, sent.requestCode);
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertEquals("text/plain", sent.intent.getType());
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Share"), sent.intent.getComponent());
		// The share text joins the app name with a store link built from this app's package.
		assertEquals("I keep my apps locked with CM App Lock: https://play.google.com/store/apps/details?id=us.belritia.cmapplock",
				sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		// The dialog has closed as the share started.
		assertFalse(dialog.isShowing());

		assertNull(tap(about, R.id.textShare));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button only closes the list: no share is started.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(about).getNextStartedActivityForResult());
	}

	@Test
	public void myApplicationsButtonsOpenTheirStoreLinks() {
		ActivityController<ActivityMain> controller = SettingsAndMenuTest.unlockedMainController();
		ActivityMain main = controller.get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// Page 2 of the pager, set just above, holds the store buttons; the looper runs so its
		// views are in place.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult gallery = tap(main, R.id.btnGetIt);
		assertEquals(101, gallery.requestCode);
		assertEquals("market://details?id=com.example.gallery", gallery.intent.getDataString());
		// After a 101 screen, the return from the background asks for nothing.
		assertNull(comeBack(controller));
		ShadowActivity.IntentForResult calculator = tap(main, R.id.btnGetItCalc);
		assertEquals(101, calculator.requestCode);
		assertEquals("market://details?id=com.example.calculator", calculator.intent.getDataString());
		assertNull(comeBack(controller));

		// Without a store nothing opens, so coming back from the background still asks for the password.
		shadowOf(app).checkActivities(true);
		assertNull(tap(main, R.id.btnGetIt));
		assertNull(tap(main, R.id.btnGetItCalc));
		assertFalse(main.isFinishing());
		// 1003 is the request under which the main screen asks for the password on coming back.
		assertEquals(1003, comeBack(controller).requestCode);
	}

	/** The main screen goes to the background and comes back: returns what it then asked for. */
	private static ShadowActivity.IntentForResult comeBack(ActivityController<ActivityMain> controller) {
		// The whole round trip, pause through resume, as when the user leaves the app and returns.
		controller.pause().stop().restart().start().resume();
		return shadowOf(controller.get()).getNextStartedActivityForResult();
	}

	@Test
	public void anUncaughtExceptionOpensTheCrashReportWhichMailsIt() {
		// The default handler is global to the JVM, so it is saved here and put back in finally
		// even if an assertion fails.
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		Intent crash;
		try {
			// Each test's application chains its handler onto the one before: start from none, so
			// only this application's handler runs, and its fallback is killProcess.
			Thread.setDefaultUncaughtExceptionHandler(null);
			// Running onCreate again installs the application's crash handler on top of the null
			// one.
			app.onCreate();
			// Calls the handler directly, as an uncaught exception on this thread would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			// Robolectric records the kill instead of ending the test process.
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
			crash = shadowOf(app).getNextStartedActivity();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
		assertEquals(ActivityException.class.getName(), crash.getComponent().getClassName());
		// Started from the application rather than an activity, so it needs a new task.
		assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		ActivityException report = Robolectric.buildActivity(ActivityException.class, crash).setup().visible().get();
		// Opening the report starts the lock service again.
		assertEquals(CMAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		report.findViewById(R.id.btnReport).performClick();
		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject joins the app name and version with the exception's toString().
		assertEquals("[CM App Lock 1.0] Exception report - java.lang.IllegalStateException: boom",
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Info:\nManufactor: "));
		assertTrue(body, body.contains("AppInfo: CM App Lock 1.0\nPackage: us.belritia.cmapplock"));
		assertTrue(body, body.contains("EXCEPTION DETAILS:\njava.lang.IllegalStateException: boom\n\tat "));
		// The trace holds this method's name, since the exception was created here.
		assertTrue(body, body.contains("anUncaughtExceptionOpensTheCrashReportWhichMailsIt"));
		// The report screen closes once the mail is sent.
		assertTrue(report.isFinishing());
	}
}
