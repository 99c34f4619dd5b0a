/*
 * An ad network that never shows a banner, creates no view, reports itself as disabled and has no
 * layout (0).
 */
package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class InterstitialNetwork extends AdNetwork {
    @Override
    public final boolean showBanner(Activity owner, ViewGroup parent, ViewUtils.SlideDirection direction) {
        return false;
    }

    @Override
    public final View createView(LayoutInflater inflater) {
        return null;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean isViewVisible(View view) {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }
}
