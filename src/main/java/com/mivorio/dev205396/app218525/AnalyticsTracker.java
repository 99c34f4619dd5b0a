/*
 * Wraps a Google Analytics tracker in a lazily created singleton. init binds the application
 * context, obtains the tracker and sets the app version. The first init that produces a tracker
 * also registers an opt-out listener that saves the preference, sets the dispatch period and
 * installs an exception reporter. Before any init with a context, the screen, event and opt-out
 * calls do nothing.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * A wrapper class that tracks various events.
 */
public final class AnalyticsTracker {

    private GoogleAnalytics googleAnalytics;
    private static boolean enabled = true;
    private Context appContext;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {

        // This is read before appContext is assigned, so the one-time setup below runs once. It
        // runs on the first call that yields a tracker, and repeat calls do not chain a second
        // exception reporter.
        boolean newAppContext = (appContext == null);

        if (context != null && enabled) {
            // The application context is kept so that no activity is held.
            appContext = context.getApplicationContext();
            googleAnalytics = GoogleAnalytics.getInstance(context);
            tracker = googleAnalytics.getTracker(GAID);
            tracker.a(true);
            tracker.setAppVersion(APPVERSION);
        }

        if (newAppContext && tracker != null) {
            this.setOptOutListener(new OptOutCallback() {
                @Override
                public void onOptOutChanged(boolean optOut) {
                    // The opt-out flag is inverted and stored as the enabled preference.
                    AnalyticsTracker.getInstance().savePreference(!optOut);
                }
            });

            // Dispatch GA data every 300 seconds.
            GAServiceManager.getInstance().setDispatchPeriod(300);

            // Report uncaught exceptions to Google Analytics.
            ExceptionReporter reporter = new ExceptionReporter(tracker, GAServiceManager.getInstance(),
                    Thread.getDefaultUncaughtExceptionHandler(), appContext);
            // The reporter receives the previous default handler, so it wraps the existing
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
    }

    public interface OptOutCallback {
        public void onOptOutChanged(boolean optOut);
    }

    public void setOptOut(boolean optOut) {
        // Does nothing until init has obtained the GoogleAnalytics instance.
        if (googleAnalytics != null) {
            googleAnalytics.setAppOptOut(optOut);
        }
    }

    /**
    * This is a call back that is used for changing behaviour. For example,
    * we can update UI that shows whether the feature is enabled.
    * 
    * @param callback
    */
    public void setOptOutListener(final OptOutCallback callback) {
        if (googleAnalytics != null) {
            googleAnalytics.requestAppOptOut(new GoogleAnalytics.AppOptOutCallback() {
                @Override
                public void reportAppOptOut(boolean optOut) {
                    callback.onOptOutChanged(optOut);
                }
            });
        }
    }

    public void savePreference(boolean enabled) {
        // Before init, appContext is null and saveEnabled writes nothing.
        AnalyticsHelper.saveEnabled(appContext, enabled);
    }

    public void trackScreen(String screenName) {
        sendScreen(screenName);
    }

    public void trackEmptyEvent() {
        trackEvent("", "", "", (long) 0);
    }

    public void sendScreen(String screenName) {
        if (tracker != null && enabled) {
            tracker.sendView(screenName);
        }
    }

    public void trackEvent(String category, String action, String label,
            Long value) {

        if (tracker != null && enabled) {
            if (label == null) {
                // A null label is replaced with the package name.
                label = "com.mivorio.dev205396.app218525";
            }
            tracker.sendEvent(category, action, label, value);
        }
    }

    // Holds the singleton instance.
    private final static class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, so the instance is built
         * lazily and once.
         */
        public static final AnalyticsTracker instance = new AnalyticsTracker();
    }

    /**
     * AnalyticsHelper shares this key for the checkbox and the saved flag.
     */
    static final String PREFKEY_ENABLE_ANALYTICS = "ENABLE_ANALYTICS";

    // Constants
    private static final String GAID = "UA-XXXXXXXX-X";
    private static final String APPVERSION = "3.0.12";

    private Tracker tracker;

}
