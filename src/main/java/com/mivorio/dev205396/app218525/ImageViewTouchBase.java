package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap to the view and lets subclasses zoom, pan and fling it. The shown
 * matrix is the fit matrix followed by the user's zoom and pan, and getScale reads the user's part,
 * so 1 is the fitted image. Every scale change is reported through onZoom.
 */
public class ImageViewTouchBase extends ImageView {

    private static final float MAX_ZOOM = 3f;

    /** Fits the bitmap into the view, centred. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan, applied after the fit. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private final Handler handler = new Handler();
    private Runnable animation = null;
    private ImageSource source = null;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    static void notifyLongPress() {
    }

    protected boolean isPagerDragging() {
        return false;
    }

    protected void requestPreviousPage() {
    }

    protected void requestNextPage() {
    }

    protected void onZoom(float scale) {
    }

    public void setImageBitmapReset(Bitmap bitmap) {
        setImage(new ImageSource(bitmap), true);
    }

    public void setImage(ImageSource source, boolean reset) {
        this.source = source;
        super.setImageBitmap(source != null ? source.getBitmap() : null);
        if (reset) {
            stopAnimation();
            suppMatrix.reset();
        }
        fit();
        if (reset)
            onZoom(getScale());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            fit();
    }

    float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    float getMaxZoom() {
        return MAX_ZOOM;
    }

    /** Zooms so that the point (cx, cy) of the view stays where it is. */
    void zoomTo(float scale, float cx, float cy) {
        float oldScale = getScale();
        suppMatrix.getValues(values);
        values[Matrix.MTRANS_X] = cx - (cx - values[Matrix.MTRANS_X]) * scale / oldScale;
        values[Matrix.MTRANS_Y] = cy - (cy - values[Matrix.MTRANS_Y]) * scale / oldScale;
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        suppMatrix.setValues(values);
        center();
        show();
        onZoom(scale);
    }

    void animateZoomTo(float scale, float durationMs) {
        zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    void zoomToPoint(final float scale, final float x, final float y, float durationMs) {
        final float fromScale = getScale();
        animate(durationMs, new Step() {
            public void apply(float fraction, float done) {
                zoomTo(fromScale + (scale - fromScale) * fraction, x, y);
            }
        });
    }

    /**
     * Pans as far as the image edges allow. When the finger pushes on past a side edge, the pager
     * is asked for the page on that side; while the pager drags, the image holds still.
     */
    void panBy(float dx, float dy) {
        if (isPagerDragging())
            return;
        if (translate(dx, dy) != dx) {
            if (dx > 0)
                requestPreviousPage();
            else
                requestNextPage();
        }
    }

    /** A pan that starts at the given speed (pixels a second) and slows to a stop. */
    void flingBy(float vx, float vy) {
        final float durationMs = 400f;
        final float distX = vx * durationMs / 2000f;
        final float distY = vy * durationMs / 2000f;
        animate(durationMs, new Step() {
            public void apply(float fraction, float done) {
                float eased = 1f - (1f - fraction) * (1f - fraction);
                float before = 1f - (1f - done) * (1f - done);
                translate(distX * (eased - before), distY * (eased - before));
            }
        });
    }

    private interface Step {
        /** fraction is the share of the duration gone now, done the share at the last step. */
        void apply(float fraction, float done);
    }

    private void animate(final float durationMs, final Step step) {
        stopAnimation();
        final long start = SystemClock.uptimeMillis();
        animation = new Runnable() {
            float done = 0f;

            public void run() {
                float fraction = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                step.apply(fraction, done);
                done = fraction;
                if (fraction < 1f)
                    handler.postDelayed(this, 10);
                else
                    animation = null;
            }
        };
        animation.run();
    }

    private void stopAnimation() {
        if (animation != null)
            handler.removeCallbacks(animation);
        animation = null;
    }

    /** Moves the image by up to (dx, dy) without uncovering the view; returns the x moved. */
    private float translate(float dx, float dy) {
        RectF r = getBitmapRect();
        if (r == null)
            return 0f;
        float x = dx > 0 ? Math.min(dx, Math.max(0f, -r.left)) : Math.max(dx, Math.min(0f, getWidth() - r.right));
        float y = dy > 0 ? Math.min(dy, Math.max(0f, -r.top)) : Math.max(dy, Math.min(0f, getHeight() - r.bottom));
        suppMatrix.postTranslate(x, y);
        show();
        return x;
    }

    private void fit() {
        Bitmap bitmap = source != null ? source.getBitmap() : null;
        baseMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float scale = Math.min(getWidth() / w, getHeight() / h);
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        }
        center();
        show();
    }

    /** Centres an image smaller than the view and closes any gap at an edge of a larger one. */
    private void center() {
        RectF r = getBitmapRect();
        if (r == null)
            return;
        suppMatrix.postTranslate(centerDelta(r.left, r.right, getWidth()), centerDelta(r.top, r.bottom, getHeight()));
    }

    private static float centerDelta(float low, float high, int size) {
        if (high - low < size)
            return (size - (high - low)) / 2f - low;
        if (low > 0)
            return -low;
        if (high < size)
            return size - high;
        return 0f;
    }

    private RectF getBitmapRect() {
        Bitmap bitmap = source != null ? source.getBitmap() : null;
        if (bitmap == null)
            return null;
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getDisplayMatrix().mapRect(r);
        return r;
    }

    private Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    private void show() {
        setImageMatrix(getDisplayMatrix());
    }
}
