/*
 * Fans tracking calls out to two paths, each gated by its own static flag. One path is the
 * EasyTracker library and the other is the app's AnalyticsTracker singleton. Ad callbacks become
 * events under the "AdMob" category on both paths. The class also adds an analytics checkbox to a
 * preference screen and keeps that checkbox and the tracker's opt-out state in step through
 * default shared preferences. startSession must run first, because the local tracker drops every
 * send until its init has set up a tracker.
 */
package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * A convenience class that can be used to track analytics/usage.
 */
public final class AnalyticsHelper {

    /**
     * True when either path is on; setupPreferences uses this to skip adding the checkbox when
     * nothing is tracked.
     */
    static boolean isEnabled() {
        return (eventTrackingEnabled || localTrackingEnabled);
    }

    static void startSession(Context context) {
        if (eventTrackingEnabled) {
            // EasyTracker needs a context before the activity start and stop calls below.
            EasyTracker.getInstance().setContext(context);
        }
        if (localTrackingEnabled) {
            AnalyticsTracker.getInstance().init(context);
        }
    }

    /**
     * Tracks the start of an activity.
     * @param activity The activity being started.
     * @param activityName a readable name of the the activity
     */
    static void trackActivity(Activity activity, String activityName) {
        if (eventTrackingEnabled) {
            EasyTracker.getInstance().activityStart(activity);
        }
        if (localTrackingEnabled) {
            AnalyticsTracker.getInstance().trackScreen(activityName);
        }
    }

    /**
     * Tracks the stop of an activity.
     * @param activity The activity being stopped.
     */
    static void endSession(Activity activity) {
        if (eventTrackingEnabled) {
            EasyTracker.getInstance().activityStop(activity);
        }
        if (localTrackingEnabled) {
            // Records the stop as an event with empty strings and a value of 0 on the local path.
            AnalyticsTracker.getInstance().trackEmptyEvent();
        }
    }

    /**
     * Goes to the EasyTracker path only; trackView is the method that sends to both paths.
     */
    static void trackScreen(String screenName) {
        if (eventTrackingEnabled) {
            EasyTracker.getInstance().getTracker().sendView(screenName);
        }
    }

    static void trackScreenLocal(String screenName) {
        if (localTrackingEnabled) {
            AnalyticsTracker.getInstance().sendScreen(screenName);
        }
    }

    /**
     * A screen view on both paths.
     */
    static void trackView(String screenName) {
        trackScreen(screenName);
        trackScreenLocal(screenName);
    }

    static void trackEvent(String category, String action, String label) {
        if (eventTrackingEnabled) {
            // The trailing null leaves the event without a numeric value.
            EasyTracker.getInstance().getTracker().sendEvent(category, action, label, null);
        }
    }

    static void trackEventLocal(String category, String action) {
        if (localTrackingEnabled) {
            // The null label is replaced by the package name inside AnalyticsTracker.trackEvent.
            AnalyticsTracker.getInstance().trackEvent(category, action, null, null);
        }
    }

    static void trackAdEvent(String category, String action) {
        // Ad events carry no label, so the local path labels them with the package name.
        trackEvent(category, action, null);
        trackEventLocal(category, action);
    }

    static void trackAdClick() {
        trackAdEvent("AdMob", "Clicked");
    }

    static void trackAdReceived() {
        trackAdEvent("AdMob", "Received");
    }

    static void trackAdFailed() {
        trackAdEvent("AdMob", "Failed (Nothing Received)");
    }

    /**
     * setupPreferences is used to add the analytics preferences to the SherlockPreferenceActivity.
     * @param prefActivity The Preference activity
     */
    static void setupPreferences(SherlockPreferenceActivity prefActivity) {
        // With both paths off, the preference screen gets no analytics entry at all.
        if (!isEnabled()) {
            return;
        }
        prefActivity.addPreferencesFromResource(R.xml.analytics_prefs);
        final CheckBoxPreference checkBox = (CheckBoxPreference)
                prefActivity.findPreference(AnalyticsTracker.PREFKEY_ENABLE_ANALYTICS);
        if (checkBox != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(prefActivity);
            if (prefs != null) {
                // Keeps the checkbox in step with the opt-out state that Google Analytics reports.
                AnalyticsTracker.getInstance().setOptOutListener(new AnalyticsTracker.OptOutCallback() {
                    @Override
                    public void onOptOutChanged(boolean enabled) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The callback delivers an opt-out flag, but the preference stores
                        // "enabled". A report of opt-out true therefore writes false and unchecks
                        // the box.
                        enabled = !enabled;
                        editor.putBoolean(
                                AnalyticsTracker.PREFKEY_ENABLE_ANALYTICS, enabled);
                        editor.commit();

                        checkBox.setChecked(enabled);
                    }
                });
            }
            checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A checked box arrives as true and becomes optOut false. Returning true
                    // accepts the change so the preference saves the new value.
                    boolean optOut = !(Boolean) newValue;
                    AnalyticsTracker.getInstance().setOptOut(optOut);
                    return true;
                }
            });
        }
    }

    /**
     * Writes the same key the checkbox uses. A null context or null preferences leaves the stored
     * value unchanged.
     */
    static void saveEnabled(Context context, boolean enabled) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AnalyticsTracker.PREFKEY_ENABLE_ANALYTICS, enabled);
                editor.commit();
            }
        }
    }

    static boolean loadEnabled(Context context) {
        boolean enabled = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                // A missing key counts as enabled. The result is false only when the context or
                // preferences are null.
                enabled = prefs.getBoolean(AnalyticsTracker.PREFKEY_ENABLE_ANALYTICS, true);
            }
        }
        return enabled;
    }

    /**
     * These flags gate every call in this class.
     */
    private static boolean eventTrackingEnabled    = true;
    private static boolean localTrackingEnabled    = true;

}
