package com.mivorio.dev205396.app218525;

import android.view.View;

/**
 * Told by an ad network whether its ad loaded, so that a failed ad view can be handed to the next
 * network.
 */
interface AdFallbackHandler {
    void onAdLoaded();

    void onAdFailed(View adView);
}
