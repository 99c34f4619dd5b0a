package com.mivorio.dev205396.app218525;

import android.content.ContentValues;

import com.xmlfeed.parser.handler.ElementHandler;

import org.xmlpull.v1.XmlPullParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The handlers RssService registers for RSS 1.0 (RDF), RSS 2.0 and Atom documents. Each reacts
 * only to its own elements and hands every item it reads to the ChannelStore. keepMedia fills
 * media_link from enclosures and media:content and thumb from media:thumbnail; a YouTube feed
 * takes the thumbnail and the media:player page instead, and its media:description.
 */
public class FeedParser {
	static final String ATOM = "http://www.w3.org/2005/Atom";
	static final String RSS1 = "http://purl.org/rss/1.0/";
	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
	static final String DC = "http://purl.org/dc/elements/1.1/";
	static final String MEDIA = "http://search.yahoo.com/mrss/";

	/** pubdate is stored in this form, in UTC, so that the items sort by it. */
	static final String STORED_DATE = "yyyy-MM-dd HH:mm:ss";
	private static final String[] FEED_DATES = { "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd" };

	public void addHandler(List<ElementHandler> handlers, FeedHandler handler, boolean keepMedia, boolean youTubeFeed) {
		handler.keepMedia |= keepMedia;
		handler.youTubeFeed = youTubeFeed;
		handlers.add(handler);
	}

	/** A date format in UTC, such as the stored form, STORED_DATE. */
	static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** An RFC 822 or RFC 3339 date in the stored form; text that is neither is kept as it is. */
	static String toStoredDate(String text) {
		for (String pattern : FEED_DATES) {
			try {
				return utcFormat(STORED_DATE).format(utcFormat(pattern).parse(text));
			} catch (ParseException e) {
				// try the next form
			}
		}
		return text;
	}

	/**
	 * Collects one record (an item, or the RDF channel) into ContentValues, from the element
	 * isRecord accepts to its end tag. Subclasses map the record's direct children to columns.
	 */
	abstract static class FeedHandler implements ElementHandler<ChannelStore> {
		boolean keepMedia;
		boolean youTubeFeed;
		ContentValues record;
		private int depth;

		abstract boolean isRecord(XmlPullParser p);

		/** The column a direct child of the record fills with its text, or null. */
		abstract String column(String ns, String name);

		abstract void store(ContentValues record, ChannelStore store);

		void put(String column, String value) {
			if (value != null && !value.equals("") && record.get(column) == null) {
				record.put(column, value);
			}
		}

		/** Reads what a child element carries in its attributes. */
		void startChild(XmlPullParser p, String ns, String name) {
			String url = p.getAttributeValue(null, "url");
			if (MEDIA.equals(ns)) {
				if (name.equals("thumbnail") && (keepMedia || youTubeFeed)) {
					put("thumb", url);
				} else if (name.equals("player") && youTubeFeed) {
					put("media_link", url);
				} else if (name.equals("content") && keepMedia) {
					put("media_link", url);
				}
			} else if (name.equals("enclosure") && keepMedia) {
				put("media_link", url);
			}
		}

		public void startElement(XmlPullParser p, ChannelStore store) {
			if (record == null) {
				if (isRecord(p)) {
					record = new ContentValues();
					depth = p.getDepth();
					startChild(p, p.getNamespace(), p.getName());
				}
			} else {
				startChild(p, p.getNamespace(), p.getName());
			}
		}

		public void endElement(XmlPullParser p, String text, ChannelStore store) {
			if (record == null) {
				return;
			}
			String ns = p.getNamespace();
			String name = p.getName();
			if (p.getDepth() == depth) {
				store(record, store);
				record = null;
			} else if (youTubeFeed && MEDIA.equals(ns) && name.equals("description")) {
				put("description", text);
			} else if (p.getDepth() == depth + 1) {
				String column = column(ns, name);
				if (column != null) {
					put(column, column.equals("pubdate") ? toStoredDate(text) : text);
				}
			}
		}

		public void endDocument(ChannelStore store) {
			store.commit();
		}
	}

	/** Columns shared by the RSS 1.0 and RSS 2.0 items. */
	static String rssColumn(String ns, String name) {
		if (CONTENT.equals(ns) && name.equals("encoded")) {
			return "content";
		}
		if (DC.equals(ns) && name.equals("date")) {
			return "pubdate";
		}
		return null;
	}

	/** The RSS 1.0 channel, a sibling of the items; its title becomes the feed's title. */
	public static class RdfChannelHandler extends FeedHandler {
		boolean isRecord(XmlPullParser p) {
			return p.getDepth() == 2 && RSS1.equals(p.getNamespace()) && p.getName().equals("channel");
		}

		String column(String ns, String name) {
			return RSS1.equals(ns) && name.equals("title") ? "title" : null;
		}

		void store(ContentValues record, ChannelStore store) {
			store.setTitle(record.getAsString("title"));
		}
	}

	/** rdf:RDF/item; the link falls back to rdf:about. */
	public static class RdfItemHandler extends FeedHandler {
		private String about;

		boolean isRecord(XmlPullParser p) {
			return p.getDepth() == 2 && RSS1.equals(p.getNamespace()) && p.getName().equals("item");
		}

		@Override
		void startChild(XmlPullParser p, String ns, String name) {
			super.startChild(p, ns, name);
			if (name.equals("item")) {
				about = p.getAttributeValue(RDF, "about");
			}
		}

		String column(String ns, String name) {
			if (RSS1.equals(ns) && (name.equals("title") || name.equals("link") || name.equals("description"))) {
				return name;
			}
			return rssColumn(ns, name);
		}

		void store(ContentValues record, ChannelStore store) {
			put("link", about);
			store.addItem(record);
		}
	}

	/** rss/channel/item; the link falls back to a guid that is a permalink. */
	public static class RssHandler extends FeedHandler {
		private boolean permaLink;

		public RssHandler(boolean flickr) {
			// A Flickr photo feed always keeps its media.
			keepMedia = flickr;
		}

		boolean isRecord(XmlPullParser p) {
			return p.getDepth() == 3 && p.getNamespace().equals("") && p.getName().equals("item");
		}

		@Override
		void startChild(XmlPullParser p, String ns, String name) {
			super.startChild(p, ns, name);
			if (name.equals("guid")) {
				permaLink = !"false".equals(p.getAttributeValue(null, "isPermaLink"));
			}
		}

		String column(String ns, String name) {
			if (ns.equals("") && (name.equals("title") || name.equals("link") || name.equals("description")
					|| (name.equals("guid") && permaLink))) {
				return name;
			}
			if (ns.equals("") && name.equals("pubDate")) {
				return "pubdate";
			}
			return rssColumn(ns, name);
		}

		void store(ContentValues record, ChannelStore store) {
			String guid = record.getAsString("guid");
			record.remove("guid");
			put("link", guid);
			store.addItem(record);
		}
	}

	/** feed/entry; the link is the alternate one, an html one first; published, else updated. */
	public static class AtomHandler extends FeedHandler {
		private boolean htmlLink;

		boolean isRecord(XmlPullParser p) {
			return p.getDepth() == 2 && ATOM.equals(p.getNamespace()) && p.getName().equals("entry");
		}

		@Override
		void startChild(XmlPullParser p, String ns, String name) {
			super.startChild(p, ns, name);
			if (name.equals("entry")) {
				htmlLink = false;
			} else if (ATOM.equals(ns) && name.equals("link")) {
				String rel = p.getAttributeValue(null, "rel");
				String href = p.getAttributeValue(null, "href");
				if (rel == null || rel.equals("alternate")) {
					if (!htmlLink && "text/html".equals(p.getAttributeValue(null, "type"))) {
						htmlLink = true;
						record.remove("link");
					}
					put("link", href);
				} else if (rel.equals("enclosure") && keepMedia && !youTubeFeed) {
					put("media_link", href);
				}
			}
		}

		String column(String ns, String name) {
			if (!ATOM.equals(ns)) {
				return null;
			}
			if (name.equals("title") || name.equals("content") || name.equals("summary")) {
				return name;
			}
			return name.equals("published") ? "pubdate" : name.equals("updated") ? "updated" : null;
		}

		void store(ContentValues record, ChannelStore store) {
			String updated = record.getAsString("updated");
			record.remove("updated");
			if (updated != null) {
				put("pubdate", toStoredDate(updated));
			}
			store.addItem(record);
		}
	}
}
