/*
 * Folds a group of child views onto one anchor child and unfolds them back, by translating each of
 * the other children by its offset to the anchor, optionally on one axis only and optionally
 * spinning 720 degrees. foldUp() and unfold() animate; showMin() and showMax() do the same at
 * once. During an animation every child is disabled, and the saved enabled states are restored
 * when it ends. Each child's visibility at fold time is kept by child index in mVisibleList and
 * applied again on unfold. Each entry point cancels the previous AnimatorSet, so only one runs at
 * a time; show() and hide() are passed on to helper.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SButtonBox extends RelativeLayout implements SSidePanelInterface {
    private static final String TAG = "SButtonBox";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_ANIM_DURATION = 500;

    /**
     * The child the others fold onto; if unset, the first child is used the first time it is
     * needed.
     */
    private View mAnchorView;
    /**
     * When true, only translationX moves, so children slide sideways onto the anchor.
     */
    private boolean mHorizontalOnly;
    /**
     * When true, only translationY moves; if both flags are set, children don't move and are only
     * hidden.
     */
    private boolean mVerticalOnly;
    private boolean mFolded = false;
    private boolean mSpinning;
    /**
     * Visibility of each child, by index, recorded when folding, so unfold() and showMax() can
     * restore children that were hidden before the fold.
     */
    private List<Boolean> mVisibleList;
    /**
     * Enabled state of each child, by index, recorded before an animation and applied again by
     * setEnabledByList when it ends.
     */
    private List<Boolean> mEnabledList;
    private SOnEffectPlaying mOnEffectPlaying;
    private AnimatorSet mAnimatorSet;
    private int mDuration;
    
    /**
     * Handles the SSidePanelInterface show and hide calls for this view.
     */
    SSidePanelInterface.Helper helper = new Helper(this);

    public SButtonBox(Context context) {
        this(context, null);
    }

    public SButtonBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SButtonBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SButtonBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mFolded = false;
        mDuration = DEFAULT_ANIM_DURATION;
    }

    private static void log(String s) {
    }

    public boolean isFolded() {
        return mFolded;
    }

    public void setHorizontalOnly(boolean horizontalOnly) {
        mHorizontalOnly = horizontalOnly;
    }

    public void setVerticalOnly(boolean verticalOnly) {
        mVerticalOnly = verticalOnly;
    }

    /**
     * Children past the end of the list, or all children when no list exists, are enabled.
     */
    private void setEnabledByList() {
        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            if (mEnabledList == null || i >= mEnabledList.size()) {
                v.setEnabled(true);
            } else {
                v.setEnabled(mEnabledList.get(i));
            }
        }
    }

    /**
     * With one child or none there is nothing to move, so it folds at once through showMin(), and
     * the effect callback is not called.
     */
    public void foldUp() {
        if (getChildCount() <= 1) {
            showMin();
            return;
        }
        if (mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }
        // bringToFront moves the anchor to the last child index so it draws over the children
        // sliding under it. Both lists are built after this, so their indexes match the new order.
        mAnchorView.bringToFront();

        // The old set is cancelled before mEnabledList is replaced, so the end listener Android
        // runs on cancel restores enabled states from the list that set recorded.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        mEnabledList = new ArrayList<>();
        List<Animator> animList = new ArrayList<>();
        float x = mAnchorView.getX(), y = mAnchorView.getY();
        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            mEnabledList.add(v.isEnabled());
            v.setEnabled(false);
            // getX includes any current translation, while the animation starts from 0, so the
            // offset is exact only when children start untranslated. Example: anchor at x 0 and a
            // child at x 120 give translationX from 0 to -120, which lands the child on the
            // anchor.
            float dx = x - v.getX(), dy = y - v.getY();
            if (v != mAnchorView) {
                if (!mVerticalOnly) {
                    ObjectAnimator oa = new ObjectAnimator();
                    oa.setTarget(v);
                    oa.setPropertyName("translationX");
                    float[] value = new float[2];
                    value[0] = 0;
                    value[1] = dx;
                    oa.setFloatValues(value);
                    animList.add(oa);
                }

                if (!mHorizontalOnly) {
                    ObjectAnimator oa = new ObjectAnimator();
                    oa.setTarget(v);
                    oa.setPropertyName("translationY");
                    float[] value = new float[2];
                    value[0] = 0;
                    value[1] = dy;
                    oa.setFloatValues(value);
                    animList.add(oa);
                }

                // Two full turns, so the child ends at the same angle it started.
                if (mSpinning) {
                    ObjectAnimator oa = new ObjectAnimator();
                    oa.setTarget(v);
                    oa.setPropertyName("rotation");
                    float[] value = new float[2];
                    value[0] = 0;
                    value[1] = 720f;
                    oa.setFloatValues(value);
                    animList.add(oa);
                }
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                boolean wasFolded = mFolded;
                mFolded = true;

                // Visibility is saved only after the animation ends, and only when not already
                // folded, so the list never records the folded state.
                if (!wasFolded) mVisibleList = new ArrayList<>();
                for (int i=0; i<getChildCount(); i++) {
                    View v = getChildAt(i);
                    if (!wasFolded) mVisibleList.add(v.getVisibility() == VISIBLE);
                    if (v == mAnchorView) {
                        v.setVisibility(VISIBLE);
                    } else {
                        // The other children end hidden under the anchor, at their folded
                        // translations; unfold() animates those translations back to 0.
                        v.setVisibility(INVISIBLE);
                    }
                }

                setEnabledByList();
                if (mOnEffectPlaying != null) {
                    mOnEffectPlaying.finished();
                }
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    @Override
    public void hide(SSidePanelInterface.HideDirection dir) {
        helper.hide(dir);
    }

    public void setOnEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        mOnEffectPlaying = onEffectPlaying;
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying){
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    /**
     * Sets the visibility of one child and also updates that child's saved entry, so a later
     * unfold or showMax keeps the change instead of restoring the value saved at fold time. A view
     * that is not a child is ignored.
     */
    public void setVisibility(View view, int visibility) {

        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            if (v == view) {
                if (mVisibleList != null && i < mVisibleList.size()) {
                    mVisibleList.set(i, visibility == VISIBLE);
                }
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * A duration of zero or less falls back to 500 ms.
     */
    public void setup(View anchorView, boolean horizontalOnly, boolean verticalOnly, boolean spinning, int duration) {
        mAnchorView = anchorView;
        mHorizontalOnly = horizontalOnly;
        mVerticalOnly = verticalOnly;
        mSpinning = spinning;
        if (duration > 0) {
            mDuration = duration;
        } else {
            mDuration = DEFAULT_ANIM_DURATION;
        }
    }

    @Override
    public void show() {
        helper.show();
    }

    /**
     * Unfolds at once: saved visibilities are applied and translations reset on the axes the flags
     * allow. Enabled states are not changed and the effect callback is not called.
     */
    public void showMax() {
        if (getChildCount() == 0) {
            return;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }
        // mFolded is cleared here before anything else; if the cancel above ended a fold, that
        // fold's end listener has already set it to true.
        mFolded = false;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (mVisibleList != null && i < mVisibleList.size()){
                v.setVisibility(mVisibleList.get(i) ? VISIBLE : INVISIBLE);
            } else {
                v.setVisibility(VISIBLE);
            }
            if (v != mAnchorView) {
                if (!mVerticalOnly) v.setTranslationX(0);
                if (!mHorizontalOnly) v.setTranslationY(0);
            }
        }
    }

    /**
     * Instantly folds without changing enabled state; the saved list is indexed by child
     * position.
     */
    public void showMin() {
        if (getChildCount() == 0) {
            return;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }
        // The list is rebuilt on every call, from the visibility the children have at that moment.
        mVisibleList = new ArrayList<>();
        float x = mAnchorView.getX(), y = mAnchorView.getY();
        mFolded = true;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            float dx = x - v.getX(), dy = y - v.getY();
            mVisibleList.add(v.getVisibility() == VISIBLE);
            if (v != mAnchorView) {
                if (!mVerticalOnly) v.setTranslationX(dx);
                if (!mHorizontalOnly) v.setTranslationY(dy);
                v.setVisibility(INVISIBLE);
            } else {
                v.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * With one child or none, it unfolds at once through showMax(), without the callback.
     */
    public void unfold() {
        if (getChildCount() <= 1) {
            showMax();
            return;
        }
        if (mAnchorView == null) {
            mAnchorView = getChildAt(0);
        }
        mAnchorView.bringToFront();

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        mEnabledList = new ArrayList<>();
        List<Animator> animList = new ArrayList<>();
        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            mEnabledList.add(v.isEnabled());
            v.setEnabled(false);
            // Visibilities are restored before the animation starts, so the children can be seen
            // sliding out from under the anchor.
            if (mVisibleList != null && i < mVisibleList.size()){
                v.setVisibility(mVisibleList.get(i) ? VISIBLE : INVISIBLE);
            } else {
                v.setVisibility(VISIBLE);
            }
            if (v != mAnchorView) {
                if (!mVerticalOnly) {
                    ObjectAnimator oa = new ObjectAnimator();
                    oa.setTarget(v);
                    oa.setPropertyName("translationX");
                    float[] value = new float[2];
                    // The slide starts from the current translation, the one the fold left, and
                    // goes back to 0, where the layout put the child.
                    value[0] = v.getTranslationX();
                    value[1] = 0;
                    oa.setFloatValues(value);
                    animList.add(oa);
                }

                if (!mHorizontalOnly) {
                    ObjectAnimator oa = new ObjectAnimator();
                    oa.setTarget(v);
                    oa.setPropertyName("translationY");
                    float[] value = new float[2];
                    value[0] = v.getTranslationY();
                    value[1] = 0;
                    oa.setFloatValues(value);
                    animList.add(oa);
                }

                if (mSpinning) {
                    ObjectAnimator oa = new ObjectAnimator();
                    oa.setTarget(v);
                    oa.setPropertyName("rotation");
                    float[] value = new float[2];
                    // Turns back from two full turns to 0, the reverse of the fold's spin.
                    value[0] = 720f;
                    value[1] = 0;
                    oa.setFloatValues(value);
                    animList.add(oa);
                }
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mFolded = false;

                setEnabledByList();
                if (mOnEffectPlaying != null) {
                    mOnEffectPlaying.finished();
                }
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }
}
