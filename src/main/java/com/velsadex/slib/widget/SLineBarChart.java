/*
 * Draws a line chart of up to twenty float values: a filled area under a polyline, a round marker
 * at each value, a horizontal base line, and optional text labels under the markers. update and
 * setup copy values and labels into fixed arrays. setupViews turns them into marker coordinates
 * and a closed fill path, and onDraw only paints what setupViews produced. The geometry needs a
 * non-zero width, so setupViews waits, through mLayoutPending, until the first layout gives the
 * view a width; after that it reruns on each setup or update call.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SLineBarChart extends View {
    private static final String TAG = "SLineBarChart";
    private static final boolean DEBUG = false;

    private static final int TEXT_MARGIN_DP = 5;
    private static final int TEXT_AREA_DP = 14;
    private static final int TEXT_SIZE_DP = 10;
    private static final int W_MARGIN_DP = 3;
    private static final int DECIMAL_NUMBER_MAX = 4;
    private static final float PAD_RADIUS_DP = 3;
    private static final float LINE_STROKE_DP = 1.5f;

    public static final int ITEM_MAX = 20;

    /**
     * True while the view has had no width yet. Until then setup and update only store data, and
     * the layout listener builds the chart once a width appears. Once cleared it is never set
     * again, so later size changes do not rebuild the geometry until the next setup or update.
     */
    private boolean mLayoutPending;

    private final String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;

    private final float[] mArrItem = new float[ITEM_MAX];
    /**
     * Screen positions of the markers, rebuilt by setupViews with one entry per value. Drawing
     * reads them only when mUnitWidth is positive.
     */
    private PointF[] mArrPoints;
    private int mArrItemSize = 0;
    private Paint mPaint, mPaintBg, mPaintLine, mPaintBase, mPaintPad, mPaintText;
    private Path mPath;
    /**
     * Horizontal spacing between neighbouring markers. Zero means there is no chart to draw, and
     * both draw methods check for it.
     */
    private float mUnitWidth;
    private float mMarginW;
    /**
     * Y of the base line at the bottom of the plot area, above the space kept for labels; it is
     * also the bottom edge of the fill path.
     */
    private float mLineY;

    public SLineBarChart(Context context) {
        this(context, null, 0);
    }

    public SLineBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        int primaryColor = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(primaryColor);

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        int lineColor = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintPad.setColor(lineColor);
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_RADIUS_DP));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.ROUND);
        lineColor = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintLine.setColor(lineColor);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_DP));

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        int bgColor = ContextCompat.getColor(getContext(), R.color.colorChartBg);
        mPaintBg.setColor(bgColor);
        mPaintBg.setStrokeWidth(0);

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.BUTT);
        int baseColor = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintBase.setColor(baseColor);
        mPaintBase.setStrokeWidth(SScreen.dp2Px(1.0f));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        float textSize = SScreen.dpToPx(TEXT_SIZE_DP);
        mPaintText.setTextSize(textSize);
        int textColor = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(textColor);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        // Cleared first so that with zero or one value the draw methods skip the fill, polyline
        // and markers, even though mPath and mArrPoints may still hold an older chart.
        mUnitWidth = 0;
        if (mArrItemSize <= 1)
            return;

        int w = getWidth();
        int h = getHeight();

        float padIdent = SScreen.dpToPx(SLineBarChart.W_MARGIN_DP);
        mMarginW = SScreen.dpToPx(SLineBarChart.PAD_RADIUS_DP * 2.5f);
        float textArea = SScreen.dpToPx(20f);
        // Markers are spread across the width minus mMarginW on each side. For example, an area of
        // 200 px and five values give a unit width of 50, which puts markers at mMarginW plus 0,
        // 50, 100, 150 and 200.
        float areaWidth = w - 2 * mMarginW;
        mUnitWidth = areaWidth / (mArrItemSize - 1);

        float areaHeight = h - textArea;
        mLineY = areaHeight;
        // r ends as the largest value, which maps to the top of the plot; every other value is
        // scaled against it.
        float r = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > r)
                r = mArrItem[i];
        }

        // The top inset of one stroke width plus one marker radius keeps the largest value's
        // marker from being cut off at the top edge.
        areaHeight = areaHeight - SScreen.dpToPx(LINE_STROKE_DP + PAD_RADIUS_DP);
        mPath = new Path();
        mArrPoints = new PointF[mArrItemSize];
        for (int i = 0; i < mArrItemSize; i++) {
            float pX = i * mUnitWidth + mMarginW;
            float pY = SScreen.dpToPx(LINE_STROKE_DP + PAD_RADIUS_DP);
            log("r is " + pY);
            // Example: r = 10 and value 5 put the point halfway down the drawable height. If r is
            // zero the point is placed at the bottom of the drawable height.
            pY += r == 0 ? areaHeight : (r - mArrItem[i]) / r * areaHeight;
            mArrPoints[i] = new PointF(pX, pY);
            // The path starts at the left inset at the first value's height and ends with the last
            // value's height carried flat to the right inset, so the fill spans the whole width.
            if (i == 0)
                mPath.moveTo(padIdent, pY);
            mPath.lineTo(pX, pY);
            if (i == mArrItemSize - 1) {
                mPath.lineTo(w - padIdent, pY);
            }
        }
        // Closing down to the base line and back along it turns the path into the area under the
        // polyline, which drawBaseLine fills with the background paint.
        mPath.lineTo(w - padIdent, mLineY);
        mPath.lineTo(padIdent, mLineY);
        mPath.lineTo(padIdent, mArrPoints[0].y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order matters: the fill and base line go first, so the polyline, markers and labels
        // paint over them.
        drawBaseLine(canvas);
        drawBarChart(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        int w = getWidth();
        float padIdent = SScreen.dpToPx(W_MARGIN_DP);
        // mPath is only built by setupViews with two or more values, so the fill is drawn only
        // when that setup has produced a chart.
        if (mUnitWidth > 0)
            canvas.drawPath(mPath, mPaintBg);
        canvas.drawLine(padIdent, mLineY, w - 2 * padIdent, mLineY, mPaintBase);
    }

    private void drawBarChart(Canvas canvas) {
        if (mUnitWidth <= 0)
            return;

        // Segments join consecutive markers and are drawn before the circles, so each marker
        // covers the line ends.
        for (int i = 1; i < mArrItemSize; i++)
            canvas.drawLine(mArrPoints[i-1].x, mArrPoints[i-1].y, mArrPoints[i].x, mArrPoints[i].y, mPaintLine);

        for (int i = 0; i < mArrItemSize; i++) {
            float pX = mArrPoints[i].x;
            float pY = mArrPoints[i].y;
            float r = SScreen.dpToPx(PAD_RADIUS_DP);
            // Each marker is drawn twice at the same radius. The line-coloured paint's stroke
            // first adds a ring outside the radius, then the primary fill is drawn on top.
            canvas.drawCircle(pX, pY, r, mPaintPad);
            canvas.drawCircle(pX, pY, r, mPaint);

            String sLabel = i < mArrAxisSize ? mArrAxis[i] : "";

            if (!sLabel.isEmpty()) {
                // The shared text paint's alignment is reset for every label. The last label is
                // right-aligned at its marker plus mMarginW, which is the view's right edge. The
                // first is left-aligned at its marker minus mMarginW, which is x = 0. Middle
                // labels are centred on their markers.
                if (i == mArrItemSize - 1) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    pX += mMarginW;
                } else if (i == 0) {
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    pX -= mMarginW;
                } else {
                    mPaintText.setTextAlign(Paint.Align.CENTER);
                }
                canvas.drawText(sLabel, pX, mLineY + SScreen.dpToPx(TEXT_SIZE_DP + TEXT_MARGIN_DP), mPaintText);
            }
        }
    }

    /**
     * Copies at most ITEM_MAX labels. A null array keeps the previous labels but still refreshes
     * the chart once layout has happened.
     */
    public void setup(final String[] xAxis, String yUnit, int iSelectIndex) {
        if (xAxis != null) {
            mArrAxisSize = 0;
            while (mArrAxisSize < xAxis.length && mArrAxisSize < ITEM_MAX) {
                mArrAxis[mArrAxisSize] = xAxis[mArrAxisSize];
                mArrAxisSize++;
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * Keeps at most the first ITEM_MAX entries of arrItem and drops the rest; a null array keeps
     * the old values. The chart is rebuilt and redrawn at once if the view already has a width;
     * otherwise the layout listener does it later.
     */
    public void update(final float[] arrItem) {
        if (arrItem != null) {
            mArrItemSize = 0;
            while (mArrItemSize < arrItem.length && mArrItemSize < ITEM_MAX) {
                mArrItem[mArrItemSize] = arrItem[mArrItemSize];
                mArrItemSize++;
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(String msg) {
    }
}
