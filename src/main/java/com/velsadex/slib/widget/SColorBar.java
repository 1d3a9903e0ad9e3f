/*
 * Draws a strip of colored columns along one axis (vertical by default), with an optional handle
 * bitmap recolored to the chosen color and an optional palette button after the strip. The
 * constructor reads the style attributes and loads the first color set, then init builds paints,
 * the palette and handle bitmaps, and a gesture detector. Column sizes are worked out only once
 * the view has a positive length along its axis; until then color and index changes are only
 * stored. Taps and drags go through the gesture detector to setHandlePos, which moves the handle,
 * picks the column, recolors the handle and notifies the color listener.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.graphics.SPaintHelper;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.palettewindow.SPaletteWindow;

// SColorBar shows a row of color columns. A handle or a frame marks the selected column.
public class SColorBar extends View implements SSidePanelInterface {
    private static final String TAG = SColorBar.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    /**
     * Stroke color of the selection outline drawn when there is no handle bitmap.
     */
    private static final int SIMPLE_SEL_COLOR = 0xd0333333;

    /**
     * Gap between the last column and the palette button, used as the bottom/right padding when a
     * palette bitmap exists.
     */
    private static final int PADDING_BR_WITH_PALETTE = SScreen.dp2Px(5);
    /**
     * Length of the palette's touch area along the axis, counted from the end of the columns
     * whatever the bitmap's size.
     */
    private static final int PALETTE_SIZE_MAX = SScreen.dp2Px(35);
    private static final int PADDING_DEFAULT = SScreen.dp2Px(3);
    /**
     * Upper bound on one column's length; calcSize caps mColLength here, so the strip does not
     * stretch to fill a long view.
     */
    private static final int COLUMN_LEN_MAX = SScreen.dp2Px(25);
    /**
     * Half of the outline stroke width, since mSelPaint strokes at twice this value.
     */
    private static final float SIMPLE_SEL_SIZE = SScreen.dpToPx(0.75f);

    /**
     * Ten default foreground colors; the initial index 4 selects the fifth.
     */
    private static final int DEF_FG_INIT_INDEX = 4;
    private static final int[] DEF_FG_COLORS = {
            SColors.COLOR_LIST[175], SColors.COLOR_LIST[169], SColors.COLOR_LIST[126], SColors.COLOR_LIST[120],
            SColors.COLOR_LIST[114], SColors.COLOR_LIST[192], SColors.COLOR_LIST[184], SColors.COLOR_LIST[6],
            SColors.COLOR_LIST[0], SColors.COLOR_LIST[2]
    };
    /**
     * Ten default background colors; the initial index 1 selects the second.
     */
    private static final int DEF_BG_INIT_INDEX = 1;
    private static final int[] DEF_BG_COLORS = {
            SColors.COLOR_LIST[9], SColors.COLOR_LIST[21], SColors.COLOR_LIST[128], SColors.COLOR_LIST[35],
            SColors.COLOR_LIST[27], SColors.COLOR_LIST[12], SColors.COLOR_LIST[2], SColors.COLOR_LIST[13],
            SColors.COLOR_LIST[148], SColors.COLOR_LIST[0]
    };

    /**
     * setColors ignores arrays with fewer than COLUMN_MIN colors and keeps at most COLUMN_MAX of a
     * longer one.
     */
    private static final int COLUMN_MIN = 6;
    private static final int COLUMN_MAX = 16;

    /**
     * Reusable canvas that is pointed at the handle bitmap to redraw it in place when the color
     * changes.
     */
    private Canvas mCanvas;
    private Paint mPaint;
    /**
     * CLEAR transfer mode, so drawPaint with this paint wipes the handle bitmap to transparent
     * before it is redrawn.
     */
    private Paint mClearPaint;
    private Paint mSelPaint;
    private SPaintHelper mPaintHelper;
    private int mHandleResId;
    private int mHandleBgResId;
    private int mPaletteResId;
    private int mColumnNum = 0;
    /**
     * Fixed storage for up to COLUMN_MAX colors; only the first mColumnNum entries are in use.
     */
    private final int[] mColumnColorArr = new int[COLUMN_MAX];
    private int mColumnIndex = 0;
    /**
     * Thickness of the strip across the bar axis.
     */
    private int mColSize;
    /**
     * Length of one column along the bar axis, set by calcSize.
     */
    private int mColLength;
    private boolean mHandleOn;
    private boolean mPaletteButtonOn;
    private boolean mVertical;

    private NinePatchDrawable mNpDrawableShadow;
    private int mShadowSize = 0;

    private Bitmap mBmpHandle;
    private Bitmap mBmpPalette;
    /**
     * True until the view has a positive length along its axis; while set, touches are refused and
     * index or color changes skip rebuilding the handle and sizes.
     */
    private boolean mLayoutPending = true;

    /**
     * Set when a hold starts on the columns, so later hold moves drag the handle.
     */
    private boolean mHandleDragging = false;
    private OnColorChangedListener mOnColorChangedListener;
    private OnColorSetChangedListener mOnColorSetChangedListener;
    private SGestureDetector mGestureDetector;
    private int mPaddingLT = 0; // padding at the left/top end
    private int mPaddingBR = 0; // padding at the bottom/right end
    private final RectF mRectF = new RectF();
    /**
     * Handle center along the bar axis, in view pixels.
     */
    private int mHandleCenterPos = 0;
    /**
     * Handle bitmap extent along the bar axis, or 0 without a handle.
     */
    private int mHandleSize = 0;

    public SColorBar(Context context) {
        this(context, null, 0);
    }

    public SColorBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs before init, so the colors and index it sets are stored while mLayoutPending is
        // still true and only take effect once init builds the handle.
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SColorBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Reads the handle, palette, size and on/off attributes, falling back to the library's default
     * drawables and dimension, then loads the background or foreground default set with its
     * initial index.
     */
    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SColorBar, defStyleAttr, defStyleRes);
        mHandleResId = a.getResourceId(R.styleable.SColorBar_srcHandle, R.drawable.img_color_bar);
        mHandleBgResId = a.getResourceId(R.styleable.SColorBar_srcHandleBg, R.drawable.img_color_bar_sw);
        mPaletteResId = a.getResourceId(R.styleable.SColorBar_srcPalette, R.drawable.img_add_color);
        mColSize = (int)a.getDimension(R.styleable.SColorBar_colSize, getResources().getDimension(R.dimen.slib_def_col_size));
        mHandleOn = a.getBoolean(R.styleable.SColorBar_handleOn, true);
        mPaletteButtonOn = a.getBoolean(R.styleable.SColorBar_paletteButtonOn, true);
        boolean bgOn = a.getBoolean(R.styleable.SColorBar_initBgColorSet, false);
        a.recycle();

        final TypedArray orientation = context.obtainStyledAttributes(attrs, R.styleable.Orientation, defStyleAttr, defStyleRes);
        // Orientation comes from a separate styleable and is vertical unless the attribute says
        // otherwise.
        mVertical = orientation.getBoolean(R.styleable.Orientation_vertical, true);
        orientation.recycle();

        if (bgOn) {
            setColors(DEF_BG_COLORS);
            setColIndex(DEF_BG_INIT_INDEX);
        } else {
            setColors(DEF_FG_COLORS);
            setColIndex(DEF_FG_INIT_INDEX);
        }
    }

    /**
     * Maps a touch to a column by the coordinate along the axis: touches before the padding give
     * 0, others are divided by mColLength and capped at the last column. With mPaddingLT 20 and
     * mColLength 27, y 141 gives (141 - 20) / 27 = 4; it relies on mColLength already being set by
     * calcSize.
     */
    private int calcColIndex(float x, float y) {
        float pos = mVertical ? y : x;
        if (pos < mPaddingLT) return 0;
        int i = (int) (pos - mPaddingLT) / mColLength;
        return Math.min(i, mColumnNum - 1);
    }

    /**
     * Does nothing with no columns; otherwise splits the free length along the axis evenly among
     * the columns and snaps the handle to the center of the selected column.
     */
    private void calcSize() {
        if (mColumnNum > 0) {
            int len;
            if (mVertical) {
                len = getHeight();
                if (mBmpPalette != null) {
                    len -= mBmpPalette.getHeight();
                }
            } else {
                len = getWidth();
                if (mBmpPalette != null) {
                    len -= mBmpPalette.getWidth();
                }
            }
            // Example: height 400, palette 100 high, paddings 20 and 10 give 270, so ten columns
            // are 27 long each unless the cap is lower.
            len = len - mPaddingLT - mPaddingBR;
            mColLength = len / mColumnNum;
            if (mColLength > COLUMN_LEN_MAX) {
                mColLength = COLUMN_LEN_MAX;
            }

            if (mBmpHandle != null) {
                // With index 4 and length 27 this is 20 + 108 + 13 = 141; without a handle bitmap
                // the position is not used for drawing.
                mHandleCenterPos = mPaddingLT + mColumnIndex * mColLength + mColLength / 2;
            } else {
                mHandleCenterPos = 0;
            }
        }
    }

    /**
     * Centers the strip across the axis and lays the columns end to end from mPaddingLT, so the
     * strip is exactly mColLength * mColumnNum long.
     */
    private void drawColumns(Canvas canvas) {
        float left, top, width, height;
        if (mVertical) {
            left = (getWidth() - mColSize)/2F;
            top = mPaddingLT;
            width = mColSize;
            height = mColLength * mColumnNum;
        } else {
            left = mPaddingLT;
            top = (getHeight() - mColSize)/2F;
            width = mColLength * mColumnNum;
            height = mColSize;
        }
        // The shadow nine-patch is drawn first, grown by mShadowSize on every side, so the columns
        // cover its middle; coordinates are rounded to the nearest pixel.
        if (mNpDrawableShadow != null) {
            mNpDrawableShadow.setBounds(
                    (int)(left - mShadowSize + 0.5F), (int)(top - mShadowSize + 0.5F),
                    (int)(left + width + mShadowSize + 0.5F), (int)(top + height + mShadowSize + 0.5F));
            mNpDrawableShadow.draw(canvas);
        }

        for (int i = 0; i < mColumnNum; i++) {
            if (mVertical) {
                mRectF.set(
                        left, top + i * mColLength,
                        left + mColSize, top + (i + 1) * mColLength
                );
            } else {
                mRectF.set(
                        left + i * mColLength, top,
                        left + (i + 1) * mColLength, top + mColSize
                );
            }
            int c = mColumnColorArr[i];
            mPaint.setColor(c);
            canvas.drawRect(mRectF, mPaint);
        }
    }

    /**
     * The handle bitmap is centered across the bar and on mHandleCenterPos along it, so it may sit
     * between column centers while being dragged.
     */
    private void drawHandle(Canvas c) {
        if (mBmpHandle != null) {
            float left, top;
            if (mVertical) {
                left = (getWidth() - mBmpHandle.getWidth()) / 2F;
                top = mHandleCenterPos - mBmpHandle.getHeight() / 2F;
            } else {
                left = mHandleCenterPos - mBmpHandle.getWidth() / 2F;
                top = (getHeight() - mBmpHandle.getHeight()) / 2F;
            }
            c.drawBitmap(mBmpHandle, left, top, null);
        } else {
            // In the vertical bar the outline is grown by a little under the stroke half-width on
            // the left/top and by twice that on the right/bottom; in the horizontal bar it is not
            // grown and lies on the column's edge.
            float pad = SIMPLE_SEL_SIZE * 0.8F;
            if (mVertical) {
                float left = (getWidth() - mColSize) / 2F;
                float top = mPaddingLT + mColumnIndex * mColLength;
                mRectF.set(left - pad, top - pad,
                        left + mColSize + pad * 2, top + mColLength + pad * 2);
            } else {
                float left = mPaddingLT + mColumnIndex * mColLength;
                float top = (getHeight() - mColSize) / 2F;
                mRectF.set(left, top,
                        left + mColLength, top + mColSize);
            }
            c.drawRect(mRectF, mSelPaint);
        }
    }

    /**
     * Places the palette button after the columns and the bottom/right padding, centered across
     * the bar; calcSize left room for it by subtracting its size.
     */
    private void drawPalette(Canvas canvas) {
        if (mBmpPalette != null) {
            float left, top;
            if (mVertical) {
                left = (getWidth() - mBmpPalette.getWidth()) / 2F;
                top = mPaddingLT + mColLength * mColumnNum + mPaddingBR;
            } else {
                left = mPaddingLT + mColLength * mColumnNum + mPaddingBR;
                top = (getHeight() - mBmpPalette.getHeight()) / 2F;
            }
            canvas.drawBitmap(mBmpPalette, left, top, null);
        }
    }

    /**
     * The order matters: paints and the paint helper must exist before setupHandle recolors the
     * handle, and mShadowSize must be read before setupHandle uses it for padding.
     */
    private void init() {
        mCanvas = new Canvas();

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // get paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);

        mSelPaint = new Paint();
        mSelPaint.setAntiAlias(true);
        mSelPaint.setStyle(Paint.Style.STROKE);
        mSelPaint.setColor(SIMPLE_SEL_COLOR);
        mSelPaint.setStrokeJoin(Paint.Join.ROUND);
        mSelPaint.setStrokeWidth(SIMPLE_SEL_SIZE * 2);

        mPaintHelper = new SPaintHelper(getContext());

        // get shadow
        mNpDrawableShadow = (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.img_color_bar_shadow);
        mShadowSize = (int)getResources().getDimension(R.dimen.slib_color_bar_shadow_size);

        // setupPalette must come first because setupHandle picks the bottom/right padding from
        // whether mBmpPalette exists.
        setupPalette();
        setupHandle();

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setDoubleClickEnabled(false);
        // A zero hold delay makes any press start a hold at once, so dragging begins without
        // waiting.
        mGestureDetector.setHoldCheckDelay(0);
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                log("onClick(" + x + ", " + y + ")");

                // A tap on the handle itself does nothing; elsewhere the palette is checked before
                // the columns, so where the two areas overlap past the last column the palette
                // wins.
                if (isNotOnTopOfHandle(x, y)) {
                    if (onTopOfPalette(x, y)) {
                        onPaletteClicked();
                    } else if (onTopOfColumns(x, y)) {
                        setHandlePos(x, y);
                    }
                }
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection s, SGestureDetector.SwipeDirection e) {}

            @Override
            public void onDoubleClicked(float x, float y) {}

            @Override
            public void onPinched(float scale, float f1x, float f1y, float f2x, float f2y) {
                log("onPinched");
            }
        });
        mGestureDetector.setOnExtGestureListener(new SGestureDetector.OnExtGestureListener() {
            @Override
            public void onHoldStart(float x, float y) {
                log("onHoldStart(" + x + ", " + y + ")");

                // A hold on the palette opens it instead of dragging; a hold on the columns starts
                // a drag and moves the handle at once.
                if (isNotOnTopOfHandle(x, y) && onTopOfPalette(x, y)) {
                    onPaletteClicked();
                    return;
                }

                if (onTopOfColumns(x, y)) {
                    mHandleDragging = true;
                    setHandlePos(x, y);
                }
            }

            @Override
            public boolean onHoldMove(float x, float y) {
                log("onHoldMove(" + x + ", " + y + ")");
                // Returns true only while dragging, telling the detector the move was handled.
                if (mHandleDragging) {
                    setHandlePos(x, y);
                    return true;
                }
                return false;
            }

            @Override
            public void onHoldEnd() {
                log("onHoldEnd");
                mHandleDragging = false;
            }

            @Override
            public void onPinchStart() {
                log("onPinchStart");
            }

            @Override
            public void onPinchEnd() {
                log("onPinchEnd");
            }
        });

        // If the view already has a length along its axis, sizes are computed now; otherwise the
        // layout listener below does it later.
        if ((mVertical && getHeight() > 0) || (!mVertical && getWidth() > 0)) {
            mLayoutPending = false;
            setupViews();
            calcSize();
        } else {
            mLayoutPending = true;
        }

        // Only acts while mLayoutPending is set; once the first layout with a positive length
        // clears it, later layout passes skip this block.
        addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oLeft, int oTop, int oRight, int oBottom) -> {
            if (mLayoutPending) {
                if ((mVertical && getHeight() > 0) || (!mVertical && getWidth() > 0)) {
                    mLayoutPending = false;

                    setupViews();
                    calcSize();

                    invalidate();
                }
            }
        });
    }

    // whether the touch position lies outside the handle
    private boolean isNotOnTopOfHandle(float x, float y) {
        if (mBmpHandle != null) {
            float pos = mVertical ? y : x;
            // The handle covers mHandleSize pixels centered on mHandleCenterPos along the axis;
            // positions at its edges count as on it.
            float start = mHandleCenterPos - mHandleSize / 2F;
            float end = mHandleCenterPos + mHandleSize / 2F;
            return pos < start || pos > end;
        }
        return true;
    }

    /**
     * Opens the palette window over the parent with a copy of the current colors; when it closes,
     * its color set goes through setColors, so the same length rules apply, and then the set
     * listener is told.
     */
    private void onPaletteClicked() {
        SPaletteWindow window = new SPaletteWindow((View)getParent(), getColors());
        window.setOnWindowClosed(result -> {
            int[] cs = window.getColorSet();
            setColors(cs);
            if (mOnColorSetChangedListener != null) {
                mOnColorSetChangedListener.colorSetChanged(cs);
            }
        });
        window.open();
    }

    /**
     * True from 0 to the end of the bottom/right padding along the axis, so touches in the
     * paddings still pick the first or last column.
     */
    private boolean onTopOfColumns(float x, float y) {
        float pos = mVertical ? y : x;
        return pos >= 0 && pos < (mPaddingLT + mColLength * mColumnNum + mPaddingBR);
    }

    private boolean onTopOfPalette(float x, float y) {
        if (mBmpPalette != null) {
            float pos = mVertical ? y : x;
            int start = mPaddingLT + mColLength * mColumnNum;
            // With a palette the bottom/right padding is shorter than PALETTE_SIZE_MAX, so this
            // range starts inside the column area's trailing padding.
            return pos >= start && pos <= start + PALETTE_SIZE_MAX;
        }
        return false;
    }

    /**
     * Moves the handle to the touch point, clamped to the column span, picks the column under it,
     * redraws the handle bitmap in that color and notifies the listener.
     */
    private void setHandlePos(float x, float y) {
        // Adds 0.5 before truncating to round the coordinate; the handle then follows the finger
        // instead of snapping to a column center as calcSize does.
        int p = (int) (mVertical ? (0.5F + y) : (0.5F + x));
        if (p < mPaddingLT) p = mPaddingLT;
        int max = mPaddingLT + mColLength * mColumnNum;
        if (p >= max) p = max - 1;
        mHandleCenterPos = p;

        int index = calcColIndex(x, y);
        // When columns exist, calcColIndex returns at most mColumnNum - 1, so this block runs on
        // each call, including drag moves within one column.
        if (mColumnNum != index) {
            mColumnIndex = index;
            int c = mColumnColorArr[index];
            // The bitmap is cleared first so the recolored image is not drawn over the old one.
            mCanvas.setBitmap(mBmpHandle);
            mCanvas.drawPaint(mClearPaint);
            mPaintHelper.replaceColor(mCanvas, mHandleResId, c, mHandleBgResId);
            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(c);
            }
        }

        invalidate();
    }

    /**
     * Builds the handle bitmap in the current column color, or white when the index is out of
     * range, and derives the paddings from it.
     */
    private void setupHandle() {
        if (mHandleOn && mHandleResId != 0) {
            int color = Color.WHITE;
            if (mColumnIndex >= 0 && mColumnIndex < mColumnNum) {
                color = mColumnColorArr[mColumnIndex];
            }
            mBmpHandle = mPaintHelper.replaceColor(mHandleResId, color, mHandleBgResId);
        } else {
            mBmpHandle = null;
        }

        if (mBmpHandle != null) {
            mHandleSize = mVertical ? mBmpHandle.getHeight() : mBmpHandle.getWidth();
            // Half the handle size as padding lets a handle centered on the first or last column
            // stay inside the view.
            mPaddingLT = mHandleSize / 2;
        } else {
            mHandleSize = 0;
            // Without a handle the padding is at least the shadow size, so the shadow drawn around
            // the strip is not clipped.
            mPaddingLT = Math.max(mShadowSize, PADDING_DEFAULT);
        }

        // Without a palette the padding is symmetric; with one, a fixed small gap separates the
        // columns from the button.
        if (mBmpPalette == null) mPaddingBR = mPaddingLT;
        else mPaddingBR = PADDING_BR_WITH_PALETTE;
    }

    /**
     * Decodes the palette button only when it is turned on and has a resource; otherwise calcSize
     * and drawing skip it.
     */
    private void setupPalette() {
        if (mPaletteButtonOn && mPaletteResId != 0) {
            mBmpPalette = BitmapFactory.decodeResource(getResources(), mPaletteResId);
        } else {
            mBmpPalette = null;
        }
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public interface OnColorSetChangedListener {
        void colorSetChanged(int[] cs);
    }

    private void setupViews() {

    }

    /**
     * Clamps the stored index into range as a side effect before reading; returns white when there
     * are no columns.
     */
    public int getColor() {
        if (mColumnNum > 0) {
            if (mColumnIndex < 0) {
                mColumnIndex = 0;
            } else if (mColumnIndex >= mColumnNum) {
                mColumnIndex = mColumnNum - 1;
            }
            return mColumnColorArr[mColumnIndex];
        }
        return Color.WHITE;
    }

    /**
     * Returns a new array holding only the colors in use, its length bounded to 0 through
     * COLUMN_MAX.
     */
    public int[] getColors() {
        int size = mColumnNum;
        if (size > mColumnColorArr.length) {
            size = mColumnColorArr.length;
        } else if (size < 0) {
            size = 0;
        }
        int[] cs = new int[size];
        System.arraycopy(mColumnColorArr, 0, cs, 0, size);
        return cs;
    }

    public int getIndex() {
        return mColumnIndex;
    }

    /**
     * Side-panel calls are forwarded to the helper built with this view.
     */
    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    /**
     * The handle is drawn last so it sits over the columns and the palette.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawColumns(canvas);
        drawPalette(canvas);
        drawHandle(canvas);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Returning false before layout lets the touch pass to other views; a disabled view
        // consumes touches without acting on them.
        if (mLayoutPending) return false;
        if (!isEnabled()) return true;

        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    // index -> selected column, clamped to the valid range
    public void setColIndex(int index) {
        // Does nothing when there are no columns; before layout only the index is stored, and
        // init's setupHandle uses it later.
        if (mColumnNum > 0) {
            mColumnIndex = index;
            if (mColumnIndex >= mColumnNum) {
                mColumnIndex = mColumnNum - 1;
            } else if(index < 0) {
                mColumnIndex = 0;
            }

            if (!mLayoutPending) {
                setupHandle();
                calcSize();
                invalidate();
            }
        }
    }

    // color -> index
    public int setColor(int color) {
        // Selects the first column holding exactly this color and returns it; if none matches,
        // nothing changes and the current column's color is returned.
        for (int i = 0; i < mColumnNum; i++) {
            if (mColumnColorArr[i] == color) {
                setColIndex(i);
                return color;
            }
        }
        return mColumnColorArr[mColumnIndex];
    }

    // sets a new color set; the column index is kept within range
    public void setColors(int[] cs) {
        // Remembers the color under the current index before the set changes; with no columns yet
        // it stays 0.
        int currentColor = 0;
        if (mColumnIndex >= 0 && mColumnIndex < mColumnNum) {
            currentColor = mColumnColorArr[mColumnIndex];
        }
        int num = mColumnNum;

        // Null or too-short arrays are ignored, leaving the current set unchanged.
        if (cs == null || cs.length < COLUMN_MIN) {
            return;
        }

        // Copies at most COLUMN_MAX colors; a 20-color array gives 16 columns and the rest is
        // dropped.
        int i = 0;
        for (int c : cs) {
            if (i >= cs.length) {
                break;
            }
            if (i >= COLUMN_MAX) {
                break;
            }
            mColumnColorArr[i] = c;
            i++;
        }
        mColumnNum = i;

        if (mColumnIndex >= mColumnNum) {
            mColumnIndex = mColumnNum - 1;
        }
        if (mColumnIndex < 0) {
            mColumnIndex = 0;
        }

        // The index is kept and clamped rather than matched to the old color, so the selected
        // color can change; only then is the handle recolored and the listener told, and only
        // after layout.
        int newColor = mColumnColorArr[mColumnIndex];
        if (currentColor != newColor) {
            if (!mLayoutPending) {
                setupHandle();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.colorChanged(newColor);
                }
            }
        }
        // Column lengths depend on the count, so they are recomputed only when the number of
        // columns changed.
        if (num != mColumnNum) {
            if (!mLayoutPending) {
                calcSize();
            }
        }

        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        mOnColorChangedListener = l;
    }

    public void setOnColorSetChangedListener(OnColorSetChangedListener l) {
        mOnColorSetChangedListener = l;
    }

    /**
     * Rebuilds the handle bitmap and the paddings it sets, then recomputes sizes, since both
     * depend on the handle's size.
     */
    public void setSrcHandle(int handleIconResId, int handleBgIconResId) {
        mHandleResId = handleIconResId;
        mHandleBgResId = handleBgIconResId;

        setupHandle();
        calcSize();
        invalidate();
    }

    /**
     * Reloads or drops the palette bitmap and recomputes column lengths, which subtract its size.
     */
    public void setSrcPaletteButton(int resId) {
        mPaletteResId = resId;

        setupPalette();
        calcSize();
        invalidate();
    }

    /**
     * Keeps the side-panel state used by show, hide and the effect listener.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);
    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }
    @Override
    public void show() {
        helper.show();
    }
}
