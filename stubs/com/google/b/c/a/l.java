// Stand-in for the analytics tracker the activities start and stop. Analytics is not rebuilt:
// nothing is recorded or sent.
package com.google.b.c.a;

import android.app.Activity;
import android.content.Context;

public class l {
	private static l instance;

	/** The one tracker. */
	public static synchronized l a(Context context) {
		if (instance == null)
			instance = new l();
		return instance;
	}

	/** Activity start: records nothing. */
	public void a(Activity activity) {
	}

	/** Activity stop: records nothing. */
	public void a() {
	}
}
