/*
 * Stand-in for Google Analytics v2's GoogleAnalytics (the SDK shipped as a download jar, served by
 * no registry). It hands out one Tracker per tracking id and keeps the app-level opt-out flag in
 * the app's shared preferences, so the opt-out lasts across restarts as the real one does; while it
 * is set, the trackers record nothing. Members are those the app calls, under the names it calls.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class GoogleAnalytics {

    private static final String PREFS_NAME = "google_analytics";
    private static final String KEY_OPT_OUT = "app_opt_out";

    private static GoogleAnalytics instance;

    private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
    private Context context;

    public interface AppOptOutCallback {
        void reportAppOptOut(boolean optOut);
    }

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        prefs().edit().putBoolean(KEY_OPT_OUT, optOut).commit();
    }

    public void requestAppOptOut(AppOptOutCallback callback) {
        callback.reportAppOptOut(isOptedOut());
    }

    boolean isOptedOut() {
        return prefs().getBoolean(KEY_OPT_OUT, false);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
