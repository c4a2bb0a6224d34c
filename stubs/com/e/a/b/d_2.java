// Stand-in for the image loader library used by the adapters: decodes file:// images with
// BitmapFactory, synchronously, in the options' Bitmap.Config.
package com.e.a.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class d_2 {
	private static d_2 instance;
	private e_2 config;

	/** The one loader. */
	public static synchronized d_2 a() {
		if (instance == null)
			instance = new d_2();
		return instance;
	}

	/** Keeps the first configuration; later ones are ignored. */
	public synchronized void a(e_2 config) {
		if (this.config == null)
			this.config = config;
	}

	/** Decodes the image at uri now; null when it cannot be decoded. */
	public Bitmap a(String uri, c_2 options) {
		String path = uri.startsWith("file://") ? uri.substring(7) : uri;
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inPreferredConfig = options.config;
		return BitmapFactory.decodeFile(path, decode);
	}

	/**
	 * Decodes the image at uri into view. listener (may be null) hears a() first and a(Bitmap)
	 * once the bitmap is shown; when nothing can be decoded the view is left as it was.
	 */
	public void a(String uri, ImageView view, c_2 options, com.e.a.b.a.d listener) {
		if (listener != null)
			listener.a();
		Bitmap bitmap = a(uri, options);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			if (listener != null)
				listener.a(bitmap);
		}
	}
}
