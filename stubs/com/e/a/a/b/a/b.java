// Stand-in for the image loader library's bitmap memory cache: least-recently-used, bounded by
// the bitmaps' byte count.
package com.e.a.a.b.a;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class b extends LruCache<String, Bitmap> implements com.e.a.a.b.c<String, Bitmap> {
	/** maxSize is in bytes and must be positive. */
	public b(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

	public Bitmap a(String key) {
		return get(key);
	}

	public void a(String key, Bitmap value) {
		put(key, value);
	}
}
