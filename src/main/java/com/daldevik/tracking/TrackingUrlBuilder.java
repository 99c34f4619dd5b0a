package com.daldevik.tracking;

/**
 * Appends the tracking parameters to an ad's click URL.
 */
public final class TrackingUrlBuilder {
	public static TrackingUrlBuilder instance = new TrackingUrlBuilder();

	public String build(String clickUrl, String params) {
		return clickUrl + (clickUrl.contains("?") ? "&" : "?") + params;
	}
}
