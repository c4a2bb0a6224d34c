/*
 * Draws a 3x3 dot grid and turns one touch gesture into an ordered list of cell indexes.
 * onTouchEvent maps each down or move position to a cell and appends it to cells once. onDraw
 * paints the dots and connecting lines from that same list, and when the finger lifts the listener
 * gets a copy of it. clearPattern empties the list and redraws. The invisible flag changes only
 * the drawing, not hit testing.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; cells are numbered 0 to 8, row by row, and laid out over the view's size.
 */
public class LockPatternView extends View {

	public interface OnPatternListener {
		/** The finger was lifted; {@code pattern} holds the touched cells in order. */
		void onPatternDetected(List<Integer> pattern);
	}

	/**
	 * Touched cells in touch order, without repeats; touch handling writes it and drawing reads
	 * it.
	 */
	private final List<Integer> cells = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	private boolean invisible, tactileFeedback;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/** Hides the drawn path: only the plain dots are shown. */
	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	/** Haptic feedback on each dot added to the pattern. */
	public void setTactileFeedbackEnabled(boolean tactileFeedback) {
		this.tactileFeedback = tactileFeedback;
	}

	public void clearPattern() {
		cells.clear();
		invalidate();
	}

	private float cx(int cell) {
		// Column cell % 3 is centred at an odd sixth of the width: cell 5 is in column 2, so x =
		// width * 5 / 6.
		return getWidth() * (cell % 3 * 2 + 1) / 6f;
	}

	private float cy(int cell) {
		return getHeight() * (cell / 3 * 2 + 1) / 6f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dot radius and line width scale with the smaller side: a 480x600 view gives r = 20 and
		// strokes 10 wide.
		final float r = Math.min(getWidth(), getHeight()) / 24f;
		paint.setStrokeWidth(r / 2);
		for (int i = 0; i < 9; i++) {
			paint.setColor(!invisible && cells.contains(i) ? 0xFF33B5E5 : 0xFF9E9E9E);
			canvas.drawCircle(cx(i), cy(i), r, paint);
		}
		if (!invisible) {
			paint.setColor(0xFF33B5E5);
			for (int i = 1; i < cells.size(); i++)
				canvas.drawLine(cx(cells.get(i - 1)), cy(cells.get(i - 1)), cx(cells.get(i)), cy(cells.get(i)), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A view with no measured size has no grid to hit, so its touches are ignored.
		if (!isEnabled() || getWidth() == 0 || getHeight() == 0)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cells.clear();
			// fall through: the first touch may already hit a dot
		case MotionEvent.ACTION_MOVE:
			// Each third of the size is one column or row; the test below narrows a hit to within
			// a ninth of the size from the cell's centre. At width 900, column 0 is hit for x
			// between 50 and 250.
			final int col = (int) (event.getX() * 3 / getWidth()), row = (int) (event.getY() * 3 / getHeight());
			final int cell = row * 3 + col;
			// a dot counts once the finger is within the inner part of its cell
			if (col >= 0 && col < 3 && row >= 0 && row < 3 && !cells.contains(cell)
					&& Math.abs(event.getX() - cx(cell)) < getWidth() / 9f
					&& Math.abs(event.getY() - cy(cell)) < getHeight() / 9f) {
				cells.add(cell);
				if (tactileFeedback)
					performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (listener != null && !cells.isEmpty())
				listener.onPatternDetected(new ArrayList<Integer>(cells));
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the drawing without reporting it.
			clearPattern();
			return true;
		}
		return false;
	}
}
