package com.mivorio.dev205396.app218525;

import android.app.Activity;

/**
 * A source of interstitial ads (a full-screen ad or consent form shown over an activity).
 */
public abstract class InterstitialProvider {

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity owner);

    /**
     * @return true if the interstitial was shown
     */
    boolean show(Activity owner) {
        return isEnabled() && canShow(owner);
    }
}
