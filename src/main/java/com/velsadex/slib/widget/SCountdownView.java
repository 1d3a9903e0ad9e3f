/*
 * Draws a circular gauge made of a thin background circle, a thicker arc covering the current
 * value within the min–max range, and a short wide mark at the arc's end. Paints are built once in
 * init. Colors and the square drawing rectangle are set in setupViews, which needs a nonzero
 * width. mLayoutPending records that this setup is still outstanding, and a layout listener
 * finishes it once the width is positive. Until then onDraw draws nothing and the setters only
 * store values. Arcs start at the top and run counterclockwise as the value grows.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsadex.slib.utils.SScreen;

public class SCountdownView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCountdownView";

    private static final float START_ANGLE = -90f;
    private static final float TOTAL_ANGLE = 360f;
    private static final float DEF_MIN_VALUE = 0;
    private static final float DEF_MAX_VALUE = 100;

    private static final int BG_LINE_STROKE_WIDTH_DP = 3;
    private static final int PAD_STROKE_WIDTH_DP = 10;
    private static final int FG_LINE_STROKE_WIDTH_DP = 5;

    /**
     * Square bounds of the circle, rebuilt by initViewRect.
     */
    private RectF mViewRect = new RectF();
    private Paint mPaintBg;
    private Paint mPaintFg;
    private Paint mPaintPad;
    private int mBgColor = 0xffb7a79f;
    private int mFgColor = 0xffff5555;

    /**
     * A small margin is a fraction of the view size (below 0.5 of the width, below 1 of the
     * height); any other value is read as dp.
     */
    private float mMarginW = 30;
    private float mMarginTop = 30;

    private float mValue = 30;
    private float mValueMin = DEF_MIN_VALUE;
    private float mValueMax = DEF_MAX_VALUE;

    /**
     * Stays true until setupViews has run with a positive width.
     */
    private boolean mLayoutPending;

    public SCountdownView(@NonNull Context context) {
        this(context, null, 0);
    }

    public SCountdownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCountdownView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCountdownView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private static void log(String msg) {
    }

    /**
     * The given listener is never invoked: any non-null one installs an empty handler that only
     * makes the view clickable, while null clears it.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        if (l == null) {
            super.setOnClickListener(null);
        } else {
            super.setOnClickListener(v -> {
            });
        }
    }

    private void init() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setStrokeWidth(SScreen.dp2Px(BG_LINE_STROKE_WIDTH_DP));

        mPaintFg = new Paint();
        mPaintFg.setAntiAlias(true);
        mPaintFg.setStyle(Paint.Style.STROKE);
        mPaintFg.setStrokeJoin(Paint.Join.ROUND);
        mPaintFg.setStrokeCap(Paint.Cap.ROUND);
        mPaintFg.setStrokeWidth(SScreen.dp2Px(FG_LINE_STROKE_WIDTH_DP));

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_STROKE_WIDTH_DP));

        // In a constructor the width is normally still 0, so setup usually waits for the listener
        // below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only the first layout with a positive width runs setup here; later size changes
            // leave the rectangle as it was.
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
                invalidate();
            }
        });
    }

    private void setupViews() {
        mPaintBg.setColor(mBgColor);
        mPaintFg.setColor(mFgColor);
        mPaintPad.setColor(mFgColor);
        initViewRect();
    }

    private void initViewRect() {
        float l;
        float t;

        int w = getWidth();
        int h = getHeight();

        // Example: with a width of 300 px and mMarginW 0.1, the left inset is 30 px, while a
        // margin of 30 is converted from dp instead.
        if (mMarginW > 0 && mMarginW < 0.5f) {
            l = w * mMarginW;
        } else {
            l = SScreen.dpToPx(mMarginW);
        }
        if (mMarginTop > 0 && mMarginTop < 1f ) {
            t = h * mMarginTop;
        } else {
            t = SScreen.dpToPx(mMarginTop);
        }

        // The size comes from the width alone, so the circle ends at t + size whatever the height
        // is; a width of 300 px with a 30 px inset gives a 240 px square.
        float size = w - 2 * l;
        mViewRect = new RectF(l, t, l + size, t + size);
    }

    private float getArcStart(float valueStart, float valueEnd) {
        float angle;
        float totalValues = mValueMax - mValueMin;

        if (totalValues > 0) {
            // Canvas angles grow clockwise from 3 o'clock, so -90 is the top and subtracting moves
            // counterclockwise. Example: for range 0–100 and valueStart 30, the start is -90 -
            // 3.6*30 = -198.
            angle = START_ANGLE - TOTAL_ANGLE / totalValues * (valueStart - mValueMin);
        } else {
            angle = START_ANGLE;
        }
        return angle;
    }

    private float getArcSweep(float valueStart, float valueEnd) {
        float angle = TOTAL_ANGLE;
        float totalValues = mValueMax - mValueMin;
        float angleOfOne;

        if (totalValues > 0) {
            angleOfOne = TOTAL_ANGLE / totalValues;
        } else {
            angleOfOne = 0;
        }

        // A full 360 is returned when the range is empty or valueEnd exceeds the maximum. An empty
        // or reversed span gets 0.1 degrees, so a round cap still shows. Example: for range 0–100,
        // the span 0 to 30 gives 3.6*30 = 108.
        if (angleOfOne != 0 && valueEnd <= mValueMax) {
            if (valueEnd > valueStart) {
                angle = angleOfOne * (valueEnd - valueStart);
            } else {
                angle = 0.1f;
            }
        }

        return angle;
    }

    private void drawValueArc(Canvas canvas, float valueStart, float valueEnd, Paint paint) {
        float a0 = getArcStart(valueStart, valueEnd);
        float a1 = getArcSweep(valueStart, valueEnd);

        // The sweep is negated so the arc runs counterclockwise from its start, matching the
        // direction used in getArcStart.
        canvas.drawArc(mViewRect, a0, -a1, false, paint);
    }

    private void drawBgCircle(Canvas canvas) {
        canvas.drawOval(mViewRect, mPaintBg);
    }

    private void drawFgArc(Canvas canvas) {
        drawValueArc(canvas, mValueMin, mValue, mPaintFg);
    }

    private void drawPad(Canvas canvas) {
        // Start equals end, so the 0.1-degree sweep drawn with the wide round-capped pad paint
        // shows as a dot at the value's position.
        drawValueArc(canvas, mValue, mValue, mPaintPad);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!mLayoutPending) {
            canvas.drawColor(0x00ffffff);
            drawBgCircle(canvas);
            // An empty or reversed range leaves only the background circle.
            if (mValueMax > mValueMin) {
                drawFgArc(canvas);
                drawPad(canvas);
            }
        }
    }

    /**
     * Stored colors reach the paints only through setupViews; while layout is pending, they are
     * applied when it completes.
     */
    public void setColors(int colorBg, int colorFg) {
        mBgColor = colorBg;
        mFgColor = colorFg;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    public void setupMargins(float left, float top) {
        mMarginW = left;
        mMarginTop = top;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    /**
     * Ints are stored as floats; while layout is pending, the first layout applies them and
     * redraws.
     */
    public void update(int value, int minValue, int maxValue) {
        mValue = value;
        mValueMin = minValue;
        mValueMax = maxValue;
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }
}
