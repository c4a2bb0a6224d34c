package group.pals.android.lib.ui.lockpattern.settings;

import android.content.Context;

import group.pals.android.lib.ui.lockpattern.R;

/**
 * System related settings
 * 
 */
public final class SystemSettings extends SettingsBase {

	/**
	 * Gets whether a drawn pattern is automatically saved
	 * 
	 * @param context
	 * @return whether a drawn pattern is automatically saved
	 */
	public static boolean isAutoSavePattern(final Context context) {
		return getPrefs(context).getBoolean(
				context.getString(R.string.alp_pkey_sys_auto_save_pattern),
				context.getResources().getBoolean(R.bool.alp_pkey_sys_auto_save_pattern_default));
	}

	/**
	 * Saves a pattern
	 * 
	 * @param context
	 */
	public static void setPattern(final Context context,
			final char[] aPatternSha1) {
		// commit() writes before returning; a null array stores null, which getPattern() then
		// reads back as no saved pattern.
		getPrefs(context)
				.edit()
				.putString(context.getString(R.string.alp_pkey_sys_pattern),
						aPatternSha1 != null ? new String(aPatternSha1) : null)
				.commit();
	}

	/**
	 * Gets saved pattern
	 * 
	 * @param context
	 * @return saved pattern, or <code>null</code> if no pattern is saved
	 */
	public static char[] getPattern(final Context context) {
		// Each call builds a new char array, so a caller may clear it without changing the stored
		// value.
		final String pattern = getPrefs(context).getString(
				context.getString(R.string.alp_pkey_sys_pattern), null);
		return pattern != null ? pattern.toCharArray() : null;
	}

	/**
	 * Gets encrypter class name
	 * 
	 * @param context
	 * @return encrypter class name
	 */
	public static char[] getEncrypterClass(final Context context) {
		// Gives null when nothing is stored; unlike the display settings, there is no resource
		// default.
		final String className = getPrefs(context).getString(
				context.getString(R.string.alp_pkey_sys_encrypter_class), null);
		return className != null ? className.toCharArray() : null;
	}

}
