/*
 * A text view that stays invisible until show() is called, then plays one AnimatorSet: a fade-in,
 * a hold, then a fade-out. When that set ends, the view is hidden again and its alpha is restored.
 * mAnimatorSet holds the running set and is shared by show(), release() and the set's own end
 * listener. Each new show() and each release() first cancels the running set with its listeners
 * removed, so a cancelled tip never hides the view or reports finished. The optional
 * SOnEffectPlaying listener hears started() when a set begins and finished() only when a set ends
 * by itself.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Tip text that stays hidden until show(), then appears, holds for a while and disappears again.
 */
public class STipTextView extends AppCompatTextView {
    private static final String TAG = "STipTextView";
    private static final boolean DEBUG = false;

    // Type 1 fades the tip in and out; any other type shows and hides it at once.
    private static final int TYPE_FADE = 1;
    /**
     * Hold time between the end of the fade-in and the start of the fade-out; with the defaults a
     * tip lasts 300 + 2000 + 300 = 2600 ms.
     */
    private static final int DEFAULT_DURATION = 2000;//ms
    private static final int FADE_DURATION = 300;//ms

    /**
     * The set now playing, or null when no tip is showing; its end listener sets it back to null.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * May be null; each callback checks it before use.
     */
    private SOnEffectPlaying mOnEffectFinished;

    public STipTextView(Context context) {
        this(context, null);
    }

    public STipTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Hidden from construction, so nothing shows until show() makes it visible.
        setVisibility(View.INVISIBLE);
    }

    public void show() {
        show(TYPE_FADE, DEFAULT_DURATION);
    }

    /**
     * Shows the current text for duration ms; a call while a tip is showing starts over with the
     * new text.
     */
    public void show(int type, int duration) {
        log("show " + type + " " + duration);
        // Cancels the previous tip first; its listeners are removed, so its end callback cannot
        // hide the view that is about to be shown.
        cancelAnim();

        // For non-fade types the animators get zero duration, so alpha jumps: it starts at 1,
        // stays for the duration, then drops to 0 at once.
        int fade = type == TYPE_FADE ? FADE_DURATION : 0;
        setAlpha(type == TYPE_FADE ? 0f : 1f);
        setVisibility(View.VISIBLE);

        // Given one value, ObjectAnimator takes the start from the current alpha, which is 0 for a
        // fade and 1 otherwise.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 1f);
        fadeIn.setDuration(fade);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 0f);
        fadeOut.setDuration(fade);
        // The delay is on the second animator of a sequential set, so it counts from the end of
        // the fade-in; for example, show(1, 500) fades in for 300 ms, holds for 500 ms, then fades
        // out for 300 ms.
        fadeOut.setStartDelay(duration);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(fadeIn, fadeOut);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mOnEffectFinished != null) {
                    mOnEffectFinished.started();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the callbacks run, so a show() called from finished() finds
                // nothing left to cancel.
                mAnimatorSet = null;
                setVisibility(View.INVISIBLE);
                // Alpha is reset to 1 so later visibility changes show the text opaque; hiding is
                // done by visibility alone.
                setAlpha(1f);
                if (mOnEffectFinished != null) {
                    mOnEffectFinished.finished();
                }
            }
        });
        mAnimatorSet.start();
    }

    public void setOnEffectFinished(SOnEffectPlaying onEffectFinished) {
        mOnEffectFinished = onEffectFinished;
    }

    /**
     * Stops a running tip and hides it without reporting finished; safe when nothing was shown.
     */
    public void release() {
        cancelAnim();
        setVisibility(View.INVISIBLE);
        setAlpha(1f);
    }

    private void cancelAnim() {
        if (mAnimatorSet != null) {
            // Listeners are removed before cancel, because cancel would otherwise run
            // onAnimationEnd, hiding the view and reporting finished.
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    private static void log(String msg) {
        // DEBUG is a compile-time false, so the call to Log is never made; the message string is
        // still built by callers.
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
