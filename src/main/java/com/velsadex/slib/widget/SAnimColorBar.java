/*
 * Draws a horizontal gradient whose mHitColor peak sweeps across the view and back, fading to
 * mBaseColor on both sides. While the view is attached, a repeating 0-to-1 ValueAnimator sets
 * mHitPosX on every frame and reverses direction on each repeat. onDraw shifts two gradients,
 * built in onSizeChanged, together with their rectangles by that offset. Until the view has a
 * positive size it simply fills with mHitColor.
 */
package com.velsadex.slib.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SAnimColorBar extends View {
    private static final String TAG = "SAnimColorBar";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    private Paint mPaintL;
    private Paint mPaintR;
    private ValueAnimator mAnimator;
    private int mHitColor = Color.BLUE;
    private int mBaseColor = Color.WHITE;
    /**
     * Sweep offset in pixels, from 0 to the view width; the brightest point is drawn at the width
     * minus this value.
     */
    private float mHitPosX;
    private float mLastValue;
    private boolean mMoveToLeft;
    private LinearGradient mLinearGradientL;
    private LinearGradient mLinearGradientR;
    private final Matrix mShaderMatrix = new Matrix();

    public SAnimColorBar(Context context) {
        super(context);
        init();
    }

    public SAnimColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SAnimColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaintL = new Paint();
        mPaintL.setStyle(Paint.Style.FILL);
        mPaintR = new Paint();
        mPaintR.setStyle(Paint.Style.FILL);
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // With the default restart mode, each repeat drops the value from near 1 back to near
            // 0. Seeing it fall flips the direction, so the peak crosses one way in one second and
            // comes back in the next.
            if (mLastValue > value) {
                mMoveToLeft = !mMoveToLeft;
            }
            mLastValue = value;
            if (mMoveToLeft) {
                // For a 200 px view at value 0.25 this gives 150 while moving left and 50
                // otherwise.
                mHitPosX = (1 - value) * getWidth();
            } else {
                mHitPosX = value * getWidth();
            }
            postInvalidate();
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mLinearGradientL != null && mLinearGradientR != null) {
            int width = getWidth();
            int height = getHeight();

            // Both shaders span the full width in their own space, so shifting them by the same
            // amount as their rectangles keeps each gradient fitted to its rectangle. The left one
            // rises to mHitColor at width - mHitPosX and the right one falls away from there;
            // anything past the view edges is clipped.
            mShaderMatrix.setTranslate(-mHitPosX, 0);
            mLinearGradientL.setLocalMatrix(mShaderMatrix);
            mShaderMatrix.setTranslate(width - mHitPosX, 0);
            mLinearGradientR.setLocalMatrix(mShaderMatrix);
            canvas.drawRect(-mHitPosX, 0, width - mHitPosX, height, mPaintL);
            canvas.drawRect(width - mHitPosX, 0, width + mHitPosX, height, mPaintR);
        } else {
            canvas.drawColor(mHitColor);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w <= 0 || h <= 0) return;

        // The shaders are built once per size and are not rebuilt per frame; each frame shifts
        // them together with the rects.
        mLinearGradientL = new LinearGradient(
                0, 0,
                w, 0,
                new int[]{mBaseColor, mHitColor},
                null, Shader.TileMode.CLAMP);
        mPaintL.setShader(mLinearGradientL);
        mLinearGradientR = new LinearGradient(
                0, 0,
                w, 0,
                new int[]{mHitColor, mBaseColor},
                null, Shader.TileMode.CLAMP);
        mPaintR.setShader(mLinearGradientR);
    }

    public void setColors(int hitColor, int baseColor) {
        this.mHitColor = hitColor;
        this.mBaseColor = baseColor;
        invalidate();
    }

    public void startAnimation() {
        // The guard keeps a reattach from restarting a sweep that is already running.
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
    }

    public void stopAnimation() {
        if (mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }
}
