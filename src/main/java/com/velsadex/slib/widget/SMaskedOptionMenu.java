/*
 * A mask layer holding up to four option images, which pop in with a scale-up animation on open
 * and shrink out on close. Image and background resources come from XML attributes or the
 * setSrcOpt setters; an option whose resource is 0 is hidden and left out of the animations. A tap
 * on a visible option reaches EventHandler.onClick with its index 0 to 3, but only while no
 * animation is running. mOpened flips as soon as open or close is called, while mAnimatorSet and
 * mAnimPlaying follow the running animation, and onClosed fires when the exit animation ends.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.Collection;

public class SMaskedOptionMenu extends LinearLayout {
    private static final String TAG = "SMaskedOptionMenu";
    private static final boolean DEBUG = false;

    /**
     * True until the first layout with a width; the resources are applied to the inflated views
     * only then.
     */
    private boolean mLayoutPending;
    private boolean mOpened;
    private AnimatorSet mAnimatorSet;
    /**
     * True from the start of an enter or exit animation until its end listener runs. Option clicks
     * are ignored in the meantime.
     */
    private boolean mAnimPlaying;
    private EventHandler mEventHandler;

    private int mOpt1ResId;
    private int mOpt2ResId;
    private int mOpt3ResId;
    private int mOpt4ResId;
    private int mBgResId;

    public SMaskedOptionMenu(Context context) {
        this(context, null, 0);
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs);
        init();
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SMaskedOptionMenu);
        mOpt1ResId = a.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt1, 0);
        mOpt2ResId = a.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt2, 0);
        mOpt3ResId = a.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt3, 0);
        mOpt4ResId = a.getResourceId(R.styleable.SMaskedOptionMenu_srcOpt4, 0);
        mBgResId = a.getResourceId(R.styleable.SMaskedOptionMenu_srcBg, 0);
        a.recycle();
    }

    private void init() {
        // Inflates into this layout, so the option views become children and findViewById on this
        // view reaches them.
        inflate(getContext(), R.layout.slib_lay_masked_opt_menu, this);

        mAnimPlaying = false;
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // mOpened starts false, so this only hides the menu, without animating or calling
        // onClosed.
        close();

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        // Without a background resource, a semi-transparent black colour is used as the mask.
        if (mBgResId != 0)
            setBackgroundResource(mBgResId);
        else
            setBackgroundColor(0x66000000);
        setOptImageView(R.id.slib_mom_sib_opt1, R.id.slib_mom_v_opt1, mOpt1ResId, 0);
        setOptImageView(R.id.slib_mom_sib_opt2, R.id.slib_mom_v_opt2, mOpt2ResId, 1);
        setOptImageView(R.id.slib_mom_sib_opt3, R.id.slib_mom_v_opt3, mOpt3ResId, 2);
        setOptImageView(R.id.slib_mom_sib_opt4, R.id.slib_mom_v_opt4, mOpt4ResId, 3);
        // Taps on the view with this id close the menu; the option images have their own
        // listeners.
        findViewById(R.id.slib_lay_masked_opt_menu).setOnClickListener((View v) -> close());
    }

    private void onOptClick(int id) {
        if (mEventHandler != null)
            mEventHandler.onClick(id);
    }

    private void setOptImageView(int sivId, int layoutId, int srcId, final int idClick) {
        ImageView imageView = findViewById(sivId);
        View containerView = findViewById(layoutId);
        if (srcId != 0) {
            imageView.setVisibility(VISIBLE);
            containerView.setVisibility(VISIBLE);
            imageView.setImageResource(srcId);
            // The listener captures the fixed index idClick, not the resource, so swapping an
            // image later keeps the same index.
            imageView.setOnClickListener((v) -> {
                if (!mAnimPlaying)
                    onOptClick(idClick);
            });
        } else {
            imageView.setVisibility(View.GONE);
            containerView.setVisibility(View.GONE);
        }
    }

    public void close() {
        // Closing a menu that is already closed only hides it, with no animation and no onClosed
        // callback.
        if (!mOpened) {
            setVisibility(GONE);
            return;
        }

        mOpened = false;
        playExitAnim();
    }

    public void open() {
        // Visibility is set before the opened check, so the layer is shown even when it is already
        // marked open.
        setVisibility(VISIBLE);

        if (mOpened)
            return;

        mOpened = true;
        playEnterAnim();
    }

    /**
     * Reflects the last open or close call, not whether an animation has finished.
     */
    public boolean opened() {
        return mOpened;
    }

    /**
     * Hides the menu at once and resets the flags. Cancelling a running exit animation fires its
     * end listener, which hides the view again and calls onClosed. Cancelling a running enter
     * animation's listener only clears mAnimPlaying and mAnimatorSet.
     */
    public void release() {
        setVisibility(GONE);
        mOpened = false;
        mAnimPlaying = false;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * Adds a pair of animators that scale one option's view on both axes from fs to fe. An option
     * with resource 0 or a missing view adds nothing, so the set animates only visible options.
     */
    private void setupAnim(int idView, int idSrc, float fs, float fe, Collection<Animator> items) {
        if (idSrc == 0)
            return;

        View view = findViewById(idView);
        if (view == null)
            return;

        ObjectAnimator anim = new ObjectAnimator();
        anim.setTarget(view);
        anim.setPropertyName("scaleX");
        anim.setFloatValues(fs, fe);
        items.add(anim);

        anim = new ObjectAnimator();
        anim.setTarget(view);
        anim.setPropertyName("scaleY");
        anim.setFloatValues(fs, fe);
        items.add(anim);
    }

    private void playEnterAnim() {
        // Cancelling a running set lets the new animation start from wherever the old one left
        // off; its listeners are removed first so its end listener does not run.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimPlaying = true;
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> items = new ArrayList<>();
        setupAnim(R.id.slib_mom_sib_opt1, mOpt1ResId, 0.1f, 1, items);
        setupAnim(R.id.slib_mom_sib_opt2, mOpt2ResId, 0.1f, 1, items);
        setupAnim(R.id.slib_mom_sib_opt3, mOpt3ResId, 0.1f, 1, items);
        setupAnim(R.id.slib_mom_sib_opt4, mOpt4ResId, 0.1f, 1, items);

        // The overshoot lets the options grow slightly past full size before they settle at 1 over
        // 300 ms.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(2.2f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimPlaying = false;
                mAnimatorSet = null;
            }
        });

        mAnimatorSet.playTogether(items);
        mAnimatorSet.start();
    }

    private void playExitAnim() {
        // Unlike playEnterAnim, listeners are kept here. Cancelling a running enter set runs its
        // end listener, which clears mAnimPlaying and mAnimatorSet just before they are set again.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimPlaying = true;
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> items = new ArrayList<>();
        setupAnim(R.id.slib_mom_sib_opt1, mOpt1ResId, 1, 0.1f, items);
        setupAnim(R.id.slib_mom_sib_opt2, mOpt2ResId, 1, 0.1f, items);
        setupAnim(R.id.slib_mom_sib_opt3, mOpt3ResId, 1, 0.1f, items);
        setupAnim(R.id.slib_mom_sib_opt4, mOpt4ResId, 1, 0.1f, items);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        // The view ends hidden with onClosed called only when the exit finishes or is cancelled.
        // An open call during the exit removes this listener first, so neither happens.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                setVisibility(GONE);
                mAnimPlaying = false;
                mAnimatorSet = null;
                if (mEventHandler != null)
                    mEventHandler.onClosed();
            }
        });

        mAnimatorSet.playTogether(items);
        mAnimatorSet.start();
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Each setter stores the resource and updates the option view at once. A resource of 0 hides
     * that option and drops it from later animations.
     */
    public void setSrcOpt1(int srcId) {
        mOpt1ResId = srcId;
        setOptImageView(R.id.slib_mom_sib_opt1, R.id.slib_mom_v_opt1, srcId, 0);
    }

    public void setSrcOpt2(int srcId) {
        mOpt2ResId = srcId;
        setOptImageView(R.id.slib_mom_sib_opt2, R.id.slib_mom_v_opt2, srcId, 1);
    }

    public void setSrcOpt3(int srcId) {
        mOpt3ResId = srcId;
        setOptImageView(R.id.slib_mom_sib_opt3, R.id.slib_mom_v_opt3, srcId, 2);
    }

    public void setSrcOpt4(int srcId) {
        mOpt4ResId = srcId;
        setOptImageView(R.id.slib_mom_sib_opt4, R.id.slib_mom_v_opt4, srcId, 3);
    }

    /**
     * Only stores the id for setupViews, which applies it when the first layout gives the view a
     * width; this method does not change the background itself.
     */
    public void setBgResId(int resId) {
        mBgResId = resId;
    }

    private static void log(String msg) {
    }

    /**
     * Callbacks from the menu: onClick gets the option index 0 to 3, and onClosed runs when the
     * exit animation ends.
     */
    public interface EventHandler {
        void onClick(int idClick);
        void onClosed();
    }
}
