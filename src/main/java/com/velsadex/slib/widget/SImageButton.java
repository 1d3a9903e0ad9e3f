/*
 * Image view that gives press feedback and a disabled look, either by tinting its image with a
 * multiplying color filter or by shrinking it while pressed. onTouchEvent applies the response on
 * ACTION_DOWN, undoes it on ACTION_UP or ACTION_CANCEL, and then hands the event on to normal
 * click handling. setEnabled applies or clears the disable tint. The tint goes on the foreground
 * drawable, or on the background when there is no foreground image. Panel show and hide calls are
 * forwarded to an SSidePanelInterface.Helper created in the constructor.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;

@SuppressLint("AppCompatCustomView")
public class SImageButton extends AppCompatImageView implements SSidePanelInterface {
    private static final String TAG = "SImageButton";
    private static void log(String text) {}
    private final static boolean DEBUG = false;

    /**
     * Default pressed scale: the view shrinks to 70% of its size around its pivot, which is the
     * center unless changed.
     */
    private final static float SCALE_SIZE = 0.7f;

    public enum Effect {COLOR, SCALE};
    private Effect mEffect;
    private int mResponseColor;
    private float mResponseScale;
    private int mDisableColor;

    /**
     * Package-visible; it is created in the constructor before the styled attributes are read.
     */
    SSidePanelInterface.Helper helper;

    public SImageButton(Context context) {
        this(context, null);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mResponseScale = SCALE_SIZE;
        mEffect = Effect.COLOR;

        helper = new SSidePanelInterface.Helper(this);
        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageButton, defStyleAttr, 0);
        // Default response tint multiplies each channel by 0xcc/0xff, about 0.8, so a channel
        // value of 200 drops to about 160 while pressed. The default disable tint is opaque white,
        // which leaves colors unchanged under multiply.
        mResponseColor = a.getColor(R.styleable.SImageButton_sibResponseColor, 0xffcccccc);
        mDisableColor = a.getColor(R.styleable.SImageButton_sibDisableColor, 0xffffffff);
        a.recycle();
    }

    /**
     * This runs inside the constructor, so in subclasses that override setOnClickListener the call
     * reaches their override rather than this class's registration.
     */
    private void init() {
        // empty listener makes the view clickable
        setOnClickListener((View v) -> {
        });
    }

    public int getDisableColor() {
        return mDisableColor;
    }

    public int getResponseColor() {
        return mResponseColor;
    }

    private void _setColorFilter(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void setFilter(int color) {
        Drawable drawable = getDrawable();

        // Falls back to the background so a button that has only a background still shows the
        // tint.
        if (drawable == null)
            drawable = getBackground();

        if (drawable != null) {
            // Both branches multiply each color channel of the drawable by the given color; one
            // uses the BlendMode API, the other the PorterDuff form.
            if (SBuild.isQ()) {
                drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MODULATE));
            } else {
                _setColorFilter(drawable, color);
            }
        }
    }

    private void removeFilter() {
        Drawable drawable = getDrawable();

        if (drawable == null)
            drawable = getBackground();

        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feedback is skipped while disabled, so touches cannot replace or clear the disable tint.
        if (isEnabled()) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (mEffect == Effect.COLOR) {
                        setFilter(mResponseColor);
                    } else {
                        setScaleX(mResponseScale);
                        setScaleY(mResponseScale);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mEffect == Effect.COLOR) {
                        removeFilter();
                    } else {
                        setScaleX(1.0f);
                        setScaleY(1.0f);
                    }
            }
        }
        // The base class handles every event, so click and long-click detection still run and its
        // return value is what the caller gets.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Clearing on enable also removes any pressed tint still applied.
        if (!enabled) {
            setFilter(mDisableColor);
        } else {
            removeFilter();
        }
    }

    /**
     * Only stored; it takes effect on the next setEnabled(false).
     */
    public void setDisableColor(int color) {
        mDisableColor = color;
    }

    public void setEffect(Effect mode) {
        mEffect = mode;
    }

    /**
     * Also switches the effect to SCALE, and setResponseColor switches back to COLOR, so whichever
     * was called last decides the feedback.
     */
    public void setResponseScale(float scale) {
        mEffect = Effect.SCALE;
        mResponseScale = scale;
    }

    public void setResponseColor(int color) {
        mEffect = Effect.COLOR;
        mResponseColor = color;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Wraps the caller's listener so the pressed tint is removed as soon as the long press
        // fires, without waiting for the finger to lift. With a null listener it returns false,
        // leaving the long press unconsumed, but a wrapper is always registered, so the view
        // becomes long-clickable either way.
        super.setOnLongClickListener((View v) -> {
            removeFilter();
            return l != null ? l.onLongClick(v) : false;
        });
    }

    // SSidePanelInterface methods
    @Override
    public void show() {
        helper.show();
    }

    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }
    // SSidePanelInterface methods end
}
