/*
 * Shows one GIF file, named by the "key_path_media" extra, full screen with the action bar hidden.
 * On API levels above HONEYCOMB_MR2 the file goes into a WebView as an HTML img tag; below that,
 * GifDecoderView decodes and animates it. onCreate picks the visible view, and onResume loads the
 * file into the matching one. Tapping either view toggles the action bar. The paused flag, set in
 * onPause and cleared by onActivityResult, makes onResume ask for the password after the screen
 * was left.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.appmobileplus.gallery.viewgif.GifDecoderView;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.ExternalStorageChecker;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cmapplock.R;

public class ActivityViewGif extends SherlockActivity implements View.OnClickListener, View.OnTouchListener {
	private GifDecoderView gifView;
	private WebView webView;
	private String mediaPath;
	private boolean chromeVisible = false;
	private ActionBar actionBar;
	/**
	 * onCreate clears it, so the first resume shows no prompt. Results 9, or OK results for 1002
	 * and 1003, clear it too, because onActivityResult runs before onResume.
	 */
	private boolean paused = true;
	private ExternalStorageChecker sessionChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// action bar overlay
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Both window settings must come before super.onCreate and setContentView, since window
		// features cannot be requested once content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_gif);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(null);
		actionBar.setTitle(null);
		actionBar.hide();
		paused = false;

		AppDatabase.getInstance(getApplicationContext());
		sessionChecker = new ExternalStorageChecker();
		gifView = (GifDecoderView)findViewById(R.id.imageGif);
		gifView.setOnClickListener(this);
		webView = (WebView)findViewById(R.id.webView);
		webView.setOnTouchListener(this);

		// Uses the same threshold as onResume, so the view made visible is always the one that
		// gets loaded.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			gifView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
		else {
			webView.setVisibility(View.GONE);
			gifView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Errors from stopping the decoder are ignored here, as are decoder load errors in
		// onResume.
		try {
			gifView.stop();
		} catch (Exception e) {
		}
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing is shown or checked while storage is not mounted. The GIF is loaded again on
		// every resume.
		if(sessionChecker.isMounted()) {
			Intent intent = getIntent();
			if(intent != null && intent.getExtras() != null) {
				mediaPath = intent.getExtras().getString("key_path_media");
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
					try {
						gifView.load(mediaPath);
						gifView.start();
					} catch (Exception e) {
					}
				} else {
					String path = mediaPath;

					BitmapFactory.Options options = new BitmapFactory.Options();

					// Don't allocate memory for bitmap but just get options (which include file dimensions)
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);

					// Stretch the image along the side with less free screen space
					Point size = new Point();
					Display display = getWindowManager().getDefaultDisplay();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						display.getSize(size);
					else {
						size.x = display.getWidth();
						size.y =  display.getHeight(); 
					}

					String style = "";
					// For example, a 720x1280 screen and a 400x300 image leave 320 spare across
					// and 980 down, so width:100% is used.
					if((size.x - options.outWidth) < (size.y - options.outHeight))
						style = "width:100%;";
					else
						style = "height:100%;";

					webView.getSettings().setAllowFileAccess(true);
					String html = "<html><head></head><body style='text-align: center;'><img style='" + style + "' src='file://" + TextUtils.htmlEncode(String.valueOf(path)) + "'></body></html>";
					webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
					webView.setBackgroundColor(Color.BLACK);
					webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				}
			}

			if(paused) {
				LockLauncher.verifyPassword(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(!chromeVisible)
			actionBar.show();
		else
			actionBar.hide();
		// chromeVisible records whether the bar is shown and is shared with onTouch, so both views
		// toggle the same state.
		chromeVisible = !chromeVisible;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 9:
			paused = false;
			return;
		case 1002:
		case 1003:
			if (resultCode == RESULT_OK)
				paused = false;
			return;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId() == R.id.webView && event.getAction() == MotionEvent.ACTION_DOWN) {
			if(!chromeVisible)
				actionBar.show();
			else
				actionBar.hide();
			chromeVisible = !chromeVisible;
		}
		// Returning false leaves the touch to the WebView, so it still gets the event for its own
		// scrolling.
		return false;
	}
}
