/*
 * Sets up process-wide state when the app starts: a bitmap cache measured in bytes that screens
 * share through getBitmapCache, a default uncaught-exception handler that opens ActivityException
 * with the error text, and the stored language. The screen size and the storage setting are read
 * again on each call.
 */
package us.belritia.cm.applock;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import java.io.PrintWriter;
import java.io.StringWriter;

import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.util.SettingsStore;

/**
 * Holds the bitmap cache and the screen size, applies the chosen language at start, and opens
 * ActivityException for any uncaught exception.
 */
public class CMAppLockApplication extends Application {

	private LruCache<String, Bitmap> bitmapCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// An eighth of the heap, counted in bytes.
		bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts in bytes to match the budget: a 1080x1920 bitmap at 4 bytes per pixel
				// costs 4320 * 1920 = 8,294,400 bytes, nearly all of the 8,388,608-byte cache of a
				// 64 MB heap.
				return value.getRowBytes() * value.getHeight();
			}
		};

		// Kept so the handler that was installed before still runs after the error screen is
		// started.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter stackTrace = new StringWriter();
				ex.printStackTrace(new PrintWriter(stackTrace));
				Intent intent = new Intent(CMAppLockApplication.this, ActivityException.class);
				intent.putExtra("EXCEPTION", ex.toString());
				intent.putExtra("STACKTRACE", stackTrace.toString());
				// Required because an Application context has no task of its own to start an
				// activity in.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// With no earlier handler, the process is ended here instead.
				if (previous != null)
					previous.uncaughtException(thread, ex);
				else
					android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		AppEnvironment.applyLocale(this);
	}

	public LruCache<String, Bitmap> getBitmapCache() {
		return bitmapCache;
	}

	public int getScreenWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Read on every call, so the values follow rotation.
		return metrics.widthPixels;
	}

	public int getScreenHeight() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/**
	 * True while the "storage" setting is its default "1" (device storage): then the phone
	 * gallery lists media from every location.
	 */
	public boolean isAllStorageAllowed() {
		return "1".equals(SettingsStore.getString(this, "storage", "1"));
	}
}
