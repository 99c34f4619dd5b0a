package com.mivorio.dev205396.app218525;

import android.graphics.Bitmap;

/**
 * The bitmap a page shows, as handed to ImageViewTouchBase.setImage.
 */
public final class ImageSource {

    private final Bitmap bitmap;

    public ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
