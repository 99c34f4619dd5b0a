/*
 * Sends named analytics events, each tagged with a group, through a shared TrackingUrlBuilder
 * client unless SDK settings disable it. The first getInstance call builds the single instance
 * and, only when settings aren't disabled, creates, initializes and identifies the client and
 * attaches default properties. Later calls return that instance and ignore their argument.
 * logEvent drops an event when there is no client, when analytics is off, or when setFilters has
 * excluded its name or group.
 */
package com.daldevik.ads;

import com.daldevik.adrock.AdRock;
import com.daldevik.analytics.TrackingUrlBuilder;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsTracker {
	private static AnalyticsTracker instance;
	private SdkInitializer settings;
	private TrackingUrlBuilder client;
	private HashSet<String> excludedEvents;
	private HashSet<String> excludedGroups;

	private AnalyticsTracker(AdRock adRock) {
		settings = SdkInitializer.getInstance(adRock.getContext());
		this.excludedEvents = new HashSet<String>();
		this.excludedGroups = new HashSet<String>();
	}

	public static AnalyticsTracker getInstance(AdRock adRock) {
		if (instance == null) {
			AnalyticsTracker tracker = new AnalyticsTracker(adRock);
			instance = tracker;
			// When settings are disabled, client stays null, so every log and flush call returns
			// without doing anything.
			if (!tracker.settings.isDisabled()) {
				tracker.client = TrackingUrlBuilder.getInstance(adRock.getContext(), tracker.settings.getTrackingEndpoint(), tracker.settings.getTrackingToken());
				tracker.client.initialize();
				tracker.client.getUser().identify(tracker.settings.getDeviceId());
				try {
					JSONObject callData = new JSONObject();
					callData.put("app_key", adRock.getAppKey());
					callData.put("package", adRock.getContext().getPackageName());
					callData.put("device_id", tracker.settings.getDeviceId());
					callData.put("sdk_version", tracker.settings.getSdkVersion());
					tracker.client.setDefaultProperties(callData);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Replaces both filters outright; neither array may be null, since Arrays.asList receives it
	 * directly.
	 */
	public final void setFilters(String[] events, String[] groups) {
		this.excludedEvents = new HashSet<String>(Arrays.asList(events));
		this.excludedGroups = new HashSet<String>(Arrays.asList(groups));
	}
	
	public final void trackEvent(String name, String group) {
		logEvent(name, group, null);
	}
	
	public final void logEvent(String name, String group, JSONObject data) {
		if (client == null || !settings.isAnalyticsEnabled())
			return;
		
		// events listed in either set are not sent
		if (!excludedGroups.contains(group) && !excludedEvents.contains(name)) {
			if (data == null)
				data = new JSONObject();
			try {
				// The group is written into the caller's object, so a JSONObject passed in comes
				// back modified.
				data.put("group", group);
			} catch (Exception ex) {
				ex.getMessage();
			}
			client.track(name, data);
		}
	}
	
	public final void logEventAndFlush(String name, String group, JSONObject data) {
		logEvent(name, group, data);
		// Asks the client to flush right after this event is tracked.
		flush();
	}
	
	public final void flush() {
		if (client != null)
			client.flush();
	}
	
}
