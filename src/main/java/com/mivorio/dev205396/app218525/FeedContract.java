package com.mivorio.dev205396.app218525;

import android.net.Uri;

/**
 * The URIs of FeedProvider's two tables: the feeds (one row a channel: _id, title, link,
 * last_update) and their items (channel_id, title, link, media_link, content, description,
 * summary, pubdate, thumb, _data).
 */
public final class FeedContract {
	public static final String AUTHORITY = "com.mivorio.dev205396.app218525.provider.FeedProvider";

	public static final class FeedTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
	}

	public static final class ItemsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
	}
}
