/*
 * An ImageButton subclass with only the XML-inflation constructor; it adds no behaviour of its
 * own.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An icon key (delete, OK) of the classic lock screen.
 */
public class CircleButtonImage extends ImageButton {

	public CircleButtonImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
