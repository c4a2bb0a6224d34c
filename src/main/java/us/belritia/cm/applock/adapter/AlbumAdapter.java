/*
 * Builds each album grid cell from the album list. getView inflates or reuses a cell, then sizes
 * the cell and its play overlay from the column width worked out in the constructor. It then fills
 * in the "name | count" text, the cover thumbnail and the overlay and check icons. In local mode
 * the cover comes from a ".droidPro_Thumb" file beside the cover path, rotated by the cover's EXIF
 * orientation; if that file is missing, the cover goes to ThumbnailLoader with refresher so the
 * grid can redraw. The setters change the sizes and selection mode that later getView calls use.
 */
package us.belritia.cm.applock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;

import java.io.File;
import java.util.ArrayList;

import us.belritia.cm.applock.media.ThumbnailLoader;
import us.belritia.cm.applock.model.ModelAlbum;
import us.belritia.cm.applock.model.ModelMediaOfAlbum;
import us.belritia.cmapplock.R;

/**
 * Grid cell adapter for albums. Each cell shows the album's first media thumbnail, "name | count",
 * a play overlay when the cover is a video and a check mark when selected.
 */
public final class AlbumAdapter extends ArrayAdapter<ModelAlbum> {
	/**
	 * The same list given to the ArrayAdapter superclass; getView uses it only to skip filling a
	 * cell when it is null or empty.
	 */
	private ArrayList<ModelAlbum> albums;
	private LayoutInflater inflater;
	private ThumbnailLoader thumbLoader;
	private d_2 imageLoader;
	/**
	 * Reassigned at the start of every getView call, so it holds the holder of the cell being
	 * bound and carries nothing from one call to the next.
	 */
	private AlbumViewHolder holder;
	/**
	 * Cell height in pixels; it starts equal to columnWidth, so cells stay square until
	 * setItemHeight is called.
	 */
	private int itemHeight;
	private int columnWidth;
	public boolean selectable = false;
	c_2 displayOptions;

	/**
	 * Handed to ThumbnailLoader so it can make the adapter redraw once a thumbnail has loaded.
	 */
	Runnable refresher = new Runnable() {
		public final void run() {
			AlbumAdapter.this.notifyDataSetChanged();
		}
	};

	private Context context;
	private boolean remoteMode;

	public AlbumAdapter(Context context, ArrayList<ModelAlbum> albums, boolean remoteMode) {
		super(context, 0, albums);

		this.context = context;
		this.remoteMode = remoteMode;
		this.albums = albums;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int width = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		// The screen width is split evenly by integer division among the configured column count;
		// e.g. width 1080 with 3 columns gives 360, and width 1000 with 3 columns gives 333 with
		// the remainder dropped.
		columnWidth = width / this.context.getResources().getInteger(R.integer.number_columns_album);
		itemHeight = columnWidth;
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

	public void setColumnWidth(int w) {
		this.columnWidth = w;
	}

	public void setItemHeight(int h) {
		this.itemHeight = h;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_album_new, parent, false);
			holder = new AlbumViewHolder();
			holder.playIcon = (ImageView) convertView.findViewById(R.id.imagePlay);
			holder.thumb = (ImageView) convertView.findViewById(R.id.image);
			holder.nameText = (TextView) convertView.findViewById(R.id.textNameAlbum);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.imageCheck);
			convertView.setTag(holder);
		} else
			holder = (AlbumViewHolder) convertView.getTag();

		/*
		 * The number or column change. Update the LayoutParams of the Views
		 */
		LayoutParams layoutParams = convertView.getLayoutParams();
		// A cell that has no LayoutParams yet keeps whatever size its parent gives it.
		if (layoutParams != null) {
			layoutParams.height = itemHeight;
			layoutParams.width = columnWidth;
			convertView.setLayoutParams(layoutParams);
		}

		LayoutParams layoutParamsPlay = holder.playIcon.getLayoutParams();
		if (layoutParamsPlay != null) {
			// The play overlay is a quarter of the cell each way, e.g. 90 by 90 inside a 360 by
			// 360 cell.
			layoutParamsPlay.height = itemHeight / 4;
			layoutParamsPlay.width = columnWidth / 4;
			holder.playIcon.setLayoutParams(layoutParamsPlay);
		}

		// With a null or empty list the cell comes back resized but keeps the content it had
		// before.
		if (albums != null && albums.size() > 0) {
			ModelAlbum album = getItem(position);
			if (album != null) {
				// e.g. an album named "Camera" with count 12 shows "Camera | 12".
				holder.nameText.setText(album.getName() + " | " + album.getCount());

				ModelMediaOfAlbum media = album.getMedia();
				// Remote mode never looks for the cached file; the cover's own path is its key.
				if (remoteMode)
					thumbLoader.displayThumbnail(media.isFirstVideo(), media.getFirstId(), media.getFirstPath(),
							holder.thumb, selectable, refresher, remoteMode, true);
				else {
					/*
					 * Use the cached thumbnail file when it exists
					 */
					File f = new File(media.getFirstPath() + ".droidPro_Thumb");
					// The cached file is the cover path with the suffix appended, e.g. /x/a.jpg
					// becomes /x/a.jpg.droidPro_Thumb.
					if (f.exists()) {
						Bitmap bmp = imageLoader.a("file://" + f.getAbsolutePath(), displayOptions);

						// Adapted the orientation
						try {
							// Orientation is read from the cover file itself, not from the cached
							// thumbnail.
							final ExifInterface exif = new ExifInterface(media.getFirstPath());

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

							// Builds a rotated copy of the whole bitmap with filtering; for any
							// other orientation the matrix stays identity. If anything in the try
							// block throws, the bitmap is shown as loaded, unrotated.
							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						} catch (Exception ignore) {
						}

						holder.thumb.setImageBitmap(bmp);
					} else {
						thumbLoader.displayThumbnail(media.isFirstVideo(), media.getFirstId(), media.getFirstPath(),
								holder.thumb, selectable, refresher, remoteMode, false);
					}
				}

				// A video cover shows the play overlay.
				if (media.isFirstVideo())
					holder.playIcon.setVisibility(View.VISIBLE);
				else
					holder.playIcon.setVisibility(View.GONE);

				// The check mark follows the model's selected field on every bind, so a change
				// shows on the next redraw.
				if (album.selected)
					holder.checkIcon.setVisibility(View.VISIBLE);
				else
					holder.checkIcon.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private final class AlbumViewHolder {
		TextView nameText;
		ImageView thumb;
		ImageView playIcon;
		ImageView checkIcon;
	}
}
