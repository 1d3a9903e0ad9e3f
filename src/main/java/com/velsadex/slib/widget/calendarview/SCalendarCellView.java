/*
 * Draws one calendar day as a text label between two drawing hooks and turns a click into a
 * selection or blank-click callback. The owning page pushes the selected day, range and week mode
 * through setters, then calls the five-argument update, which sets the label and selected flag,
 * runs the three-argument hook and replaces the click listener. Background, foreground,
 * selectability and the three-argument update are empty or constant here, so subclasses can
 * override them; the date tests compare day numbers against SDateTime.getDepoch(0).
 */
package com.velsadex.slib.widget.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.util.Locale;

public class SCalendarCellView extends View {
    private static final String TAG = "SCalendarCellView";
    private static final boolean DEBUG = false;

    /**
     * Shared with subclasses; initPaints gives it a bold 14dp grey style, and drawTxt's horizontal
     * centring at w / 2 relies on its CENTER alignment.
     */
    protected TextPaint textPaint;

    private EventHandler mEventHandler;

    private boolean mLayoutPending;
    protected boolean selected = false;
    protected String mTxt = "";
    private boolean mWeekMode = false;
    private int mMinDepoch = 0;
    private int mMaxDepoch = 0;
    private int mDepochSel = -1;

    private final Rect mRect = new Rect();

    public SCalendarCellView(Context context) {
        this(context, null, 0);
    }

    public SCalendarCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        initPaints();

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }

    private void setupViews() {
    }

    public void drawBg(Canvas canvas, float w, float h) {

    }

    public void drawFg(Canvas canvas, float w, float h) {

    }

    public void drawTxt(Canvas canvas, float w, float h) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centres the glyph box vertically; ascent is negative, so with ascent -30, descent 8 and
        // h 100 the baseline is 50 + 19 - 8 = 61.
        float baseline = h / 2 + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
        canvas.drawText(mTxt, w / 2, baseline, textPaint);
    }

    public void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(14f));
        textPaint.setColor(0xff4a4a4a);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean inFuture(int depoch) {
        return SDateTime.getDepoch(0) < depoch;
    }

    public boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }

    public boolean inRange(int depoch) {
        // A bound of 0 or below means no limit on that side; e.g. min 0, max 200: day 500 fails,
        // while any day up to 200 passes, including negatives.
        boolean aboveMin = (mMinDepoch <= 0) || (depoch >= mMinDepoch);
        boolean belowMax = (mMaxDepoch <= 0) || (depoch <= mMaxDepoch);
        return aboveMin && belowMax;
    }

    public boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    public boolean isToday(int depoch) {
        return SDateTime.getDepoch(0) == depoch;
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        drawBg(canvas, w, h);
        drawTxt(canvas, w, h);
        drawFg(canvas, w, h);
    }

    /**
     * Always true here; update consults it before forwarding a click on a shown day.
     */
    public boolean selectable(int depoch) {
        return true;
    }

    /**
     * Stores only, as does setRange; the new value takes effect on the next update call.
     */
    public void setDepochSel(int depoch) {
        mDepochSel = depoch;
    }

    public void setEventHandler(EventHandler eh) {
        mEventHandler = eh;
    }

    public void setRange(int depochMin, int depochMax) {
        mMinDepoch = depochMin;
        mMaxDepoch = depochMax;
    }

    /**
     * Null keeps the old label, and no redraw is requested here; update invalidates after calling
     * it.
     */
    public void setText(String text) {
        if (text != null)
            mTxt = text;
    }

    public void setWeekMode(boolean mode) {
        mWeekMode = mode;
        invalidate();
    }

    /**
     * Called by the five-argument update after the label and selected flag are set, so an override
     * can read both.
     */
    public void update(int depoch, int pageMonthBegin, int monthBegin) {

    }

    /**
     * The day of month counts from the last argument: with monthBegin 100 and depoch 104 the label
     * is 5. Outside week mode, a cell whose last argument differs from the first gets an empty
     * label and its clicks go to onBlankClicked.
     */
    public void update(int pageMonthBegin, int depoch, final int row, final int col, int monthBegin) {
        log("SCalendarPage cell mDepochSel: " + mDepochSel);
        final boolean inCurrentMonth = monthBegin == pageMonthBegin;
        log("SCalendarPage cell pageMonthBegin: " + pageMonthBegin);
        log("SCalendarPage cell inCurrentMonth: " + inCurrentMonth);
        selected = (mWeekMode || inCurrentMonth) && isSelected(depoch);

        String txt;
        if (mWeekMode || inCurrentMonth) {
            int dayOfMonth = 1 + depoch - monthBegin;
            txt = String.format(Locale.getDefault(), "%d", dayOfMonth);
        } else {
            txt = "";
        }
        setText(txt);

        update(depoch, pageMonthBegin, monthBegin);

        // The listener is replaced on every update so it captures this call's day, row and column;
        // a click on a shown day is forwarded only if selectable allows it.
        setOnClickListener(v -> {
            if (mWeekMode || inCurrentMonth) {
                if (selectable(depoch)) {
                    if (mEventHandler != null) {
                        mEventHandler.onSelected(depoch, row, col);
                    }
                }
            } else {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, row, col);
                }
            }
        });

        invalidate();
    }

    public interface EventHandler {
        void onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }
}
