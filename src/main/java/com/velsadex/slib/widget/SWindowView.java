/*
 * A view that paints a solid background with a transparent hole, shaped as a rectangle, rounded
 * rectangle or circle, and reports clicks only when they fall inside that hole. The geometry needs
 * the view's size, so mLayoutPending stays true until a layout gives a nonzero width. The layout
 * listener then computes mWindowRect and mRadius through setupViews, and drawing and touch
 * handling stay off until that happens. setup stores the color, shape and margins and recomputes
 * the geometry at once only if layout has already happened. Touches go to SGestureDetector, whose
 * click callback tests insideWindow before notifying the click listener.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class SWindowView extends View {
    private static final String TAG = "SWindowView";
    static final boolean DEBUG = false;

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;//默认值，圆窗口

    private Paint mMaskPaint;
    private SGestureDetector mGestureDetector;

    private View.OnClickListener mOnClickListener;

    private RectF mWindowRect = new RectF();
    private float mRadius;

    //this param should be initialized with setup
    private int mBgColor = 0xFFFFFFFF;
    private int mShape = SHAPE_CIRCLE;
    private float mMarginW = 30.0f;//dp, scale value (0 ~ .5f)
    private float mMarginTop = 30.0f;//dp, scale value (0 ~ 1f)

    private boolean mLayoutPending;

    public SWindowView(Context context) {
        this(context, null);
    }

    public SWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void drawWindow(Canvas canvas) {
        // Drawing into an offscreen layer lets the DST_OUT paint erase the background pixels under
        // the shape, leaving a transparent hole; the layer is then composited onto the view as a
        // whole.
        int layerId = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(mBgColor);
        switch (mShape) {
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(mWindowRect, mRadius, mRadius, mMaskPaint);
                break;
            case SHAPE_CIRCLE:
                canvas.drawOval(mWindowRect, mMaskPaint);
                break;
            case SHAPE_RECT:
            default:
                canvas.drawRect(mWindowRect, mMaskPaint);
                break;
        }
        canvas.restoreToCount(layerId);
    }

    private void init() {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(0xFFFFFFFF);
        mMaskPaint.setStyle(Paint.Style.FILL);
        // DST_OUT keeps the destination only where the source is transparent, so this opaque fill
        // clears whatever lies beneath the shape.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // A view normally has no size yet inside its constructor, so the geometry usually waits
        // for the layout listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onSwipe(SGestureDetector.SwipeDirection swipeDirection, SGestureDetector.SwipeDirection swipeDirection1) {
                log("onSwipe");
            }

            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                // Clicks outside the hole are dropped, so neither performClick nor the listener
                // runs for them.
                if (insideWindow(x, y)) {
                    performClick();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(SWindowView.this);
                    }
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
            }

            @Override
            public void onPinched(float scale, float f1x, float f1y, float f2x, float f2y) {
                log("onPinched " + scale);
            }
        });

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
                invalidate();
            }
        });
    }

    private void initViewRect() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // Margins strictly between 0 and 0.5 (or 1 for the top) are fractions of the view size,
        // and anything else is dp: a width of 1000 px with mMarginW 0.1 gives 100 px a side, while
        // the default 30 becomes 30 dp.
        float marginW = mMarginW > 0 && mMarginW < .5f ? viewWidth * mMarginW : SScreen.dpToPx(mMarginW);
        float marginTop = mMarginTop > 0 && mMarginTop < 1.0f ? viewHeight * mMarginTop : SScreen.dpToPx(mMarginTop);

        // The window is a square as wide as the space between the side margins: with the 1000 px
        // example, windowW is 800, mRadius is 400, and the bottom edge is marginTop + 800,
        // whatever the view height.
        float windowW = viewWidth - marginW * 2;
        mRadius = windowW / 2;
        mWindowRect = new RectF(
                marginW,
                marginTop,
                marginW + windowW,
                marginTop + windowW);
    }

    private boolean insideWindow(float x, float y) {
        if (mShape == SHAPE_CIRCLE) {
            // Measures the distance from the square's center: with left 100, top 50 and radius
            // 400, the center is (500, 450), so that point is inside, while the corner (100, 50),
            // about 566 away, is not.
            return Math.hypot(x - (mWindowRect.left + mRadius), y - (mWindowRect.top + mRadius)) < mRadius;
        } else {
            return mWindowRect.contains(x, y);
        }
    }

    private void setupViews() {
        initViewRect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!mLayoutPending) {
            canvas.drawColor(0x00FFFFFF);
            drawWindow(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before layout lets the touch pass to views behind this one.
        if (mLayoutPending) {
            return  false;
        }

        // A disabled view still consumes touches but feeds none of them to the gesture detector.
        if (!isEnabled()) {
            return true;
        }

        log("onTouchEvent " + event.getX() + ", " + event.getY());
        // The detector call sits inside the log argument, and Java builds that argument before log
        // checks DEBUG, so every touch reaches the detector even with logging off.
        log("mGestureDetector " + mGestureDetector.onTouchEvent(event));
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        if (l == null) {
            super.setOnClickListener(null);
        } else {
            // Passing a no-op to View keeps the view clickable, and performClick in onClicked runs
            // this no-op; the real listener is called separately and only for clicks inside the
            // window.
            super.setOnClickListener((v) -> {
                //do nothing
            });
        }
    }

    public void setup(int bgColor, int shape, float marginW, float marginTop) {
        mBgColor = bgColor;
        mShape = shape;
        mMarginW = marginW;
        mMarginTop = marginTop;
        // Before the first layout the values are only stored, and the layout listener applies
        // them.
        if (!mLayoutPending) {
            setupViews();
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
