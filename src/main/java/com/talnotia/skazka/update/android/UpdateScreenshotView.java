/*
 * Shows one screenshot fitted to the view and supports pinch zoom, double-tap zoom, panning and
 * horizontal swipes between images. One matrix holds the image's placement. fit() resets it,
 * resize() scales it around a point, and constrain() keeps the image centred or edge-aligned after
 * each change. Touch events go to a swipe tracker and two gesture detectors, and only an unzoomed
 * single-finger swipe triggers the previous or next callback.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Fit, zoom, pan, and horizontal-navigation behavior for the screenshot gallery. */
final class UpdateScreenshotView extends ImageView {
    /**
     * Holds the full placement of the image, including the fit scale. Every change is written back
     * with setImageMatrix.
     */
    final Matrix transform = new Matrix();
    final ScaleGestureDetector scale;
    final GestureDetector gestures;
    private final UpdateGallerySwipe swipe = new UpdateGallerySwipe();
    private Runnable previousImage;
    private Runnable nextImage;
    /**
     * Relative to the fitted scale, so 1 means fitted and 5 is the largest zoom.
     */
    float zoom = 1;

    UpdateScreenshotView(Context context) {
        this(context, null, null);
    }

    UpdateScreenshotView(Context context, Runnable previous, Runnable next) {
        super(context);
        setNavigation(previous, next);
        setScaleType(ScaleType.MATRIX);
        scale = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        resize(zoom * detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY());
                        return true;
                    }
                });
        gestures = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent event) { return true; }
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        // Toggles between fitted and 2.5 times, centred on the tap.
                        resize(zoom > 1 ? 1 : 2.5f, event.getX(), event.getY());
                        return true;
                    }
                    @Override public boolean onScroll(
                            MotionEvent first, MotionEvent current, float dx, float dy) {
                        // Panning only moves a zoomed image and pauses while a pinch is active.
                        if (!scale.isInProgress() && zoom > 1) {
                            transform.postTranslate(-dx, -dy);
                            constrain();
                        }
                        return true;
                    }
                    @Override public boolean onSingleTapUp(MotionEvent event) {
                        // Routing taps through performClick keeps click listeners and
                        // accessibility working.
                        return performClick();
                    }
                });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fit();
    }

    void fit() {
        Drawable drawable = getDrawable();
        // Does nothing until both an image and a laid-out size exist. The size callback runs fit()
        // again later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
        zoom = 1;
        // For example, a 500 by 500 image in a 1000 by 2000 view gets scale min(2, 4) = 2, then
        // shifts by (0, 500) to centre it.
        float base = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        transform.setScale(base, base);
        transform.postTranslate((getWidth() - drawable.getIntrinsicWidth() * base) / 2,
                (getHeight() - drawable.getIntrinsicHeight() * base) / 2);
        setImageMatrix(transform);
    }

    void resize(float requested, float x, float y) {
        if (getDrawable() == null) return;
        float clamped = Math.max(1, Math.min(5, requested));
        // Scales by the ratio to the current zoom. For example, zoom 2 with a request of 8 clamps
        // to 5 and scales by 2.5.
        transform.postScale(clamped / zoom, clamped / zoom, x, y);
        zoom = clamped;
        constrain();
    }

    void constrain() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        RectF box = new RectF(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        transform.mapRect(box);
        // On each axis, an image no larger than the view is centred. A larger one only moves when
        // an edge has pulled inside the view, so no gap opens.
        float dx = box.width() <= getWidth() ? (getWidth() - box.width()) / 2 - box.left
                : box.left > 0 ? -box.left
                : box.right < getWidth() ? getWidth() - box.right : 0;
        float dy = box.height() <= getHeight() ? (getHeight() - box.height()) / 2 - box.top
                : box.top > 0 ? -box.top
                : box.bottom < getHeight() ? getHeight() - box.bottom : 0;
        transform.postTranslate(dx, dy);
        setImageMatrix(transform);
    }

    void setNavigation(Runnable previous, Runnable next) {
        previousImage = previous;
        nextImage = next;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swipe.begin(event.getX(), event.getY(), zoom);
        }
        // This first observe runs before the detectors update and catches a second pointer. The
        // later one adds the pinch state the detectors have just computed.
        swipe.observe(event.getPointerCount(), false, zoom);
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        swipe.observe(event.getPointerCount(), scale.isInProgress(), zoom);
        if (action == MotionEvent.ACTION_CANCEL) {
            swipe.cancel();
        } else if (action == MotionEvent.ACTION_UP) {
            int direction = swipe.finish(event.getX(), event.getY(), getWidth(),
                    getResources().getDisplayMetrics().density, zoom);
            // Navigation needs an image to be shown. A left swipe calls next and a right swipe
            // calls previous.
            if (getDrawable() != null) {
                Runnable navigation = direction > 0 ? nextImage
                        : direction < 0 ? previousImage : null;
                if (navigation != null) navigation.run();
            }
        }
        // Consumes every event so the detectors always receive the full gesture.
        return true;
    }
}
