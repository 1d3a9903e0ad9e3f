/*
 * Draws a horizontal strip of cells, one per integer from the minimum to the maximum value, with a
 * fixed number of cells across the view width. The user drags the strip sideways and taps a cell
 * to pick its value. setupViews derives the cell size and the scroll limit from the view size.
 * onDraw paints the background, the optional shadow lines and the labels, shifted by the current
 * offset. onTouchEvent moves that offset, selects a value on a tap and passes the release motion
 * to startOffsetAnimator, while an optional EventHandler supplies labels and receives selections.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SScreen;

public class SNumSlider extends View {
    private static final String TAG = "SNumSlider";
    /**
     * Horizontal travel from the down point beyond which a gesture counts as a drag rather than a
     * tap.
     */
    private static final float CLICK_MOV_TOLERANCE = SScreen.dpToPx(4);
    /**
     * Number of cells across the width when setBg gets a count outside 1 to CELL_NUM_MAX.
     */
    private static final int CELL_NUM_DEFAULT = 5;
    private static final int CELL_NUM_MAX = 9;
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Host callback: onSelected fires after a tap picks a value, and onItemDisplay supplies each
     * cell's label, in decimal by default.
     */
    public abstract static class EventHandler {
        public abstract void onSelected(int value);
        public String onItemDisplay(int value) {
            return "" + value;
        }
    }

    /**
     * setValue keeps this value between mMinValue and mMaxValue, and a tap clamps it to mMaxValue.
     */
    private int mCurValue = CELL_NUM_DEFAULT;
    private int mMinValue = 1;
    private int mMaxValue = CELL_NUM_MAX;
    private int mRoundRadiusDp = 0;
    private int mCellNum = CELL_NUM_DEFAULT;
    private EventHandler mEventHandler;

    private int mBgColor = 0xFF222222;
    private int mFontColor = 0x7FFFFFFF;
    private int mFontSizeDp = 16;
    private int mFontColorSel = 0xFFFFFFFF;
    private int mFontSizeDpSel = 24;

    private boolean mRoundTop;
    private boolean mRoundBottom;
    private boolean mShadowTop;
    private boolean mShadowBottom;

    private Paint mPaintBg;
    private Paint mPaintShadow;
    private Paint mPaintFont;
    private Paint mPaintFontSel;

    private final RectF mRectF = new RectF();
    private float mCellWidth, mCellHeight;

    /**
     * Touch x and strip offset captured on ACTION_DOWN; each move derives the offset from them
     * rather than adding up per-event deltas.
     */
    private float mX0;
    /**
     * Offsets from -mMaxSpan to 0 keep the strip inside its bounds; a drag may push it outside
     * until the release animates it back.
     */
    private float mOffset, mOffset0;
    /**
     * How far the strip can scroll left: the width of all value cells minus the view width, never
     * below zero.
     */
    private float mMaxSpan;
    /**
     * True while an offset animation runs, so a new touch can end it first.
     */
    private boolean mAnimating;
    private ValueAnimator mValueAnimator;
    private VelocityTracker mVt;
    /**
     * Set when the view had no size during construction; the layout listener then runs setupViews.
     */
    private boolean mLayoutPending;

    private boolean mMoved = false;

    /**
     * Sizes are in dp; the paints are rebuilt so the new font applies on the next draw.
     */
    public void setFont(int fontSizeDp, int fontSizeDpSel, int fontColor, int fontColorSel) {
        mFontSizeDp = fontSizeDp;
        mFontColor = fontColor;
        mFontSizeDpSel = fontSizeDpSel;
        mFontColorSel = fontColorSel;
        initPaints();
    }

    public void setBg(int bgColor, int cellNum, int roundRadiusDp, boolean roundTop, boolean roundBottom) {
        // A count outside 1 to CELL_NUM_MAX falls back to the default, so 0 or 12 gives 5 cells.
        mCellNum = cellNum > 0 && cellNum <= CELL_NUM_MAX ? cellNum : CELL_NUM_DEFAULT;
        mBgColor = bgColor;
        mRoundRadiusDp = roundRadiusDp;
        mRoundTop = roundTop;
        mRoundBottom = roundBottom;
        // Cell width and the scroll limit depend on the cell count, so they are recomputed before
        // the repaint.
        setupViews();
        initPaints();
    }

    public void setShadow(boolean top, boolean bottom) {
        mShadowTop = top;
        mShadowBottom = bottom;
        invalidate();
    }

    public int getValue() {
        return mCurValue;
    }

    /**
     * Swaps inverted bounds and clamps the value, so setValue(12, 10, 3) stores the range 3 to 10
     * with value 10; onSelected is not called and the offset is kept.
     */
    public void setValue(int value, int minValue, int maxValue) {
        if (minValue > maxValue) {
            int value0 = minValue;
            minValue = maxValue;
            maxValue = value0;
        }
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }
        mCurValue = value;
        mMinValue = minValue;
        mMaxValue = maxValue;
        // The size of the range changes mMaxSpan, so setupViews must run before drawing.
        setupViews();
        invalidate();
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public SNumSlider(android.content.Context context) {
        this(context, null);
    }

    public SNumSlider(android.content.Context context, @androidx.annotation.Nullable android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SNumSlider(android.content.Context context, @androidx.annotation.Nullable android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @androidx.annotation.RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    public SNumSlider(android.content.Context context, @androidx.annotation.Nullable android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * A view usually has no size while its constructor runs, so sizing is normally deferred to the
     * layout listener below.
     */
    private void init() {
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // One tracker is reused for every gesture; release() recycles it.
        mVt = VelocityTracker.obtain();
        mAnimating = false;
        mOffset = 0;

        initPaints();

        // The software layer lets mPaintShadow's shadow layer show, because hardware rendering
        // before API 28 ignores shadow layers on non-text shapes.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Acts only while mLayoutPending is set, so it sizes the cells once, on the first layout
        // with a nonzero size.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
                invalidate();
            }
        });
    }

    /**
     * Builds fresh paints from the current colours and dp sizes; both font paints centre text on
     * x, so each label sits in the middle of its cell.
     */
    private void initPaints() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setColor(mBgColor);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setStyle(Paint.Style.FILL);
        mPaintShadow.setStrokeJoin(Paint.Join.ROUND);
        mPaintShadow.setStrokeCap(Paint.Cap.ROUND);
        // The one-pixel lines in onDraw draw this paint, so they show as a blurred shadow offset
        // downward.
        mPaintShadow.setShadowLayer(SScreen.dpToPx(7), 0, SScreen.dpToPx(5), 0x26000000);
        mPaintShadow.setColor(mBgColor);

        mPaintFont = new Paint();
        mPaintFont.setAntiAlias(true);
        mPaintFont.setStyle(Paint.Style.FILL);
        mPaintFont.setTextAlign(Paint.Align.CENTER);
        mPaintFont.setTextSize(SScreen.dpToPx(mFontSizeDp));
        mPaintFont.setColor(mFontColor);
        mPaintFont.setTypeface(Typeface.SANS_SERIF);

        mPaintFontSel = new Paint();
        mPaintFontSel.setAntiAlias(true);
        mPaintFontSel.setStyle(Paint.Style.FILL);
        mPaintFontSel.setTextAlign(Paint.Align.CENTER);
        mPaintFontSel.setTextSize(SScreen.dpToPx(mFontSizeDpSel));
        mPaintFontSel.setColor(mFontColorSel);
        mPaintFontSel.setTypeface(Typeface.SANS_SERIF);

        invalidate();
    }

    /**
     * Example: width 500 with 5 cells gives cells 100 wide; values 1 to 9 need 900 pixels, so
     * mMaxSpan is 400 and the offset ranges from -400 to 0. A zero width makes every size here
     * zero.
     */
    private void setupViews() {
        mCellWidth = (float)getWidth() / (float)mCellNum;
        mCellHeight = getHeight();
        mMaxSpan = mCellWidth * (float)(mMaxValue - mMinValue + 1) - getWidth();
        if (mMaxSpan < 0) {
            mMaxSpan = 0;
        }
    }

    /**
     * Stops any offset animation and returns the velocity tracker to its pool.
     */
    public void release() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        if (mVt != null) {
            mVt.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int top = 0;
        // The rounded rect rounds all four corners, then strips as tall as the radius square off
        // the side that should stay square.
        if (mRoundRadiusDp > 0 && (mRoundTop || mRoundBottom)) {
            int c = SScreen.dp2Px(mRoundRadiusDp);
            // top holds the corner radius so the shadow lines below are inset by it at both ends.
            top = c;

            mRectF.set(0, 0, w, h);
            canvas.drawRoundRect(mRectF, c, c, mPaintBg);
            if (!mRoundTop) {
                canvas.drawRect(0, 0, w, c, mPaintBg);
            }
            if (!mRoundBottom) {
                canvas.drawRect(0, h - c, w, h, mPaintBg);
            }
        } else {
            canvas.drawPaint(mPaintBg);
        }

        if (mShadowTop) {
            canvas.drawRect(top, 0, w - top, 1, mPaintShadow);
        }
        if (mShadowBottom) {
            canvas.drawRect(top, h - 1, w - top, h, mPaintShadow);
        }

        // Labels are skipped until setupViews has seen a real size.
        if (mCellWidth > 0 && mCellHeight > 0) {
            canvas.translate(mOffset, 0);
            float h2 = mCellHeight * 0.5f;
            // The baseline sits half the unselected font size below the cell centre and is used
            // for the selected label too.
            float y = h2 + SScreen.dpToPx(mFontSizeDp) * 0.5f;
            for (int value = mMinValue; value <= mMaxValue; value++) {
                // Example: value 4, with minimum 1 and cells 100 wide, centres at x = 350 before
                // the offset shift.
                float x = ((float)(value - mMinValue) + 0.5f) * mCellWidth;
                String str;
                if (mEventHandler != null) {
                    str = mEventHandler.onItemDisplay(value);
                } else {
                    str = "" + value;
                }
                if (value == mCurValue) {
                    canvas.drawText(str, x, y, mPaintFontSel);
                } else {
                    canvas.drawText(str, x, y, mPaintFont);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the whole gesture here; scrolling works even when
        // disabled, and only tap selection checks isEnabled.
        float x1 = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMoved = false;
                // Ending a running animation jumps the offset to its target, so the new drag
                // starts from a settled position.
                if (mAnimating) {
                    mValueAnimator.end();
                }
                mX0 = x1;
                mOffset0 = mOffset;
                // Velocity starts fresh for each gesture, and only move events are added.
                mVt.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = x1 - mX0;
                if (delta > CLICK_MOV_TOLERANCE || delta < -CLICK_MOV_TOLERANCE) {
                    mMoved = true;
                }
                // Past the left edge a further pull to the right tries half the drag and takes it
                // only if it lies beyond the current offset, else the full drag; the right edge
                // mirrors this.
                if (mOffset > 0 && delta > 0) {
                    float offset = mOffset0 + delta / 2;
                    if (offset > mOffset) {
                        mOffset = offset;
                    } else {
                        mOffset = mOffset0 + delta;
                    }
                } else if (mOffset < -mMaxSpan && delta < 0) {
                    float offset = mOffset0 + delta / 2;
                    if (offset < mOffset) {
                        mOffset = offset;
                    } else {
                        mOffset = mOffset0 + delta;
                    }
                } else {
                    mOffset = mOffset0 + delta;
                }
                invalidate();
                mVt.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:
                // A tap maps the touch x, shifted by the offset, to a cell index: offset -120 and
                // x1 250 give x2 370, and cells 100 wide give index 3, so the minimum plus 3.
                if (isEnabled() && !mMoved) {
                    float x2 = -mOffset + x1;
                    // Touches left of the first cell, possible while overscrolled to the right,
                    // pick the first value.
                    if (x2 < 0) {
                        x2 = 0;
                    }
                    int index;
                    if (mCellWidth > 0) {
                        index = (int)(x2 / mCellWidth);
                    } else {
                        index = 0;
                    }
                    mCurValue = mMinValue + index;
                    // Taps on empty cells past the last value select the last value
                    if (mCurValue > mMaxValue) {
                        mCurValue = mMaxValue;
                    }
                    invalidate();
                    if (mEventHandler != null) {
                        mEventHandler.onSelected(mCurValue);
                    }
                }
                // An overscrolled strip springs back to the nearest bound in 300 ms; otherwise the
                // release velocity drives a fling.
                if (mOffset > 0) {
                    startOffsetAnimator(0, new DecelerateInterpolator(1f), 300);
                } else if (mOffset < -mMaxSpan) {
                    startOffsetAnimator(-mMaxSpan, new DecelerateInterpolator(1f), 300);
                } else {
                    // Velocity is in pixels per 100 ms. The duration is that speed over 100,
                    // truncated, times 100, and the distance is t*v/500, so v 250 gives t 200 and
                    // dx 100, while v 30 gives t 0 and no fling.
                    mVt.computeCurrentVelocity(100);
                    float v = mVt.getXVelocity();
                    float a = 500f;
                    int t = (int)(Math.abs(v) / 100f) * 100;
                    float dx = t * v / a;
                    float x2 = mOffset + dx;
                    // A fling that would cross a bound stops there, with its duration scaled to
                    // the distance left: offset -50 with v 250 stops at 0 after 100 ms.
                    if (x2 > 0) {
                        t = (int)(-mOffset * a / v);
                        x2 = 0;
                    } else if (x2 < -mMaxSpan){
                        t = (int)((-mOffset - mMaxSpan) * a / v);
                        x2 = -mMaxSpan;
                    }
                    if (t > 0) {
                        startOffsetAnimator(x2, new DecelerateInterpolator(1f), t);
                    }
                }
                mMoved = false;
                break;
        }
        return true;
    }

    /**
     * Animates mOffset from its current value to x and repaints each frame; mAnimating covers the
     * span from start to end or cancel. Each call replaces mValueAnimator, which release() and
     * ACTION_DOWN act on.
     */
    private void startOffsetAnimator(float x, TimeInterpolator interpolator, int duration) {
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mOffset, x);
        mValueAnimator.setInterpolator(interpolator);
        mValueAnimator.setDuration(duration);
        mValueAnimator.addUpdateListener(animation -> {
            mOffset = (float)animation.getAnimatedValue();
            invalidate();
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimating = false;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mAnimating = false;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mValueAnimator.start();
    }
}
