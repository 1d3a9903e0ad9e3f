/*
 * Draws a colour picker made of a background image, a hexagon outline and a honeycomb of coloured
 * cells, and reports the colour under the finger. Setup waits until the view has a width. It then
 * decodes the background, sets the view's height to it and paints the honeycomb once into an
 * offscreen bitmap; until then drawing and touch are ignored. Touches read the colour from that
 * bitmap, update mCurColor, call the listener when the colour changes and place a preview circle
 * beside the finger, which stays drawn until the finger lifts.
 */
package com.velsadex.slib.widget.palettewindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.utils.SScreen;

public class SPaletteView extends View {
    private static final String TAG = "SPaletteView";
    private static final boolean DEBUG = false;

    private static final boolean FRAME_HEXAGON_VERTICAL = true;
    static private final float FRAME_HEXAGON_MARGIN = SScreen.dpToPx(10);
    static private final float FRAME_HEXAGON_LINE_WIDTH = SScreen.dpToPx(1);

    static private final boolean HONEYCOMB_HORIZONTAL = false;
    static private final float HONEYCOMB_TOP_MARGIN = SScreen.dpToPx(2.5f);
    static private final float HONEYCOMB_MARGIN = SScreen.dpToPx(.5f);
    /**
     * Used with HONEYCOMB_MARGIN in setupView to size the cells, so that 2 × 9 - 1 = 17 cells and
     * 16 gaps fit across the frame.
     */
    static private final int HONEYCOMB_LEVEL = 9;

    static private final float TIP_PAD_SIZE = SScreen.dpToPx(15);
    static private final float TIP_PAD_STROKE = SScreen.dpToPx(4);
    static private final float TIP_PAD_OUTER_STROKE = SScreen.dpToPx(1);
    /**
     * The preview circle is centred this far left of the touch point and at the same height, since
     * TIP_PAD_AWAY_H is 0.
     */
    static private final float TIP_PAD_AWAY_W = SScreen.dpToPx(42);
    static private final float TIP_PAD_AWAY_H = 0;

    /**
     * Starts at the first COLOR_LIST entry, so getColor returns that before any touch; afterwards
     * only fully opaque pixels change it.
     */
    private int mCurColor = SColors.COLOR_LIST[0];

    /**
     * Stays true until setupView runs with a nonzero width; while it is true, onDraw draws nothing
     * and onTouchEvent returns false.
     */
    private boolean mLayoutPending = true;
    private Bitmap mBmpBackground;
    private Bitmap mBmpHoneycomb;

    private Paint mPaint;
    private Paint mPaintTip;
    private Paint mPaintTipStroke;
    private Paint mPaintTipOuterStroke;

    private RectF mTipRect;
    private RectF mTipOuterRect;

    private float mFrameHexagonR = 0;
    private float mCenterX = 0;
    private float mCenterY = 0;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mOnColorChangedListener;

    public SPaletteView(Context context) {
        this(context, null);
    }

    public SPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPaletteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private void init() {
        mLayoutPending = true;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(0xffffffff);
        mPaint.setStrokeWidth(FRAME_HEXAGON_LINE_WIDTH);

        mPaintTip = new Paint();
        mPaintTip.setAntiAlias(true);
        mPaintTip.setStyle(Paint.Style.FILL);

        mPaintTipStroke = new Paint();
        mPaintTipStroke.setAntiAlias(true);
        mPaintTipStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTipStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintTipStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintTipStroke.setColor(0xffdcdcdc);
        mPaintTipStroke.setStrokeWidth(TIP_PAD_STROKE);

        mPaintTipOuterStroke = new Paint();
        mPaintTipOuterStroke.setAntiAlias(true);
        mPaintTipOuterStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTipOuterStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintTipOuterStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintTipOuterStroke.setColor(0xff3a3a3a);
        mPaintTipOuterStroke.setStrokeWidth(TIP_PAD_OUTER_STROKE);

        // At construction the width is usually 0, so the listener below runs setupView on the
        // first layout that gives a width. Because it clears the flag first, it runs only once.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupView();
            invalidate();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    log("onLayoutChange");
                    setupView();
                    invalidate();
                }
            }
        });
    }

    private void setupView() {
        mBmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.img_palette_bg);
        if (mBmpBackground != null) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Changing the height requests another layout, which the listener ignores because
            // mLayoutPending is already false.
            layoutParams.height = mBmpBackground.getHeight();
            setLayoutParams(layoutParams);
            float w = getWidth();
            float h = mBmpBackground.getHeight();
            mCenterX = w / 2;
            mCenterY = h / 2;

            mFrameHexagonR = mCenterY - FRAME_HEXAGON_MARGIN;

            // Cell radius: twice (frame radius - top margin), minus 16 gaps of 2 ×
            // HONEYCOMB_MARGIN, divided by 17 and then by √3. At 2 px per dp with a 400 px
            // background: frame radius 180, (180 - 5) × 2 = 350, 350 - 16 = 334, 334 / 17 ≈ 19.65,
            // and / 1.732 ≈ 11.34. A radius of zero or less skips the honeycomb.
            float r = (mFrameHexagonR - HONEYCOMB_TOP_MARGIN) * 2;
            r = (r - (HONEYCOMB_LEVEL - 1) * 2 * HONEYCOMB_MARGIN)
                    / (HONEYCOMB_LEVEL * 2 - 1) / (float)Math.sqrt(3);
            if (r > 0) {
                // The bitmap spans the full view width, so onDraw places it at x offset 0 and
                // touch coordinates index its pixels directly.
                mBmpHoneycomb = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);

                Canvas canvas = new Canvas(mBmpHoneycomb);
                SCanvas.drawHoneycomb(canvas, r, mCenterX, mCenterY, HONEYCOMB_HORIZONTAL, HONEYCOMB_MARGIN,
                        HONEYCOMB_LEVEL, paint, index -> {
                            // Indexes beyond COLOR_LIST get colour 0, which is fully transparent,
                            // so update treats such cells like a gap.
                            if (index >= 0 && index < SColors.COLOR_LIST.length) {
                                return SColors.COLOR_LIST[index];
                            }
                            return 0;
                        });
                canvas.save();
            }
        }
    }

    private void update(float x, float y) {
        // Touches outside the bitmap, or before it exists, hide the preview.
        if ((mBmpHoneycomb == null || x < 0 || x >= mBmpHoneycomb.getWidth()
                || y < 0 || y >= mBmpHoneycomb.getHeight())) {
            mTipRect = null;
            mTipOuterRect = null;
            return;
        }
        // Reads the colour straight from the honeycomb bitmap, so gaps, the area outside the
        // cells (pixel value 0) and the partly transparent anti-aliased cell edges hide the tip.
        int color = mBmpHoneycomb.getPixel((int)x, (int)y);
        if (Color.alpha(color) != 0xFF) {
            mTipRect = null;
            mTipOuterRect = null;
            return;
        }
        // The listener fires only when the colour differs from the previous one, so sliding within
        // one cell does not repeat calls.
        if (color != mCurColor) {
            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(color);
            }
        }
        mCurColor = color;
        mPaintTip.setColor(color);

        float r = TIP_PAD_SIZE;

        if (mTipRect == null) {
            mTipRect = new RectF();
        }
        // Example at 2 px per dp with a touch at (200, 150): r is 30 and the offset is 84, so
        // mTipRect is (86, 120, 146, 180), and the outer rect below grows r by 4 to 34.
        mTipRect.set(x - TIP_PAD_AWAY_W - r, y - TIP_PAD_AWAY_H - r,
                x - TIP_PAD_AWAY_W + r, y - TIP_PAD_AWAY_H + r);

        // Half the light stroke is how far mPaintTipStroke's ring reaches past mTipRect, so the
        // dark outer oval's 1 dp stroke shows as a thin rim just outside it.
        r += TIP_PAD_STROKE / 2;
        if (mTipOuterRect == null) {
            mTipOuterRect = new RectF();
        }
        mTipOuterRect.set(x - TIP_PAD_AWAY_W - r, y - TIP_PAD_AWAY_H - r,
                x - TIP_PAD_AWAY_W + r, y - TIP_PAD_AWAY_H + r);
    }

    public int getColor() {
        return mCurColor;
    }

    /**
     * Paints the layers in this order: the background centred horizontally, the white hexagon
     * outline, the honeycomb, the dark outer oval, the light ring, and finally the picked colour
     * filling mTipRect.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!mLayoutPending) {
            if (mBmpBackground != null) {
                canvas.drawBitmap(mBmpBackground, (getWidth() - mBmpBackground.getWidth()) / 2f, 0,
                        mPaint);
            }
            if (mFrameHexagonR > 0) {
                SCanvas.drawHexagon(canvas, mFrameHexagonR, mCenterX, mCenterY, FRAME_HEXAGON_VERTICAL, mPaint);
            }
            if (mBmpHoneycomb != null) {
                canvas.drawBitmap(mBmpHoneycomb, (getWidth() - mBmpHoneycomb.getWidth()) / 2f, 0,
                        mPaint);
            }
            if (mTipOuterRect != null) {
                canvas.drawOval(mTipOuterRect, mPaintTipOuterStroke);
            }
            if (mTipRect != null) {
                canvas.drawOval(mTipRect, mPaintTipStroke);
                canvas.drawOval(mTipRect, mPaintTip);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutPending) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh outer rect is made before update, which still clears both rects when the
                // touch lands off the cells.
                mTipOuterRect = new RectF();
                update(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                update(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mTipRect = null;
                mTipOuterRect = null;
                invalidate();
                break;
        }
        // Returns true for every action once set up, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }
}
