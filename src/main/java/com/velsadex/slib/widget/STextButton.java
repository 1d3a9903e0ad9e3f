/*
 * A clickable text view that drops its whole alpha to half on touch down and restores it on
 * release or cancel, leaving click handling to the superclass.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text that acts as a button: it dims while pressed, as SImageButton tints itself.
 */
public class STextButton extends AppCompatTextView {
    private static final String TAG = "STextButton";
    private static final boolean DEBUG = false;

    /**
     * Applies to the view's background as well as its text.
     */
    private static final float PRESSED_ALPHA = 0.5f;

    public STextButton(Context context) {
        this(context, null);
    }

    public STextButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // empty listener makes the view clickable
        setOnClickListener((View v) -> {
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feedback only while enabled; the event always goes on to the superclass.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setAlpha(PRESSED_ALPHA);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Restored on cancel too, so a gesture taken over by a scrolling parent does
                    // not leave the label dimmed.
                    setAlpha(1.0f);
                    break;
            }
        }
        // Returning the superclass result keeps clicks, long presses and the pressed state working
        // as in a plain text view.
        return super.onTouchEvent(event);
    }
}
