package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class PhotoPagerImageView extends ImageViewTouch
{
    /**
     * Held weakly, so the image view does not keep the pager interface alive. When the reference
     * is unset or cleared, all pager calls below do nothing.
     */
    private WeakReference<PagerInterface> pagerRef = null;

    @Override
    protected final boolean isPagerDragging()
    {
        final PagerInterface photoImagePagerInterface = getPhotoImagePagerInterface();
        // With no pager attached, the image is treated as not being dragged by the pager.
        return photoImagePagerInterface != null && photoImagePagerInterface.pager != null ? photoImagePagerInterface.pager.e() : false;
    }

    @Override
    protected final void requestPreviousPage()
    {
        final PagerInterface photoImagePagerInterface = getPhotoImagePagerInterface();
        if (photoImagePagerInterface != null && photoImagePagerInterface.pager != null)
        {
            photoImagePagerInterface.pager.dragToPrevious();
        }
    }

    @Override
    protected final void requestNextPage()
    {
        final PagerInterface photoImagePagerInterface = getPhotoImagePagerInterface();
        if (photoImagePagerInterface != null && photoImagePagerInterface.pager != null)
        {
            photoImagePagerInterface.pager.dragToNext();
        }
    }

    @Override
    protected final void onZoom(final float scale)
    {
        // Runs first, so lastScale is up to date before the zoomed-in check below.
        super.onZoom(scale);

        if (isZoomedIn())
        {
            final PagerInterface photoImagePagerInterface = getPhotoImagePagerInterface();
            if (photoImagePagerInterface != null)
            {
                photoImagePagerInterface.onZoomedIn();
            }
        }
        else
        {
            final PagerInterface photoImagePagerInterface = getPhotoImagePagerInterface();
            if (photoImagePagerInterface != null)
            {
                photoImagePagerInterface.onZoomedOut();
            }
        }
    }

    private boolean isZoomedIn()
    {
        // Exactly 1, and the 0.9 pinch undershoot, count as zoomed out.
        return lastScale > 1.0;
    }

    public void setInterface(PagerInterface pagerInterface)
    {
        // The previous reference is dropped first, so passing null detaches.
        pagerRef = null;

        if (pagerInterface != null)
        {
            pagerRef = new WeakReference<PagerInterface>(pagerInterface);
            // The current zoom state is pushed at once, so the pager matches this view without
            // waiting for the next zoom.
            pagerInterface.setImageView(this);

            if (isZoomedIn())
            {
                pagerInterface.onZoomedIn();
            }
            else
            {
                pagerInterface.onZoomedOut();
            }
        }
    }

    private PagerInterface getPhotoImagePagerInterface()
    {
        PagerInterface pagerInterface = null;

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
