/*
 * Downloads an image in the background and shows it in an ImageView. doInBackground takes the
 * first view passed to execute, reads the URL from that view's tag because the url field starts
 * empty, and fetches the bitmap. onPostExecute then sets the image and makes the view visible on
 * the UI thread.
 */
package com.daldevik.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public final class RemoteImageTask extends AsyncTask<ImageView, Void, Bitmap> {

	private ImageView imageView = null;
	private String url = "";
	
	@Override
	protected final Bitmap doInBackground(ImageView... imageViews) {
		// Open a stream from the URL
		
		this.imageView = imageViews[0];
		
		if (StringUtils.isEmpty(this.url)) {
			this.url = (String) this.imageView.getTag();
		}
				
		return downloadBitmap(this.url);
	}

	@Override
	protected final void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
		imageView.setVisibility(View.VISIBLE);
	}

	private static Bitmap downloadBitmap(String url) {
		// A blank 1x1 bitmap is returned if opening or reading the URL throws.
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		try {
			InputStream in = new URL(url).openConnection()
					.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			ErrorLogger.doNothing();
		}
		return bitmap;
	}
}
