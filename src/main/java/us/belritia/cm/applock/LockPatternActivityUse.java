/*
 * Extends the library pattern screen with this app's unlock behaviour: the locked app's icon and
 * fake cover in verify mode, a wallpaper editing mode under "extra_customize", and a
 * forgotten-password link. A verified pattern reaches onPatternVerified, which stores the unlocked
 * package and hands the rest to ClassicPasswordActivity.applyUnlock. onPause stores this app's own
 * package whenever the screen is left without an unlock. Results from the security question
 * (request 105) and the image picker (request 113) come back through onActivityResult.
 */
package us.belritia.cm.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.BitmapLoader;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/**
 * The app's pattern screen: what ClassicPasswordActivity does around an unlock (locked app's icon,
 * fake cover, relock, widget on/off, back, custom wallpaper, forgotten password).
 */
public class LockPatternActivityUse extends LockPatternActivity implements View.OnClickListener {

	/**
	 * From "extras_package_name" in verify mode; null when the extra is not given and in the other
	 * modes.
	 */
	private String lockedPackageName;
	/**
	 * Set on a verified pattern so that onPause, which follows finish, leaves the stored package
	 * alone.
	 */
	private boolean unlocked = false;
	private View backgroundView;
	private CheckBox customizeCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context c = getApplicationContext();
		// Called before the static AppDatabase queries below and in onClick.
		AppDatabase.getInstance(c);
		backgroundView = findViewById(R.id.alp_root);
		patternView.setTactileFeedbackEnabled(BooleanPrefs.getBoolean(c, "vibrate", false));
		if (getIntent().hasExtra("extra_customize")) {
			// Customize mode only previews the background: drawing is switched off, and a tap on
			// the background opens the image picker through onClick.
			patternView.setEnabled(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			customizeCheckBox = (CheckBox) findViewById(R.id.alp_customize_check);
			customizeCheckBox.setChecked(BooleanPrefs.getBoolean(c, "customWallpaper", false));
			findViewById(R.id.alp_customize).setVisibility(View.VISIBLE);
			findViewById(R.id.alp_customize).setOnClickListener(this);
			backgroundView.setOnClickListener(this);
		} else if (!isCreateMode()) {
			findViewById(R.id.alp_forgot).setVisibility(View.VISIBLE);
			findViewById(R.id.alp_forgot).setOnClickListener(this);
			lockedPackageName = getIntent().getStringExtra("extras_package_name");
			if (lockedPackageName != null) {
				try {
					final ImageView icon = (ImageView) findViewById(R.id.alp_app_icon);
					icon.setImageDrawable(getPackageManager().getApplicationIcon(lockedPackageName));
					icon.setVisibility(View.VISIBLE);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The fake cover is started on top of this screen, which stays underneath until
				// the cover is dismissed.
				if (BooleanPrefs.getBoolean(c, "fakecover", false) && AppDatabase.isFakeCoverApp(lockedPackageName)) {
					startActivity(new Intent(this, ActivityDialogFakeCover.class).putExtra("extras_package_name", lockedPackageName)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
				}
			}
		}
		showWallpaper();
	}

	/** The stored custom wallpaper as background when that setting is on, as the classic screen. */
	private void showWallpaper() {
		final String path = ClassicPasswordActivity.backgroundImagePath;
		Bitmap image = null;
		if (BooleanPrefs.getBoolean(getApplicationContext(), "customWallpaper", false) && new File(path).exists()) {
			final CMAppLockApplication app = (CMAppLockApplication) getApplication();
			image = app.getBitmapCache().get(path);
			// Decoded only on a cache miss, sampled to the screen size, and cached only when
			// decoding worked; the file path is the cache key.
			if (image == null && (image = BitmapLoader.decodeSampledBitmap(path, app.getScreenWidth(), app.getScreenHeight())) != null)
				app.getBitmapCache().put(path, image);
		}
		// A disabled setting, a missing file or a failed decode all give a transparent background.
		if (image == null)
			backgroundView.setBackgroundColor(Color.TRANSPARENT);
		else
			backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
	}

	@Override
	public void onClick(View v) {
		final Context c = getApplicationContext();
		if (v.getId() == R.id.alp_forgot) {
			// Without a stored security question there is no way to recover, so only a toast is
			// shown.
			if (AppDatabase.getProfileValue("key_question") != null)
				startActivityForResult(new Intent(this, ActivitySecurityQuestion.class).putExtra("extras_forget_password", false), 105);
			else
				Toast.makeText(getBaseContext(), getString(R.string.you_not_set_forget_password), Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.alp_customize) {
			// Toggles the stored flag and reads it back, so the checkbox shows what was saved.
			BooleanPrefs.putBoolean(c, "customWallpaper", !BooleanPrefs.getBoolean(c, "customWallpaper", false));
			customizeCheckBox.setChecked(BooleanPrefs.getBoolean(c, "customWallpaper", false));
			showWallpaper();
		} else {
			// Reached only from the background view, the third view that uses this listener.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 113);
		}
	}

	@Override
	protected void onPatternVerified() {
		// super calls finish(), which does not end this method, so the steps below still run.
		super.onPatternVerified();
		unlocked = true;
		final Context c = getApplicationContext();
		if (!TextUtils.isEmpty(lockedPackageName))
			SettingsStore.putString(c, "key_package_name", lockedPackageName);
		ClassicPasswordActivity.applyUnlock(this, lockedPackageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause before a successful unlock stores this app's package and "none" as the
		// component.
		if (!unlocked) {
			SettingsStore.putString(getApplicationContext(), "key_package_name", getPackageName());
			SettingsStore.putString(getApplicationContext(), "key_component_name", "none");
		}
	}

	@Override
	public void onBackPressed() {
		// Without "extra_accept_back", back goes Home and this screen stays in place, so the
		// locked app is not reached.
		if (getIntent().hasExtra("extra_accept_back"))
			finish();
		else
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the forgotten-password flow set a new password: the user is let through, as on the classic screen
		if (requestCode == 105 && resultCode == RESULT_OK) {
			// This path does not pass through onPatternVerified, so unlocked stays false and
			// onPause stores this app's package.
			setResult(RESULT_OK);
			finish();
		}
		if (requestCode == 113 && resultCode == RESULT_OK) {
			// The saved image is shown at once.
			ClassicPasswordActivity.saveBackgroundImage(this, data);
			showWallpaper();
		}
	}
}
