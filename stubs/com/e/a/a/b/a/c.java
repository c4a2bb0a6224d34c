// Stand-in for the image loader library's bitmap memory cache picked from API 9: the same
// byte-bounded LRU cache as b.
package com.e.a.a.b.a;

public class c extends b {
	public c(int maxSize) {
		super(maxSize);
	}
}
