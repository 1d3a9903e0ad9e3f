/*
 * Two-image toggle button. Each click flips between the side A and side B resources, tells an
 * OnSideChangedListener the new side, then calls the listener given to setOnClickListener. The
 * side state is a plain boolean held here, and setToSideA and setToSideB change it and the image
 * without notifying anyone. In right-to-left layouts the drawing is mirrored horizontally. Panel
 * show and hide calls go to this class's own SSidePanelInterface.Helper.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

@SuppressLint("AppCompatCustomView")
public class SImageSwitcher extends SImageButton implements SSidePanelInterface {
    private static final String TAG = "SImageSwitcher";
    private static void log(String text) {}
    private final static boolean DEBUG = false;

    public interface OnSideChangedListener {
        void sideChanged(boolean onSideA);
    }

    private int mSideAResId;
    private int mSideBResId;
    /**
     * Read once at construction; a later change of layout direction is not picked up.
     */
    private boolean mIsRtl;

    private boolean mOnSideA;
    /**
     * Has no initializer, so the empty listener that SImageButton passes to setOnClickListener
     * during its constructor lands in this class's override and stays here until replaced.
     */
    private OnClickListener mOnClickListener;
    private OnSideChangedListener mOnSideChangedListener;

    SSidePanelInterface.Helper helper;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        helper = new SSidePanelInterface.Helper(this);
        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions, defStyleAttr, 0);
        mSideAResId = a.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = a.getResourceId(R.styleable.SImageOptions_srcSideB, 0);
        a.recycle();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        mOnSideA = true;
        setImageResource(mSideAResId);

        // Installed through super because the override below only stores the listener, so the
        // toggle handler stays registered whatever callers pass.
        super.setOnClickListener((View v) -> {
            if (mOnSideA) {
                mOnSideA = false;
                setImageResource(mSideBResId);
            } else {
                mOnSideA = true;
                setImageResource(mSideAResId);
            }

            // The side listener sees the state after the flip; a click while on side A reports
            // false.
            if (mOnSideChangedListener != null)
                mOnSideChangedListener.sideChanged(mOnSideA);

            if (mOnClickListener != null)
                mOnClickListener.onClick(v);
        });
    }

    public int getSrcSideA() {
        return mSideAResId;
    }

    public int getSrcSideB() {
        return mSideBResId;
    }

    /**
     * Only stores the ID; the image updates on the next toggle or setToSideA/setToSideB call.
     */
    public void setSrcSideA(int resId) {
        mSideAResId = resId;
    }

    public void setSrcSideB(int resId) {
        mSideBResId = resId;
    }

    public void setToSideA() {
        mOnSideA = true;
        setImageResource(mSideAResId);
    }

    public void setToSideB() {
        mOnSideA = false;
        setImageResource(mSideBResId);
    }

    public boolean isOnSideA() {
        return mOnSideA;
    }

    @Override
    public void onDraw(Canvas canvas){
        // Mirrors around the vertical center line; with width 100, content at x=10 is drawn at
        // x=90.
        if (mIsRtl)
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);

        super.onDraw(canvas);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
        // Stores the listener instead of registering it, so it runs after the toggle and the side
        // listener.
        mOnClickListener = onClickListener;
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        mOnSideChangedListener = listener;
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
