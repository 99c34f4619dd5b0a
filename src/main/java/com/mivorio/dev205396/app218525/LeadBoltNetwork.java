package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The LeadBolt banner network of the fallback chain (leadBoltEnabled is false). No LeadBolt SDK is bundled, so it
 * shows no banner, creates no view and has no layout.
 */
final class LeadBoltNetwork extends AdNetwork {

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
