package group.pals.android.lib.ui.lockpattern.settings;

import android.content.Context;

import group.pals.android.lib.ui.lockpattern.R;

/**
 * Display-related settings
 * 
 */
public final class DisplaySettings extends SettingsBase {

	/**
	 * Gets minimum number of wired dots
	 * 
	 * @param context
	 * @return minimum number of wired-dots
	 */
	public static int getMinWiredDots(final Context context) {
		// Falls back to the library's integer resource when this key has never been stored, so a
		// fresh install still gets a minimum.
		return getPrefs(context)
				.getInt(context.getString(R.string.alp_pkey_display_min_wired_dots),
						context.getResources()
								.getInteger(
										R.integer.alp_pkey_display_min_wired_dots_default));
	}

	/**
	 * Gets maximum number of retries
	 * 
	 * @param context
	 * @return maximum number of retries
	 */
	public static int getMaxRetry(final Context context) {
		// Same fallback rule: the stored value wins, otherwise the resource default applies.
		return getPrefs(context)
				.getInt(context.getString(R.string.alp_pkey_display_max_retry),
						context.getResources().getInteger(
								R.integer.alp_pkey_display_max_retry_default));
	}

	/**
	 * Gets number of wired dots in captcha pattern
	 * 
	 * @param context
	 * @return number of wired dots
	 */
	public static int getCaptchaWiredDots(final Context context) {
		// The resource default applies until a value is stored under this key.
		return getPrefs(context)
				.getInt(context
						.getString(R.string.alp_pkey_display_captcha_wired_dots),
						context.getResources().getInteger(
								R.integer.alp_pkey_display_captcha_wired_dots_default));
	}

}
