/*
 * A CheckBoxPreference subclass for XML preference screens; it adds nothing to the base behaviour.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class MCheckPreference extends CheckBoxPreference {

	public MCheckPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
