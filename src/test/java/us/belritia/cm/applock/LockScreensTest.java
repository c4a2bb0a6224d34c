/*
 * Exercises the app's lock screens end to end under Robolectric: the first-run welcome and
 * security question, the library's pattern screen, the PIN screen, unlocking locked apps with
 * relock alarms, forgot-password resets and wallpaper customizing. Each test seeds preferences and
 * the profile database, opens activities through open(), drives them by clicking views or
 * dispatching touch events, and reads back stored values, toasts and result codes. When one screen
 * starts another for a result, the test opens the captured intent itself and hands the child's
 * result back to the caller with receiveResult. The helpers stored, storedQuestion, typePin and
 * draw set up a known password (PIN 1234 or pattern Z) and a known question (index 2, answer
 * Paris) and then enter input.
 */
package us.belritia.cm.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.settings.SettingsBase;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.Md5Util;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.IntSettingsPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

/** First run, the PIN and pattern lock screens, unlocking, forgot password, customizing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreensTest {
	/**
	 * Keypad button ids in digit order 0 to 9. typePin searches them by label rather than by
	 * index, because random keys can give a button a label other than its own digit.
	 */
	private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
	/**
	 * Two four-cell patterns on the 3x3 grid, with cells numbered row by row from 0. Z runs along
	 * the top row and then down to the middle right; L runs down the left column and then to the
	 * bottom middle. Both meet the four-dot minimum, and because they differ one can serve as the
	 * wrong answer for the other.
	 */
	private static final int[] Z = { 0, 1, 2, 5 }, L = { 0, 3, 6, 7 };
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshDatabase() {
		// Clears the static singleton so that the next getInstance call builds a database for this
		// test's application instead of reusing the instance left by an earlier test.
		AppDatabase.instance = null;
	}

	/**
	 * Runs the activity through setup (create, start, resume) and makes it visible so its views
	 * get laid out with real sizes, which draw needs for its coordinates. Idling the main looper
	 * afterwards runs any posted work before the test inspects the screen.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T a = Robolectric.buildActivity(type, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static Activity open(Intent intent) throws Exception {
		// Opens the activity an intent names by loading its component class, so the intent must
		// carry an explicit component.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Taps the digit buttons by their labels. */
	private static void typePin(Activity a, String pin) {
		// For each character, clicks the first button whose label equals it. A character that
		// matches no label is passed over without a click.
		for (char c : pin.toCharArray())
			for (int id : DIGITS)
				if (((Button) a.findViewById(id)).getText().toString().equals(String.valueOf(c))) {
					a.findViewById(id).performClick();
					break;
				}
	}

	/** Drags through the centres of the given cells (0 to 8, row by row), then lifts unless {@code lift} is false. */
	private static void draw(Activity a, boolean lift, int... cells) {
		View v = a.findViewById(R.id.alp_pattern);
		long t = SystemClock.uptimeMillis();
		// With lift set the loop runs one extra step: at i == cells.length, Math.min reuses the
		// last cell and the action becomes ACTION_UP. For Z with lift the events are DOWN at 0,
		// MOVE at 1, MOVE at 2, MOVE at 5, then UP at 5. Without lift the path stays drawn and
		// unfinished.
		for (int i = 0; i < cells.length + (lift ? 1 : 0); i++) {
			int c = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < cells.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// Column c % 3 and row c / 3 each map to (2k + 1) / 6 of the view's size, which is the
			// centre of that cell. For cell 5 (column 2, row 1) the point is 5/6 of the width and
			// 3/6 of the height. All events share the down time and event time t.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() * (c % 3 * 2 + 1) / 6f, v.getHeight() * (c / 3 * 2 + 1) / 6f, 0));
		}
	}

	/**
	 * Hashes a cell list through the library's own patternToSha1 so expected values can be
	 * compared as strings with stored or returned patterns. The ints are boxed first because that
	 * method takes a List of Integer.
	 */
	private static String sha1(int... cells) {
		Integer[] boxed = new Integer[cells.length];
		for (int i = 0; i < cells.length; i++)
			boxed[i] = cells[i];
		return new String(LockPatternActivity.patternToSha1(Arrays.asList(boxed)));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ClassicPasswordActivity pinLock() {
		// The extra_password flag opens the PIN screen in the mode that checks the stored PIN, as
		// opposed to the creation flow the welcome screen starts.
		return open(ClassicPasswordActivity.class, new Intent().putExtra("extra_password", true));
	}

	private static boolean unlocked(Activity a) {
		// A screen counts as unlocked only if it is finishing and its result code is RESULT_OK. A
		// cancelled screen, or one still open, does not count.
		return a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_OK;
	}

	/** A stored password of the given type (0 pattern Z, 1 PIN 1234), past the first run. */
	private void stored(int type) {
		// Clearing key_wellcome skips the first run. unlockType is "0" for pattern and "1" for
		// PIN. A pattern is stored as its SHA-1 string and a PIN as the MD5 of its digits, the
		// same forms the creation screens are shown to write.
		BooleanPrefs.putBoolean(app, "key_wellcome", false);
		SettingsStore.putString(app, "unlockType", String.valueOf(type));
		SettingsStore.putString(app, "keyPassword", type == 0 ? sha1(Z) : Md5Util.md5("1234"));
	}

	private void storedQuestion() {
		// Opens the database for this application before the static profile writes, since
		// freshDatabase cleared the instance.
		AppDatabase.getInstance(app);
		// Question index 2 with the MD5 of "Paris". The forgot-password tests answer index 2 with
		// Paris to pass, or with Rome to fail.
		AppDatabase.putProfile("key_question", "2");
		AppDatabase.putProfile("key_answer", Md5Util.md5("Paris"));
	}

	private static void answer(Activity question, int index, String answer) {
		((Spinner) question.findViewById(R.id.spinner)).setSelection(index);
		// Idles the looper so the spinner's selection is handled before the answer is typed and
		// Save is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) question.findViewById(R.id.etextAnswer)).setText(answer);
		question.findViewById(R.id.btnSave).performClick();
	}

	// Job 1: first run.

	@Test
	public void firstRunWithPinStoresItAndTheSecurityQuestion() throws Exception {
		// On a first run the main screen starts the welcome screen, which is then opened from the
		// captured intent.
		Activity main = open(ActivityMain.class, new Intent());
		Activity welcome = open(shadowOf(main).getNextStartedActivity());
		welcome.findViewById(R.id.btnClassic).performClick();
		IntentForResult create = shadowOf(welcome).getNextStartedActivityForResult();
		// Request code 1001 marks PIN creation; the pattern path below uses 1000.
		assertEquals(1001, create.requestCode);
		Activity pin = open(create.intent);
		typePin(pin, "1111");
		// Two entries that differ, 1111 and 2222, reset creation to its first prompt and clear the
		// entry box.
		typePin(pin, "2222");
		// a second entry that differs starts the creation again
		assertEquals(app.getString(R.string.setup_password), text(pin, R.id.textWarning));
		assertEquals("", text(pin, R.id.etextPass));
		typePin(pin, "2580");
		assertEquals(app.getString(R.string.re_type_password), text(pin, R.id.textWarning));
		typePin(pin, "2580");
		assertTrue(unlocked(pin));
		// The PIN screen itself stores the MD5 of the confirmed PIN before the welcome screen sees
		// any result.
		assertEquals(Md5Util.md5("2580"), SettingsStore.getString(app, "keyPassword", null));

		// Robolectric does not pass a finished activity's result back on its own, so the test
		// delivers it to the welcome screen here.
		shadowOf(welcome).receiveResult(create.intent, Activity.RESULT_OK, null);
		// The welcome screen records type 1 and clears the first-run flag only on this RESULT_OK.
		// It then finishes and starts the question screen.
		assertEquals("1", SettingsStore.getString(app, "unlockType", null));
		assertFalse(BooleanPrefs.getBoolean(app, "key_wellcome", true));
		assertTrue(welcome.isFinishing());
		Activity question = open(shadowOf(welcome).getNextStartedActivity());
		// Picks question 3 and saves; only the MD5 of the answer is kept.
		answer(question, 3, "Pizza");
		assertEquals(Md5Util.md5("Pizza"), AppDatabase.getProfileValue("key_answer"));
		assertEquals("3", AppDatabase.getProfileValue("key_question"));
		assertTrue(question.isFinishing());
	}

	@Test
	public void firstRunWithPatternStoresTheReturnedPatternAndMaySkipTheQuestion() throws Exception {
		Activity welcome = open(WelcomeActivity.class, new Intent());
		welcome.findViewById(R.id.btnPattern).performClick();
		IntentForResult create = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(1000, create.requestCode);
		assertEquals(LockPatternActivity.ACTION_SET_PASSWORD, create.intent.getAction());
		Activity pattern = open(create.intent);
		draw(pattern, true, L);
		// The first drawing sets the pattern and the second confirms it. After that the screen
		// finishes with RESULT_OK.
		draw(pattern, true, L);
		assertTrue(unlocked(pattern));
		// The new pattern comes back as the char array of its SHA-1 string under EXTRA_PATTERN,
		// and the welcome screen stores it unchanged as keyPassword.
		assertEquals(sha1(L), new String(shadowOf(pattern).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));

		shadowOf(welcome).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(pattern).getResultIntent());
		assertEquals(sha1(L), SettingsStore.getString(app, "keyPassword", null));
		assertEquals("0", SettingsStore.getString(app, "unlockType", null));
		assertFalse(BooleanPrefs.getBoolean(app, "key_wellcome", true));
		Activity question = open(shadowOf(welcome).getNextStartedActivity());
		// Skipping finishes the question screen without writing a question.
		question.findViewById(R.id.btnSkip).performClick();
		assertTrue(question.isFinishing());
		assertNull(AppDatabase.getProfileValue("key_question"));
	}

	@Test
	public void goingBackFromTheFirstPasswordAsksForOne() throws Exception {
		Activity welcome = open(WelcomeActivity.class, new Intent());
		welcome.findViewById(R.id.btnClassic).performClick();
		IntentForResult create = shadowOf(welcome).getNextStartedActivityForResult();
		Activity pin = open(create.intent);
		// Back on the creation screen ends it without RESULT_OK.
		pin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pin.isFinishing());
		// The PIN screen's own result code is forwarded, so the welcome screen reacts to whatever
		// that screen set.
		shadowOf(welcome).receiveResult(create.intent, shadowOf(pin).getResultCode(), null);
		assertEquals(app.getString(R.string.please_setup_password), ShadowToast.getTextOfLatestToast());
		assertFalse(welcome.isFinishing());
		// The first-run flag stays true and the welcome screen stays open, so the user is asked
		// again.
		assertTrue(BooleanPrefs.getBoolean(app, "key_wellcome", true));
	}

	@Test
	public void securityQuestionNeedsAQuestionAndAnAnswerAndUpdatesAStoredOne() throws Exception {
		Activity question = open(ActivitySecurityQuestion.class, new Intent());
		// Index 0 is refused with a toast, as if no question had been chosen. An empty answer is
		// refused next, and nothing is stored for either.
		answer(question, 0, "Rex");
		assertEquals(app.getString(R.string.please_select_a_question), ShadowToast.getTextOfLatestToast());
		answer(question, 1, "");
		assertEquals(app.getString(R.string.please_enter_an_answer), ShadowToast.getTextOfLatestToast());
		assertFalse(question.isFinishing());
		assertNull(AppDatabase.getProfileValue("key_question"));
		answer(question, 1, "Rex");
		// A second screen opened with extras_change_security_question replaces the stored question
		// and answer with index 4 and the hash of Oak.
		answer(open(ActivitySecurityQuestion.class, new Intent().putExtra("extras_change_security_question", true)), 4, "Oak");
		assertEquals(Md5Util.md5("Oak"), AppDatabase.getProfileValue("key_answer"));
		assertEquals("4", AppDatabase.getProfileValue("key_question"));
	}

	// Job 2: the pattern lock screen of the library.

	@Test
	public void patternScreenCreatesThenVerifiesAPattern() throws Exception {
		Activity create = open(LockPatternActivity.class, new Intent(LockPatternActivity.ACTION_SET_PASSWORD));
		draw(create, true, Z);
		assertEquals(app.getString(R.string.alp_msg_redraw_to_confirm), text(create, R.id.alp_message));
		draw(create, true, Z);
		assertTrue(unlocked(create));
		char[] pattern = shadowOf(create).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);

		// Verification takes the expected hash as PASSWORD_EXTRA, here the char array the creation
		// run returned.
		Activity verify = open(LockPatternActivity.class, new Intent(LockPatternActivity.ACTION_VERIFY).putExtra(LockPatternActivity.PASSWORD_EXTRA, pattern));
		draw(verify, true, Z);
		assertTrue(unlocked(verify));
	}

	@Test
	public void patternCreateRefusesTooFewDotsAndADifferentSecondDrawing() throws Exception {
		Activity create = open(LockPatternActivity.class, new Intent(LockPatternActivity.ACTION_SET_PASSWORD));
		// Three dots are refused with the minimum-dots message, which is formatted with 4.
		draw(create, true, 0, 1, 2);
		assertEquals(app.getString(R.string.alp_msg_connect_min_dots, 4), text(create, R.id.alp_message));
		draw(create, true, Z);
		// Once Z has been accepted as the first drawing, L differs and creation starts over. The
		// next L is then taken as a new first drawing and the screen asks to redraw it, so nothing
		// finishes.
		draw(create, true, L);
		assertEquals(app.getString(R.string.alp_msg_patterns_differ), text(create, R.id.alp_message));
		draw(create, true, L);
		assertEquals(app.getString(R.string.alp_msg_redraw_to_confirm), text(create, R.id.alp_message));
		assertFalse(create.isFinishing());
	}

	@Test
	public void wrongPatternsAreCountedUpToMaxRetryAndThenTheScreenEndsLocked() throws Exception {
		// The retry limit of 2 is written to the library's preferences before the screen opens, so
		// the screen uses it from the start.
		SettingsBase.getPrefs(app).edit().putInt(app.getString(R.string.alp_pkey_display_max_retry), 2).commit();
		Activity verify = open(LockPatternActivity.class, new Intent(LockPatternActivity.ACTION_VERIFY)
				.putExtra(LockPatternActivity.PASSWORD_EXTRA, sha1(Z).toCharArray()));
		draw(verify, true, L);
		assertEquals(app.getString(R.string.alp_msg_wrong_pattern), text(verify, R.id.alp_message));
		assertFalse(verify.isFinishing());
		draw(verify, true, L);
		// The second wrong drawing reaches the limit, and the screen ends with RESULT_CANCELED.
		assertTrue(verify.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
		draw(verify, true, Z);
		// A correct drawing after the screen has ended leaves the cancelled result unchanged.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
	}

	@Test
	public void invisibleModeHidesTheDrawnPath() throws Exception {
		// Slot 0 holds the pixel from the visible run and slot 1 the pixel from the invisible run.
		int[] colours = new int[2];
		for (int i = 0; i < 2; i++) {
			Activity verify = open(LockPatternActivity.class, new Intent(LockPatternActivity.ACTION_VERIFY)
					.putExtra(LockPatternActivity.INVISIBLE_MODE_EXTRA, i == 1));
			// The drawing is not lifted, so the path is still on screen when the view is rendered
			// into the bitmap.
			draw(verify, false, Z);
			View v = verify.findViewById(R.id.alp_pattern);
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			// halfway between the first two dots, on the path
			colours[i] = b.getPixel(v.getWidth() / 3, v.getHeight() / 6);
		}
		// The visible run must show this exact colour on the path. The invisible run only needs a
		// different colour, because the test does not fix what lies beneath the path.
		assertEquals(0xFF33B5E5, colours[0]);
		assertFalse(colours[1] == 0xFF33B5E5);
	}

	// Job 3: unlocking.

	@Test
	public void theMainScreenIsUnlockedWithTheStoredPinOrPattern() throws Exception {
		stored(1);
		Activity main = open(MainActivity.class, new Intent());
		IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		// 1003 is the main screen's PIN check; the pattern check below comes back with 1002.
		assertEquals(1003, ask.requestCode);
		Activity pin = open(ask.intent);
		// Saves a screenshot into target for looking at by eye; nothing is asserted on it.
		StartApp.writePng(pin, new File("target/i3-pin.png"));
		typePin(pin, "1234");
		assertTrue(unlocked(pin));
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
		// RESULT_OK from the lock screen keeps the main screen open.
		assertFalse(main.isFinishing());

		stored(0);
		main = open(MainActivity.class, new Intent());
		ask = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1002, ask.requestCode);
		Activity pattern = open(ask.intent);
		// The first drawing is left unlifted so the screenshot catches the path mid-gesture. The
		// next draw starts with ACTION_DOWN, beginning a fresh gesture that completes Z.
		draw(pattern, false, Z);
		StartApp.writePng(pattern, new File("target/i3-pattern.png"));
		draw(pattern, true, Z);
		assertTrue(unlocked(pattern));
	}

	@Test
	public void aWrongPinClearsTheBoxesAndOffersTheForgotIcon() throws Exception {
		stored(1);
		Activity main = open(MainActivity.class, new Intent());
		IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		Activity pin = open(ask.intent);
		// Each typed digit selects the next box, so after three digits box 3 is selected. The
		// fourth digit completes the PIN and starts the check.
		typePin(pin, "123");
		assertTrue(pin.findViewById(R.id.box3).isSelected());
		typePin(pin, "5");
		assertFalse(pin.isFinishing());
		assertEquals(app.getString(R.string.wrong_pass), text(pin, R.id.textWarning));
		assertEquals("", text(pin, R.id.etextPass));
		for (int box : new int[] { R.id.box1, R.id.box2, R.id.box3, R.id.box4 })
			assertFalse(pin.findViewById(box).isSelected());
		Drawable icon = ((ImageView) pin.findViewById(R.id.imageSettings)).getDrawable();
		// The drawables are compared by constant state, because each load of a resource returns a
		// new Drawable instance.
		assertEquals(app.getDrawable(R.drawable.ic_forget_pass).getConstantState(), icon.getConstantState());
		// the main screen closes when the lock screen is left without the password
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void randomKeysShuffleTheLabelsAndTheTypedDigitsFollowThem() throws Exception {
		stored(1);
		// randomKey shuffles the keypad labels when the screen is built.
		BooleanPrefs.putBoolean(app, "randomKey", true);
		Activity pin = pinLock();
		StringBuilder labels = new StringBuilder();
		for (int id : DIGITS)
			labels.append(((Button) pin.findViewById(id)).getText());
		char[] sorted = labels.toString().toCharArray();
		Arrays.sort(sorted);
		// Sorted, the labels must be exactly the ten digits, so the shuffle is a permutation with
		// no repeats or gaps.
		assertEquals("0123456789", new String(sorted));
		assertFalse("0123456789".equals(labels.toString()));
		typePin(pin, "1234");
		// typePin finds digits by label, so PIN 1234 still unlocks under the shuffled layout.
		assertTrue(unlocked(pin));
	}

	@Test
	public void timePinAcceptsTheTimeOrItsReverse() throws Exception {
		stored(1);
		// With timePin on, the expected PIN is the current time in HHmm form, not the stored 1234.
		BooleanPrefs.putBoolean(app, "timePin", true);
		// Forcing 24-hour time makes the screen's time match HHmm. At 14:05, type 1 expects 1405
		// and type 2 expects the reverse, 5041.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		for (int type = 1; type <= 2; type++) {
			IntSettingsPrefs.putInt(app, "timePinType", type);
			Activity pin = pinLock();
			// Waits out the last two seconds of a minute so the minute cannot change between
			// building the PIN here and the screen checking it.
			while (System.currentTimeMillis() % 60000 > 58000)
				Thread.sleep(200);
			String now = new SimpleDateFormat("HHmm").format(new Date());
			typePin(pin, type == 1 ? now : new StringBuilder(now).reverse().toString());
			assertTrue("type " + type, unlocked(pin));
		}
	}

	/** Counts the haptic feedback asked with flags, which Robolectric's own view shadow does not record. */
	@Implements(View.class)
	public static class HapticView extends ShadowView {
		/**
		 * Static because Robolectric creates a shadow for each view, and the count must add up
		 * across all views. The test resets it before use.
		 */
		static int felt;

		@Implementation
		protected boolean performHapticFeedback(int type, int flags) {
			// Counts every call that passes flags, whatever the feedback type.
			felt++;
			return true;
		}
	}

	@Test
	@Config(shadows = HapticView.class)
	public void vibrateGivesHapticFeedbackOnKeysAndDots() throws Exception {
		stored(1);
		ClassicPasswordActivity pin = pinLock();
		// An array so the anonymous view can write to it. -1 means no feedback was requested.
		final int[] felt = { -1 };
		// Its override records the feedback type asked of it when it is passed to onClick.
		View key = new View(pin) {
			@Override
			public boolean performHapticFeedback(int type, int flags) {
				felt[0] = type;
				return true;
			}
		};
		pin.onClick(key);
		// With vibrate off, a key press asks for no feedback.
		assertEquals(-1, felt[0]);
		BooleanPrefs.putBoolean(app, "vibrate", true);
		pin.onClick(key);
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, felt[0]);

		HapticView.felt = 0;
		draw(open(LockPatternActivityUse.class, new Intent(LockPatternActivity.ACTION_VERIFY)), false, Z);
		// With vibrate on, the pattern screen asks for feedback once for each dot reached, so Z
		// gives 4.
		assertEquals(Z.length, HapticView.felt);
		BooleanPrefs.putBoolean(app, "vibrate", false);
		draw(open(LockPatternActivityUse.class, new Intent(LockPatternActivity.ACTION_VERIFY)), false, Z);
		// With vibrate off, a second drawing adds nothing to the count.
		assertEquals(Z.length, HapticView.felt);
	}

	@Test
	public void unlockingALockedAppShowsItsIconAndAppliesRelock() throws Exception {
		// Expected relock delays in seconds, indexed by the relock setting. Settings 0 and 1
		// schedule no alarm, and 2 to 7 schedule one 30 to 1800 seconds ahead. For example, relock
		// 4 expects an alarm about 120000 ms after the unlock starts.
		long[] seconds = { 0, 0, 30, 60, 120, 300, 600, 1800 };
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mail";
		// The package and its icon are registered with the shadow package manager so the lock
		// screen can load the icon, which is then compared by identity.
		shadowOf(app.getPackageManager()).installPackage(info);
		Drawable mailIcon = new ColorDrawable(Color.RED);
		shadowOf(app.getPackageManager()).setApplicationIcon("com.example.mail", mailIcon);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (int type = 0; type <= 1; type++) {
			stored(type);
			for (int relock = 0; relock <= 7; relock++) {
				SettingsStore.putString(app, "relock", String.valueOf(relock));
				// Protection is switched back on in every round because unlocking with any relock
				// setting other than 0 turns it off.
				BooleanPrefs.putBoolean(app, "enableProtect", true);
				LockLauncher.launchUnlockForPackage(app, "com.example.mail", false);
				Intent started = shadowOf(app).getNextStartedActivity();
				// The launch comes from an application context, so the started intent must carry
				// FLAG_ACTIVITY_NEW_TASK.
				assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
				Activity lock = open(started);
				// The pattern screen shows the app icon in alp_app_icon, the PIN screen in
				// imageApp.
				ImageView icon = (ImageView) lock.findViewById(type == 0 ? R.id.alp_app_icon : R.id.imageApp);
				assertTrue(icon.getDrawable() == mailIcon);
				long before = System.currentTimeMillis();
				if (type == 0)
					draw(lock, true, Z);
				else
					typePin(lock, "1234");
				assertTrue(unlocked(lock));
				String at = "type " + type + " relock " + relock;
				// Only relock 0 leaves enableProtect on after an unlock.
				assertEquals(at, relock == 0, BooleanPrefs.getBoolean(app, "enableProtect", true));
				ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
				if (relock < 2)
					assertNull(at, alarm);
				else
					assertEquals(at, seconds[relock] * 1000, alarm.getTriggerAtMs() - before, 2000);
			}
		}
	}

	@Test
	public void backOnALockScreenGoesHomeUnlessBackIsAccepted() throws Exception {
		stored(1);
		for (int type = 0; type <= 1; type++) {
			for (boolean accept : new boolean[] { false, true }) {
				// The pattern case opens LockPatternActivityUse in verify mode, and the PIN case
				// opens the PIN screen in its checking mode.
				Intent intent = type == 0 ? new Intent(LockPatternActivity.ACTION_VERIFY).setClass(app, LockPatternActivityUse.class)
						: new Intent(app, ClassicPasswordActivity.class).putExtra("extra_password", true);
				if (accept)
					intent.putExtra("extra_accept_back", true);
				Activity lock = open(intent);
				// The pattern screen gets back through onBackPressed and the PIN screen through
				// onKeyDown.
				if (type == 0)
					lock.onBackPressed();
				else
					lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				Intent next = shadowOf(lock).getNextStartedActivity();
				assertEquals(accept, lock.isFinishing());
				// Without extra_accept_back, back starts a home-category intent and the screen
				// stays open. With it, the screen finishes. In neither case is the result
				// RESULT_OK.
				assertEquals(!accept, next != null && next.hasCategory(Intent.CATEGORY_HOME));
				assertFalse(shadowOf(lock).getResultCode() == Activity.RESULT_OK);
			}
		}
	}

	// Job 4: forgot password.

	@Test
	public void aForgottenPinIsResetThroughTheSecurityQuestion() throws Exception {
		stored(1);
		storedQuestion();
		Activity lock = pinLock();
		typePin(lock, "9999");
		// After a wrong PIN the settings icon acts as the forgot-password button.
		lock.findViewById(R.id.imageSettings).performClick();
		IntentForResult forgot = shadowOf(lock).getNextStartedActivityForResult();
		// 105 is the forgot-password request, and its intent carries extras_forget_password to the
		// question screen.
		assertEquals(105, forgot.requestCode);
		assertTrue(forgot.intent.hasExtra("extras_forget_password"));
		Activity question = open(forgot.intent);
		answer(question, 2, "Rome");
		// The answer is checked against the stored hash, so Rome is refused with a toast and the
		// screen stays open.
		assertEquals(app.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
		answer(question, 2, "Paris");
		IntentForResult create = shadowOf(question).getNextStartedActivityForResult();
		// A correct answer starts creation of the stored type: PIN creation with 1001 here,
		// pattern creation with 1000 in the next test.
		assertEquals(1001, create.requestCode);
		Activity pin = open(create.intent);
		typePin(pin, "4321");
		typePin(pin, "4321");
		// The new PIN's result is forwarded to the question screen, which then finishes with
		// RESULT_OK. That result is in turn forwarded to the lock screen, which unlocks.
		shadowOf(question).receiveResult(create.intent, shadowOf(pin).getResultCode(), null);
		assertTrue(unlocked(question));
		shadowOf(lock).receiveResult(forgot.intent, Activity.RESULT_OK, null);
		assertTrue(unlocked(lock));

		Activity old = pinLock();
		// The old PIN no longer unlocks, and the new one does.
		typePin(old, "1234");
		assertFalse(old.isFinishing());
		typePin(old, "4321");
		assertTrue(unlocked(old));
	}

	@Test
	public void aForgottenPatternIsResetThroughTheSecurityQuestion() throws Exception {
		stored(0);
		storedQuestion();
		Activity welcome = open(WelcomeActivity.class, new Intent());
		// With a pattern stored, verifyPassword starts the pattern lock screen for a result from
		// the welcome activity.
		LockLauncher.verifyPassword(welcome);
		Activity lock = open(shadowOf(welcome).getNextStartedActivityForResult().intent);
		lock.findViewById(R.id.alp_forgot).performClick();
		IntentForResult forgot = shadowOf(lock).getNextStartedActivityForResult();
		assertEquals(105, forgot.requestCode);
		Activity question = open(forgot.intent);
		answer(question, 2, "Paris");
		IntentForResult create = shadowOf(question).getNextStartedActivityForResult();
		assertEquals(1000, create.requestCode);
		Activity pattern = open(create.intent);
		draw(pattern, true, L);
		draw(pattern, true, L);
		// The result intent is forwarded too, because it carries the new pattern's hash.
		shadowOf(question).receiveResult(create.intent, shadowOf(pattern).getResultCode(), shadowOf(pattern).getResultIntent());
		assertTrue(unlocked(question));
		shadowOf(lock).receiveResult(forgot.intent, Activity.RESULT_OK, null);
		assertTrue(unlocked(lock));

		LockLauncher.verifyPassword(welcome);
		Activity again = open(shadowOf(welcome).getNextStartedActivityForResult().intent);
		draw(again, true, Z);
		// The old pattern Z is now refused and the new L unlocks.
		assertFalse(again.isFinishing());
		draw(again, true, L);
		assertTrue(unlocked(again));
	}

	@Test
	public void withoutAStoredQuestionTheLockScreensSaySo() throws Exception {
		stored(1);
		// The database is open but holds no question, so both forgot buttons only show a toast and
		// start nothing.
		AppDatabase.getInstance(app);
		Activity pin = pinLock();
		pin.findViewById(R.id.imageSettings).performClick();
		assertEquals(app.getString(R.string.you_not_set_forget_password), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pin).getNextStartedActivity());
		// Resets the toast record so the next assertion checks a toast from the pattern screen,
		// not the one the PIN screen left.
		ShadowToast.reset();
		Activity pattern = open(LockPatternActivityUse.class, new Intent(LockPatternActivity.ACTION_VERIFY));
		pattern.findViewById(R.id.alp_forgot).performClick();
		assertEquals(app.getString(R.string.you_not_set_forget_password), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pattern).getNextStartedActivity());
	}

	// Job 5: customizing the lock screen.

	/** Slide menu entry 3 of the main screen, for the stored type; returns the customize screen. */
	private Activity customize(int type) throws Exception {
		stored(type);
		Activity main = open(MainActivity.class, new Intent());
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.listViewDrawer);
		// Converts child 3 of group 0 into its flat list position and clicks that entry. No view
		// is passed.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3)), 0);
		IntentForResult next;
		// Discards the activities the main screen started earlier, such as its own unlock request,
		// until it reaches the one that carries extra_customize.
		while (!(next = shadowOf(main).getNextStartedActivityForResult()).intent.hasExtra("extra_customize"))
			;
		return open(next.intent);
	}

	/** Answers the customize screen's image pick (request 113) with an image of one colour. */
	private void pick(Activity customize, int colour) throws Exception {
		// An 8x8 image of a single colour, encoded as PNG, so any pixel of the decoded background
		// shows that colour.
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		pick(customize, png.toByteArray());
	}

	/** Answers the customize screen's image pick (request 113) with a file of these bytes. */
	private void pick(Activity customize, byte[] bytes) throws Exception {
		IntentForResult picker = shadowOf(customize).getNextStartedActivityForResult();
		assertEquals(113, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// The bytes go to a file in the cache directory, and the pick result points at it with a
		// file URI.
		File file = new File(app.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		shadowOf(customize).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static int backgroundColour(View v) {
		Drawable d = v.getBackground();
		// Reads pixel (0, 0) of a bitmap background or the colour of a colour background. A
		// missing background gives 0, which equals Color.TRANSPARENT.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : d == null ? 0 : ((ColorDrawable) d).getColor();
	}

	@Test
	public void aPickedWallpaperShowsOnThePinScreenWhileCustomWallpaperIsOn() throws Exception {
		// Storage is set as mounted first; the saved wallpaper is then checked at
		// ClassicPasswordActivity.backgroundImagePath.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity customize = customize(1);
		// The first click turns customWallpaper on and ticks the check box. A later click turns
		// both off again.
		customize.findViewById(R.id.linearCustomWall).performClick();
		assertTrue(BooleanPrefs.getBoolean(app, "customWallpaper", false));
		assertTrue(((CheckBox) customize.findViewById(R.id.checkCustomize)).isChecked());
		// a picked file that does not decode is not kept: the lock screen opens on its plain background
		customize.findViewById(R.id.background).performClick();
		pick(customize, new byte[12]);
		assertFalse(new File(ClassicPasswordActivity.backgroundImagePath).exists());
		assertEquals(Color.TRANSPARENT, backgroundColour(pinLock().findViewById(R.id.background)));
		customize.findViewById(R.id.background).performClick();
		pick(customize, Color.RED);
		assertTrue(new File(ClassicPasswordActivity.backgroundImagePath).exists());
		// The customize screen previews the picked image at once, and the PIN screen shows it when
		// opened later.
		assertEquals(Color.RED, backgroundColour(customize.findViewById(R.id.background)));

		Activity lock = pinLock();
		StartApp.writePng(lock, new File("target/i3-wallpaper.png"));
		assertEquals(Color.RED, backgroundColour(lock.findViewById(R.id.background)));
		// Turning the preference off alone brings back the plain background, even though the saved
		// image file is left in place.
		BooleanPrefs.putBoolean(app, "customWallpaper", false);
		lock = pinLock();
		assertEquals(Color.TRANSPARENT, backgroundColour(lock.findViewById(R.id.background)));
	}

	@Test
	public void aPickedWallpaperShowsOnThePatternScreenWhileCustomWallpaperIsOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity customize = customize(0);
		// With a pattern stored, the customize intent opens LockPatternActivityUse, whose own
		// views hold the customizing controls.
		assertTrue(customize instanceof LockPatternActivityUse);
		customize.findViewById(R.id.alp_customize).performClick();
		assertTrue(((CheckBox) customize.findViewById(R.id.alp_customize_check)).isChecked());
		// Clicking the root view starts the image pick with request 113.
		customize.findViewById(R.id.alp_root).performClick();
		pick(customize, Color.BLUE);
		assertEquals(Color.BLUE, backgroundColour(customize.findViewById(R.id.alp_root)));

		Activity lock = open(LockPatternActivityUse.class, new Intent(LockPatternActivity.ACTION_VERIFY));
		assertEquals(Color.BLUE, backgroundColour(lock.findViewById(R.id.alp_root)));
		customize.findViewById(R.id.alp_customize).performClick();
		// A second click on the customize row turns customWallpaper off and clears the preview
		// background.
		assertFalse(BooleanPrefs.getBoolean(app, "customWallpaper", true));
		assertEquals(Color.TRANSPARENT, backgroundColour(customize.findViewById(R.id.alp_root)));
	}
}
