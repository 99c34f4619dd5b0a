/*
 * Binds a zoomable image to a PhotoPagerController held through a weak reference. Page requests
 * are forwarded to the controller's pager, and each zoom change tells the controller whether the
 * image is zoomed in. Every access null-checks the reference, so nothing happens once the
 * controller is gone or was never set.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class PhotoPagerImageView extends ImageViewTouch
{
    /**
     * Null until setInterface is called with a controller.
     */
    private WeakReference<PhotoPagerController> pagerRef = null;

    @Override
    protected final boolean isPagerDragging()
    {
        final PhotoPagerController photoImagePagerInterface = getPhotoImagePagerInterface();
        // Reports false when there is no controller or no pager.
        return photoImagePagerInterface != null && photoImagePagerInterface.pager != null ? photoImagePagerInterface.pager.isFakeDragging() : false;
    }

    @Override
    protected final void requestPreviousPage()
    {
        final PhotoPagerController photoImagePagerInterface = getPhotoImagePagerInterface();
        if (photoImagePagerInterface != null && photoImagePagerInterface.pager != null)
        {
            photoImagePagerInterface.pager.dragToPrevious();
        }
    }

    @Override
    protected final void requestNextPage()
    {
        final PhotoPagerController photoImagePagerInterface = getPhotoImagePagerInterface();
        if (photoImagePagerInterface != null && photoImagePagerInterface.pager != null)
        {
            photoImagePagerInterface.pager.dragToNext();
        }
    }

    @Override
    protected final void onZoom(final float scale)
    {
        super.onZoom(scale);

        // super.onZoom runs first, so lastScale already holds this scale unless a pinch is in
        // progress. In that case it holds the value onScale last stored.
        if (isZoomedIn())
        {
            final PhotoPagerController photoImagePagerInterface = getPhotoImagePagerInterface();
            if (photoImagePagerInterface != null)
            {
                photoImagePagerInterface.enableZoom();
            }
        }
        else
        {
            final PhotoPagerController photoImagePagerInterface = getPhotoImagePagerInterface();
            if (photoImagePagerInterface != null)
            {
                photoImagePagerInterface.disableZoom();
            }
        }
    }

    private boolean isZoomedIn()
    {
        // Exactly 1, the unzoomed baseline, counts as not zoomed.
        return lastScale > 1.0;
    }

    public void setInterface(PhotoPagerController pagerInterface)
    {
        // Clearing first means passing null detaches the view.
        pagerRef = null;

        if (pagerInterface != null)
        {
            pagerRef = new WeakReference<PhotoPagerController>(pagerInterface);
            // The controller learns about this view and gets the current zoom state at once,
            // without waiting for the next zoom change.
            pagerInterface.setImageView(this);

            if (isZoomedIn())
            {
                pagerInterface.enableZoom();
            }
            else
            {
                pagerInterface.disableZoom();
            }
        }
    }

    private PhotoPagerController getPhotoImagePagerInterface()
    {
        PhotoPagerController pagerInterface = null;

        if (pagerRef != null)
        {
            pagerInterface = pagerRef.get();
        }

        return pagerInterface;
    }

    public PhotoPagerImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

}
