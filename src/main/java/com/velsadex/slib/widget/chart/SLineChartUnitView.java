/*
 * Draws one node of a line chart: a thin baseline across the middle, segments toward the
 * neighbouring values, a ringed dot for the value, and the formatted value as text above or below
 * the dot. calcY turns each value into a height by scaling its distance from the average against
 * the max-minus-average span. It clamps the result to at most hh from the centre, which keeps room
 * for the text. Callers pass state in through setRange, setTextFormat and setValue, and each of
 * these redraws. The last two also rebuild the text. In a right-to-left layout the lines are
 * mirrored, but the text is only repositioned, not mirrored.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

import java.text.DecimalFormat;

public class SLineChartUnitView extends View {
    private static final String TAG = "SLineChartUnitView";
    private static final boolean DEBUG = false;

    /**
     * Kept in dp and converted to pixels each time it is applied to mPaintLine.
     */
    private float mLineStrokeWidth = LINE_STROKE_WIDTH_DP;
    private Paint mPaint, mPaintLine, mPaintNode, mPaintInner, mPaintText;
    private static final float LINE_STROKE_WIDTH_DP = 3;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 3;
    private static final int NODE_RADIUS_DP = 3;
    private static final int NODE_STROKE_WIDTH_DP = 4;

    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;
    private int mTextSizeInDp = TEXT_SIZE_DP;

    private float mAvg, mMax;
    private float mValue, mPrev, mNext;
    private boolean mHasPrev, mHasNext;
    /**
     * Set while the view has no width yet, so that the first layout with a width triggers a single
     * redraw.
     */
    private boolean mLayoutPending;

    private String mUnitName = "";
    private int mDecimalNumber = 1;
    private String mNodeText = "";
    private boolean mIsRtl;

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    public SLineChartUnitView(Context context) {
        this(context, null, 0);
    }

    public SLineChartUnitView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChartUnitView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineChartUnitView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns the y for value d, where h is the centre line and factor is the largest offset
     * allowed from it. Because y grows downward, values above mAvg sit higher. Example: with avg
     * 10, max 20, h 100 and factor 60, value 15 gives 100 - 5/10*60 = 70, value 30 clamps to 40
     * and value -5 clamps to 160. If mMax does not exceed mAvg, every value lands on h.
     */
    private float calcY(float d, float h, float factor) {
        float r;
        float max = mMax - mAvg;
        if (max <= 0) {
            r = h;
        } else {
            d -= mAvg;
            log("d - val : " + d + " - " + (d + mAvg));
            if (d >= max) {
                r = h - factor;
            } else if (d <= -max) {
                r = h + factor;
            } else {
                r = h - (d / max) * factor;
            }
        }
        return r;
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        int shadowColor = ContextCompat.getColor(getContext(), R.color.colorLineChartShadow);
        float shadowRadius = SScreen.dpToPx(SHADOW_RADIUS);
        float shadowOffsetX = SScreen.dpToPx(SHADOW_OFFSET_X);
        float shadowOffsetY = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        int color = ContextCompat.getColor(getContext(), R.color.slib_colorLine);

        mPaint.setColor(color);
        mPaint.setStrokeWidth(SScreen.dp2Px(1f));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));

        color = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintLine.setColor(color);
        mPaintLine.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);

        mPaintNode = new Paint();
        mPaintNode.setAntiAlias(true);
        mPaintNode.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNode.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintNode.setStrokeJoin(Paint.Join.ROUND);
        mPaintNode.setStrokeCap(Paint.Cap.ROUND);

        color = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintNode.setColor(color);

        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL);
        mPaintInner.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintInner.setStrokeJoin(Paint.Join.ROUND);
        mPaintInner.setStrokeCap(Paint.Cap.ROUND);

        color = ContextCompat.getColor(getContext(), R.color.colorLineChartBg);
        mPaintInner.setColor(color);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));

        color = ContextCompat.getColor(getContext(), R.color.colorLineChartText);
        mPaintText.setColor(color);

        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // The shadow layer on mPaintLine needs software rendering, because hardware-accelerated
        // canvases before API 28 apply setShadowLayer only to text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // During construction the width is usually still 0, so the listener below handles the
        // first real layout.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if(getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        invalidate();
    }

    private void updateNodeText() {
        // For mDecimalNumber 2 the pattern becomes "#.00", and 3.14159 formats as "3.14". A value
        // of 0 or less leaves "#", which gives a whole number. DecimalFormat rounds half-even.
        StringBuilder df = new StringBuilder("#");
        for (int i = 0; i < mDecimalNumber; i++) {
            if (i == 0) {
                df.append(".");
            }
            df.append("0");
        }
        DecimalFormat doubleFormat = new DecimalFormat(df.toString());
        mNodeText =  doubleFormat.format(mValue) + mUnitName;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The save count lets restoreToCount below undo the right-to-left mirror before the text
        // is drawn.
        int save = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);

        if(mIsRtl) {
            canvas.scale(-1, 1, getWidth() / 2.0f, getHeight() / 2.0f);
        }

        // Space kept clear above and below the centre for the text. At the default 10dp size this
        // is 10+5+3+2 = 20dp, and hh is the remaining travel for the node.
        float textHeight = SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP + NODE_RADIUS_DP + 2f);

        int w = getWidth();
        float h = getHeight() / 2.0f;
        float hh = h - textHeight;

        // offset: horizontal distance to the neighbouring node
        float x, offset, xs, xe, d;

        // The node sits a third of the width from the side that has a neighbour, or at the centre
        // otherwise. offset is how far each segment reaches past the edge toward that neighbour:
        // -offset on the left and w+offset on the right.
        if (mHasPrev && !mHasNext) {
            offset = w / 3f;
            x = offset;
        } else if (!mHasPrev && mHasNext) {
            offset = w / 3f;
            x = w * 2f / 3f;
        } else {
            offset = w / 2f;
            x = offset;
        }

        d = calcY(mValue, h, hh);
        // Without a neighbour, the segment on that side starts or ends at the view edge on the
        // centre line.
        float ps = h;
        float pe = h;
        xs = 0;
        if (mHasPrev) {
            ps = calcY(mPrev, h, hh);
            xs = -offset;
        }
        if (mHasNext) {
            pe = calcY(mNext, h, hh);
            xe = w + offset;
        } else {
            xe = w;
        }

        // Endpoints beyond 0 or w lie outside the view, so each edge shows only the part of the
        // line heading toward the neighbour's point.
        canvas.drawLine(0, h, getWidth(), h, mPaint);
        canvas.drawLine(xs, ps, x, d, mPaintLine);
        canvas.drawLine(x, d, xe, pe, mPaintLine);
        // The line-coloured FILL_AND_STROKE circle, with its 4dp stroke, is wider than the
        // background fill of the same radius drawn over it, which leaves a ring.
        canvas.drawCircle(x, d, SScreen.dp2Px(NODE_RADIUS_DP), mPaintNode);
        canvas.drawCircle(x, d, SScreen.dp2Px(NODE_RADIUS_DP), mPaintInner);

        // Restoring here removes the mirror so the text reads normally, and x is mirrored by hand
        // instead.
        canvas.restoreToCount(save);

        if(mIsRtl) {
            x = getWidth() - x;
        }

        // A node at or above the centre gets its text above it, with the baseline a fixed 10dp
        // higher. A lower node gets its text below it, offset by the text size, half the margin,
        // the node radius and 2dp.
        d = d <= h ? d - SScreen.dpToPx(TEXT_SIZE_DP) :
            d + SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP / 2f + NODE_RADIUS_DP + 2f);
        canvas.drawText(mNodeText, x, d, mPaintText);
    }

    public void setLineStrokeWidth(float w) {
        // A non-positive width falls back to the 3dp default.
        if (w <= 0) {
            w = LINE_STROKE_WIDTH_DP;
        }

        mLineStrokeWidth = w;
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
    }

    public void setRange(float avg, float max) {
        mAvg = avg;
        mMax = max;
        invalidate();
    }

    /**
     * Non-positive sizes fall back to 10dp. The node text is rebuilt because the decimals or the
     * unit may have changed.
     */
    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        if(mTextSizeInDp <= 0) {
            mTextSizeInDp = TEXT_SIZE_DP;
        }
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));

        mUnitName = unitName;
        updateNodeText();
        invalidate();
    }

    /**
     * Rebuilds the text from the new value using the current format, so setTextFormat and setValue
     * can be called in either order.
     */
    public void setValue(float self, float prev, float next, boolean hasPrev, boolean hasNext) {
        mValue = self;
        mPrev = prev;
        mNext = next;
        mHasPrev = hasPrev;
        mHasNext = hasNext;
        updateNodeText();
        invalidate();
    }
}
