/*
 * Shows thumbnails keyed by a path string, decoding each on a background task from one of three
 * sources: a video thumbnail when fromResource is set, a MediaStore thumbnail by mediaId when
 * fromMediaStore is set, or else the file at the path, whose scaled copy is saved once as a PNG
 * beside it and reused later. Decoded bitmaps are rotated by the path's EXIF orientation and given
 * to bitmapCache under the path. On a miss, displayThumbnail shows a shared loading placeholder
 * and starts a task unless one is pending for the key.
 */
package us.belritia.cm.applock.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.belritia.cmapplock.R;

public class ThumbnailLoader {
	public static ThumbnailLoader instance;
	public Context context;
	
	public com.e.a.a.b.c<String, Bitmap> bitmapCache;
	
	/**
	 * Keys with a task in flight; added before the task runs and removed when it finishes, and
	 * also removed after a failed file decode.
	 */
	private List<String> pendingUrls;
	
	
	/**
	 * Returns the one shared loader; only the first caller's application context is kept.
	 */
	public static ThumbnailLoader getInstance(Context context) {
		if (instance == null) {
			synchronized (ThumbnailLoader.class) {
				instance = new ThumbnailLoader(context);
			}
		}
		return instance;
	}
	
	
	private ThumbnailLoader(Context context) {
		this.context = context.getApplicationContext();
        // also changed from the loading threads
        pendingUrls = Collections.synchronizedList(new ArrayList<String>());
		// One eighth of the maximum heap in bytes, e.g. 134,217,728 gives 16,777,216.
		int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			bitmapCache = new com.e.a.a.b.a.c(maxCacheSize);
		} else {
			bitmapCache = new com.e.a.a.b.a.b(maxCacheSize);
		}
	}
	
	public final com.e.a.a.b.c<String, Bitmap> getBitmapCache() {
		return bitmapCache;
	}
	
	private final class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        
        private String path ;
        
        private long mediaId;
        
        private Runnable callback;
        
        private boolean fromResource;
        
        private boolean fromMediaStore;
        
        private boolean checkExif;
        
        /**
         * The path argument is the display key, so the task stores its result under the exact key
         * displayThumbnail later looks up.
         */
        public ThumbnailTask(boolean fromResource, long mediaId, String path, Runnable callback, boolean fromMediaStore, boolean checkExif) {
            this.path = path ;
            this.callback = callback ;
            this.fromResource = fromResource;
            this.fromMediaStore = fromMediaStore;
            this.mediaId = mediaId;
            this.checkExif = checkExif;
        }
        
        @Override
        protected  void onPreExecute() {
            pendingUrls.add(path);
        }
        
        @Override
        protected final Bitmap doInBackground(Void... params) {       
        	Bitmap bitmap = loadBitmap();
    		if (bitmap != null) {
    			bitmapCache.a(path, bitmap);
    		}
    		
            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap result) {
            pendingUrls.remove(path);
            if (result != null && callback != null) {
                callback.run();
            }
        }
        
        private Bitmap loadBitmap() {
        	Bitmap bitmap = null;
        	try {
	        	// fromResource takes precedence over fromMediaStore; mediaId is read only on the
	        	// MediaStore branch.
	        	if (fromResource) {
	        		bitmap = BitmapLoader.getVideoThumbnail(path);
	        	} else {
	        		if (fromMediaStore) {
	        			bitmap = BitmapLoader.getThumbnail(context, mediaId, context.getResources().getInteger(R.integer.max_size_thumb));
	        		} else {
	        			// scaled copy kept next to the source file
		        		File thumbFile = new File(path + ".droidPro_Thumb");
		        		// An existing sidecar is decoded instead of the source, e.g.
		        		// a.jpg.droidPro_Thumb for a.jpg.
		        		if (thumbFile.exists()) {
			                bitmap = BitmapLoader.decodeScaledBitmap(thumbFile.getAbsolutePath(), context.getResources().getInteger(R.integer.max_size_thumb));
		        		} else {
		        			bitmap = BitmapLoader.decodeScaledBitmap(path, context.getResources().getInteger(R.integer.max_size_thumb));
		        			if (bitmap != null) {
			                    try {
			                        FileOutputStream fos = new FileOutputStream(thumbFile);                    
			                        // PNG ignores the quality value; a write failure is only
			                        // logged and the decoded bitmap is still returned.
			                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			                        fos.flush();
			                        fos.close();
			                    } catch (FileNotFoundException e) {
									Log.e("FileNotFoundException MloadMedia", e.toString());
			                    } catch (IOException e) {
			                        Log.e("IOException", e.toString());
			                    }
		        			} else {
		        				// Drops the key early from this worker thread; onPostExecute
		        				// removes it again, which does nothing for a missing entry.
		        				pendingUrls.remove(path);
		        			}
		        		}
	        		}
	        	}
        	} catch (Exception e) {
        		// Errors are only logged; if no bitmap was decoded, the task returns null and the
        		// callback is skipped.
        		e.printStackTrace();
        		Log.e("Exception", e.toString());
        	}
        	// Rotation runs for every non-null bitmap from all three sources, whatever checkExif
        	// is; e.g. a 640x480 bitmap tagged ROTATE_90 comes out 480x640.
        	if (bitmap != null) {
        		try {
        			ExifInterface exif = new ExifInterface(path);
        			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        			Log.d("EXIF", "Exif: " + orientation);
        			Matrix matrix = new Matrix();
        			// Any other orientation keeps the identity matrix.
        			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        				matrix.postRotate(90);
        			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        				matrix.postRotate(180);
        			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        				matrix.postRotate(270);
        			}
        			// Filtering smooths the rotated pixels; if reading EXIF or rotating throws,
        			// the unrotated bitmap is kept.
        			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
        		} catch (Exception e) {
        			
        		}
        	}
        	return bitmap;
        }
    }
	
	@SuppressLint("NewApi")
	public final void displayThumbnail(boolean fromResource, long mediaId, String key, ImageView imgView, boolean ignoreCache, 
			Runnable callback, boolean fromMediaStore, boolean checkExif) {
		// Null or empty keys leave the view untouched.
		if (!TextUtils.isEmpty(key)) {
			Bitmap bitmap = bitmapCache.a(key);
			if (bitmap != null) {
				// checkExif only picks the presentation: without it, the bitmap is wrapped so a
				// pressed view shows the pressed colour instead, and a disabled view matches
				// neither state and draws nothing.
				if (!checkExif) {
					BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);//background
					ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.color_bg_item_app_press));//background pressed
					StateListDrawable pressedImage = new StateListDrawable();
					pressedImage.addState(new int[]{android.R.attr.state_pressed},colorDrawable);
					pressedImage.addState(new int[]{android.R.attr.state_enabled},drawable);
					imgView.setImageDrawable(pressedImage);
				} else {
					imgView.setImageBitmap(bitmap);
				}
			} else {
				try {
					// The placeholder is decoded once and then kept in bitmapCache under a fixed
					// key alongside the thumbnails; any failure leaves the view as it was.
					bitmap = bitmapCache.a("default_image_loading");
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_load);
						bitmapCache.a("default_image_loading", bitmap);
					}
					imgView.setImageBitmap(bitmap);
				} catch (Exception e) {

				}
				// With ignoreCache true, a miss shows only the placeholder; otherwise a task
				// starts unless the key is pending, on the thread pool from Honeycomb on.
				if (!ignoreCache && !pendingUrls.contains(key)) {
					ThumbnailTask loadTask = new ThumbnailTask(fromResource, mediaId, key, callback, fromMediaStore, checkExif) ;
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
