/*
 * Shows a popup bubble placed next to an anchor point inside a container, growing in with an
 * overshoot scale and shrinking out with a scale and fade. At construction it inflates one of four
 * base layouts chosen by getType(). Once the view has a nonzero width, it sizes the body from
 * getBodyParams(), inflates getItemLayout() into it and leaves the bubble invisible. show()
 * mirrors x for RTL, places the bubble and the R.id.slib_bub_iv_anc view for the type, calls
 * goingToShow() and starts popUp(); hide() calls goingToHide() and starts scaleFadeOut(). mShowing
 * and mAnimatorSet are shared by show, hide and both animations.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public abstract class SBubbleBase extends RelativeLayout {
    private static final String TAG = "SBubbleBase";
    private static final boolean DEBUG = false;

    public static final int TYPE_DROP_DOWN = 0;
    public static final int TYPE_POP_UP = 1;
    public static final int TYPE_PUSH_LEFT = 2;
    public static final int TYPE_PUSH_RIGHT = 3;

    /**
     * Scale at the small end of both animations, and the alpha the fade-out reaches before the
     * view is made invisible.
     */
    private static final float SCALE_EDGE = 0.5f;

    /**
     * Width and height a subclass asks for; setupViews copies them into the body's layout params.
     */
    public static class BodyParams {
        public int width;
        public int height;
    }

    private AnimatorSet mAnimatorSet;
    private boolean mLayoutPending;
    /**
     * True from show() until hide(), so hide() can choose between an animated and an instant hide.
     */
    private boolean mShowing;
    /**
     * Read once in init(), so show() mirrors x against the container width only if RTL was set at
     * construction.
     */
    private boolean mIsRtl;

    public SBubbleBase(Context context) {
        this(context, null);
    }

    public SBubbleBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from the constructor, so a subclass override of getType() runs before that subclass's
     * own fields are set and must not depend on them.
     */
    private void init() {
        mIsRtl = SScreen.isRTL();
        int layout;
        switch (getType()) {
            case TYPE_POP_UP: layout = R.layout.slib_lay_bubble_up_view_base; break;
            case TYPE_PUSH_LEFT: layout = R.layout.slib_lay_bubble_left_view_base; break;
            case TYPE_PUSH_RIGHT: layout = R.layout.slib_lay_bubble_right_view_base; break;
            default: layout = R.layout.slib_lay_bubble_view_base; break;
        }
        inflate(getContext(), layout, this);
        // Body setup needs a measured width; defer it until the first layout if not yet laid out
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // The listener stays registered after the setup has run; mLayoutPending makes setupViews
        // run only once, on the first layout with a nonzero width.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private static void log(String s) {
    }

    /**
     * Listeners are removed before the cancel because Android calls onAnimationEnd on cancel, and
     * a running fade-out's end listener would otherwise make the bubble invisible just as it is
     * shown again.
     */
    private void popUp() {
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // Restores full opacity in case a fade-out was cut short partway.
        setAlpha(1.0f);

        mAnimatorSet = new AnimatorSet();
        List<Animator> animList = new ArrayList<>();
        ObjectAnimator oa = new ObjectAnimator();
        oa.setTarget(this);
        oa.setPropertyName("scaleX");
        float[] value = new float[2];
        value[0] = SCALE_EDGE;
        value[1] = 1.0f;
        oa.setFloatValues(value);
        animList.add(oa);

        oa = new ObjectAnimator();
        oa.setTarget(this);
        oa.setPropertyName("scaleY");
        value[0] = SCALE_EDGE;
        value[1] = 1.0f;
        oa.setFloatValues(value);
        animList.add(oa);

        // A tension of 2 makes the scale go past 1.0 briefly before settling, over 200 ms.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(2f));
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Unlike popUp(), it cancels without removing listeners, so a fade-out that is already running
     * still runs its end listener and hides the view.
     */
    private void scaleFadeOut() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        List<Animator> animList = new ArrayList<>();
        ObjectAnimator oa = new ObjectAnimator();
        oa.setTarget(this);
        oa.setPropertyName("scaleX");
        float[] value = new float[2];
        value[0] = 1.0f;
        value[1] = SCALE_EDGE;
        oa.setFloatValues(value);
        animList.add(oa);

        oa = new ObjectAnimator();
        oa.setTarget(this);
        oa.setPropertyName("scaleY");
        value[0] = 1.0f;
        value[1] = SCALE_EDGE;
        oa.setFloatValues(value);
        animList.add(oa);

        oa = new ObjectAnimator();
        oa.setTarget(this);
        oa.setPropertyName("alpha");
        value[0] = 1.0f;
        value[1] = SCALE_EDGE;
        oa.setFloatValues(value);
        animList.add(oa);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // After the fade the view is hidden and alpha reset to 1, so the next show starts
                // opaque without waiting for popUp().
                setVisibility(View.INVISIBLE);
                setAlpha(1.0f);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    private void setupDownType(View container, float anchorX, float anchorY) {
        log("y " + anchorY);
        log("x " + anchorX);

        // Puts the bubble's top edge at the anchor, so it hangs below the point.
        setY(anchorY);

        setupVerticalType(container, anchorX, anchorY);
    }

    /**
     * Centres the bubble vertically on anchorY, clamps it inside the container, then moves the
     * anchor view so it still points at anchorY. Example with margin 0, container height 500,
     * bubble height 100, anchor view height 20 and anchorY 480: y = 430, y + h = 530 exceeds 500
     * by 30, so y = 400 and the anchor view goes to 480 - 400 - 10 = 70.
     */
    private void setupHorizontalType(View container, float anchorX, float anchorY) {
        float anchorYMargin = parentPaddingVertical();
        View iv = findViewById(R.id.slib_bub_iv_anc);
        float ah = iv.getHeight();
        log("ah " + ah);
        float h = getHeight();
        log("h " + h);
        float y = anchorY - h / 2f;
        log("y " + y);

        // The top clamp happens first; if the container is shorter than the bubble, the bottom
        // clamp wins and y can end above the margin.
        if (y < anchorYMargin) {
            y = anchorYMargin;
        }

        if (container != null) {
            int ph = container.getHeight();
            log("ph " + ph);
            float diffY;
            float maxY;
            maxY = ph - anchorYMargin;
            diffY = 0;
            if (y + h > maxY) {
                diffY = y + h - maxY;
            }
            log("diff " + diffY);

            y -= diffY;
        }

        setY(y);
        float tf = anchorY - y - ah / 2f;
        iv.setY(tf);
        // The scale pivot sits on the bubble's left edge at the anchor view's height, so popUp and
        // scaleFadeOut grow and shrink toward that point.
        setPivotX(0);
        setPivotY(tf);
    }

    protected abstract void goingToHide();

    protected abstract void goingToShow();

    private void setupLeftType(View container, float anchorX, float anchorY) {
        log("y " + anchorY);
        log("x " + anchorX);

        // Puts the bubble's left edge at the anchor, so it extends to the right of the point.
        setX(anchorX);
        setupHorizontalType(container, anchorX, anchorY);
    }

    private void setupRightType(View container, float anchorX, float anchorY) {
        log("y " + anchorY);
        log("x " + anchorX);

        // Puts the bubble's right edge at the anchor, so it extends to the left of the point; this
        // needs the bubble's width to be laid out already.
        setX(anchorX - getWidth());
        setupHorizontalType(container, anchorX, anchorY);
    }

    private void setupUpType(View container, float anchorX, float anchorY) {
        log("y " + anchorY);
        log("x " + anchorX);

        // Puts the bubble's bottom edge at the anchor, so it sits above the point.
        setY(anchorY - getHeight());
        setupVerticalType(container, anchorX, anchorY);
    }

    /**
     * The horizontal counterpart of setupHorizontalType. Example with margin 0, container width
     * 400, bubble width 200, anchor view width 20 and anchorX 380: x = 280, x + w = 480 exceeds
     * 400 by 80, so x = 200 and the anchor view sits at 380 - 200 - 10 = 170.
     */
    private void setupVerticalType(View container, float anchorX, float anchorY) {
        float anchorXMargin = parentPaddingHorizontal();
        View iv = findViewById(R.id.slib_bub_iv_anc);
        float aw = iv.getWidth();
        log("aw " + aw);
        float w = getWidth();
        log("w " + w);
        float x = anchorX - w / 2f;
        log("x " + x);

        if (x < anchorXMargin) {
            x = anchorXMargin;
        }

        if (container != null) {
            int pw = container.getWidth();
            log("pw " + pw);
            float diffX;
            float maxX = pw - anchorXMargin;
            diffX = 0;
            if (x + getWidth() > maxX) {
                diffX = x + getWidth() - maxX;
            }
            log("diff " + diffX);

            x -= diffX;
        }

        setX(x);
        float tf = anchorX - x - aw / 2f;
        iv.setX(tf);
        setPivotX(tf);
        setPivotY(0);
    }

    /**
     * Runs once the view has a width. The body's size comes from the subclass before the item
     * layout is inflated into it.
     */
    private void setupViews() {
        RelativeLayout body = findViewById(R.id.slib_bub_lay_body);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
        BodyParams params = getBodyParams();
        lp.width = params.width;
        lp.height = params.height;
        body.setLayoutParams(lp);

        inflate(getContext(), getItemLayout(), body);

        // The bubble starts hidden and not showing, so a hide() before any show() takes the
        // instant path.
        mShowing = false;
        setVisibility(View.INVISIBLE);
    }

    protected abstract BodyParams getBodyParams();
    protected abstract int getItemLayout();
    public int getType() {
        return TYPE_DROP_DOWN;
    }

    public String getString(int id) {
        return getContext().getString(id);
    }

    /**
     * When the bubble is not showing, it cancels any running animation and hides at once with
     * alpha reset. This also finishes a fade-out that is still running.
     */
    public void hide() {
        if (!mShowing) {
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            setVisibility(View.INVISIBLE);
            setAlpha(1.0f);
        } else {
            mShowing = false;

            goingToHide();
            scaleFadeOut();
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Smallest gap, in pixels, kept between the bubble and the container's left and right edges
     * when it is clamped; 0 lets it touch the edges.
     */
    public float parentPaddingHorizontal() {
        return 0f;
    }

    /**
     * The same gap for the top and bottom edges, used by the left and right types.
     */
    public float parentPaddingVertical() {
        return 0f;
    }

    /**
     * x and y are in the container's coordinates. With a null container there is no RTL mirroring
     * and no clamp against the far edge.
     */
    public void show(View container, float x, float y) {
        mShowing = true;

        if (mIsRtl && container != null) {
            // Example: with container width 400, x = 100 becomes 300.
            x = container.getWidth() - x;
        }

        switch (getType()) {
            case TYPE_POP_UP: setupUpType(container, x, y); break;
            case TYPE_PUSH_LEFT: setupLeftType(container, x, y); break;
            case TYPE_PUSH_RIGHT: setupRightType(container, x, y); break;
            default: setupDownType(container, x, y); break;
        }

        // Consume clicks so they don't reach views behind the bubble
        setOnClickListener(v -> {});

        goingToShow();

        setVisibility(View.VISIBLE);

        popUp();
    }
}
