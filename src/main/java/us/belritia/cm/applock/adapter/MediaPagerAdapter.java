/*
 * Builds the pages of a swipeable media viewer from a list of ModelMedia, reading each item's
 * original path when showFullSize is set and its hidden path otherwise. instantiateItem inflates a
 * page and sets it up in one of two ways: as a still image or GIF handed to imageLoader with a
 * callback that swaps a fallback bitmap from loadBitmap in and out, or as a video with a frame
 * thumbnail. A play button tap goes through onClick, which copies that page's views from the
 * button's tags into the public fields, and playVideo then uses those fields, so it depends on
 * onClick running first. Image taps flip controlsVisible to show or hide the gallery and action
 * bar.
 */
package us.belritia.cm.applock.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import us.belritia.cm.applock.ActivityViewGif;
import us.belritia.cm.applock.media.BitmapLoader;
import us.belritia.cm.applock.media.ThumbnailLoader;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cm.applock.view.CenterLayout;
import us.belritia.cmapplock.R;

/**
 * Pager adapter for media pages. Each page shows an image, a GIF or a video with a play
 * button, and a tap on the image toggles the gallery and the action bar.
 */
public final class MediaPagerAdapter
  extends PagerAdapter
  implements View.OnClickListener, PhotoViewAttacher.OnViewTapListener
{

  private Activity activity;
  private ActionBar actionBar;
  private c_2 displayOptions;
  private Gallery gallery;
  private d_2 imageLoader;
  private LayoutInflater inflater;
  private ArrayList<ModelMedia> mediaAttachments;
  private JazzyViewPager pager;
  /**
   * When true every page reads getOriginalPath, otherwise getHiddenPath; loadBitmap makes the same
   * choice from its own argument.
   */
  private boolean showFullSize;

  private ThumbnailLoader cacheManager;
  /**
   * These four are filled by onClick from the tapped play button's tags and then read by
   * playVideo, so they point at the last page whose play button was tapped, not at the page on
   * screen.
   */
  public PhotoView photoView;
  public VideoView videoView;
  public CenterLayout centerLayout;
  public ImageView playButton;
  /**
   * Only cancelled, once per image tap, and may be null; a cancelled Timer accepts no new tasks,
   * so any later scheduling needs a new one from setHideTimer.
   */
  private Timer hideTimer;
  /**
   * False means the next image tap shows the gallery and action bar; true means it hides them.
   */
  private boolean controlsVisible = false;

  /**
   * The inflater, imageLoader configuration, displayOptions and cache are prepared once here, but
   * pager is not, so setPager must be called before the first instantiateItem.
   */
  public MediaPagerAdapter(Activity activity, ArrayList<ModelMedia> mediaAttachments, Gallery gallery, boolean showFullSize, ActionBar actionBar)
  {
    this.activity = activity;
    this.mediaAttachments = mediaAttachments;
    this.gallery = gallery;
    this.showFullSize = showFullSize;
    this.actionBar = actionBar;
    controlsVisible = false;
    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    e_2 config = new e_2.a(activity).a();
    imageLoader = d_2.a();
    imageLoader.a(config);
    displayOptions = (new com.e.a.b.c_2.a()).b().a(com.e.a.b.a.f.EXACTLY).a(Bitmap.Config.RGB_565).d().f();
    cacheManager = ThumbnailLoader.getInstance(activity);
  }
  
  public final void setHideTimer(Timer hideTimer) {
      this.hideTimer = hideTimer;
  }

  /**
   * Only resets the flag so the next tap shows the controls; the gallery and action bar are left
   * as they are.
   */
  public final void resetControls() {
      controlsVisible = false;
  }
  
  public final void setPager(JazzyViewPager pager)
  {
    this.pager = pager;
  }

  public final int getCount()
  {
    return mediaAttachments.size();
  }

  /**
   * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged instead of
   * keeping existing views.
   */
  public final int getItemPosition(Object object)
  {
    return POSITION_NONE;
  }

  public final Object instantiateItem(ViewGroup container, final int position)
  {
	  
	// Inflated unattached because the view is added to the pager by hand further down, and only
	// when the list has items.
	final View itemView = inflater.inflate(R.layout.item_view_pager, container, false);

    
    // onClick acts only on views with the imagePlay id, so taps on the page itself do nothing.
    itemView.setOnClickListener(this);
    final PhotoView photoView = (PhotoView) itemView.findViewById(R.id.imageViewTouch);
    final ImageView playButton = (ImageView)itemView.findViewById(R.id.imagePlay);
    final CenterLayout centerLayout = (CenterLayout)itemView.findViewById(R.id.centerView);
    final VideoView videoView = (VideoView)itemView.findViewById(R.id.surface_view);

    playButton.setOnClickListener(this);
    photoView.setOnViewTapListener(this);

    // The page tag starts as an Integer and becomes the path string on GIF and video pages.
    // onClick casts it to String, which works because the play button is visible only on those
    // pages.
    photoView.setTag(Integer.valueOf(position));
    
    final ImageView thumbView = (ImageView)itemView.findViewById(R.id.imageThumbail);

    // With a null or empty list the inflated view is still returned but is never added to the
    // container or registered with the pager.
    if (mediaAttachments != null && mediaAttachments.size() > 0) 
    {
      boolean isVideo = mediaAttachments.get(position).isVideo();

      String imagePath = null;
      
      if (showFullSize)
      {
    	  imagePath = mediaAttachments.get(position).getOriginalPath();
      }
      else
      {
    	  imagePath = mediaAttachments.get(position).getHiddenPath();
      }
      
      if (!TextUtils.isEmpty(imagePath) && !isVideo)
      {
        photoView.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.GONE);
        // The match is a plain substring test, so both "/p/a.gif" and "/p/a.gif.tmp" count as GIFs
        // and get a play button.
        if(!TextUtils.isEmpty(imagePath) && imagePath.indexOf(".gif") != -1)
        {
          playButton.setVisibility(View.VISIBLE);
          photoView.setTag(imagePath);
          // Keyed by sibling view ids so onClick can find the photo, video and center views that
          // belong to this same page.
          playButton.setTag(R.id.imageViewTouch, photoView);
          playButton.setTag(R.id.surface_view, videoView);
          playButton.setTag(R.id.centerView, centerLayout);
        } else
        {
          playButton.setVisibility(View.GONE);
        }
        imageLoader.a((new StringBuilder("file://")).append(imagePath).toString(), photoView, displayOptions, new com.e.a.b.a.d() {
            @Override
			public void a() {
                thumbView.setVisibility(View.VISIBLE);
                // Show a thumbnail while the full image is loading
                try {

                    // Any exception here is swallowed, so the thumbnail view stays visible but
                    // keeps whatever bitmap it had.
                    Bitmap bitmap = loadBitmap(showFullSize, position);
                    thumbView.setImageBitmap(bitmap);

                } catch (final Exception e) {
                }
			}

            @Override
            public void a(final Bitmap loadedImage) {
                // The callback that receives a Bitmap hides the fallback thumbnail again.
                thumbView.setVisibility(View.GONE);
			}
        });
      } else
      if(!TextUtils.isEmpty(imagePath) && isVideo)
      {
        // Videos always get a play button and a video thumbnail, with a white fill when
        // no frame can be read.
        photoView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.GONE);
        photoView.setTag(imagePath);
        playButton.setTag(R.id.imageViewTouch, photoView);
        playButton.setTag(R.id.surface_view, videoView);
        playButton.setTag(R.id.centerView, centerLayout);
        Bitmap bitmap = BitmapLoader.getVideoThumbnail(imagePath);

        if(bitmap != null)
        {
            photoView.setImageBitmap(bitmap);
        }
        else
        {
            photoView.setImageDrawable(new ColorDrawable(activity.getResources().getColor(R.color.color_white)));
        }
      }
      ((ViewPager)container).addView(itemView, 0);
      // The view was just added at index 0, and here it is recorded against its position in the
      // pager; pager is null until setPager has run.
      pager.setObjectForPosition(itemView, position);
    }
    return itemView;
  }

  /**
   * When the page view is an OutlineContainer the match is against its first child; any other view
   * must be the very object returned by instantiateItem.
   */
  public final boolean isViewFromObject(View view, Object object)
  {
    boolean matches = true;
    if(view instanceof OutlineContainer)
    {
      if(((OutlineContainer)view).getChildAt(0) != object)
        matches = false;
    } else
    if(view != object)
      matches = false;
    return matches;
  }

  public final void destroyItem(ViewGroup container, int position, Object object)
  {
    // The object is the itemView returned by instantiateItem, so removing it undoes the addView
    // made there.
    container.removeView((View)object);
  }

  public final void restoreState(Parcelable state, ClassLoader loader)
  {
  }
  
  public final void startUpdate(View view)
  {
  }

  public final Parcelable saveState()
  {
    // Returning null means restoreState receives nothing to restore, and it ignores its input
    // anyway.
    return null;
  }

	/**
	 * The source path is getOriginalPath when fullSize is set and getHiddenPath otherwise. The result is
	 * rotated by the EXIF orientation of that path, and null is returned when nothing can be
	 * decoded.
	 */
	private Bitmap loadBitmap(boolean fullSize, int position) 
	{
		// Stays null on every path that finds or decodes nothing, and the callers then show no
		// bitmap.
		Bitmap bitmap = null;

		if (fullSize) {
			if (mediaAttachments.get(position).isVideo()) {
				try {
					// Video items take a frame thumbnail and rotate it by the EXIF orientation of
					// the same file; an exception from the inner block is swallowed and the
					// unrotated frame is returned.
					bitmap = BitmapLoader.getVideoThumbnail(mediaAttachments
							.get(position).getOriginalPath());
					try {
						final ExifInterface exif = new ExifInterface(
								mediaAttachments.get(position).getOriginalPath());

						// A missing tag reads as 1, which matches none of the three rotation cases
						// and leaves the matrix as identity.
						final int _orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION, 1);

						// Define a matrix object
						final Matrix matrix = new Matrix();

						if (_orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							matrix.postRotate(90);
						} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							matrix.postRotate(180);
						} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							matrix.postRotate(270);
						}

						if (bitmap != null) {
							// With ROTATE_90 a 400x300 bitmap comes back as 300x400.
							bitmap = Bitmap.createBitmap(
									bitmap,
									0,
									0,
									bitmap.getWidth(),
									bitmap.getHeight(),
									matrix,
									true);
						}
					} catch (Exception e) {
					}
				} catch (final Exception ex) {
					ex.printStackTrace();

					return null;
				}
			} else {
				try {
					// A cache hit is returned as is, without the EXIF rotation applied below.
					bitmap = cacheManager.getBitmapCache().get(
							mediaAttachments.get(position).getOriginalPath());
					if (bitmap != null) {
						return bitmap;
					}
					// Image items are decoded by media id, bounded by the max_size_thumb resource
					// value.
					bitmap = BitmapLoader.getThumbnail(
							activity,
							mediaAttachments.get(position).getMediaId(),
							activity.getResources().getInteger(
									R.integer.max_size_thumb));

					try {
						final ExifInterface exif = new ExifInterface(
								mediaAttachments.get(position).getOriginalPath());

						final int _orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION, 1);
						Log.d("EXIF", "Exif: " + _orientation);

						// Define a matrix object
						final Matrix matrix = new Matrix();

						if (_orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							matrix.postRotate(90);
						} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							matrix.postRotate(180);
						} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							matrix.postRotate(270);
						}

						// When getThumbnail returned null this call throws, the inner catch
						// swallows it, and null is returned.
						bitmap = Bitmap.createBitmap(
								bitmap,
								0,
								0,
								bitmap.getWidth(),
								bitmap.getHeight(),
								matrix,
								true);
					} catch (Exception e) {
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		} else {
			if (mediaAttachments.get(position).isVideo()) {
				try {
					bitmap = BitmapLoader.getVideoThumbnail(mediaAttachments
							.get(position).getHiddenPath());
					try {
						final ExifInterface exif = new ExifInterface(
								mediaAttachments.get(position).getHiddenPath());

						final int _orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION, 1);

						// Define a matrix object
						final Matrix matrix = new Matrix();

						if (_orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							matrix.postRotate(90);
						} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							matrix.postRotate(180);
						} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							matrix.postRotate(270);
						}

						if (bitmap != null) {
							bitmap = Bitmap.createBitmap(
									bitmap,
									0,
									0,
									bitmap.getWidth(),
									bitmap.getHeight(),
									matrix,
									true);
						}
					} catch (Exception e) {
					}
				} catch (final Exception ex) {
					 ex.printStackTrace();

					return null;
				}
			} else {
				// The thumbnail is a sibling file named as the hidden path plus a fixed suffix.
				final File thumb = new File(mediaAttachments.get(position)
						.getHiddenPath() + ".droidPro_Thumb");
				bitmap = cacheManager.getBitmapCache().get(
						mediaAttachments.get(position).getHiddenPath());

				// A cache hit is returned unrotated; with no cache hit and no thumbnail file the
				// result is null.
				if (bitmap == null) 
				{
					if (thumb.exists()) {
						try {

							bitmap = BitmapLoader.decodeScaledBitmap(
									thumb.getAbsolutePath(), activity
											.getResources().getInteger(
													R.integer.max_size_thumb));

							try {
								final ExifInterface exif = new ExifInterface(
										mediaAttachments.get(position)
												.getHiddenPath());

								final int _orientation = exif.getAttributeInt(
										ExifInterface.TAG_ORIENTATION, 1);

								// Define a matrix object
								final Matrix matrix = new Matrix();

								if (_orientation == ExifInterface.ORIENTATION_ROTATE_90) {
									matrix.postRotate(90);
								} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_180) {
									matrix.postRotate(180);
								} else if (_orientation == ExifInterface.ORIENTATION_ROTATE_270) {
									matrix.postRotate(270);
								}

								if (bitmap != null) {
									bitmap = Bitmap.createBitmap(
											bitmap,
											0,
											0,
											bitmap.getWidth(),
											bitmap.getHeight(),
											matrix,
											true);
								}
							} catch (Exception e) {
							}
						} catch (final Exception ex) {
						}
					}
				}
			}
		}
		return bitmap;
	}
  
  /**
   * Only the play button is handled; it reaches here only on GIF and video pages, whose photo view
   * tag is the path string.
   */
  public final void onClick(final View view)
  {
    if(view.getId() == R.id.imagePlay)
    {
      videoView = (VideoView)view.getTag(R.id.surface_view);
      centerLayout = (CenterLayout)view.getTag(R.id.centerView);
      photoView = (PhotoView)view.getTag(R.id.imageViewTouch);
      final String path = (String)photoView.getTag();
      playButton = (ImageView)view;
      if(view.getId() == R.id.imagePlay)
      {
        // GIF paths open ActivityViewGif with the path as an extra and request code 9 instead of
        // playing inline.
        if(path != null && path.indexOf(".gif") != -1)
        {
          Intent intent = new Intent(activity, ActivityViewGif.class);
          intent.putExtra("key_path_media", path);
          activity.startActivityForResult(intent, 9);
        } else
        {
          // The stored setting is parsed as an int, so a non-numeric value throws
          // NumberFormatException here.
          final int playMode = Integer.parseInt(SettingsStore.getString(activity, "playvideo", "1"));
          // The help dialog shows until the user presses OK; the flag is saved only in that
          // handler, so dismissing the dialog shows it again on the next tap.
          if(!BooleanPrefs.getBoolean(activity, "playvideohelp", false))
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.play_video));
            builder.setMessage(activity.getString(R.string.play_video_message));
            builder.setPositiveButton(activity.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
                	playVideo(view, path, playMode);
                  BooleanPrefs.putBoolean(activity, "playvideohelp", true);
				}
            });
            builder.show();
          } else
          {
            playVideo(view, path, playMode);
          }
        }
      }
    }
  }

  /**
   * playMode 1 plays inside the page, and any other value hands the path to an external app.
   */
  private void playVideo(View view, final String path, int playMode) {
	  
	  if(playMode == 1)
	  {
		  // Hiding the photo and the play button and showing centerLayout swaps the page to the
		  // video view held by the fields set in onClick.
		  photoView.setVisibility(View.GONE);
		  view.setVisibility(View.GONE);
		  centerLayout.setVisibility(View.VISIBLE);
		  videoView.setVideoPath(path);
		  videoView.setMediaController(new MediaController(activity));
		  videoView.requestFocus();
		  videoView.start();
		  videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
				public void onCompletion(MediaPlayer mp)
                {
                }
		  });
	  }
	  else
	  {
		  // Uses the same request code 9 as the GIF viewer; when starting the activity throws, a
		  // toast is shown instead.
		  Intent intent = new Intent(Intent.ACTION_VIEW);
		  intent.setDataAndType(Uri.parse(path), "video/*");
		  try
		  {
           activity.startActivityForResult(intent, 9);
         }
         catch(Exception e)
         {
           Toast.makeText(activity, activity.getString(R.string.cant_support_video), Toast.LENGTH_LONG).show();
         }
	  }
  }

  /**
   * Each tap cancels the hide timer, then shows or hides the gallery and action bar together
   * according to controlsVisible.
   */
  @Override
  public final void onViewTap(View view, float x, float y) {
      if (hideTimer != null) {
          hideTimer.cancel();
      }
      if (!controlsVisible) {
          gallery.setVisibility(View.VISIBLE);
          actionBar.show();
      } else {
          gallery.setVisibility(View.GONE);
          actionBar.hide();
      }
      // Flipped after the change so the next tap does the opposite.
      controlsVisible = !controlsVisible;
  }

}
