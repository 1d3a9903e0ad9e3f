/*
 * Draws one segment of a line chart: a single value as a node on a horizontal average line, with
 * line pieces running toward the previous and next values so that adjacent views of equal width
 * join into one chart. setRange sets the scale, and setValue and setTextFormat set the node and
 * its label; each calls invalidate so onDraw repaints from the stored fields. calcY maps each
 * value to a y position, and updateNodeText rebuilds the label whenever the value or format
 * changes. In right-to-left layouts the chart is mirrored while the label stays readable.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

import java.text.DecimalFormat;

public class SLineChartUnitView extends View {
    private static final String TAG = "SLineChartUnitView";
    private static final boolean DEBUG = false;

    private static final float LINE_STROKE_WIDTH_DP = 3f;
    private float mLineStrokeWidth = LINE_STROKE_WIDTH_DP;
    private static final int NODE_RADIUS_DP = 3;
    private static final int NODE_STROKE_WIDTH_DP = 4;
    private static final int TEXT_MARGIN_DP = 5;

    private float mAvg;
    private float mMax;

    private Paint mPaint;
    private Paint mPaintLine;
    private Paint mPaintNode;
    private Paint mPaintInner;
    private Paint mPaintText;
    private boolean mIsRtl;

    private boolean mLayoutPending;

    private float mValue;
    private float mPrev;
    private float mNext;
    private boolean mHasPrev;
    private boolean mHasNext;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 3;

    private static final int TEXT_SIZE_DP = 10;
    private int mTextSizeInDp = TEXT_SIZE_DP;

    private String mUnitName = "";
    private int mDecimalNumber = 1;
    private String mNodeText = "";

    public SLineChartUnitView(Context context) {
        this(context, null);
    }

    public SLineChartUnitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Maps a value linearly around cy. With avg 10, max 20 and dis 50, a value of 15 gives d 5 and
     * y = cy - 25, while 25 or -5 clamp to cy - 50 or cy + 50. A range of zero or less, including
     * before setRange, puts every value on the centre line and avoids dividing by zero.
     */
    private float calcY(float value, float cy, float dis) {
        float range = mMax - mAvg;
        if (range <= 0) return cy;
        float d = value - mAvg;
        log("d - val : " + d + " - " + value);
        if (d >= range) return cy - dis;
        if (d <= -range) return cy + dis;
        return cy - d / range * dis;
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        int shadowColor = ContextCompat.getColor(getContext(), R.color.colorLineChartShadow);
        float shadowRadius = SScreen.dpToPx(SHADOW_RADIUS);
        float shadowDx = SScreen.dpToPx(SHADOW_OFFSET_X);
        float shadowDy = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_colorLine));
        mPaint.setStrokeWidth(SScreen.dp2Px(1));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
        mPaintLine.setColor(ContextCompat.getColor(getContext(), R.color.colorLineChart));
        mPaintLine.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        mPaintNode = new Paint();
        mPaintNode.setAntiAlias(true);
        mPaintNode.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNode.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintNode.setStrokeJoin(Paint.Join.ROUND);
        mPaintNode.setStrokeCap(Paint.Cap.ROUND);
        mPaintNode.setColor(ContextCompat.getColor(getContext(), R.color.colorLineChart));

        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL);
        mPaintInner.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintInner.setStrokeJoin(Paint.Join.ROUND);
        mPaintInner.setStrokeCap(Paint.Cap.ROUND);
        mPaintInner.setColor(ContextCompat.getColor(getContext(), R.color.colorLineChartBg));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        mPaintText.setColor(ContextCompat.getColor(getContext(), R.color.colorLineChartText));
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // Uses software rendering so the shadow layer set on mPaintLine is drawn, because hardware
        // acceleration on older API levels ignores shadow layers on non-text drawing.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // The constructor normally runs before layout, so the width is 0 and the first redraw
        // waits for the layout listener below; the listener clears the flag so it acts only once.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        invalidate();
    }

    /**
     * Builds a DecimalFormat pattern with mDecimalNumber fraction digits. For example, 2 gives
     * "#.00", so 3.14159 with unit "kg" becomes "3.14kg"; 0 or a negative count leaves "#", which
     * rounds to a whole number.
     */
    private void updateNodeText() {
        StringBuilder pat = new StringBuilder("#");
        for (int i = 0; i < mDecimalNumber; i ++) {
            if (i == 0) pat.append(".");
            pat.append("0");
        }
        mNodeText = new DecimalFormat(pat.toString()).format(mValue) + mUnitName;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int id = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);

        // Mirrors all chart drawing about the centre; restoreToCount undoes the mirror before the
        // label is drawn.
        if (mIsRtl) {
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }

        // Keeps room for the label and node radius at the top and bottom, so range is the furthest
        // a node may move from cy.
        float textHeight = SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP + NODE_RADIUS_DP + 2f);
        int chartWidth = getWidth();
        float cx = chartWidth / 2f;
        float cy = getHeight() / 2f;
        float range = cy - textHeight;

        float y = calcY(mValue, cy, range);

        float prevX = 0;
        float prevY = cy;
        float nextX = chartWidth;
        float nextY = cy;
        // By default the node is centred and each line reaches half a width past the edge, where
        // the centre of an equally wide neighbour lies. With only a previous value the node moves
        // to one third of the width and its line reaches back one third; with only a next value it
        // moves to two thirds. A missing side ends on the centre line at the view edge.
        float connectionRib = chartWidth / 2f;
        if (mHasPrev && !mHasNext) {
            cx = chartWidth / 3f;
            connectionRib = cx;
        } else if (!mHasPrev && mHasNext) {
            cx = chartWidth * 2f / 3f;
            connectionRib = chartWidth / 3f;
        }
        if (mHasPrev) {
            prevX -= connectionRib;
            prevY = calcY(mPrev, cy, range);
        }
        if (mHasNext) {
            nextX += connectionRib;
            nextY = calcY(mNext, cy, range);
        }

        // Draws the mAvg baseline first, then both segments, then the node. The node's stroked
        // circle is covered by a plain fill of the same radius in the background colour, so only
        // the outer part of the stroke shows as a ring.
        canvas.drawLine(0, cy, chartWidth, cy, mPaint);
        canvas.drawLine(prevX, prevY, cx, y, mPaintLine);
        canvas.drawLine(cx, y, nextX, nextY, mPaintLine);
        canvas.drawCircle(cx, y, SScreen.dp2Px(NODE_RADIUS_DP), mPaintNode);
        canvas.drawCircle(cx, y, SScreen.dp2Px(NODE_RADIUS_DP), mPaintInner);
        canvas.restoreToCount(id);

        // The canvas is no longer mirrored here, so the node's x is flipped by hand to keep the
        // label over the mirrored node.
        if (mIsRtl) cx = getWidth() - cx;

        float y_offset;
        // A node below the centre, meaning a value under the average, gets its label underneath;
        // otherwise the label sits one default text size above the node.
        if (y > cy) {
            y_offset = y + SScreen.dpToPx(mTextSizeInDp + 2.5f + NODE_RADIUS_DP + 2);
        } else {
            y_offset = y - SScreen.dpToPx(TEXT_SIZE_DP);
        }
        canvas.drawText(mNodeText, cx, y_offset, mPaintText);
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        // A zero or negative width falls back to the 3 dp default and takes effect on the next
        // redraw.
        if (lineStrokeWidth <= 0) lineStrokeWidth = LINE_STROKE_WIDTH_DP;
        mLineStrokeWidth = lineStrokeWidth;
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
    }

    public void setRange(float avg, float max) {
        mAvg = avg;
        mMax = max;
        invalidate();
    }

    /**
     * Reformats the current value at once, so it works before or after setValue; a text size of
     * zero or less falls back to 10 dp.
     */
    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        if (mTextSizeInDp <= 0) mTextSizeInDp = TEXT_SIZE_DP;
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        mUnitName = unitName;
        updateNodeText();
        invalidate();
    }

    /**
     * hasPrev and hasNext decide where the node sits; when a flag is false, its neighbour value is
     * ignored.
     */
    public void setValue(float value, float prev, float next, boolean hasPrev, boolean hasNext) {
        mValue = value;
        mPrev = prev;
        mNext = next;
        mHasPrev = hasPrev;
        mHasNext = hasNext;
        updateNodeText();
        invalidate();
    }

    private static void log(String msg) {}
}
