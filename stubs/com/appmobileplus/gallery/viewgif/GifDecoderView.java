// Stand-in for the gallery library's GIF view (used below API 13): shows the first frame and,
// while started, plays the animation with android.graphics.Movie.
package com.appmobileplus.gallery.viewgif;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifDecoderView extends ImageView {
	private Movie movie;
	private long startTime;
	private boolean playing;

	public GifDecoderView(Context context) {
		super(context);
	}

	public GifDecoderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads the GIF at path and shows its first frame. */
	public void load(String path) {
		setImageBitmap(BitmapFactory.decodeFile(path));
		movie = Movie.decodeFile(path);
	}

	/** Starts the animation. */
	public void start() {
		playing = true;
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	/** Stops the animation. */
	public void stop() {
		playing = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!playing || movie == null || movie.duration() <= 0) {
			super.onDraw(canvas);
			return;
		}
		movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % movie.duration()));
		movie.draw(canvas, 0, 0);
		invalidate();
	}
}
