/*
 * Draws a vertical strip of index characters and reports which one a finger is over. A 40-slot
 * array holds two top extras, ten digit slots, 26 letter slots and two bottom extras, and a zero
 * slot stays hidden. Each slot change goes through setupViews, which rebuilds the visible string
 * and row height that both onDraw and onTouchEvent read. mLastChar carries the touched character
 * into drawing, where that character is drawn in a shaded colour.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class SAlphabetLocator extends View {
    private static final String TAG = "SAlphabetLocator";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_TEXT_COLOR = 0xff000000;
    /**
     * Cap on one row's height in pixels, so a few characters on a tall view keep compact rows.
     */
    private static final int COLUMN_HEIGHT_MAX = SScreen.dp2Px(18);
    private static final float FONT_SIZE_PERCENT = 0.7f;
    private static final float FONT_SIZE_MIN = SScreen.dpToPx(9);

    /**
     * Values for setPlusChar's where argument, selecting slots 0, 1, 38 and 39 of mColumnArr
     * respectively.
     */
    public static final int COLUMN_TOP_PLUS1 = -1;
    public static final int COLUMN_TOP_PLUS2 = -2;
    public static final int COLUMN_BOTTOM_PLUS1 = -3;
    public static final int COLUMN_BOTTOM_PLUS2 = -4;
    private static final int COLUMN_MAX = 40;
    /**
     * Slot layout: 0-1 top extras, 2-11 digits '0'-'9', 12-37 letters 'A'-'Z', 38-39 bottom
     * extras; setAlphabetChar and setPlusChar write by these fixed indices.
     */
    private final char[] mColumnArr = new char[COLUMN_MAX];
    private int mColumnHeight;
    private Paint mPaint;
    private String mColumnStr = "";
    /**
     * Character under the finger, or 0 for none; since getColumnStr drops zeros, 0 never matches a
     * drawn character.
     */
    private char mLastChar = 0;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private boolean mLayoutPending = true;

    private OnLocPointedListener mOnLocPointedListener;

    public SAlphabetLocator(Context context) {
        this(context, null, 0);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.SANS_SERIF);

        // Digit slots start empty and letter slots filled, so a fresh view shows only A-Z until a
        // setter fills other slots.
        int n = 0;

        mColumnArr[n++] = 0;
        mColumnArr[n++] = 0;
        for (char i = '0'; i <= '9'; i++)
            mColumnArr[n++] = 0;
        for (char i = 'A'; i <= 'Z'; i++)
            mColumnArr[n++] = i;
        mColumnArr[n++] = 0;
        mColumnArr[n] = 0;

        if (getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // Height is often zero during construction, so column sizing is retried on the first
        // layout that gives a real height, and redone whenever the height changes.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((getHeight() > 0) && (mLayoutPending || (bottom - top != oldBottom - oldTop))) {
                mLayoutPending = false;
                setupViews();
                invalidate();
            }
        });
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int[] attrsComplex = new int[]{android.R.attr.textColor};
        TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsComplex);

        mTextColor = typedArray.getColor(0, DEFAULT_TEXT_COLOR);

        typedArray.recycle();
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }

    /**
     * Must run after every slot change so the drawn string, the row height and the touch index
     * mapping stay in step.
     */
    private void setupViews() {
        mColumnStr = getColumnStr(mColumnArr);

        mColumnHeight = getColumnHeight(mColumnStr.length());
    }

    private int getColumnHeight(int columnNum) {
        if ((getHeight() > 0) && (columnNum > 0)) {
            // Rows share the height evenly, rounded to the nearest pixel and capped; e.g. 300 px
            // over 30 characters gives 10 px when the cap is larger. No height or no characters
            // yields 0, which stops drawing and touch handling.
            float h = ((float) getHeight()) / columnNum;
            if (h >= COLUMN_HEIGHT_MAX)
                return COLUMN_HEIGHT_MAX;
            else
                return (int) (h + 0.5f);
        } else {
            return 0;
        }
    }

    private String getColumnStr(char[] arr) {
        StringBuilder sb = new StringBuilder();

        for (char c : arr) {
            if (c != 0)
                sb.append(String.valueOf(c));
        }

        return sb.toString();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mColumnStr.isEmpty()) return;
        if (mColumnHeight <= 0) return;

        float fontSize = mColumnHeight * FONT_SIZE_PERCENT;
        if (fontSize < FONT_SIZE_MIN)
            fontSize = FONT_SIZE_MIN;
        mPaint.setTextSize(fontSize);

        // The block of rows is centred vertically, then y moves to the first baseline, half a row
        // plus half the font size lower; e.g. height 400, 10 rows of 20 px, font 14: y = 100 + 17
        // = 117.
        float y = (getHeight() - (((float) mColumnHeight) * mColumnStr.length())) / 2;
        y += (mColumnHeight + fontSize) / 2;

        for (int i = 0; i < mColumnStr.length(); i++) {
            if (mColumnStr.charAt(i) == mLastChar) {
                // The shade halves each RGB channel and forces alpha to 0xcc, since & binds before
                // |; opaque black becomes 0xcc000000, white 0xcc7f7f7f.
                mPaint.setColor((mTextColor >> 1) & 0x007f7f7f | 0xcc000000);
            } else {
                mPaint.setColor(mTextColor);
            }
            float textW = mPaint.measureText(mColumnStr, i, i + 1);
            float x = (getWidth() - textW) / 2;
            canvas.drawText(mColumnStr, i, i + 1, x, y, mPaint);
            y += mColumnHeight;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while sizing is pending or the view is disabled; with
        // zero row height they are left to other views.
        if (mLayoutPending) return true;
        if (!isEnabled()) return true;
        if (mColumnHeight <= 0) return false;

        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            mLastChar = 0;

        } else {
            // Same top as onDraw without the baseline offset, so the index counts from the first
            // row's top edge; e.g. top 100, rows 20 px, touch at 145 gives index 2.
            float y = (getHeight() - (((float) mColumnHeight) * mColumnStr.length())) / 2;
            int i = (int) (((event.getY() - y) / mColumnHeight));
            if ((i >= 0) && (i < mColumnStr.length())) {
                char c = mColumnStr.charAt(i);
                // The listener fires only when the pointed character changes, so dragging within
                // one row sends one callback and skips redrawing.
                if (c == mLastChar) return true;
                if (mOnLocPointedListener != null) mOnLocPointedListener.onLocationPointed(c);
                mLastChar = c;
            } else {
                if (mLastChar == 0) return true;
                mLastChar = 0;
            }
        }

        invalidate();

        return true;
    }

    /**
     * Digits map to slots 2-11 and letters of either case to 12-37, stored uppercase; e.g. 'c'
     * gives 2 + 10 + 2 = 14 holding 'C'. Other characters are ignored, isSet false empties the
     * slot, and the visible string is rebuilt once after the whole array.
     */
    public void setAlphabetChar(char[] arr, boolean isSet) {
        for (char c : arr) {
            int i;
            if ((c >= '0') && (c <= '9'))
                i = c - '0' + 2;
            else if ((c >= 'a') && (c <= 'z')) {
                i = c - 'a' + 2 + 10;
                c = Character.toUpperCase(c);
            }
            else if ((c >= 'A') && (c <= 'Z'))
                i = c - 'A' + 2 + 10;
            else
                i = -1;
            if (i >= 0) {
                if (isSet)
                    mColumnArr[i] = c;
                else
                    mColumnArr[i] = 0;
            }
        }
        setupViews();
        invalidate();
    }

    public void setOnLocPointedListener(OnLocPointedListener l) {
        mOnLocPointedListener = l;
    }

    public void setPlusChar(int where, char c) {
        // A zero char is refused, so this method can add or replace an extra but not hide one;
        // unknown where values also return before any relayout.
        if (c <= 0) return;
        switch (where) {
            case COLUMN_TOP_PLUS1:
                mColumnArr[0] = c;
                break;
            case COLUMN_TOP_PLUS2:
                mColumnArr[1] = c;
                break;
            case COLUMN_BOTTOM_PLUS1:
                mColumnArr[mColumnArr.length - 2] = c;
                break;
            case COLUMN_BOTTOM_PLUS2:
                mColumnArr[mColumnArr.length - 1] = c;
                break;
            default:
                return;
        }
        setupViews();
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public interface OnLocPointedListener {
        void onLocationPointed(final char c);
    }
}
