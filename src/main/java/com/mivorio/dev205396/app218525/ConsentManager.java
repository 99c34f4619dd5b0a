package com.mivorio.dev205396.app218525;

/**
 * Chooses the interstitial to show: the first enabled provider, or null when none is.
 */
final class ConsentManager {

    private final InterstitialProvider[] providers = { new NullInterstitial() };

    InterstitialProvider getActiveForm() {
        for (InterstitialProvider provider : providers) {
            if (provider.isEnabled()) {
                return provider;
            }
        }
        return null;
    }
}
