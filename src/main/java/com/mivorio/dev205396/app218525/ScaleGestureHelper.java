/*
 * Puts two pinch detectors behind one abstract type. The owner feeds touch events to onTouchEvent,
 * asks isInProgress, and gets each scale step through the callback field. PreFroyo ignores every
 * event, while Froyo passes them to the platform ScaleGestureDetector.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection for ImageViewTouch. Froyo and later use android.view.ScaleGestureDetector; before
 * Froyo there is no pinch.
 */
public abstract class ScaleGestureHelper {

    /** Receives each pinch step. */
    public interface ScaleCallback {
        /** scaleFactor is the change since the previous step, not since the pinch began. */
        boolean onScale(float scaleFactor, float focusX, float focusY);
    }

    /**
     * May stay null. Froyo then answers true for each step, so the detector takes every step as
     * handled.
     */
    ScaleCallback callback;

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean isInProgress();

    static final class PreFroyo extends ScaleGestureHelper {

        PreFroyo(Context context) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Never consumes an event and never reports a pinch in progress.
            return false;
        }

        @Override
        public boolean isInProgress() {
            return false;
        }
    }

    static final class Froyo extends ScaleGestureHelper {

        private final ScaleGestureDetector detector;

        Froyo(Context context) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // True tells the detector the step was used, so its next factor is measured
                    // from this span. A callback that answers false makes the factor keep growing
                    // from the last accepted span.
                    return callback == null
                            || callback.onScale(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        public boolean isInProgress() {
            return detector.isInProgress();
        }
    }
}
