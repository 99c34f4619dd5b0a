package com.mivorio.dev205396.app218525;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen, reached from the common menu: the analytics opt-out.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session gives the tracker its context, so the opt-out below reaches it.
        AnalyticsHelper.startSession(this);
        AnalyticsHelper.setupPreferences(this);
    }
}
