/*
 * Shows a text as a short bonus popup: the view starts invisible, and each setText(String) makes
 * it visible and plays two chained animation sets. The first lifts it by mPitch pixels while
 * fading it in, and its end listener starts the second. The second fades it out while scaling it
 * to 1.5x, then hides it, resets the scale and notifies the SOnEffectPlaying listener.
 * mAnimatorSet holds whichever set is running, so a new text can cancel the current run.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SBonusView extends AppCompatTextView {
    /**
     * Serves as the initial pitch in px and, read as dp, as the fallback when the pitch is zero or
     * less.
     */
    public static final float DEFAULT_PITCH = 30f;

    static final boolean DEBUG = false;
    private static final String TAG = "SBonusView";

    private float mPitch = DEFAULT_PITCH;
    private AnimatorSet mAnimatorSet;
    private SOnEffectPlaying mOnEffectPlaying;

    private static void log(String msg){
        if (DEBUG){
            Log.d(TAG, msg);
        }
    }

    public SBonusView(final Context context) {
        this(context, null);
    }

    public SBonusView(final Context context,
                      final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBonusView(final Context context,
                      final AttributeSet attrs,
                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    private void init() {
        this.setVisibility(View.INVISIBLE);
        // SScreen is loaded with this view's context here, before floatUp calls SScreen.dpToPx.
        SScreen.load(getContext());
    }

    private void effect() {
        // Listeners are removed before cancel because cancel still calls onAnimationEnd, which
        // would start fadeOut or report finished for the interrupted run; scale is reset since
        // fadeOut may have stopped midway.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
            setScaleX(1f);
            setScaleY(1f);
        }
        floatUp();
    }

    private void floatUp() {
        mAnimatorSet = new AnimatorSet();

        final List<Animator> animatorList = new ArrayList<>();

        final ObjectAnimator animatorY = new ObjectAnimator();
        animatorY.setTarget(this);
        animatorY.setPropertyName("translationY");
        // A pitch of zero or less is replaced and stored, so later runs reuse the converted value.
        if (mPitch <= 0) mPitch = SScreen.dpToPx(DEFAULT_PITCH);
        // The rise stops at the parent's top edge: at y 200 with pitch 30 translationY goes from 0
        // to -30, at y 10 it goes from 0 to -10.
        float targetY = getY() - mPitch;
        if (targetY < 0) targetY = 0;
        animatorY.setFloatValues(0, targetY - getY());
        animatorList.add(animatorY);

        final ObjectAnimator animatorAlpha = new ObjectAnimator();
        animatorAlpha.setTarget(this);
        animatorAlpha.setPropertyName("alpha");
        // Alpha starts at 0.2, so the text is partly visible from the first frame.
        animatorAlpha.setFloatValues(0.2f, 1.0f);
        animatorList.add(animatorAlpha);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(600);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a run that ends without being cancelled gets here, because effect() strips
                // listeners before cancelling.
                fadeOut();
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private void fadeOut() {
        mAnimatorSet = new AnimatorSet();

        final List<Animator> animatorList = new ArrayList<>();

        final ObjectAnimator animatorAlpha = new ObjectAnimator();
        animatorAlpha.setTarget(this);
        animatorAlpha.setPropertyName("alpha");
        animatorAlpha.setFloatValues(1f, 0.0f);
        animatorList.add(animatorAlpha);

        final ObjectAnimator animatorScaleX = new ObjectAnimator();
        animatorScaleX.setTarget(this);
        animatorScaleX.setPropertyName("scaleX");
        animatorScaleX.setFloatValues(1f, 1.5f);
        animatorList.add(animatorScaleX);

        final ObjectAnimator animatorScaleY = new ObjectAnimator();
        animatorScaleY.setTarget(this);
        animatorScaleY.setPropertyName("scaleY");
        animatorScaleY.setFloatValues(1f, 1.5f);
        animatorList.add(animatorScaleY);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(800);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Leaves the view hidden and at normal scale, ready for the next setText.
                setVisibility(View.INVISIBLE);
                setScaleX(1f);
                setScaleY(1f);

                // finished() fires once for each completed run; interrupted runs never report.
                if (mOnEffectPlaying != null) mOnEffectPlaying.finished();
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Only this String overload starts the effect; text set through TextView's CharSequence
     * setText is shown without animation or a visibility change.
     */
    public void setText(final String text){
        super.setText(text);
        setVisibility(View.VISIBLE);
        effect();
    }

    /**
     * Takes pixels, whereas the fallback from DEFAULT_PITCH is converted from dp.
     */
    public void setPitch(final float pitchInPx) {
        mPitch = pitchInPx;
    }

    public void setOnFinished(final SOnEffectPlaying listener) {
        mOnEffectPlaying = listener;
    }
}
