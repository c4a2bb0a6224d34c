/*
 * A PreferenceCategory subclass usable from XML; it groups rows exactly as the base class does.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class MPreferenceCategory extends PreferenceCategory {

	public MPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
