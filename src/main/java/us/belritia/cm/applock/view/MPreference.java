/*
 * A plain Preference subclass usable from XML; it keeps the base behaviour unchanged.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class MPreference extends Preference {

	public MPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
