package com.daldevik.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daldevik.adrock.AdRock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads the SDK's images and texts from the host app's assets.
 */
public final class AssetImageLoader {

	public static Bitmap loadBitmap(String name) {
		try {
			InputStream in = AdRock.getInstance().getContext().getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ErrorLogger.doNothing();
			return null;
		}
	}

	public static String loadText(String name) {
		try {
			InputStream in = AdRock.getInstance().getContext().getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			ErrorLogger.doNothing();
			return "";
		}
	}
}
