/*
 * Receives a loaded bitmap and puts it into a pager image view only if that view still carries the
 * tag the load was started for. This stops a late load from replacing an image the view has since
 * been reused for. The view is held through a soft reference, so a collected view just drops the
 * result.
 */
package com.mivorio.dev205396.app218525;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.SoftReference;

public final class BitmapLoadCallback implements BitmapLoader.BitmapCallback {
    private final SoftReference<PhotoPagerImageView> viewRef;
    private final String expectedTag;
    
    public BitmapLoadCallback(PhotoPagerImageView view, String tag) {
        this.viewRef = new SoftReference<PhotoPagerImageView>(view);
        this.expectedTag = tag;
    }
    
    @Override
    public void onBitmapLoaded(BitmapDrawable drawable) {
        final PhotoPagerImageView view = viewRef.get();
        if(view != null) {
            Object identifier = view.getTag();
            if (identifier != null && identifier instanceof String) {
                String id = (String) identifier;
                // The tag comparison ignores case. Clearing the tag after the image is applied
                // means a second callback with the same tag finds no String tag and changes
                // nothing.
                if (id == null || id.equalsIgnoreCase(expectedTag)) {
                    // The view still shows the image this load was started for.
                    view.setImageBitmapReset(drawable.getBitmap());
                    view.setTag(null);
                }
            }
        }
    }
}
