// Stand-in for the image loader library's configuration and its builder.
package com.e.a.b;

import android.content.Context;

public class e_2 {
	final Context context;

	e_2(Context context) {
		this.context = context.getApplicationContext();
	}

	public static class a {
		private final Context context;

		public a(Context context) {
			this.context = context;
		}

		/** Builds the configuration. */
		public e_2 a() {
			return new e_2(context);
		}
	}
}
