/*
 * Picks a replacement ad network when an ad fails and swaps that network's layout in place of the
 * failed ad view. A successful load resets a shared fallback position. Each failure advances the
 * position and scans up to a fixed maximum for an enabled network at a matching position, creating
 * it lazily. All positions and network instances are static, so every chain instance shares them.
 */
package com.mivorio.dev205396.app218525;

import android.view.View;

/**
 * This class manages choosing the next in a chain of ad networks to present to the user
 * when things go wrong.
 */
public final class AdFallbackChain implements AdFallbackHandler {

    private static final int admobIndex =	-1;
    private static final int interstitialIndex =	-1;
    private static final int bannerIndex =	-1;
    private static int startIndex = 0;
    private static final int emptyIndex =	-1;
    private static final int leadBoltIndex =	-1;
    private static int adLoaderIndex = -1;
    private static int fallbackNetworkIndex = -1;
    private static int houseAdIndex = -1;
    private static int defaultClickIndex = -1;
    /**
     * Defaults to 0, so the first failure after a reset scans from position 1.
     */
    private static int fallbackIndex;

    /**
     * Release all static instances of the networks.
     */
    static void releaseNetworks() {
        if (admobNetwork != null) {
            AdMobNetwork network = admobNetwork;
        }
        if (interstitialNetwork != null) {
            InterstitialNetwork network = interstitialNetwork;
        }
        if (emptyNetwork != null) {
            EmptyAdNetwork network = emptyNetwork;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork network = leadBoltNetwork;
        }
        if (fallbackNetwork != null) {
            FallbackNetwork network = fallbackNetwork;
        }
    }

    @Override
    public void onAdLoaded() {
        // After any successful load, the next failure restarts the scan at position 1 instead of
        // continuing past the last network tried.
        fallbackIndex = 0;
    }

    @Override
    public void onAdFailed(View adView) {
        if (adView != null) { 
            AdNetwork network = getNextFallbackNetwork();
            if (network != null) {
                // The failed view is removed and the network's layout is inflated at the same
                // child index in its parent. Binding happens only when inflation produced a view.
                View view = ViewUtils.replaceView(adView, network.getLayoutId());
                if (view != null) {
                    network.bindView(view);
                }
            }
         }
    }

    // Advances the fallback index and returns the first enabled network at or after it.
    private AdNetwork getNextFallbackNetwork() {

        // The pre-increment stores the advance even when no network is found, so repeated failures
        // keep moving forward.
        int index = ++fallbackIndex;

        AdNetwork adNetwork = null;

        while (index <= maxFallbackIndex) {

            if (leadBoltEnabled && index == leadBoltIndex) {
                if (leadBoltNetwork == null) {
                    leadBoltNetwork = new LeadBoltNetwork();
                }
                adNetwork = leadBoltNetwork;
                break;
            }

            index++;
        }

        if (adNetwork != null) {
            // Registering the chain here lets the chosen network report its own failures back
            // through onAdFailed.
            adNetwork.fallbackHandler = this;
        }

        return adNetwork;
    }

    private static AdMobNetwork      admobNetwork;
    private static InterstitialNetwork  interstitialNetwork;
    private static EmptyAdNetwork    emptyNetwork;
    private static LeadBoltNetwork   leadBoltNetwork;
    private static FallbackNetwork   fallbackNetwork;

    private static final boolean leadBoltEnabled =	false;
    private static final boolean loggingEnabled =	false;
    private static boolean fallbackEnabled =	false;

    /**
     * Evaluates to 4 whether LeadBolt is off (max of 0 and 4) or on (max of 1 and 4).
     */
    private static final int maxFallbackIndex = Math.max(leadBoltEnabled ? 1 : 0, 4);
}
