package com.mivorio.dev205396.app218525;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.lang.ref.WeakReference;

/**
 * Listens for AdMob ad callbacks. When an ad fails to load, the ad view is hidden
 * and the fallback handler is asked for another network. Clicking opens the website.
 */
public final class AdFallbackListener implements View.OnClickListener, AdListener {

    /**
     * Weak references keep the listener from holding the ad layout or handler alive.
     */
    final WeakReference<View> viewRef;

    final int viewId;

    final int adIndex;

    final WeakReference<AdFallbackHandler> fallbackRef;

    public AdFallbackListener(View view, int resId, AdFallbackHandler fallbackHandler) {
        viewRef = new WeakReference<View>(view);
        // Always 0; no other value is ever set.
        adIndex  = 0;
        viewId   = resId;
        // The handler may be null; each use checks the reference first.
        fallbackRef = new WeakReference<AdFallbackHandler>(fallbackHandler);
    }

    // Called when an ad has been received.
    @Override
    public void onReceiveAd() {

        AnalyticsHelper.trackAdReceived();
        
        AdFallbackHandler fallbackHandler = fallbackRef.get();
        if (fallbackHandler != null) {
            // A successful load lets the handler reset its fallback position.
            fallbackHandler.onAdLoaded();
        }
    }

    // Called when no ad could be received.
    @Override
    public void onFailedToReceiveAd(AdRequest.ErrorCode error) {

        if (viewRef != null) {
            View parent = viewRef.get();
            if (parent != null) {
                View child = parent.findViewById(viewId);
                if (child != null) {
                    // The failed ad view is hidden before the handler replaces it.
                    child.setVisibility(View.GONE);
                }

                AdFallbackHandler fallbackHandler = fallbackRef.get();
                if (fallbackHandler != null) {
                    // The handler receives the parent layout, not the hidden child.
                    fallbackHandler.onAdFailed(parent);
                }
            }
        }

        // The failure is tracked even when the view or handler has been collected.
        AnalyticsHelper.trackAdFailed();
    }

    // Remaining ad callback that needs no handling.
    @Override
    public void onDismissScreen() {
    }

    // Called when the ad was clicked.
    @Override
    public void onPresentScreen() {
        AnalyticsHelper.trackAdClick();
    }

    // Remaining ad callback that needs no handling.
    @Override
    public void onLeaveApplication() {
    }
 
    @Override
    public void onClick(View iconOrTextView) {
        Context context = iconOrTextView.getContext();
        if (context != null) {
            try{
                UrlLauncher.openUrl(context, "http://www.appmaker.example");
            }
            catch (ActivityNotFoundException e) {
                // A device with nothing to open the link shows a short message instead of
                // crashing.
                Toast.makeText(context, "Error loading URL", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
