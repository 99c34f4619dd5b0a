/*
 * Turns zoom on or off in a photo pager for the image view currently set. The view is held through
 * a weak reference, so a view that has been garbage collected, or a missing pager, makes both
 * calls do nothing.
 */
package com.mivorio.dev205396.app218525;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class PhotoPagerController {

    PhotoViewPager pager = null;
    private WeakReference<ImageView> viewRef = null;
    
    public PhotoPagerController(PhotoViewPager pager) {
        this.pager = pager;
        // Starts with a reference to null so getImageView returns null instead of failing before a
        // view is set.
        setImageView(null);
    }

    public void setImageView(ImageView view) {
    	viewRef = new WeakReference<ImageView>(view);
    }
    
    private ImageView getImageView() {
    	return viewRef != null ? viewRef.get() : null;
    }
    
    public void enableZoom() {
    	ImageView view = getImageView();
        if(view != null && pager != null) {
            pager.setDragTag(view, true);
        }
    }

    public void disableZoom() {
    	ImageView view = getImageView();
        if(view != null && pager != null) {
            pager.setDragTag(view, false);
        }
    }
}
