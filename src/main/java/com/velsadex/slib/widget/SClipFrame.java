/*
 * Shows a bitmap under a dimmed mask with a clear window (rectangle, rounded rectangle or circle)
 * that the user frames by dragging, pinching and double-tapping, then cuts that window out of the
 * bitmap. setup supplies the bitmap and shape. Once the view has a width, setupViews computes a
 * fill scale and then three rectangles in order: mImageRect (the bitmap region shown, in bitmap
 * pixels), mViewRect (where that region lands in the view) and mClipRect (the centred window).
 * Touch handlers and the scale and rotate animators change mScale, mImageRect or mViewRect and
 * then redraw. getBitmap maps mClipRect back through mViewRect and mScale into bitmap pixels.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class SClipFrame extends View {
    static final boolean DEBUG = false;
    private static final String TAG = "SClipFrame";

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    /**
     * Height divided by width of the clip window, so 16/9 gives a window taller than wide; setup
     * replaces it, forcing 1.0 for circles.
     */
    private static final float DEF_HEIGHT_WIDTH_RATIO = 16.0f / 9.0f;
    /**
     * Minimum gap kept between the clip window and each view edge.
     */
    private static final float CLIP_MARGIN = SScreen.dpToPx(30.0f);
    private static final float STROKE_LINE_WIDTH = SScreen.dpToPx(1.0f);
    /**
     * These are multiples of mInitScale, not absolute scales: pinches outside 0.6–3.0 × mInitScale
     * are ignored, and setup and double-tap animate to 0.8 × mInitScale.
     */
    private static final float SCALE_MIN = 0.6f;
    private static final float SCALE_MAX = 3.0f;
    private static final float SCALE_PRESENT = 0.8f;

    private int mBgColor = Color.BLACK;
    private View.OnClickListener mOnClickListener;

    private int mShape;
    private float mHeightWidthRatio = DEF_HEIGHT_WIDTH_RATIO;
    private float mRadius;

    private final RectF mClipRect = new RectF();
    private final RectF mViewRect = new RectF();
    private final Rect mImageRect = new Rect();

    private final Paint mPaint = new Paint();
    private final Paint mEmptyPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    private Paint mMaskPaint;
    private int mMaskColor;

    /**
     * View pixels per bitmap pixel; moveImage and getBitmap divide by it to turn view distances
     * into bitmap pixels.
     */
    private float mScale = 1.0f;
    /**
     * Fill scale from initScale, the base for all scale limits and presets.
     */
    private float mInitScale = 1.0f;
    private float mTargetScale = 1.0f;
    /**
     * Set by initImageRect when the shown region is smaller than the bitmap on either axis; it
     * makes moveImage pan mImageRect instead of sliding mViewRect.
     */
    private boolean mImageOutBounds = false;

    /**
     * Scale captured at the start of a pinch; each reported factor multiplies this base rather
     * than the running mScale, so factors are not compounded.
     */
    private float mStartScale = 1.0f;

    /**
     * Last touch position, used to turn ACTION_MOVE events into per-event deltas.
     */
    private float mMoveX;
    private float mMoveY;

    private Bitmap mBmpBackground;
    private SGestureDetector mGestureDetector;

    private ValueAnimator mValueAnimator;

    /**
     * mDegree is the angle drawn while mRotating; mTargetDegree is baked into the bitmap when the
     * animation stops.
     */
    private float mDegree;
    private float mTargetDegree;
    private boolean mRotating = false;
    /**
     * Copy of the bitmap taken when a rotation starts; the final angle is applied to this copy,
     * not to the current bitmap.
     */
    private Bitmap mRotateInitBitmap;

    private boolean mAnimPlaying = false;

    /**
     * True until the view has a width; while set, onDraw draws nothing and onTouchEvent refuses
     * events.
     */
    private boolean mLayoutPending;

    public SClipFrame(final Context context) {
        this(context, null);
    }

    public SClipFrame(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SClipFrame(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SClipFrame(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Draws the shown region of the bitmap stretched into mViewRect. With no bitmap, or before
     * mImageRect is computed, it fills the clip shape with the empty colour as a placeholder.
     */
    private void drawBackgroundBitmap(final Canvas canvas) {
        if (mBmpBackground != null && !mImageRect.isEmpty()) {
            canvas.drawBitmap(mBmpBackground, mImageRect, mViewRect, mPaint);
        } else {
            if (!mClipRect.isEmpty()) {
                switch (mShape) {
                    default:
                    case SHAPE_RECT:
                        canvas.drawRect(mClipRect, mEmptyPaint);
                        break;
                    case SHAPE_ROUND_RECT:
                        canvas.drawRoundRect(mClipRect, mRadius, mRadius, mEmptyPaint);
                        break;
                    case SHAPE_CIRCLE:
                        canvas.drawOval(mClipRect, mEmptyPaint);
                        break;
                }
            }
        }
    }

    private void drawClip(final Canvas canvas) {
        if (!mClipRect.isEmpty()) {
            // The mask goes on its own layer so that the DST_OUT fill below erases only mask
            // pixels and leaves the bitmap drawn underneath untouched.
            final int sc = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);

            canvas.drawColor(mMaskColor);

            // Opaque paint with DST_OUT clears the shape out of the mask layer, leaving a clear
            // window over the bitmap.
            switch (mShape) {
                default:
                case SHAPE_RECT:
                    canvas.drawRect(mClipRect, mMaskPaint);
                    break;
                case SHAPE_ROUND_RECT:
                    canvas.drawRoundRect(mClipRect, mRadius, mRadius, mMaskPaint);
                    break;
                case SHAPE_CIRCLE:
                    canvas.drawOval(mClipRect, mMaskPaint);
                    break;
            }

            // Restoring composites the holed mask onto the canvas; the outline is drawn after this
            // so the DST_OUT pass cannot erase it.
            canvas.restoreToCount(sc);

            switch (mShape) {
                default:
                case SHAPE_RECT:
                    canvas.drawRect(mClipRect, mStrokePaint);
                    break;
                case SHAPE_ROUND_RECT:
                    canvas.drawRoundRect(mClipRect, mRadius, mRadius, mStrokePaint);
                    break;
                case SHAPE_CIRCLE:
                    canvas.drawOval(mClipRect, mStrokePaint);
                    break;
            }
        }
    }

    /**
     * Builds the three paints and the gesture listener, and defers setupViews until the view has a
     * width.
     */
    private void init() {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(0xFFFFFFFF);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mMaskColor = ContextCompat.getColor(getContext(), R.color.colorClipFrameMask);

        mEmptyPaint.setStyle(Paint.Style.FILL);
        final int c = ContextCompat.getColor(getContext(), R.color.colorClipFrameEmpty);
        mEmptyPaint.setColor(c);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_LINE_WIDTH);
        final int sc = ContextCompat.getColor(getContext(), R.color.colorClipFrameStroke);
        mStrokePaint.setColor(sc);

        // During construction the width is normally 0, so setupViews is normally deferred to the
        // layout listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(final float x, final float y) {
                log("onClicked " + x + ", " + y);
                performClick();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(SClipFrame.this);
                }
            }

            @Override
            public void onDoubleClicked(final float x, final float y) {
                log("onDoubleClicked " + x + ", " + y);
                float s;
                // Toggles between the preset and maximum zoom. Exact float equality holds after a
                // scale animation because its end handler assigns mTargetScale exactly; after a
                // pinch it usually fails, so a double-tap then returns to the preset. Example:
                // with mInitScale 1.92, 1.536 goes to 5.76.
                if (mScale == SCALE_PRESENT * mInitScale) {
                    s = SCALE_MAX * mInitScale;
                } else {
                    s = SCALE_PRESENT * mInitScale;
                }
                scaleEffect(s);
            }

            @Override
            public void onPinched(final float scaleFactor, final float f1x, final float f1y, final float f2x, final float f2y) {
                log("onPinched " + scaleFactor);
                // A factor of exactly 1.0 is taken as the start of a pinch, and the current scale
                // becomes the base.
                if (scaleFactor == 1.0f) {
                    mStartScale = mScale;
                }

                final float s = mStartScale * scaleFactor;

                // Out-of-range results are dropped, not clamped, so the scale stays at the last
                // accepted value. Example: base 1.536 × 1.5 = 2.304 lies within 1.152–5.76 and is
                // applied.
                if (s >= SCALE_MIN * mInitScale && s <= SCALE_MAX * mInitScale) {
                    mScale = s;
                    // Order matters: the view rect is sized from the image rect, and the clip rect
                    // from the view rect.
                    initImageRect();
                    initViewRect();
                    initClipRect();
                    invalidate();
                }
            }

            @Override
            public void onSwipe(final SGestureDetector.SwipeDirection swipeDirectionX, final SGestureDetector.SwipeDirection swipeDirectionY) {
                log("onSwipe");
            }
        });

        // Runs setupViews once, on the first layout with a positive width; the flag then stays
        // false, so later size changes do not re-run it.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    /**
     * Sizes the window from mViewRect, capped by the margins, then shrinks one side to keep height
     * = width × ratio, and centres it in the view. It returns early while mViewRect is empty.
     */
    private void initClipRect() {
        float w = mViewRect.width();
        float h = mViewRect.height();

        if (w <= 0 || h <= 0) {
            return;
        }

        final float maxWidth = getWidth() - CLIP_MARGIN * 2;
        final float maxHeight = getHeight() - CLIP_MARGIN * 2;

        if (w > maxWidth) {
            w = maxWidth;
        }
        if (h > maxHeight) {
            h = maxHeight;
        }

        // Example: with a 900 × 1536 bound and ratio 16/9, 1536 < 900 × 1.778 = 1600, so the width
        // becomes 1536 / 1.778 ≈ 864 and the window is 864 × 1536.
        if (h < w * mHeightWidthRatio) {
            w = h / mHeightWidthRatio;
        } else {
            h = w * mHeightWidthRatio;
        }

        final float left = (getWidth() - w) / 2;
        final float top = (getHeight() - h) / 2;

        mClipRect.set(left, top, left + w, top + h);
    }

    // Centred region of the bitmap that is shown in the view at the current scale
    private void initImageRect() {
        if (mBmpBackground == null) {
            return;
        }

        mImageOutBounds = false;

        // The view size expressed in bitmap pixels. Example: a 1080 × 1920 view at scale 1.536
        // gives 703 × 1250.
        final int viewWidth = (int) (getWidth() / mScale + 0.5f);
        final int viewHeight = (int) (getHeight() / mScale + 0.5f);

        final int bmpWidth = mBmpBackground.getWidth();
        final int bmpHeight = mBmpBackground.getHeight();

        final float ratio = (float) viewHeight / (float) viewWidth;
        int width = viewWidth;
        int height;
        // Fits a region with the view's aspect ratio inside the bitmap. Example: a 2000 × 1000
        // bitmap is wider than 703, so height = 1250 capped to 1000, and the result is 703 × 1000.
        if (bmpWidth > width) {
            height = (int) (viewWidth * ratio + 0.5f);
            if (height > bmpHeight) {
                height = bmpHeight;
            }
        } else {
            width = bmpWidth;
            height = bmpHeight;
        }
        // When the region is still taller than the view, the height is capped and the width is
        // re-derived from the ratio, but only if that width fits the bitmap.
        if (height > viewHeight) {
            height = viewHeight;
            final int w = (int) (viewHeight / ratio + 0.5f);
            if (w <= bmpWidth) {
                width = w;
            }
        }

        int x = 0;
        int y = 0;
        // Centres the region. Example: x = (2000 − 703) / 2 = 648 and y = 0, giving (648, 0, 1351,
        // 1000), with out-of-bounds set because of the width.
        if (bmpWidth > width) {
            mImageOutBounds = true;
            x = (bmpWidth - width) / 2;
        }
        if (bmpHeight > height) {
            mImageOutBounds = true;
            y = (bmpHeight - height) / 2;
        }

        mImageRect.set(x, y, x + width, y + height);
    }

    /**
     * Chooses the scale at which the bitmap covers the whole view. Example: a 1080 × 1920 view and
     * a 2000 × 1000 bitmap give max(0.54, 1.92) = 1.92.
     */
    private void initScale() {
        final float w = getWidth();
        final float h = getHeight();
        if (mBmpBackground != null && w > 0 && h > 0) {
            mInitScale = Math.max(w / mBmpBackground.getWidth(), h / mBmpBackground.getHeight());
        } else {
            mInitScale = 1.0f;
        }
        mScale = mInitScale;
    }

    /**
     * Places the shown region, scaled and capped to the view size, centred in the view. Example:
     * 703 × 1000 at 1.536 gives (0.1, 192, 1079.9, 1728). With no region it covers the whole view.
     */
    private void initViewRect() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        float viewW, viewH;
        if (mImageRect.isEmpty()) {
            viewW = viewWidth * 1.0f;
            viewH = viewHeight * 1.0f;
        } else {
            viewW = mImageRect.width() * mScale;
            viewH = mImageRect.height() * mScale;
            if (viewW > viewWidth) {
                viewW = 1.0f * viewWidth;
            }
            if (viewH > viewHeight) {
                viewH = 1.0f * viewHeight;
            }
        }

        final float viewX = (viewWidth - viewW) / 2;
        final float viewY = (viewHeight - viewH) / 2;

        mViewRect.set(viewX, viewY, viewX + viewW, viewY + viewH);
    }

    /**
     * Drags by a view-space delta while keeping the image covering the clip window.
     */
    private void moveImage(final float dx, final float dy) {
        // When the whole bitmap is visible, the view rect slides, and each edge is pushed back so
        // it never moves inside the matching clip edge.
        if (!mImageOutBounds || mScale <= 0) {
            mViewRect.offset(dx, dy);
            if (mViewRect.left > mClipRect.left) {
                mViewRect.offset(mClipRect.left - mViewRect.left, 0);
            }
            if (mViewRect.right < mClipRect.right) {
                mViewRect.offset(mClipRect.right - mViewRect.right, 0);
            }
            if (mViewRect.top > mClipRect.top) {
                mViewRect.offset(0, mClipRect.top - mViewRect.top);
            }
            if (mViewRect.bottom < mClipRect.bottom) {
                mViewRect.offset(0, mClipRect.bottom - mViewRect.bottom);
            }
        } else {
            int w = mBmpBackground.getWidth();
            int h = mBmpBackground.getHeight();

            // Shifts the source window opposite to the finger, in bitmap pixels; dragging right by
            // 30 at scale 1.536 moves it 20 pixels left. initViewRect then recentres the
            // destination.
            mImageRect.offset(-(int)((dx / mScale) + 0.5f), -(int)((dy / mScale) + 0.5f));
            initViewRect();

            // Bound for the source's left edge, which may go negative until the bitmap's left edge
            // meets the clip edge. Example: view left 0.1 and clip left 108 give −69.
            int b = (int)(((mViewRect.left - mClipRect.left) / mScale) + 0.5f);
            if (mImageRect.left < b) {
                mImageRect.offset(b - mImageRect.left, 0);
            }

            b = (int)(((mViewRect.top - mClipRect.top) / mScale) + 0.5f);
            log("top " + b);
            if (mImageRect.top < b) {
                mImageRect.offset(0, b - mImageRect.top);
            }

            log("mImageRect " + mImageRect);

            // Mirror bound on the right: the bitmap width plus the gap between clip and view edges
            // in bitmap pixels. Example: 2000 + 70 = 2070.
            b = (int) (w + ((mViewRect.right - mClipRect.right) / mScale) + 0.5f);
            if (mImageRect.right > b) {
                mImageRect.offset(b - mImageRect.right, 0);
            }

            b = (int) (h + ((mViewRect.bottom - mClipRect.bottom) / mScale) + 0.5f);
            if (mImageRect.bottom > b) {
                mImageRect.offset(0, b - mImageRect.bottom);
            }
        }
    }

    /**
     * Always rotates the saved copy by the full angle, so the angle is applied once. The rotated
     * bitmap takes the rotated bounds as its size.
     */
    private void rotateDegree(float degree) {
        final Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        mBmpBackground = Bitmap.createBitmap(mRotateInitBitmap, 0, 0, mRotateInitBitmap.getWidth(), mRotateInitBitmap.getHeight(), matrix, false);
    }

    private void rotateEffect(float targetDegree) {
        // A running animator's cancel runs its cancel and end handlers at once, so an unfinished
        // rotation is baked into the bitmap before the copy below is taken.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        mRotateInitBitmap = mBmpBackground.copy(Bitmap.Config.ARGB_8888, true);
        mTargetDegree = targetDegree;
        mValueAnimator = new ValueAnimator();
        // Animates the relative angle from 0; onDraw applies it as a canvas rotation while
        // mRotating is set.
        mValueAnimator.setFloatValues(0, mTargetDegree);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(valueAnimator -> {
            mDegree = (float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                mRotating = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // Applies the same final state as the end handler, so an interrupted rotation
                // still lands on its target angle.
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });
        mValueAnimator.start();
    }

    /**
     * Animates mScale from its current value to the target. It uses the same cancel-then-replace
     * pattern as rotateEffect, so an interrupted scale ends at its own target first.
     */
    private void scaleEffect(final float targetScale) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        mTargetScale = targetScale;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mScale, mTargetScale);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        // Each frame rebuilds only the image and view rects; the clip window keeps its size until
        // the end handler recomputes it.
        mValueAnimator.addUpdateListener(valueAnimator -> {
            mScale = (float) valueAnimator.getAnimatedValue();
            initImageRect();
            initViewRect();
            invalidate();
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                mAnimPlaying = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });
        mValueAnimator.start();
    }

    /**
     * Computes the fill scale and the rectangles at that scale, then animates out to the preset
     * zoom.
     */
    private void setupViews() {
        initScale();
        initImageRect();
        initViewRect();
        initClipRect();
        scaleEffect(SCALE_PRESENT * mInitScale);
    }

    /**
     * Returns the part of the bitmap under the clip window, or the whole bitmap when a rectangle
     * is empty or the scale is not positive. Returns null before setup.
     */
    public Bitmap getBitmap() {
        if (mBmpBackground == null) {
            return null;
        }

        Bitmap output;

        int x, y, w, h;
        log("========================");
        if (mImageRect.isEmpty() || mClipRect.isEmpty() || mScale <= 0) {
            log("empty!!!");
            x = 0;
            y = 0;
            w = mBmpBackground.getWidth();
            h = mBmpBackground.getHeight();
        } else {
            log("mClipRect " + mClipRect);
            log("mViewRect " + mViewRect);
            log("mImageRect " + mImageRect);

            // Clip offset inside the view rect, in bitmap pixels, plus the source origin. Example:
            // (108 − 0.1) / 1.536 rounds to 70, so x = 718; w = 864 / 1.536 = 563; y = 0; h =
            // 1000.
            int b = (int) (((mClipRect.left - mViewRect.left) / mScale) + 0.5f);
            log("left " + b);
            x = b + mImageRect.left;
            if (x < 0) {
                x = 0;
            }
            w = (int)((mClipRect.width() / mScale) + 0.5f);
            b = (int) (((mClipRect.top - mViewRect.top) / mScale) + 0.5f);
            log("top " + b);
            y = b + mImageRect.top;
            if (y < 0) {
                y = 0;
            }
            h = (int)((mClipRect.height() / mScale) + 0.5f);
        }
        log("x " + x);
        log("y " + y);
        log("w " + w);
        log("h " + h);
        log("========================");

        // Round shapes are drawn into a new transparent bitmap so that the corners outside the
        // shape stay transparent.
        if (mShape == SHAPE_CIRCLE || mShape == SHAPE_ROUND_RECT) {
            Rect rectSrc = new Rect(x, y, x + w, y + h);
            int wDst = w;
            int hDst = h;
            if (mShape == SHAPE_CIRCLE) {
                // For circles with a positive radius, the output becomes a square with side
                // mRadius, and the source region is scaled into it.
                if (mRadius > 0) {
                    wDst = hDst = (int)(mRadius + 0.5f);
                }
            }
            output = Bitmap.createBitmap(wDst, hDst, Bitmap.Config.ARGB_8888);
            RectF rectDst = new RectF(0, 0, wDst, hDst);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(0xFF000000);
            Canvas canvas = new Canvas(output);

            canvas.drawARGB(0, 0, 0, 0);
            if (mShape == SHAPE_CIRCLE) {
                canvas.drawOval(rectDst, paint);
            } else {
                canvas.drawRoundRect(rectDst, mRadius, mRadius, paint);
            }
            // SRC_IN keeps the bitmap only where the opaque shape was drawn, which masks the
            // output to the shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            log("rectSrc " + rectSrc);
            canvas.drawBitmap(mBmpBackground, rectSrc, rectDst, paint);
        } else {
            // Clamps the region inside the bitmap, since Bitmap.createBitmap throws when the
            // region passes an edge; an off-edge region slides back in rather than shrinking.
            if (w > mBmpBackground.getWidth()) {
                w = mBmpBackground.getWidth();
            }
            if (x + w > mBmpBackground.getWidth()) {
                x = mBmpBackground.getWidth() - w;
            }
            if (h > mBmpBackground.getHeight()) {
                h = mBmpBackground.getHeight();
            }
            if (y + h > mBmpBackground.getHeight()) {
                y = mBmpBackground.getHeight() - h;
            }
            output = Bitmap.createBitmap(mBmpBackground, x, y, w, h);
        }

        return output;
    }

    /**
     * True until setup has supplied a bitmap.
     */
    public boolean notReady() {
        return mBmpBackground == null;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (!mLayoutPending) {
            canvas.drawColor(mBgColor);

            // While rotating, the canvas turns about the view centre, so the image and the window
            // rotate together.
            if (mRotating) {
                canvas.rotate(mDegree, getWidth() / 2.0f, getHeight() / 2.0f);
            }

            drawBackgroundBitmap(canvas);

            drawClip(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returns false so that events are not consumed before setup has run.
        if (mLayoutPending) {
            return false;
        }

        // A disabled view, as during an animation, still consumes events but ignores them.
        if (!isEnabled()) {
            return true;
        }

        if (!mAnimPlaying && !mRotating) {
            final float x = event.getX();
            final float y = event.getY();

            log("onTouchEvent " + x + ", " + y);

            boolean ret = mGestureDetector.onTouchEvent(event);
            log("mGestureDetector " + ret);

            // Dragging runs only when the gesture detector did not consume the event; each move
            // uses the delta since the previous event.
            if (!ret) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mMoveX = x;
                        mMoveY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveImage(x - mMoveX, y - mMoveY);
                        invalidate();
                        mMoveX = x;
                        mMoveY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        log("ACTION_UP");
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Refreshes the rectangles, then starts the animated rotation. The bitmap must be non-null
     * because rotateEffect copies it.
     */
    public void rotate(float targetDegree) {
        initViewRect();
        initImageRect();
        rotateEffect(targetDegree);
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
        invalidate();
    }

    /**
     * Changes only the window shape; the image and its scale stay as they are.
     */
    public void setHeightWidthRatio(float ratio) {
        mHeightWidthRatio = ratio;
        initClipRect();
        invalidate();
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        mOnClickListener = listener;
        if (listener == null) {
            super.setOnClickListener(null);
        } else {
            // Registering a no-op with the superclass makes the view clickable; the stored
            // listener is called once, from the gesture detector's onClicked after performClick.
            super.setOnClickListener(view -> {
            });
        }
    }

    /**
     * Stores the bitmap, shape, ratio and radius. It builds the layout immediately if the view is
     * already laid out; otherwise the layout listener does it.
     */
    public void setup(final Bitmap bitmap, final int shape,  final float ratio, final float radius) {
        mBmpBackground = bitmap;
        mShape = shape;
        if (shape == SHAPE_CIRCLE) {
            mHeightWidthRatio = 1.0f;
        } else {
            mHeightWidthRatio = ratio;
        }
        mRadius = radius;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    /**
     * Writes only when DEBUG is true.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
