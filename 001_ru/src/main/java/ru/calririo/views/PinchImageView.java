/*
 * Shows a drawable through its own matrix while the scale type is MATRIX. fitImage resets the
 * matrix so the whole image is centred at zoom 1. Pinches then scale the image about the fingers,
 * between zoom 1 and MAX_ZOOM, and drags translate it. After each pinch or drag, applyMatrix maps
 * the image bounds through the matrix and shifts them, so an image larger than the view leaves no
 * gap at the edges and a smaller one stays centred. mZoom is the scale relative to the fitted
 * state, and it decides whether the parent may intercept drags.
 */
package ru.calririo.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * In MATRIX scale type the image is fitted into the view, then zoomed by pinching and panned by
 * dragging. While not zoomed, drags are left to the parent (a ViewPager swipes on).
 */
public class PinchImageView extends ImageView {

    public interface OnSingleTapListener {
        void onTap();
    }

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnSingleTapListener mOnSingleTapListener;
    private float mZoom = 1f;

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that the zoom after it stays within 1 to MAX_ZOOM. At mZoom
                // 3, a factor of 2 becomes 4/3, giving zoom 4. At mZoom 1, a factor of 0.5 becomes
                // 1.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
                mZoom *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report scrolls and
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only once the double-tap timeout passes without a second tap, so it
                // arrives after a short delay.
                if (mOnSingleTapListener != null) {
                    mOnSingleTapListener.onTap();
                }
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        mOnSingleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Centres the whole image in the view at zoom 1. Called from ImageView's constructor too,
     * before the fields are set.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        // The null check covers the call from ImageView's constructor, which runs before mMatrix
        // is assigned. A zero width means there is no layout yet; onSizeChanged calls this again
        // once the size is known.
        if (mMatrix == null || d == null || getScaleType() != ScaleType.MATRIX || getWidth() == 0) {
            return;
        }
        // Fits the whole image inside the view. A 1000x500 image in a 500x500 view gets min(0.5,
        // 1.0) = 0.5, becomes 500x250, and is moved down by (500 - 250) / 2 = 125.
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        // The fitted state defines zoom 1, which is the lower bound for pinches.
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image covering the view where it is larger, and centred where it is smaller.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        // Maps the untransformed bounds through the current matrix to get where the image now sits
        // on screen.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        float dx = shift(rect.left, rect.right, getWidth());
        float dy = shift(rect.top, rect.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, float size) {
        // When the image fits along this axis, it is centred. With start 100, end 300 and size
        // 500, the shift is (500 - 200) / 2 - 100 = 50, which moves start to 150.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A larger image is pulled back so it leaves no gap at its start edge or end edge. If it
        // already covers the view, it is not moved.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drawable or outside MATRIX mode, no pinch is read, but the gesture detector
        // still gets the events, so single taps still reach the listener.
        if (getDrawable() == null || getScaleType() != ScaleType.MATRIX) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        mScaleDetector.onTouchEvent(event);
        // The drag detector is skipped during a pinch, so two-finger movement is not also applied
        // as a translation.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Parent interception is blocked while the image is zoomed or more than one finger is
        // down. The 1.01 margin lets a zoom that returned to about 1 through floating-point
        // products still count as unzoomed, so pager swipes work again.
        getParent().requestDisallowInterceptTouchEvent(mZoom > 1.01f || event.getPointerCount() > 1);
        return true;
    }
}
