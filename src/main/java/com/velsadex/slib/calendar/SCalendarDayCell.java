/*
 * A View that draws one calendar day number, centred, with optional background and foreground
 * drawing handed to callbacks. On each onDraw the paint callback may first adjust the text paint.
 * The background, text and foreground are then drawn in that order, so foreground drawing overlays
 * the number. A day of 0 or less draws empty text and skips both draw callbacks, leaving a blank
 * cell. Each setter invalidates the view so the change appears on the next frame.
 */
package com.velsadex.slib.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.utils.SText;

public class SCalendarDayCell extends View {
    private static final String TAG = "SCalendarDayCell";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
    }

    private int mDay = 0;
    private TextPaint mTextPaint;
    private SCalendarFragment.UpdPaintsCallback mUpdPaintsCallback;
    private SCalendarFragment.DrawCallback mBgDrawCallback, mFgDrawCallback;
    private boolean mLayoutPending;
    /**
     * Height reserved below the text; it is subtracted before the number is centred vertically.
     */
    private float mTxtMarginBottom = 0;
    private final Rect mRect = new Rect();

    public SCalendarDayCell(Context context) {
        this(context, null, 0);
    }

    public SCalendarDayCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarDayCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarDayCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Default paint is bold, 14dp, grey and centre-aligned, which the paint callback may override
     * on every frame.
     */
    private void init() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(SScreen.dpToPx(14f));
        mTextPaint.setColor(0xff4a4a4a);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setupViews();
    }

    private void setupViews() {
    }

    private void updatePaints() {
        if (mUpdPaintsCallback != null)
            mUpdPaintsCallback.updatePaints(mTextPaint);
    }

    private void drawBg(Canvas canvas, float width, float height) {
        if (mDay > 0 && mBgDrawCallback != null)
            mBgDrawCallback.draw(canvas, width, height);
    }

    private void drawTxt(Canvas canvas, float width, float height) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Centres the glyph box in the height above the margin. For example, height 100, margin
        // 20, ascent -15 and descent 5 give a baseline of 40 + 10 - 5 = 45.
        float baseline = (height - mTxtMarginBottom) / 2 + (fm.descent - fm.ascent) / 2 - fm.descent;
        canvas.drawText(mDay > 0 ? SText.getNumberString(mDay) : "", width / 2,
                baseline, mTextPaint);
    }

    private void drawFg(Canvas canvas, float width, float height) {
        if (mDay > 0 && mFgDrawCallback != null)
            mFgDrawCallback.draw(canvas, width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        // The paint is updated before anything is drawn, so the text uses the callback's values
        // for this frame.
        updatePaints();
        drawBg(canvas, width, height);
        drawTxt(canvas, width, height);
        drawFg(canvas, width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w > 0 && h > 0) setupViews();
    }

    /**
     * A positive day shows its number; 0 or a negative value blanks the cell.
     */
    public void setDate(int day) {
        mDay = day;
        invalidate();
    }

    /**
     * Any of the three callbacks may be null, and a null one is skipped when drawing.
     */
    public void setDrawCallbacks(SCalendarFragment.UpdPaintsCallback update,
                                 SCalendarFragment.DrawCallback bg,
                                 SCalendarFragment.DrawCallback fg) {
        mUpdPaintsCallback = update;
        mBgDrawCallback = bg;
        mFgDrawCallback = fg;
        invalidate();
    }

    public void setTxtMarginBottom(float height) {
        mTxtMarginBottom = height;
        invalidate();
    }
}
