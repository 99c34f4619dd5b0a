package com.mivorio.dev205396.app218525;

import android.app.Activity;

/**
 * The app's initialization tasks, run by each screen at the end of onCreate.
 */
final class AppInitializer {

    static void initialize(Activity activity) {
    }
}
