// Stand-in for the animated view pager library's page frame: a FrameLayout that may wrap a page.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

public class OutlineContainer extends FrameLayout {
	/**
	 * Draws no outline, unlike the library's frame.
	 */
	public OutlineContainer(Context context) {
		super(context);
	}
}
