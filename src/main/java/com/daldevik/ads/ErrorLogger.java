/*
 * Provides a no-op method that callers invoke to discard caught exceptions.
 */
package com.daldevik.ads;

public final class ErrorLogger {

	public static void doNothing() {}

}
