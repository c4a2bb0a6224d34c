/*
 * Drives the launch path from the launcher intent through ActivityMain in two states. On a fresh
 * install ActivityMain hands off to WelcomeActivity and finishes, and WelcomeActivity offers both
 * unlock styles. With a PIN stored and the welcome flag cleared, ActivityMain instead asks
 * ClassicPasswordActivity for a result. Once the right digits are entered and the OK result is
 * handed back, it stays open on a three-page pager.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import us.belritia.cm.applock.media.Md5Util;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/** The start: the launcher icon on a fresh install, then with a PIN set. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * Builds the same intent the home screen would send, so ActivityMain is started as from its
	 * launcher icon.
	 */
	private Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void freshInstallLeadsToWelcomeWithBothChoices() {
		Activity main = Robolectric.buildActivity(ActivityMain.class, launcher()).setup().get();
		// Robolectric records started activities instead of running them; this pops the first one
		// ActivityMain started.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		// Started from the recorded intent, so WelcomeActivity gets whatever extras ActivityMain
		// passed.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().visible().get();
		assertEquals("Classic PIN", ((Button) welcome.findViewById(R.id.btnClassic)).getText().toString());
		assertEquals("Pattern", ((Button) welcome.findViewById(R.id.btnPattern)).getText().toString());
	}

	@Test
	public void withAPinTheMainScreenAsksForItThenShowsThreePages() {
		// Stores "2580" in the form Md5Util.md5 gives, with unlockType "1" and key_wellcome false,
		// so ActivityMain skips the welcome screen and asks for the classic PIN.
		SettingsStore.putString(RuntimeEnvironment.getApplication(), "keyPassword", Md5Util.md5("2580"));
		SettingsStore.putString(RuntimeEnvironment.getApplication(), "unlockType", "1");
		BooleanPrefs.putBoolean(RuntimeEnvironment.getApplication(), "key_wellcome", false);

		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launcher()).setup();
		ActivityMain main = controller.get();
		ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ClassicPasswordActivity.class.getName(), ask.intent.getComponent().getClassName());
		// The password screen is started for a result with request code 1003.
		assertEquals(1003, ask.requestCode);

		ClassicPasswordActivity lock = Robolectric.buildActivity(ClassicPasswordActivity.class, ask.intent).setup().get();
		// Tapping 2, 5, 8 and 0 enters the stored PIN, and the lock screen finishes itself with
		// RESULT_OK.
		for (int digit : new int[] {R.id.button2, R.id.button5, R.id.button8, R.id.button0})
			lock.findViewById(digit).performClick();
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		// Robolectric does not pass the lock screen's result back by itself; this delivers
		// RESULT_OK to ActivityMain, which must then keep running.
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Page order is app lock, hidden gallery, then my applications; GalleryFixture relies on
		// page 1 being the hidden gallery.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.tab_app_lock), pager.getAdapter().getPageTitle(0));
		assertEquals(main.getString(R.string.tab_hidden_gallery), pager.getAdapter().getPageTitle(1));
		assertEquals(main.getString(R.string.tab_my_application), pager.getAdapter().getPageTitle(2));
	}
}
