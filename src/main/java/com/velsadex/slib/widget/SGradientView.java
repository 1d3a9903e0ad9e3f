/*
 * Paints a left-to-right two-color linear gradient across the whole view, optionally with rounded
 * corners, and draws an optional drawable stretched over it. The gradient shader lives in mPaint
 * and is rebuilt from the stored colors by setupViews after layout and by setColors. onDraw only
 * reads mPaint, so a shader built at width 0 stays in use until the next qualifying layout. The
 * corner radius is kept in dp and converted to pixels on every draw.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

public class SGradientView extends View {
    private static final String TAG = "SGradientView";
    private static void log(String text) {}
    private final static boolean DEBUG = false;

    private Paint mPaint;
    private final RectF mRectF = new RectF();
    private final Rect mRect = new Rect();
    private int mColorStart = 0;
    private int mColorEnd = 0;
    private Drawable mDrawable = null;
    /**
     * Stored in dp; zero or a negative value draws square corners.
     */
    private float mCornerRadiusDp = 0;

    /**
     * True until setupViews has run with a non-zero size, so the first real layout builds the
     * shader even when its width matches the previous layout.
     */
    private boolean mLayoutPending;

    public SGradientView(Context context) {
        this(context, null);
    }

    public SGradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SGradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // A freshly constructed view normally has size 0 here, so building the shader is usually
        // left to the layout listener.
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Runs setupViews on the first layout with a non-zero size and again whenever the
            // width changes, so the gradient always spans the current width.
            if ((mLayoutPending || right - left != oldRight - oldLeft) && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        float width = getWidth();
        // Horizontal gradient from x=0 to the full width. CLAMP extends the end colors past either
        // edge, so anything right of x=width stays mColorEnd. Only x varies, so every row is
        // identical.
        mPaint.setShader(new LinearGradient(0, 0, width, 0, mColorStart, mColorEnd, Shader.TileMode.CLAMP));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = SScreen.dpToPx(mCornerRadiusDp);

        // Nothing is drawn while the view is unmeasured.
        if (w <= 0 || h <= 0)
            return;

        canvas.drawColor(Color.TRANSPARENT);
        mRectF.set(0, 0, w, h);
        mRect.set(0, 0, (int) w, (int) h);

        if (r <= 0)
            canvas.drawRect(mRectF, mPaint);
        else
            canvas.drawRoundRect(mRectF, r, r, mPaint);

        // The drawable is stretched to the full view rect and drawn on top of the gradient; the
        // rounded corners shape only the fill and do not clip it.
        if (mDrawable != null) {
            mDrawable.setBounds(mRect);
            mDrawable.draw(canvas);
        }
    }

    public void setColors(int colorStart, int colorEnd) {
        mColorStart = colorStart;
        mColorEnd = colorEnd;
        // Uses the width at call time; if called before layout the width is 0 and the gradient is
        // rebuilt on the first layout or when the width later changes.
        float width = getWidth();
        mPaint.setShader(new LinearGradient(0, 0, width, 0, mColorStart, mColorEnd, Shader.TileMode.CLAMP));
        invalidate();
    }

    /**
     * Takes dp, not pixels; onDraw does the conversion.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadiusDp = cornerRadius;
        invalidate();
    }

    /**
     * Replaces any earlier drawable, resolved through ContextCompat with the view's own context.
     */
    public void setImageResource(int imageResId) {
        mDrawable = ContextCompat.getDrawable(getContext(), imageResId);
        invalidate();
    }
}
