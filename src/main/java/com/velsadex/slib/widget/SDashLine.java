/*
 * Draws a horizontal dashed line of equal filled segments, each the full height of the view. Gaps
 * are spread so the first segment starts at the left edge and the last ends at the right edge. The
 * segment count is chosen from the width so that the gaps come out near the segment width. Segment
 * width, color and an optional shadow can each be changed, and every change triggers a redraw.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SDashLine extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDashLine";

    private static final float DEF_SEGMENT_WIDTH_DP = 5.0f;

    private Paint mPaint;
    private float mSegmentWidth;
    private float mShadowRadius;
    private int mShadowColor;

    public SDashLine(Context context) {
        this(context, null, 0);
    }

    public SDashLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDashLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SDashLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private static void log(String msg) {
    }

    private void init() {
        mSegmentWidth = SScreen.dpToPx(DEF_SEGMENT_WIDTH_DP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        int color = ContextCompat.getColor(getContext(), R.color.slib_colorLine);
        mPaint.setColor(color);

        // A software layer lets the paint's shadow layer render on the drawn rectangles.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        if (w <= 0 || h <= 0) return;

        // The shadow is set before drawing, so a change shows in the redraw it triggers.
        mPaint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);

        // Rounds (w / segment + 1) / 2 to the nearest integer. Example: a width of 25 px and a
        // segment of 5 px give (5 + 1) / 2 = 3 segments, with gaps of (25 - 15) / 2 = 5 px.
        int n = (int) ((w / mSegmentWidth + 1.0f) / 2.0f + 0.5f);

        float x = 0;
        // A width too short for two segments is drawn as one solid bar, which also avoids dividing
        // by n - 1 = 0.
        if (n <= 1) {
            canvas.drawRect(0, 0, w, h, mPaint);
        } else {
            float xGap = (w - mSegmentWidth * n) / (n - 1);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    x += xGap;
                }
                canvas.drawRect(x, 0, x + mSegmentWidth, h, mPaint);
                x += mSegmentWidth;
            }
        }
    }

    public void setSegmentWidthDp(float width) {
        // Non-positive widths are ignored, which keeps the divisor in onDraw positive.
        if (width > 0) {
            mSegmentWidth = SScreen.dpToPx(width);
            invalidate();
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setShadow(float radius, int shadowColor) {
        mShadowRadius = SScreen.dpToPx(radius);
        mShadowColor = shadowColor;
        // A zero color forces the radius to 0, and setShadowLayer with radius 0 removes the shadow
        // in onDraw.
        if (shadowColor == 0) {
            mShadowRadius = 0;
        }
        invalidate();
    }
}
