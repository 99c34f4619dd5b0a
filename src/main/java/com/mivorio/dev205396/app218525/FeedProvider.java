/*
 * Maps three URIs onto two tables through one UriMatcher, and query, update and delete share
 * table(), where() and whereArgs(), so a feeds/<id> URI acts on that single row while the plain
 * URIs act on whatever the selection picks. The database is opened through the helper that
 * onCreate builds, on the first read or write.
 */
package com.mivorio.dev205396.app218525;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The SQLite store behind FeedContract. Inserting a feed whose link is already stored returns
 * that row's URI and leaves the row as it is, so its id and last_update survive. Items are
 * listed newest first.
 */
public class FeedProvider extends ContentProvider {
	private static final int FEEDS = 1;
	private static final int FEED_ID = 2;
	private static final int ITEMS = 3;
	/**
	 * Any URI outside the three registered patterns yields NO_MATCH, which makes table() throw
	 * IllegalArgumentException.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(FeedContract.AUTHORITY, "feeds", FEEDS);
		// The # only matches a numeric segment, so feeds/abc falls to the default case.
		matcher.addURI(FeedContract.AUTHORITY, "feeds/#", FEED_ID);
		matcher.addURI(FeedContract.AUTHORITY, "items", ITEMS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade: raising the version would run onUpgrade and leave the
		// schema unchanged.
		helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The UNIQUE link column backs the lookup in insert, which finds an existing feed
				// before SQLite would reject the duplicate.
				db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
						+ "link TEXT NOT NULL UNIQUE, last_update TEXT)");
				db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
						+ "title TEXT, link TEXT, media_link TEXT, content TEXT, description TEXT, summary TEXT, "
						+ "pubdate TEXT, thumb TEXT, _data TEXT)");
				db.execSQL("CREATE INDEX items_channel ON items (channel_id)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		switch (matcher.match(uri)) {
			case FEEDS:
			case FEED_ID:
				return "feeds";
			case ITEMS:
				return "items";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean isRow(Uri uri) {
		return matcher.match(uri) == FEED_ID;
	}

	/** The selection, narrowed to the row a row URI names. */
	private static String where(Uri uri, String selection) {
		// For feeds/7 with selection "title=?", this gives "(title=?) AND (_id=?)" and whereArgs
		// appends "7"; with a null selection only "_id=?" remains.
		return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	/** The selection's arguments, with the row's id where where() added it. */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (sortOrder == null && table.equals("items")) {
			// pubdate is stored as UTC text in yyyy-MM-dd HH:mm:ss, so text order is time order;
			// items with equal dates keep their insertion order.
			sortOrder = "pubdate DESC, _id ASC";
		}
		return helper.getReadableDatabase().query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = -1;
		// The lookup and the insert share one transaction, so together they act as a single step.
		db.beginTransaction();
		try {
			if (table.equals("feeds")) {
				Cursor c = db.query("feeds", new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") },
						null, null, null);
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
				c.close();
			}
			// Items are never checked for duplicates; db.insert returns -1 on failure, which
			// becomes a null URI below.
			if (id == -1) {
				id = db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return id == -1 ? null : ContentUris.withAppendedId(table.equals("feeds")
				? FeedContract.FeedTable.CONTENT_URI : FeedContract.ItemsTable.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
