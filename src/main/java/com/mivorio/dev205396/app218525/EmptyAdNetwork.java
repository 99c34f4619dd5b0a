package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An EmptyAdNetwork that always fails.
 */
public final class EmptyAdNetwork extends AdNetwork {

    /**
     * Bind the appropriate view to the banner container.
     * @param adContainerView A view that will contain the ad's View
     * @return always false
     */
    @Override
    protected boolean bindView(View adContainerView) {
        // Binding never succeeds, so a fallback chain gets nothing from this network.
        return false;
    }

    /**
     * Show our mobile ad network's banner if it is available.
     * @return always false
     */
    @Override
    public boolean showBanner(Activity activity, ViewGroup adContainerView,
            ViewUtils.SlideDirection slideDirection) {
        // The container is left as it is.
        return false;
    }

    /**
     * Return our mobile ad network's layout.
     * @return always 0, as there is no layout
     */
    @Override
    protected int getLayoutId() {
        // A zero layout id must not be passed to an inflater.
        return 0;
    }

    /**
     * Return true if the ad is ready to be shown.
     * @return always false
     */
    @Override
    protected boolean isReady() {
        return false;
    }

    /**
     * Creates no view.
     * @param layoutInflater The inflater that would be used to create the view
     * @return always null
     */
    @Override
    public View createView(LayoutInflater layoutInflater) {
        // Callers must handle a null view.
        return null;
    }
}
