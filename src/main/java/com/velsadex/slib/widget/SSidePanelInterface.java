/*
 * Slides a view sideways out of its parent and back by animating its translationX. Helper keeps
 * one running animator and the direction of the last hide. show() and hide() cancel any running
 * slide first, so the newer call wins and the next slide starts from wherever the panel stopped. A
 * hide slide leaves the panel INVISIBLE at its end; a show slide makes it VISIBLE at once and ends
 * at translation 0. The optional SOnEffectPlaying listener hears started() and finished() around
 * each slide.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.velsadex.slib.utils.SScreen;

/**
 * Panel that slides out towards a side edge of its parent and slides back in; the views implementing
 * it hand the work to a Helper built with themselves.
 */
public interface SSidePanelInterface {
    /**
     * The edge the panel leaves through; START and END are mirrored in right-to-left layouts.
     */
    enum HideDirection {START, END}

    void show();
    void hide(HideDirection direction);
    void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying);

    class Helper {
        private static final String TAG = "SSidePanelInterface";
        private static final boolean DEBUG = false;

        private static final int ANIM_DURATION = 300;//ms

        private final View mPanel;
        /**
         * Set by hide() and cleared by show(); show() reads it only for a panel that was hidden
         * before layout.
         */
        private HideDirection mHideDirection;
        /**
         * Non-null only while a slide runs.
         */
        private ObjectAnimator mAnimator;
        private SOnEffectPlaying mOnEffectPlaying;

        private static void log(String msg) {
            if (DEBUG) {
                Log.d(TAG, msg);
            }
        }

        /**
         * Only keeps the panel; some panels build their helper in a field initializer, before their
         * own constructor has run.
         */
        public Helper(View panel) {
            mPanel = panel;
        }

        public void show() {
            log("show");
            cancelAnim();
            // A panel hidden before its first layout is still at translation 0; it is moved to the
            // hidden side now that its size is known, so it slides in from there.
            if (mPanel.getVisibility() != View.VISIBLE && mPanel.getTranslationX() == 0
                    && mHideDirection != null) {
                mPanel.setTranslationX(hiddenTranslationX(mHideDirection));
            }
            // Cleared so that a later pre-layout check in show() cannot reuse an old direction.
            mHideDirection = null;
            mPanel.setVisibility(View.VISIBLE);
            slideTo(0f, false);
        }

        public void hide(HideDirection direction) {
            log("hide " + direction);
            // A running slide is dropped without its finished() call, so after an interrupted
            // show() the listener sees started() twice before one finished().
            cancelAnim();
            mHideDirection = direction;
            // Before layout there is no size to slide by: the panel just turns invisible, and
            // show() places it on the hidden side later.
            if (mPanel.getWidth() == 0) {
                mPanel.setVisibility(View.INVISIBLE);
                if (mOnEffectPlaying != null) {
                    // Both calls come at once, so the listener still gets a started/finished pair
                    // for this instant hide.
                    mOnEffectPlaying.started();
                    mOnEffectPlaying.finished();
                }
                return;
            }
            slideTo(hiddenTranslationX(direction), true);
        }

        public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
            mOnEffectPlaying = onEffectPlaying;
        }

        /**
         * The distance that puts the panel just outside its parent on the given side, or outside
         * its own width when it has no parent view.
         */
        private float hiddenTranslationX(HideDirection direction) {
            // END means right unless the locale is right to left; END in right-to-left, or START
            // in left-to-right, means left.
            boolean toRight = (direction == HideDirection.END) != SScreen.isRTL();
            ViewParent parent = mPanel.getParent();
            int parentWidth = parent instanceof View ? ((View) parent).getWidth() : 0;
            if (parentWidth == 0) {
                return toRight ? mPanel.getWidth() : -mPanel.getWidth();
            }
            // With a 400 px parent and the panel spanning 50 to 350 px, going right gives 350,
            // which moves its left edge to 400; going left gives -350, which moves its right edge
            // to 0.
            return toRight ? parentWidth - mPanel.getLeft() : -mPanel.getRight();
        }

        private void slideTo(float translationX, final boolean hideAtEnd) {
            // With a single value, the animation starts from the current translationX, so a slide
            // cut short by cancelAnim() continues from where it stopped.
            mAnimator = ObjectAnimator.ofFloat(mPanel, "translationX", translationX);
            mAnimator.setDuration(ANIM_DURATION);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mOnEffectPlaying != null) {
                        mOnEffectPlaying.started();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimator = null;
                    if (hideAtEnd) {
                        mPanel.setVisibility(View.INVISIBLE);
                    }
                    if (mOnEffectPlaying != null) {
                        mOnEffectPlaying.finished();
                    }
                }
            });
            mAnimator.start();
        }

        /**
         * Listeners are removed first, so a cancelled slide neither hides the panel nor reports
         * finished.
         */
        private void cancelAnim() {
            if (mAnimator != null) {
                mAnimator.removeAllListeners();
                mAnimator.cancel();
                mAnimator = null;
            }
        }
    }
}
