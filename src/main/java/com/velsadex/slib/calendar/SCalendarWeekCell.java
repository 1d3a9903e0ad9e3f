/*
 * Draws one weekday header cell. Each onDraw first lets a callback adjust the text paint, then
 * draws the background callback, the centred weekday name and the foreground callback, in that
 * order. The fragment supplies the weekday, the top margin and the callbacks, and each setter
 * invalidates so the change shows on the next draw.
 */
package com.velsadex.slib.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SCalendarWeekCell extends View {
    private static final String TAG = SCalendarWeekCell.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * A single paint is created in init; the paints callback changes it on every draw, so those
     * changes persist into later frames.
     */
    private TextPaint mTextPaint;

    /**
     * -1 marks no weekday, and drawTxt draws no text until setWeekday gives a valid one.
     */
    private int mWeekday = -1;
    private boolean mShortDisplay = false;

    private SCalendarFragment.UpdPaintsCallback mUpdPaintsCallback;
    private SCalendarFragment.DrawCallback mBgDrawCallback, mFgDrawCallback;

    private float mTxtMarginTop = SScreen.dpToPx(4);

    public SCalendarWeekCell(Context context) {
        this(context, null);
    }

    public SCalendarWeekCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarWeekCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarWeekCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void drawBg(Canvas canvas, float w, float h) {
        if (mBgDrawCallback != null) {
            mBgDrawCallback.draw(canvas, w, h);
        }
    }

    private void drawFg(Canvas canvas, float w, float h) {
        if (mFgDrawCallback != null) {
            mFgDrawCallback.draw(canvas, w, h);
        }
    }

    private void drawTxt(Canvas canvas, float w, float h) {
        if (!STimestamp.validWeekday(mWeekday)) return;

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float fontHeight = (fontMetrics.descent - fontMetrics.ascent);

        String wdName = STimestamp.getWeekdayName(mWeekday, mShortDisplay);
        float xPos = w / 2;
        // Centres the text's ascent-to-descent box in the area below the top margin; with h 40,
        // margin 4, ascent -11 and descent 3, fontHeight is 14 and yPos is 4 + 18 + 7 - 3 = 26.
        float yPos = mTxtMarginTop + (h - mTxtMarginTop) / 2 + fontHeight / 2 - fontMetrics.descent;
        canvas.drawText(wdName, xPos, yPos, mTextPaint);
    }

    private void init() {
        mTextPaint = new TextPaint();

        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(SScreen.dpToPx(12));
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCalWeekText));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        setupViews();
    }

    private static void log(String message) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();

        // Paints are updated before any drawing so the callback's changes apply to the text, and
        // the foreground is drawn last so it lies over the text.
        updatePaints();
        drawBg(canvas, w, h);
        drawTxt(canvas, w, h);
        drawFg(canvas, w, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero or negative sizes are ignored.
        if (w <= 0 || h <= 0) return;

        setupViews();
    }

    private void setupViews() {
    }

    private void updatePaints() {
        if (mUpdPaintsCallback != null) {
            mUpdPaintsCallback.updatePaints(mTextPaint);
        }
    }

    public void setDrawCallbacks(SCalendarFragment.UpdPaintsCallback up,
                                 SCalendarFragment.DrawCallback bgdc,
                                 SCalendarFragment.DrawCallback fgdc) {
        mUpdPaintsCallback = up;
        mBgDrawCallback = bgdc;
        mFgDrawCallback = fgdc;
        invalidate();
    }

    public void setTxtMarginTop(float txtMarginTop) {
        mTxtMarginTop = txtMarginTop;
        invalidate();
    }

    public void setWeekday(int weekday) {
        setWeekday(weekday, false);
    }

    /**
     * shortDisplay is passed on to getWeekdayName; the fragment passes its week-mode flag here.
     */
    public void setWeekday(int weekday, boolean shortDisplay) {
        mWeekday = weekday;
        mShortDisplay = shortDisplay;
        invalidate();
    }
}
