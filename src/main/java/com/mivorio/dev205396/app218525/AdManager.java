package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * This class is used to manage all phases of the AdNetwork banners and interstitials
 * used within an app.
 */
public final class AdManager {

    /**
     * These three managers are created once per process and shared by every caller.
     */
    private static AdNetworkManager bannerManager         = new AdNetworkManager();
    private static AdFallbackChain  fallbackChain         = new AdFallbackChain();
    private static ConsentManager   interstitialManager   = new ConsentManager();

    /**
     * Show the bannerView if the network is available.
     *
     * @param activity An activity that wants to show a banner
     * @param bannerView The View that will contain the banner ad
     * @return true if the banner network showed the banner, false otherwise.
     */
    public static boolean showBanner(Activity activity, ViewGroup bannerView) {
        return showBanner(activity, bannerView, ViewUtils.SlideDirection.NONE);
    }

    /**
     * Show the bannerView if the network is available.
     * If slideDirection is down or up, the banner will slide in/out
     * based on the value.
     *
     * @param activity An activity that wants to show a banner
     * @param bannerView The View that will contain the banner ad
     * @param slideDirection The direction that the ad will slide in/out
     * @return true if the banner network showed the banner, false otherwise.
     */
    public static boolean showBanner(Activity activity, ViewGroup bannerView, ViewUtils.SlideDirection slideDirection) {
        // No banner network means false and the container is left untouched.
        AdNetwork banner = bannerManager.getBannerNetwork();
        if (banner != null) {
            return banner.showBanner(activity, bannerView, slideDirection);
        }
        return false;
    }


    /**
     * Reset the state of the manager and ad SDKs.
     */
    static void resetAdState() {
        // Fallback networks are released before the banner networks.
        AdFallbackChain.releaseNetworks();
        AdNetworkManager.releaseBannerNetworks();
    }

    /**
     * Show an interstitial promotional ad to the user.
     *
     * @param activity
     * @return true if the interstitial was shown, false otherwise.
     */
    public static boolean showInterstitial(Activity activity) {
        // A null form means nothing is shown and false is returned.
        InterstitialProvider form = interstitialManager.getActiveForm();
        if (form != null) {
            return form.show(activity);
        }
        return false;
    }

    /**
     * Looks up the active interstitial without showing it.
     */
    public static void prepareInterstitial() {
        // The result is ignored; the lookup alone is what is wanted.
        interstitialManager.getActiveForm();
    }

    /**
     * Held only as a static field; nothing in this class reads it.
     */
    private static AdConfig adConfig = new AdConfig();
}
