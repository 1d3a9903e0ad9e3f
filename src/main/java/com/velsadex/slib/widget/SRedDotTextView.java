/*
 * Draws the text as usual and then, when the red-dot flag is set, paints a small anti-aliased red
 * circle next to the end of the first line. setRedDot() stores the flag and redraws only when it
 * changes. onDraw() places the dot from the text layout, putting it to the left of the line in
 * right-to-left locales.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

/**
 * Text with a small red dot after its top end, used to mark something new.
 */
public class SRedDotTextView extends AppCompatTextView {
    private static final String TAG = "SRedDotTextView";
    private static final boolean DEBUG = false;

    private static final float DOT_RADIUS_DP = 3f;
    private static final float DOT_GAP_DP = 2f;

    private boolean mRedDot;
    private Paint mDotPaint;

    public SRedDotTextView(Context context) {
        this(context, null);
    }

    public SRedDotTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SRedDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(Color.RED);
    }

    /**
     * The size is in dp and the color is a color resource id.
     */
    public void setText(String text, int sizeDp, int colorResId) {
        // This resolves to TextView's CharSequence setter, not back to this overload.
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setRedDot(boolean redDot) {
        if (mRedDot != redDot) {
            mRedDot = redDot;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Layout layout = getLayout();
        // getLayout() is null until the view has been measured, so no dot is drawn before then.
        if (!mRedDot || layout == null || layout.getLineCount() == 0) {
            return;
        }

        // The dot follows the end of the first line; it is kept inside the view when the text
        // fills the whole width.
        float r = SScreen.dpToPx(DOT_RADIUS_DP);
        float gap = SScreen.dpToPx(DOT_GAP_DP);
        float left = getCompoundPaddingLeft();
        float x;
        if (SScreen.isRTL()) {
            x = Math.max(left + layout.getLineLeft(0) - gap - r, r);
        } else {
            // With r = 6 px, gap = 4 px, left padding 10 px and a line ending at 100 px, x = 120;
            // a view only 115 px wide clamps x to 109 so the circle stays whole.
            x = Math.min(left + layout.getLineRight(0) + gap + r, getWidth() - r);
        }
        // Adding r puts the top of the circle at the top of the first line.
        float y = getExtendedPaddingTop() + layout.getLineTop(0) + r;
        // The scroll offsets cancel the canvas's scroll translation, so the dot is placed in the
        // view's visible frame.
        canvas.drawCircle(x + getScrollX(), y + getScrollY(), r, mDotPaint);
    }
}
