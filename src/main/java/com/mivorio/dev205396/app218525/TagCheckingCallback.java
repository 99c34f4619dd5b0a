package com.mivorio.dev205396.app218525;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * This class sets a loaded drawable on an ImageView only if the view's tag
 * still matches the value passed into the constructor.
 */
public final class TagCheckingCallback implements AsyncDrawableLoader.DrawableCallback {
    private final SoftReference<ImageView> imageViewRef;
    private final int expectedTag;

    public TagCheckingCallback(ImageView imageView, int tag) {
        // A soft reference lets the view be collected while a load is still pending.
        imageViewRef = new SoftReference<ImageView>(imageView);
        expectedTag  = tag;
    }

    @Override
    public void onDrawableLoaded(Drawable d) {
        ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            Object imageTag = imageView.getTag();
            // The tag must still be the expected Integer; a recycled view with a new tag is left
            // alone.
            if (imageTag != null && (imageTag instanceof Integer)) {
                if (((Integer) imageTag).intValue() == expectedTag) {
                    imageView.setImageDrawable(d);
                    // Clearing the tag makes later deliveries for the same id be ignored.
                    imageView.setTag(null);
                }
            }
        }
    }
}
