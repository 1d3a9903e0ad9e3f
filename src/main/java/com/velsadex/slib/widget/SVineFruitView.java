/*
 * An image view that carries six integer anchor values, read from the SVineFruitView styleable
 * attributes at inflation and then exposed through plain getters and setters. Nothing in this
 * class draws or lays out anything with them. Changing one through a setter only stores it and
 * does not request layout or redraw, so callers must trigger any refresh themselves.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;

public class SVineFruitView extends AppCompatImageView {
    private static final String TAG = "SVineFruitView";
    private static final boolean DEBUG = false;

    private int mAnchorTop, mAnchorBottom, mAnchorStart, mAnchorEnd, mAnchorX, mAnchorY;

    public SVineFruitView(Context context) {
        this(context, null);
    }

    public SVineFruitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SVineFruitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyleable(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Each anchor is read with getColor and falls back to 0 when neither the XML, the default
     * style nor the theme supplies a value; the short constructors pass defStyle 0, so only XML
     * and theme values apply there.
     */
    private void initStyleable(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SVineFruitView, defStyle, 0);

        mAnchorTop = typedArray.getColor(R.styleable.SVineFruitView_anchorTop, 0);
        mAnchorBottom = typedArray.getColor(R.styleable.SVineFruitView_anchorBottom, 0);
        mAnchorStart = typedArray.getColor(R.styleable.SVineFruitView_anchorStart, 0);
        mAnchorEnd = typedArray.getColor(R.styleable.SVineFruitView_anchorEnd, 0);
        mAnchorX = typedArray.getColor(R.styleable.SVineFruitView_anchorX, 0);
        mAnchorY = typedArray.getColor(R.styleable.SVineFruitView_anchorY, 0);

        // The TypedArray comes from a shared pool, so it is recycled right after the last read and
        // must not be touched afterwards.
        typedArray.recycle();
    }

    /**
     * Getters return whatever was last inflated or set, with no conversion or validation.
     */
    public int getAnchorBottom() {
        return mAnchorBottom;
    }

    public int getAnchorEnd() {
        return mAnchorEnd;
    }

    public int getAnchorStart() {
        return mAnchorStart;
    }

    public int getAnchorTop() {
        return mAnchorTop;
    }

    public int getAnchorX() {
        return mAnchorX;
    }

    public int getAnchorY() {
        return mAnchorY;
    }

    public void setAnchorBottom(int mAnchorBottom) {
        this.mAnchorBottom = mAnchorBottom;
    }

    public void setAnchorEnd(int mAnchorEnd) {
        this.mAnchorEnd = mAnchorEnd;
    }

    public void setAnchorStart(int mAnchorStart) {
        this.mAnchorStart = mAnchorStart;
    }

    public void setAnchorTop(int mAnchorTop) {
        this.mAnchorTop = mAnchorTop;
    }

    public void setAnchorX(int mAnchorX) {
        this.mAnchorX = mAnchorX;
    }

    public void setAnchorY(int mAnchorY) {
        this.mAnchorY = mAnchorY;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
