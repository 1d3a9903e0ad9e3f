/*
 * Draws one weekday header cell. update(epoch, weekDay) sets its depoch and label, with a short
 * label and a selection state only in week mode, and onDraw paints drawBg, drawTxt and drawFg in
 * that order. The update(int), drawBg, drawFg and setupViews bodies are empty here and can be
 * overridden. Taps reach EventHandler.onSelected only in week mode.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SCalendarWeekView extends View {

    public interface EventHandler {
        void onSelected(int weekDay, int depoch);
    }

    private static final String TAG = "SCalendarWeekView";
    private static final boolean DEBUG = false;

    private boolean mLayoutPending;
    private EventHandler mEventHandler;

    protected boolean selected = false;
    protected final Rect rect = new Rect();
    protected int depoch;
    protected TextPaint textPaint;

    private String mTxt = "";
    private boolean mWeekMode = false;
    /**
     * -1 means no selection; isSelected compares against it directly.
     */
    private int mDepochSel = -1;

    public SCalendarWeekView(Context context) {
        this(context, null, 0);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private static void log(String text) {
    }

    /**
     * If the width is still zero at construction, setupViews waits for the first layout change
     * that gives a nonzero width; mLayoutPending limits it to one call.
     */
    private void init() {
        initPaints();

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && (getWidth() > 0)) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {

    }

    public void update(int epoch, int weekDay) {
        // The cell's day is weekDay days after epoch, so epoch 100 and weekDay 3 give 103.
        depoch = epoch + weekDay;

        String txt;
        boolean sel;
        if (mWeekMode) {
            txt = getShortWeekString(weekDay);
            sel = isSelected(depoch);
        } else {
            txt = getWeekString(weekDay);
            sel = false;
        }

        selected = sel;
        setText(txt);
        // The overridable hook runs after the selection state and label are set, so it can read
        // them.
        update(weekDay);

        // The listener is set or cleared on every update, because selectable follows week mode.
        setOnClickListener(selectable() ? v -> {
            if (mEventHandler != null) {
                mEventHandler.onSelected(weekDay, depoch);
            }
        } : null);

        invalidate();
    }

    public void update(int weekDay) {

    }

    public void drawBg(Canvas canvas, float width, float height) {

    }

    public void drawFg(Canvas canvas, float width, float height) {

    }

    public void drawTxt(Canvas canvas, float width, float height) {
        if (mTxt == null || mTxt.isEmpty()) {
            return;
        }

        // Centres the text in the area below the top margin. A margin of 4 and a height of 40 give
        // a centre of 22; with ascent -11 and descent 3, half the text height is 7, giving 29, and
        // subtracting the descent puts the baseline at 26.
        float txtMarginTop = getTxtMarginTop();
        float top = txtMarginTop + (height - txtMarginTop) / 2;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        top += (fontMetrics.descent - fontMetrics.ascent) / 2;

        canvas.drawText(mTxt, width / 2, top - fontMetrics.descent, textPaint);
    }

    public String getShortWeekString(int weekDay) {
        if ((weekDay < 0) || (weekDay >= 7)) {
            return "";
        }

        // For these two language codes, labels come from the app strings slib_w0 to slib_w6,
        // indexed by weekDay.
        String lang = SAppInfo.getLang();
        if (lang.equals("zh-cn") || lang.equals("zh-tw")) {
            switch (weekDay) {
                case 0:
                    return getContext().getString(R.string.slib_w0);
                case 1:
                    return getContext().getString(R.string.slib_w1);
                case 2:
                    return getContext().getString(R.string.slib_w2);
                case 3:
                    return getContext().getString(R.string.slib_w3);
                case 4:
                    return getContext().getString(R.string.slib_w4);
                case 5:
                    return getContext().getString(R.string.slib_w5);
                case 6:
                    return getContext().getString(R.string.slib_w6);
                default:
                    return "";
            }
        }

        // Calendar months count from zero, so this is the first of March 2020, a Sunday; weekDay 0
        // formats as Sunday and 6 as Saturday. "EE" selects the same abbreviated form as "EEE", so
        // other languages get the same text as getWeekString.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.set(2020, 2, weekDay + 1);
        return simpleDateFormat.format(c.getTimeInMillis());
    }

    public String getText() {
        return mTxt;
    }

    public float getTxtMarginTop() {
        return SScreen.dpToPx(4);
    }

    public String getWeekString(int weekDay) {
        if ((weekDay < 0) || (weekDay >= 7)) {
            return "";
        }

        // "EEE" gives the abbreviated day name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.set(2020, 2, weekDay + 1);
        return simpleDateFormat.format(c.getTimeInMillis());
    }

    public boolean inFuture(int depoch) {
        // Compares against SDateTime.getDepoch(0); an equal value counts as neither future nor
        // past.
        return SDateTime.getDepoch(0) < depoch;
    }

    public boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }

    public void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(12));
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCalWeekText));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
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
        float width = getWidth();
        float height = getHeight();
        drawBg(canvas, width, height);
        drawTxt(canvas, width, height);
        drawFg(canvas, width, height);
    }

    /**
     * Only week-mode cells get a click listener in update(epoch, weekDay); subclasses can override
     * this.
     */
    public boolean selectable() {
        return mWeekMode;
    }

    public void setDepochSel(int depochSel) {
        this.mDepochSel = depochSel;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Null is ignored and the previous label is kept.
     */
    public void setText(String text) {
        if (text != null) {
            mTxt = text;
        }
    }

    /**
     * Only invalidates; the label and selection change at the next update(epoch, weekDay).
     */
    public void setWeekMode(boolean week) {
        mWeekMode = week;
        invalidate();
    }
}
