/*
 * Builds an AlertDialog that already holds a title, a message and OK and Cancel buttons, then
 * offers setters that change those parts in place. Several setters are aliases: two each for
 * title, message and negative listener, three for the positive listener. The button setters reach
 * the Button views through getButton, which returns them only once show() has built the dialog's
 * content.
 */
package us.belritia.cm.applock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import us.belritia.cmapplock.R;

/**
 * A yes/no dialog. Callers show it first, then fill it in: title, message, button texts and
 * listeners. A button listener replaces the default close, so each listener dismisses the dialog
 * itself when it is done.
 */
public class ConfirmDialog extends AlertDialog {

	public ConfirmDialog(Context context) {
		// Delegates with style 0.
		this(context, (byte) 0);
	}

	/** style: 0, the only one callers pass, is the plain two-button dialog. */
	public ConfirmDialog(Context context, byte style) {
		super(context);
		// A title and a message present at creation keep their views, so they can be set after show().
		setTitle(context.getString(R.string.app_name));
		setMessage("");
		// A null listener still creates the button, so getButton finds it after show(); without
		// these calls there would be no buttons to relabel or hook.
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void setDialogTitle(String title) {
		setTitle(title);
	}

	public void setHeaderText(String title) {
		setTitle(title);
	}

	public void setDialogMessage(String message) {
		setMessage(message);
	}

	public void setBodyText(String message) {
		setMessage(message);
	}

	public void setPositiveText(String text) {
		// Relabels the view directly; getButton returns null before show(), so this needs the
		// dialog shown.
		getButton(BUTTON_POSITIVE).setText(text);
	}

	public void setNegativeText(String text) {
		getButton(BUTTON_NEGATIVE).setText(text);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		// A View listener set here takes the place of the dialog's own handler, which is what
		// would otherwise dismiss it.
		getButton(BUTTON_POSITIVE).setOnClickListener(listener);
	}

	public void setPositiveButton(View.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setOkClickListener(View.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		getButton(BUTTON_NEGATIVE).setOnClickListener(listener);
	}

	public void setNegativeButton(View.OnClickListener listener) {
		setNegativeListener(listener);
	}

	/** Leaves only the positive (OK) button. */
	public void setSingleButton() {
		// GONE rather than INVISIBLE, so the hidden button takes no space beside OK.
		getButton(BUTTON_NEGATIVE).setVisibility(View.GONE);
	}
}
