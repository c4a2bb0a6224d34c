// Stand-in for the image loader library's image scale type.
package com.e.a.b.a;

public enum f {
	EXACTLY
}
