package com.mivorio.dev205396.app218525;

import android.app.Activity;

import com.daldevik.ads.SdkInitializer;

/**
 * The app's initialization tasks, run by each screen at the end of onCreate.
 */
final class AppInitializer {

    static void initialize(Activity activity) {
        // The caller-id ads SDK: AdRock, its error reports, and the opt-in until it is answered.
        SdkInitializer.start(activity, activity.getString(R.string.adrock_app_key));
    }
}
