/*
 * Fills a Gallery strip with square thumbnail cells whose side is set in the constructor from the
 * screen width and orientation. getView sizes each cell and its play overlay, then asks
 * ThumbnailLoader for the thumbnail. It passes the original path when useRemoteThumb is set and
 * the hidden path otherwise, along with refresher so the loader can redraw the strip. GIF paths
 * and videos show the overlay.
 */
package us.belritia.cm.applock.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

import us.belritia.cm.applock.media.ThumbnailLoader;
import us.belritia.cm.applock.model.ModelMedia;
import us.belritia.cmapplock.R;

/**
 * Thumbnail strip adapter for a Gallery widget, with a play overlay for GIFs and videos.
 */
public final class GalleryAdapter extends ArrayAdapter<ModelMedia> {
	private ArrayList<ModelMedia> media;
	private int itemSize;
	private ThumbnailLoader thumbLoader;
	private GalleryViewHolder holder;

	private Context context;
	private boolean useRemoteThumb;

	public GalleryAdapter(Context context, Gallery gallery,
			ArrayList<ModelMedia> media, boolean useRemoteThumb) {
		super(context, R.layout.item_gallery, media);
		this.useRemoteThumb = useRemoteThumb;
		this.context = context;
		this.media = media;

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Landscape fits seven cells across the width and portrait four; e.g. 1080 pixels wide in
		// portrait gives 270. Any other orientation value leaves itemSize at 0 until setItemSize
		// is called.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			itemSize = display.getWidth() / 7;
		else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			itemSize = display.getWidth() / 4;
		thumbLoader = ThumbnailLoader.getInstance(context);
	}

	public void setItemSize(int size) {
		this.itemSize = size;
	}

	Runnable refresher = new Runnable() {
		public final void run() {
			GalleryAdapter.this.notifyDataSetChanged();
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_gallery, parent, false);
			holder = new GalleryViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.image);
			holder.playIcon = (ImageView) convertView
					.findViewById(R.id.imagePlay);
			convertView.setTag(holder);
		} else {
			holder = (GalleryViewHolder) convertView.getTag();
		}
		// A Gallery child needs Gallery.LayoutParams. They are set on every bind, so a size from
		// setItemSize also reaches reused cells.
		convertView.setLayoutParams(new Gallery.LayoutParams(itemSize, itemSize));

		LayoutParams layoutParamsPlay = holder.playIcon.getLayoutParams();
		if (layoutParamsPlay != null) {
			// The overlay is half the cell each way, e.g. 135 for a 270 cell.
			layoutParamsPlay.height = itemSize / 2;
			layoutParamsPlay.width = itemSize / 2;
			holder.playIcon.setLayoutParams(layoutParamsPlay);
		}

		// With a null or empty list the cell comes back sized but keeps its earlier content.
		if (media != null && media.size() > 0) {
			ModelMedia mediaI = getItem(position);
			if (mediaI != null) {
				// Both branches pass false for selection and for the last flag; they differ only
				// in which path is the source.
				if (useRemoteThumb)
					thumbLoader.displayThumbnail(mediaI.video, mediaI.getMediaId(),
							mediaI.getOriginalPath(), holder.thumb, false, refresher,
							useRemoteThumb, false);
				else
					thumbLoader.displayThumbnail(mediaI.video, mediaI.getMediaId(),
							mediaI.getHiddenPath(), holder.thumb, false, refresher,
							useRemoteThumb, false);

				// Case-sensitive ".gif" substring in the hidden or original path, or the video flag,
				// shows the play overlay at half the item size.
				if ((!TextUtils.isEmpty(mediaI.getHiddenPath()) && mediaI.getHiddenPath().indexOf(".gif") != -1)
						|| (!TextUtils.isEmpty(mediaI.getOriginalPath()) && mediaI.getOriginalPath().indexOf(".gif") != -1))
					holder.playIcon.setVisibility(View.VISIBLE);
				else if (mediaI.video)
					holder.playIcon.setVisibility(View.VISIBLE);
				else
					holder.playIcon.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private final class GalleryViewHolder {
		ImageView thumb;
		ImageView playIcon;
	}
}
