/*
 * Builds an AlertDialog with a title and OK and Cancel buttons whose click handling callers
 * replace with their own View listeners once the dialog is shown.
 */
package us.belritia.cm.applock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import us.belritia.cmapplock.R;

/**
 * A dialog around an input view, with OK and Cancel. The input view is set before show(), the
 * rest after. A button listener replaces the default close: it dismisses the dialog itself.
 */
public class InputDialog extends AlertDialog {

	public InputDialog(Context context) {
		super(context);
		// A title present at creation keeps its view, so it can be set after show().
		setTitle(context.getString(R.string.app_name));
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void setInputView(View view) {
		// setView is read when the dialog builds its content during show(), which is why the input
		// view has to come first.
		setView(view);
	}

	public void setPositiveButton(View.OnClickListener listener) {
		// getButton returns a button only after show(); the listener replaces the handler that
		// would have dismissed the dialog.
		getButton(BUTTON_POSITIVE).setOnClickListener(listener);
	}

	public void setNegativeButton(View.OnClickListener listener) {
		getButton(BUTTON_NEGATIVE).setOnClickListener(listener);
	}
}
