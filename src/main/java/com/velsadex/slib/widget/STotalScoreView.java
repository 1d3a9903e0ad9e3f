/*
 * A text view that plays a short pulse whenever a String is set: the text switches to the hint
 * color, scales from 1x to 2x over 300 ms with deceleration, then back to 1x over 150 ms with
 * acceleration, and finally returns to its original text color. setText calls effect, which stops
 * any running pulse and starts turnBigger. When the grow phase ends, its listener starts
 * turnNormal, and when the shrink ends, that listener restores the color and clears mAnimatorSet.
 * The single mAnimatorSet field refers to whichever phase is running, so effect can cancel either
 * one.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

public class STotalScoreView extends AppCompatTextView {
    private static final String TAG = "STotalScoreView";
    private static final boolean DEBUG = false;

    /**
     * Holds the grow or shrink set now running, or null when idle; each phase replaces it with a
     * new set.
     */
    private AnimatorSet mAnimatorSet;

    /**
     * Captured once at construction, so the color restored after a pulse and the flash color come
     * from the view's state then, not from later color changes.
     */
    private int mTextColor, mHintColor;

    public STotalScoreView(Context context) {
        this(context, null);
    }

    public STotalScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STotalScoreView(Context context, AttributeSet attrs, int defStyleAtt) {
        super(context, attrs, defStyleAtt);
        init();
    }

    private void effect() {
        setTextColor(mHintColor);
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        // Both phases use explicit start values, so a new pulse that interrupts an old one snaps
        // the scale back to 1x instead of growing from the current size.
        turnBigger();
    }

    private void init() {
        mTextColor = getCurrentTextColor();
        mHintColor = getCurrentHintTextColor();
    }

    private void turnBigger() {
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(this);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(1.0f, 2.0f);
        animators.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(this);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(1.0f, 2.0f);
        animators.add(objectAnimator);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);//动画时间
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Chained from onAnimationEnd; effect() removes this listener before cancelling,
                // so a cancelled grow does not start the shrink phase.
                turnNormal();
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private void turnNormal() {
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(this);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(2.0f, 1.0f);
        animators.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(this);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(2.0f, 1.0f);
        animators.add(objectAnimator);
        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);//动画时间
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only reached when the shrink finishes normally; a shrink cancelled by effect
                // leaves the hint color in place, which the next pulse sets anyway.
                setTextColor(mTextColor);
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    /**
     * Only calls whose argument has static type String reach this overload; setText with a
     * CharSequence or the other TextView overloads go straight to TextView without a pulse.
     */
    public void setText(String text) {
        super.setText(text);
        effect();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
