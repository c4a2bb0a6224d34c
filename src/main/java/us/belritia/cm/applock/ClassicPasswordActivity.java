/*
 * Shows a four-digit PIN keypad that does one of three things: it checks the entered PIN to unlock
 * a locked app, it creates a new PIN from two matching entries, or, with the "extra_customize"
 * extra, it lets the user pick and toggle a lock-screen wallpaper. Digit and delete taps in
 * onClick rebuild passwordInput and push it into the disabled passwordField. That field's
 * TextWatcher callback, onTextChanged, does all checking once four digits are present. A match
 * sets the result, finishes, and hands off to applyUnlock for the widget toggle or the relock
 * rule, while the unlocked flag stops onPause from overwriting the stored package. The wallpaper
 * is copied to backgroundImagePath and shared through the application's bitmap cache, keyed by
 * that path.
 */
package us.belritia.cm.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.BitmapLoader;
import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.media.Md5Util;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.IntSettingsPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cm.applock.service.WidgetReceiver;
import us.belritia.cm.applock.view.CircleButton;
import us.belritia.cm.applock.view.CircleButtonImage;
import us.belritia.cmapplock.R;

public class ClassicPasswordActivity extends Activity implements TextWatcher, View.OnClickListener, View.OnLongClickListener {

	private EditText passwordField;
	private LinearLayout customWallpaperLayout;
	/**
	 * Digits typed so far; every change is written into passwordField so that onTextChanged sees
	 * it, and it is reset to empty wherever the field is cleared.
	 */
	private String passwordInput = "";
	/**
	 * First of the two setup entries, compared with the second once confirmingPassword is true.
	 */
	private String firstPasswordEntry = "";
	private ImageView appIconView, passwordBox1, passwordBox2, passwordBox3, passwordBox4;
	private AppDatabase lockManager;
	/**
	 * Set once a PIN is accepted; onPause checks it so it does not overwrite the package name that
	 * the unlock stored.
	 */
	public boolean unlocked = false;
	/**
	 * Indexed by digit: entry i is the button with id buttonI, which the random-key shuffle
	 * relabels by position.
	 */
	private ArrayList<Button> digitButtons = new ArrayList<Button>();
	private CircleButton button0, button1, button2, button3, button4, button5, button6, button7, button8, button9; 
	private TextView warningText;
	private ImageView settingsIcon;
	private static PackageManager packageManager = null;	
	private String lockedPackageName = null;
	/**
	 * One file shared by the customize screen, which writes it, and the lock screens, which read
	 * it through the bitmap cache keyed by this same path.
	 */
	public static final String backgroundImagePath = Environment.getExternalStorageDirectory()+ File.separator +".CM Applock"+File.separator+"background.jpg";
	private View backgroundView;
	/**
	 * setupMode comes from the "create_password" extra and is cleared once a PIN is saved;
	 * confirmingPassword is true between the first and second setup entries.
	 */
	private boolean setupMode = false, confirmingPassword = false;
	private ArrayList<ImageView> passwordBoxes = new ArrayList<ImageView>();
	// Check box of the customize layout
	private CheckBox customizeCheckBox; 
	private CircleButtonImage deleteButton, okButton;
	private int failedAttempts = 0;
	@TargetApi(Build.VERSION_CODES.KITKAT)  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent status bar is requested only when the preference is on and the API level
		// has the flag.
		if(BooleanPrefs.getBoolean(getApplicationContext(), "key_is_transparent", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}		
		setContentView(R.layout.activity_classic_circle);
		packageManager = this.getPackageManager();
		lockManager = AppDatabase.getInstance(getApplicationContext());

		backgroundView = findViewById(R.id.background);
		settingsIcon = (ImageView) findViewById(R.id.imageSettings);
		passwordField = (EditText) findViewById(R.id.etextPass);
		warningText = (TextView) findViewById(R.id.textWarning);
		appIconView = (ImageView) findViewById(R.id.imageApp);

		// Without "extra_customize" the screen is a working keypad; the else branch instead shows
		// the wallpaper settings and wires no digit keys.
		if (!getIntent().hasExtra("extra_customize")) {
			settingsIcon.setOnClickListener(this);
			// The settings icon starts invisible and only shows the forgot-password image after a
			// wrong PIN, though it is clickable from the start.
			settingsIcon.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
			// Disabled so the soft keyboard cannot type into it; only the on-screen buttons change
			// its text.
			passwordField.setEnabled(false);
			passwordField.addTextChangedListener(this);
			button0 = (CircleButton) findViewById(R.id.button0);
			button1 = (CircleButton) findViewById(R.id.button1);
			button2 = (CircleButton) findViewById(R.id.button2);
			button3 = (CircleButton) findViewById(R.id.button3);
			button4 = (CircleButton) findViewById(R.id.button4);
			button5 = (CircleButton) findViewById(R.id.button5);
			button6 = (CircleButton) findViewById(R.id.button6);
			button7 = (CircleButton) findViewById(R.id.button7);
			button8 = (CircleButton) findViewById(R.id.button8);
			button9 = (CircleButton) findViewById(R.id.button9);
			
			digitButtons.add(button0);
			digitButtons.add(button1);
			digitButtons.add(button2);
			digitButtons.add(button3);
			digitButtons.add(button4);
			digitButtons.add(button5);
			digitButtons.add(button6);
			digitButtons.add(button7);
			digitButtons.add(button8);
			digitButtons.add(button9);

			passwordBox1 = (ImageView) findViewById(R.id.box1);
			passwordBox2 = (ImageView) findViewById(R.id.box2);
			passwordBox3 = (ImageView) findViewById(R.id.box3);
			passwordBox4 = (ImageView) findViewById(R.id.box4);			
			passwordBoxes.add(passwordBox1);
			passwordBoxes.add(passwordBox2);
			passwordBoxes.add(passwordBox3);
			passwordBoxes.add(passwordBox4);
			deleteButton = (CircleButtonImage) findViewById(R.id.buttonDel);		
			okButton = (CircleButtonImage) findViewById(R.id.buttonOK);

			// Holds 0 to 9 in order, the labels that are shuffled later when random keys are on.
			final List<Integer> digitsList = new ArrayList<Integer>();			
			for (int i = 0; i < digitButtons.size(); i++) {
				digitButtons.get(i).setOnClickListener(this);
				if (i >= 0 && i <= 9) {
					digitsList.add(i);
				}
			}
			deleteButton.setOnClickListener(this);
			deleteButton.setOnLongClickListener(this);
			okButton.setOnClickListener(this);

			Intent previousIntent = getIntent();

			if (previousIntent.getExtras() != null) {

				// "create_password" takes priority when both it and "extra_password" are present.
				if (previousIntent.hasExtra("create_password")) {
					setupMode = true;
					warningText.setText(getString(R.string.setup_password));
				}

				else if (previousIntent.hasExtra("extra_password")) {
					warningText.setText(getString(R.string.enter_password));

					if (previousIntent.hasExtra("extras_package_name")) {
						lockedPackageName = previousIntent.getExtras().getString("extras_package_name");
						try {
							// A missing package only leaves the icon unset; the lock still works.
							appIconView.setImageDrawable(packageManager.getApplicationIcon(lockedPackageName));
						} catch (final PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						// When fake cover is enabled and this package is marked for it, the fake
						// cover dialog is opened on top, carrying the same package name.
						if (BooleanPrefs.getBoolean(getApplicationContext(), "fakecover",false)&& lockManager.isFakeCoverApp(lockedPackageName)) {

							final Intent fakeCover = new Intent(this,ActivityDialogFakeCover.class);
							fakeCover.putExtra("extras_package_name",lockedPackageName);
							fakeCover.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);

							startActivity(fakeCover);
						}
					}

					// Shuffling changes only the labels; onClick appends each button's text, not
					// its id, so a press enters the digit shown. Example: if the shuffle yields
					// [3, 0, ...], the button with id button0 shows and enters 3.
					if (BooleanPrefs.getBoolean(getApplicationContext(),"randomKey",false)) {
						Collections.shuffle(digitsList);
						for (int q = 0; q < digitsList.size(); q++) {
							digitButtons.get(q).setText(digitsList.get(q).toString());
						}
					}
				}
			}

		} else {
			// Customize layout
			customizeCheckBox = (CheckBox) findViewById(R.id.checkCustomize);
			// Customize mode is fixed to portrait and hides the app icon and the settings icon,
			// which belong to the unlock flow.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			appIconView.setVisibility(View.GONE);
			settingsIcon.setVisibility(View.GONE);

			customWallpaperLayout = (LinearLayout) findViewById(R.id.linearCustomWall);
			customWallpaperLayout.setVisibility(View.VISIBLE);
			customizeCheckBox.setChecked(BooleanPrefs.getBoolean(getApplicationContext(),"customWallpaper",false));
			customWallpaperLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips the stored wallpaper flag, reads it back and mirrors it in the check
					// box. It then shows the cached or freshly decoded wallpaper, or a transparent
					// background when the flag is off or the image does not decode.
					BooleanPrefs.putBoolean(getApplicationContext(), "customWallpaper", !BooleanPrefs.getBoolean(getApplicationContext(), "customWallpaper", false));
					boolean customWallProperty=BooleanPrefs.getBoolean(getApplicationContext(), "customWallpaper", false);
					customizeCheckBox.setChecked(customWallProperty);
					if(!customWallProperty) {
						backgroundView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}else {
						Bitmap imageBitmap = ((CMAppLockApplication) getApplication()).getBitmapCache().get(backgroundImagePath);
						if(imageBitmap==null) {
							imageBitmap = BitmapLoader.decodeSampledBitmap(backgroundImagePath,((CMAppLockApplication) getApplication()).getScreenWidth(), ((CMAppLockApplication) getApplication()).getScreenHeight());
							if( imageBitmap != null) {
								((CMAppLockApplication) getApplication()).getBitmapCache().put(backgroundImagePath, imageBitmap);
							}
						}

						if(imageBitmap == null) {
							backgroundView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						}else { 
							backgroundView.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
						}
					}
				}
			});

			// Tapping the preview opens the gallery picker; the pick comes back in
			// onActivityResult under request 113.
			backgroundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent imagePicker =new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(imagePicker, 113);
				}
			});		
		}

		// Runs in both modes: the wallpaper is shown only when the flag is on and the file exists,
		// and the application's cached bitmap is preferred over decoding again at screen size.
		if ((BooleanPrefs.getBoolean(getApplicationContext(),"customWallpaper",false)) && (new File(backgroundImagePath).exists())) {

			Bitmap imageBitmap = ((CMAppLockApplication) getApplication()).getBitmapCache().get(backgroundImagePath);
			if(imageBitmap==null) {
				imageBitmap = BitmapLoader.decodeSampledBitmap(backgroundImagePath,((CMAppLockApplication) getApplication()).getScreenWidth(), ((CMAppLockApplication) getApplication()).getScreenHeight());
				((CMAppLockApplication) getApplication()).getBitmapCache().put(backgroundImagePath, imageBitmap);
			}
			backgroundView.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
		}else {
			backgroundView.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Zero animation ids suppress the transition when the lock screen leaves.
		overridePendingTransition(0, 0);
	}

	/**
	 * Selects the first length boxes and deselects the rest, so boxes 1 to 4 show how many digits
	 * are entered; a length above 4 matches no case and leaves the boxes as they are.
	 */
	private void updatePasswordBoxes(int length) {
		switch(length) {
		case 0: passwordBox1.setSelected(false);
		passwordBox2.setSelected(false);
		passwordBox3.setSelected(false);
		passwordBox4.setSelected(false);
		break;
		case 1: passwordBox1.setSelected(true);
		passwordBox2.setSelected(false);
		passwordBox3.setSelected(false);
		passwordBox4.setSelected(false);
		break;
		case 2: passwordBox1.setSelected(true);
		passwordBox2.setSelected(true);
		passwordBox3.setSelected(false);
		passwordBox4.setSelected(false);
		break;
		case 3: passwordBox1.setSelected(true);
		passwordBox2.setSelected(true);
		passwordBox3.setSelected(true);
		passwordBox4.setSelected(false);
		break;
		case 4: passwordBox1.setSelected(true);
		passwordBox2.setSelected(true);
		passwordBox3.setSelected(true);
		passwordBox4.setSelected(true);
		break;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's chosen locale, which a configuration change can reset.
		AppEnvironment.applyLocale(getApplicationContext());
	}

	@Override
	public void onClick(final View v) {

		// The flags ignore the system and view haptic settings, so feedback follows only this
		// app's vibrate preference.
		if(BooleanPrefs.getBoolean(getApplicationContext(),"vibrate",false)) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING|HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);					
		}

		switch (v.getId()) {

		case R.id.buttonOK:

			// OK never submits a PIN, since checking happens automatically at four digits; it only
			// leaves. In setup, or with "extra_accept_back", it finishes; otherwise it opens the
			// home screen without finishing this activity.
			if (setupMode) {
				finish();
			} else if (getIntent().hasExtra("extra_accept_back")) {
				finish();
			} else {
				Intent startHomescreen = new Intent();
				startHomescreen.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
				startHomescreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(startHomescreen);
			}

			break;

		case R.id.buttonDel:

			// Removing the last digit rewrites the field, and onTextChanged then sees a count
			// below 4 and only updates the boxes.
			if (passwordInput.length() > 0) {
				passwordInput = passwordInput.substring(0, passwordInput.length() - 1);
				passwordField.setText(passwordInput);
				passwordField.setSelection(passwordInput.length());
			}
			break;

		case R.id.button0:

			// Each digit case appends the button's current label, which may be shuffled, then
			// moves the cursor to the end.
			passwordInput += button0.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button1:

			passwordInput += button1.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button2:

			passwordInput += button2.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button3:

			passwordInput += button3.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button4:

			passwordInput += button4.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button5:

			passwordInput += button5.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button6:

			passwordInput += button6.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button7:

			passwordInput += button7.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button8:

			passwordInput += button8.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.button9:

			passwordInput += button9.getText().toString();
			passwordField.setText(passwordInput);
			passwordField.setSelection(passwordInput.length());
			break;

		case R.id.imageSettings:

			// Recovery through the security question is offered only when a question is stored; a
			// RESULT_OK from it under request 105 finishes this screen as unlocked.
			final String question = lockManager.getProfileValue("key_question");

			if (question != null) {
				final Intent securityQuestion = new Intent(this, ActivitySecurityQuestion.class);
				securityQuestion.putExtra("extras_forget_password", false);
				startActivityForResult(securityQuestion, 105);

			} else {
				Toast.makeText(getBaseContext(),getString(R.string.you_not_set_forget_password),Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Until a PIN is accepted, the stored package is this app's own, with component "none";
		// after acceptance the unlock branch has already stored the unlocked package, and it is
		// kept.
		if (!unlocked) {
			SettingsStore.putString(getApplicationContext(),"key_package_name", getPackageName());
			SettingsStore.putString(getApplicationContext(), "key_component_name", "none");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Outside setup, Back behaves like OK: it finishes only when the caller allows it, and
		// otherwise goes home. Returning true consumes the key, so the default back handling does
		// not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getIntent().hasExtra("extra_accept_back")) {
				finish();
			} else {
				Intent startHomescreen = new Intent();
				startHomescreen.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
				startHomescreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(startHomescreen);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Because the digit handlers replace the whole text, count here is the new full length:
		// typing the fourth digit of 1234 arrives with start 0, before 3 and count 4. The
		// setText("") calls below re-enter this method with count 0, which only resets the boxes.
		if (!setupMode) {

			final String currentPassword = SettingsStore.getString(getApplicationContext(),"keyPassword", null);
			if (count == 4) {
				// Accepted when the MD5 of the four digits equals the stored keyPassword hash, or
				// when time PIN is on and the entry matches currentTimeAsPin (type 1) or its
				// reverse (type 2); any other type never matches by time. Example: at 14:05 on a
				// 12-hour clock, type 1 expects 0205 and type 2 expects 5020.
				if (Md5Util.md5(s.toString()).equals(currentPassword)||
						// time PIN: current time, or its reverse
						(((BooleanPrefs.getBoolean(getApplicationContext(),"timePin",false)?(
								(IntSettingsPrefs.getInt(getApplicationContext(), "timePinType", 1)==1?(s.toString()).equals(currentTimeAsPin()):(IntSettingsPrefs.getInt(getApplicationContext(), "timePinType", 1)==2?
										(s.toString()).equals(new StringBuilder(currentTimeAsPin()).reverse().toString()):false)))
								:false)))
										){
					// finish only queues the close; the steps below still run before the activity
					// goes away.
					setResult(RESULT_OK);
					finish();

					unlocked = true;

					if (unlocked) {
						try {
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							// On KitKat and older, the package is read from the second running
							// task, the one behind this screen; newer versions use the package
							// passed in the intent. Any failure, such as fewer than two tasks, is
							// ignored and the stored package is left as it was.
							String unlockedPackage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? am.getRunningTasks(2).get(1).topActivity.getPackageName() : lockedPackageName;
							if (!TextUtils.isEmpty(unlockedPackage))
								SettingsStore.putString(getApplicationContext(),"key_package_name", unlockedPackage);
						} catch (Exception e){
							
						}
					}

					applyUnlock(this, lockedPackageName);
					failedAttempts = 0;
				} else if ((!setupMode)) {
					// A wrong four-digit PIN clears the entry, shows the animated wrong-password
					// warning and switches the settings icon to the forgot-password image so
					// recovery can be reached.
					failedAttempts++;
					updatePasswordBoxes(passwordField.getText().toString().length());
					passwordField.setText("");
					passwordInput = "";
					warningText.setText(getString(R.string.wrong_pass));
					warningText.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));	
					settingsIcon.setImageResource(R.drawable.ic_forget_pass);
				}

			} else if (count >4) {
				// A change of more than four characters is rejected the same way as a wrong PIN.
				failedAttempts++;
				updatePasswordBoxes(passwordField.getText().toString().length());
				passwordField.setText("");
				passwordInput = "";
				warningText.setText(getString(R.string.wrong_pass));
				warningText.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));	
				settingsIcon.setImageResource(R.drawable.ic_forget_pass);
			}

		} else {

			// Setup takes two entries: the first is kept in firstPasswordEntry and the field is
			// cleared for the retype, which must then equal it.
			if (count == 4) {
				if (!confirmingPassword) {
					firstPasswordEntry = passwordInput;
					warningText.setText(getString(R.string.re_type_password));
					warningText.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));	
					passwordInput = "";
					passwordField.setText("");
					confirmingPassword = true;
				} else {
					if (s.toString().equals(firstPasswordEntry)) {
						setResult(RESULT_OK);
						finish();

						// Only the MD5 hash is stored, under keyPassword, the same key and hashing
						// the unlock check compares against; passwordInput still equals s here.
						SettingsStore.putString(getApplicationContext(),"keyPassword", Md5Util.md5(passwordInput));
						setupMode = false;
					} else {
						// the two entries differ: the creation starts again
						passwordInput = "";
						passwordField.setText("");
						warningText.setText(getString(R.string.setup_password));
					}

					// Reset after either outcome, so a mismatch starts over from the first entry.
					confirmingPassword = false;
				}
			} else if (count > 4) {
				passwordField.setText("");
				passwordInput = "";
				warningText.setText(getString(R.string.wrong_pass));
				warningText.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));	
			}
		}
		// Runs after every change, including the nested clear, so the boxes end up matching the
		// field's length.
		updatePasswordBoxes(passwordField.getText().toString().length());
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onLongClick(View v) {

		// A long press on delete clears the whole entry; returning false leaves the long press
		// unconsumed.
		passwordField.setText(null);
		passwordInput = "";

		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 105 is the security question; only RESULT_OK unlocks, and other results leave
		// the lock screen open.
		if (requestCode == 105) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
		// 113: the picked wallpaper is copied to backgroundImagePath, which the lock screens show.
		if (requestCode == 113 && resultCode == RESULT_OK) {
			Bitmap imageBitmap = saveBackgroundImage(this, data);
			// The new wallpaper is shown at once only if it decoded and the wallpaper flag is on;
			// otherwise it is just saved.
			if (imageBitmap != null && BooleanPrefs.getBoolean(getApplicationContext(), "customWallpaper", false))
				backgroundView.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
		}
	}

	/** What an unlock does beyond the result: the widget's on/off, or the relock rule for a locked app. */
	static void applyUnlock(Activity activity, String lockedPackageName) {
		// With "extras_widget_on_off", the unlock only changes the lock's on/off state. The flag,
		// which defaults to on, is flipped and the service alarm is scheduled or cancelled to
		// match. Then every WidgetReceiver widget, plus the service and notification receivers, is
		// told to refresh.
		if (activity.getIntent().hasExtra("extras_widget_on_off")) {
			BooleanPrefs.putBoolean(activity.getApplicationContext(), "enableCMAppLock", !BooleanPrefs.getBoolean(activity.getApplicationContext(), "enableCMAppLock", true));
			if (BooleanPrefs.getBoolean(activity.getApplicationContext(),"enableCMAppLock",true)) {
				MediaActions.scheduleServiceAlarm(activity.getApplicationContext());
			} else {
				MediaActions.cancelServiceAlarm(activity.getApplicationContext());
			}

			final int[] ids = AppWidgetManager.getInstance(activity.getApplicationContext()).getAppWidgetIds(new ComponentName(activity.getApplicationContext(),WidgetReceiver.class));
			final Intent appIntent = new Intent(activity,WidgetReceiver.class);
			appIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			activity.sendBroadcast(appIntent);

			Intent serviceOnOff = new Intent();
			serviceOnOff.setAction("action_on_off_service_from_widget");
			activity.sendBroadcast(serviceOnOff);

			Intent notificationOnOff = new Intent();
			notificationOnOff.setAction("action_start_stop_notification");
			activity.sendBroadcast(notificationOnOff);

		} else if (!TextUtils.isEmpty(lockedPackageName)) {
			// For a locked package, relock decides what follows the unlock: "0" changes nothing,
			// "1" turns enableProtect off with no timer, and "2" to "7" turn it off and schedule a
			// relock after the delay. For example, "4" gives 120 * 1000 = 120000 ms, and an
			// unknown value turns protection off and schedules with 0 ms.
			final String relockTime = SettingsStore.getString(activity.getApplicationContext(),"relock", "0");
			int millis = 0;

			if (relockTime.equals("0")) {
				// nothing to change
			} else if (relockTime.equals("1")) {
				BooleanPrefs.putBoolean(activity.getApplicationContext(),"enableProtect", false);
			} else {
				BooleanPrefs.putBoolean(activity.getApplicationContext(),"enableProtect", false);

				if (relockTime.equals("2")) {
					// 30 sec
					millis = 30 * 1000;
				} else if (relockTime.equals("3")) {
					// 1 min
					millis = 60 * 1000;
				} else if (relockTime.equals("4")) {
					// 2 min
					millis = 120 * 1000;
				} else if (relockTime.equals("5")) {
					// 5 min
					millis = 300 * 1000;
				} else if (relockTime.equals("6")) {
					// 10 min
					millis = 600 * 1000;
				} else if (relockTime.equals("7")) {
					// 30 min
					millis = 30 * 60 * 1000;
				}

				MediaActions.scheduleRelock(activity.getApplicationContext(),millis);
			}
		}
	}

	/** Copies the image picked for request 113 to backgroundImagePath and caches it; null, and no file kept, when it does not decode. */
	static Bitmap saveBackgroundImage(Activity activity, Intent data) {
		if (data == null || data.getData() == null)
			return null;
		try {
			File file = new File(backgroundImagePath);
			// Creates the folder if needed; the picked content is then copied byte for byte in 1
			// KB chunks until read returns no more data.
			file.getParentFile().mkdirs();
			InputStream in = activity.getContentResolver().openInputStream(data.getData());
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			in.close();
			out.close();
			CMAppLockApplication app = (CMAppLockApplication) activity.getApplication();
			// Decoded at screen size for display; a file that does not decode is deleted, and any
			// resolver or IO error returns null.
			Bitmap imageBitmap = BitmapLoader.decodeSampledBitmap(backgroundImagePath, app.getScreenWidth(), app.getScreenHeight());
			if (imageBitmap != null)
				app.getBitmapCache().put(backgroundImagePath, imageBitmap);
			else
				file.delete();
			return imageBitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an HHMM string from the current local time, following the device's 12- or 24-hour
	 * setting.
	 */
	private String currentTimeAsPin() {
		long now = System.currentTimeMillis();
		Time time = new Time(now);

		String hour = String.valueOf(time.getHours());
		String minute = String.valueOf(time.getMinutes());

		// In 12-hour mode, hours 13 to 23 drop 12 and midnight becomes 12, so 00:07 gives 1207 and
		// 21:30 gives 0930; noon stays 12.
		if (!DateFormat.is24HourFormat(getApplicationContext())) {
			if (Integer.parseInt(hour) > 12) {
				hour = String.valueOf(Integer.parseInt(hour) - 12);
				if (hour.length() == 1) {
					hour = "0" + hour;
				}
			} else if (Integer.parseInt(hour) == 0) {
				hour = "12";
			}
		}

		// Both parts are padded to two digits, so 9:05 in 24-hour mode becomes 0905 and the result
		// is always four characters.
		if (hour.length() == 1) {
			hour = "0" + hour;
		}

		if (minute.length() == 1) {
			minute = "0" + minute;
		}

		return String.valueOf(new StringBuilder(hour).append(minute));
	}	
}
