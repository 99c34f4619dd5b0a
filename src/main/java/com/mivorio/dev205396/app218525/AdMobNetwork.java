package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The AdMob banner network. No AdMob ad view is bundled (AdFallbackChain's admobIndex is -1), so it
 * shows no banner, creates no view and has no layout.
 */
final class AdMobNetwork extends AdNetwork {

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
