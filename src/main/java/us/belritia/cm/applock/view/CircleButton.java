/*
 * A plain Button subclass with only the XML-inflation constructor, so layouts can name it as a key
 * type.
 */
package us.belritia.cm.applock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A digit key of the classic lock screen; its text is the digit it types.
 */
public class CircleButton extends Button {

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
