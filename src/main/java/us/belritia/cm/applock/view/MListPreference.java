/*
 * Lets code replace a ListPreference's shown labels while the stored values stay as the XML gives
 * them, and ask the row to redraw.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list setting whose shown labels may differ from its XML entries (the language list holds
 * language codes as entries and is given readable labels).
 */
public class MListPreference extends ListPreference {

	public MListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The labels the choice dialog shows, one per entry value. */
	public void setEntryLabels(CharSequence[] labels) {
		// Labels pair with entry values by index, so pass one per value in the same order.
		setEntries(labels);
	}

	/** Redraws the row; the screens set the summary themselves. */
	public void updateView() {
		// notifyChanged makes the list rebind this row, picking up a summary or labels changed
		// since it was drawn.
		notifyChanged();
	}
}
