package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Shows one feed item a row: its title and its date in local time, and, with the byte
 * constructor, the thumbnail, which is fetched once in the background and kept for the adapter's life.
 * The rows follow the cursor one to one; the screens requery it themselves.
 */
class FeedCursorAdapter extends CursorAdapter {
	private final boolean showThumbs;
	private final HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Text rows. */
	FeedCursorAdapter(Context context, Cursor c, ListView list) {
		super(context, c, 0);
		showThumbs = false;
	}

	/** Rows with the thumbnail. */
	FeedCursorAdapter(Context context, Cursor c, ListView list, byte variant) {
		super(context, c, 0);
		showThumbs = true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.feed_row, parent, false);
		view.findViewById(R.id.entry_thumb).setVisibility(showThumbs ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.entry_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		String date = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
		if (date == null) {
			date = "";
		}
		try {
			date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
					.format(FeedParser.utcFormat(FeedParser.STORED_DATE).parse(date));
		} catch (ParseException e) {
			// shown as the feed gave it
		}
		((TextView) view.findViewById(R.id.entry_date)).setText(date);
		if (showThumbs) {
			loadThumb((ImageView) view.findViewById(R.id.entry_thumb), cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
		}
	}

	private void loadThumb(ImageView view, final String url) {
		view.setImageBitmap(thumbs.get(url));
		if (url == null || thumbs.containsKey(url)) {
			return;
		}
		thumbs.put(url, null);
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// no thumbnail
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					public void run() {
						thumbs.put(url, loaded);
						// Every row showing this thumbnail binds it again.
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
}
