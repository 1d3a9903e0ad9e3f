/*
 * Draws a filled shape with a blurred, offset shadow behind another view that it follows.
 * setTarget registers a layout listener on the target. Each real change of the target's bounds
 * posts a delayed updateFromTarget, which records those bounds, resizes and moves this view to
 * cover them plus the shadow radius, and calls setupViews. setupViews turns the recorded bounds
 * into local shape and shadow rectangles and fills the per-corner radii. onDraw then paints the
 * shadow and the shape over it, and release undoes the binding and cancels any queued update.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

/**
 * SBgView 与 |target| 绑定,必须通过 setTarget() 设置,绑定后尺寸和位置随 |target| 变化
 * SBgView 绘制长方形(math)+阴影以及图层 top|bottom|left|right+圆角+长方形
 */
public class SBgView extends View {
    private final static boolean DEBUG = false;
    private final static String TAG = "SBgView";

    /**
     * Default corner radius in dp, used when the shapeRadius attribute is absent; it is converted
     * to px together with an attribute value.
     */
    private final static float DEFAULT_SHAPE_RADIUS_IN_DP = 5.0f;

    private Paint mPaint, mPaintShadow;
    private boolean mLayoutPending;

    private float mShadowX = 0.0f;
    private float mShadowY = 0.0f;
    private float mShadowR = 0.0f;
    private int mShadowColor = 0x3f000000;

    private int mShapeColor = 0xffffffff;
    /**
     * Shape name from the shape attribute; null makes onDraw draw nothing, and names onDraw does
     * not match are drawn as a plain rectangle.
     */
    private String mShape;
    private float mShapeRadius = 0.0f;

    private View mTargetView;
    /**
     * Shape rectangle in this view's own coordinates, computed by setupViews from mTargetBounds.
     */
    private final RectF mRectF = new RectF();
    /**
     * The same rectangle shifted by mShadowX/mShadowY; the shadow paint is filled into it.
     */
    private final RectF mRectShadowF = new RectF();
    /**
     * Target's last bounds in its parent's coordinates, written only by updateFromTarget.
     */
    private final RectF mTargetBounds = new RectF();
    private final Path mPath = new Path();
    /**
     * Radii for Path.addRoundRect as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left; only the partly rounded shapes read it.
     */
    private final float[] mCorners = new float[8];

    private SHandler mHandler;
    /**
     * Layout passes that leave the target's bounds unchanged are ignored, so only a real move or
     * resize schedules an update.
     */
    private final OnLayoutChangeListener mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return;
        setUpdateFromTarget();
    };
    /**
     * Recomputes the local rectangles when this view's own bounds change, for example once the
     * layout params set in updateFromTarget take effect.
     */
    private final OnLayoutChangeListener mOnSelfLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return;
        setupViews();
    };
    private boolean mTargetLayoutPending;
    /**
     * Reads mTargetView when it runs, not when it is posted, so it follows whatever target is
     * current.
     */
    private final Runnable mRunnable = () -> updateFromTarget(mTargetView);

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public SBgView(Context context) {
        this(context, null);
    }

    public SBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SBgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SBgView, defStyleAttr, defStyleRes);
        mShape = a.getString(R.styleable.SBgView_shape);
        // Shadow offsets and blur radius are given in dp and stored in px.
        mShadowR = SScreen.dpToPx(a.getFloat(R.styleable.SBgView_shadowR, 0));
        mShadowX = SScreen.dpToPx(a.getFloat(R.styleable.SBgView_shadowX, 0));
        mShadowY = SScreen.dpToPx(a.getFloat(R.styleable.SBgView_shadowY, 0));
        mShadowColor = a.getColor(R.styleable.SBgView_shadowColor, 0xff000000);
        mShapeColor = a.getColor(R.styleable.SBgView_shapeColor, 0xffffffff);
        mShapeRadius = a.getFloat(R.styleable.SBgView_shapeRadius, DEFAULT_SHAPE_RADIUS_IN_DP);
        mShapeRadius = SScreen.dpToPx(mShapeRadius);
        a.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mShapeColor);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setStyle(Paint.Style.FILL);
        // The shadow is cast with zero offset from a transparent fill, so only the blur shows; its
        // offset comes from drawing into mRectShadowF instead.
        mPaintShadow.setShadowLayer(mShadowR, 0, 0, mShadowColor);
        mPaintShadow.setColor(Color.TRANSPARENT);

        // shadow layers need software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void setUpdateFromTarget() {
        if (mHandler != null) {
            // Cancels an update still queued on the previous handler, so a burst of layout changes
            // ends in a single update 20 ms after the last one.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 20);
    }

    private void setupViews() {
        // Converts target bounds from parent coordinates to local ones: target left 40 with this
        // view at x 24 gives a local left of 16.
        final float dx = getX();
        final float dy = getY();
        final float left = mTargetBounds.left - dx;
        final float top = mTargetBounds.top - dy;
        final float right = mTargetBounds.right - dx;
        final float bottom = mTargetBounds.bottom - dy;
        mRectF.set(left, top, right, bottom);
        mRectShadowF.set(left + mShadowX, top + mShadowY, right + mShadowX, bottom + mShadowY);

        // Without a shape nothing is drawn, so no corners are needed.
        if (mShape == null) return;
        switch (mShape) {
            // Radii 0-3 belong to the top corners and 4-7 to the bottom ones, so this rounds
            // top-left and top-right only.
            case "topRoundRect":
                mCorners[0] = mShapeRadius;
                mCorners[1] = mShapeRadius;
                mCorners[2] = mShapeRadius;
                mCorners[3] = mShapeRadius;
                mCorners[4] = 0;
                mCorners[5] = 0;
                mCorners[6] = 0;
                mCorners[7] = 0;
                break;

            case "bottomRoundRect":
                mCorners[0] = 0;
                mCorners[1] = 0;
                mCorners[2] = 0;
                mCorners[3] = 0;
                mCorners[4] = mShapeRadius;
                mCorners[5] = mShapeRadius;
                mCorners[6] = mShapeRadius;
                mCorners[7] = mShapeRadius;
                break;

            // Rounds top-left (0,1) and bottom-left (6,7).
            case "leftRoundRect":
                mCorners[0] = mShapeRadius;
                mCorners[1] = mShapeRadius;
                mCorners[2] = 0;
                mCorners[3] = 0;
                mCorners[4] = 0;
                mCorners[5] = 0;
                mCorners[6] = mShapeRadius;
                mCorners[7] = mShapeRadius;
                break;

            case "rightRoundRect":
                mCorners[0] = 0;
                mCorners[1] = 0;
                mCorners[2] = mShapeRadius;
                mCorners[3] = mShapeRadius;
                mCorners[4] = mShapeRadius;
                mCorners[5] = mShapeRadius;
                mCorners[6] = 0;
                mCorners[7] = 0;
                break;

            // rect, roundRect, circle and unknown names read no per-corner radii, so all are
            // zeroed.
            default:
                mCorners[0] = 0;
                mCorners[1] = 0;
                mCorners[2] = 0;
                mCorners[3] = 0;
                mCorners[4] = 0;
                mCorners[5] = 0;
                mCorners[6] = 0;
                mCorners[7] = 0;
                break;
        }
    }

    private void trySetupViews() {
        // The listener is removed before it is added, so updates from the target never register
        // it twice.
        removeOnLayoutChangeListener(mOnSelfLayoutChangeListener);
        addOnLayoutChangeListener(mOnSelfLayoutChangeListener);
        setupViews();
    }

    private void updateFromTarget(View target) {
        // Without a target, bounds and layout stay as they were.
        if (target == null) return;
        // getX/getY are relative to the target's parent while setX/setY below use this view's
        // parent, so the math assumes both share one coordinate space.
        final float dx = target.getX();
        final float dy = target.getY();
        final float w = target.getWidth();
        final float h = target.getHeight();
        mTargetBounds.set(dx, dy, dx + w, dy + h);
        // This view covers the target plus mShadowR on each side so the blur is not clipped:
        // target x 40, width 100 and mShadowR 16 give x 24 and width 132.
        float shiftX = dx - mShadowR;
        float shiftY = dy - mShadowR;
        float width = w + 2 * mShadowR;
        float height = h + 2 * mShadowR;
        // At the parent's left or top edge the size is trimmed instead: target x 10 gives shiftX
        // -6, so x becomes 0 and width 126.
        if (shiftX < 0) {
            width += shiftX;
            shiftX = 0;
        }
        if (shiftY < 0) {
            height += shiftY;
            shiftY = 0;
        }

        // Requires this view to already have layout params, that is, to be added to a parent;
        // sizes are truncated to whole pixels.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = (int)width;
        layoutParams.height = (int)height;
        this.setLayoutParams(layoutParams);
        this.setX(shiftX);
        this.setY(shiftY);
        // Runs after setX/setY so that setupViews subtracts the new position.
        trySetupViews();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mShape == null) return;
        // Unmatched names keep -1 and fall through to the rectangle branch.
        int shapeId = -1;
        switch (mShape) {
            case "rect":
                shapeId = 7;
                break;
            case "roundRect":
                shapeId = 1;
                break;
            case "topRoundRect":
                shapeId = 2;
                break;
            case "bottomRoundRect":
                shapeId = 3;
                break;
            case "leftRoundRect":
                shapeId = 4;
                break;
            case "rightRoundRect":
                shapeId = 5;
                break;
            case "circle":
                shapeId = 0;
                break;
        }
        switch (shapeId) {
            case 0: // circle
                // Every branch paints the shadow first so the shape covers its inner part.
                canvas.drawOval(mRectShadowF, mPaintShadow);
                canvas.drawOval(mRectF, mPaint);
                break;

            case 1: // round rect
                canvas.drawRoundRect(mRectShadowF, mShapeRadius, mShapeRadius, mPaintShadow);
                canvas.drawRoundRect(mRectF, mShapeRadius, mShapeRadius, mPaint);
                break;

            case 2: // top round rect
            case 3: // bottom round rect
            case 4: // left round rect
            case 5: // right round rect
                // The path is reset before each use because addRoundRect appends to it.
                mPath.reset();
                mPath.addRoundRect(mRectShadowF, mCorners, Path.Direction.CW);
                canvas.drawPath(mPath, mPaintShadow);
                mPath.reset();
                mPath.addRoundRect(mRectF, mCorners, Path.Direction.CW);
                canvas.drawPath(mPath, mPaint);
                break;

            default:
            case 7: // rect
                canvas.drawRect(mRectShadowF, mPaintShadow);
                canvas.drawRect(mRectF, mPaint);
                break;
        }
    }

    /**
     * Detaches from the target and drops any pending update; setTarget runs it before binding.
     */
    public void release() {
        if (mTargetView != null) {
            mTargetView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mTargetView = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    /**
     * Null only detaches; otherwise the first update is scheduled right away instead of waiting
     * for the target's next layout change.
     */
    public void setTarget(View target) {
        release();
        mTargetView = target;
        if (mTargetView == null) {
            return;
        }
        mTargetView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        setUpdateFromTarget();
    }

    public void update() {
        mTargetLayoutPending = false;
    }
}
