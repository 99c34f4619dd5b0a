package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in whatever app views it; ActivityNotFoundException reaches the caller.
 */
final class UrlLauncher {

    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
