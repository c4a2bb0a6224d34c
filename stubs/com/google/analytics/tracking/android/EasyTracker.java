// Stand-in for the analytics tracker the activities start and stop. Analytics is not rebuilt:
// nothing is recorded or sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static EasyTracker instance;

	/** The one tracker. */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	/** Activity start: records nothing. */
	public void activityStart(Activity activity) {
	}

	/** Activity stop: records nothing. */
	public void activityStop() {
	}
}
