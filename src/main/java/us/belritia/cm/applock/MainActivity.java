/*
 * Hosts the three main pages in a ViewPager and a slide menu panel, starts the lock service when
 * it is enabled, and guards the screen with a password prompt through LockLauncher. The prompt is
 * skipped in two cases: a launch with "extras_restart" in onCreate, and a return in onRestart from
 * a screen started through startActivityForResult, which sets disableCheckBackgroundTask. Back
 * first closes the slide menu, then an open search, and only then leaves.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import us.belritia.cm.applock.adapter.TabPagerAdapter;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.BillingService;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cmapplock.R;

/**
 * The main screen: the app list, the hidden gallery and "my applications" as pages, and the slide
 * menu as a panel that the action bar's home button shows and hides. On first run it hands over to
 * WelcomeActivity; otherwise it asks for the password on start and on every return from the
 * background.
 */
public class MainActivity extends SherlockFragmentActivity {

	public InterstitialAd interstitialAd;
	/**
	 * True while a screen this activity (or one of its fragments) started is in front: coming back
	 * from it does not ask for the password again.
	 */
	public boolean disableCheckBackgroundTask = false;

	private CMAppLockFragment appLockFragment;
	private HiddenGalleryFragment hiddenGalleryFragment;
	private View slideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments are built fresh each time, so the pager shows the instances kept here.
		super.onCreate(null);

		// "key_wellcome" defaults to true, so a fresh install sees WelcomeActivity; the return
		// keeps the rest of setup from running on an activity that is finishing.
		if (BooleanPrefs.getBoolean(this, "key_wellcome", true)) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}

		AppEnvironment.applyLocale(getApplicationContext());
		setContentView(R.layout.activity_main);
		interstitialAd = new InterstitialAd(this);

		// Kept in fields because onBackPressed and onActivityResult call into them.
		appLockFragment = new CMAppLockFragment();
		ArrayList<SherlockFragment> fragments = new ArrayList<SherlockFragment>();
		fragments.add(appLockFragment);
		fragments.add(hiddenGalleryFragment = new HiddenGalleryFragment());
		fragments.add(new FragmentMyApplication());
		// The titles are in the same order as the fragments.
		String[] titles = { getString(R.string.tab_app_lock), getString(R.string.tab_hidden_gallery),
				getString(R.string.tab_my_application) };
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, titles));

		slideMenu = findViewById(R.id.slideMenu);
		getSupportFragmentManager().beginTransaction().add(R.id.slideMenu, new FragmentSlideMenu()).commit();
		getSupportActionBar().setHomeButtonEnabled(true);

		// The service starts unless the user turned "enableCMAppLock" off; a missing value counts
		// as on.
		if (BooleanPrefs.getBoolean(this, "enableCMAppLock", true))
			startService(new Intent(this, CMAppLockService.class));
		BillingService.restorePurchases(getApplicationContext());

		// A restart after a language change comes straight from the unlocked settings screen.
		if (!getIntent().getBooleanExtra("extras_restart", false))
			LockLauncher.verifyPassword(this);
	}

	/** Every start of another screen, from here or from a fragment, passes through here. */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		// Set after the launch; onRestart reads the flag and clears it.
		disableCheckBackgroundTask = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For example, opening a screen from here sets the flag, so coming back asks nothing;
		// pressing Home and returning leaves it false, so the password is asked.
		boolean fromOwnScreen = disableCheckBackgroundTask;
		disableCheckBackgroundTask = false;
		if (!fromOwnScreen)
			LockLauncher.verifyPassword(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1002:
		case 1003:
			// Any result other than OK for these requests closes the main screen.
			if (resultCode != RESULT_OK)
				finish();
			break;
		case 114:
			// Rebuilds the options menu after request 114 returns.
			supportInvalidateOptionsMenu();
			break;
		case 10:
			// the hidden gallery's share chooser, started from this activity
			hiddenGalleryFragment.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button toggles the panel instead of navigating up.
			slideMenu.setVisibility(slideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (slideMenu.getVisibility() == View.VISIBLE) {
			slideMenu.setVisibility(View.GONE);
			return;
		}
		// The first back press only closes an open search.
		boolean closingSearch = appLockFragment.searchActive;
		// searchActive is read before handleBack, so the choice depends on the state at the moment
		// of the press.
		appLockFragment.handleBack();
		if (!closingSearch)
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the stored language again after a configuration change that this activity
		// handles itself.
		AppEnvironment.applyLocale(getApplicationContext());
	}
}
