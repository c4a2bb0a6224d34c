// Stand-in for the image loader library's memory cache interface, used by ImageLoader,
// ThumbnailLoader and MediaPagerAdapter.
package com.e.a.a.b;

public interface c<K, V> {
	/** Returns the value cached under key, or null. */
	V a(K key);

	/** Caches value under key. */
	void a(K key, V value);

	/** Same as a(K). */
	V get(K key);
}
