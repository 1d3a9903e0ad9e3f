/*
 * Shows a bar that slides in sideways, waits for a tap or a 2500 ms timeout, then slides back out
 * and hides itself, reporting the dismissal to an EventHandler. show() stores the handler, makes
 * the view visible and starts the countdown on an SHandler. The slide-in plays at once if the
 * child views are already wired, or else from setupViews on the first layout with a positive
 * width. Every exit goes through dismiss(), which stops the countdown and starts slideOut(). The
 * slide-out's end callback hides the view and calls onDismiss(false), unless the explain button
 * has already sent onDismiss(true).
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
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;

public class SAdNotifyBar extends LinearLayout {
    private static final String TAG = "SAdNotifyBar";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    private static final int AUTO_DISMISS_TIME = 2500;

    /**
     * The explain flag is true only for a dismissal from the explain button; the timeout and taps
     * on the bar or the OK button report false.
     */
    public interface EventHandler {
        void onDismiss(boolean explain);
    }

    private SHandler mHandler;
    private AnimatorSet mAnimatorSet;
    private boolean mIsRtl;
    private View mBar;
    private boolean mIsShowing = false;
    private EventHandler mEventHandler;
    /**
     * Set to true only by the explain button, so the slide-out end callback knows onDismiss(true)
     * was already sent and skips its own onDismiss(false).
     */
    private boolean mClicked = false;
    /**
     * True from the start of slideOut until its end callback; dismiss returns early while it is
     * set, so a second tap does not restart the exit.
     */
    private boolean mSlidingOut = false;
    private final Runnable mCountdownRunnable = () -> {
        mClicked = false;
        dismiss();
    };

    public SAdNotifyBar(Context context) {
        this(context, null);
    }

    public SAdNotifyBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SAdNotifyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SAdNotifyBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Constructors normally run before the view has a width, so the child views are wired on the
     * first layout with a positive width. mLayoutPending limits setupViews to one call, even
     * though the listener stays registered.
     */
    private void init() {
        mIsRtl = SScreen.isRTL();
        inflate(getContext(), R.layout.slib_lay_ad_notify_bar, this);
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private boolean mLayoutPending;

    private void setupViews() {
        // A missing mHandler means show() has not run yet, so the bar stays hidden; if show() came
        // first, its pending slide-in is played here.
        if (mHandler == null) setVisibility(INVISIBLE);
        updateBg();
        updateBar();
        if (mHandler != null) slideIn();
    }

    private void slideIn() {
        if (mBar == null) return;
        mIsShowing = true;
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animatorList = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(mBar);
        objectAnimator.setPropertyName("translationX");
        // The bar starts one bar width away: for a 300 px bar, translationX runs from 300 to 0, or
        // from -300 to 0 in RTL.
        float xIn = mIsRtl ? -mBar.getWidth() : mBar.getWidth();
        objectAnimator.setFloatValues(xIn, 0);
        animatorList.add(objectAnimator);
        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Pins the bar at 0 even when the slide-in is cut short, because
                // AnimatorSet.cancel also calls onAnimationEnd.
                mBar.setTranslationX(0);
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private void slideOut() {
        if (mBar == null) return;
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animatorList = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(mBar);
        objectAnimator.setPropertyName("translationX");
        float xOut = mIsRtl ? -mBar.getWidth() : mBar.getWidth();
        mSlidingOut = true;
        objectAnimator.setFloatValues(0, xOut);
        animatorList.add(objectAnimator);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(INVISIBLE);
                mIsShowing = false;
                mSlidingOut = false;
                if (!mClicked) {
                    if (null != mEventHandler) {
                        mEventHandler.onDismiss(false);
                    }
                }
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private void updateBar() {
        mBar = findViewById(R.id.slib_anb_lay_bar);
        mBar.setOnClickListener(v -> {
            mClicked = false;
            dismiss();
        });

        // The handler hears onDismiss(true) before the slide-out starts, and mClicked = true stops
        // the end callback from sending a second dismissal.
        findViewById(R.id.slib_anb_stb_explain).setOnClickListener(v -> {
            mClicked = true;
            if (null != mEventHandler) {
                mEventHandler.onDismiss(true);
            }
            dismiss();
        });

        findViewById(R.id.slib_anb_stb_ok).setOnClickListener(v -> {
            mClicked = false;
            dismiss();
        });
    }

    private void updateBg() {
        // Swallow clicks on the body so they don't reach the views below
        findViewById(R.id.slib_anb_lay_body).setOnClickListener((v) -> {
        });
    }

    public void dismiss() {
        if (null != mHandler) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler = null;
        }
        // The countdown is already stopped at this point. If show() ran before the first layout,
        // no slide-in has started, so mIsShowing is still false and nothing slides; setupViews
        // then finds mHandler null and keeps the view invisible.
        if (!mIsShowing || mSlidingOut) return;
        if (mAnimatorSet != null) {
            // Only a slide-in can still be running here; its end callback pins the bar at 0.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mBar == null) return;
        slideOut();
    }

    /**
     * Becomes true only when a slide-in starts, so it stays false between show() and the first
     * layout, and turns false when the slide-out ends or release() runs.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Hides the view at once with no slide-out; cancelling a slide-out that is still running still
     * fires its end callback.
     */
    public void release() {
        if (null != mHandler) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler = null;
        }
        mIsShowing = false;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        setVisibility(INVISIBLE);
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.mEventHandler = eventHandler;
    }

    public void show(EventHandler eventHandler) {
        // This cancel runs before mEventHandler is replaced, so a slide-out still in progress ends
        // here and reports to the previous handler. setVisibility(VISIBLE) below then undoes the
        // INVISIBLE set by that end callback.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        this.mEventHandler = eventHandler;
        setVisibility(VISIBLE);

        // A repeated show() restarts the full 2500 ms rather than keeping the time left.
        if (null != mHandler) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mCountdownRunnable, AUTO_DISMISS_TIME);

        // Before the first layout the view turns visible and the countdown runs; setupViews
        // plays the slide-in.
        if (mBar == null) return;
        slideIn();
    }
}
