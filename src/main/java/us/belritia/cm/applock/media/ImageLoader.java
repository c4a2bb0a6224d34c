/*
 * Shows a bitmap for a string key in an ImageView, converting a caller-supplied Drawable on a
 * background task when bitmapCache returns nothing for the key. On a miss, display blanks the view
 * and starts a BitmapLoadTask. That task gives the converted bitmap and the key to bitmapCache,
 * then runs the callback on the UI thread; it does not update the view itself. pendingUrls holds
 * keys whose task is in flight, so repeated calls start no duplicates.
 */
package us.belritia.cm.applock.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageLoader {
	public static ImageLoader instance;
	public Context context;
	
	public com.e.a.a.b.c<String, Bitmap> bitmapCache;
	
	/**
	 * Keys with a running task; added in onPreExecute and removed in onPostExecute, both of which
	 * AsyncTask runs on the UI thread.
	 */
	private ArrayList<String> pendingUrls;
	
	
	/**
	 * Returns the one shared loader. Only the application context from the first call is kept;
	 * later contexts are ignored.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				instance = new ImageLoader(context);
			}
		}
		return instance;
	}
	
	
	private ImageLoader(Context context) {
		this.context = context.getApplicationContext();
        pendingUrls = new ArrayList<String>();
		// One eighth of the maximum heap in bytes, e.g. 67,108,864 gives 8,388,608; passed to
		// whichever cache class the SDK check picks.
		int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			bitmapCache = new com.e.a.a.b.a.c(maxCacheSize);
		} else {
			bitmapCache = new com.e.a.a.b.a.b(maxCacheSize);
		}
	}
	
	private final class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        
        private String key ;
        
        
        private Runnable callback;
        
        private Drawable drawable;
        
        public BitmapLoadTask(String key, Drawable drawable, Runnable callback) {
            this.key = key ;
            this.callback = callback ;
            this.drawable = drawable;
        }
        
        @Override
        protected  void onPreExecute() {
            pendingUrls.add(key);
        }
        
        @Override
        protected final Bitmap doInBackground(Void... params) {       
        	Bitmap bitmap = null;
    		if (drawable instanceof BitmapDrawable) {
    			bitmap = ((BitmapDrawable) drawable).getBitmap();
    		} else {
                // Non-bitmap drawables are rendered at their intrinsic size; createBitmap throws
                // if either size is not positive, as for a drawable reporting -1.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
    		}
    		if (bitmap != null) {
    			bitmapCache.a(key, bitmap);
    		}
    		
            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap result) {
            pendingUrls.remove(key);
            if (result != null) {
                // Skipped when the BitmapDrawable held no bitmap; otherwise the callback must be
                // non-null.
                callback.run();
            }
        }
    }
	
	@SuppressLint("NewApi")
	public final void display(String key, Drawable drawable, ImageView imgView, boolean ignoreCache, Runnable callback) {
		// Null or empty keys leave the view untouched. With ignoreCache true, a miss only blanks
		// the view and starts no task.
		if (!TextUtils.isEmpty(key)) {
			Bitmap bitmap = bitmapCache.a(key); 
			if (bitmap != null) {
				imgView.setImageBitmap(bitmap);
			} else {
				imgView.setImageDrawable(context.getResources().getDrawable(android.R.color.transparent));
				if (!ignoreCache && !pendingUrls.contains(key)) {
					BitmapLoadTask loadTask = new BitmapLoadTask(key, drawable, callback) ;
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		                loadTask.execute() ;     
		            }else{
		                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
		            }
				}
			}
		}
	}
	
	
}
