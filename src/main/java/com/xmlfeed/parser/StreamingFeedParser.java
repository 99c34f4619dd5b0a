package com.xmlfeed.parser;

import com.xmlfeed.parser.handler.ElementHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a document through a pull parser and hands every element to each handler. The
 * encoding comes from the document itself. cancel() may be called from another thread; the
 * parse then returns at the next event and the handlers get no endDocument.
 */
public class StreamingFeedParser<T> {
	private final ElementHandler<T>[] handlers;
	private volatile boolean cancelled = false;

	public StreamingFeedParser(ElementHandler<T>[] handlers) {
		this.handlers = handlers;
	}

	public void parse(InputStream in, T target) throws FeedParseException, IOException {
		if (handlers.length == 0) {
			throw new FeedParseException("Not a feed");
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			StringBuilder text = new StringBuilder();
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (cancelled) {
					return;
				}
				if (type == XmlPullParser.START_TAG) {
					text.setLength(0);
					for (ElementHandler<T> handler : handlers) {
						handler.startElement(parser, target);
					}
				} else if (type == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (type == XmlPullParser.END_TAG) {
					String value = text.toString().trim();
					text.setLength(0);
					for (ElementHandler<T> handler : handlers) {
						handler.endElement(parser, value, target);
					}
				}
			}
			// The pull parser ends a document that breaks off without an error; its open elements tell.
			if (parser.getDepth() > 0) {
				throw new FeedParseException("Unexpected end of document");
			}
		} catch (XmlPullParserException e) {
			throw new FeedParseException(e.getMessage(), e);
		}
		if (!cancelled) {
			for (ElementHandler<T> handler : handlers) {
				handler.endDocument(target);
			}
		}
	}

	public void cancel() {
		cancelled = true;
	}
}
