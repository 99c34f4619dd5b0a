/*
 * A ViewPager that shares touches with the current PhotoPagerImageView through a Boolean tag on
 * that view. While the tag is true, the pager neither intercepts nor handles touches, so the image
 * keeps the drag. The image can call dragToPrevious or dragToNext to start a fake drag, which
 * onInterceptTouchEvent then moves by hand until the finger reverses, the drag is handed back, or
 * the finger lifts. The current view is found lazily through the adapter and cached weakly;
 * clearCurrentView drops the cache.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * ViewPager that leaves drags to the current image while it is zoomed.
 */
public class PhotoViewPager extends ViewPager
{
    /**
     * Created once in the constructor and given to each view that becomes current.
     */
    private PhotoPagerController pagerInterface = null;
    /**
     * Filled by getCurrentImageView and emptied by clearCurrentView, so the next lookup goes back
     * to the adapter.
     */
    private WeakReference<PhotoPagerImageView> currentViewRef = null;
    /**
     * The x position at the last ACTION_DOWN. Moves are measured from it, not from the previous
     * move.
     */
    private float lastTouchX;
    private int startScrollX;

    enum ScrollDirection
    {
        TO_PREVIOUS,
        TO_NEXT
    }

    /**
     * Set by dragToPrevious or dragToNext, and read only while a fake drag is active.
     */
    private ScrollDirection scrollDirection;

    public PhotoViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        pagerInterface = new PhotoPagerController(this);
    }

    @Override
    public final void endFakeDrag()
    {
        super.endFakeDrag();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean rv = false;

        if (ev == null)
        {
            rv = super.onInterceptTouchEvent(ev);
        }
        else if (!isCurrentViewDragging())
        {
            // Any leftover fake drag is ended before normal interception resumes.
            if (isFakeDragging()) super.endFakeDrag();

            // If the superclass throws here, the event is treated as not intercepted.
            try
            {
                rv = super.onInterceptTouchEvent(ev);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }
        else
        {
            // In this branch rv stays false. The pager never takes the events and moves only
            // through the fake drag.
            float touchX;
            float dx;
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    lastTouchX = ev.getX();
                    startScrollX = getScrollX();
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    //We check here whether we are to let scrolling to pager or not

                    touchX = ev.getX();

                    /**
                     * Dragging against the requested direction moves the pager by hand;
                     * dragging along it ends the fake drag and hands the drag back to the image.
                     */
                    if (isFakeDragging() && !((scrollDirection == ScrollDirection.TO_PREVIOUS && touchX < lastTouchX) || (
                            scrollDirection == ScrollDirection.TO_NEXT && touchX > lastTouchX)))
                    {
                        /**
                         * Scroll here
                         */
                        dx = touchX - lastTouchX;

                        // The scroll follows the total movement since the down event. Example:
                        // TO_PREVIOUS, down at x=300 with scroll 1000, finger now at 340: dx is 40
                        // and newX is 960, so fakeDragBy(40) brings the scroll to 960.
                        final float newX = startScrollX - dx;
                        float currentBy = getScrollX() - newX;
                        fakeDragBy(currentBy);
                    }
                    else
                    {
                        if (isFakeDragging())
                        {
                            super.endFakeDrag();
                            // Marking the image as dragging sends the following events back to it.
                            setDragTag(getCurrentImageView(), true);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    if (isFakeDragging())
                    {
                        // Ending the fake drag lets the pager settle on a page.
                        super.endFakeDrag();
                    }
                    break;
                }
            }
        }

        return rv;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean rv = false;
        // While the image owns the drag, the pager consumes nothing.
        if (isCurrentViewDragging())
        {
            rv = false;
        }
        else
        {
            if (isFakeDragging())
            {
                super.endFakeDrag();
            }
            rv = super.onTouchEvent(ev);
        }

        return rv;
    }

    public final void dragToPrevious()
    {
        setScrollDirection(ScrollDirection.TO_PREVIOUS);
    }

    public final void dragToNext()
    {
        setScrollDirection(ScrollDirection.TO_NEXT);
    }

    private void setScrollDirection(ScrollDirection direction)
    {
        this.scrollDirection = direction;
        beginFakeDrag();
    }

    public PhotoPagerImageView getCurrentImageView()
    {
        if (currentViewRef == null)
        {
            // The adapter must return PhotoViewerFragment items for the current index, or this
            // cast fails.
            PhotoViewerFragment frag = (PhotoViewerFragment) getAdapter().instantiateItem(this, getCurrentItem());

            final PhotoPagerImageView currentView = frag.getImageView();

            // If the fragment has no view yet, nothing is cached and the next call tries again.
            if (currentView != null)
            {
                currentViewRef = new WeakReference<PhotoPagerImageView>(currentView);
                // Binding registers the view with the controller and syncs its zoom state.
                currentView.setInterface(pagerInterface);
            }
        }

        // The weak reference may already be cleared, in which case this returns null.
        return currentViewRef != null ? currentViewRef.get() : null;
    }

    public final void clearCurrentView()
    {
        currentViewRef = null;
    }

    public final void setDragTag(final ImageView view, final boolean dragging)
    {
        // The stored Boolean is what isCurrentViewDragging reads. Setting it to false also ends
        // any fake drag.
        view.setTag(R.id.pager_tag, dragging);

        if (!dragging && isFakeDragging())
        {
            super.endFakeDrag();
        }
    }

    private boolean isCurrentViewDragging()
    {
        final PhotoPagerImageView currentView = getCurrentImageView();
        if (currentView != null)
        {
            final Object value = currentView.getTag(R.id.pager_tag);
            // A missing or non-Boolean tag counts as not dragging.
            return value instanceof Boolean ? (Boolean) value : false;
        }

        return false;
    }

}
