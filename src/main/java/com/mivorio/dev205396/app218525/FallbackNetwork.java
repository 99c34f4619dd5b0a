package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The last network of the fallback chain (fallbackNetworkIndex is -1). It
 * shows no banner, creates no view and has no layout.
 */
final class FallbackNetwork extends AdNetwork {

    @Override
    public boolean showBanner(Activity activity, ViewGroup adContainerView,
            ViewUtils.SlideDirection slideDirection) {
        return false;
    }

    @Override
    public View createView(LayoutInflater layoutInflater) {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
