/*
 * A text view that acts as one option of a choice: its side is held by SOptionInterface.Helper and
 * mirrored in the view's selected state. A tap calls onClick() and then select() on the helper.
 * setToSideA() and setToSideB() change the helper and the selected state together, while
 * isOnSideA() reads only the helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text form of SImageOption: the selection logic lives in SOptionInterface.Helper, and side B is
 * shown as the view's selected state, so a text color or background with a selected state in the
 * layout marks the current option.
 */
public class STextOption extends AppCompatTextView implements SOptionInterface {
    private static final String TAG = "STextOption";
    private static final boolean DEBUG = false;

    /**
     * Built in a field initializer, which runs after the superclass constructor and before init(),
     * so init() can already use it.
     */
    private final SOptionInterface.Helper mSOptionInterfaceHelper = new SOptionInterface.Helper(this);

    public STextOption(Context context) {
        this(context, null);
    }

    public STextOption(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STextOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every option starts on side A, unselected.
        setToSideA();
        // Calls super directly because the overridden setOnClickListener below discards every
        // listener, keeping this handler permanent.
        super.setOnClickListener((View v) -> {
            onClick();
            select();
        });
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
    }

    // SOptionInterface methods
    @Override
    public void setToSideA() {
        mSOptionInterfaceHelper.setToSideA();
        setSelected(false);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setSelected(true);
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
        // Forwarded to the helper; this view keeps no copy of the callback.
        mSOptionInterfaceHelper.setOnOptionSelected(onOptionSelected);
    }
    // SOptionInterface methods end
}
