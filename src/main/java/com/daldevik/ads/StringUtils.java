package com.daldevik.ads;

/**
 * The SDK's string checks: empty means null or no characters, text means something besides blanks.
 */
public final class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}
}
