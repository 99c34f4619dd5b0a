/*
 * Routes touches on a zoomable image to pinch scaling, double-tap zoom steps, panning, flinging
 * and long press. Each event goes first to a scale-gesture helper chosen by platform version, and
 * to a GestureDetector only while no pinch is in progress, so a pinch is not also read as a scroll
 * or fling. lastScale is the shared baseline: onScale and onDoubleTap set it, and onZoom updates
 * it only outside a pinch. On finger up, a scale below 1 or above the maximum is animated back
 * into range. zoomStep is set only in setImage, so double-tap steps depend on an image having been
 * set.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** 
 * Image view with zoom support.
 */
public class ImageViewTouch extends ImageViewTouchBase
{
    /**
     * Receives pinch callbacks from scaleHelper and applies them relative to lastScale.
     */
    protected ScaleListener scaleListener;
    protected GestureListener gestureListener;
    protected GestureDetector gestureDetector;

    /**
     * 1 means the next double tap steps the zoom up; -1 means it resets to 1. computeZoomStep
     * flips it, and a pinch sets it back to 1.
     */
    protected int zoomDirection;
    /**
     * One third of the maximum zoom. For example, a maximum of 3 gives a step of 1.
     */
    protected float zoomStep;
    /**
     * True from the first onScale until the next finger goes down. onLongPress reads it so that a
     * pinch does not end in a long click.
     */
    protected boolean scaleInProgress;
    /**
     * Scale that incremental pinch factors multiply against. onScale keeps it between 0.9 and the
     * maximum zoom.
     */
    protected float lastScale;
    protected int touchSlop;
    private ScaleGestureHelper scaleHelper;

    public ImageViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected final void init()
    {
        super.init();

        touchSlop = ViewConfiguration.getTouchSlop();
        gestureListener = new GestureListener();

        scaleListener = new ScaleListener();
        final ScaleGestureHelper helper;
        // Build.VERSION.SDK is a string, so it is parsed before the comparison. Froyo and later
        // get the helper variant that wraps the platform scale detector.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
        {
            helper = new ScaleGestureHelper.PreFroyo(getContext());
        }
        else
        {
            helper = new ScaleGestureHelper.Froyo(getContext());
        }
        // The callback is attached before the helper is stored, so onTouchEvent never drives a
        // helper without a listener.
        helper.callback = scaleListener;
        scaleHelper = helper;

        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
        {
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }
        else
        {
            // The four-argument constructor exists only from Froyo on, which is why older versions
            // use the two-argument form. A null handler binds the detector to the calling thread's
            // looper.
            gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        }

        // A scale of 1 is the unzoomed baseline. Direction 1 makes the first double tap zoom in.
        lastScale = 1f;
        zoomDirection = 1;
    }

    @Override
    public final void setImage(final ImageSource source, final boolean reset)
    {
        super.setImage(source, reset);
        // This runs after super.setImage so that it uses the maximum zoom that applies to the new
        // image.
        zoomStep = getMaxZoom() / 3;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // The helper sees every event so it can track all pointers, even while the detector is
        // skipped.
        scaleHelper.onTouchEvent(event);

        if (!scaleHelper.isInProgress())
        {
            gestureDetector.onTouchEvent(event);
        }

        // The mask strips the pointer index, so secondary-finger down and up events match the
        // cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                scaleInProgress = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Both checks read the scale at release. Below 1 snaps back to 1 with duration
                // argument 50; above the maximum eases back with 500.
                if (getScale() < 1f)
                {
                    animateZoomTo(1f, 50f);
                }
                if (getScale() > getMaxZoom())
                {
                    animateZoomTo(getMaxZoom(), 500f);
                }

                break;
        }

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onZoom(final float scale)
    {
        super.onZoom(scale);

        // During a pinch, onScale owns lastScale. Animated zooms and double-tap zooms update it
        // here instead.
        if (!scaleHelper.isInProgress())
        {
            lastScale = scale;
        }
    }

    private final class ScaleListener implements ScaleGestureHelper.ScaleCallback
    {
        @Override
        public final boolean onScale(float scaleFactor, float focusX, float focusY)
        {
            scaleInProgress = true;

            // Factors compound because lastScale is updated on every call. Example: maximum 4,
            // lastScale 3.8, factor 1.1 gives 4.18, which is clamped to 4.
            final float scale = lastScale * scaleFactor;
            final float targetScale = Math.min(getMaxZoom(), Math.max(scale, 0.9f));
            zoomTo(targetScale, focusX, focusY);
            lastScale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9f));

            // After a pinch, the next double tap steps up rather than resetting.
            zoomDirection = 1;
            invalidate();
            return true;
        }
    }

    final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent e) {
            // A registered click listener takes the single tap first.
            if (performClick()) {
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public final boolean onDoubleTap(final MotionEvent e)
        {
            float scale = getScale();
            // This call may flip zoomDirection, so it must run only once per tap.
            scale = computeZoomStep(scale, getMaxZoom());
            final float targetScale = Math.min(getMaxZoom(), Math.max(scale, 0.9f));

            // lastScale is set before the animation starts, so a pinch right after continues from
            // the target scale.
            lastScale = targetScale;
            zoomToPoint(targetScale, e.getX(), e.getY(), 200.0f);

            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Panning needs one finger, no active pinch, and a scale other than exactly 1. Either
            // event may be null when the detector missed the down event.
            if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 && !scaleHelper.isInProgress() && getScale() != 1f)
            {
                panBy(-distanceX, -distanceY);
                invalidate();
                return super.onScroll(e1, e2, distanceX, distanceY);

            }
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Multi-finger or pinch flings are ignored. The velocity is cut to a third before it
            // is passed to flingBy.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1 || scaleHelper.isInProgress())
            {
                return false;
            }

            flingBy(velocityX / 3f, velocityY / 3f);
            invalidate();
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public final void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);
            // A touch sequence that included a pinch does not trigger a long click.
            if (!scaleInProgress)
            {
                performLongClick();
                ImageViewTouch.notifyLongPress();
            }
        }
    }

    /**
     * Next double-tap zoom level: steps up until the maximum is near, then resets to 1.
     */
    protected final float computeZoomStep(final float scale, final float maxZoom)
    {
        float newScale;

        // Example: maximum 3, step 1. From scale 1, 1+2=3 is not above 3, so the result is 2. From
        // 2, 2+2=4 exceeds 3, so the result is 3 and the direction becomes -1. The next tap
        // returns 1.
        if (zoomDirection == 1)
        {
            newScale = scale + zoomStep;
            if (scale + zoomStep * 2 > maxZoom)
            {
                newScale = maxZoom;
                zoomDirection = -1;
            }
        }
        else
        {
            zoomDirection = 1;
            newScale = 1f;
        }

        return newScale;
    }
}
