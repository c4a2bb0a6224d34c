// Stand-in for the image loader library's display options and their builder. Only the
// Bitmap.Config is used when decoding; the other calls are kept as plain chain calls.
package com.e.a.b;

import android.graphics.Bitmap;

public class c_2 {
	final Bitmap.Config config;

	c_2(Bitmap.Config config) {
		this.config = config;
	}

	public static class a {
		private Bitmap.Config config = Bitmap.Config.ARGB_8888;

		public a a() {
			return this;
		}

		public a b() {
			return this;
		}

		public a c() {
			return this;
		}

		public a d() {
			return this;
		}

		/** Pixel format of the decoded bitmaps. */
		public a a(Bitmap.Config config) {
			this.config = config;
			return this;
		}

		/** Scale type: images are decoded at full size whatever the type. */
		public a a(com.e.a.b.a.f scaleType) {
			return this;
		}

		/** Builds the options. */
		public c_2 f() {
			return new c_2(config);
		}
	}
}
