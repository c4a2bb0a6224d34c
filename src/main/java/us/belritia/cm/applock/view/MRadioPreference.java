/*
 * A checkbox preference drawn with a radio widget whose tap can only check it; unchecking the
 * other choices is left to the screen.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import us.belritia.cmapplock.R;

/**
 * One choice of a group the screen keeps in step (setChecked): tapping it checks it, tapping it
 * again while checked does nothing.
 */
public class MRadioPreference extends CheckBoxPreference {

	public MRadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// view_radio takes the place of the checkbox widget inside the row.
		setWidgetLayoutResource(R.layout.view_radio);
	}

	@Override
	protected void onClick() {
		// Skipping super while checked means a tap never flips the value to false and no change is
		// reported.
		if (!isChecked()) {
			super.onClick();
		}
	}
}
