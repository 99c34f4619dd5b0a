/*
 * An interstitial provider that is always disabled and never able to show.
 */
package com.mivorio.dev205396.app218525;

import android.app.Activity;

public final class NullInterstitial extends InterstitialProvider {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity owner) {
        return false;
    }
}
