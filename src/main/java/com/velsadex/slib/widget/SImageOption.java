/*
 * Two-image option button whose side state and selection logic live in an SOptionInterface.Helper.
 * This class swaps the image between the side A and side B resources whenever it moves the helper
 * to a side. A click calls the helper's onClick and then its select. Click listeners supplied from
 * outside are dropped.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;

@SuppressLint("AppCompatCustomView")
public class SImageOption extends SImageButton implements SOptionInterface {
    private static final String TAG = "SImageOption";
    private static void log(String text) {}
    private final static boolean DEBUG = false;

    private int mSideAResId;
    private int mSideBResId;

    /**
     * The field initializer runs after the superclass constructor returns but before init, so init
     * can already call setToSideA.
     */
    private final SOptionInterface.Helper mSOptionInterfaceHelper = new SOptionInterface.Helper(this);

    public SImageOption(Context context) {
        this(context, null);
    }

    public SImageOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Resource IDs default to 0 when the attributes are absent.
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
        setToSideA();
        // Registered through super because this class's own setOnClickListener drops listeners.
        // That override also swallows the empty listener SImageButton installs during its
        // constructor.
        super.setOnClickListener((View v) -> {
            onClick();
            select();
        });
    }

    public int getSrcSideA() {
        return mSideAResId;
    }

    public int getSrcSideB() {
        return mSideBResId;
    }

    /**
     * Only stores the ID; the shown image changes on the next setToSideA.
     */
    public void setSrcSideA(int resId) {
        mSideAResId = resId;
    }

    public void setSrcSideB(int resId) {
        mSideBResId = resId;
    }

    /**
     * Drops the listener, so the handler registered in init stays the only click handler.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
    }

    // SOptionInterface methods
    @Override
    public void setToSideA() {
        mSOptionInterfaceHelper.setToSideA();
        setImageResource(mSideAResId);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setImageResource(mSideBResId);
    }

    @Override
    public boolean isOnSideA() {
        return mSOptionInterfaceHelper.isOnSideA();
    }

    @Override
    public void select() {
        mSOptionInterfaceHelper.select();
    }

    @Override
    public void onClick() {
        mSOptionInterfaceHelper.onClick();
    }

    public void setOnOptionSelected(SOnOptionSelected onOptionSelected) {
        mSOptionInterfaceHelper.setOnOptionSelected(onOptionSelected);
    }
    // SOptionInterface methods end
}
