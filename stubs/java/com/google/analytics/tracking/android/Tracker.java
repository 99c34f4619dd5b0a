/*
 * Stand-in for Google Analytics v2's Tracker. Nothing is sent anywhere: the screen views and events
 * it is given are kept in the public lists views and events (unless the app has opted out), so the
 * app's tracking can be seen and tested. Members are those the app calls, under the names it calls.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    public final List<String> views = new ArrayList<String>();
    /** Each event as "category/action/label/value". */
    public final List<String> events = new ArrayList<String>();

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    // A boolean setting of the tracker; the stand-in has no use for it.
    public void a(boolean value) {
    }

    public void setAppVersion(String version) {
    }

    public void sendView(String screenName) {
        if (!analytics.isOptedOut()) {
            views.add(screenName);
        }
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (!analytics.isOptedOut()) {
            events.add(category + "/" + action + "/" + label + "/" + value);
        }
    }
}
