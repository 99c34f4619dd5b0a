package com.mivorio.dev205396.app218525;

/**
 * Picks the network that shows the banners. No ad network is enabled, so the banner network is
 * the EmptyAdNetwork, which shows nothing.
 */
final class AdNetworkManager {

    private static AdNetwork bannerNetwork;

    AdNetwork getBannerNetwork() {
        if (bannerNetwork == null) {
            bannerNetwork = new EmptyAdNetwork();
        }
        return bannerNetwork;
    }

    static void releaseBannerNetworks() {
        bannerNetwork = null;
    }
}
