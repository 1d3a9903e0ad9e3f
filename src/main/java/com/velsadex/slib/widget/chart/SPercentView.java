/*
 * Draws a ring-shaped percent gauge with the number inside it and an optional label below. Every
 * size follows from the view's width: stroke width, number size and label size. The ring's oval
 * fills the view, inset by half the stroke. setPercent and setLabel store their value and
 * invalidate the view, so onDraw repaints. At 100 or more the whole ring takes the accent colour;
 * between 0 and 100 a base-coloured ring gets an accent arc running clockwise from the top.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;

public class SPercentView extends View {
    private static final String TAG = "SPercentView";
    private static final boolean DEBUG = false;

    /**
     * These rates are multiplied by the width. Example: at width 300 the stroke is 20, the number
     * is 85 and the label is 35.
     */
    private static final float STROKE_WIDTH_RATE = 0.06666667f;
    private static final float MAIN_TEXT_SIZE_RATE = 0.28333333f;
    private static final float LAB_TEXT_SIZE_RATE = 0.11666667f;

    /**
     * Not clamped; any value is drawn as text followed by "%".
     */
    private int mPercent;
    private String mLab;
    private Paint mPaint;
    private Paint mPaintText;
    private Paint mPaintLab;
    /**
     * Reused on every draw, so onDraw allocates no rectangle.
     */
    private final RectF mRect = new RectF();

    public SPercentView(Context context) {
        this(context, null, 0);
    }

    public SPercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPercentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public SPercentView(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle, res);

        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        // The number text always uses the accent colour, whatever the percent.
        int colour= ContextCompat.getColor(getContext(), R.color.colorPercentViewAccent);
        mPaintText.setColor(colour);

        mPaintLab = new Paint();
        mPaintLab.setAntiAlias(true);
        mPaintLab.setStyle(Paint.Style.FILL);
        mPaintLab.setTextAlign(Paint.Align.CENTER);
        colour= ContextCompat.getColor(getContext(), R.color.colorPercentViewBase);
        mPaintLab.setColor(colour);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        if (width < 0 || height < 0)
            return;

        float strokeWidth = STROKE_WIDTH_RATE * width;
        float strokeHalf = strokeWidth/2;

        // The half-stroke inset keeps the thick stroke inside the view's bounds.
        mRect.set(strokeHalf, strokeHalf, width-strokeHalf, height-strokeHalf);

        // The full ring turns accent only once the percent reaches 100.
        int colour = mPercent >= 100? R.color.colorPercentViewAccent : R.color.colorPercentViewBase;
        colour = ContextCompat.getColor(getContext(), colour);

        //draw base
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(colour);
        canvas.drawOval(mRect, mPaint);

        // At 0 or below only the base ring shows; at 100 or above the accent ring already covers
        // it.
        if (mPercent > 0 && mPercent < 100) {
            //draw percent
            colour = ContextCompat.getColor(getContext(), R.color.colorPercentViewAccent);
            mPaint.setColor(colour);
            // 25 percent gives a 90 degree sweep; a start of -90 is the top, and a positive sweep
            // runs clockwise.
            float drawRange = (float)mPercent * 360f/(float)(100);
            canvas.drawArc(mRect, 0f-90f, drawRange, false, mPaint);
        }

        float mainY;
        // With no label the number's baseline sits at 60% of the height; with a label it sits at
        // 58%, and the label's baseline is at 76%.
        if (mLab == null || mLab.isEmpty())
            mainY = height * 0.60f;
        else {
            //draw Label
            mPaintLab.setTextSize(width * LAB_TEXT_SIZE_RATE);
            canvas.drawText(mLab, width * 0.50f, height * 0.76f, mPaintLab);
            mainY = height * 0.58f;
        }

        //draw percent text
        String show = mPercent + "%";
        mPaintText.setTextSize(width * MAIN_TEXT_SIZE_RATE);
        // The number is centred at 55% of the width, to the right of the label's 50% centre.
        canvas.drawText(show, width * 0.55f, mainY, mPaintText);
    }

    /**
     * Any int is accepted; onDraw decides the ring colour and arc from it.
     */
    public void setPercent(int percent) {
        mPercent = percent;
        invalidate();
    }

    public void setLabel(String lab) {
        mLab = lab;
        invalidate();
    }

    /**
     * Prints nothing while DEBUG is false.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, " " + msg);
    }
}
