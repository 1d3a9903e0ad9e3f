/*
 * Draws up to ITEM_MAX values as vertical bars, each over a full-height track, above a horizontal
 * base line with optional text labels underneath. update() copies the values and setup() copies
 * the labels into fixed arrays. Once the view has been laid out, both rerun setupViews, which
 * derives the bar width, the bar height and the largest value that scales every bar. The layout
 * listener runs setupViews on the first layout with a width and again on every size change.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SBarChart extends View {
    private static final String TAG = "SBarChart";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    /**
     * Capacity of both fixed arrays; any values or labels past this count are dropped.
     */
    public static final int ITEM_MAX = 60;
    private static final int W_MARGIN_DP = 3;
    private static final int INNER_MARGIN_DP = 4;
    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_AREA_DP = 14;
    private static final int DECIMAL_NUMBER_MAX = 4;
    private static final int TEXT_MARGIN_DP = 5;

    private final float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;
    private final String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;
    private float mUnitHeight;
    private Paint mPaint;

    private float mUnitWidth;

    public SBarChart(Context context) {
        this(context, null);
    }

    public SBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private float mLineY;
    private Paint mPaintBase;
    private Paint mPaintLine;
    private float mMarginW;

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int primary = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(primary);
        mPaint.setStrokeWidth(SScreen.dp2Px(1));

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.ROUND);
        int base = ContextCompat.getColor(getContext(), R.color.colorChartBase);
        mPaintBase.setColor(base);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        primary = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintLine.setColor(primary);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(1));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(TEXT_SIZE_DP));
        int text = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(text);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (getWidth() > 0 && (mLayoutPending || right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop)) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private boolean mLayoutPending;

    private void setupViews() {
        // Clearing these first means that with no items the early return leaves mUnitWidth at 0,
        // and drawBarChart draws nothing.
        mUnitWidth = 0;
        mUnitHeight = 0;
        if (mArrItemSize <= 0) return;

        int w = getWidth();
        int h = getHeight();
        mMarginW = SScreen.dpToPx(W_MARGIN_DP);
        float textArea = SScreen.dpToPx(24);
        // Each item gets a slot two units wide and a bar one unit thick, centred in the slot. With
        // w = 126, mMarginW = 3 and 10 items, mUnitWidth is 6, the bars sit at x = 9, 21, …, 117,
        // and the last slot ends at 123.
        mUnitWidth = (w - mMarginW * 2) / 2 / mArrItemSize;
        mPaint.setStrokeWidth(mUnitWidth);
        mPaintBase.setStrokeWidth(mUnitWidth);
        // Bars start one unit below the top, and round caps reach half a unit past each end, so
        // subtracting two units keeps the caps clear of the top and of the text area.
        mUnitHeight = h - textArea - mUnitWidth * 2;
        mLineY = h - SScreen.dpToPx(20);

        // The largest value fills the whole mUnitHeight, and every other bar is scaled against it.
        mValueMax = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i ++) {
            float f = mArrItem[i];
            if (f > mValueMax) {
                mValueMax = f;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseLine(canvas);
        drawBarChart(canvas);
    }

    private float mValueMax;
    private Paint mPaintText;

    private void drawBarChart(Canvas canvas) {
        if (mUnitWidth <= 0) return;

        for (int i = 0; i < mArrItemSize; i ++) {
            float x = mMarginW + mUnitWidth + i * (mUnitWidth * 2);
            float y1 = mUnitWidth;
            float y2 = y1 + mUnitHeight;
            canvas.drawLine(x, y1, x, y2, mPaintBase);

            float v = mArrItem[i];
            // For mValueMax = 8 and v = 2, the bar starts three quarters of the way down, at y1 +
            // 0.75 * mUnitHeight, and runs to the same bottom y2 as its track.
            float y3 = y1 + (mValueMax - v) / mValueMax * mUnitHeight;
            canvas.drawLine(x, y3, x, y2, mPaint);

            String axis = "";
            // Items without a label, and those with an empty one, draw no text.
            if (i < mArrAxisSize) {
                axis = mArrAxis[i];
            }
            if (!axis.isEmpty()) {
                float dx = x;
                // The end labels align outward so they stay inside the view. For the first bar, x
                // minus (mMarginW + mUnitWidth) is 0; for the last, 117 + 3 + 6 = 126, the full
                // width in the example above.
                if (i == mArrItemSize - 1) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    dx += mMarginW + mUnitWidth;
                } else if (i == 0){
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    dx -= mMarginW + mUnitWidth;
                } else {
                    mPaintText.setTextAlign(Paint.Align.CENTER);
                }
                canvas.drawText(axis, dx, mLineY + SScreen.dpToPx(15), mPaintText);
            }
        }
    }

    private void drawBaseLine(Canvas canvas) {
        int width = getWidth();
        float x1 = SScreen.dpToPx(W_MARGIN_DP);
        float x2 = width - x1 * 2;
        canvas.drawLine(x1, mLineY, x2, mLineY, mPaintLine);
    }

    /**
     * A null axis keeps the previous labels; before the first layout with a width, only the arrays
     * change, and the layout listener applies them later.
     */
    public void setup(@Nullable String[] axis, String strFormat, int decNum) {
        if (axis != null) {
            mArrAxisSize = 0;
            for (int i = 0; i < axis.length; i ++) {
                if (mArrAxisSize >= ITEM_MAX) break;
                mArrAxis[mArrAxisSize] = axis[i];
                mArrAxisSize ++;
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * A null array keeps the previous values but still reruns setupViews and redraws.
     */
    public void update(@Nullable float[] arr) {
        if (arr != null) {
            mArrItemSize = 0;
            for (int i = 0; i < arr.length; i ++) {
                if (mArrItemSize >= ITEM_MAX) break;
                mArrItem[mArrItemSize] = arr[i];
                mArrItemSize ++;
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }
}
