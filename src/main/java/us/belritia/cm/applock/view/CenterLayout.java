/*
 * A RelativeLayout built from XML whose constructor sets centre gravity, so whatever it holds sits
 * in its middle both ways.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

/**
 * Holds the video view of a viewer page in its centre.
 */
public class CenterLayout extends RelativeLayout {

	public CenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}
}
