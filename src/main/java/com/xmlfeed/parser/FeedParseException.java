package com.xmlfeed.parser;

/**
 * Thrown when a document is not well-formed XML or is not a feed that any registered handler
 * reads. Network failures are not wrapped in it.
 */
public class FeedParseException extends Exception {
	public FeedParseException(String message) {
		super(message);
	}

	public FeedParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
