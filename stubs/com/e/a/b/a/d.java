// Stand-in for the image loader library's loading listener.
package com.e.a.b.a;

import android.graphics.Bitmap;

public interface d {
	/** Loading has started. */
	void a();

	/** Loading is done and loaded is shown. */
	void a(Bitmap loaded);
}
