/*
 * An EditTextPreference subclass for XML preference screens; only the inflation constructor is
 * defined.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class MEditTextPreference extends EditTextPreference {

	public MEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
