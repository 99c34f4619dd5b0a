package com.mivorio.dev205396.app218525;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stores one channel's parsed items. They are held until the document has been read to its end,
 * so a cancelled or broken parse stores nothing; an item whose link is already stored for the
 * channel is not stored twice (items without a link are all kept).
 */
public class ChannelStore {
	private final ContentResolver resolver;
	private final long channelId;
	private final ArrayList<ContentValues> items = new ArrayList<ContentValues>();
	private String title;

	public ChannelStore(ContentResolver resolver, long channelId) {
		this.resolver = resolver;
		this.channelId = channelId;
	}

	void addItem(ContentValues item) {
		if (item.getAsString("link") == null) {
			item.put("link", "");
		}
		item.put("channel_id", channelId);
		items.add(item);
	}

	void setTitle(String title) {
		this.title = title;
	}

	void commit() {
		HashSet<String> links = new HashSet<String>();
		Cursor c = resolver.query(FeedContract.ItemsTable.CONTENT_URI, new String[] { "link" }, "channel_id=?",
				new String[] { "" + channelId }, null);
		if (c != null) {
			while (c.moveToNext()) {
				links.add(c.getString(0));
			}
			c.close();
		}
		ArrayList<ContentValues> fresh = new ArrayList<ContentValues>();
		for (ContentValues item : items) {
			String link = item.getAsString("link");
			if (link.isEmpty() || links.add(link)) {
				fresh.add(item);
			}
		}
		items.clear();
		resolver.bulkInsert(FeedContract.ItemsTable.CONTENT_URI, fresh.toArray(new ContentValues[fresh.size()]));
		if (title != null) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			resolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
			title = null;
		}
	}
}
