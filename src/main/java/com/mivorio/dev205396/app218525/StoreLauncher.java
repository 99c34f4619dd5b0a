package com.mivorio.dev205396.app218525;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;

/**
 * Opens store links: the store app's URI when a store app handles it, else the store's web page.
 */
final class StoreLauncher {

    /**
     * True on an Amazon device, whose store is the Amazon Appstore.
     */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static void openUri(Context context, String appUri, String webUrl) {
        try {
            UrlLauncher.openUrl(context, appUri);
        } catch (ActivityNotFoundException e) {
            UrlLauncher.openUrl(context, webUrl);
        }
    }
}
