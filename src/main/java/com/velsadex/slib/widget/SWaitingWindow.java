/*
 * Shows a waiting overlay inside a given ViewGroup, soaking up clicks, and can spin an image in it
 * until closed. open hides the soft keyboard, builds the overlay on first use, sets the info text
 * and brings the overlay to the front. It then posts mAnimRunnable on an SHandler; the runnable
 * runs spinning, and each finished spin posts the runnable again, giving an endless loop of one
 * turn per 1500 ms. close stops that loop, removes the overlay and notifies the SOnWindowClosed
 * listener with 0. mHandler, mAnimatorSet and mLayWindow are shared by these steps and are null
 * after close.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;

public class SWaitingWindow {
    public static final int ANIM_TYPE_NONE = 0;
    public static final int ANIM_TYPE_SPINNING = 1;
    public static final int ANIM_TYPE_MAX = 2;

    private static final String TAG = "SWaitingWindow";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_ANIM_DURATION = 1500;//ms

    private final ViewGroup mOwner;
    private final int mAnimType;
    private AnimatorSet mAnimatorSet;
    private RelativeLayout mLayWindow;
    private SHandler mHandler;

    private SOnWindowClosed mOnWindowClosed;

    public SWaitingWindow(ViewGroup owner, int animType) {
        mOwner = owner;
        // Out-of-range types fall back to no animation: for example 2 (ANIM_TYPE_MAX) or -1 both
        // become ANIM_TYPE_NONE.
        mAnimType = animType >= 0 && animType < ANIM_TYPE_MAX ? animType : ANIM_TYPE_NONE;
    }

    private void spinning() {
        ArrayList<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(mLayWindow.findViewById(R.id.slib_ww_iv_waiting));
        objectAnimator.setPropertyName("rotation");
        objectAnimator.setFloatValues(0.0f, 360.0f);
        animators.add(objectAnimator);
        mAnimatorSet.setInterpolator(new LinearInterpolator());
        mAnimatorSet.setDuration(DEFAULT_ANIM_DURATION);//动画时间
        // The same AnimatorSet is set up again on every loop, so old listeners are cleared first
        // to keep a single end listener and a single repost per spin.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A null handler means close has run, which ends the loop here.
                if (mHandler != null) {
                    mHandler.post(mAnimRunnable);
                }
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private final Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAnimType == ANIM_TYPE_SPINNING) {
                spinning();
            }
        }
    };

    public void close() {
        if (mOwner == null) {
            return;
        }

        // The handler is cleared before the set is cancelled because cancelling fires
        // onAnimationEnd; with mHandler already null, that callback posts no further spin.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            mHandler = null;
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if (mLayWindow != null) {
            mLayWindow.setVisibility(View.GONE);
            mOwner.removeView(mLayWindow);
            mLayWindow = null;
        }

        if (mOnWindowClosed != null) {
            mOnWindowClosed.onClosed(0);
        }
    }

    public void open(Activity activity, String info) {
        SScreen.closeSoftKeyboard(activity);

        if (mOwner == null) {
            return;
        }

        if (mLayWindow == null) {
            mLayWindow = new RelativeLayout(mOwner.getContext());
            mOwner.addView(mLayWindow);
            View.inflate(mOwner.getContext(), R.layout.slib_lay_waiting_window, mLayWindow);
            // The no-op listener makes the overlay clickable, so taps land on it instead of
            // reaching views underneath.
            mLayWindow.findViewById(R.id.sib_ww_lay_waiting_window).setOnClickListener(v -> {
                //do nothing
            });
        }

        ((TextView)mLayWindow.findViewById(R.id.slib_ww_tv_info)).setText(info);
        mLayWindow.setVisibility(View.VISIBLE);
        mLayWindow.bringToFront();

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // spinning reuses the set created here, so it must exist before the runnable is posted.
        if (mAnimType != ANIM_TYPE_NONE) {
            mAnimatorSet = new AnimatorSet();
            if (mHandler == null) {
                mHandler = new SHandler();
            }
            mHandler.post(mAnimRunnable);
        }
    }

    public void setOnWindowClosed(SOnWindowClosed listener) {
        mOnWindowClosed = listener;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
