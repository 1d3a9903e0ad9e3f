/*
 * Draws one record's countdown as a block of text on a canvas: the title on top, a row of numbers
 * and unit words, a thin rule, and the date at the bottom. update() copies a record into string
 * fields and base font sizes, then calls invalidate(). Each onDraw() first runs calc() to shrink
 * the number fonts until the row fits the width and to place the block. It then paints the same
 * layout twice with different shadows. Drawing is skipped until a layout change has captured a
 * non-zero width into ww and hh.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimeDiff;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.utils.SText;

public class InfoBlockView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "InfoBlockView";

    private static final float LINE_SIZE_DP = 1.0f;
    private static final float TITLE_PADDING_DP = 2.0f;
    private static final float DATE_PADDING_DP = 5.0f;
    private static final float DATE_MARGIN_TOP_DP = 5.0f;
    private static final float DAY_MARGIN_TOP_DP = 2.0f;
    private static final float DAY_PADDING_START_DP = 3.0f;
    private static final float DAY_PADDING_END_DP = 2.0f;
    private static final float UNIT_PADDING_DP = 2.0f;

    private TextPaint mPaintDate, mPaintDx, mPaintTitle, mPaintUx, mPaintUnit;
    private Paint mPaintLine;
    /**
     * ww and hh hold the view size captured by setupViews(); wLine is the length of the rule that
     * calc() computes and drawLayer() draws.
     */
    private float ww, hh, wLine;

    /**
     * mDay1..mDay3 and mUnit1, mUnit2 are drawn in a single row from left to right, and a null
     * piece is skipped. mUnit is the smaller trailing word placed after that row.
     */
    private String mTitle, mDate, mDay1, mUnit1, mDay2, mUnit2, mDay3, mUnit;
    private boolean mCentered;
    private float mDayFontSize, mUnitFontSize;

    /**
     * x0 is the block's left edge and y0 its bottom edge; calc() sets both and drawLayer() stacks
     * everything upward from y0.
     */
    private float x0, y0;

    private boolean mIsRtl;
    private boolean mLayoutPending;

    public InfoBlockView(Context context) {
        this(context, null);
    }
    public InfoBlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public InfoBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    public InfoBlockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        int color = ContextCompat.getColor(getContext(), R.color.colorMajorText);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.ROUND);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(LINE_SIZE_DP));
        mPaintLine.setColor(color);

        mPaintDx = new TextPaint();
        mPaintDx.setAntiAlias(true);
        mPaintDx.setStyle(Paint.Style.FILL);
        mPaintDx.setTextAlign(Paint.Align.LEFT);
        mPaintDx.setColor(color);
        mPaintDx.setTypeface(Typeface.SANS_SERIF);

        mPaintUx = new TextPaint();
        mPaintUx.setAntiAlias(true);
        mPaintUx.setStyle(Paint.Style.FILL);
        mPaintUx.setTextAlign(Paint.Align.LEFT);
        mPaintUx.setColor(color);
        mPaintUx.setTypeface(Typeface.SANS_SERIF);

        mPaintUnit = new TextPaint();
        mPaintUnit.setAntiAlias(true);
        mPaintUnit.setStyle(Paint.Style.FILL);
        mPaintUnit.setTextAlign(Paint.Align.LEFT);
        mPaintUnit.setTextSize(SScreen.dpToPx(14.0f));
        mPaintUnit.setColor(color);
        mPaintUnit.setTypeface(Typeface.DEFAULT_BOLD);

        mPaintTitle = new TextPaint();
        mPaintTitle.setAntiAlias(true);
        mPaintTitle.setStyle(Paint.Style.FILL);
        mPaintTitle.setTextAlign(Paint.Align.LEFT);
        mPaintTitle.setColor(color);
        mPaintTitle.setTypeface(Typeface.DEFAULT_BOLD);

        mPaintDate = new TextPaint();
        mPaintDate.setAntiAlias(true);
        mPaintDate.setStyle(Paint.Style.FILL);
        mPaintDate.setTextAlign(Paint.Align.LEFT);
        mPaintDate.setTextSize(SScreen.dpToPx(13.5f));
        mPaintDate.setColor(color);
        mPaintDate.setTypeface(Typeface.SANS_SERIF);

        // While the view has no width yet, drawing stays blocked until the layout listener below
        // captures a real size.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // The view renders in software so the shadow layers on the text paints take effect.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        ww = getWidth();
        hh = getHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before the first layout with a width, ww and hh are still 0, so nothing is drawn.
        if (mLayoutPending) return;
        calc();
        // The paints are shared, so each shadow is set just before its pass. The second pass
        // paints the text again over the first with a tighter shadow.
        setShadow(1.0f, 1.0f, 2.0f, R.color.colorMajorShadow);
        drawLayer(canvas);
        setShadow(0.0f, 1.0f, 1.0f, R.color.colorPrimaryShadow);
        drawLayer(canvas);
    }

    /**
     * Each pass lowers the day size by 1dp and the unit size by 0.5dp; with a non-positive ww the
     * loop has no width to fit under and keeps shrinking until the day size can shrink no further.
     */
    private void calc() {
        // The loop works on local copies, so the base sizes set by update() stay intact for the
        // next draw and can be fitted again on each redraw.
        float dayFontSize = mDayFontSize;
        float unitFontSize = mUnitFontSize;
        // Shrink the font sizes until the whole line fits into the view width
        while (true) {
            mPaintDx.setTextSize(dayFontSize);
            mPaintUx.setTextSize(unitFontSize);
            float w = 0;
            // Each number adds its start and end padding, mirroring how drawLayer() advances xd,
            // so the measured width matches the drawn row.
            if (mDay1 != null) w += SScreen.dpToPx(DAY_PADDING_START_DP) + mPaintDx.measureText(mDay1) + SScreen.dpToPx(DAY_PADDING_END_DP);
            if (mUnit1 != null) w += mPaintUx.measureText(mUnit1);
            if (mDay2 != null) w += SScreen.dpToPx(DAY_PADDING_START_DP) + mPaintDx.measureText(mDay2) + SScreen.dpToPx(DAY_PADDING_END_DP);
            if (mUnit2 != null) w += mPaintUx.measureText(mUnit2);
            if (mDay3 != null) w += SScreen.dpToPx(DAY_PADDING_START_DP) + mPaintDx.measureText(mDay3) + SScreen.dpToPx(DAY_PADDING_END_DP);
            // The trailing unit's width uses mPaintUnit at the fixed size set in update(); only
            // the number and unit-word sizes shrink.
            w += SScreen.dpToPx(UNIT_PADDING_DP) * 2;
            if (mUnit != null) w += mPaintUnit.measureText(mUnit);

            // The block is as wide as the wider of the number row and the padded date. The rule is
            // 12dp shorter than that width.
            if (w < ww || dayFontSize <= SScreen.dpToPx(1.0f)) {
                float dateW = SScreen.dpToPx(DATE_PADDING_DP) * 2;
                if (mDate != null) dateW += mPaintDate.measureText(mDate);
                w = Math.max(w, dateW);
                wLine = w - SScreen.dpToPx(12.0f);
                x0 = 0;
                // Centering splits the spare width evenly, e.g. ww=400 and w=300 give x0=50;
                // otherwise the block is flush left at 0.
                if (mCentered) x0 = (ww - w) / 2;
                float h = getDateH();
                h += SScreen.dpToPx(DATE_MARGIN_TOP_DP);
                float ascent = Math.min(mPaintDx.ascent(), mPaintUx.ascent());
                float descent = Math.max(mPaintDx.descent(), mPaintUx.descent());
                // The stacked height is date line + date margin + number-row height (tallest
                // ascent and descent of both paints) + day margin + title line.
                h += descent - ascent + SScreen.dpToPx(DAY_MARGIN_TOP_DP);
                h += mPaintTitle.descent() - mPaintTitle.ascent();
                // y0 is the bottom of a block centred vertically: with hh=300 and h=100, y0=200,
                // so the block spans 100..200.
                y0 = (hh + h) / 2;
                return;
            }
            dayFontSize   -= SScreen.dpToPx(1.0f);
            unitFontSize  -= SScreen.dpToPx(0.5f);
        }
    }

    /**
     * Converts the dp offsets and radius to pixels and applies one shadow colour to every text
     * paint. The line paint keeps no shadow.
     */
    private void setShadow(float dx, float dy, float r, int c) {
        int shadow1 = ContextCompat.getColor(getContext(), c);
        r = SScreen.dpToPx(r);
        dx = SScreen.dpToPx(dx);
        dy = SScreen.dpToPx(dy);
        mPaintDx.setShadowLayer(r, dx, dy, shadow1);
        mPaintUx.setShadowLayer(r, dx, dy, shadow1);
        mPaintUnit.setShadowLayer(r, dx, dy, shadow1);
        mPaintTitle.setShadowLayer(r, dx, dy, shadow1);
        mPaintDate.setShadowLayer(r, dx, dy, shadow1);
    }

    private void drawLayer(Canvas canvas) {
        float baseY = y0;
        if (mDate != null) {
            float x0d = x0 + SScreen.dpToPx(DATE_PADDING_DP);
            // The date baseline is placed so the date's descent touches y0. baseY then climbs
            // above its ascent and the date margin, and the rule is drawn there.
            float y = baseY - mPaintDate.descent();
            canvas.drawText(mDate, x0d, y, mPaintDate);
            baseY = y + mPaintDate.ascent() - SScreen.dpToPx(DATE_MARGIN_TOP_DP);
        }
        canvas.drawLine(x0, baseY, x0 + wLine, baseY, mPaintLine);
        float ascent = Math.min(mPaintDx.ascent(), mPaintUx.ascent());
        float descent = Math.max(mPaintDx.descent(), mPaintUx.descent());
        log("descent d: " + mPaintDx.descent());
        log("ascent d: " + mPaintDx.ascent());
        log("descent u: " + mPaintUx.descent());
        log("ascent u: " + mPaintUx.ascent());
        log("ascent: " + ascent);
        log("descent: " + descent);
        // All row pieces share one baseline, set so the deepest descent of either paint sits on
        // the rule.
        float yd = baseY - descent;
        float xd = x0;
        if (mDay1 != null) {
            xd += SScreen.dpToPx(DAY_PADDING_START_DP);
            canvas.drawText(mDay1, xd, yd, mPaintDx);
            xd += mPaintDx.measureText(mDay1) + SScreen.dpToPx(DAY_PADDING_END_DP);
        }
        if (mUnit1 != null) {
            canvas.drawText(mUnit1, xd, yd, mPaintUx);
            xd += mPaintUx.measureText(mUnit1);
        }
        if (mDay2 != null) {
            xd += SScreen.dpToPx(DAY_PADDING_START_DP);
            canvas.drawText(mDay2, xd, yd, mPaintDx);
            xd += mPaintDx.measureText(mDay2) + SScreen.dpToPx(DAY_PADDING_END_DP);
        }
        if (mUnit2 != null) {
            canvas.drawText(mUnit2, xd, yd, mPaintUx);
            xd += mPaintUx.measureText(mUnit2);
        }
        if (mDay3 != null) {
            xd += SScreen.dpToPx(DAY_PADDING_START_DP);
            canvas.drawText(mDay3, xd, yd, mPaintDx);
            xd += mPaintDx.measureText(mDay3) + SScreen.dpToPx(DAY_PADDING_END_DP);
        }

        // y is the top of the number row minus the unit padding. Both the trailing unit and the
        // title are placed relative to it.
        float y = yd + ascent - SScreen.dpToPx(UNIT_PADDING_DP);
        if (mUnit != null) {
            xd += SScreen.dpToPx(UNIT_PADDING_DP);
            float paddingBottom = 26;
            // Subtracting the unit ascent puts the unit's top at y. The added term shifts it down
            // by half the room left after removing 26dp and the unit height from the row height:
            // at a density where 1dp is 1px, a 60px row and a 20px unit give (60-26-20)/2 = 7px.
            float yu = y - mPaintUnit.ascent()
                    + (descent - ascent - SScreen.dpToPx(paddingBottom) - mPaintUnit.descent() + mPaintUnit.ascent()) / 2;
            canvas.drawText(mUnit, xd, yu, mPaintUnit);
        }
        xd = x0 + SScreen.dpToPx(TITLE_PADDING_DP);
        if (mTitle != null) {
            // The title's descent ends at y, so the title sits just above the number row.
            y -= mPaintTitle.descent();
            canvas.drawText(mTitle, xd, y, mPaintTitle);
        }
    }

    public void update(Record record, boolean centered) {
        // A null record leaves the view unchanged and does not redraw.
        if (record != null) {
            mTitle = record.title;
            mDate = record.getDateString(true);

            int depoch = STimestamp.getDepoch();
            int titleSize;
            String language = SAppInfo.getLang();

            // Archived records show only the title and date. They are always centred with a 22dp
            // title, and the base font sizes keep their earlier values.
            if (record.archived) {
                mDay1 = null;
                mDay2 = null;
                mUnit1 = null;
                mUnit2 = null;
                mDay3 = null;
                mUnit = null;

                mCentered = true;
                titleSize = 22;
            } else {
                STimeDiff td;
                // Counting from one applies only when the setting is on and the record is not a
                // countdown.
                boolean countFromOne = Configs.isCountFromOne() && record.method != Record.METHOD_COUNTDOWN;
                int daysLeft = Record.getDaysLeft(record.depoch, depoch, countFromOne);
                mDayFontSize  = Record.getNumFontSize(Record.PLACE_SINGLE_PAGE, record.pattern);
                mUnitFontSize = Record.getU1U2FontSize(Record.PLACE_SINGLE_PAGE, record.pattern);
                float u3 = Record.getU3FontSize(Record.PLACE_SINGLE_PAGE);
                switch (record.pattern) {
                    case Record.PATTERN_WEEKS:
                        // Splits the day count into whole weeks and a remainder, e.g. 17 days
                        // becomes 2 and 3. For Chinese the remainder gets a leading "+".
                        int weeks = daysLeft / 7;
                        daysLeft %= 7;
                        mDay1 = SText.getNumberString(weeks, language);
                        mUnit1 = SText.getWeekUnitFromNumber(weeks) + SText.timeUnitSeparator(true);
                        mDay2 = SText.getNumberString(daysLeft, language);
                        if (language.startsWith("zh")) mDay2 = "+" + mDay2;
                        mUnit2 = null;
                        mDay3 = null;
                        break;
                    case Record.PATTERN_MONTHS:
                        td = STimeDiff.calc(record.depoch, depoch, countFromOne);
                        // If no difference can be computed, the method returns before
                        // invalidate(), though mTitle and mDate have already been replaced.
                        if (td == null) return;
                        // Years fold into the month count, e.g. 1 year 2 months shows 14.
                        int months = td.years * 12 + td.months;
                        mDay1 = SText.getNumberString(months, language);
                        mUnit1 = SText.getMonthUnitFromNumber(months) + SText.timeUnitSeparator(true);
                        mDay2 = SText.getNumberString(td.days, language);
                        if (language.startsWith("zh")) mDay2 = "+" + mDay2;
                        mUnit2 = null;
                        mDay3 = null;
                        // daysLeft is replaced by the leftover days so that getDayUnit() below
                        // picks its word from the last number shown.
                        daysLeft = td.days;
                        break;
                    case Record.PATTERN_YEARS:
                        td = STimeDiff.calc(record.depoch, depoch, countFromOne);
                        if (td == null) return;
                        mDay1 = SText.getNumberString(td.years, language);
                        mUnit1 = SText.getYearUnitFromNumber(td.years) + SText.timeUnitSeparator(false);
                        mDay2 = SText.getNumberString(td.months, language);
                        mUnit2 = SText.getMonthUnitFromNumber(td.months) + SText.timeUnitSeparator(true);
                        mDay3 = SText.getNumberString(td.days, language);
                        daysLeft = td.days;
                        break;
                    default:
                        mDay1 = SText.getNumberString(daysLeft, language);
                        mUnit1 = null;
                        mDay2 = null;
                        mUnit2 = null;
                        mDay3 = null;
                        break;
                }
                mUnit = Record.getDayUnit(Record.PLACE_SINGLE_PAGE, daysLeft, record.depoch, depoch, record.method);

                // u3 is applied as given. The other sizes are refit by calc() on the next draw,
                // which invalidate() triggers.
                mPaintUnit.setTextSize(u3);
                mCentered = centered;
                titleSize = 17;
            }

            mPaintTitle.setTextSize(SScreen.dpToPx(titleSize));

            invalidate();
        }
    }

    private float getDateH() {
        // Line height of the date text from its font ascent and descent; calc() uses it as the
        // bottom slice of the block.
        return mPaintDate.descent() - mPaintDate.ascent();
    }

    private static void log(String str) {
    }
}
