/*
 * Decodes image files and media store thumbnails at reduced sizes to limit memory use. Every
 * public method turns an OutOfMemoryError or any other exception into a null return, so callers
 * must check for null.
 */
package us.belritia.cm.applock.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public final class BitmapLoader {

	/**
	 * Divides the smaller image side by the matching requested side and rounds: 4000x3000 against
	 * 500x500 gives round(3000/500) = 6. When the image already fits both limits it returns 2, not
	 * 1.
	 */
	private static int computeSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int sampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				sampleSize = Math.round((float)height / reqHeight);
			} else {
				sampleSize = Math.round((float)width / reqWidth);
			}
		} else {
			sampleSize = 2;
		}
		return sampleSize;
	}

	public static Bitmap getThumbnail(Context context, long imageId,
			int reqWidth) throws Exception {

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// These options have not decoded anything, so outWidth and outHeight are 0, and for a
			// non-negative reqWidth the helper returns 2.
			options.inSampleSize = computeSampleSize(options, reqWidth, reqWidth);
			return MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(), imageId,
					MediaStore.Images.Thumbnails.MINI_KIND, options);

		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;

		}

	}

	public static Bitmap getVideoThumbnail(String path) {
		try {
			return ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (Exception e) {
			return null;

		}
	}
	
	public static Bitmap decodeSampledBitmap(String path, int reqWidth,
			int reqHeight) {

		try {

			int scale = 1;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = computeSampleSize(options, reqHeight, reqWidth);
			BitmapFactory.decodeFile(path, options);

			// Picks the power of two nearest to the larger of the two scale ratios. Fitting
			// 2000x1000 into 500x500 gives max(0.25, 0.5) = 0.5, exponent 1 and scale 2; 4000x4000
			// gives 0.125 and scale 8. A ratio such as 0.9 rounds to exponent 0, which the next
			// check raises to 2.
			if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(Math.max((double) reqWidth / options.outWidth,
								(double) reqHeight / options.outHeight))
								/ Math.log(0.5)));
				if (scale == 1) {
					scale = 2;
				}
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = scale;

			return BitmapFactory.decodeFile(path, options);

		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;

		}

	}

	// 创建一个缩放后的图片
	public static Bitmap decodeScaledBitmap(String path, int dstWidth) {
		try {
			Bitmap b = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			BitmapFactory.decodeFile(path, opts);
			int outHeight = opts.outHeight;
			int outWidth = opts.outWidth;
			// 根据目标大小和图片大小计算出缩放比例
			if (outHeight > dstWidth || outWidth > dstWidth) {
				int sampleSizeheight = Math.round((float) outHeight / (float)dstWidth);
				int sampleSizewidth = Math.round((float) outWidth / (float)dstWidth);
				// Uses the smaller of the two ratios so neither side drops far below dstWidth:
				// 3000x2000 against 500 gives 6 and 4, so 4.
				if (sampleSizeheight < sampleSizewidth) {
					opts.inSampleSize = sampleSizeheight;
				} else {
					opts.inSampleSize = sampleSizewidth;
				}
			}

			opts.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(path, opts);
			// Converts to RGB_565, which uses two bytes per pixel. A null decode fails here and
			// also ends in the catch, returning null.
			b = b.copy(Bitmap.Config.RGB_565, false);
			return b;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;

		}
	}
}
