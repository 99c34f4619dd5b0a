package com.xmlfeed.parser.handler;

import org.xmlpull.v1.XmlPullParser;

/**
 * Receives the elements of a streamed document. The parser stands on the element in question,
 * so getName, getNamespace, getDepth and the attributes can be read from it.
 */
public interface ElementHandler<T> {
	void startElement(XmlPullParser parser, T target);

	/** text is the trimmed character data since the last start tag. */
	void endElement(XmlPullParser parser, String text, T target);

	/** Called once the whole document has been read, and not after a cancel or an error. */
	void endDocument(T target);
}
