/*
 * A plain View with the four usual constructors, each of which calls an empty init(). It holds no
 * state of its own and adds no drawing, measuring or touch handling, so it behaves like a bare
 * View.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SCircleSlider extends View {
    private static final String TAG = "SCircleSlider";
    private static final boolean DEBUG = false;

    public SCircleSlider(Context context) {
        this(context, null);
    }

    public SCircleSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCircleSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCircleSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor chain; it has no body, so construction adds nothing beyond
     * View's own setup.
     */
    private void init() {
    }

    private static void log(String s) {
    }

}
