/*
 * Checks three pattern-library helpers under Robolectric: RandomUtils.shuffledRange, the settings
 * getters that fall back to resource defaults, and the pattern SystemSettings stores. Each test
 * takes the application context from RuntimeEnvironment, so stored values live in the preferences
 * SettingsBase.getPrefs returns for that run.
 */
package group.pals.android.lib.ui.lockpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import group.pals.android.lib.ui.lockpattern.random.RandomUtils;
import group.pals.android.lib.ui.lockpattern.settings.DisplaySettings;
import group.pals.android.lib.ui.lockpattern.settings.SettingsBase;
import group.pals.android.lib.ui.lockpattern.settings.SystemSettings;

@RunWith(RobolectricTestRunner.class)
public class PatternLibraryTest {
	@Test
	public void shuffledRangeGivesEachNumberOnceAndNothingForEmptyRanges() {
		// The range is start-inclusive, end-exclusive and shuffled, so it is sorted before
		// comparing: (2, 9) gives the seven numbers 2 to 8.
		int[] range = RandomUtils.shuffledRange(2, 9);
		Arrays.sort(range);
		assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7, 8}, range);
		// Equal bounds, and a start above the end, both give an empty array rather than an error.
		assertEquals(0, RandomUtils.shuffledRange(3, 3).length);
		assertEquals(0, RandomUtils.shuffledRange(5, 2).length);
	}

	@Test
	public void settingsFallBackToResourceDefaultsUntilStored() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getResources().getInteger(R.integer.alp_pkey_display_min_wired_dots_default),
				DisplaySettings.getMinWiredDots(context));
		assertEquals(context.getResources().getInteger(R.integer.alp_pkey_display_max_retry_default),
				DisplaySettings.getMaxRetry(context));
		assertEquals(context.getResources().getBoolean(R.bool.alp_pkey_sys_auto_save_pattern_default),
				SystemSettings.isAutoSavePattern(context));
		assertNull(SystemSettings.getPattern(context));

		// Written with commit() so the values are in the preferences before the getters read them
		// back.
		SettingsBase.getPrefs(context).edit()
				.putInt(context.getString(R.string.alp_pkey_display_min_wired_dots), 6)
				.putInt(context.getString(R.string.alp_pkey_display_max_retry), 2).commit();
		assertEquals(6, DisplaySettings.getMinWiredDots(context));
		assertEquals(2, DisplaySettings.getMaxRetry(context));
	}

	@Test
	public void systemSettingsKeepAStoredPatternUntilNullIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		char[] pattern = "0a1b2c".toCharArray();
		SystemSettings.setPattern(context, pattern);
		char[] read = SystemSettings.getPattern(context);
		assertArrayEquals(pattern, read);
		// Changing the returned array leaves the stored pattern alone, so getPattern hands out a
		// separate array each time.
		read[0] = 'x';
		assertArrayEquals(pattern, SystemSettings.getPattern(context));
		// Storing null clears the pattern; the getter then reports none at all.
		SystemSettings.setPattern(context, null);
		assertNull(SystemSettings.getPattern(context));
		assertFalse(Arrays.equals(pattern, SystemSettings.getPattern(context)));
	}
}
