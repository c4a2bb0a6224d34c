/*
 * Builds the grid cells for the media of one album. getView sizes each square cell and its play
 * overlay from itemSize, which the constructor works out from the screen width. In local mode it
 * shows a ".droidPro_Thumb" file beside the hidden path when one exists, rotated by that path's
 * EXIF orientation; otherwise it hands the item to ThumbnailLoader with refresher, which can
 * redraw the grid. The overlay marks GIF paths and videos, and a check icon marks selected items;
 * setSelectable and setItemSize affect later binds.
 */
package us.belritia.cm.applock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;

import java.io.File;
import java.util.ArrayList;

import us.belritia.cm.applock.media.ThumbnailLoader;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cmapplock.R;

/**
 * Grid cell adapter for the media inside one album, with a play overlay for GIFs and videos and
 * a check mark when selected.
 */
public final class MediaAdapter extends ArrayAdapter<ModelMedia> {
	private ArrayList<ModelMedia> media;
	private LayoutInflater inflater;
	private MediaViewHolder holder;
	private ThumbnailLoader thumbLoader;
	/**
	 * Reads the cached thumbnail file in getView, using the options built in the constructor.
	 */
	private d_2 imageLoader;
	private int itemSize;
	public boolean selectable = false;
	c_2 displayOptions;

	Runnable refresher = new Runnable() {
		public final void run() {
			MediaAdapter.this.notifyDataSetChanged();
		}
	};

	private Context context;
	private boolean useRemoteThumb;

	public MediaAdapter(Context context, ArrayList<ModelMedia> media, boolean useRemoteThumb) {
		super(context, R.layout.item_media, media);

		this.context = context;
		this.media = media;
		this.useRemoteThumb = useRemoteThumb;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int width = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		// The 10 pixels are subtracted after the division; e.g. width 1080 with 3 columns gives
		// 360 - 10 = 350.
		itemSize = width / this.context.getResources().getInteger(R.integer.number_columns_album_view) - 10;
		thumbLoader = ThumbnailLoader.getInstance(context);

		e_2 config = new e_2.a(context).a();
		imageLoader = d_2.a();
		imageLoader.a(config);

		displayOptions = new c_2.a().a()
				.c()
				.d()
				.a(Bitmap.Config.RGB_565) // Use to be a RGB_565
				.f();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setItemSize(int size) {
		this.itemSize = size;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_media, parent, false);
			holder = new MediaViewHolder();
			holder.playIcon = (ImageView) convertView.findViewById(R.id.imagePlay);
			holder.thumb = (ImageView) convertView.findViewById(R.id.image);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.imageCheck);
			convertView.setTag(holder);
		} else
			holder = (MediaViewHolder) convertView.getTag();

		LayoutParams layoutParams = convertView.getLayoutParams();
		// A cell that has no LayoutParams yet keeps the size its parent gives it.
		if (layoutParams != null) {
			layoutParams.height = itemSize;
			layoutParams.width = itemSize;
			convertView.setLayoutParams(layoutParams);
		}

		LayoutParams layoutParamsPlay = holder.playIcon.getLayoutParams();
		if (layoutParamsPlay != null) {
			// The overlay is half the cell each way, e.g. 175 for a 350 cell.
			layoutParamsPlay.height = itemSize / 2;
			layoutParamsPlay.width = itemSize / 2;
			holder.playIcon.setLayoutParams(layoutParamsPlay);
		}

		// With a null or empty list the cell comes back resized but keeps its earlier content.
		if (media != null && media.size() > 0) {
			ModelMedia mediaI = getItem(position);
			if (mediaI != null) {
				// The remote path takes getOriginalPath as the source. The local path takes
				// getHiddenPath, both for the cache file and for EXIF.
				if (useRemoteThumb)
					thumbLoader.displayThumbnail(mediaI.video, mediaI.getMediaId(), mediaI.getOriginalPath(),
							holder.thumb, selectable, refresher, useRemoteThumb, false);
				else {
					/*
					 * Use the cached thumbnail file when it exists
					 */
					File f = new File(mediaI.getHiddenPath() + ".droidPro_Thumb");
					// The cached file is the hidden path with the suffix appended, e.g. /h/x
					// becomes /h/x.droidPro_Thumb.
					if (f.exists()) {
						Bitmap bmp = imageLoader.a("file://" + f.getAbsolutePath(), displayOptions);

						/*
						 * Adapted the orientation
						 */
						try {
							// Orientation comes from the hidden file, not from the cached
							// thumbnail.
							final ExifInterface exif = new ExifInterface(mediaI.getHiddenPath());

							final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
									ExifInterface.ORIENTATION_NORMAL);

							Matrix matrix = new Matrix();

							if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
								matrix.postRotate(90);
							} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
								matrix.postRotate(180);
							} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
								matrix.postRotate(270);
							}

							// Builds a rotated copy of the whole bitmap with filtering; with no
							// rotation tag the matrix stays identity. If anything in the try block
							// throws, the bitmap is shown unrotated.
							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						} catch (Exception ignore) {
						}

						// The cached bitmap is set directly, without going through refresher.
						holder.thumb.setImageBitmap(bmp);
					} else
						thumbLoader.displayThumbnail(mediaI.video, mediaI.getMediaId(), mediaI.getHiddenPath(),
								holder.thumb, selectable, refresher, useRemoteThumb, false);
				}

				// ".gif" is a case-sensitive substring test anywhere in title or path2, so ".GIF"
				// does not match. The video flag also shows the overlay.
				if ((!TextUtils.isEmpty(mediaI.getHiddenPath()) && mediaI.getHiddenPath().indexOf(".gif") != -1)
						|| (!TextUtils.isEmpty(mediaI.getOriginalPath()) && mediaI.getOriginalPath().indexOf(".gif") != -1))
					holder.playIcon.setVisibility(View.VISIBLE);
				else if (mediaI.video)
					holder.playIcon.setVisibility(View.VISIBLE);
				else
					holder.playIcon.setVisibility(View.GONE);

				// The check mark follows the model's selected field on every bind.
				if (mediaI.selected)
					holder.checkIcon.setVisibility(View.VISIBLE);
				else
					holder.checkIcon.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private final class MediaViewHolder {
		ImageView thumb;
		ImageView playIcon;
		ImageView checkIcon;
	}
}
