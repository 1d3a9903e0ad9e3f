/*
 * Image view that adds right-to-left mirroring, an optional rounded-corner clip, a grayscale
 * filter with a brightness offset, and a color mask drawn over the image. onDraw applies the
 * mirror and clip first. It then draws the image plainly or, with the mask on, draws it into an
 * offscreen layer and multiplies a rectangle in mPaint's color over it before merging the layer
 * back. Turning grayscale on also turns the mask on, and turning it off clears both.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

@SuppressLint("AppCompatCustomView")
public class SImageView extends AppCompatImageView {
    private static final String TAG = "SImageView";
    private static void log(String text) {}
    private final static boolean DEBUG = false;

    private boolean mIsRtl;
    private boolean mEnColorMask;
    private Paint mPaint;
    private final RectF mRect = new RectF();
    /**
     * Already in pixels; zero means no clip.
     */
    private float mRoundCornerPx = 0;
    private final Path mClipPath = new Path();
    private PorterDuffXfermode mXferMultiply;
    private PorterDuffXfermode mXferSrcIn;

    public SImageView(Context context) {
        this(context, null);
    }

    public SImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(0x9affffff);

        mXferMultiply = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
        mXferSrcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDraw(Canvas canvas){
        if (mIsRtl)
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);

        float width = getWidth();
        float height = getHeight();
        if (mRoundCornerPx > 0) {
            mRect.set(0, 0, width, height);
            // Rebuilt on every draw so the clip follows the current size; this happens before
            // mRect is reused for the mask rectangle.
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, mRoundCornerPx, mRoundCornerPx, Path.Direction.CW);
            canvas.clipPath(mClipPath);
        }
        if (mEnColorMask) {
            // The offscreen layer starts transparent, so the multiply leaves transparent pixels
            // transparent and tints only the image, not whatever lies behind the view. The
            // returned count restores the canvas afterwards.
            int saveCount = SCanvas.saveLayer(canvas, 0, 0, width, height, null);
            super.onDraw(canvas);
            mRect.set(-width, 0, width, height);
            mPaint.setXfermode(mXferMultiply);
            canvas.drawRect(mRect, mPaint);
            // Cleared so later uses of mPaint draw normally.
            mPaint.setXfermode(null);
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }
    }

    //-----Color Mask--begin----
    public void setColorMaskOn(boolean enabled) {
        mEnColorMask = enabled;
        invalidate();
    }
    //-----Color Mask--end----

    //---ImageView Grayscale Handle--begin---
    public void setGrayscaleMode(boolean mode) {
        setGrayscaleMode(mode, 0);
    }

    public void setGrayscaleMode(boolean mode, float brightness){
        if (mode) {
            //change to grayscale
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 turns each pixel into a gray of its luminance before the brightness
            // offset is added.
            cm.setSaturation(0);
            ColorMatrix m = new ColorMatrix();

            // Clamped to [-255, 255]: 300 becomes 255, which pushes every channel to full and
            // gives white.
            if (brightness < -255.f)
                brightness = -255.f;
            else if (brightness > 255.f)
                brightness = 255.f;

            // Adds the brightness to R, G and B and leaves alpha alone; a gray of 100 with
            // brightness 40 becomes 140.
            m.set(new float[] { 1, 0, 0, 0, brightness,
                    0, 1, 0, 0, brightness,
                    0, 0, 1, 0, brightness,
                    0, 0, 0, 1, 0 });
            // postConcat applies the offset after the desaturation.
            cm.postConcat(m);
            setColorFilter(new ColorMatrixColorFilter(cm));
        }
        else {
            //remove grayscale filter
            setColorFilter(null);
        }
        // The mask follows the grayscale flag, so grayscale without the mask needs a later
        // setColorMaskOn(false).
        setColorMaskOn(mode);
    }
    //---ImageView Grayscale Handle--end---

    public void setRoundCornerDp(float dp) {
        // Converted once here; zero or a negative value turns the clip off.
        if (dp <= 0)
            mRoundCornerPx = 0;
        else
            mRoundCornerPx = SScreen.dpToPx(dp);
        invalidate();
    }
}
