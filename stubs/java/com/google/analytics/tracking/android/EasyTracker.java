/*
 * Stand-in for Google Analytics v2's EasyTracker: the activity start/stop helper over one default
 * Tracker of the GoogleAnalytics stand-in. Members are those the app calls, under the names it calls.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final String TRACKING_ID = "easy_tracker";
    private static EasyTracker instance;

    private Context context;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // activityStart: a screen view under the activity's class name
    public void activityStart(Activity activity) {
        setContext(activity);
        getTracker().sendView(activity.getClass().getCanonicalName());
    }

    // activityStop: nothing is queued, so there is nothing to dispatch
    public void activityStop(Activity activity) {
    }

    public Tracker getTracker() {
        return GoogleAnalytics.getInstance(context).getTracker(TRACKING_ID);
    }
}
