package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network that can fill a banner container. A network in a fallback chain reports its own
 * failures to fallbackHandler.
 */
public abstract class AdNetwork {

    AdFallbackHandler fallbackHandler;

    /**
     * Shows the network's banner in adContainerView.
     * @return true if a banner was shown
     */
    public boolean showBanner(Activity activity, ViewGroup adContainerView,
            ViewUtils.SlideDirection slideDirection) {
        return false;
    }

    public View createView(LayoutInflater layoutInflater) {
        return null;
    }

    protected int getLayoutId() {
        return 0;
    }

    /**
     * Binds the network's ad to a view inflated from getLayoutId().
     * @return true if an ad was bound
     */
    protected boolean bindView(View adContainerView) {
        return false;
    }

    protected boolean isReady() {
        return false;
    }

    protected boolean isEnabled() {
        return false;
    }

    protected boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
