/*
 * Runs a pattern screen in one of two modes, chosen by the intent action: creating a pattern,
 * which the user draws twice, or checking a drawing against a stored hash. LockPatternView hands
 * each finished drawing to onPatternDetected, which hashes it with patternToSha1 and compares only
 * hashes, never cell lists. Create mode holds the first hash in firstPattern until a matching
 * second drawing arrives. Verify mode counts misses in wrongTries and gives up at the configured
 * retry limit. Subclasses hook in through isCreateMode and onPatternVerified.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import group.pals.android.lib.ui.lockpattern.settings.DisplaySettings;
import group.pals.android.lib.ui.lockpattern.settings.SystemSettings;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

/**
 * Pattern lock screen. {@link #ACTION_SET_PASSWORD}: the user draws a pattern twice and gets it back
 * in {@link #EXTRA_PATTERN}. {@link #ACTION_VERIFY}: the drawn pattern must match
 * {@link #PASSWORD_EXTRA}. Both are the char[] SHA-1 hex of {@link #patternToSha1}.
 */
public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {

	public static final String ACTION_SET_PASSWORD = "group.pals.android.lib.ui.lockpattern.action.set_password";
	public static final String ACTION_VERIFY = "group.pals.android.lib.ui.lockpattern.action.verify";
	/** char[]: the stored pattern to compare with in verify mode. */
	public static final String PASSWORD_EXTRA = "group.pals.android.lib.ui.lockpattern.password";
	/** boolean: hide the drawn path. */
	public static final String INVISIBLE_MODE_EXTRA = "group.pals.android.lib.ui.lockpattern.invisible_mode";
	/** char[]: the created pattern, in the result of create mode. */
	public static final String EXTRA_PATTERN = "group.pals.android.lib.ui.lockpattern.pattern";

	protected TextView messageView;
	protected LockPatternView patternView;
	/**
	 * Hash of the first accepted drawing in create mode; null means the next drawing is treated as
	 * a first one.
	 */
	private char[] firstPattern;
	/**
	 * Failed verify attempts in this activity instance; it is never reset.
	 */
	private int wrongTries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alp_lock_pattern_activity);
		messageView = (TextView) findViewById(R.id.alp_message);
		patternView = (LockPatternView) findViewById(R.id.alp_pattern);
		patternView.setInvisible(getIntent().getBooleanExtra(INVISIBLE_MODE_EXTRA, false));
		// Registering this activity sends every lifted finger's drawing to onPatternDetected.
		patternView.setOnPatternListener(this);
		messageView.setText(isCreateMode() ? R.string.alp_msg_draw_new_pattern : R.string.alp_msg_draw_to_unlock);
	}

	protected boolean isCreateMode() {
		return ACTION_SET_PASSWORD.equals(getIntent().getAction());
	}

	/** The pattern as the string of its cell indexes (0 to 8), SHA-1 hashed, in lower-case hex. */
	public static char[] patternToSha1(List<Integer> pattern) {
		// Cells are 0 to 8, one digit each, so the joined string is unambiguous: [0, 4, 8] becomes
		// "048", and its 20-byte digest becomes 40 hex characters.
		final StringBuilder cells = new StringBuilder();
		for (int cell : pattern)
			cells.append(cell);
		try {
			final StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(cells.toString().getBytes()))
				hex.append(String.format("%02x", b));
			return hex.toString().toCharArray();
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 is an algorithm every Java platform must provide, so this path is not expected
			// to run.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onPatternDetected(List<Integer> pattern) {
		// Cleared first so the view is ready for the next attempt whatever branch follows; the
		// list passed in is a copy and stays intact.
		patternView.clearPattern();
		final char[] sha1 = patternToSha1(pattern);
		if (isCreateMode()) {
			final int minDots = DisplaySettings.getMinWiredDots(this);
			// A drawing that is too short is rejected before anything is stored, in both the first
			// and the confirming step.
			if (pattern.size() < minDots) {
				messageView.setText(getString(R.string.alp_msg_connect_min_dots, minDots));
			} else if (firstPattern == null) {
				firstPattern = sha1;
				messageView.setText(R.string.alp_msg_redraw_to_confirm);
			} else if (Arrays.equals(firstPattern, sha1)) {
				if (SystemSettings.isAutoSavePattern(this))
					SystemSettings.setPattern(this, sha1);
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, sha1));
				finish();
			} else {
				// A mismatch throws away the first drawing, so the user must start over with two
				// new drawings.
				firstPattern = null;
				messageView.setText(R.string.alp_msg_patterns_differ);
			}
		} else if (Arrays.equals(sha1, getIntent().getCharArrayExtra(PASSWORD_EXTRA))) {
			onPatternVerified();
		} else if (++wrongTries >= DisplaySettings.getMaxRetry(this)) {
			patternView.setEnabled(false);
			setResult(RESULT_CANCELED);
			finish();
		} else {
			messageView.setText(R.string.alp_msg_wrong_pattern);
		}
	}

	/** Verify mode: the drawn pattern matched. Returns RESULT_OK and finishes. */
	protected void onPatternVerified() {
		setResult(RESULT_OK);
		finish();
	}
}
